/*
 * Speaks the peer protocol over one socket from the test side. A connection opens with a
 * handshake: magic bytes, a version byte, a name-length byte, the UTF-8 name and a zero short.
 * After that, every packet is an int length covering one type byte plus the payload. dial, connect
 * and accept differ in which side opens the socket and whether the other side's handshake is read.
 * read skips heartbeats, and closedByOtherSide tells a closed connection from a silent one.
 */
package com.ixdevio.mod;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.ixdevio.mod.network.P2PManager;

/** A peer made of a socket speaking the mod's wire protocol: handshake, then length-framed packets. */
final class FakePeer implements Closeable {
    /**
     * Packet type bytes, written right after the length of every frame.
     */
    static final int TEXT = 1, FILE_HEADER = 2, FILE_CHUNK = 3, FILE_END = 4;
    static final int VOICE_HEADER = 5, VOICE_CHUNK = 6, VOICE_END = 7, HEARTBEAT = 8;

    record Packet(int type, byte[] payload) {}

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    FakePeer(Socket socket) throws IOException {
        this.socket = socket;
        // Any read that waits 20 s with no data throws SocketTimeoutException, so a test fails
        // instead of hanging.
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Connects to a P2PManager's port and sends a handshake, without waiting for the answer. */
    static FakePeer dial(int port, String magic, int version, String name) throws IOException {
        FakePeer peer = new FakePeer(new Socket("127.0.0.1", port));
        peer.handshake(magic, version, name);
        return peer;
    }

    /** Connects to this JVM's P2PManager with a good handshake and reads its answer. */
    static FakePeer connect(String name) throws IOException {
        FakePeer peer = dial(P2PManager.getInstance().getListenPort(), "IXDEVIO", 1, name);
        peer.readHandshake();
        return peer;
    }

    /** Takes a connection that P2PManager makes to the server, and answers its handshake. */
    static FakePeer accept(ServerSocket server, String name) throws IOException {
        // accept gives up after 20 s with SocketTimeoutException if the mod never dials.
        server.setSoTimeout(20000);
        FakePeer peer = new FakePeer(server.accept());
        peer.readHandshake();
        peer.handshake("IXDEVIO", 1, name);
        return peer;
    }

    void handshake(String magic, int version, String name) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream handshake = new DataOutputStream(bytes);
        handshake.write(magic.getBytes(StandardCharsets.UTF_8));
        handshake.writeByte(version);
        // A single unsigned length byte, so names of up to 255 bytes can be sent, including the
        // 33-byte name the tests use.
        handshake.writeByte(nameBytes.length);
        handshake.write(nameBytes);
        handshake.writeShort(0);
        out.write(bytes.toByteArray());
        out.flush();
    }

    String readHandshake() throws IOException {
        // The nine fixed bytes are the seven of the magic, the version, and the name length at
        // index 8, which & 0xFF reads as unsigned.
        byte[] fixed = in.readNBytes(9);
        byte[] name = in.readNBytes(fixed[8] & 0xFF);
        in.readShort();
        return new String(name, StandardCharsets.UTF_8);
    }

    void send(int type, byte[] payload) throws IOException {
        // The length counts the type byte, so the text hi goes out as 3, then 1, then its two
        // bytes.
        out.writeInt(1 + payload.length);
        out.writeByte(type);
        out.write(payload);
        out.flush();
    }

    void sendText(String text) throws IOException {
        send(TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * declaredSize may differ from data.length, which lets tests send files larger or smaller than
     * they claim; all data goes in a single chunk.
     */
    void sendFile(String name, long declaredSize, byte[] data) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(bytes);
        header.writeInt(nameBytes.length);
        header.write(nameBytes);
        header.writeLong(declaredSize);
        send(FILE_HEADER, bytes.toByteArray());
        send(FILE_CHUNK, data);
        send(FILE_END, new byte[0]);
    }

    void sendVoice(long declaredSize, byte[] data) throws IOException {
        // The voice header holds only the 8-byte declared size, with no name.
        send(VOICE_HEADER, ByteBuffer.allocate(8).putLong(declaredSize).array());
        send(VOICE_CHUNK, data);
        send(VOICE_END, new byte[0]);
    }

    /** The next packet that is not a heartbeat. */
    Packet read() throws IOException {
        while (true) {
            int length = in.readInt();
            int type = in.readByte();
            // length - 1 leaves out the type byte already read.
            byte[] payload = in.readNBytes(length - 1);
            if (type != HEARTBEAT) return new Packet(type, payload);
        }
    }

    /** True once P2PManager has closed the connection within 5 s; what it sent before is skipped. */
    boolean closedByOtherSide() {
        try {
            // Each blocking read then waits at most 5 s, matching the 5 s loop.
            socket.setSoTimeout(5000);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                // Bytes that still arrive are read and dropped; only the end of stream, where read
                // returns -1, counts as closed.
                if (in.read() < 0) return true;
            }
            return false;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            // An error such as a reset connection also counts as closed.
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
