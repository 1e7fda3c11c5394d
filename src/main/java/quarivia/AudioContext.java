package quarivia;

import java.util.ArrayDeque;
import java.util.Arrays;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * A call's audio in and out. start() opens the sound device (AudioDevice): a capture thread reads
 * 20 ms frames from the microphone and hands them to the call's Endpoint (stream.sendAudio), and
 * an AudioPlayQueue plays the frames the Endpoint has received and decoded (play) on the speaker
 * (writeFrame). A sound the call plays to us (mixLocal) is mixed into the received frames. Audio
 * is 16-bit, mono, signed, little endian throughout, at the call's rate (8000 Hz for G.711, 16000
 * Hz for G.722.1): the lines open at it and every frame handed in or out is 20 ms of it; resample
 * converts between rates where 8 kHz sounds are mixed in.
 */
public class AudioContext {

    /** One 20 ms frame at 8 kHz (plays and recordings): 160 samples of 2 bytes. */
    static final int frameBytes = 320;
    /** Received frames beyond this many (1 s) are dropped, so playback latency cannot grow. */
    static final int maxQueuedFrames = 50;

    public PhoneCore core;
    public Endpoint stream;
    /** The call's sample rate, and one 20 ms frame at it in bytes. */
    final int rate, frameSize;

    AudioPlayQueue playQueue = null;
    TargetDataLine captureLine = null;
    SourceDataLine playbackLine = null;
    Thread captureThread = null;
    volatile boolean running = false;
    volatile boolean muted = false;
    /** Volumes 0..100; 50 keeps the samples as they are, 0 is silence, 100 doubles them. */
    volatile int volumeIn = 50;
    volatile int volumeOut = 50;
    /** Frames of a sound played to us in the call, each mixed into a received frame (mixLocal). */
    final ArrayDeque<byte[]> localFrames = new ArrayDeque<>();
    volatile long lastReceived;

    /** The audio of the call stream at 8 kHz; nothing opens before start(). */
    public AudioContext(PhoneCore core, Endpoint stream) {
        this(core, stream, 8000);
    }

    /** The audio of the call stream at that sample rate; nothing opens before start(). */
    public AudioContext(PhoneCore core, Endpoint stream, int rate) {
        this.core = core;
        this.stream = stream;
        this.rate = rate;
        // 20 ms of 16-bit mono is rate / 25 bytes: 8000 Hz gives 320 bytes (160 samples), 16000 Hz
        // gives 640.
        frameSize = rate / 25;
    }

    /**
     * Opens the capture and playback lines and starts the capture thread and the playback queue.
     * Returns false when a line could not be opened (logged); the other one still runs.
     */
    public synchronized boolean start() {
        // A second start() returns true even when the first one could open only one line.
        if (running)
            return true;
        // Set before the threads start, or their loops, which run only while it holds, would end
        // at once.
        running = true;
        boolean ok = true;
        AudioDevice.initDevice();
        try {
            // The line buffer holds 8 frames, 160 ms of audio.
            playbackLine = AudioDevice.openPlayback(core, rate, frameSize * 8);
            playbackLine.start();
            playQueue = new AudioPlayQueue(this);
            playQueue.setDaemon(true);
            playQueue.start();
        } catch (Throwable e) {
            ok = false;
            core.logException(2, "AudioContext open playback", e);
            closeLine(playbackLine);
            playbackLine = null;
        }
        try {
            captureLine = AudioDevice.openCapture(core, rate, frameSize * 8);
            captureLine.start();
            captureThread = new Thread(this::runCapture, "AudioCapture");
            captureThread.setDaemon(true);
            captureThread.start();
        } catch (Throwable e) {
            ok = false;
            core.logException(2, "AudioContext open capture", e);
            closeLine(captureLine);
            captureLine = null;
        }
        core.log(3, "EVENT, audio started at " + rate + " Hz" + (ok ? "" : " with errors"));
        return ok;
    }

    /** Stops the playback queue and the capture thread and closes the lines. */
    public void stop() {
        AudioPlayQueue queue;
        Thread capture;
        // The threads are swapped out under the lock, so only one of two concurrent stop() calls
        // goes on to close and join.
        synchronized (this) {
            if (!running)
                return;
            running = false;
            queue = playQueue;
            capture = captureThread;
            playQueue = null;
            captureThread = null;
        }
        try {
            if (queue != null)
                queue.requestStop();
            // closing the capture line ends a read in progress
            closeLine(captureLine);
            if (capture != null)
                capture.join(1000);
            // The first join lets the queue end on its own; closing the playback line then frees a
            // write blocked on a full buffer, and the second join waits for that.
            if (queue != null)
                queue.join(1000);
            closeLine(playbackLine);
            if (queue != null)
                queue.join(1000);
        } catch (Throwable e) {
            core.logException(3, "AudioContext stop", e);
        }
        // Cleared only after the threads have ended or the joins have timed out.
        captureLine = null;
        playbackLine = null;
        core.log(3, "EVENT, audio stopped");
    }

