/*
 * A stand-in for a sound device, for machines without a sound card: the mixer "QuariVia file
 * device". Its capture lines (FileCaptureLine) read the WAV file named by the system property
 * quarivia.sound.in, its playback lines (FilePlaybackLine) write the WAV file named by
 * quarivia.sound.out, both paced in real time.
 */
package quarivia.stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The file device: any number of capture and playback lines, 16-bit signed little-endian mono
 * PCM at any sample rate (8000 Hz when the caller names none). It has no controls and no line
 * synchronisation.
 */
public class FileMixer implements Mixer {

    static final Mixer.Info INFO = new FileMixerInfo();

    /** 16-bit signed little-endian mono, any rate. */
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false)
    };
    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(8000f, 16, 1, true, false);
    static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMATS, 2, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMATS, 2, AudioSystem.NOT_SPECIFIED);

    private static FileMixer instance = null;

    private boolean open = false;
    private final List<Line> openLines = new CopyOnWriteArrayList<>();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    private static final class FileMixerInfo extends Mixer.Info {
        FileMixerInfo() {
            super("QuariVia file device", "QuariVia", "Stand-in sound device: capture reads a WAV file, playback writes one", "1.0");
        }
    }

    static synchronized FileMixer instance() {
        if (instance == null)
            instance = new FileMixer();
        return instance;
    }

    /** True for a fully specified 16-bit signed little-endian mono PCM format. */
    static boolean supports(AudioFormat format) {
        return format != null && format.matches(FORMATS[0]) && format.getSampleRate() > 0 && format.getFrameRate() == format.getSampleRate();
    }

    /** The first fully specified format the request names, else 8000 Hz. */
    static AudioFormat requestedFormat(Line.Info info) {
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (supports(f))
                    return f;
            }
        }
        return DEFAULT_FORMAT;
    }

    /**
     * Opening a line only records it here and does not open this mixer, so isOpen() stays false
     * until open() is called. The JDK's own mixers instead open themselves when one of their lines
     * is opened.
     */
    void lineOpened(Line line) {
        openLines.add(line);
    }

    void lineClosed(Line line) {
        openLines.remove(line);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { PLAYBACK };
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] { CAPTURE };
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(PLAYBACK) ? new Line.Info[] { PLAYBACK } : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(CAPTURE) ? new Line.Info[] { CAPTURE } : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(CAPTURE) || info.matches(PLAYBACK);
    }

    @Override
    public Line getLine(Line.Info info) throws javax.sound.sampled.LineUnavailableException {
        if (info.matches(CAPTURE))
            return new FileCaptureLine(this, CAPTURE, requestedFormat(info));
        if (info.matches(PLAYBACK))
            return new FilePlaybackLine(this, PLAYBACK, requestedFormat(info));
        throw new IllegalArgumentException("line not supported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        List<Line> l = new ArrayList<>();
        for (Line line : openLines)
            if (line instanceof SourceDataLine)
                l.add(line);
        return l.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        List<Line> l = new ArrayList<>();
        for (Line line : openLines)
            if (line instanceof TargetDataLine)
                l.add(line);
        return l.toArray(new Line[0]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronisation not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronisation not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        synchronized (this) {
            if (open)
                return;
            open = true;
        }
        fire(LineEvent.Type.OPEN);
    }

    /** Closes the mixer and every line open on it. */
    @Override
    public void close() {
        for (Line line : openLines)
            line.close();
        synchronized (this) {
            if (!open)
                return;
            open = false;
        }
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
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
        for (LineListener l : listeners)
            l.update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
    }
}
