package quarivia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line: a call's dialog (INVITE out and in, CANCEL, BYE, re-INVITE for hold, REFER, INFO) and
 * its RTP media: a UDP socket, G.711 (PCMU 0, PCMA 8) in 20 ms packets, RFC 2833 telephone
 * events, with the call's AudioContext for the sound device. The SIP methods run under the
 * UserAgent's lock; the media runs on the line's receive thread and on the capture thread
 * (sendAudio).
 * <p>
 * States: 0 idle, 1 calling, 2 ringing (the peer's phone rings), 3 incoming (ours rings),
 * 7 early media, 10 answered (our 200 waits for its ACK), 12 speaking, 13 on hold (held by us),
 * 14 held by the peer, 15 finished. 7..14: the media runs; 12..14: in a call.
 * <p>
 * API: {@code state}, {@code line}, {@code peer}, {@code peerName}, {@code outgoing},
 * {@code rxPackets}/{@code txPackets}, {@code receive(…)} (an RTP packet), {@code sendAudio(pcm,
 * off, len)} (a captured 20 ms frame); the call control goes through UserAgent.
 */
public class Endpoint {

    static final int IDLE = 0, CALLING = 1, RINGING = 2, INCOMING = 3, EARLY = 7, ANSWERED = 10, SPEAKING = 12, HOLD = 13,
            HELD = 14, FINISHED = 15;
    static final String EVENTS = "0123456789*#ABCD";

    public final PhoneCore core;
    public final UserAgent userAgent;
    public final int line;
    public volatile int state = IDLE;
    public String peer = "", peerName = "";
    public boolean outgoing;
    public volatile boolean muted;
    public volatile long rxPackets, txPackets;

    UserAgent.Dialog dialog;
    UserAgent.ServerTx inviteSt;
    UserAgent.ClientTx inviteTx, ackTx;
    /** The line whose REFER made this call: it is told how the call went (NOTIFY sipfrag). */
    Endpoint referrer;
    boolean cancelPending, reinviting, localHold, remoteHold, transferring;
    String remoteOffer = "", offeredDir = "sendrecv";
    long connectTime;

    DatagramSocket rtp;
    volatile AudioContext audio;
    volatile boolean mediaOn;
    final Object rtpLock = new Object();
    InetAddress remoteAddr;
    int remotePort, payload, dtmfPt = 101;
    boolean peerDtmf, marker = true;
    int ssrc = UserAgent.random.nextInt(), seq = UserAgent.random.nextInt(65536);
    long ts = UserAgent.random.nextInt() & 0xffffffffL, sdpId = PhoneCore.now() / 1000, sdpVersion = 1;
    final ArrayDeque<Character> dtmfQueue = new ArrayDeque<>();
    int dtmfEvent = -1, dtmfDur, dtmfEnds, dtmfGap;
    long dtmfTs, lastCapture, nextPace, lastDtmfRx = -1;

    public Endpoint(UserAgent ua, int line) {
        this.userAgent = ua;
        this.core = ua.core;
        this.line = line;
    }

    // ---------------------------------------------------------------- the call

    void setState(int s, String status) {
        state = s;
        if (status != null)
            userAgent.emit("STATUS", line, status, peer, peerName, userAgent.user, outgoing ? 1 : 2, dialog == null ? "" : dialog.callId);
        if (s != FINISHED)
            userAgent.lineChanged(this);
    }

    /** Starts an outgoing call: opens the media, sends the INVITE with our offer. */
    boolean call(String target) {
        outgoing = true;
        dialog = userAgent.newDialog(userAgent.toUri(target));
        peer = UserAgent.userOf(dialog.remoteTarget);
        if (!openMedia())
            return false;
        setState(CALLING, "Calling");
        sendInvite();
        return true;
    }

    void sendInvite() {
        UserAgent.Msg req = userAgent.buildRequest(dialog, "INVITE", -1);
        req.setBody("application/sdp", sdp(false));
        inviteTx = userAgent.sendRequest(req, dialog, this::onInviteAnswer);
    }

    void onInviteAnswer(UserAgent.ClientTx tx, UserAgent.Msg r) {
        String sdp = isSdp(r) ? r.bodyText() : "";
        if (reinviting) {
            if (r.status < 200)
                return;
            reinviting = false;
            if (r.status < 300) {
                userAgent.updateDialog(dialog, r);
                sendAck(r);
                if (!sdp.isEmpty())
                    applySdp(sdp, false);
                setState(callState(), localHold ? "Hold" : "Speaking");
            } else {
                localHold = !localHold;
                userAgent.log(2, "WARNING,line " + line + " re-INVITE failed: " + r.status + " " + r.reason);
            }
            return;
        }
        if (state == FINISHED) {
            // hung up before the peer answered: CANCEL after the first provisional, BYE a 2xx
            if (r.status > 100 && r.status < 200 && cancelPending) {
                cancelPending = false;
                userAgent.cancel(tx);
            } else if (r.status >= 200 && r.status < 300) {
                userAgent.updateDialog(dialog, r);
                sendAck(r);
                sendBye();
            }
            return;
        }
        if (r.status == 100)
            return;
        if (r.status < 200) {
            userAgent.updateDialog(dialog, r);
            if (!sdp.isEmpty() && applySdp(sdp, false)) {
                startMedia();
                if (state != EARLY)
                    setState(EARLY, "Ringing");
            } else if (state == CALLING) {
                setState(RINGING, "Ringing");
            }
            return;
        }
        if (referrer != null) {
            referrer.sendReferNotify(r.status + " " + r.reason);
            referrer = null;
        }
        if (r.status >= 300) {
            finish(r.status + " " + r.reason);
            return;
        }
        userAgent.updateDialog(dialog, r);
        sendAck(r);
        if (!sdp.isEmpty() && !applySdp(sdp, false)) {
            sendBye();
            finish("488 Not Acceptable Here");
            return;
        }
        connectTime = PhoneCore.now();
        startMedia();
        setState(SPEAKING, "Speaking");
    }

    void sendAck(UserAgent.Msg r) {
        ackTx = userAgent.sendRequest(userAgent.buildRequest(dialog, "ACK", r.cseq()), dialog, null);
    }

    /** A 2xx came again: the ACK is sent again. */
    void resendAck() {
        if (ackTx != null)
            userAgent.retransmit(ackTx);
    }

    void sendBye() {
        userAgent.sendRequest(userAgent.buildRequest(dialog, "BYE", -1), dialog, null);
    }

    /** An INVITE for us: 180 Ringing, STATUS Incoming... */
    void onIncoming(UserAgent.ServerTx st, UserAgent.Msg inv) {
        inviteSt = st;
        st.owner = this;
        dialog = userAgent.uasDialog(inv, st.toTag);
        peer = UserAgent.userOf(UserAgent.uriOf(inv.get("From")));
        peerName = UserAgent.nameOf(inv.get("From"));
        remoteOffer = isSdp(inv) ? inv.bodyText() : "";
        userAgent.reply(st, 180, null);
        setState(INCOMING, "Incoming...");
    }

    /** Answers a ringing call: 200 with our SDP answer (the first codec of the offer we have). */
    boolean accept() {
        if (state != INCOMING)
            return false;
        if (!openMedia())
            return reject(500);
        if (!remoteOffer.isEmpty() && !applySdp(remoteOffer, true))
            return reject(488);
        UserAgent.Msg resp = userAgent.response(inviteSt.req, 200, null, dialog.localTag);
        resp.setBody("application/sdp", sdp(!remoteOffer.isEmpty()));
        userAgent.sendResponse(inviteSt, resp);
        connectTime = PhoneCore.now();
        startMedia();
        setState(ANSWERED, null);
        return true;
    }

    /** The ACK of our 200: the call is up (a late offer's answer comes in it). */
    void onAck(UserAgent.Msg ack) {
        if (inviteSt != null) {
            inviteSt.acked = true;
            inviteSt.expire = Math.min(inviteSt.expire, PhoneCore.now() + UserAgent.T4);
        }
        if (isSdp(ack))
            applySdp(ack.bodyText(), false);
        if (state == ANSWERED)
            setState(SPEAKING, "Speaking");
    }

    boolean reject(int code) {
        if (state != INCOMING)
            return false;
        userAgent.reply(inviteSt, code, null);
        finish(code + " " + UserAgent.reasonPhrase(code));
        return true;
    }

    /** Stops ringing without answering: the caller gets no answer from us. */
    boolean ignore() {
        if (state != INCOMING)
            return false;
        finish("Ignored");
        return true;
    }

    /** Redirects a ringing call: 302 with target as Contact. */
    boolean forward(String target) {
        if (state != INCOMING || target == null || target.trim().isEmpty())
            return false;
        UserAgent.Msg resp = userAgent.response(inviteSt.req, 302, null, dialog.localTag);
        resp.add("Contact", "<" + userAgent.toUri(target) + ">");
        userAgent.sendResponse(inviteSt, resp);
        finish("Forwarded");
        return true;
    }

    /** The caller cancelled the ringing call. */
    void onCancel() {
        if (state != INCOMING)
            return;
        userAgent.reply(inviteSt, 487, null);
        finish("Cancelled");
    }

    /** Our INVITE answer was never acknowledged, or the call rang too long. */
    void onServerTxTimeout(UserAgent.ServerTx st) {
        if (state == ANSWERED) {
            sendBye();
            finish("No ACK");
        } else if (state == INCOMING) {
            userAgent.reply(st, 480, null);
            finish("No answer");
        }
    }

    /** Ends the call: rejects a ringing one, cancels an unanswered one, else sends BYE. */
    void hangup() {
        if (state == INCOMING) {
            reject(486);
        } else if (outgoing && state < ANSWERED) {
            if (inviteTx != null && inviteTx.provisional)
                userAgent.cancel(inviteTx);
            else
                cancelPending = true;
            finish("Cancelled");
        } else if (state != FINISHED) {
            sendBye();
            finish("Hangup");
        }
    }

    /** The call is over: media stopped, STATUS Call Finished, CDR, the line freed. */
    void finish(String reason) {
        if (state == FINISHED)
            return;
        stopMedia();
        setState(FINISHED, "Call Finished");
        long now = PhoneCore.now();
        String local = userAgent.user;
        userAgent.emit("CDR", line, outgoing ? local : peer, outgoing ? peer : local, connectTime > 0 ? connectTime : -1,
                connectTime > 0 ? (now - connectTime) / 1000 : 0, reason);
        userAgent.log(3, "EVENT,line " + line + " call finished: " + reason);
        if (inviteSt != null)
            inviteSt.owner = null;
        if (referrer != null) {
            referrer.sendReferNotify("487 Request Terminated");
            referrer = null;
        }
        userAgent.lineFinished(this);
    }

    int callState() {
        return localHold ? HOLD : remoteHold ? HELD : SPEAKING;
    }

    /** A request inside the call's dialog. */
    void onRequest(UserAgent.ServerTx st, UserAgent.Msg m) {
        dialog.remoteCseq = Math.max(dialog.remoteCseq, m.cseq());
        switch (m.method) {
            case "BYE":
                userAgent.reply(st, 200, null);
                finish("Remote hangup");
                break;
            case "INVITE": onReinvite(st, m); break;
            case "REFER": onRefer(st, m); break;
            case "NOTIFY": onNotify(st, m); break;
            case "INFO":
                userAgent.reply(st, 200, null);
                userAgent.onInfo(line, m);
                break;
            case "MESSAGE": userAgent.onMessage(st, m, line); break;
            case "OPTIONS": userAgent.reply(st, 200, null); break;
            default: userAgent.reply(st, 405, null);
        }
    }

    /** A re-INVITE: the peer holds or takes back the call, or changes its media. */
    void onReinvite(UserAgent.ServerTx st, UserAgent.Msg m) {
        if (state < ANSWERED || reinviting) {
            userAgent.reply(st, 491, null);
            return;
        }
        String offer = isSdp(m) ? m.bodyText() : "";
        boolean wasHeld = remoteHold;
        if (!offer.isEmpty() && !applySdp(offer, true)) {
            userAgent.reply(st, 488, null);
            return;
        }
        if (!m.getAll("Contact").isEmpty())
            dialog.remoteTarget = UserAgent.uriOf(m.getAll("Contact").get(0));
        inviteSt = st;
        st.owner = this;
        UserAgent.Msg resp = userAgent.response(m, 200, null, dialog.localTag);
        resp.setBody("application/sdp", sdp(!offer.isEmpty()));
        userAgent.sendResponse(st, resp);
        if (wasHeld != remoteHold && state != ANSWERED)
            setState(callState(), remoteHold ? "Hold" : "Speaking");
    }

    /** Holds the call (re-INVITE sendonly) or takes it back (sendrecv). */
    boolean hold(boolean on) {
        if (state < SPEAKING || state >= FINISHED || reinviting)
            return false;
        if (localHold == on)
            return true;
        localHold = on;
        reinviting = true;
        sendInvite();
        return true;
    }

    /** Blind transfer: REFER to target; the peer's NOTIFY with a 2xx ends our call. */
    boolean transfer(String target) {
        if (state < SPEAKING || state >= FINISHED || target == null || target.trim().isEmpty())
            return false;
        UserAgent.Msg req = userAgent.buildRequest(dialog, "REFER", -1);
        req.add("Refer-To", "<" + userAgent.toUri(target) + ">");
        req.add("Referred-By", "<" + userAgent.aor() + ">");
        transferring = true;
        userAgent.sendRequest(req, dialog, (tx, r) -> {
            if (r.status >= 300) {
                transferring = false;
                userAgent.log(2, "WARNING,line " + line + " transfer refused: " + r.status + " " + r.reason);
            }
        });
        return true;
    }

    /** A REFER from the peer: 202, then a new call to the Refer-To target that reports back. */
    void onRefer(UserAgent.ServerTx st, UserAgent.Msg m) {
        String to = UserAgent.uriOf(m.get("Refer-To")).replaceAll("\\?.*$", "");
        if (to.isEmpty() || core.disableTransferRequests > 0) {
            userAgent.reply(st, to.isEmpty() ? 400 : 603, null);
            return;
        }
        userAgent.reply(st, 202, null);
        sendReferNotify("100 Trying");
        Endpoint ep = userAgent.getLine(userAgent.call(-1, to));
        if (ep == null)
            sendReferNotify("503 Service Unavailable");
        else if (ep.state != FINISHED)
            ep.referrer = this;
    }

    /** Tells the peer that referred us how the new call goes ("200 OK"; 1xx keeps it active). */
    void sendReferNotify(String status) {
        if (state >= FINISHED)
            return;
        UserAgent.Msg n = userAgent.buildRequest(dialog, "NOTIFY", -1);
        n.add("Event", "refer");
        n.add("Subscription-State", status.startsWith("1") ? "active;expires=60" : "terminated;reason=noresource");
        n.setBody("message/sipfrag;version=2.0", "SIP/2.0 " + status + "\r\n");
        userAgent.sendRequest(n, dialog, null);
    }

    /** A NOTIFY in the call: the progress of our transfer (sipfrag), or else the agent's events. */
    void onNotify(UserAgent.ServerTx st, UserAgent.Msg m) {
        if (!m.get("Event").toLowerCase(Locale.ROOT).startsWith("refer")) {
            userAgent.onNotify(st, m, null);
            return;
        }
        userAgent.reply(st, 200, null);
        Matcher x = Pattern.compile("SIP/2.0\\s+(\\d{3})").matcher(m.bodyText());
        int code = x.find() ? Integer.parseInt(x.group(1)) : 0;
        if (transferring && code >= 200) {
            transferring = false;
            if (code < 300) {
                sendBye();
                finish("Transferred");
            } else {
                userAgent.log(2, "WARNING,line " + line + " transfer failed: " + code);
            }
        }
    }

    boolean sendInfo(String contentType, String body) {
        UserAgent.Msg req = userAgent.buildRequest(dialog, "INFO", -1);
        req.setBody(contentType, body);
        userAgent.sendRequest(req, dialog, null);
        return true;
    }

    /**
     * Sends DTMF digits (0-9 * # A-D); mode -1 the dtmfmode setting, 0 RFC 2833 when the peer takes
     * telephone-event else SIP INFO, 1 RFC 2833, 2 SIP INFO, 3 both.
     */
    boolean sendDtmf(String digits, int mode) {
        if (state < EARLY || state >= FINISHED || digits == null)
            return false;
        int m = mode >= 0 ? mode : core.dtmfMode;
        boolean rfc2833 = m == 1 || m == 3 || (m == 0 && peerDtmf), info = m == 2 || m == 3 || (m == 0 && !peerDtmf);
        for (char c : digits.toUpperCase(Locale.ROOT).toCharArray()) {
            if (EVENTS.indexOf(c) < 0)
                continue;
            if (rfc2833)
                synchronized (rtpLock) {
                    dtmfQueue.add(c);
                }
            if (info)
                sendInfo("application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + dtmfMillis() + "\r\n");
        }
        return true;
    }

    int dtmfMillis() {
        return core.dtmfDuration > 0 ? Math.max(40, core.dtmfDuration) : 160;
    }

    /** Mutes the microphone: silence is sent instead of the captured audio. */
    void mute(boolean on) {
        muted = on;
        AudioContext ctx = audio;
        if (ctx != null)
            ctx.setMuted(on);
    }

    // ---------------------------------------------------------------- SDP

    static boolean isSdp(UserAgent.Msg m) {
        return m.body.length > 0 && m.get("Content-Type").toLowerCase(Locale.ROOT).startsWith("application/sdp");
    }

    /** The codecs we offer: those named in the codec setting first (PCMU 0 before PCMA 8 otherwise). */
    static List<Integer> codecOrder() {
        String c = PhoneCore.codec == null ? "" : PhoneCore.codec.toLowerCase(Locale.ROOT);
        int u = c.indexOf("pcmu"), a = c.indexOf("pcma");
        return a >= 0 && (u < 0 || a < u) ? Arrays.asList(8, 0) : Arrays.asList(0, 8);
    }

    /** Our a= direction: for an offer from our hold state, for an answer also from the offer's. */
    String direction(String offered) {
        boolean send = true, recv = !localHold;
        if (offered != null) {
            send &= !offered.equals("sendonly") && !offered.equals("inactive");
            recv &= !offered.equals("recvonly") && !offered.equals("inactive");
        }
        return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
    }

    /** Our SDP: an offer with all our codecs, or the answer with the one chosen. */
    String sdp(boolean answer) {
        String ip = userAgent.localHost;
        StringBuilder m = new StringBuilder("m=audio " + rtp.getLocalPort() + " RTP/AVP"), a = new StringBuilder();
        for (int pt : answer ? Arrays.asList(payload) : codecOrder()) {
            m.append(' ').append(pt);
            a.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
        }
        if (!answer || peerDtmf) {
            m.append(' ').append(dtmfPt);
            a.append("a=rtpmap:").append(dtmfPt).append(" telephone-event/8000\r\na=fmtp:").append(dtmfPt).append(" 0-15\r\n");
        }
        return "v=0\r\no=- " + sdpId + " " + (sdpVersion++) + " IN IP4 " + ip + "\r\ns=QuariVia\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + m + "\r\n" + a + "a=ptime:20\r\na=" + direction(answer ? offeredDir : null) + "\r\n";
    }

    /**
     * Takes the peer's SDP (an offer, or the answer to ours): its RTP address, the first codec of
     * its audio list that we have, its telephone-event type; an offer's direction sets remoteHold.
     * Returns false when no codec fits.
     */
    boolean applySdp(String sdp, boolean offer) {
        String host = "", dir = "sendrecv";
        int port = -1, dtmf = -1, chosen = -1;
        boolean audioSection = false;
        List<String> pts = new ArrayList<>();
        for (String l : sdp.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                audioSection = l.startsWith("m=audio") && port < 0;
                if (audioSection) {
                    String[] p = l.split("\\s+");
                    port = PhoneCore.parseIntOr(p[1], -1);
                    pts.addAll(Arrays.asList(p).subList(3, p.length));
                }
            } else if (l.startsWith("c=") && (audioSection || port < 0)) {
                host = l.substring(l.lastIndexOf(' ') + 1);
            } else if ((audioSection || port < 0) && l.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                dir = l.substring(2);
            } else if (audioSection && l.toLowerCase(Locale.ROOT).matches("a=rtpmap:\\d+ telephone-event/8000.*")) {
                dtmf = PhoneCore.parseIntOr(l.substring(9, l.indexOf(' ')), -1);
            }
        }
        for (String p : pts)
            if (p.equals("0") || p.equals("8")) {
                chosen = Integer.parseInt(p);
                break;
            }
        if (port < 0 || chosen < 0)
            return false;
        InetAddress addr = null;
        try {
            if (!host.isEmpty() && !host.equals("0.0.0.0"))
                addr = InetAddress.getByName(host);
        } catch (IOException e) {
            userAgent.log(2, "WARNING,line " + line + " RTP address " + host + ": " + e.getMessage());
        }
        synchronized (rtpLock) {
            remoteAddr = addr;
            remotePort = port;
            payload = chosen;
            peerDtmf = dtmf >= 0;
            if (dtmf >= 0)
                dtmfPt = dtmf;
        }
        if (offer) {
            offeredDir = dir;
            remoteHold = addr == null || dir.equals("sendonly") || dir.equals("inactive");
        }
        return true;
    }

    // ---------------------------------------------------------------- RTP

    /** Binds the RTP socket (from the rtpport setting up, else any port) and starts its thread. */
    boolean openMedia() {
        if (rtp != null)
            return true;
        try {
            for (int i = 0; core.rtpPort > 0 && i < 100 && rtp == null; i++) {
                try {
                    rtp = new DatagramSocket(core.rtpPort + 2 * i);
                } catch (IOException e) {
                    // taken: the next even port
                }
            }
            if (rtp == null)
                rtp = new DatagramSocket(0);
            rtp.setSoTimeout(10);
            Thread t = new Thread(this::mediaLoop, "Rtp" + line);
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable e) {
            core.logException(2, "Endpoint open media", e);
            return false;
        }
    }

    void startMedia() {
        mediaOn = true;
    }

    void stopMedia() {
        mediaOn = false;
        if (rtp != null)
            rtp.close();
    }

    /**
     * The line's media thread: starts the audio when the media does, receives RTP, and paces
     * silence (and DTMF) while no captured frames come; stops the audio at the end.
     */
    void mediaLoop() {
        DatagramSocket s = rtp;
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        AudioContext ctx = null;
        try {
            while (!s.isClosed()) {
                if (mediaOn && ctx == null) {
                    ctx = new AudioContext(core, this);
                    ctx.setMuted(muted);
                    audio = ctx;
                    ctx.start();
                }
                try {
                    p.setLength(buf.length);
                    s.receive(p);
                    receive(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), s.getLocalPort(), p.getAddress(), false);
                } catch (SocketTimeoutException e) {
                    // a pacing tick
                }
                long now = PhoneCore.now();
                if (mediaOn && now - lastCapture >= 60) {
                    if (now - nextPace > 100)
                        nextPace = now;
                    for (; now >= nextPace; nextPace += 20)
                        sendFrame(null, 0, 320);
                }
            }
        } catch (Throwable e) {
            if (!s.isClosed())
                core.logException(3, "Endpoint media", e);
        } finally {
            audio = null;
            if (ctx != null)
                ctx.stop();
            userAgent.log(4, "EVENT,line " + line + " media stopped, rtp packets in " + rxPackets + " out " + txPackets);
        }
    }

    /** A captured 20 ms frame (16-bit little-endian PCM, 8 kHz mono) to send. */
    public void sendAudio(byte[] pcm, int off, int len) {
        lastCapture = PhoneCore.now();
        sendFrame(muted ? null : pcm, off, len);
    }

    /** Sends one frame (null: silence) as G.711, or a pending DTMF event packet in its place. */
    void sendFrame(byte[] pcm, int off, int len) {
        synchronized (rtpLock) {
            DatagramSocket s = rtp;
            if (!mediaOn || s == null || s.isClosed() || remoteAddr == null || remotePort <= 0 || localHold || remoteHold)
                return;
            int samples = len / 2;
            byte[] pkt;
            if (dtmfEvent >= 0 || (!dtmfQueue.isEmpty() && dtmfGap <= 0)) {
                pkt = dtmfPacket(samples);
            } else {
                if (dtmfGap > 0)
                    dtmfGap--;
                pkt = new byte[12 + samples];
                if (pcm == null)
                    Arrays.fill(pkt, 12, pkt.length, payload == 8 ? (byte) 0xD5 : (byte) 0xFF);
                else if (payload == 8)
                    G711Codec.encodeBuffer(pcm, off, pkt, 12, samples, false);
                else
                    G711Codec.ulawEncodeBuffer(pcm, off, pkt, 12, samples, false);
                header(pkt, payload, ts, marker);
                marker = false;
            }
            ts = (ts + samples) & 0xffffffffL;
            try {
                s.send(new DatagramPacket(pkt, pkt.length, remoteAddr, remotePort));
                txPackets++;
            } catch (IOException e) {
                if (txPackets % 250 == 0)
                    userAgent.log(3, "EVENT,line " + line + " rtp send: " + e.getMessage());
            }
        }
    }

    /** The next RFC 2833 packet: the event grows by a frame a packet; its end is sent three times. */
    byte[] dtmfPacket(int samples) {
        boolean first = dtmfEvent < 0;
        if (first) {
            dtmfEvent = EVENTS.indexOf(dtmfQueue.poll());
            dtmfTs = ts;
            dtmfDur = 0;
            dtmfEnds = 0;
        }
        int total = dtmfMillis() * 8;
        if (dtmfEnds == 0)
            dtmfDur = Math.min(dtmfDur + samples, total);
        boolean end = dtmfDur >= total;
        byte[] p = new byte[16];
        header(p, dtmfPt, dtmfTs, first);
        p[12] = (byte) dtmfEvent;
        p[13] = (byte) ((end ? 0x80 : 0) | 10);
        p[14] = (byte) (dtmfDur >> 8);
        p[15] = (byte) dtmfDur;
        if (end && ++dtmfEnds >= 3) {
            dtmfEvent = -1;
            dtmfGap = 3;
        }
        return p;
    }

    void header(byte[] p, int pt, long time, boolean mark) {
        p[0] = (byte) 0x80;
        p[1] = (byte) ((mark ? 0x80 : 0) | pt);
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        seq = (seq + 1) & 0xffff;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (time >> (24 - 8 * i));
            p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    /**
     * An RTP packet for this line (from its socket, or from a tunnel): G.711 is decoded and
     * played, a telephone event is reported once as DTMF. fromAddr is the sender's address;
     * rtcp marks an RTCP packet (not used). Returns false when it is no RTP of ours.
     */
    public boolean receive(String fromHost, int fromPort, byte[] data, int len, int localPort, InetAddress fromAddr, boolean rtcp) {
        if (rtcp || len < 12 || (data[0] & 0xC0) != 0x80)
            return false;
        int pt = data[1] & 0x7F;
        if (pt >= 72 && pt <= 76)
            return false;
        int hl = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && len >= hl + 4)
            hl += 4 + 4 * (((data[hl + 2] & 0xff) << 8) | (data[hl + 3] & 0xff));
        int plen = len - hl - ((data[0] & 0x20) != 0 ? data[len - 1] & 0xff : 0);
        if (plen < 0)
            return false;
        rxPackets++;
        if (pt == dtmfPt) {
            long t = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            if (plen >= 4 && t != lastDtmfRx && (data[hl] & 0xff) < 16) {
                lastDtmfRx = t;
                userAgent.emit("DTMF", line, EVENTS.charAt(data[hl] & 0xff));
            }
            return true;
        }
        AudioContext ctx = audio;
        if (ctx != null && mediaOn && (pt == 0 || pt == 8)) {
            byte[] pcm = new byte[plen * 2];
            if (pt == 8)
                G711Codec.decodeBuffer(data, hl, pcm, 0, plen, false);
            else
                G711Codec.ulawDecodeBuffer(data, hl, pcm, 0, plen, false);
            ctx.play(pcm, 0, pcm.length);
        }
        return true;
    }
}
