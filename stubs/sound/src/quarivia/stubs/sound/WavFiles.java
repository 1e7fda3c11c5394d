/*
 * A stand-in for a sound device, for machines without a sound card: reading the capture line's
 * WAV file and writing the playback line's.
 */
package quarivia.stubs.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Loading a whole WAV file in a line's format, and the header of a PCM WAV file. */
final class WavFiles {

    private WavFiles() {
    }

    /**
     * The samples of the named file in the given format (converted when Java Sound can), or null
     * (silence) when no name is given or the file cannot be used; the reason goes to stderr.
     */
    static byte[] load(String name, AudioFormat format) {
        if (name == null || name.length() < 1)
            return null;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(name))) {
            AudioInputStream data = in;
            if (!in.getFormat().matches(format))
                data = AudioSystem.getAudioInputStream(format, in);
            byte[] b = data.readAllBytes();
            int len = b.length - b.length % format.getFrameSize();
            if (len < 1)
                return null;
            return len == b.length ? b : java.util.Arrays.copyOf(b, len);
        } catch (Throwable e) {
            System.err.println("sound stand-in: cannot use " + name + " as " + format + ", capturing silence: " + e);
            return null;
        }
    }

    /** Writes the 44-byte header of a PCM WAV file holding dataBytes bytes, then seeks to its end. */
    static void writeHeader(RandomAccessFile f, AudioFormat format, long dataBytes) throws IOException {
        int channels = format.getChannels();
        int rate = (int) format.getSampleRate();
        int bits = format.getSampleSizeInBits();
        int blockAlign = format.getFrameSize();
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le32(h, 4, 36 + dataBytes);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le32(h, 16, 16);
        le16(h, 20, 1);
        le16(h, 22, channels);
        le32(h, 24, rate);
        le32(h, 28, (long) rate * blockAlign);
        le16(h, 32, blockAlign);
        le16(h, 34, bits);
        ascii(h, 36, "data");
        le32(h, 40, dataBytes);
        f.seek(0);
        f.write(h);
        f.seek(44 + dataBytes);
    }

    private static void ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++)
            b[off + i] = (byte) s.charAt(i);
    }

    private static void le16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++)
            b[off + i] = (byte) (v >> (8 * i));
    }
}
