package quarivia;

/**
 * One frame of decoded audio waiting in an AudioPlayQueue: 16-bit signed little-endian PCM
 * samples in data[offset .. offset+length), with their channel count and sample rate.
 */
public class AudioFrame {
    public byte[] data;
    public int length;
    public int offset;
    public int channels;
    public int sampleRate;
    public int flags;
    /** When the frame was queued, in milliseconds. */
    public long timestamp;

    /** Keeps a copy of pcm[off .. off+len), so the caller may reuse its buffer. */
    public AudioFrame(byte[] pcm, int off, int len, int channels, int sampleRate, int flags, long timestamp) {
        // Copied, so the caller's buffer may be reused; offset is always 0 afterwards.
        data = new byte[len];
        System.arraycopy(pcm, off, data, 0, len);
        offset = 0;
        length = len;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.flags = flags;
        this.timestamp = timestamp;
    }
}
