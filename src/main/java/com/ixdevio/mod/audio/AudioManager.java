package com.ixdevio.mod.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Audio manager for recording and playing voice/audio notes.
 * Tries OGG compression through external tools, falling back to WAV.
 * Handles microphone recording and audio playback through speakers/headphones.
 */
public class AudioManager {
    
    private static final String DEVELOPER = "Developed by Nexa - Nexa Crew";
    /**
     * Created eagerly when the class loads, so the format and playback pool exist before any
     * caller reaches getInstance.
     */
    private static AudioManager instance = new AudioManager();

    // Audio format: mono, 16 kHz, 16-bit signed little-endian PCM
    private static final float SAMPLE_RATE = 16000.0f;
    private static final int SAMPLE_SIZE_IN_BITS = 16;
    private static final int CHANNELS = 1;
    private static final boolean SIGNED = true;
    private static final boolean BIG_ENDIAN = false;
    private static final int FRAME_SIZE = 2; // bytes per frame for 16-bit mono
    /**
     * For PCM the frame rate equals the sample rate; getVoiceDuration relies on this, so both must
     * change together.
     */
    private static final float FRAME_RATE = SAMPLE_RATE;
    private static final int OGG_PAGE = 0x5367674F; // "OggS" read as a little-endian int
    
    private AudioFormat format;
    private TargetDataLine microphone;
    private SourceDataLine speaker;
    private ByteArrayOutputStream recordBuffer;
    private volatile boolean isRecording = false;
    private Thread recordThread;
    private ExecutorService playbackPool;
    
