/*
 * Runs a second player as a separate process in its own temporary folder and talks to it through
 * its standard streams. Commands go in as lines on stdin. A reader thread collects every line the
 * process prints, errors included. await scans those lines from a cursor, so each call sees only
 * output after the previous match.
 */
package com.ixdevio.mod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** A second player: the stand-in host started by stubs/host.sh in a folder of its own. */
final class HostProcess implements Closeable {
    final File folder;
    /**
     * Copy-on-write so tests can iterate over the lines while the reader thread appends to them.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;
    private final PrintWriter commands;
    /**
     * Index just past the line the last await matched; a later await never looks before it.
     */
    private int seen;

    HostProcess(String username) throws Exception {
        folder = Files.createTempDirectory("host-" + username).toFile();
        // The script path is resolved against the test's working directory, while the process
        // itself runs in the new folder.
        ProcessBuilder builder = new ProcessBuilder("sh", new File("../stubs/host.sh").getCanonicalPath(),
            "--username", username).directory(folder).redirectErrorStream(true);
        builder.environment().put("JAVA_OPTS", "-Dixdevio.discovery.address=127.0.0.1 -Duser.language=en");
        process = builder.start();
        commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                lines.add(e.toString());
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only after the host prints this line, or fails after 20 s.
        await("initialized successfully");
    }

    /** The port this host's P2PManager listens on. */
    int port() {
        Game.await(() -> lines.stream().anyMatch(line -> line.contains("P2P listening on port ")), "the host listens");
        String line = lines.stream().filter(l -> l.contains("P2P listening on port ")).findFirst().orElseThrow();
        // Keeps the digits after "port ", so a line ending in "port 40444" gives 40444.
        return Integer.parseInt(line.replaceAll(".*port (\\d+).*", "$1"));
    }

    void run(String... commandLines) {
        // The writer flushes on every println, so each command reaches the host at once.
        for (String command : commandLines) commands.println(command);
    }

    /** Waits until a line after the last one awaited contains the text, and returns that line. */
    String await(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    seen = i + 1;
                    return lines.get(i);
                }
            }
            Game.sleep(100);
        }
        fail("host never printed " + text + ":\n" + String.join("\n", lines));
        return null;
    }

    @Override
    public void close() {
        run("quit");
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Kills the process even after a clean quit; on a process that has already exited this has
        // no effect.
        process.destroyForcibly();
    }
}
