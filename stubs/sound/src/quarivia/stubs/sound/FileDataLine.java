/*
 * A stand-in for a sound device, for machines without a sound card: what the file device's
 * capture and playback lines share. Each line keeps a real-time clock, so a capture read or a
 * playback write of N bytes takes as long as a sound card would take for them (N/16000 s at
 * 8000 Hz, 16-bit mono).
 */
package quarivia.stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * A data line of the file device: open, start, stop, close, positions and events. The clock says
 * which stream position (in bytes since open) is due at a given moment: position clockBytes was
 * due at clockStart (System.nanoTime), and bytesPerSecond follow each second while the line runs.
 */
abstract class FileDataLine implements DataLine {

    final FileMixer mixer;
    final DataLine.Info info;
    AudioFormat format;
    int frameSize;
    long bytesPerSecond;
    int bufferSize;
    boolean open = false;
    boolean running = false;
    /** Bytes read or written since open. */
    long bytesDone = 0;
    long clockStart = 0;
    long clockBytes = 0;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    FileDataLine(FileMixer mixer, DataLine.Info info, AudioFormat format) {
        this.mixer = mixer;
        this.info = info;
        setFormat(format);
    }

    /** Opens the line's WAV file; called with the format set, holding the line's lock. */
    abstract void openFile() throws LineUnavailableException;

    /** Closes the line's WAV file; called holding the line's lock. */
    abstract void closeFile();

    /** The stream position the line has reached (read, or played), in bytes. */
    abstract long position();

    private void setFormat(AudioFormat f) {
        format = f;
        frameSize = f.getFrameSize();
        bytesPerSecond = Math.max(1, (long) (f.getFrameRate() * frameSize));
    }

    /** The stream position due now by the clock. */
    synchronized long clockNow() {
        return clockBytes + (System.nanoTime() - clockStart) * bytesPerSecond / 1000000000L;
    }

    /** Restarts the clock so that stream position pos is due now. */
    synchronized void setClock(long pos) {
        clockStart = System.nanoTime();
        clockBytes = pos;
    }

    /**
     * Waits until the clock reaches stream position pos; false when the line stops or closes
     * first (a stop or close wakes the wait at once).
     */
    synchronized boolean waitClock(long pos) {
        while (open && running) {
            long ns = (pos - clockBytes) * 1000000000L / bytesPerSecond - (System.nanoTime() - clockStart);
            if (ns <= 0)
                return true;
            try {
                wait(ns / 1000000L, (int) (ns % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Called holding the lock when a running line stops or closes. */
    void stopping() {
    }

    /** The stream position due when the line starts again. */
    long startPosition() {
        return bytesDone;
    }

    /** The largest number of bytes the caller may hand over in one step, about 20 ms. */
    int chunkBytes() {
        long chunk = bytesPerSecond / 50;
        return (int) Math.max(frameSize, chunk - chunk % frameSize);
    }

    void checkLength(int len) {
        if (len < 0 || len % frameSize != 0)
            throw new IllegalArgumentException("length " + len + " is not a whole number of frames of " + frameSize + " bytes");
    }

    public void open(AudioFormat f, int size) throws LineUnavailableException {
        synchronized (this) {
            if (open) {
                if (!f.matches(format))
                    throw new IllegalStateException("line already open in " + format);
                return;
            }
            if (!FileMixer.supports(f))
                throw new IllegalArgumentException("format not supported: " + f);
            setFormat(f);
            long half = bytesPerSecond / 2;
            bufferSize = (int) (size > 0 ? Math.max(frameSize, size - size % frameSize) : half - half % frameSize);
            bytesDone = 0;
            openFile();
            open = true;
        }
        mixer.lineOpened(this);
        fire(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat f) throws LineUnavailableException {
        open(f, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open)
                return;
            if (running)
                stopping();
            running = false;
            open = false;
            closeFile();
            notifyAll();
        }
        mixer.lineClosed(this);
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running)
                return;
            setClock(startPosition());
            running = true;
            notifyAll();
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running)
                return;
            stopping();
            running = false;
            notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return position() / frameSize;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1000000.0 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void fire(LineEvent.Type type) {
        long frames = getLongFramePosition();
        for (LineListener l : listeners)
            l.update(new LineEvent(this, type, frames));
    }
}
