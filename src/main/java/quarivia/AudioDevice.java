package quarivia;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The sound device through javax.sound.sampled: finds the mixers once, lists those that can
 * capture or play, and opens a call's capture and playback lines on the mixer the settings name
 * (audiodevicein, audiodeviceout), or on the system's default when none is named or found. It
 * also reads and writes the WAV files of plays and recordings (pcmStream, writeWavHeader) and plays
 * a file without a call (playLocal).
 */
public class AudioDevice {

    /**
     * The 8 kHz format of plays, recordings and G.711 calls: 8000 Hz, 16-bit, mono, signed, little
     * endian; a call's lines open at its codec's rate (format).
     */
    static final AudioFormat callFormat = format(8000);

    /** The mixers found by initDevice; null until then. */
    static Mixer.Info[] mixers = null;

    /** A call's audio format at that sample rate: 16-bit, mono, signed, little endian. */
    static AudioFormat format(int rate) {
        return new AudioFormat(rate, 16, 1, true, false);
    }

    /** Finds the mixers once and logs each with the kinds of line it has. */
    static synchronized void initDevice() {
        // Mixers are found once per JVM; a device added later is not seen.
        if (mixers != null)
            return;
        // With no active core the mixers are still found, but nothing is logged.
        PhoneCore core = PhoneCore.activeInstance;
        try {
            mixers = AudioSystem.getMixerInfo();
        } catch (Throwable e) {
            // An empty array on failure keeps the lookup from being retried and leaves only the
            // default device.
            mixers = new Mixer.Info[0];
            if (core != null)
                core.logException(2, "AudioDevice init", e);
        }
        if (core == null)
            return;
        if (mixers.length < 1)
            core.log(2, "WARNING, no sound device found");
        for (Mixer.Info info : mixers) {
            core.log(4, "EVENT, sound device found: " + info.getName() + " (" + info.getDescription() + ")"
                    + (hasLine(info, true) ? ", capture" : "") + (hasLine(info, false) ? ", playback" : ""));
        }
    }