    /** Queues a received, decoded frame (pcm[off .. off+len)) for playback, with a local frame mixed in. */
    public void play(byte[] pcm, int off, int len) {
        // mixLocal uses this time to choose between mixing and playing its frame directly.
        lastReceived = PhoneCore.now();
        byte[] local;
        synchronized (localFrames) {
            local = localFrames.poll();
        }
        if (local != null) {
            // The mix has len / 2 samples; a local frame that is longer is cut to len, and a
            // shorter one is added to the first samples only.
            int[] sum = new int[len / 2];
            addInto(sum, pcm, off, len);
            addInto(sum, local, 0, Math.min(local.length, len));
            pcm = clip(sum);
            off = 0;
        }
        enqueue(pcm, off, len);
    }

    /**
     * A 20 ms frame (at the call's rate) of a sound played to us during the call (Endpoint.playFile
     * with local): mixed into the next received frame, or played as it is while nothing is received.
     */
    public void mixLocal(byte[] pcm) {
        // With no frame received for more than 100 ms (5 frames), nothing would carry the local
        // frame, so it is queued directly.
        if (PhoneCore.now() - lastReceived > 100) {
            enqueue(pcm, 0, pcm.length);
            return;
        }
        synchronized (localFrames) {
            localFrames.add(pcm);
            // At most 10 frames (200 ms) wait; beyond that the oldest are dropped.
            while (localFrames.size() > 10)
                localFrames.poll();
        }
    }

    void enqueue(byte[] pcm, int off, int len) {
        AudioPlayQueue queue = playQueue;
        if (queue == null || !running || len < 1)
            return;
        // Past 50 frames the whole queue is flushed and this frame starts it again, which resets
        // the latency rather than trimming it.
        if (queue.size() > maxQueuedFrames) {
            core.log(4, "WARNING, audio playback queue over " + PhoneCore.intToStr(maxQueuedFrames) + " frames, flushed");
            queue.requestFlush();
        }
        queue.enqueue(new AudioFrame(pcm, off, len, 1, rate, 0, PhoneCore.now()));
    }

    /**
     * Plays one frame on the playback line at the output volume (AudioPlayQueue's call); blocks
     * while the line's buffer is full. Returns false when the frame was not played.
     */
    public boolean writeFrame(byte[] data, int length, int offset, int channels, int sampleRate, int flags, long timestamp) {
        SourceDataLine line = playbackLine;
        if (line == null || !running || !line.isOpen())
            return false;
        // Only mono frames at the call's rate can go to this line, which was opened at that
        // format.
        if (channels != 1 || sampleRate != rate) {
            core.log(3, "WARNING, audio frame of " + PhoneCore.intToStr(channels) + " channels at " + PhoneCore.intToStr(sampleRate) + " Hz not played");
            return false;
        }
        byte[] pcm = data;
        int off = offset;
        if (volumeOut != 50) {
            // The scaled samples go to a copy, so the queued frame's data is never changed.
            pcm = new byte[length];
            System.arraycopy(data, offset, pcm, 0, length);
            off = 0;
            scale(pcm, 0, length, volumeOut);
        }
        try {
            // Only whole 2-byte samples are written: a length of 321 writes 320.
            line.write(pcm, off, length & ~1);
            return true;
        } catch (Throwable e) {
            // A write failing after stop() has closed the line is expected and goes unlogged.
            if (running)
                core.logException(3, "AudioContext writeFrame", e);
            return false;
        }
    }

    /** The capture thread: reads 20 ms frames at the call's rate and hands each to the call unless muted. */
    void runCapture() {
        try {
            core.setStage("AudioCapture");
            core.log(5, "EVENT, start audio capture");
            TargetDataLine line = captureLine;
            while (running && line != null && line.isOpen()) {
                // Each frame gets its own array, so a frame already handed to sendAudio is never
                // overwritten by the next read.
                byte[] frame = new byte[frameSize];
                int got = 0;
                while (got < frameSize && running && line.isOpen()) {
                    int n = line.read(frame, got, frameSize - got);
                    // A read that returns nothing sleeps 5 ms instead of spinning.
                    if (n > 0)
                        got += n;
                    else
                        PhoneCore.sleepMillis(5);
                }
                // A partial frame left at stop is dropped, never sent.
                if (got < frameSize || !running)
                    break;
                // Muted frames are still read, so the capture line keeps being drained.
                if (muted)
                    continue;
                if (volumeIn != 50)
                    scale(frame, 0, frameSize, volumeIn);
                Endpoint s = stream;
                if (s != null)
                    s.sendAudio(frame, 0, frameSize);
            }
            if (!core.shuttingDown)
                core.log(5, "EVENT, stop audio capture");
        } catch (Throwable e) {
            if (running)
                core.logException(2, "AudioContext capture", e);
        }
    }

