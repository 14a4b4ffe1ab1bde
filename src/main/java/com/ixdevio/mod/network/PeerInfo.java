/*
 * Records one peer's name, address, port and online flag, fixed at construction, and the time of
 * its latest heartbeat, the one value that changes.
 */
package com.ixdevio.mod.network;

/**
 * A peer known to P2PManager, with the time its last heartbeat arrived.
 */
public class PeerInfo {

    private final String username;
    private final String address;
    private final int port;
    private final boolean online;
    /**
     * Volatile so that a heartbeat time written by one thread is seen by another thread that reads
     * it later.
     */
    private volatile long lastHeartbeat;

    public PeerInfo(String username, String address, int port, boolean online, long lastHeartbeat) {
        this.username = username;
        this.address = address;
        this.port = port;
        this.online = online;
        this.lastHeartbeat = lastHeartbeat;
    }

    public String getUsername() { return username; }

    public String getAddress() { return address; }

    public boolean isOnline() { return online; }

    public long getLastHeartbeat() { return lastHeartbeat; }

    public void setLastHeartbeat(long lastHeartbeat) { this.lastHeartbeat = lastHeartbeat; }
}
