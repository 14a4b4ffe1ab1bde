/*
 * Holds one message between a sender and a receiver: its text content, its Type and a timestamp,
 * all fixed by the constructors, plus optional file or voice data. Both longer constructors chain
 * to the first, so every message has the five base fields. One then adds a path and a size, the
 * other a path and raw voice bytes.
 */
package com.ixdevio.mod.network;

/**
 * One chat message between two players: text, a file, an image or a voice note.
 */
public class ChatMessage {

    public enum Type {
        TEXT, FILE, IMAGE, VOICE
    }

    private final String sender;
    private final String receiver;
    private final String content;
    private final Type type;
    private final long timestamp;
    /**
     * The only field with a setter, so a path can be attached or replaced after the message is
     * built.
     */
    private String filePath;
    private long fileSize;
    private byte[] voiceData;

    public ChatMessage(String sender, String receiver, String content, Type type, long timestamp) {
        this.sender = sender;
        this.receiver = receiver;
        this.content = content;
        this.type = type;
        this.timestamp = timestamp;
    }

    public ChatMessage(String sender, String receiver, String content, Type type, long timestamp,
                       String filePath, long fileSize) {
        this(sender, receiver, content, type, timestamp);
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    /**
     * Leaves fileSize at 0, while the file constructor leaves voiceData null; the two overloads
     * differ only in the type of their last argument.
     */
    public ChatMessage(String sender, String receiver, String content, Type type, long timestamp,
                       String filePath, byte[] voiceData) {
        this(sender, receiver, content, type, timestamp);
        this.filePath = filePath;
        this.voiceData = voiceData;
    }

    public String getSender() { return sender; }

    public String getReceiver() { return receiver; }

    public String getContent() { return content; }

    public Type getType() { return type; }

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }

    public byte[] getVoiceData() { return voiceData; }
}
