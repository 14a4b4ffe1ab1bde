/*
 * Sends texts, files, images and voice notes between this player and FakePeer sockets or a second
 * HostProcess player. It then checks the bytes on the wire, the files written, the status line and
 * what the screen draws. Test data comes from seeded random bytes, a written WAV or oggenc output.
 * The voice tests also play and record sound with the PulseAudio tools paplay and parec.
 */
package com.ixdevio.mod;

import static com.ixdevio.mod.Game.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdevio.mod.gui.ImagePreviewScreen;
import com.ixdevio.mod.network.P2PManager;

import net.minecraft.class_310;

class MessagingTest {
    @TempDir
    static Path temp;

    @BeforeAll
    static void start() {
        Game.start();
    }

    private static byte[] randomBytes(int size) {
        // Seeding with the size makes the data repeatable: equal sizes always give equal bytes.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Reads a file or voice note that the mod sends: header, chunks, end. */
    private static byte[] readTransfer(FakePeer peer, int header, int chunk, int end) throws Exception {
        // The first non-heartbeat packet must be the header; every packet after it up to the end
        // type must be a chunk, and the chunks are joined in order.
        assertEquals(header, peer.read().type());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (FakePeer.Packet packet = peer.read(); packet.type() != end; packet = peer.read()) {
            assertEquals(chunk, packet.type());
            data.write(packet.payload());
        }
        return data.toByteArray();
    }

    /** Writes a WAV of 16 kHz mono PCM: a 440 Hz tone for its first 2 s, then silence. */
    private static File toneWav(String name, int seconds) throws Exception {
        File tone = temp.resolve(name).toFile();
        // 16000 samples a second of 2 bytes each is 32000 bytes a second; seconds must be at least
        // 2, because the tone alone fills 64000 bytes.
        byte[] pcm = new byte[32000 * seconds];
        for (int i = 0; i < 32000; i++) {
            // Sample i falls at i/16000 s, so the sine runs 440 cycles a second at amplitude
            // 12000.
            short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Low byte first, to match the little-endian format below.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        // 16 kHz, 16 bit, mono, signed and little-endian; the frame count is pcm.length / 2
        // because each frame is 2 bytes.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(16000, 16, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
            new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2), javax.sound.sampled.AudioFileFormat.Type.WAVE, tone);
        return tone;
    }

    /** Runs the host command and counts the loud samples that the speaker plays in the next 4 s. */
    private static int loudSamplesHeardAfter(String command) throws Exception {
        // Recording starts before the command so the start of playback is caught; timeout stops
        // parec after 4 s, so readAllBytes returns.
        Process parec = new ProcessBuilder("timeout", "4", "parec", "--device=@DEFAULT_MONITOR@", "--format=s16le",
            "--rate=16000", "--channels=1").start();
        run(command);
        int loud = 0;
        try (InputStream heard = parec.getInputStream()) {
            byte[] samples = heard.readAllBytes();
            // Reads little-endian 16-bit samples in pairs; a trailing odd byte is ignored, and any
            // sample above 3000 in magnitude counts as loud.
            for (int i = 0; i + 1 < samples.length; i += 2) {
                if (Math.abs((short) ((samples[i] & 0xFF) | (samples[i + 1] << 8))) > 3000) loud++;
            }
        }
        return loud;
    }

    /** A text typed by one player shows on the other's screen. */
    @Test
    void textReachesTheOtherPlayer() throws Exception {
        try (HostProcess bob = new HostProcess("Bob")) {
            bob.run("join", "key 72");
            Game.openChat();
            // Alice dials Bob's printed port; Bob's own chat, opened with key 72, must then list
            // Alice at y 58 before Bob clicks that row.
            run("click 20 430", "type 127.0.0.1:" + bob.port(), "click 110 425");
            Game.pick("Bob");
            bob.run("wait 200");
            bob.await("  text 24,58 Alice");
            bob.run("click 50 60");
            bob.await("Chatting with Alice");
            run("click 300 450", "type Hello Bob", "key 257");
            bob.run("wait 1000");
            // The message text is expected at x 180, with the sender label drawn as a separate
            // text at 180,392.
            assertTrue(bob.await("Hello Bob").startsWith("  text 180,"), "shown on the peer's side");
            assertTrue(bob.lines.stream().anyMatch(line -> line.equals("  text 180,392 Alice: ")));
        }
    }

    /** Blank input is not sent; a long text is cut with "..." to fit its box. */
    @Test
    void blankIsNotSentAndLongTextIsCut() throws Exception {
        try (FakePeer kim = FakePeer.connect("Kim")) {
            Game.openChat();
            Game.pick("Kim");
            // Only blanks are typed, then both the button at 660 450 and key 257 are tried;
            // neither may send anything.
            run("click 300 450", "type    ", "click 660 450", "key 257");
            run("click 300 450", "type real", "click 660 450");
            // read returns the first packet, so getting "real" proves the blank input sent
            // nothing.
            assertEquals("real", new String(kim.read().payload(), StandardCharsets.UTF_8));
            kim.sendText("x".repeat(100));
            Game.awaitShown("xxx");
            String shown = Game.run().texts.stream().filter(t -> t.text().startsWith("xxx")).findFirst().orElseThrow().text();
            // 244 / 6 is 40 in integer division, so 40 x's and three dots are expected out of the
            // hundred sent.
            assertEquals("x".repeat(244 / 6) + "...", shown);
        }
    }

