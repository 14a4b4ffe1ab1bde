/*
 * Checks how P2PManager makes, accepts, refuses and drops connections, using FakePeer sockets in
 * this JVM and HostProcess for a second full player. Each test reads the peer list through
 * listed(), the screen through Game, or a host's printed lines. It waits with Game.await or
 * HostProcess.await because connections settle on other threads.
 */
package com.ixdevio.mod;

import static com.ixdevio.mod.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixdevio.mod.network.P2PManager;

import net.minecraft.class_332;

class ConnectionTest {
    /**
     * ARGB colour of the square drawn beside a peer's row while that peer is online.
     */
    private static final int ONLINE_DOT = 0xFF44FF44;

    @BeforeAll
    static void start() {
        Game.start();
    }

    /**
     * Builds a check that queries the online peers again on every call, so Game.await can poll it
     * until a name appears or goes.
     */
    private static BooleanSupplier listed(String name) {
        return () -> P2PManager.getInstance().getOnlinePeers().stream().anyMatch(p -> p.getUsername().equals(name));
    }

    @Test
    void connectsToThePeerAtTheTypedAddress() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough because only the mod dials in.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Game.openChat();
            // Types host and port into the address field at 20 430, then connects with the button
            // at 110 425.
            run("click 20 430", "type 127.0.0.1:" + server.getLocalPort(), "click 110 425");
            try (FakePeer jill = FakePeer.accept(server, "Jill")) {
                Game.awaitShown("Jill");
                class_332.Text row = Game.text("Jill");
                // The online dot is expected as a 6 by 6 fill from x 12 to 18, starting at the y
                // of the peer's text.
                assertTrue(Game.run().fills.contains(new class_332.Fill(12, row.y(), 18, row.y() + 6, ONLINE_DOT)));
                assertTrue(Game.shows("Connected to peer: Jill"));
                assertTrue(Game.shows("Connections: " + P2PManager.getInstance().getConnectionCount()));
            }
        }
    }

    /** An empty field is ignored, a bad port uses 40444, a refused address shows "Failed to connect". */
    @Test
    void addressFieldRules() {
        // The bad-port case falls back to 40444 and must reach Alice there, so the test is skipped
        // when this JVM listens on another port.
        assumeTrue(P2PManager.getInstance().getListenPort() == 40444, "this player holds the default port");
        try (HostProcess bob = new HostProcess("Bob")) {
            // Clicks connect once with the field empty, then tries port 1 on loopback, where the
            // connection is expected to fail.
            bob.run("join", "key 72", "click 110 425", "click 20 430", "type 127.0.0.1:1", "click 110 425", "wait 500");
            bob.await("  text 8,396 Failed to connect to 12...");
            // An address printed with nothing before the colon would mean the empty field was
            // tried.
            assertFalse(bob.lines.stream().anyMatch(line -> line.matches(".*(to|at) :\\d+.*")), "the empty field was used");
            // A port that is not a number falls back to 40444, which is where Alice listens.
            bob.run("click 20 430", "type 127.0.0.1:port", "click 110 425");
            bob.await("Connected to peer: Alice at 127.0.0.1:40444");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A second host that claims a connected peer's name is refused, and the peer keeps its connection. */
    @Test
    void acceptsAPeerThatConnects() throws Exception {
        try (FakePeer kate = FakePeer.connect("Kate")) {
            Game.openChat();
            Game.awaitShown("Kate");
            assertTrue(Game.shows("Peer connected: Kate"));
            try (FakePeer impostor = new FakePeer(new Socket(InetAddress.getLoopbackAddress(),
                    P2PManager.getInstance().getListenPort(), InetAddress.getByName("127.0.0.2"), 0))) {
                impostor.handshake("IXDEVIO", 1, "Kate");
                assertTrue(impostor.closedByOtherSide(), "a second Kate from another address is refused");
            }
            // Kate still receiving a text proves her first connection was kept.
            P2PManager.getInstance().sendTextMessage("Kate", "still Kate");
            assertEquals("still Kate", new String(kate.read().payload(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A wrong magic, version or name length drops the connection; 32 bytes of name is the longest taken,
     * and a longer own name goes out cut to it.
     */
    @Test
    void handshakeChecks() throws Exception {
        int port = P2PManager.getInstance().getListenPort();
        // Wrong magic, version 2, an empty name and a 33-byte name; each must be closed and never
        // listed.
        String[][] refused = {{"IXDEVIX", "1", "Magic"}, {"IXDEVIO", "2", "Version"}, {"IXDEVIO", "1", ""},
            {"IXDEVIO", "1", "N".repeat(33)}};
        for (String[] handshake : refused) {
            try (FakePeer peer = FakePeer.dial(port, handshake[0], Integer.parseInt(handshake[1]), handshake[2])) {
                assertTrue(peer.closedByOtherSide(), String.join(" ", handshake));
                assertFalse(listed(handshake[2]).getAsBoolean());
            }
        }
        try (FakePeer longest = FakePeer.connect("L".repeat(32))) {
            Game.await(listed("L".repeat(32)), "a 32 byte name is taken");
        }
        // Ş takes two bytes in UTF-8, so 20 of them make 40 bytes; cut to whole characters within
        // 32 bytes, this leaves 16.
        P2PManager.getInstance().setLocalUsername("Ş".repeat(20));
        try (FakePeer peer = FakePeer.dial(port, "IXDEVIO", 1, "Mona")) {
            assertEquals("Ş".repeat(16), peer.readHandshake(), "a longer own name is cut to whole characters in 32 bytes");
        } finally {
            run("join");
        }
    }

    /** A host that announces itself is connected once, by the name its handshake carries. */
    @Test
    void connectsByItselfToAPeerThatAnnouncesOnTheLan() {
        try (HostProcess bob = new HostProcess("Bob")) {
            // Before join the host is listed as Syrex404User, so it is connected even before a
            // name is chosen.
            Game.await(listed("Syrex404User"), "a host that has not joined is found");
            // Seven more seconds of announcements must not cause a second connection, so Bob
            // prints Peer connected: Alice only once.
            Game.sleep(7000);
            assertEquals(1, bob.lines.stream().filter(line -> line.contains("Peer connected: Alice")).count());
            bob.run("join");
            Game.await(listed("Bob"), "Bob is found on the LAN");
            bob.await("Peer connected: Alice");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Heartbeats keep a peer; one silent for 15 s is dropped. */
    @Test
    void silentPeerIsDroppedAndOneWithHeartbeatsStays() throws Exception {
        try (FakePeer quiet = FakePeer.connect("Quiet"); FakePeer lively = FakePeer.connect("Lively")) {
            // Taken right after both handshakes, so the time of the drop can be measured from it.
            long connected = System.currentTimeMillis();
            // Lively sends a heartbeat every 2 s until its socket closes and send throws, which
            // ends the loop.
            Thread beats = new Thread(() -> {
                try {
                    while (true) {
                        lively.send(FakePeer.HEARTBEAT, new byte[0]);
                        Thread.sleep(2000);
                    }
                } catch (Exception e) {
                    // the peer is closed
                }
            });
            beats.setDaemon(true);
            beats.start();
            Game.await(() -> !listed("Quiet").getAsBoolean(), "the silent peer is dropped");
            // Quiet sends nothing after its handshake, so it must last 15 s before it is dropped.
            assertTrue(System.currentTimeMillis() - connected >= 15000, "dropped only after 15 s");
            assertTrue(quiet.closedByOtherSide(), "its connection is closed");
            assertTrue(listed("Lively").getAsBoolean());
            // Reads the first frame the mod sent to Lively: a positive length, then its type byte,
            // which must be a heartbeat; a length that is not positive gives -1 and fails the
            // check.
            assertEquals(FakePeer.HEARTBEAT, lively.in.readInt() > 0 ? lively.in.readByte() : -1, "heartbeats are sent");
        }
    }
}
