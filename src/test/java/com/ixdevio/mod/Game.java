/*
 * Runs the mod in this JVM as the player Alice and gives tests blocking helpers over Host.
 * Commands go through run, and shows, text and pick read the last frame Host kept. The waiting
 * helpers poll rather than wait on events. answerFileDialog works from a separate thread because
 * the dialog it answers opens during a later command.
 */
package com.ixdevio.mod;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import net.fabricmc.loader.Host;
import net.minecraft.class_332;
import net.minecraft.class_310;

/** This JVM is the player Alice: the mod started by the stand-in host and driven by its commands. */
final class Game {
    static final String SELF = "Alice";

    private Game() {
    }

    static void start() {
        // listFiles returns null when the folder is missing, so the delete loop only runs on a
        // folder that exists.
        File[] left = new File("ixdevio_received").listFiles();
        // Received files are cleared only while method_1548() still returns null.
        if (class_310.method_1551().method_1548() == null && left != null) {
            for (File file : left) file.delete();
        }
        Host.start(SELF);
        Host.run("join");
    }

    /** Runs the host's commands and returns what the screen shows after the last. */
    static class_332 run(String... commands) {
        for (String command : commands) Host.run(command);
        return Host.lastFrame;
    }

    static void openChat() {
        if (class_310.method_1551().field_1755 != null) run("key 256");
        run("key 72");
    }

    static boolean shows(String text) {
        // The 150 ms wait lets a new frame be drawn; matching is by substring over texts and
        // widget labels, and a null frame shows nothing.
        class_332 frame = run("wait 150");
        return frame != null && (frame.texts.stream().anyMatch(t -> t.text().contains(text))
            || frame.widgets.stream().anyMatch(w -> w.label().contains(text)));
    }

    static class_332.Text text(String text) {
        // Unlike shows, this needs an exact match in the last frame and does not wait first.
        return Host.lastFrame.texts.stream().filter(t -> t.text().equals(text)).findFirst()
            .orElseThrow(() -> new AssertionError("not shown: " + text));
    }

    static void awaitShown(String text) {
        await(() -> shows(text), "screen shows " + text);
    }

    /** Picks a peer by clicking its row in the sidebar. */
    static void pick(String peer) {
        awaitShown(peer);
        // x 50 falls inside the sidebar, and the y of the peer's name picks the row.
        run("click 50 " + text(peer).y());
    }

    static void await(BooleanSupplier condition, String what) {
        // Polls every 100 ms for up to 30 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the next file dialog with the file, as a person would choose it. */
    static void answerFileDialog(File file) {
        // Polls every 100 ms for 20 s, so this can be called before the click that opens the
        // dialog. It answers the first showing chooser and stops, or ends silently if none
        // appears.
        Thread answer = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = window.isShowing() ? find(window) : null;
                    if (chooser != null) {
                        // The selection is made on the Swing event thread, as Swing components
                        // expect.
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        return;
                    }
                }
                sleep(100);
            }
        });
        answer.setDaemon(true);
        answer.start();
    }

    private static JFileChooser find(Component component) {
        // Searches depth first and returns the first chooser found.
        if (component instanceof JFileChooser chooser) return chooser;
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JFileChooser found = find(child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
