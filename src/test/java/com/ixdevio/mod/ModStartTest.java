/*
 * Starts the game once for the class, then checks the mod end to end through child HostProcess
 * instances named Bob. It checks that the host loads the mod from fabric.mod.json and logs its
 * init steps in order, and that a join, a disconnect and a quit change what Bob's P2P port
 * answers. It also checks that the key binding, language names, tick listener and five sounds
 * exist in this JVM. Each child is driven by typed commands and awaited log lines, while
 * handshakeName probes its port with a throwaway peer.
 */
package com.ixdevio.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixdevio.mod.init.ModInit;
import com.ixdevio.mod.network.P2PManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

class ModStartTest {

    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void hostLoadsTheModThroughFabricModJson() throws IOException {
        try (HostProcess bob = new HostProcess("Bob")) {
            String log = String.join("\n", bob.lines);
            assertTrue(log.contains("[Host] Loading syrex404mod 1.0.0"), log);
            assertTrue(log.contains("Language initialized: English"), log);
            assertTrue(log.contains("P2P Manager started"), log);
            assertTrue(log.contains("Audio system initialized"), log);
            // The success line must come after the audio line, so a reordered init that reports
            // success before audio is set up fails here.
            assertTrue(log.indexOf("initialized successfully.") > log.indexOf("Audio system initialized"), log);
            int port = bob.port();
            // This JVM's P2PManager reports its own listen port, and the child must have picked a
            // different one inside the ten ports from 40444 to 40453.
            assertNotEquals(P2PManager.getInstance().getListenPort(), port, "the next free port is taken");
            assertTrue(port >= 40444 && port < 40454, "port " + port);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // These checks run after the child is closed and read the static ModInit state of this
        // JVM, not of the child.
        assertEquals(72, ModInit.getOpenChatKey().getCode());
        String names = new String(ModStartTest.class.getResourceAsStream("/assets/syrex404mod/lang/en_us.json").readAllBytes(),
            StandardCharsets.UTF_8);
        // The binding's and its category's translation keys must each appear as a quoted key in
        // en_us.json, so a renamed key without a language entry fails.
        assertTrue(names.contains('"' + ModInit.getOpenChatKey().getTranslationKey() + '"'));
        assertTrue(names.contains('"' + ModInit.getOpenChatKey().getCategory().getTranslationKey() + '"'));
        // At least one end-of-tick listener must have been registered in this JVM.
        assertFalse(ClientTickEvents.END_CLIENT_TICK.listeners().isEmpty());
    }

    /** The name that handshakes carry is set by a game join and cleared by a disconnect; quit stops P2P. */
    @Test
    void joinDisconnectAndQuitGoThroughTheMixins() throws Exception {
        try (HostProcess bob = new HostProcess("Bob")) {
            int port = bob.port();
            // Before any join the handshake carries the default name.
            assertEquals("Syrex404User", handshakeName(port));
            bob.run("join");
            // Awaiting the log line makes sure the join handler has run before the port is probed
            // again.
            bob.await("Local username set: Bob");
            assertEquals("Bob", handshakeName(port));
            bob.run("disconnect");
            bob.await("Client disconnected from server");
            assertEquals("Syrex404User", handshakeName(port));
            bob.run("quit");
            bob.await("P2P Manager stopped");
            bob.await("Mod shutdown");
            // After quit the port is expected to refuse connections once the child has closed,
            // which is what the ConnectException shows.
            bob.close();
            assertThrows(ConnectException.class, () -> handshakeName(port));
        }
    }

    /**
     * Each call dials a fresh peer, reads the host's handshake reply and closes it, so probes do
     * not share a connection.
     */
    private static String handshakeName(int port) throws IOException {
        try (FakePeer peer = FakePeer.dial(port, "IXDEVIO", 1, "Probe")) {
            return peer.readHandshake();
        }
    }

    @Test
    void theFiveSoundsAreRegistered() {
        for (String sound : new String[] {"message_received", "file_received", "voice_received", "peer_connected", "peer_disconnected"}) {
            // Each id must map to a non-null entry, and a missing one fails with the sound's name
            // as the message.
            assertNotNull(class_7923.field_41172.get(class_2960.method_60655("syrex404mod", sound)), sound);
        }
    }
}