    /** Muted, the captured frames are read and dropped instead of sent. */
    public void setMuted(boolean muted) {
        this.muted = muted;
        core.log(4, "EVENT, audio input " + (muted ? "muted" : "unmuted"));
    }

    public boolean isMuted() {
        return muted;
    }

    /** The microphone volume, 0..100 (50 keeps the samples as they are). */
    public void setVolumeIn(int volume) {
        // Clamped: -5 gives 0 and 150 gives 100.
        volumeIn = Math.max(0, Math.min(100, volume));
    }

    /** The speaker volume, 0..100 (50 keeps the samples as they are). */
    public void setVolumeOut(int volume) {
        volumeOut = Math.max(0, Math.min(100, volume));
    }

    /** Multiplies the 16-bit little-endian samples in pcm[off .. off+len) by volume/50, clipped. */
    static void scale(byte[] pcm, int off, int len, int volume) {
        // An odd last byte is left untouched.
        for (int i = off; i + 1 < off + len; i += 2) {
            // Integer arithmetic: at volume 75 a sample of 20000 becomes 30000; at 100 it becomes
            // 40000, clipped to 32767.
            int v = G711Codec.joinBytes(pcm[i + 1], pcm[i]) * volume / 50;
            short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            pcm[i] = G711Codec.lowByte(s);
            pcm[i + 1] = G711Codec.highByte(s);
        }
    }

    /** Adds the 16-bit little-endian samples in pcm[off .. off+len) to sum (from sum[0]). */
    static void addInto(int[] sum, byte[] pcm, int off, int len) {
        // Capped both by the room in sum and by the whole samples in len.
        int n = Math.min(sum.length, len / 2);
        for (int i = 0; i < n; i++)
            sum[i] += G711Codec.joinBytes(pcm[off + 2 * i + 1], pcm[off + 2 * i]);
    }

    /** Mixed samples as 16-bit little-endian PCM, clipped. */
    static byte[] clip(int[] sum) {
        byte[] pcm = new byte[2 * sum.length];
        for (int i = 0; i < sum.length; i++) {
            short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            pcm[2 * i] = G711Codec.lowByte(s);
            pcm[2 * i + 1] = G711Codec.highByte(s);
        }
        return pcm;
    }

    /**
     * 16-bit little-endian PCM (pcm[off .. off+len)) from one sample rate to another; the input as
     * it is when the rates are the same.
     */
    static byte[] resample(byte[] pcm, int off, int len, int from, int to) {
        if (from == to)
            return off == 0 && len == pcm.length ? pcm : Arrays.copyOfRange(pcm, off, off + len);
        int[] s = new int[len / 2];
        addInto(s, pcm, off, len);
        return clip(resample(s, from, to));
    }

    /**
     * Samples from one rate to another: up by linear interpolation, down by the mean of the input
     * samples each output sample covers (a plain low-pass against aliasing).
     */
    static int[] resample(int[] s, int from, int to) {
        if (from == to || s.length == 0)
            return s;
        // Output length is length × to / from, using long against overflow: 160 samples from 8000
        // to 16000 Hz give 320.
        int[] o = new int[(int) ((long) s.length * to / from)];
        for (int i = 0; i < o.length; i++) {
            long pos = (long) i * from;
            // j is the input sample at or before output i: i × from / to, rounded down.
            int j = (int) (pos / to);
            if (to > from) {
                // Past the last input sample the last one is repeated.
                int b = j + 1 < s.length ? s[j + 1] : s[j];
                // From 8000 to 16000 Hz, i = 1 gives pos 8000, j 0 and pos % to 8000, so halfway
                // between s[0] and s[1].
                o[i] = s[j] + (int) ((b - s[j]) * (pos % to) / to);
            } else {
                // Output i covers inputs j up to (i+1) × from / to: from 16000 to 8000 Hz, i = 3
                // averages s[6] and s[7].
                int end = (int) Math.min(s.length, (pos + from) / to);
                long sum = 0;
                for (int k = j; k < end; k++)
                    sum += s[k];
                // Math.max keeps an empty range from dividing by zero.
                o[i] = (int) (sum / Math.max(1, end - j));
            }
        }
        return o;
    }

    private void closeLine(javax.sound.sampled.DataLine line) {
        try {
            if (line != null) {
                line.stop();
                line.close();
            }
        } catch (Throwable e) {
            core.logException(4, "AudioContext close line", e);
        }
    }
}
