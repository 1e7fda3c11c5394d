/*
 * A stand-in for a sound device, for machines without a sound card: the file device's capture
 * line. Its samples come from the WAV file named by the system property quarivia.sound.in,
 * looped; without it, silence. They arrive in real time: a read of N bytes takes N/16000 s at
 * 8000 Hz, 16-bit mono.
 */
package quarivia.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The capture line. Data becomes due as the clock runs; what the reader leaves for longer than the
 * line's buffer holds is dropped, as a sound card drops it.
 */
class FileCaptureLine extends FileDataLine implements TargetDataLine {

    /** The input file's samples in the line's format, or null for silence. */
    private byte[] source = null;
    private int sourcePos = 0;

    FileCaptureLine(FileMixer mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    void openFile() {
        source = WavFiles.load(System.getProperty("quarivia.sound.in"), format);
        sourcePos = 0;
    }

    @Override
    void closeFile() {
        source = null;
    }

    @Override
    long position() {
        return bytesDone;
    }

    /**
     * Blocks until len bytes have been captured, in real time; returns fewer when the line is
     * stopped or closed first.
     */
    @Override
    public int read(byte[] b, int off, int len) {
        checkLength(len);
        int done = 0;
        int chunk = chunkBytes();
        while (done < len) {
            int n = Math.min(len - done, chunk);
            synchronized (this) {
                if (!open || !running)
                    break;
                long overflow = clockNow() - bytesDone - bufferSize;
                if (overflow > 0) {
                    skip(overflow - overflow % frameSize);
                    setClock(bytesDone + bufferSize);
                }
                if (!waitClock(bytesDone + n))
                    break;
                fill(b, off + done, n);
                bytesDone += n;
            }
            done += n;
        }
        return done;
    }

    /** Copies the next n bytes of the looped input, or silence. */
    private void fill(byte[] b, int off, int n) {
        if (source == null) {
            java.util.Arrays.fill(b, off, off + n, (byte) 0);
            return;
        }
        while (n > 0) {
            int k = Math.min(n, source.length - sourcePos);
            System.arraycopy(source, sourcePos, b, off, k);
            off += k;
            n -= k;
            sourcePos = (sourcePos + k) % source.length;
        }
    }

    /** Passes over n bytes of input, as time passes over samples nobody read. */
    private void skip(long n) {
        if (source != null)
            sourcePos = (int) ((sourcePos + n) % source.length);
    }

    @Override
    public synchronized int available() {
        if (!open || !running)
            return 0;
        long a = Math.max(0, Math.min(bufferSize, clockNow() - bytesDone));
        return (int) (a - a % frameSize);
    }

    /** Drops the captured data not read yet. */
    @Override
    public synchronized void flush() {
        if (open && running) {
            long due = clockNow() - bytesDone;
            if (due > 0) {
                skip(due - due % frameSize);
                setClock(bytesDone);
            }
        }
        notifyAll();
    }

    /** Nothing waits to be drained from a capture line: returns at once. */
    @Override
    public void drain() {
    }
}