    private AudioManager() {
        format = new AudioFormat(
            SAMPLE_RATE, 
            SAMPLE_SIZE_IN_BITS, 
            CHANNELS, 
            SIGNED, 
            BIG_ENDIAN
        );
        // Playback threads are daemons so a queued note never keeps the JVM alive; the cached pool
        // adds a thread when none is idle, so several notes can play at once.
        playbackPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Nexa-AudioPlayback");
            t.setDaemon(true);
            return t;
        });
    }
    
    public static AudioManager getInstance() {
        return instance;
    }

    /**
     * Initialize audio system
     */
    public void initialize() {
        try {
            // Initialize speaker for playback
            DataLine.Info speakerInfo = new DataLine.Info(SourceDataLine.class, format);
            if (AudioSystem.isLineSupported(speakerInfo)) {
                // A line opened by an earlier call is closed before it is replaced.
                if (speaker != null) speaker.close();
                speaker = (SourceDataLine) AudioSystem.getLine(speakerInfo);
                speaker.open(format);
                System.out.println("[Nexa Mod] Audio system initialized by Nexa - Nexa Crew");
            }
        } catch (LineUnavailableException e) {
            System.err.println("[Nexa Mod] Audio init error: " + e.getMessage());
        }
    }

    /**
     * Start recording audio from microphone
     */
    public void startRecording() {
        // A second start while recording is ignored, so only one microphone line and one buffer
        // exist at a time.
        if (isRecording) return;

        try {
            // Open microphone
            DataLine.Info micInfo = new DataLine.Info(TargetDataLine.class, format);
            if (!AudioSystem.isLineSupported(micInfo)) {
                System.err.println("[Nexa Mod] Microphone not supported");
                return;
            }

            microphone = (TargetDataLine) AudioSystem.getLine(micInfo);
            microphone.open(format);
            microphone.start();
            
            // The buffer is replaced and the flag set before the thread starts, so the loop never
            // writes into the previous recording's buffer.
            recordBuffer = new ByteArrayOutputStream();
            isRecording = true;
            
            // Start recording in separate thread
            recordThread = new Thread(() -> {
                byte[] buffer = new byte[4096];
                // isRecording is volatile so clearing it in stopRecording is seen here. Each read
                // blocks until 4096 bytes arrive (2048 frames, 128 ms at 16 kHz), so the loop ends
                // up to about that long after the flag clears.
                while (isRecording) {
                    int read = microphone.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        // Locked against the snapshot in stopRecording so a chunk is never
                        // half-copied.
                        synchronized (recordBuffer) {
                            recordBuffer.write(buffer, 0, read);
                        }
                    }
                }
                // The recording thread owns the line and closes it itself after leaving the loop;
                // stopRecording never touches it.
                microphone.stop();
                microphone.close();
            }, "Nexa-AudioRecord");
            
            recordThread.setDaemon(true);
            recordThread.start();
            
            System.out.println("[Nexa Mod] Voice recording started by Nexa - Nexa Crew");
        } catch (LineUnavailableException e) {
            System.err.println("[Nexa Mod] Recording start error: " + e.getMessage());
            isRecording = false;
        }
    }

    /**
     * Stop recording and return the encoded audio data
     * @return OGG or WAV audio data, raw PCM if encoding failed, or null if not recording
     */
    public byte[] stopRecording() {
        if (!isRecording) return null;
        
        // Cleared first so the recording loop can exit before the join.
        isRecording = false;
        
        try {
            if (recordThread != null) {
                // The wait is bounded; if the thread is still running after 3 s, the snapshot
                // below still goes ahead under the lock.
                recordThread.join(3000); // Wait max 3 seconds for thread to finish
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        
        // The lock is held through encoding, so the calling thread also waits for oggenc to exit.
        synchronized (recordBuffer) {
            byte[] rawAudio = recordBuffer.toByteArray();
            
            // Encode to OGG (or WAV fallback)
            byte[] oggData = convertToOgg(rawAudio);
            
            System.out.println("[Nexa Mod] Voice recording stopped. Size: " 
                + rawAudio.length + " bytes. By Nexa - Nexa Crew");
            
            // convertToOgg gives null only when it throws; the caller then gets headerless PCM.
            // The logged size is always the raw PCM length, not the returned length.
            return oggData != null ? oggData : rawAudio;
        }
    }

    /**
     * Play voice/audio note directly through speakers/headphones
     * @param voiceData the audio data received from another player
     */
    public void playVoice(byte[] voiceData) {
        if (voiceData == null || voiceData.length == 0) return;
        
        // Decoding and playback run on the pool, so the caller returns at once.
        playbackPool.submit(() -> {
            SourceDataLine playbackLine = null;
            try {
                // Decompress OGG if needed
                byte[] pcmData = convertFromOgg(voiceData);
                // OGG that oggdec cannot decode is not played, as its bytes are no PCM; anything
                // else it cannot decode is written to the line byte for byte as 16 kHz mono 16-bit PCM.
                if (pcmData == null) {
                    if (isOgg(voiceData)) {
                        throw new IOException("OGG could not be decoded");
                    }
                    // If OGG decompression failed, try playing raw data
                    pcmData = voiceData;
                }
                
                // Play through speakers/headphones
                playbackLine = (SourceDataLine) AudioSystem.getLine(
                    new DataLine.Info(SourceDataLine.class, format)
                );
                playbackLine.open(format);
                playbackLine.start();
                
                int offset = 0;
                // write blocks until the line accepts the chunk, so this loop paces itself to the
                // playback rate.
                while (offset < pcmData.length) {
                    int written = playbackLine.write(pcmData, offset, Math.min(4096, pcmData.length - offset));
                    offset += written;
                }
                
                // drain before stop and close, otherwise the buffered tail of the note is cut off.
                playbackLine.drain();
                playbackLine.stop();
                playbackLine.close();
                
                System.out.println("[Nexa Mod] Voice playback completed by Nexa - Nexa Crew");
            } catch (Exception e) {
                if (playbackLine != null) playbackLine.close();
                System.err.println("[Nexa Mod] Voice playback error: " + e.getMessage());
            }
        });
    }

    /**
     * Calculate the duration of audio data in milliseconds: OGG from its last page, anything else
     * (WAV, raw PCM) counted as raw PCM
     * @param voiceData the audio data
     * @return duration in milliseconds
     */
    public long getVoiceDuration(byte[] voiceData) {
        if (voiceData == null) return 0;
        // In OGG the granule position of the last page, 8 bytes little-endian at offset 6 of its
        // "OggS" header, counts the samples of the whole stream, here at the recording's 16 kHz.
        ByteBuffer data = ByteBuffer.wrap(voiceData).order(ByteOrder.LITTLE_ENDIAN);
        if (voiceData.length >= 27 && isOgg(voiceData)) {
            for (int i = voiceData.length - 27; i >= 0; i--) {
                if (data.getInt(i) == OGG_PAGE) return (long)(data.getLong(i + 6) / FRAME_RATE * 1000);
            }
        }
        // Other data is counted as raw PCM (a WAV header adds about 1 ms); integer division drops
        // an odd trailing byte. Example: 32001 bytes gives 16000 frames, which is 1000 ms.
        long totalFrames = voiceData.length / FRAME_SIZE;
        return (long)(totalFrames / FRAME_RATE * 1000);
    }

    /**
     * Check if the data starts with an OGG page
     */
    private static boolean isOgg(byte[] data) {
        return data.length >= 4 && ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == OGG_PAGE;
    }

    /**
     * Check if currently recording
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Convert raw PCM audio to OGG format for compression.
     * Writes a WAV file, then runs oggenc; if that fails, returns the WAV data.
     */
    private byte[] convertToOgg(byte[] rawPcm) {
        File tempWav = null;
        File tempOgg = null;
        try {
            // Convert to WAV format
            tempWav = File.createTempFile("nexa_voice_", ".wav");
            tempOgg = File.createTempFile("nexa_voice_", ".ogg");
            
            // Write WAV
            AudioInputStream pcmStream = new AudioInputStream(
                new ByteArrayInputStream(rawPcm),
                format,
                rawPcm.length / FRAME_SIZE
            );
            // Writes a RIFF/WAVE header before the samples; the frame count above is bytes / 2.
            AudioSystem.write(pcmStream, AudioFileFormat.Type.WAVE, tempWav);
            pcmStream.close();
            
            // Try to use oggenc for OGG compression
            ProcessBuilder pb = new ProcessBuilder(
                "oggenc", 
                "-q", "2",
                "-o", tempOgg.getAbsolutePath(),
                tempWav.getAbsolutePath()
            );
            pb.redirectErrorStream(true);
            // Its progress output is discarded, as nothing reads it and a full pipe would stop it.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process proc = pb.start();
            int exitCode = proc.waitFor();
            
            if (exitCode == 0 && tempOgg.exists()) {
                byte[] oggBytes = Files.readAllBytes(tempOgg.toPath());
                tempWav.delete();
                tempOgg.delete();
                return oggBytes;
            }
            
            // If oggenc failed, return the WAV data
            byte[] wavBytes = Files.readAllBytes(tempWav.toPath());
            tempWav.delete();
            tempOgg.delete();
            return wavBytes;
            
        } catch (Exception e) {
            if (tempWav != null) tempWav.delete();
            if (tempOgg != null) tempOgg.delete();
            System.err.println("[Nexa Mod] OGG conversion fallback to WAV: " + e.getMessage());
            return null;
        }
    }

    /**
     * Convert OGG compressed audio back to raw PCM
     * @return the PCM data, or null if decoding failed
     */
    private byte[] convertFromOgg(byte[] oggData) {
        File tempInput = null;
        File tempPcm = null;
        try {
            tempInput = File.createTempFile("nexa_voice_in_", ".ogg");
            tempPcm = File.createTempFile("nexa_voice_out_", ".wav");
            
            Files.write(tempInput.toPath(), oggData);
            
            // Try to use oggdec for OGG decompression
            ProcessBuilder pb = new ProcessBuilder(
                "oggdec",
                "-o", tempPcm.getAbsolutePath(),
                tempInput.getAbsolutePath()
            );
            pb.redirectErrorStream(true);
            // Its progress output is discarded, as nothing reads it and a full pipe would stop it.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process proc = pb.start();
            int exitCode = proc.waitFor();
            
            if (exitCode == 0 && tempPcm.exists()) {
                // Read the decoded PCM
                AudioInputStream decodedStream = AudioSystem.getAudioInputStream(tempPcm);
                // Converts the decoded WAV to this manager's format so the playback line accepts
                // it; an unsupported conversion throws and ends in null.
                AudioInputStream pcmStream = AudioSystem.getAudioInputStream(format, decodedStream);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int read;
                while ((read = pcmStream.read(buf)) != -1) {
                    baos.write(buf, 0, read);
                }
                pcmStream.close();
                decodedStream.close();
                
                tempInput.delete();
                tempPcm.delete();
                return baos.toByteArray();
            }
            
            // Decoding failed
            tempInput.delete();
            tempPcm.delete();
            return null;
            
        } catch (Exception e) {
            if (tempInput != null) tempInput.delete();
            if (tempPcm != null) tempPcm.delete();
            System.err.println("[Nexa Mod] OGG decode fallback: " + e.getMessage());
            return null;
        }
    }
}
