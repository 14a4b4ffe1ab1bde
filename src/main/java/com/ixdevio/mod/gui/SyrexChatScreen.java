/*
 * Chat window for a peer-to-peer messaging layer: a left sidebar lists peers from P2PManager and
 * lets the user dial an address, and the right side shows the conversation with the selected peer.
 * Outgoing text, files, images and voice clips go to P2PManager and are also appended to the local
 * chatMessages list, while each render pass drains incoming messages from P2PManager into the same
 * list. Rendering and click handling both walk the filtered conversation from newest to oldest,
 * starting at the bottom line shifted by scrollOffset. They step upward by the same per-type
 * heights (32, 44, 104), so buttons are hit where they are drawn. Sending and recording need a
 * peer, which is chosen by clicking a sidebar row.
 */
package com.ixdevio.mod.gui;

import com.ixdevio.mod.audio.AudioManager;
import com.ixdevio.mod.network.ChatMessage;
import com.ixdevio.mod.network.P2PManager;
import com.ixdevio.mod.network.PeerInfo;
import com.ixdevio.mod.util.LangUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Main P2P chat screen.
 * Features:
 * - Left sidebar with online peers
 * - Text, image, file, and voice message support
 */
public class SyrexChatScreen extends class_437 {
    private static final String DEVELOPER = "Developed by Kestrel - Orchard Crew";
    
    // Colors
    private static final int BG_COLOR = 0xCC1A1A2E;        // Background
    /**
     * Colors are packed ARGB: the CC alpha byte makes panels partly see-through, while the FF
     * values used for text and accents are opaque.
     */
    private static final int SIDEBAR_COLOR = 0xCC16213E;   // Sidebar
    private static final int HEADER_COLOR = 0xCC0F3460;    // Header
    private static final int ACCENT_COLOR = 0xFFE94560;    // Accent
    private static final int TEXT_COLOR = 0xFFEAEAEA;      // Light text
    private static final int MUTED_COLOR = 0xFF888888;     // Muted text
    private static final int INPUT_BG = 0xCC222244;        // Input background
    private static final int BUTTON_HOVER = 0xFF533483;    // Button hover
    private static final int ONLINE_DOT = 0xFF44FF44;      // Online indicator
    private static final int OFFLINE_DOT = 0xFFFF4444;     // Offline indicator
    
    // Components
    private class_342 messageInput;
    /**
     * Holds a host or host:port typed in the sidebar; connectToPeer reads it and then clears it.
     */
    private class_342 peerAddressInput;
    private class_4185 sendButton;
    private class_4185 attachButton;
    /**
     * Its label switches between record and stop as toggleVoiceRecording flips isRecordingVoice.
     */
    private class_4185 recordVoiceButton;
    private class_4185 connectPeerButton;
    
    // State
    private List<PeerInfo> onlinePeers = new ArrayList<>();
    /**
     * Every sent and received message for all peers, in the order added; nothing in this class
     * removes entries, and each render or click filters them down to the current conversation.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Stays -1 until a sidebar row is clicked; it is a position in onlinePeers rather than a peer
     * identity, and it only decides which row gets the selected highlight.
     */
    private int selectedPeerIndex = -1;
    /**
     * Pixels the conversation is pushed down from its resting place; it is reset to 0 whenever
     * another peer is selected.
     */
    private int scrollOffset = 0;
    /**
     * Millisecond timestamp of the last drain, used to poll the network queue at most once per 100
     * ms.
     */
    private long lastIncomingCheck = 0;
    /**
     * True between the two presses of the record button; closing the screen checks it to stop a
     * capture that is still running.
     */
    private boolean isRecordingVoice = false;
    /**
     * Layout sizes in pixels shared by init, the render helpers and the click handler; each of
     * them recomputes positions from these, so changing one moves drawing and hit testing
     * together.
     */
    private int sidebarWidth = 160;
    private int headerHeight = 30;
    private int inputAreaHeight = 40;
    private int padding = 8;
    /**
     * Username of the peer being chatted with, copied from the clicked row; while null, send,
     * attach and record do nothing and the chat area shows a hint.
     */
    private String currentChatPeer = null;

