/*
 * Runs a peer-to-peer chat link between running instances. UDP broadcasts announce a name and a
 * TCP port, a listener dials peers it has not seen, and each TCP connection opens with a handshake
 * that trades names and ports. After the handshake each peer gets an outgoing queue drained by a
 * send loop, and a receive loop that reads length-prefixed frames and passes them to
 * processPacket. Text, file and voice data travel as typed packets; files and voice are split into
 * header, chunk and end packets, rebuilt per sender, and delivered as ChatMessage entries that
 * callers drain. start must run before any connect or send call, because those submit work to the
 * thread pool it creates.
 */
package com.ixdevio.mod.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * P2P Manager for Ixdevio Messenger.
 * Features: LAN discovery, TCP peer connection, text/file/voice messaging.
 */
public class P2PManager {

    private static final String DEVELOPER = "Developed by Example Dev Team";
    /**
     * The single instance is built when the class loads, so the received-files directory exists
     * before start is called.
     */
    private static P2PManager instance = new P2PManager();

    // Network
    public static final int DEFAULT_PORT = 40444;
    /**
     * Upper bound for one FILE_CHUNK or VOICE_CHUNK payload; a 70000-byte file goes out as chunks
     * of 32768, 32768 and 4464 bytes.
     */
    private static final int MAX_CHUNK_SIZE = 32768; // 32KB
    /**
     * Checked by the sender and the receiver for files, and by the receiver for declared voice
     * sizes.
     */
    private static final long MAX_FILE_SIZE = 512L * 1024L * 1024L; // 512 MB safety limit
    private static final byte PROTOCOL_VERSION = 1;
    /**
     * receiveHandshake reads exactly this many bytes first and rejects a connection whose opening
     * bytes differ.
     */
    private static final String HANDSHAKE_MAGIC = "IXDEVIO";
    private static final long HEARTBEAT_INTERVAL_MS = 5000L;
    /**
     * Three heartbeat intervals, so a peer is dropped once its last heartbeat is more than 15 s
     * old at a 5 s check.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 15000L;
    /**
     * Keyed by username; the same key is used in peerConnections and sendQueues, and
     * disconnectPeer removes it from all three.
     */
    private ConcurrentHashMap<String, PeerInfo> peers = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, SocketChannel> peerConnections = new ConcurrentHashMap<>();
    /**
     * One outgoing queue per connected peer; enqueuePacket drops packets for names with no queue.
     */
    private ConcurrentHashMap<String, LinkedBlockingQueue<byte[]>> sendQueues = new ConcurrentHashMap<>();
    /**
     * Reassembly buffers keyed by sender name plus ":file" or ":voice", so one sender can have one
     * file and one voice transfer in flight at once.
     */
    private ConcurrentHashMap<String, ByteArrayOutputStream> receiveBuffers = new ConcurrentHashMap<>();
    /**
     * Filled by receive threads and emptied by drainIncomingMessages.
     */
    private LinkedBlockingQueue<ChatMessage> incomingMessages = new LinkedBlockingQueue<>();
    /**
     * Keyed by the saved file's name, which may carry a "_N" suffix from createUniqueFile instead
     * of the name the sender gave.
     */
    private ConcurrentHashMap<String, File> receivedFiles = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Long> receivedFileSizes = new ConcurrentHashMap<>();

    // Control
    private ServerSocketChannel serverChannel;
    /**
     * Volatile because each background loop polls it from its own thread; stop clears it to end
     * them.
     */
    private volatile boolean running = false;
    private ExecutorService threadPool;
    private String localUsername;
    /**
     * Set by acceptConnections as it tries ports; sent in the handshake and in discovery
     * broadcasts.
     */
    private int listenPort;
    private File receivedFilesDir;
    /**
     * Written from many pool threads and read by getStatusLine, hence volatile.
     */
    private volatile String lastStatus = "Ixdevio P2P ready";

    private P2PManager() {
        // Received files go under the process working directory; mkdirs also creates missing
        // parents.
        File dir = new File(System.getProperty("user.dir"), "ixdevio_received");
        if (!dir.exists()) dir.mkdirs();
        this.receivedFilesDir = dir;
    }

    public static P2PManager getInstance() {
        return instance;
    }

