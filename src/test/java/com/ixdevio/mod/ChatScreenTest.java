/*
 * Drives the chat screen through Game's key, click and scroll commands and checks the current
 * screen and the last frame drawn. Peers are FakePeer sockets that connect and send before the
 * chat is opened. The tests then read positions and labels from the drawn texts and widgets.
 */
package com.ixdevio.mod;

import static com.ixdevio.mod.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdevio.mod.audio.AudioManager;
import com.ixdevio.mod.gui.SyrexChatScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

class ChatScreenTest {
    @TempDir
    static Path temp;

    @BeforeAll
    static void start() {
        Game.start();
    }

    /**
     * Returns field_1755 of method_1551(); the tests treat null as no screen being open.
     */
    private static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    @Test
    void hOpensTheChatOnlyWhileNoScreenIsOpen() {
        // Closes any screen an earlier test left open, so that key 72 starts from no screen.
        if (screen() != null) run("key 256");
        run("key 72");
        class_437 chat = screen();
        assertInstanceOf(SyrexChatScreen.class, chat);
        assertEquals("P2P Chat", chat.getTitle().toString());
        assertTrue(run().widgets.stream().allMatch(w -> w.x() + w.width() <= 846), "the buttons end inside the input panel");
        // A second key 72 while the chat is open must leave the same instance on screen, not
        // replace it.
        run("key 72", "wait 100");
        assertSame(chat, screen());
        run("key 256", "wait 100");
        assertNull(screen(), "an H pressed while the screen was open does not open it again");
    }

    /** Picking a peer shows the messages of that pair alone. */
    @Test
    void pickingAPeerShowsThatPairsMessages() throws Exception {
        // Both peers send before the chat is opened, so each text must be waiting for its own pair
        // when that peer is picked.
        try (FakePeer gwen = FakePeer.connect("Gwen"); FakePeer hank = FakePeer.connect("Hank")) {
            gwen.sendText("from Gwen");
            hank.sendText("from Hank");
            Game.openChat();
            Game.pick("Gwen");
            Game.awaitShown("from Gwen");
            assertTrue(Game.shows("Chatting with Gwen"));
            assertFalse(Game.shows("from Hank"));
            Game.pick("Hank");
            assertTrue(Game.shows("Chatting with Hank"));
            assertTrue(Game.shows("from Hank"));
            assertFalse(Game.shows("from Gwen"));
        }
    }

    /** The wheel scrolls older messages into view (never past the newest), and Escape closes it and ends a recording. */
    @Test
    void wheelScrollsAndEscapeClosesAndStopsRecording() throws Exception {
        try (FakePeer ida = FakePeer.connect("Ida")) {
            // The file is sent first, so its message is the oldest and its Save as button sits
            // above all fourteen notes.
            ida.sendFile("old.txt", 3, new byte[3]);
            for (int i = 1; i <= 14; i++) ida.sendText(String.format("note %02d", i));
            Game.openChat();
            Game.pick("Ida");
            Game.awaitShown("note 14");
            int newest = Game.text("note 14").y();
            assertFalse(Game.shows("note 01"));

            File copy = temp.resolve("old.txt").toFile();
            // The answering thread starts now and takes whichever file dialog a later click opens.
            Game.answerFileDialog(copy);
            for (int i = 0; i < 24; i++) run("scroll 500 200 1");
            run("click 400 440");
            assertFalse(copy.exists(), "a Save as scrolled behind the input panel is not hit");
            for (int i = 0; i < 14; i++) run("scroll 500 200 -1");
            // Expects note 01 thirteen 32-pixel rows above note 14, with the content moved 200
            // pixels down; if note 14 first sat at y 400, note 01 is expected at 400 + 200 - 416 =
            // 184.
            assertEquals(newest + 200 - 13 * 32, Game.text("note 01").y());
            assertFalse(Game.shows("note 14"));
            run("click 400 160");
            assertTrue(copy.exists(), "the scrolled Save as is hit where it is drawn");
            // In total this scrolls down more than it scrolled up, and note 14 must return exactly
            // to its first y, so scrolling stops at the newest message.
            for (int i = 0; i < 20; i++) run("scroll 500 200 -1");
            assertEquals(newest, Game.text("note 14").y());

            // The click at 798 450 starts a recording, which Escape must then end along with the
            // screen.
            run("click 798 450");
            assertTrue(AudioManager.getInstance().isRecording());
            run("key 256");
            assertNull(screen());
            assertFalse(AudioManager.getInstance().isRecording());
        }
    }
}