    public SyrexChatScreen(class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {
        // Positions are derived from the current width and height each time this runs, and the
        // input row is anchored inputAreaHeight plus padding above the bottom edge.
        super.method_25426();

        // The chat column starts one padding to the right of the sidebar; the render helpers and
        // the click handler use the same formula.
        int chatLeft = sidebarWidth + padding;
        int chatWidth = this.field_22789 - chatLeft - padding;
        int inputY = this.field_22790 - inputAreaHeight - padding;
        // The input shrinks to leave room for its 80-pixel left offset and the buttons placed after
        // it (8 + 60 + 4 + 60 + 4 + 80 and an 8-pixel margin), but never below 100. For example,
        // width 854 gives chatLeft 168, chatWidth 678 and inputWidth 374, so Record ends at 838.
        int inputWidth = chatWidth - 304;
        if (inputWidth < 100) inputWidth = 100;

        // Message input
        messageInput = new class_342(this.field_22793, chatLeft + 80, inputY + 8, inputWidth, 24,
            class_2561.method_43470(LangUtil.get("chat.input_placeholder")));
        // Up to 4096 characters can be typed; sendMessage trims the text before sending.
        messageInput.method_1880(4096);
        this.method_37063(messageInput);

        // Send button
        sendButton = class_4185.method_46430(class_2561.method_43470(LangUtil.get("chat.send")), btn -> sendMessage())
            .method_46434(chatLeft + 80 + inputWidth + padding, inputY + 8, 60, 24).method_46431();
        this.method_37063(sendButton);

        // Attach file button
        attachButton = class_4185.method_46430(class_2561.method_43470(LangUtil.get("chat.attach")), btn -> openFileChooser())
            .method_46434(sendButton.method_46426() + 64, inputY + 8, 60, 24).method_46431();
        this.method_37063(attachButton);

        // Record voice button
        recordVoiceButton = class_4185.method_46430(class_2561.method_43470(LangUtil.get("chat.record_voice")), btn -> toggleVoiceRecording())
            .method_46434(attachButton.method_46426() + 64, inputY + 8, 80, 24).method_46431();
        this.method_37063(recordVoiceButton);

        // Peer address input (in sidebar)
        int peerInputWidth = sidebarWidth - 70;
        // The address field and its + button sit 60 pixels above the bottom. The field is the
        // sidebar width minus 70, so the 24-pixel button fits after a 6-pixel gap: a 90-wide field
        // at x 10, and the button from x 104 to 128 inside the 160 sidebar.
        peerAddressInput = new class_342(this.field_22793, padding + 2, this.field_22790 - 60, peerInputWidth, 20,
            class_2561.method_43470("IP:Port"));
        // The address text is limited to 60 characters.
        peerAddressInput.method_1880(60);
        this.method_37063(peerAddressInput);

        // Connect button
        connectPeerButton = class_4185.method_46430(class_2561.method_43470("+"), btn -> connectToPeer())
            .method_46434(padding + peerInputWidth + 6, this.field_22790 - 60, 24, 20).method_46431();
        this.method_37063(connectPeerButton);

        // Refresh peers
        refreshPeerList();
    }

    /**
     * Replaces the list with whatever P2PManager returns; it runs from init and on every sidebar
     * render, so a click tests rows against the list from the last frame.
     */
    private void refreshPeerList() {
        onlinePeers = P2PManager.getInstance().getOnlinePeers();
    }

    /**
     * Returns without effect when no peer is selected or the trimmed text is blank. The same text
     * goes to the network and into the local history, with the local username as sender so the
     * conversation filter picks it up.
     */
    private void sendMessage() {
        if (currentChatPeer == null || currentChatPeer.isEmpty()) return;
        
        String text = messageInput.method_1882().trim();
        if (text.isEmpty()) return;

        P2PManager.getInstance().sendTextMessage(currentChatPeer, text);
        chatMessages.add(new ChatMessage(
            class_310.method_1551().method_1548().method_1676(),
            currentChatPeer,
            text,
            ChatMessage.Type.TEXT,
            System.currentTimeMillis()
        ));
        // The field is cleared only after a send, so text stays in place when either guard returns
        // early.
        messageInput.method_1852("");
    }

    private void openFileChooser() {
        if (currentChatPeer == null || currentChatPeer.isEmpty()) return;
        
        // A null, missing or non-regular selection is dropped without any message.
        File selected = FileDialogUtil.openFileDialog(LangUtil.get("chat.select_file"));
        if (selected != null && selected.exists() && selected.isFile()) {
            P2PManager.getInstance().sendFile(currentChatPeer, selected);
            // The extension, in any letter case, sets the bubble type: .png, .jpg and .jpeg become
            // IMAGE with a Preview button, anything else becomes FILE. The absolute path is stored
            // so Save as and Preview can reopen the local file.
            chatMessages.add(new ChatMessage(
                class_310.method_1551().method_1548().method_1676(),
                currentChatPeer,
                selected.getName(),
                selected.getName().toLowerCase().endsWith(".png") || 
                selected.getName().toLowerCase().endsWith(".jpg") || 
                selected.getName().toLowerCase().endsWith(".jpeg") 
                    ? ChatMessage.Type.IMAGE : ChatMessage.Type.FILE,
                System.currentTimeMillis(),
                selected.getAbsolutePath(),
                selected.length()
            ));
        }
    }

    /**
     * The first press starts capture and relabels the button; the second stops it and sends the
     * returned bytes. Without a selected peer neither press does anything, so a capture never
     * starts without a peer to send to.
     */
    private void toggleVoiceRecording() {
        if (currentChatPeer == null || currentChatPeer.isEmpty()) return;
        
        if (!isRecordingVoice) {
            AudioManager.getInstance().startRecording();
            isRecordingVoice = true;
            recordVoiceButton.method_25355(class_2561.method_43470(LangUtil.get("chat.stop_recording")));
        } else {
            byte[] voiceData = AudioManager.getInstance().stopRecording();
            isRecordingVoice = false;
            recordVoiceButton.method_25355(class_2561.method_43470(LangUtil.get("chat.record_voice")));

            // A null or empty capture is discarded, but the flag and the button label have already
            // been reset above.
            if (voiceData != null && voiceData.length > 0) {
                P2PManager.getInstance().sendVoiceMessage(currentChatPeer, voiceData);
                // The raw bytes stay on the message so the Play button can replay them and the
                // bubble can show their duration.
                chatMessages.add(new ChatMessage(
                    class_310.method_1551().method_1548().method_1676(),
                    currentChatPeer,
                    LangUtil.get("chat.voice_message"),
                    ChatMessage.Type.VOICE,
                    System.currentTimeMillis(),
                    null,
                    voiceData
                ));
            }
        }
    }

    private void connectToPeer() {
        String addr = peerAddressInput.method_1882().trim();
        if (addr.isEmpty()) return;
        
        String[] parts = addr.split(":");
        String host = parts[0];
        int port = P2PManager.DEFAULT_PORT;
        if (parts.length > 1) {
            try { port = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) {}
        }
        
        P2PManager.getInstance().connectToPeer(host, port);
        // The field is cleared once the request has been handed to P2PManager.
        peerAddressInput.method_1852("");
    }

    /**
     * Draw order sets layering: background, sidebar, header, chat, input panel, and finally the
     * base call, which draws the registered widgets on top. Incoming messages are polled from
     * here, so they are collected only while this screen renders.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Default screen background
        this.method_25420(context, mouseX, mouseY, delta);

        // Left sidebar - peers
        renderSidebar(context, mouseX, mouseY);

        // Header
        renderHeader(context);

        // Chat area
        renderChatArea(context, mouseX, mouseY);

        // Input area
        renderInputArea(context);

        // Check for incoming messages
        checkForIncomingMessages();

        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderBackground(class_332 context, int mouseX, int mouseY) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, BG_COLOR);
    }

    private void renderSidebar(class_332 context, int mouseX, int mouseY) {
        // Sidebar background
        context.method_25294(0, 0, sidebarWidth, this.field_22790, SIDEBAR_COLOR);

        // Sidebar header
        context.method_51433(this.field_22793, LangUtil.get("gui.peers"), padding, padding, ACCENT_COLOR, false);

        // Own info
        String portText = LangUtil.get("gui.port") + ": " + P2PManager.getInstance().getListenPort();
        context.method_51433(this.field_22793, portText, padding, padding + 12, MUTED_COLOR, false);

        // Online peers list
        refreshPeerList();

        // Rows start below the header band and the port line. Each is 24 pixels tall, with a
        // 4-pixel gap before the next; the click handler repeats this 28-pixel step.
        int peerY = headerHeight + padding + 12;
        for (int i = 0; i < onlinePeers.size(); i++) {
            PeerInfo peer = onlinePeers.get(i);
            // The selected row's color takes priority over hover; 0 stands for no highlight and
            // skips the fill.
            int bgColor = (i == selectedPeerIndex) ? HEADER_COLOR : (mouseX < sidebarWidth && mouseY >= peerY && mouseY < peerY + 24 ? BUTTON_HOVER : 0);
            
            if (bgColor != 0) {
                context.method_25294(padding, peerY, sidebarWidth - padding, peerY + 24, bgColor);
            }

            // Online dot
            int dotColor = peer.isOnline() ? ONLINE_DOT : OFFLINE_DOT;
            // A 6x6 square at the row's left shows whether the peer is online.
            context.method_25294(padding + 4, peerY + 8, padding + 10, peerY + 14, dotColor);

            // Peer name
            String displayName = peer.getUsername();
            // A name wider than the sidebar minus 30 is cut to the sidebar minus 35 and gets an
            // ellipsis, leaving room for the dot column.
            if (field_22793.method_1727(displayName) > sidebarWidth - 30) {
                displayName = field_22793.method_27523(displayName, sidebarWidth - 35) + "...";
            }
            context.method_51433(this.field_22793, displayName, padding + 16, peerY + 8, TEXT_COLOR, false);

            peerY += 28;
        }

        if (onlinePeers.isEmpty()) {
            context.method_51433(this.field_22793, LangUtil.get("gui.no_peers"), padding, peerY + 4, MUTED_COLOR, false);
        }

        // Status line
        String status = P2PManager.getInstance().getStatusLine();
        if (field_22793.method_1727(status) > sidebarWidth - 12) {
            status = field_22793.method_27523(status, sidebarWidth - 18) + "...";
        }
        // The status line and connection count sit 84 and 72 pixels above the bottom, just above
        // the address field at 60.
        context.method_51433(this.field_22793, status, padding, this.field_22790 - 84, MUTED_COLOR, false);

        // Connection count
        String conn = LangUtil.get("gui.connections") + ": " + P2PManager.getInstance().getConnectionCount();
        context.method_51433(this.field_22793, conn, padding, this.field_22790 - 72, MUTED_COLOR, false);
    }

    private void renderHeader(class_332 context) {
        int chatLeft = sidebarWidth + padding;
        context.method_25294(chatLeft, 0, this.field_22789, headerHeight, HEADER_COLOR);

        // Current chat title
        String headerText = currentChatPeer != null ? 
            LangUtil.get("gui.chatting_with") + " " + currentChatPeer : 
            LangUtil.get("gui.select_peer");
        // Half the header height minus 4 centers one text line, giving y 11 for the 30-pixel
        // header.
        context.method_51433(this.field_22793, headerText, chatLeft + padding, headerHeight / 2 - 4, ACCENT_COLOR, false);

        // Mod info
        String modLabel = "Kestrel Mod v1.0.0";
        // Right-aligned by subtracting the label's measured width from the screen width.
        context.method_51433(this.field_22793, modLabel, this.field_22789 - field_22793.method_1727(modLabel) - padding, headerHeight / 2 - 4, MUTED_COLOR, false);
    }

    private void renderChatArea(class_332 context, int mouseX, int mouseY) {
        int chatLeft = sidebarWidth + padding;
        int chatTop = headerHeight + padding;
        // chatBottom sits one padding above the input panel, which begins at height minus
        // inputAreaHeight minus padding, so a gap separates messages from the input row.
        int chatBottom = this.field_22790 - inputAreaHeight - padding - padding;

        // Chat area background
        context.method_25294(chatLeft, chatTop, this.field_22789 - padding, chatBottom, 0x44000000);

        if (currentChatPeer == null) {
            String hint = LangUtil.get("gui.select_peer_hint");
            // Centers the hint in the chat column by taking half the column width minus half the
            // text width.
            int hintX = chatLeft + (this.field_22789 - padding - chatLeft) / 2 - field_22793.method_1727(hint) / 2;
            context.method_51433(this.field_22793, hint, hintX, chatTop + 40, MUTED_COLOR, false);
            return;
        }

        // Filter messages for current chat
        List<ChatMessage> filtered = new ArrayList<>();
        String self = class_310.method_1551().method_1548().method_1676();
        // Keeps only messages between the local user and the current peer, in either direction;
        // messages with other peers stay in chatMessages for later.
        for (ChatMessage msg : chatMessages) {
            if (currentChatPeer.equals(msg.getReceiver()) && self.equals(msg.getSender())) {
                filtered.add(msg);
            } else if (currentChatPeer.equals(msg.getSender()) && self.equals(msg.getReceiver())) {
                filtered.add(msg);
            }
        }

        // Render messages (bottom-up)
        int msgY = chatBottom - padding + scrollOffset;
        for (int i = filtered.size() - 1; i >= 0; i--) {
            ChatMessage msg = filtered.get(i);
            msgY = renderChatMessage(context, msg, chatLeft + padding, msgY, chatBottom);
            // Stops once the next line passes chatTop; renderChatMessage also skips anything
            // starting above the header.
            if (msgY < chatTop) break;
        }
    }

    /**
     * Draws one bubble with its bottom edge at y and returns the y for the next older message. Own
     * messages are right-aligned; the others start at x.
     */
    private int renderChatMessage(class_332 context, ChatMessage msg, int x, int y, int bottom) {
        // A message above the header is not drawn and takes no space. One scrolled below the chat
        // area is not drawn either, but still takes its height, so the older ones keep their places.
        if (y < headerHeight) return y;
        if (y > bottom) return y - (msg.getType() == ChatMessage.Type.TEXT ? 32 : msg.getType() == ChatMessage.Type.IMAGE ? 104 : 44);

        String self = class_310.method_1551().method_1548().method_1676();
        boolean isOwn = self.equals(msg.getSender());
        // Own and peer bubbles differ only in tint, and both use a low alpha.
        int msgBg = isOwn ? 0x440F3460 : 0x4416213E;
        int boxWidth = 260;
        // Own bubbles end one padding from the right edge of the screen.
        int boxX = isOwn ? this.field_22789 - padding - boxWidth : x;

        switch (msg.getType()) {
            case TEXT:
                // A text bubble is 28 tall plus a 4-pixel gap, hence y - 32. Content wider than
                // 248 pixels is cut to 244 and gets an ellipsis, so it stays on one line.
                context.method_25294(boxX, y - 28, boxX + boxWidth, y, msgBg);
                String senderTag = msg.getSender() + ": ";
                context.method_51433(this.field_22793, senderTag, boxX + 4, y - 24, ACCENT_COLOR, false);
                String content = msg.getContent();
                if (field_22793.method_1727(content) > boxWidth - 12) {
                    content = field_22793.method_27523(content, boxWidth - 16) + "...";
                }
                context.method_51433(this.field_22793, content, boxX + 4, y - 12, TEXT_COLOR, false);
                return y - 32;

            case FILE:
                // A file bubble is 40 tall, with sender, name and size lines plus a 4-pixel gap,
                // hence y - 44.
                context.method_25294(boxX, y - 40, boxX + boxWidth, y, msgBg);
                context.method_51433(this.field_22793, msg.getSender() + ": " + LangUtil.get("chat.file_label"), boxX + 4, y - 36, ACCENT_COLOR, false);
                context.method_51433(this.field_22793, msg.getContent(), boxX + 4, y - 24, TEXT_COLOR, false);
                context.method_51433(this.field_22793, formatFileSize(msg.getFileSize()), boxX + 4, y - 12, MUTED_COLOR, false);
                // Save as button
                String saveLabel = LangUtil.get("chat.save_as");
                int saveLabelWidth = field_22793.method_1727(saveLabel) + 8;
                // Save as is the label width plus 8, at the bubble's bottom right; the click
                // handler rebuilds this rectangle from the same numbers.
                int saveBtnX = boxX + boxWidth - saveLabelWidth - 4;
                int saveBtnY = y - 14;
                context.method_25294(saveBtnX, saveBtnY, saveBtnX + saveLabelWidth, saveBtnY + 12, ACCENT_COLOR);
                context.method_51433(this.field_22793, saveLabel, saveBtnX + 4, saveBtnY + 2, 0xFFFFFFFF, false);
                return y - 44;

            case VOICE:
                context.method_25294(boxX, y - 40, boxX + boxWidth, y, msgBg);
                context.method_51433(this.field_22793, msg.getSender() + ": " + LangUtil.get("chat.voice_message"), boxX + 4, y - 36, ACCENT_COLOR, false);
                // Play button
                String playLabel = LangUtil.get("chat.play");
                int playLabelWidth = field_22793.method_1727(playLabel) + 8;
                // Play sits at the bottom left, and the duration text follows 8 pixels after it.
                int playBtnX = boxX + 4;
                int playBtnY = y - 14;
                context.method_25294(playBtnX, playBtnY, playBtnX + playLabelWidth, playBtnY + 12, ACCENT_COLOR);
                context.method_51433(this.field_22793, playLabel, playBtnX + 4, playBtnY + 2, 0xFFFFFFFF, false);
                // Duration
                String duration = formatDuration(AudioManager.getInstance().getVoiceDuration(msg.getVoiceData()));
                context.method_51433(this.field_22793, duration, playBtnX + playLabelWidth + 8, y - 12, MUTED_COLOR, false);
                return y - 44;

            case IMAGE:
                // An image bubble is 100 tall plus a 4-pixel gap, hence y - 104; its Preview
                // button sits 80 pixels above the bottom edge.
                context.method_25294(boxX, y - 100, boxX + boxWidth, y, msgBg);
                context.method_51433(this.field_22793, msg.getSender() + ": " + LangUtil.get("chat.image_label"), boxX + 4, y - 96, ACCENT_COLOR, false);
                // Preview button
                String previewLabel = LangUtil.get("chat.preview");
                int previewLabelWidth = field_22793.method_1727(previewLabel) + 8;
                int previewBtnX = boxX + 4;
                int previewBtnY = y - 80;
                context.method_25294(previewBtnX, previewBtnY, previewBtnX + previewLabelWidth, previewBtnY + 12, ACCENT_COLOR);
                context.method_51433(this.field_22793, previewLabel, previewBtnX + 4, previewBtnY + 2, 0xFFFFFFFF, false);
                context.method_51433(this.field_22793, msg.getContent(), previewBtnX + previewLabelWidth + 8, previewBtnY + 2, TEXT_COLOR, false);
                context.method_51433(this.field_22793, formatFileSize(msg.getFileSize()), boxX + 4, y - 62, MUTED_COLOR, false);
                return y - 104;

            default:
                // Any other type draws nothing and moves the line up 20 pixels.
                return y - 20;
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches GB. Plain bytes print
     * whole and larger units print with one decimal: 1536 gives "1.5 KB", 1048576 gives "1.0 MB",
     * and 0 or a negative size gives an empty string.
     */
    private String formatFileSize(long bytes) {
        if (bytes <= 0) return "";
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + " " + units[unit] : String.format("%.1f %s", size, units[unit]);
    }

    /**
     * Truncates to whole seconds and pads them to two digits: 65400 ms gives "1:05".
     */
    private String formatDuration(long ms) {
        int seconds = (int)(ms / 1000);
        int mins = seconds / 60;
        seconds %= 60;
        return String.format("%d:%02d", mins, seconds);
    }

    /**
     * Fills the panel behind the message field and buttons; the widgets themselves are drawn later
     * by the base render call.
     */
    private void renderInputArea(class_332 context) {
        int chatLeft = sidebarWidth + padding;
        int inputY = this.field_22790 - inputAreaHeight - padding;
        context.method_25294(chatLeft, inputY, this.field_22789 - padding, this.field_22790 - padding, INPUT_BG);
    }

    /**
     * Runs at most once per 100 ms. Drained messages are appended in the order P2PManager returns
     * them and join the history shared by all peers.
     */
    private void checkForIncomingMessages() {
        long now = System.currentTimeMillis();
        if (now - lastIncomingCheck < 100) return; // Throttle
        lastIncomingCheck = now;

        List<ChatMessage> incoming = P2PManager.getInstance().drainIncomingMessages();
        for (ChatMessage msg : incoming) {
            chatMessages.add(msg);
            // Check for file messages - look up saved file path
            if (msg.getType() == ChatMessage.Type.FILE || msg.getType() == ChatMessage.Type.IMAGE) {
                // The message content is used as the key for the received file. When a file is
                // found its path is stored; otherwise the path stays unset and Save as or Preview
                // does nothing on click.
                File saved = P2PManager.getInstance().getReceivedFile(msg.getContent());
                if (saved != null) {
                    msg.setFilePath(saved.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Sidebar clicks pick a peer using the same 28-pixel rows as renderSidebar. Other clicks walk
     * the conversation again to hit-test message buttons and are then passed to the base class, so
     * the widgets still receive them.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Check sidebar peer clicks
        if (mouseX < sidebarWidth) {
            int peerY = headerHeight + padding + 12;
            for (int i = 0; i < onlinePeers.size(); i++) {
                if (mouseY >= peerY && mouseY < peerY + 24) {
                    selectedPeerIndex = i;
                    // The selection stores the username, so the conversation is keyed by name, and
                    // the view returns to the newest messages.
                    currentChatPeer = onlinePeers.get(i).getUsername();
                    scrollOffset = 0;
                    return true;
                }
                peerY += 28;
            }
            // Sidebar clicks that miss every row fall through to the widgets, such as the address
            // field and its button.
            return super.method_25402(click, doubled);
        }

        // Check message buttons in chat area
        if (currentChatPeer != null) {
            int chatLeft = sidebarWidth + padding;
            int chatBottom = this.field_22790 - inputAreaHeight - padding - padding;
            int boxWidth = 260;

            // Build filtered list
            List<ChatMessage> filtered = new ArrayList<>();
            // The filter and the start line below copy renderChatArea; any change there must be
            // repeated here, or the hit areas drift away from the drawn buttons.
            String self = class_310.method_1551().method_1548().method_1676();
            for (ChatMessage msg : chatMessages) {
                if (currentChatPeer.equals(msg.getReceiver()) && self.equals(msg.getSender())) {
                    filtered.add(msg);
                } else if (currentChatPeer.equals(msg.getSender()) && self.equals(msg.getReceiver())) {
                    filtered.add(msg);
                }
            }

            int msgY = chatBottom - padding + scrollOffset;
            for (int i = filtered.size() - 1; i >= 0; i--) {
                ChatMessage msg = filtered.get(i);

                // Message box position
                boolean isOwn = self.equals(msg.getSender());
                // Uses the same box position as renderChatMessage: right-aligned for own messages,
                // one padding into the chat column otherwise.
                int boxX = isOwn ? this.field_22789 - padding - boxWidth : chatLeft + padding;
                // A message scrolled below the chat area is not drawn, so its buttons are not hit.
                boolean drawn = msgY <= chatBottom;

                if (msg.getType() == ChatMessage.Type.FILE) {
                    // Check "Save as" button
                    String saveLabel = LangUtil.get("chat.save_as");
                    int saveLabelWidth = field_22793.method_1727(saveLabel) + 8;
                    int saveBtnX = boxX + boxWidth - saveLabelWidth - 4;
                    int saveBtnY = msgY - 14;

                    // A hit starts a save flow for the local copy; the loop keeps running, and the
                    // click still reaches the base handler afterwards.
                    if (drawn && mouseX >= saveBtnX && mouseX <= saveBtnX + saveLabelWidth && mouseY >= saveBtnY && mouseY <= saveBtnY + 12) {
                        if (msg.getFilePath() != null) {
                            FileDialogUtil.saveFile(new File(msg.getFilePath()));
                        }
                    }
                    // Each branch subtracts the same height that renderChatMessage returns for
                    // that type, so buttons further up line up with their bubbles.
                    msgY -= 44;
                } else if (msg.getType() == ChatMessage.Type.VOICE) {
                    // Check play button
                    String playLabel = LangUtil.get("chat.play");
                    int playLabelWidth = field_22793.method_1727(playLabel) + 8;
                    int playBtnX = boxX + 4;
                    int playBtnY = msgY - 14;

                    if (drawn && mouseX >= playBtnX && mouseX <= playBtnX + playLabelWidth && mouseY >= playBtnY && mouseY <= playBtnY + 12) {
                        if (msg.getVoiceData() != null) {
                            AudioManager.getInstance().playVoice(msg.getVoiceData());
                        }
                    }
                    msgY -= 44;
                } else if (msg.getType() == ChatMessage.Type.IMAGE) {
                    // Check preview button
                    String previewLabel = LangUtil.get("chat.preview");
                    int previewLabelWidth = field_22793.method_1727(previewLabel) + 8;
                    int previewBtnX = boxX + 4;
                    int previewBtnY = msgY - 80;

                    if (drawn && mouseX >= previewBtnX && mouseX <= previewBtnX + previewLabelWidth && mouseY >= previewBtnY && mouseY <= previewBtnY + 12) {
                        if (msg.getFilePath() != null) {
                            // Preview replaces this screen with an ImagePreviewScreen titled with
                            // the file name.
                            class_310.method_1551().method_1507(new ImagePreviewScreen(class_2561.method_43470(msg.getContent()), msg.getFilePath()));
                        }
                    }
                    msgY -= 104;
                } else {
                    // Any other type uses the text height of 32.
                    msgY -= 32;
                }

                // Stops where drawing stops; messages whose line has moved above the header have
                // no buttons on screen.
                if (msgY < headerHeight) break;
            }
        }

        return super.method_25402(click, doubled);
    }

    /**
     * Escape closes through the close override, so a running recording is stopped first. Enter
     * sends only while the message field has focus, so Enter in the address field is passed on.
     */
    @Override
    public boolean method_25404(class_11908 keyInput) {
        // ESC closes
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
            return true;
        }

        // Enter sends message
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ENTER && messageInput.method_25370()) {
            sendMessage();
            return true;
        }

        return super.method_25404(keyInput);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel input moves 20 pixels per unit, clamped to 0..5000. For example, offset 100 with
        // verticalAmount 1 gives 120 and moves the messages down to bring older ones into view,
        // because renderChatArea adds the offset to the bottom line; 0 is the resting place.
        scrollOffset = Math.max(0, Math.min(5000, scrollOffset + (int)(verticalAmount * 20)));
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void method_25419() {
        // A capture still in progress is stopped before the screen closes, and the bytes it
        // returns are not sent.
        if (isRecordingVoice) {
            AudioManager.getInstance().stopRecording();
            isRecordingVoice = false;
        }
        super.method_25419();
    }
}