    public void start() {
        // A second call while running returns at once, so no second pool or second set of
        // listeners is created.
        if (running) return;
        running = true;
        // Daemon threads do not keep the JVM alive; the cached pool gives each long-running loop
        // its own thread, two per peer plus the four fixed loops below.
        threadPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Ixdevio-P2P");
            t.setDaemon(true);
            return t;
        });
        threadPool.submit(this::acceptConnections);
        threadPool.submit(this::heartbeatLoop);
        threadPool.submit(this::lanDiscoveryBroadcast);
        threadPool.submit(this::lanDiscoveryListen);
        updateStatus("P2P Manager started by Example Dev Team");
        System.out.println("[Ixdevio Mod] " + lastStatus);
    }

    public void stop() {
        // Clearing the flag first lets the loops see it; closing the server channel makes the
        // blocked accept throw AsynchronousCloseException.
        running = false;
        try { if (serverChannel != null) serverChannel.close(); } catch (IOException e) { }
        for (SocketChannel sc : peerConnections.values()) {
            try { sc.close(); } catch (IOException e) { }
        }
        peerConnections.clear();
        peers.clear();
        sendQueues.clear();
        // shutdownNow interrupts the pool threads, which ends the sleeping heartbeat and broadcast
        // loops through InterruptedException.
        if (threadPool != null) threadPool.shutdownNow();
        updateStatus("P2P Manager stopped by Example Dev Team");
        System.out.println("[Ixdevio Mod] " + lastStatus);
    }

    public void connectToPeer(String host, int port) {
        // Needs start to have run, since threadPool is created there.
        threadPool.submit(() -> {
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(true);
                // Blocking connect; the initiator then writes its handshake first and reads the
                // reply, the mirror of handleIncomingConnection, so the two sides do not both wait
                // to read.
                channel.connect(new InetSocketAddress(host, port));
                // Send handshake
                sendHandshake(channel);
                // Receive handshake
                PeerInfo peer = receiveHandshake(channel);
                if (peer != null) {
                    // put replaces any earlier entry under the same name in both maps.
                    peers.put(peer.getUsername(), peer);
                    peerConnections.put(peer.getUsername(), channel);
                    startPeerHandler(peer.getUsername(), channel);
                    updateStatus("Connected to peer: " + peer.getUsername() + " at " + host + ":" + port);
                    System.out.println("[Ixdevio Mod] Connected to peer: " + peer.getUsername() + " at " + host + ":" + port);
                } else {
                    // A null handshake means end of stream or a bad magic, version or name length,
                    // so the channel is dropped.
                    channel.close();
                }
            } catch (IOException e) {
                if (channel != null) try { channel.close(); } catch (IOException ce) { }
                updateStatus("Failed to connect to " + host + ":" + port);
                System.err.println("[Ixdevio Mod] Failed to connect to " + host + ":" + port + " - " + e.getMessage());
            }
        });
    }

    public void sendTextMessage(String peerUsername, String text) {
        // "hi" becomes a 7-byte frame: length 3, type byte 1, then the two text bytes.
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = buildPacket(PacketType.TEXT, textBytes);
        enqueuePacket(peerUsername, packet);
    }

    public void sendFile(String peerUsername, File file) {
        // Runs on the pool so reading the file does not block the caller.
        threadPool.submit(() -> {
            try {
                long fileLength = file.length();
                if (fileLength < 0 || fileLength > MAX_FILE_SIZE) {
                    updateStatus("File rejected because size is over limit: " + file.getName());
                    return;
                }
                // Send file header
                byte[] fileNameBytes = sanitizeFileName(file.getName()).getBytes(StandardCharsets.UTF_8);
                // Header payload is a 4-byte name length, the sanitized name bytes and an 8-byte
                // size; for "a.txt" that is 4 + 5 + 8 = 17 bytes.
                ByteBuffer headerBuf = ByteBuffer.allocate(4 + fileNameBytes.length + 8);
                headerBuf.putInt(fileNameBytes.length);
                headerBuf.put(fileNameBytes);
                headerBuf.putLong(fileLength);
                byte[] headerPacket = buildPacket(PacketType.FILE_HEADER, headerBuf.array());
                enqueuePacket(peerUsername, headerPacket);
                // Send file chunks
                byte[] chunkData = new byte[MAX_CHUNK_SIZE];
                try (InputStream input = Files.newInputStream(file.toPath())) {
                    int read;
                    while ((read = input.read(chunkData)) != -1) {
                        // Copies only the bytes read, so the last short chunk carries no stale
                        // bytes from the previous read.
                        byte[] exactChunk = Arrays.copyOf(chunkData, read);
                        byte[] chunkPacket = buildPacket(PacketType.FILE_CHUNK, exactChunk);
                        enqueuePacket(peerUsername, chunkPacket);
                    }
                }
                // Send file end
                byte[] endPacket = buildPacket(PacketType.FILE_END, new byte[0]);
                enqueuePacket(peerUsername, endPacket);
                // Reported as sent once every packet is queued; the send loop writes them later.
                updateStatus("File sent: " + file.getName() + " to " + peerUsername);
                System.out.println("[Ixdevio Mod] File sent by Example Dev Team: " + file.getName() + " to " + peerUsername);
            } catch (IOException e) {
                System.err.println("[Ixdevio Mod] File send error: " + e.getMessage());
            }
        });
    }

    public void sendVoiceMessage(String peerUsername, byte[] voiceData) {
        threadPool.submit(() -> {
            // Send voice header
            ByteBuffer headerBuf = ByteBuffer.allocate(8);
            headerBuf.putLong(voiceData.length);
            byte[] headerPacket = buildPacket(PacketType.VOICE_HEADER, headerBuf.array());
            enqueuePacket(peerUsername, headerPacket);
            // Send voice chunks
            for (int offset = 0; offset < voiceData.length; offset += MAX_CHUNK_SIZE) {
                int chunkLen = Math.min(MAX_CHUNK_SIZE, voiceData.length - offset);
                byte[] chunkData = new byte[chunkLen];
                System.arraycopy(voiceData, offset, chunkData, 0, chunkLen);
                byte[] chunkPacket = buildPacket(PacketType.VOICE_CHUNK, chunkData);
                enqueuePacket(peerUsername, chunkPacket);
            }
            // Send voice end
            byte[] endPacket = buildPacket(PacketType.VOICE_END, new byte[0]);
            enqueuePacket(peerUsername, endPacket);
            System.out.println("[Ixdevio Mod] Voice message sent by Example Dev Team to " + peerUsername);
        });
    }

    public List<PeerInfo> getOnlinePeers() {
        // A copy, so callers can iterate while peers join or leave.
        return new ArrayList<>(peers.values());
    }

    public List<ChatMessage> drainIncomingMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        // drainTo moves all queued messages at once, so each message is returned by one call only.
        incomingMessages.drainTo(messages);
        return messages;
    }

    /**
     * Expects the saved name as carried in the ChatMessage text, not the sender's original name.
     */
    public File getReceivedFile(String name) {
        return receivedFiles.get(name);
    }

    public void setLocalUsername(String username) {
        this.localUsername = username;
    }

    // ---- Internal ----

    private void acceptConnections() {
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(true);
            // Try to bind to a port
            listenPort = DEFAULT_PORT;
            boolean bound = false;
            // Tries DEFAULT_PORT through DEFAULT_PORT + 9; if 40444 is taken, 40445 is tried next,
            // and so on.
            for (int attempt = 0; attempt < 10; attempt++) {
                try {
                    serverChannel.bind(new InetSocketAddress(listenPort));
                    bound = true;
                    break;
                } catch (IOException e) {
                    listenPort++;
                }
            }
            if (!bound) {
                System.err.println("[Ixdevio Mod] Could not bind any port for P2P");
                return;
            }
            System.out.println("[Ixdevio Mod] P2P listening on port " + listenPort + " by Example Dev Team");
            while (running) {
                try {
                    SocketChannel clientChannel = serverChannel.accept();
                    // Each accepted socket's handshake runs as its own task, so a slow peer does
                    // not hold up accept.
                    threadPool.submit(() -> handleIncomingConnection(clientChannel));
                } catch (AsynchronousCloseException e) {
                    // Raised when stop closes the server channel.
                    break;
                } catch (IOException e) {
                    if (running) System.err.println("[Ixdevio Mod] Accept error: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println("[Ixdevio Mod] Server channel error: " + e.getMessage());
        }
    }

    private void handleIncomingConnection(SocketChannel channel) {
        try {
            // The listener reads first and replies second, matching the order in connectToPeer.
            PeerInfo peer = receiveHandshake(channel);
            // A name already connected from another address is refused, so another host cannot
            // take over that peer's connection; from the same address it is that peer again.
            PeerInfo known = peer == null ? null : peers.get(peer.getUsername());
            if (peer == null || known != null && !known.getAddress().equals(peer.getAddress())) {
                channel.close();
                return;
            }
            sendHandshake(channel);
            peers.put(peer.getUsername(), peer);
            peerConnections.put(peer.getUsername(), channel);
            startPeerHandler(peer.getUsername(), channel);
            updateStatus("Peer connected: " + peer.getUsername());
            System.out.println("[Ixdevio Mod] Peer connected: " + peer.getUsername());
        } catch (IOException e) {
            try { channel.close(); } catch (IOException ce) { }
            System.err.println("[Ixdevio Mod] Incoming connection error: " + e.getMessage());
        }
    }

    private void sendHandshake(SocketChannel channel) throws IOException {
        // 64 bytes covers the largest handshake: 7 magic + 1 version + 1 length + 32 name + 2 port
        // = 43.
        ByteBuffer buf = ByteBuffer.allocate(64);
        buf.put(HANDSHAKE_MAGIC.getBytes(StandardCharsets.UTF_8));
        buf.put(PROTOCOL_VERSION);
        byte[] usernameBytes = getSafeLocalUsername().getBytes(StandardCharsets.UTF_8);
        // The length fits one byte because getSafeLocalUsername caps the name at 32 bytes.
        buf.put((byte) usernameBytes.length);
        buf.put(usernameBytes);
        // Written as two bytes; a port above 32767 such as 40444 goes out as a negative short and
        // is restored by the & 0xFFFF on the reading side.
        buf.putShort((short) listenPort);
        buf.flip();
        channel.write(buf);
    }

    private PeerInfo receiveHandshake(SocketChannel channel) throws IOException {
        // First read covers the fixed part: 7 magic bytes, the version byte and the name-length
        // byte, 9 bytes in all.
        ByteBuffer fixed = ByteBuffer.allocate(HANDSHAKE_MAGIC.length() + 2);
        if (!readFully(channel, fixed)) return null;
        fixed.flip();
        byte[] magic = new byte[HANDSHAKE_MAGIC.length()];
        fixed.get(magic);
        String magicStr = new String(magic, StandardCharsets.UTF_8);
        if (!HANDSHAKE_MAGIC.equals(magicStr)) return null;
        byte version = fixed.get();
        if (version != PROTOCOL_VERSION) return null;
        // Masking reads the length byte as unsigned; 0 and anything over 32 are rejected, matching
        // the sender's cap.
        int nameLen = fixed.get() & 0xFF;
        if (nameLen <= 0 || nameLen > 32) return null;
        // Second read: the name bytes plus the two-byte listen port.
        ByteBuffer variable = ByteBuffer.allocate(nameLen + 2);
        if (!readFully(channel, variable)) return null;
        variable.flip();
        byte[] nameBytes = new byte[nameLen];
        variable.get(nameBytes);
        String username = new String(nameBytes, StandardCharsets.UTF_8);
        short peerPort = variable.getShort();
        // The address comes from the socket's remote end, not from the handshake bytes.
        return new PeerInfo(
            username,
            channel.getRemoteAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress()
                : "unknown",
            peerPort & 0xFFFF,
            true,
            System.currentTimeMillis()
        );
    }

    /**
     * Returns false if the stream ends before the buffer is full, so callers can tell a short
     * stream from a complete read.
     */
    private boolean readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer);
            if (read < 0) return false;
            // A zero-byte read yields the thread before trying again.
            if (read == 0) Thread.yield();
        }
        return true;
    }

    private void startPeerHandler(String username, SocketChannel channel) {
        // One send loop and one receive loop share the channel; the send side reads only from this
        // queue.
        LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        sendQueues.put(username, queue);

        threadPool.submit(() -> sendLoop(username, channel, queue));
        threadPool.submit(() -> receiveLoop(username, channel));
    }

    private void sendLoop(String username, SocketChannel channel, LinkedBlockingQueue<byte[]> queue) {
        try {
            while (running && channel.isOpen()) {
                // Polling with a one-second timeout lets the loop recheck running and the channel
                // state instead of blocking on an empty queue.
                byte[] data = queue.poll(1, TimeUnit.SECONDS);
                if (data != null) {
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    // write can send fewer bytes than remain, so it repeats until the whole frame
                    // is out.
                    while (buf.hasRemaining()) {
                        channel.write(buf);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            System.err.println("[Ixdevio Mod] Send error to " + username + ": " + e.getMessage());
            // A write failure tears the peer down, which closes the channel and ends its receive
            // loop too.
            disconnectPeer(username);
        }
    }

    private void receiveLoop(String username, SocketChannel channel) {
        ByteBuffer lengthBuf = ByteBuffer.allocate(4);
        try {
            while (running && channel.isOpen()) {
                lengthBuf.clear();
                int read = 0;
                // Gathers the 4-byte big-endian length prefix, which may arrive split across
                // reads; end of stream before 4 bytes ends the loop.
                while (read < 4) {
                    int r = channel.read(lengthBuf);
                    if (r < 0) break;
                    read += r;
                }
                if (read < 4) break;

                lengthBuf.flip();
                int packetLen = lengthBuf.getInt();

                // Rejects zero, negative and lengths over 8 MiB before allocating; a chunk frame
                // built here is at most 32769 bytes.
                if (packetLen <= 0 || packetLen > 8 * 1024 * 1024) break;

                ByteBuffer dataBuf = ByteBuffer.allocate(packetLen);
                if (!readFully(channel, dataBuf)) break;
                dataBuf.flip();
                byte[] packetData = new byte[packetLen];
                dataBuf.get(packetData);

                // Frames are handled one at a time on this thread, so a sender's header, chunks
                // and end reach processPacket in order.
                processPacket(username, packetData);
            }
        } catch (IOException e) {
            System.err.println("[Ixdevio Mod] Receive error from " + username + ": " + e.getMessage());
        } finally {
            // Runs on end of stream, a bad length or an I/O error alike.
            disconnectPeer(username);
        }
    }

    /**
     * sender is the name from this connection's handshake, not anything inside the packet.
     */
    private void processPacket(String sender, byte[] packetData) {
        if (packetData.length < 1) return;
        byte type = packetData[0];
        // Payload is everything after the type byte; an empty payload is valid for end and
        // heartbeat packets.
        byte[] payload = new byte[packetData.length - 1];
        System.arraycopy(packetData, 1, payload, 0, payload.length);

        PacketType packetType = PacketType.fromId(type);
        // Unknown type ids are dropped without a message.
        if (packetType == null) return;

        switch (packetType) {
            case TEXT:
                String text = new String(payload, StandardCharsets.UTF_8);
                incomingMessages.add(new ChatMessage(sender, localUsername, text,
                    ChatMessage.Type.TEXT, System.currentTimeMillis()));
                break;

            case FILE_HEADER:
                // The smallest header is 4 bytes of name length plus 8 bytes of size with an empty
                // name.
                if (payload.length < 12) break;
                ByteBuffer hdrBuf = ByteBuffer.wrap(payload);
                int nameLen = hdrBuf.getInt();
                // The name must leave 8 bytes for the size; for a 17-byte payload, 13 bytes remain
                // after the int, so nameLen up to 5 passes.
                if (nameLen < 0 || nameLen > hdrBuf.remaining() - 8) break;
                byte[] nameBytes = new byte[nameLen];
                hdrBuf.get(nameBytes);
                // Sanitized again on this side before it is used as a file name.
                String fileName = sanitizeFileName(new String(nameBytes, StandardCharsets.UTF_8));
                long fileSize = hdrBuf.getLong();
                if (fileSize < 0 || fileSize > MAX_FILE_SIZE) {
                    updateStatus("Incoming file rejected because size is over limit: " + fileName);
                    break;
                }
                FileReceptionContext ctx = new FileReceptionContext(fileName, fileSize, sender);
                // Locked with chunk and end handling so buffer and context change as one step; a
                // new header from the same sender discards any unfinished file.
                synchronized (this) {
                    receiveBuffers.put(sender + ":file", new ByteArrayOutputStream());
                    fileReceptionContexts.put(sender, ctx);
                }
                break;

            case FILE_CHUNK:
                synchronized (this) {
                    ByteArrayOutputStream fileBuf = receiveBuffers.get(sender + ":file");
                    FileReceptionContext ctxChunk = fileReceptionContexts.get(sender);
                    if (fileBuf != null && ctxChunk != null) {
                        // Summed as long; a chunk that would push the total past the declared size
                        // drops the whole transfer, so later chunks and the end packet find
                        // nothing and are ignored.
                        if (fileBuf.size() + (long) payload.length > ctxChunk.expectedSize) {
                            receiveBuffers.remove(sender + ":file");
                            fileReceptionContexts.remove(sender);
                            updateStatus("Incoming file exceeded declared size: " + ctxChunk.fileName);
                        } else {
                            try { fileBuf.write(payload); } catch (IOException e) { /* ignore */ }
                        }
                    }
                }
                break;

            case FILE_END:
                synchronized (this) {
                    ByteArrayOutputStream fileBufEnd = receiveBuffers.get(sender + ":file");
                    FileReceptionContext ctxEnd = fileReceptionContexts.get(sender);
                    if (fileBufEnd != null && ctxEnd != null) {
                        try {
                            byte[] receivedBytes = fileBufEnd.toByteArray();
                            // Saved only when exactly the declared byte count arrived; for a
                            // declared 70000 bytes, a missing 4464-byte chunk leaves 65536 and the
                            // data is discarded.
                            if (receivedBytes.length != ctxEnd.expectedSize) {
                                updateStatus("Incoming file size mismatch: " + ctxEnd.fileName);
                                receiveBuffers.remove(sender + ":file");
                                fileReceptionContexts.remove(sender);
                                // This break leaves the switch once the state is cleared.
                                break;
                            }
                            // Picks a name that does not yet exist in the directory.
                            File saved = createUniqueFile(receivedFilesDir, ctxEnd.fileName);
                            Files.write(saved.toPath(), receivedBytes);
                            receivedFiles.put(saved.getName(), saved);
                            receivedFileSizes.put(saved.getName(), ctxEnd.expectedSize);
                            // Image or plain file is decided from the saved name's extension.
                            ChatMessage.Type savedType = isImageName(saved.getName()) ?
                                ChatMessage.Type.IMAGE : ChatMessage.Type.FILE;
                            incomingMessages.add(new ChatMessage(sender, localUsername, saved.getName(), savedType,
                                System.currentTimeMillis(), saved.getAbsolutePath(), ctxEnd.expectedSize));
                            updateStatus("File received: " + saved.getName() + " from " + sender);
                            System.out.println("[Ixdevio Mod] File received: " + saved.getName() + " from " + sender);
                        } catch (IOException e) {
                            System.err.println("[Ixdevio Mod] File save error: " + e.getMessage());
                        }
                        // Cleared after both a successful save and a save error.
                        receiveBuffers.remove(sender + ":file");
                        fileReceptionContexts.remove(sender);
                    }
                }
                break;

            case VOICE_HEADER:
                synchronized (this) {
                    if (payload.length < 8) break;
                    long voiceSize = ByteBuffer.wrap(payload).getLong();
                    // An out-of-range size also clears any voice transfer in progress from this
                    // sender.
                    if (voiceSize < 0 || voiceSize > MAX_FILE_SIZE) {
                        receiveBuffers.remove(sender + ":voice");
                        expectedVoiceSizes.remove(sender);
                        break;
                    }
                    receiveBuffers.put(sender + ":voice", new ByteArrayOutputStream());
                    expectedVoiceSizes.put(sender, voiceSize);
                }
                break;

            case VOICE_CHUNK:
                synchronized (this) {
                    ByteArrayOutputStream voiceBuf = receiveBuffers.get(sender + ":voice");
                    Long expectedVoice = expectedVoiceSizes.get(sender);
                    if (voiceBuf != null && expectedVoice != null) {
                        // Same overflow rule as file chunks.
                        if (voiceBuf.size() + (long) payload.length > expectedVoice.longValue()) {
                            receiveBuffers.remove(sender + ":voice");
                            expectedVoiceSizes.remove(sender);
                        } else {
                            try { voiceBuf.write(payload); } catch (IOException e) { /* ignore */ }
                        }
                    }
                }
                break;

            case VOICE_END:
                synchronized (this) {
                    ByteArrayOutputStream voiceBufEnd = receiveBuffers.get(sender + ":voice");
                    // Delivered as gathered at VOICE_END; the length is bounded by the declared
                    // size in VOICE_CHUNK but not compared with it here.
                    if (voiceBufEnd != null) {
                        byte[] voiceData = voiceBufEnd.toByteArray();
                        // The audio bytes travel inside the ChatMessage, with no file path.
                        incomingMessages.add(new ChatMessage(sender, localUsername, "Voice Message",
                            ChatMessage.Type.VOICE, System.currentTimeMillis(), null, voiceData));
                        System.out.println("[Ixdevio Mod] Voice received from " + sender);
                        receiveBuffers.remove(sender + ":voice");
                        expectedVoiceSizes.remove(sender);
                    }
                }
                break;

            case HEARTBEAT:
                // A heartbeat only refreshes the timestamp; no reply is sent.
                PeerInfo peer = peers.get(sender);
                if (peer != null) peer.setLastHeartbeat(System.currentTimeMillis());
                break;
        }
    }

    // Temp storage for file reception
    private ConcurrentHashMap<String, FileReceptionContext> fileReceptionContexts = new ConcurrentHashMap<>();
    /**
     * Declared voice size per sender, paired with the sender + ":voice" buffer.
     */
    private ConcurrentHashMap<String, Long> expectedVoiceSizes = new ConcurrentHashMap<>();

    /**
     * Holds what a FILE_HEADER declared, so FILE_CHUNK and FILE_END can check against it.
     */
    private static class FileReceptionContext {
        String fileName;
        long expectedSize;
        String sender;
        FileReceptionContext(String fileName, long expectedSize, String sender) {
            this.fileName = fileName;
            this.expectedSize = expectedSize;
            this.sender = sender;
        }
    }

    /**
     * The type byte that follows the length in each frame; both ends must use the same ids.
     */
    private enum PacketType {
        TEXT(1), FILE_HEADER(2), FILE_CHUNK(3), FILE_END(4),
        VOICE_HEADER(5), VOICE_CHUNK(6), VOICE_END(7), HEARTBEAT(8);

        private byte id;
        PacketType(int id) { this.id = (byte) id; }
        public byte getId() { return id; }
        public static PacketType fromId(byte id) {
            // Linear scan over eight values; returns null for an id with no match.
            for (PacketType t : values()) if (t.id == id) return t;
            return null;
        }
    }

    /**
     * A frame is a big-endian int counting the type byte plus payload, then the type byte, then
     * the payload; an empty payload gives a 5-byte frame with length 1.
     */
    private byte[] buildPacket(PacketType type, byte[] payload) {
        ByteBuffer buf = ByteBuffer.allocate(4 + 1 + payload.length);
        buf.putInt(1 + payload.length);
        buf.put(type.getId());
        buf.put(payload);
        return buf.array();
    }

    /**
     * Packets are only queued here; for a name with no queue an error line is printed and the
     * packet is dropped.
     */
    private void enqueuePacket(String peerUsername, byte[] packet) {
        LinkedBlockingQueue<byte[]> queue = sendQueues.get(peerUsername);
        if (queue != null) {
            queue.add(packet);
        } else {
            System.err.println("[Ixdevio Mod] No connection to peer: " + peerUsername);
        }
    }

    private void disconnectPeer(String username) {
        // Closing the channel ends both loops of that peer and frees its socket.
        SocketChannel channel = peerConnections.remove(username);
        if (channel != null) try { channel.close(); } catch (IOException e) { }
        // With the queue gone, later enqueuePacket calls for this name print the no-connection
        // line; a second call for the same name finds nothing to close.
        sendQueues.remove(username);
        peers.remove(username);
        updateStatus("Peer disconnected: " + username);
        System.out.println("[Ixdevio Mod] Peer disconnected: " + username);
    }

    private void heartbeatLoop() {
        while (running) {
            try {
                Thread.sleep(HEARTBEAT_INTERVAL_MS);
                for (Map.Entry<String, PeerInfo> entry : peers.entrySet()) {
                    // A fresh frame per peer, each an empty HEARTBEAT packet.
                    byte[] heartbeat = buildPacket(PacketType.HEARTBEAT, new byte[0]);
                    enqueuePacket(entry.getKey(), heartbeat);
                    // Checked after queuing, so a peer whose last heartbeat is over 15 s old is
                    // removed even with a heartbeat just queued; iterating a ConcurrentHashMap
                    // while disconnectPeer removes entries is allowed.
                    if (System.currentTimeMillis() - entry.getValue().getLastHeartbeat() > HEARTBEAT_TIMEOUT_MS) {
                        disconnectPeer(entry.getKey());
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void lanDiscoveryBroadcast() {
        while (running) {
            DatagramSocket ds = null;
            try {
                // Broadcasts every 3 seconds, the first after the initial sleep.
                Thread.sleep(3000);
                ds = new DatagramSocket();
                ds.setBroadcast(true);
                // Datagram text is "IXDEVIO:" + name + ":" + TCP port, parsed by
                // lanDiscoveryListen on other hosts.
                String broadcastMsg = "IXDEVIO:" + getSafeLocalUsername() + ":" + listenPort;
                byte[] data = broadcastMsg.getBytes(StandardCharsets.UTF_8);
                DatagramPacket packet = new DatagramPacket(data, data.length,
                    InetAddress.getByName(System.getProperty("ixdevio.discovery.address", "255.255.255.255")), DEFAULT_PORT + 1);
                ds.send(packet);
                ds.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (IOException e) {
                if (ds != null) ds.close();
                if (!running) break;
                System.err.println("[Ixdevio Mod] LAN broadcast error: " + e.getMessage());
                // After a failure it waits 5 s more before the next attempt.
                try { Thread.sleep(5000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
    }

    private void lanDiscoveryListen() {
        try {
            // If DEFAULT_PORT + 1 is already bound, the constructor throws and discovery listening
            // ends after one error line.
            DatagramSocket ds = new DatagramSocket(DEFAULT_PORT + 1);
            // The 2 s receive timeout lets the loop recheck running.
            ds.setSoTimeout(2000);
            // 256 bytes hold the prefix, a 32-byte name and a port; longer datagrams are cut to
            // the buffer size.
            byte[] buf = new byte[256];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    ds.receive(packet);
                    String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (msg.startsWith("IXDEVIO:")) {
                        // Split on every colon, so parts[1] is the name and parts[2] the port only
                        // when the name has no colon.
                        String[] parts = msg.split(":");
                        if (parts.length >= 3) {
                            String peerName = parts[1];
                            int peerPort = Integer.parseInt(parts[2]);
                            String peerAddr = packet.getAddress().getHostAddress();
                            // Skips its own broadcasts and peers already known, so a connected
                            // peer is not dialed again on each broadcast.
                            if (!peerName.equals(getSafeLocalUsername()) && !peers.containsKey(peerName)) {
                                updateStatus("LAN peer discovered: " + peerName + " at " + peerAddr + ":" + peerPort);
                                connectToPeer(peerAddr, peerPort);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Normal timeout
                } catch (NumberFormatException e) {
                    // Bad packet
                }
            }
            ds.close();
        } catch (IOException e) {
            System.err.println("[Ixdevio Mod] LAN discovery listen error: " + e.getMessage());
        }
    }

    public int getListenPort() { return listenPort; }

    public long getReceivedFileSize(String name) {
        Long size = receivedFileSizes.get(name);
        // Zero for names never received.
        return size == null ? 0L : size.longValue();
    }

    public String getStatusLine() {
        return lastStatus;
    }

    public int getConnectionCount() {
        return peerConnections.size();
    }

    private void updateStatus(String status) {
        lastStatus = status;
    }

    private String getSafeLocalUsername() {
        // A missing or blank name falls back to a fixed default.
        if (localUsername == null || localUsername.isBlank()) return "Syrex404User";
        // The handshake carries at most 32 bytes of UTF-8, so whole characters are cut until it fits.
        String name = localUsername.length() > 32 ? localUsername.substring(0, 32) : localUsername;
        while (name.getBytes(StandardCharsets.UTF_8).length > 32) {
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return name;
    }

    private String sanitizeFileName(String name) {
        if (name == null || name.isBlank()) return "ixdevio_file";
        // Anything outside letters, digits, dot, underscore, space and hyphen becomes "_", so path
        // separators do not survive; "../a b?.txt" becomes ".._a b_.txt".
        String cleaned = name.replaceAll("[^a-zA-Z0-9._ -]", "_");
        while (cleaned.contains("..")) cleaned = cleaned.replace("..", ".");
        if (cleaned.equals(".") || cleaned.equals("_")) return "ixdevio_file";
        // Keeps the last 96 characters so the extension survives.
        return cleaned.length() > 96 ? cleaned.substring(cleaned.length() - 96) : cleaned;
    }

    private File createUniqueFile(File directory, String fileName) {
        File target = new File(directory, fileName);
        if (!target.exists()) return target;

        String base = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".cfg" becomes ".cfg_1".
        if (dot > 0) {
            base = fileName.substring(0, dot);
            ext = fileName.substring(dot);
        }
        int index = 1;
        // Tries a_1.png, a_2.png and so on until a name is free; the exists check and the later
        // write are separate steps.
        while (target.exists()) {
            target = new File(directory, base + "_" + index + ext);
            index++;
        }
        return target;
    }

    private boolean isImageName(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Compared in lower case with Locale.ROOT, so "PHOTO.JPG" counts as an image.
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }
}
