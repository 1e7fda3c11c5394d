package quarivia;

/**
 * The recording session of a connected call (SIPREC recording client, siprec_src with
 * siprec_srs_uri): an outgoing INVITE to the recording server whose SDP offers the call's two
 * directions as two send-only audio streams (a=label:1 what the call sends, a=label:2 what it
 * receives), each on an RTP socket of its own; the call hands each frame of a direction to its
 * stream (forward). The leg is an Endpoint kept outside the lines: its dialog, codec choice and RTP
 * sending are the Endpoint's, its states are reported as SRS,line,status,text (0 connecting, 1
 * recording, 2 failed, 3 stopped) instead of STATUS, and it ends (BYE, or CANCEL) with the call.
 */
class SrsLeg extends Endpoint {

    /** The stream of the received direction (a leg of its own that only sends); null in that one. */
    final SrsLeg second;

    SrsLeg(Endpoint call, boolean first) {
        super(call.userAgent, call.line);
        // Only the first leg builds a second one (first false), so the chain stops after one
        // level.
        second = first ? new SrsLeg(call, false) : null;
    }

    /** Opens the recording session of a call that connects when the settings ask for one; else null. */
    static SrsLeg start(Endpoint call) {
        String uri = call.core.siprecSrsUri.trim();
        if (call.core.siprecSrc < 1 || uri.isEmpty())
            return null;
        SrsLeg leg = new SrsLeg(call, true);
        if (!leg.call(uri))
            leg.finish("RTP socket not opened");
        return leg;
    }

    /** A frame of the call at pcmRate (null: len bytes of silence) sent on the stream of its direction. */
    void forward(boolean received, byte[] pcm, int len, int pcmRate) {
        SrsLeg s = received ? second : this;
        int r = s.rate;
        byte[] p = pcm == null ? null : AudioContext.resample(pcm, 0, len, pcmRate, r);
        // Silence keeps the frame's duration at the stream's rate, rounded down to an even byte
        // count: 161 bytes at 8000 to 11025 gives 221, sent as 220.
        s.sendFrame(p, 0, p != null ? p.length : len * r / pcmRate & ~1);
    }

    @Override
    void setState(int s, String status) {
        // No super call: the leg reports only connecting and recording, as SRS lines, never
        // STATUS.
        state = s;
        if (s == CALLING || s == SPEAKING)
            userAgent.emit("SRS", line, s == CALLING ? 0 : 1, s == CALLING ? "connecting to " + core.siprecSrsUri.trim() : "recording");
    }

    /** The session ended: failed when the server never answered it (or its answer did not fit), else stopped. */
    @Override
    void finish(String reason) {
        if (state == FINISHED)
            return;
        // A CANCEL before the server answered is reported as stopped (3), not failed.
        boolean failed = state < SPEAKING && !reason.equals("Cancelled");
        stopMedia();
        // The state lives on the first leg; both sockets stop with it.
        second.stopMedia();
        state = FINISHED;
        userAgent.emit("SRS", line, failed ? 2 : 3, reason);
        userAgent.log(3, "EVENT,line " + line + " recording session " + (failed ? "failed: " : "stopped: ") + reason);
    }

    @Override
    boolean openMedia() {
        // The second socket opens only after the first did.
        return super.openMedia() && (second == null || second.openMedia());
    }

    /** The streams only send: no media thread, no sound device. */
    @Override
    void mediaLoop() {
    }

    @Override
    void startMedia() {
        // Both streams only send, so marking them on is all that starting takes.
        mediaOn = second.mediaOn = true;
    }

    /** The offer: the Endpoint's audio stream of each of the two sockets, send-only and labelled. */
    @Override
    String sdp(boolean answer) {
        if (second == null)
            return super.sdp(answer);
        String two = second.sdp(false);
        // The first replaceFirst labels the first stream; the next a=sendrecv left is then the
        // second stream's.
        return (super.sdp(false) + two.substring(two.indexOf("m=audio"))).replaceFirst("a=sendrecv", "a=sendonly\r\na=label:1")
                .replaceFirst("a=sendrecv", "a=sendonly\r\na=label:2");
    }

    /** The server's answer: its first audio stream for ours, its second (if any) for the second. */
    @Override
    boolean applySdp(String sdp, boolean offer) {
        if (second == null)
            return super.applySdp(sdp, offer);
        // Cut before each m= line: p[0] is the session part, p[1] and p[2] the two streams; an
        // answer with one stream sets up only the first.
        String[] p = sdp.split("(?m)^(?=m=)");
        return p.length > 1 && super.applySdp(p[0] + p[1], offer) && (p.length < 3 || second.applySdp(p[0] + p[2], offer));
    }
}
