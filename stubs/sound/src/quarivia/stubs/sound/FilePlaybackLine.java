/*
 * A stand-in for a sound device, for machines without a sound card: the file device's playback
 * line. What it is given is written to the WAV file named by the system property
 * quarivia.sound.out (the header is fixed up on drain and close); without it, the sound is
 * dropped. It plays in real time: writes block while the line's buffer is full, and the buffer
 * empties at 16000 bytes a second at 8000 Hz, 16-bit mono.
 */
package quarivia.stubs.sound;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The playback line. Data goes to the file as it is written; played() says how much of it the
 * clock has played. When the writer falls behind, the line runs dry and playing resumes with the
 * next write (no silence is put in the file). A flush empties the buffer but drops nothing from
 * the file.
 */
class FilePlaybackLine extends FileDataLine implements SourceDataLine {

    private RandomAccessFile out = null;
    private long fileBytes = 0;
    /** The played position while the line is stopped. */
    private long playedStopped = 0;

    FilePlaybackLine(FileMixer mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    void openFile() throws LineUnavailableException {
        playedStopped = 0;
        fileBytes = 0;
        String name = System.getProperty("quarivia.sound.out");
        if (name == null || name.length() < 1)
            return;
        try {
            out = new RandomAccessFile(name, "rw");
            out.setLength(0);
            WavFiles.writeHeader(out, format, 0);
        } catch (IOException e) {
            out = null;
            LineUnavailableException le = new LineUnavailableException("cannot write " + name + ": " + e);
            le.initCause(e);
            throw le;
        }
    }

    @Override
    void closeFile() {
        if (out == null)
            return;
        try {
            WavFiles.writeHeader(out, format, fileBytes);
            out.close();
        } catch (IOException e) {
            System.err.println("sound stand-in: closing the output file: " + e);
        }
        out = null;
    }

    /** The position the clock has played; never beyond what was written. */
    synchronized long played() {
        return running ? Math.min(bytesDone, clockNow()) : playedStopped;
    }

    @Override
    long position() {
        return played();
    }

    @Override
    void stopping() {
        playedStopped = Math.min(bytesDone, clockNow());
    }

    @Override
    long startPosition() {
        return playedStopped;
    }

    /**
     * Writes len bytes, blocking while the buffer is full; returns fewer when the line is closed,
     * or stopped with a full buffer.
     */
    @Override
    public int write(byte[] b, int off, int len) {
        checkLength(len);
        int done = 0;
        int chunk = chunkBytes();
        while (done < len) {
            int n = Math.min(len - done, chunk);
            synchronized (this) {
                if (!open)
                    break;
                if (running && clockNow() > bytesDone)
                    setClock(bytesDone);
                if (played() + bufferSize - bytesDone < n) {
                    if (!running || !waitClock(bytesDone + n - bufferSize))
                        break;
                }
                writeFile(b, off + done, n);
                bytesDone += n;
            }
            done += n;
        }
        return done;
    }

    private void writeFile(byte[] b, int off, int n) {
        if (out == null)
            return;
        try {
            out.write(b, off, n);
            fileBytes += n;
        } catch (IOException e) {
            System.err.println("sound stand-in: writing the output file: " + e);
        }
    }

    @Override
    public synchronized int available() {
        if (!open)
            return 0;
        return (int) Math.max(0, bufferSize - (bytesDone - played()));
    }

    /** Waits until what was written has been played (at once when stopped) and fixes the header. */
    @Override
    public synchronized void drain() {
        if (open && running)
            waitClock(bytesDone);
        try {
            if (out != null)
                WavFiles.writeHeader(out, format, fileBytes);
        } catch (IOException e) {
            System.err.println("sound stand-in: writing the output header: " + e);
        }
    }

    /** Empties the buffer: what was written counts as played. */
    @Override
    public synchronized void flush() {
        if (running)
            setClock(bytesDone);
        else
            playedStopped = bytesDone;
        notifyAll();
    }
}