    /** A file is sent from Attach, and one received is kept byte for byte and saved again with "Save as". */
    @Test
    void fileIsSentReceivedAndSavedAs() throws Exception {
        try (FakePeer lee = FakePeer.connect("Lee")) {
            Game.openChat();
            Game.pick("Lee");
            byte[] data = randomBytes(100000);
            File notes = temp.resolve("notes.txt").toFile();
            Files.write(notes.toPath(), data);
            // Answered ahead of the Attach click at 724 450, which opens the dialog.
            Game.answerFileDialog(notes);
            run("click 724 450");
            assertArrayEquals(data, readTransfer(lee, FakePeer.FILE_HEADER, FakePeer.FILE_CHUNK, FakePeer.FILE_END));

            // The same unsafe name twice: the first copy is kept as ._bad name_.txt, and the
            // second gets _1 before its extension.
            lee.sendFile("../bad name?.txt", data.length, data);
            lee.sendFile("../bad name?.txt", data.length, data);
            Game.awaitShown("._bad name__1.txt");
            // 100000 bytes / 1024 is 97.66, shown to one decimal place as 97.7 KB.
            assertTrue(Game.shows("97.7 KB"));
            File kept = P2PManager.getInstance().getReceivedFile("._bad name_.txt");
            assertEquals("ixdevio_received", kept.getParentFile().getName());
            assertArrayEquals(data, Files.readAllBytes(kept.toPath()));

            File copy = temp.resolve("copy.txt").toFile();
            Game.answerFileDialog(copy);
            // The Save as of the received file at 400 408 writes a copy to the chosen path.
            run("click 400 408");
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        }
    }