    /** True when the mixer has capture lines (capture) or playback lines (!capture). */
    static boolean hasLine(Mixer.Info info, boolean capture) {
        try {
            Mixer mixer = AudioSystem.getMixer(info);
            if (capture)
                return mixer.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length > 0;
            return mixer.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The names of the mixers that have capture lines (capture) or playback lines (!capture). */
    public static String[] listDevices(boolean capture) {
        initDevice();
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : mixers) {
            // A name shared by several mixers is listed once.
            if (hasLine(info, capture) && !names.contains(info.getName()))
                names.add(info.getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The mixer of that name that has the kind of line asked for: an exact match (any case)
     * first, else the first whose name contains it; null when the name is empty or none fits.
     */
    static Mixer.Info findMixer(String name, boolean capture) {
        initDevice();
        if (name == null || name.trim().length() < 1)
            return null;
        String n = name.trim().toLowerCase();
        for (Mixer.Info info : mixers) {
            // An exact name wins over a partial one: "usb" matches a mixer named "USB" before one
            // named "USB Audio".
            if (info.getName().toLowerCase().equals(n) && hasLine(info, capture))
                return info;
        }
        for (Mixer.Info info : mixers) {
            if (info.getName().toLowerCase().contains(n) && hasLine(info, capture))
                return info;
        }
        return null;
    }

    /**
     * Opens a capture line at the call's rate (format) on the mixer the setting audiodevicein
     * names, else on the default one; bufferBytes is the line's buffer size.
     */
    static TargetDataLine openCapture(PhoneCore core, int rate, int bufferBytes) throws LineUnavailableException {
        AudioFormat f = format(rate);
        Mixer.Info mixer = chooseMixer(core, "audiodevicein", true);
        TargetDataLine line = mixer != null ? AudioSystem.getTargetDataLine(f, mixer) : AudioSystem.getTargetDataLine(f);
        line.open(f, bufferBytes);
        core.log(4, "EVENT, audio capture opened at " + rate + " Hz on " + (mixer != null ? mixer.getName() : "the default device"));
        return line;
    }

    /**
     * Opens a playback line at the call's rate (format) on the mixer the setting audiodeviceout
     * names, else on the default one; bufferBytes is the line's buffer size.
     */
    static SourceDataLine openPlayback(PhoneCore core, int rate, int bufferBytes) throws LineUnavailableException {
        AudioFormat f = format(rate);
        Mixer.Info mixer = chooseMixer(core, "audiodeviceout", false);
        SourceDataLine line = mixer != null ? AudioSystem.getSourceDataLine(f, mixer) : AudioSystem.getSourceDataLine(f);
        line.open(f, bufferBytes);
        core.log(4, "EVENT, audio playback opened at " + rate + " Hz on " + (mixer != null ? mixer.getName() : "the default device"));
        return line;
    }

    /** The mixer the setting names, or null (the default) with a warning when none fits. */
    private static Mixer.Info chooseMixer(PhoneCore core, String setting, boolean capture) {
        String name = core.getParam(setting, "");
        Mixer.Info mixer = findMixer(name, capture);
        // The warning is given only when a name was set; an empty setting quietly means the
        // default.
        if (mixer == null && name.trim().length() > 0)
            core.log(2, "WARNING, sound device not found: " + setting + "=" + name + ", using the default");
        return mixer;
    }

    /**
     * Plays a WAV file (8 kHz 16-bit mono PCM) on the output device without a call, in its own
     * thread; PLAYREADY,-1,file when it has played (a device error is only logged). False when the
     * file cannot be read as such.
     */
    public static boolean playLocal(PhoneCore core, String file) {
        InputStream in;
        // The file is opened on the caller's thread, so a missing or unreadable file returns false
        // at once.
        try {
            in = pcmStream(new FileInputStream(soundFile(core, file)));
        } catch (Throwable e) {
            core.logException(2, "AudioDevice play " + file, e);
            return false;
        }
        Thread t = new Thread(() -> {
            try {
                playNow(core, in);
                // Sent only after the sound has played; after a device error no PLAYREADY follows.
                core.sendEvent("PLAYREADY,-1," + PhoneCore.escapeField(file));
            } catch (Throwable e) {
                core.logException(2, "AudioDevice play " + file, e);
            }
        }, "PlayLocal");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Rings on the output device in a thread of its own while whileRinging holds: the WAV file
     * (soundFile) again and again, or the DtmfTone ring when no file is given or found; a 2 s
     * pause between rings. No PLAYREADY: a ring is no play. An error of the device ends it.
     */
    static void ring(PhoneCore core, String file, BooleanSupplier whileRinging) {
        Thread t = new Thread(() -> {
            File f = file == null || file.trim().isEmpty() ? null : soundFile(core, file);
            // The tone is built once and replayed on every ring.
            byte[] tone = Endpoint.pcmOf(new DtmfTone("R", 440.0, 480.0));
            while (whileRinging.getAsBoolean()) {
                try {
                    // Without a file the tone plays 6 times per ring, checking whileRinging before
                    // each one.
                    if (f != null && f.isFile())
                        playNow(core, pcmStream(new FileInputStream(f)));
                    else
                        for (int i = 0; i < 6 && whileRinging.getAsBoolean(); i++)
                            playNow(core, new ByteArrayInputStream(tone));
                } catch (Throwable e) {
                    core.logException(3, "ring", e);
                    // The first device error ends the ring thread for good.
                    return;
                }
                // The 2 s pause is polled every 50 ms, so the ring stops soon after whileRinging
                // turns false.
                for (long end = PhoneCore.now() + 2000; whileRinging.getAsBoolean() && PhoneCore.now() < end;)
                    PhoneCore.sleepMillis(50);
            }
        }, "Ring");
        t.setDaemon(true);
        t.start();
    }

    /** Plays 8 kHz PCM on the output device until the stream ends, on the caller's thread. */
    static void playNow(PhoneCore core, InputStream in) throws Exception {
        SourceDataLine line = null;
        try {
            initDevice();
            // Always 8 kHz, the format pcmStream delivers.
            line = openPlayback(core, 8000, AudioContext.frameBytes * 8);
            line.start();
            byte[] buf = new byte[AudioContext.frameBytes];
            int n;
            // readNBytes fills the buffer except at the stream's end; 0 ends the loop.
            while ((n = in.readNBytes(buf, 0, buf.length)) > 0)
                line.write(buf, 0, n & ~1);
            // Waits until the line has played everything, since closing it first would cut off the
            // end.
            line.drain();
        } finally {
            if (line != null)
                line.close();
            // The stream is closed even when playing failed.
            closeQuietly(in);
        }
    }

    /** A sound file by its name: as given, else (relative and not there) in the work dir. */
    static File soundFile(PhoneCore core, String name) {
        File f = new File(name.trim());
        // An existing or absolute path is used as it is; only a missing relative one is looked up
        // in the work dir.
        return f.isFile() || f.isAbsolute() || core.workDir.isEmpty() ? f : new File(core.workDir, name.trim());
    }

    /**
     * A sound as PCM in the call format: a WAV (RIFF) stream read by AudioSystem and converted
     * when its format differs (an IOException when it cannot be); anything else is taken as raw
     * 8 kHz 16-bit little-endian mono.
     */
    static InputStream pcmStream(InputStream in) throws IOException {
        InputStream b = in.markSupported() ? in : new BufferedInputStream(in);
        // Mark and reset leave the 4 header bytes in the stream; a stream shorter than 4 bytes is
        // read as raw PCM.
        b.mark(16);
        byte[] head = b.readNBytes(4);
        b.reset();
        if (!new String(head, StandardCharsets.ISO_8859_1).equals("RIFF"))
            return b;
        try {
            AudioInputStream wav = AudioSystem.getAudioInputStream(b);
            // A WAV in any other format is converted to 8 kHz 16-bit mono, when AudioSystem can
            // convert it.
            return wav.getFormat().matches(callFormat) ? wav : AudioSystem.getAudioInputStream(callFormat, wav);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("no WAV of 8 kHz 16-bit mono PCM: " + e.getMessage(), e);
        }
    }

    /** Writes the 44-byte header of a WAV in the call format with dataBytes of samples at the file's start. */
    static void writeWavHeader(RandomAccessFile f, long dataBytes) throws IOException {
        long pos = f.getFilePointer();
        // The size is capped so the RIFF size, 36 + data, still fits in 32 bits.
        int rate = (int) callFormat.getSampleRate(), data = (int) Math.min(dataBytes, 0x7fffffffL - 36);
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts the file after its first 8 bytes: a 44-byte header plus data gives
        // 36 + data.
        le(h, 4, 36 + data, 4);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4);
        // Format 1 (PCM) and 1 channel.
        le(h, 20, 1, 2);
        le(h, 22, 1, 2);
        le(h, 24, rate, 4);
        // Bytes per second 8000 × 2 = 16000; 2 bytes per sample frame, 16 bits per sample.
        le(h, 28, rate * 2, 4);
        le(h, 32, 2, 2);
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, data, 4);
        f.seek(0);
        f.write(h);
        // A pointer at or before the header is left at 44, so samples written next follow the
        // header.
        if (pos > h.length)
            f.seek(pos);
    }

    private static void put(byte[] b, int off, String s) {
        byte[] a = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(a, 0, b, off, a.length);
    }

    private static void le(byte[] b, int off, int v, int n) {
        // Least significant byte first: 16000 (0x3E80) gives 0x80, 0x3E, 0, 0.
        for (int i = 0; i < n; i++)
            b[off + i] = (byte) (v >> (8 * i));
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }
}