    /** Files over 512 MB are refused both ways, and a received file must match its declared size. */
    @Test
    void fileSizeRules() throws Exception {
        try (FakePeer max = FakePeer.connect("Max")) {
            Game.openChat();
            Game.pick("Max");
            File huge = temp.resolve("huge.bin").toFile();
            try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
                // setLength gives the file a size of 512 MB plus one byte without writing its
                // content.
                sparse.setLength(512L * 1024 * 1024 + 1);
            }
            Game.answerFileDialog(huge);
            run("click 724 450");
            Game.await(() -> P2PManager.getInstance().getStatusLine().startsWith("File rejected because size is over limit"), "refused");

            byte[] data = randomBytes(10);
            // 536870913 is 512 × 1024 × 1024 + 1; the 10 data bytes exceed a declared 5 and fall
            // short of a declared 20.
            String[][] cases = {{"big.bin", "536870913", "Incoming file rejected because size is over limit: big.bin"},
                {"more.bin", "5", "Incoming file exceeded declared size: more.bin"},
                {"less.bin", "20", "Incoming file size mismatch: less.bin"}};
            for (String[] c : cases) {
                max.sendFile(c[0], Long.parseLong(c[1]), data);
                Game.await(() -> P2PManager.getInstance().getStatusLine().equals(c[2]), c[2]);
                // In every case nothing is kept under the name that was sent.
                assertNull(P2PManager.getInstance().getReceivedFile(c[0]));
            }
        }
    }

    /** A received image opens in the preview, fitted, zoomed from 0.2x to 5x, panned and closed. */
    @Test
    void imagePreviewFitsZoomsPansAndCloses() throws Exception {
        try (FakePeer mia = FakePeer.connect("Mia")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A new TYPE_INT_RGB image is all black; only its 600 by 400 size matters to the
            // preview checks.
            ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
            mia.sendFile("picture.png", png.size(), png.toByteArray());
            Game.openChat();
            Game.pick("Mia");
            Game.awaitShown("picture.png");
            run("click 200 340");
            assertInstanceOf(ImagePreviewScreen.class, class_310.method_1551().field_1755);
            // 570x380 is 600x400 at 0.95, the fitted size; its x is kept to measure the pan.
            int x = Game.text("570x380").x();
            // The control at 25 235 zooms in one step, from 100% to 120%.
            run("click 25 235");
            assertTrue(Game.shows("Zoom: 120%"));
            // Ten steps up stop at the 500% limit, and twenty steps down stop at 20%.
            for (int i = 0; i < 10; i++) run("scroll 400 200 1");
            assertTrue(Game.shows("Zoom: 500%"));
            for (int i = 0; i < 20; i++) run("scroll 400 200 -1");
            assertTrue(Game.shows("Zoom: 20%"));
            run("drag 400 300 30 -10");
            // At 20% the fitted 570x380 becomes 114x76; dragging 30 to the right moves its label
            // 30 to the right.
            assertEquals(x + 30, Game.text("114x76").x());
            run("key 256");
            assertNull(class_310.method_1551().field_1755);

            // Four bytes that do not load as an image, so the preview must show its error text.
            mia.sendFile("broken.png", 4, new byte[] {1, 2, 3, 4});
            Game.openChat();
            Game.pick("Mia");
            Game.awaitShown("broken.png");
            run("click 200 340");
            assertTrue(Game.shows("Failed to load image"));
            run("click 400 455");
            assertNull(class_310.method_1551().field_1755, "Close closes");
        }
    }

    /** A voice note is recorded from the microphone, sent as OGG, shown with its length, and played on the speaker. */
    @Test
    void voiceNoteIsRecordedSentAndPlayed() throws Exception {
        File tone = toneWav("tone.wav", 2);
        try (FakePeer ned = FakePeer.connect("Ned")) {
            Game.openChat();
            Game.pick("Ned");
            // The button at 798 450 starts recording and then shows Stop; a second click stops and
            // sends.
            run("click 798 450");
            assertTrue(Game.shows("Stop"));
            // paplay blocks until the 2 s tone has played, so the tone falls inside the recording.
            assertEquals(0, new ProcessBuilder("paplay", tone.getPath()).start().waitFor());
            PrintStream out = System.out;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // stdout is captured only around the stop click, which is the step that prints the
            // recorded size.
            System.setOut(new PrintStream(log, true));
            try {
                run("click 798 450");
            } finally {
                // Restored in finally, so a failing click cannot leave stdout redirected.
                System.setOut(out);
            }
            Matcher recorded = Pattern.compile("Size: (\\d+) bytes").matcher(log.toString());
            assertTrue(recorded.find(), log.toString());
            byte[] voice = readTransfer(ned, FakePeer.VOICE_HEADER, FakePeer.VOICE_CHUNK, FakePeer.VOICE_END);
            assertEquals("OggS", new String(voice, 0, 4, StandardCharsets.US_ASCII));

            ned.sendVoice(voice.length, voice);
            Game.awaitShown("Ned: Voice Message");
            // The shown length is the recorded size divided by 32000 bytes a second; for example,
            // 70000 bytes gives 0:02.
            String length = String.format("0:%02d", Long.parseLong(recorded.group(1)) / 32000);
            // The same length is expected twice: on Alice's own note and on the one Ned sends
            // back.
            assertEquals(2, Game.run().texts.stream().filter(t -> t.text().equals(length)).count(), "shown on both sides");
            int loud = loudSamplesHeardAfter("click 190 408");
            // More than 8000 loud samples at 16 kHz is over half a second of the tone.
            assertTrue(loud > 8000, "the speaker played the note: " + loud + " loud samples");
        }
    }

    /** A 5 minute note, whose decoding prints more than a pipe holds, is played. */
    @Test
    void longVoiceNoteIsPlayed() throws Exception {
        File ogg = temp.resolve("long.ogg").toFile();
        // Five minutes of audio with the tone only in its first 2 s; -Q keeps oggenc quiet, and an
        // exit code of 0 means it succeeded.
        assertEquals(0, new ProcessBuilder("oggenc", "-Q", "-o", ogg.getPath(), toneWav("long.wav", 300).getPath())
            .start().waitFor());
        try (FakePeer pia = FakePeer.connect("Pia")) {
            Game.openChat();
            Game.pick("Pia");
            byte[] voice = Files.readAllBytes(ogg.toPath());
            pia.sendVoice(voice.length, voice);
            Game.awaitShown("Pia: Voice Message");
            int loud = loudSamplesHeardAfter("click 190 408");
            // The 2 s tone at the start must be heard within the 4 s capture.
            assertTrue(loud > 8000, "the speaker played the note: " + loud + " loud samples");
        }
    }

    /** Voice over 512 MB or over its declared size is dropped; raw PCM shows its duration. */
    @Test
    void voiceSizeRulesAndDuration() throws Exception {
        try (FakePeer ola = FakePeer.connect("Ola")) {
            Game.openChat();
            Game.pick("Ola");
            // One byte over the 512 MB limit, then 10 bytes against a declared 5; neither may
            // appear.
            ola.sendVoice(512L * 1024 * 1024 + 1, new byte[10]);
            ola.sendVoice(5, new byte[10]);
            // 64000 bytes of raw PCM at 32000 bytes a second shows as 0:02.
            ola.sendVoice(64000, new byte[64000]);
            Game.awaitShown("0:02");
            // Exactly one voice message from Ola proves that both bad notes were dropped.
            assertEquals(1, Game.run().texts.stream().filter(t -> t.text().equals("Ola: Voice Message")).count());
            assertFalse(Game.shows("0:00"));
        }
    }
}
