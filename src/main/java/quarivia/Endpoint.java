package quarivia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line: a call's dialog (INVITE out and in, CANCEL, BYE, re-INVITE for hold, REFER, INFO) and
 * its RTP media: a UDP socket, G.711 (PCMU 0, PCMA 8) at 8 kHz or G.722.1 (G7221/16000, a dynamic
 * payload type, through one G7221Codec encoder and decoder a call) at 16 kHz in 20 ms packets,
 * RFC 2833 telephone events, with the call's AudioContext for the sound device at the codec's rate. The SIP methods run under the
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
 * <p>
 * Media features (see their section): every frame we send passes one mixing step (compose) that
 * adds what plays to the peer (playFile, playPcm, playStream) and, in the local conference
 * (setConference), the audio the other conference lines receive; the recording (startRecording)
 * writes that frame mixed with the received audio. Plays, recordings and the conference's audio
 * are 8 kHz; in a 16 kHz call they are resampled where they are mixed. Video (addVideo,
 * sendVideo) is a second RTP socket negotiated by an m=video line. rtpStat and vad measure the audio; setRtpHeaderExtension and
 * setPtt put an RTP header extension on each packet; setUui and setSdpField add to what we send.
 */
public class Endpoint {

    /**
     * States are compared by order (below SPEAKING, FINISHED and above), so the numbers must keep
     * this order.
     */
    static final int IDLE = 0, CALLING = 1, RINGING = 2, INCOMING = 3, EARLY = 7, ANSWERED = 10, SPEAKING = 12, HOLD = 13,
            HELD = 14, FINISHED = 15;
    /**
     * A character's index is its RFC 2833 event code: 0-9, then * 10, # 11, A-D 12..15.
     */
    static final String EVENTS = "0123456789*#ABCD";
    /** Our codec names; G.722.1's payload type when the g7221payload setting gives none. */
    static final String PCMU = "PCMU", PCMA = "PCMA", G722_1 = "G7221";
    static final int G7221_PT = 115;

    public final PhoneCore core;
    public final UserAgent userAgent;
    public final int line;
    public volatile int state = IDLE;
    public String peer = "", peerName = "";
    public boolean outgoing;
    public volatile boolean muted;
    public volatile long rxPackets, txPackets;
    /** When RTP last came, for the media timeout (kept current while the call is not speaking). */
    volatile long lastRx;

    UserAgent.Dialog dialog;
    UserAgent.ServerTx inviteSt;
    UserAgent.ClientTx inviteTx, ackTx;
    /** The line whose REFER made this call: it is told how the call went (NOTIFY sipfrag). */
    Endpoint referrer;
    boolean cancelPending, reinviting, localHold, remoteHold, transferring;
    /** The line's custom headers when a CANCEL waits for the first provisional answer. */
    String cancelHeaders;
    String remoteOffer = "", offeredDir = "sendrecv";
    long connectTime;

    DatagramSocket rtp;
    volatile AudioContext audio;
    volatile boolean mediaOn;
    final Object rtpLock = new Object();
    InetAddress remoteAddr;
    int remotePort, payload, dtmfPt = 101;
    /** The call's codec (PCMU, PCMA, G7221), its sample rate, and G.722.1's bit rate, coder and decoder. */
    volatile String codecName = PCMU;
    volatile int rate = 8000;
    int g7221Bitrate;
    G7221Codec encoder, decoder;
    boolean peerDtmf, marker = true;
    /**
     * The SSRC, sequence number and timestamp start at random values; the timestamp is kept as an
     * unsigned 32-bit value.
     */
    int ssrc = UserAgent.random.nextInt(), seq = UserAgent.random.nextInt(65536);
    long ts = UserAgent.random.nextInt() & 0xffffffffL, sdpId = PhoneCore.now() / 1000, sdpVersion = 1;
    final ArrayDeque<Character> dtmfQueue = new ArrayDeque<>();
    int dtmfEvent = -1, dtmfDur, dtmfEnds, dtmfGap;
    long dtmfTs, lastCapture, nextPace, lastDtmfRx = -1;

    /** The last recording's file ("" none); conference: true while in the local conference. */
    public volatile String recordFile = "";
    public volatile boolean conference;
    /** True when the peer sends us video; the payload of its last video RTP packet (null none). */
    public volatile boolean incomingVideo;
    public volatile byte[] lastVideoPayload;

    volatile Recorder recorder;
    /** The call's recording session on a recording server (siprec_src), fed by compose and received; null none. */
    volatile SrsLeg srs;
    final List<Player> players = new ArrayList<>();
    /** In the conference: what each other conference line received, to be mixed into what we send. */
    final Map<Endpoint, PcmFifo> confIn = new HashMap<>();
    final Object mixLock = new Object();
    final RxStats rxStats = new RxStats();
    volatile long localSpeechAt, remoteSpeechAt;
    /** The remote SDP last taken; extra lines of our SDP (session part, media part). */
    String remoteSdp = "", sdpSessionField, sdpMediaField;
    String uui = "";
    int uuiMode;
    /** The RTP header extension of our packets (RFC 3550 5.3.1): profile and data; null none. */
    int extProfile;
    byte[] extData;
    /** The last received header extension reported, "profile:data" in hex. */
    String rxExtension = "";

    /** Video: socket, what addVideo asked (0 none, 1 sendrecv, 2 sendonly, 3 recvonly), the m=video line. */
    volatile DatagramSocket videoRtp;
    int videoMode, videoModeBefore;
    boolean videoLine, videoChange;
    volatile String videoDir = "inactive", videoPeerDir = "inactive", videoName = "H264";
    volatile InetAddress videoAddr;
    volatile int videoRemotePort, videoPt = 96;
    int videoSeq = UserAgent.random.nextInt(65536), videoSsrc = UserAgent.random.nextInt();
    long videoTs0 = UserAgent.random.nextInt() & 0xffffffffL, videoStart = System.nanoTime();
    public volatile long videoRxPackets, videoTxPackets;

    public Endpoint(UserAgent ua, int line) {
        this.userAgent = ua;
        this.core = ua.core;
        this.line = line;
        sdpSessionField = core.customSdpField;
        sdpMediaField = core.customSdpMediaField;
        // A configured extension is on every packet from the first one.
        if (core.rtpExtraHeader != null && core.rtpExtraHeader.length > 0)
            setRtpHeaderExtension(core.rtpExtraHeaderProfile, core.rtpExtraHeader);
    }

    // ---------------------------------------------------------------- the call

    void setState(int s, String status) {
        // This is worked out before the state changes, so ANSWER is sent only on the first move
        // into speaking. Returning from hold (13 or 14) does not send it.
        boolean answered = s == SPEAKING && state < SPEAKING;
        state = s;
        // Our phone rings for an incoming call, and for our own call while the peer's phone rings.
        // Any other state stops the ring thread.
        if (s == INCOMING || (s == RINGING && outgoing))
            startRing();
        else
            ringing = false;
        if (status != null)
            userAgent.emit("STATUS", line, status, peer, peerName, userAgent.user, outgoing ? 1 : 2, dialog == null ? "" : dialog.callId);
        if (answered)
            userAgent.emit("ANSWER", line, peer);
        // The recording session starts on the first in-call state and ends with the call.
        if (s >= SPEAKING && s < FINISHED && srs == null)
            srs = SrsLeg.start(this);
        else if (s == FINISHED && srs != null)
            srs.hangup();
        // A finished line is reported through lineFinished, which finish calls instead.
        if (s != FINISHED)
            userAgent.lineChanged(this);
    }

    /** Starts an outgoing call: opens the media, sends the INVITE with our offer. */
    boolean call(String target) {
        outgoing = true;
        dialog = userAgent.newDialog(userAgent.toUri(target));
        peer = UserAgent.userOf(dialog.remoteTarget);
        // The socket must be open before the offer, because sdp puts its port in the m=audio line.
        if (!openMedia())
            return false;
        setState(CALLING, "Calling");
        sendInvite();
        return true;
    }

    void sendInvite() {
        UserAgent.Msg req = userAgent.buildRequest(dialog, "INVITE", -1);
        req.setBody("application/sdp", sdp(false));
        addUui(req);
        // The same method sends the first INVITE and every re-INVITE; onInviteAnswer tells them
        // apart by reinviting.
        inviteTx = userAgent.sendRequest(req, dialog, this::onInviteAnswer);
    }

    void onInviteAnswer(UserAgent.ClientTx tx, UserAgent.Msg r) {
        String sdp = isSdp(r) ? r.bodyText() : "";
        // For a re-INVITE, hold and video were changed before sending; the final answer confirms
        // or undoes those changes.
        if (reinviting) {
            if (r.status < 200)
                return;
            reinviting = false;
            if (state == FINISHED) {
                // the call ended while the re-INVITE was open: a 2xx is only ACKed
                if (r.status < 300)
                    sendAck(r);
                return;
            }
            boolean video = videoChange;
            videoChange = false;
            if (r.status < 300) {
                userAgent.updateDialog(dialog, r);
                sendAck(r);
                if (!sdp.isEmpty())
                    applySdp(sdp, false);
                if (videoMode == 0)
                    closeVideo();
                setState(callState(), localHold ? "Hold" : "Speaking");
            } else if (video) {
                if (videoMode > 0)
                    userAgent.emit("VIDEO", line, 2, r.status + " " + r.reason);
                // Video goes back to the mode it had before addVideo or stopVideo.
                videoMode = videoModeBefore;
                if (videoMode == 0 && videoRemotePort <= 0)
                    closeVideo();
                userAgent.log(2, "WARNING,line " + line + " video re-INVITE failed: " + r.status + " " + r.reason);
            } else {
                // hold flipped localHold before sending, so a refused re-INVITE flips it back.
                localHold = !localHold;
                userAgent.log(2, "WARNING,line " + line + " re-INVITE failed: " + r.status + " " + r.reason);
            }
            return;
        }
        if (state == FINISHED) {
            // hung up before the peer answered: CANCEL after the first provisional, BYE a 2xx
            if (r.status > 100 && r.status < 200 && cancelPending) {
                cancelPending = false;
                userAgent.cancel(tx, cancelHeaders);
            } else if (r.status >= 200 && r.status < 300) {
                userAgent.updateDialog(dialog, r);
                sendAck(r);
                // A 2xx that crosses our CANCEL still makes a dialog, so it is acknowledged and
                // then ended with BYE.
                sendBye();
            }
            return;
        }
        if (r.status == 100)
            return;
        if (r.status < 200) {
            userAgent.updateDialog(dialog, r);
            // A provisional answer with SDP starts early media. Without SDP, only the first one
            // moves CALLING to RINGING.
            if (!sdp.isEmpty() && applySdp(sdp, false)) {
                startMedia();
                if (state != EARLY)
                    setState(EARLY, "Ringing");
            } else if (state == CALLING) {
                setState(RINGING, "Ringing");
            }
            return;
        }
        // The referring line is told this call's final answer, success or error.
        if (referrer != null) {
            referrer.sendReferNotify(r.status + " " + r.reason);
            referrer = null;
        }
        if ((r.status == 301 || r.status == 302) && PhoneCore.allowCallRedirect == 1 && !r.getAll("Contact").isEmpty()) {
            // redirected: a new INVITE to the Contact on this line
            userAgent.log(3, "EVENT,line " + line + " redirected by " + r.status + " to " + r.getAll("Contact").get(0));
            // The redirect reuses this line: it gets a new dialog, and openMedia keeps the socket
            // already open.
            call(UserAgent.uriOf(r.getAll("Contact").get(0)));
            return;
        }
        if (r.status >= 300) {
            finish(r.status + " " + r.reason);
            return;
        }
        userAgent.updateDialog(dialog, r);
        sendAck(r);
        // The dialog already exists when no codec fits the answer, so the call is ended with BYE.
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
        // The ACK carries the 2xx's CSeq number. It is kept so resendAck can send it again.
        ackTx = userAgent.sendRequest(userAgent.buildRequest(dialog, "ACK", r.cseq()), dialog, null);
    }

    /** A 2xx came again: the ACK is sent again. */
    void resendAck() {
        if (ackTx != null)
            userAgent.retransmit(ackTx);
    }

    void sendBye() {
        UserAgent.Msg bye = userAgent.buildRequest(dialog, "BYE", -1);
        addUui(bye);
        userAgent.sendRequest(bye, dialog, null);
    }

    /** An INVITE for us: 180 Ringing, STATUS Incoming... */
    void onIncoming(UserAgent.ServerTx st, UserAgent.Msg inv) {
        inviteSt = st;
        st.owner = this;
        dialog = userAgent.uasDialog(inv, st.toTag);
        peer = UserAgent.userOf(UserAgent.uriOf(inv.get("From")));
        peerName = UserAgent.nameOf(inv.get("From"));
        // The offer is kept for accept. An INVITE without SDP gets our offer in the 200, and the
        // answer comes in the ACK.
        remoteOffer = isSdp(inv) ? inv.bodyText() : "";
        userAgent.reply(st, 180, null);
        setState(INCOMING, "Incoming...");
    }

    /** Answers a ringing call: 200 with our SDP answer (the first of our codecs that the offer has). */
    boolean accept() {
        if (state != INCOMING)
            return false;
        if (!openMedia())
            return reject(500);
        if (!remoteOffer.isEmpty() && !applySdp(remoteOffer, true))
            return reject(488);
        UserAgent.Msg resp = userAgent.response(inviteSt.req, 200, null, dialog.localTag);
        // With an offer in hand we answer with the chosen codec; without one, our 200 offers all
        // our codecs.
        resp.setBody("application/sdp", sdp(!remoteOffer.isEmpty()));
        addUui(resp);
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
            // Once acknowledged, the transaction stays at most T4 longer.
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
            // A CANCEL goes out at once only after a provisional answer; otherwise onInviteAnswer
            // sends it at the first one.
            if (inviteTx != null && inviteTx.provisional) {
                userAgent.cancel(inviteTx);
            } else {
                cancelPending = true;
                // the line is gone when the CANCEL is sent: its headers (a Reason) are kept for it
                cancelHeaders = userAgent.customHeaders.get(line);
            }
            finish("Cancelled");
        } else if (state != FINISHED) {
            sendBye();
            finish("Hangup");
        }
    }

    /** The call is over: media stopped, STATUS Call Finished, CDR, the line freed. */
    void finish(String reason) {
        // A repeated call returns here, so the CDR and lineFinished come only once.
        if (state == FINISHED)
            return;
        stopMedia();
        setState(FINISHED, "Call Finished");
        long now = PhoneCore.now();
        String local = userAgent.user;
        // The CDR gives caller, callee, connect time (-1 when never connected), duration in
        // seconds, and reason.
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
        // The remote CSeq only rises, so a request that arrives late cannot lower it.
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
        // The answer is 491 before the call is answered, or while our own re-INVITE is open.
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
        addUui(resp);
        userAgent.sendResponse(st, resp);
        // In ANSWERED the state waits for the ACK, and onAck sets it then.
        if (wasHeld != remoteHold && state != ANSWERED)
            setState(callState(), remoteHold ? "Hold" : "Speaking");
    }

    /** Holds the call (re-INVITE sendonly) or takes it back (sendrecv). */
    boolean hold(boolean on) {
        if (state < SPEAKING || state >= FINISHED || reinviting)
            return false;
        // Asking for the hold state the call already has succeeds without a re-INVITE.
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
        // URI headers after '?' in Refer-To are dropped before dialing.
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
        // A finished line sends no NOTIFY.
        if (state >= FINISHED)
            return;
        UserAgent.Msg n = userAgent.buildRequest(dialog, "NOTIFY", -1);
        n.add("Event", "refer");
        // A 1xx keeps the subscription active for 60 s; any final status ends it.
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
        // A body without a status line gives 0, which counts as a transfer still running.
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
        // 4 sends the tones in-band, in the call's audio
        boolean rfc2833 = m == 1 || m == 3 || (m == 0 && peerDtmf), info = m == 2 || m == 3 || (m == 0 && !peerDtmf);
        boolean inband = m == 4, local = core.playDtmfSound > 0;
        java.io.ByteArrayOutputStream tones = new java.io.ByteArrayOutputStream();
        // Lower-case a-d become A-D; characters outside EVENTS are skipped.
        for (char c : digits.toUpperCase(Locale.ROOT).toCharArray()) {
            if (EVENTS.indexOf(c) < 0)
                continue;
            if (rfc2833)
                synchronized (rtpLock) {
                    dtmfQueue.add(c);
                }
            if (info)
                sendInfo("application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + dtmfMillis() + "\r\n");
            if (inband || local)
                tones.writeBytes(pcmOf(new DtmfTone(core, String.valueOf(c))));
        }
        // The tones of all the digits play in order as one PCM run.
        if (tones.size() > 0)
            playPcm(tones.toByteArray(), tones.size(), inband, local);
        return true;
    }

    /** A tone of DtmfTone as 8 kHz 16-bit little-endian PCM (the tone between its silent ramps). */
    static byte[] pcmOf(DtmfTone tone) {
        short[] s = tone.generateSamples(8000, 16);
        byte[] b = new byte[2 * s.length];
        for (int i = 0; i < s.length; i++) {
            // Little-endian: the low byte comes first.
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    /** The ring thread of this line plays while this is set. */
    volatile boolean ringing;

    /**
     * Rings on our speaker while the line rings, when playring is set: the ringtone setting
     * (ringtoneout for our own call) again and again, or with none a ring made by DtmfTone
     * (440 and 480 Hz), with a pause between the rings.
     */
    void startRing() {
        if (core.playRing < 1 || ringing)
            return;
        ringing = true;
        AudioDevice.ring(core, outgoing ? core.ringtoneOut : core.ringtone, () -> ringing);
    }

    int dtmfMillis() {
        // The default is 160 ms; a set duration is never below 40 ms.
        return core.dtmfDuration > 0 ? Math.max(40, core.dtmfDuration) : 160;
    }

    /** Mutes the microphone: silence is sent instead of the captured audio. */
    void mute(boolean on) {
        muted = on;
        AudioContext ctx = audio;
        // Before the media starts there is no context; mediaLoop applies muted when it opens one.
        if (ctx != null)
            ctx.setMuted(on);
    }

    // ---------------------------------------------------------------- SDP

    static boolean isSdp(UserAgent.Msg m) {
        // startsWith lets Content-Type parameters such as charset follow.
        return m.body.length > 0 && m.get("Content-Type").toLowerCase(Locale.ROOT).startsWith("application/sdp");
    }

    /**
     * The codecs we offer, in the order the settings prefer: those the prefcodec setting names, then
     * those the codec setting names, then G.722.1 when useg7221 is 2 (preferred), PCMU, PCMA, and
     * G.722.1 below them. G.722.1 only when the settings allow it (useg7221 above 0, or a codec
     * setting names it) and its library loads (g7221Usable).
     */
    List<String> codecOrder() {
        int use = codecSetting(core.useG7221, "useg7221", "use_g7221");
        List<String> order = new ArrayList<>();
        String pref = core.sipStack != null ? core.getParam("prefcodec", PhoneCore.prefCodec) : PhoneCore.prefCodec;
        for (String list : new String[] { pref, PhoneCore.codec })
            for (String n : (list == null ? "" : list).split("[,;\\s]+")) {
                // Names are normalized, so "pcmu/8000" becomes PCMU and "G.722.1" becomes G7221.
                String c = n.toUpperCase(Locale.ROOT).replaceAll("/.*", "").replaceAll("[^A-Z0-9]", "");
                if ((c.equals(PCMU) || c.equals(PCMA) || c.equals(G722_1)) && !order.contains(c))
                    order.add(c);
            }
        // This is taken before the defaults are added, so only a setting that names G.722.1 itself
        // allows it.
        boolean allowed = use > 0 || order.contains(G722_1);
        // With useg7221 at 2, G.722.1 comes first among the codecs no setting named.
        for (String c : use >= 2 ? new String[] { G722_1, PCMU, PCMA } : new String[] { PCMU, PCMA, G722_1 })
            if (!order.contains(c))
                order.add(c);
        if (!allowed || !g7221Usable())
            order.remove(G722_1);
        return order;
    }

    /**
     * A codec setting (its names in the order ConfigLoader reads them, the last wins): the window
     * has the field ConfigLoader set; the SDK, which has no ConfigLoader, the settings store's value.
     */
    int codecSetting(int field, String... names) {
        int v = field;
        if (core.sipStack != null)
            for (String n : names)
                v = core.getIntParam(n, v);
        return v;
    }

    /** Our payload type of a codec: 0, 8, and G.722.1's from the g7221payload setting (96..127, else G7221_PT). */
    int payloadOf(String codec) {
        if (!codec.equals(G722_1))
            return codec.equals(PCMA) ? 8 : 0;
        int pt = codecSetting(core.g7221Payload, "g7221payload");
        // Only the dynamic payload range 96..127 is taken from the setting.
        return pt >= 96 && pt <= 127 ? pt : G7221_PT;
    }

    /** G.722.1's bit rate from the g7221bitrate setting (24000 or 32000; 24 and 32 as kbit/s): 32000 when it says so, else 24000. */
    int g7221BitrateSetting() {
        int b = codecSetting(core.g7221Bitrate, "g7221bitrate");
        return b == 32000 || b == 32 ? 32000 : 24000;
    }

    /**
     * True when G.722.1's native library loads: tried once through the core's G7221 (as G7221Codec
     * does), its load state kept for the settings (g7221LoadState).
     */
    boolean g7221Usable() {
        // The library load is tried once per core, under the core's lock.
        synchronized (core.g7221Lock) {
            if (core.g7221 == null) {
                core.g7221 = new G7221(core);
                core.g7221LoadState = core.g7221.init() ? 1 : PhoneCore.loadFailed;
            }
        }
        return G7221.IsUsable();
    }

    /** The a=rtpmap (and G.722.1's a=fmtp bitrate) lines of a codec at that payload type. */
    static String rtpmap(int pt, String codec, int bitrate) {
        if (codec.equals(G722_1))
            return "a=rtpmap:" + pt + " G7221/16000\r\na=fmtp:" + pt + " bitrate=" + bitrate + "\r\n";
        return "a=rtpmap:" + pt + " " + codec + "/8000\r\n";
    }

    /** Our a= direction: for an offer from our hold state, for an answer also from the offer's. */
    String direction(String offered) {
        // An offered sendonly gives recvonly. Our own hold removes receiving, so sendrecv becomes
        // sendonly.
        boolean send = true, recv = !localHold;
        if (offered != null) {
            send &= !offered.equals("sendonly") && !offered.equals("inactive");
            recv &= !offered.equals("recvonly") && !offered.equals("inactive");
        }
        return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
    }

    /**
     * Our SDP: an offer with all our codecs, or the answer with the one chosen; the extra lines of
     * setSdpField, and the video stream once there is one.
     */
    String sdp(boolean answer) {
        String ip = userAgent.localHost;
        StringBuilder m = new StringBuilder("m=audio " + rtp.getLocalPort() + " RTP/AVP"), a = new StringBuilder();
        List<String> codecs = answer ? Arrays.asList(codecName) : codecOrder();
        // telephone-event at the call's clock: the chosen codec's, before a choice our first one's
        int clock = answer || remotePort > 0 || codecs.isEmpty() ? rate : codecs.get(0).equals(G722_1) ? 16000 : 8000;
        for (String c : codecs) {
            // An answer uses the payload type the offer gave the chosen codec.
            int pt = answer ? payload : payloadOf(c);
            m.append(' ').append(pt);
            a.append(rtpmap(pt, c, answer ? g7221Bitrate : g7221BitrateSetting()));
        }
        // Every offer has telephone-event; an answer has it only when the peer offered it.
        if (!answer || peerDtmf) {
            m.append(' ').append(dtmfPt);
            a.append("a=rtpmap:").append(dtmfPt).append(" telephone-event/").append(clock).append("\r\na=fmtp:").append(dtmfPt).append(" 0-15\r\n");
        }
        String audio = m + "\r\n" + a + "a=ptime:20\r\na=" + direction(answer ? offeredDir : null) + "\r\n" + sdpLines(sdpMediaField);
        // an answer has an audio stream for each one offered (a recording session's two), all on our one socket
        long streams = answer ? Pattern.compile("(?m)^m=audio").matcher(remoteSdp).results().count() : 1;
        // The o= version rises with each SDP we make.
        return "v=0\r\no=- " + sdpId + " " + (sdpVersion++) + " IN IP4 " + ip + "\r\ns=QuariVia\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + sdpLines(sdpSessionField) + audio.repeat((int) Math.max(1, streams)) + videoSdp(answer);
    }

    /**
     * Takes the peer's SDP (an offer, or the answer to ours): its RTP address, the codec (of an
     * offer the first of ours that it has, of an answer its first that we have; G.722.1 opens the
     * call's coder and decoder), its telephone-event type (the one at the codec's clock rate, else
     * any); an offer's direction sets remoteHold; its
     * video stream (applyVideo). Returns false when no codec fits.
     */
    boolean applySdp(String sdp, boolean offer) {
        remoteSdp = sdp;
        String host = "", dir = "sendrecv";
        int port = -1;
        boolean audioSection = false;
        Map<Integer, Integer> events = new HashMap<>();
        List<String> pts = new ArrayList<>();
        Map<String, String> maps = new HashMap<>(), fmtps = new HashMap<>();
        for (String l : sdp.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                // Only the first m=audio section is used. Lines before it (the session part) also
                // give the address and direction.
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
            } else if (audioSection && l.toLowerCase(Locale.ROOT).matches("a=rtpmap:\\d+ telephone-event/\\d+.*")) {
                String[] e = l.substring(9).split("[ /]");
                // telephone-event types are kept per clock rate, the first for each rate.
                events.putIfAbsent(PhoneCore.parseIntOr(e[2], 8000), PhoneCore.parseIntOr(e[0], -1));
            } else if (audioSection && l.matches("a=(rtpmap|fmtp):\\d+ .*")) {
                (l.startsWith("a=r") ? maps : fmtps).put(l.substring(l.indexOf(':') + 1, l.indexOf(' ')), l.substring(l.indexOf(' ') + 1).trim());
            }
        }
        List<String> ours = codecOrder();
        String[] pick = port < 0 ? null : chooseCodec(pts, maps, fmtps, ours, offer);
        // When the G.722.1 coder cannot be made, the codec is chosen again without it.
        if (pick != null && pick[0].equals(G722_1) && !openG7221(Integer.parseInt(pick[2]))) {
            ours.remove(G722_1);
            pick = chooseCodec(pts, maps, fmtps, ours, offer);
        }
        if (pick == null)
            return false;
        int chosen = Integer.parseInt(pick[1]), clock = pick[0].equals(G722_1) ? 16000 : 8000;
        // The telephone-event at the codec's clock is preferred, then any offered one, else none
        // (-1).
        int dtmf = events.getOrDefault(clock, events.isEmpty() ? -1 : events.values().iterator().next());
        InetAddress addr = null;
        try {
            if (!host.isEmpty() && !host.equals("0.0.0.0"))
                addr = InetAddress.getByName(host);
        } catch (IOException e) {
            userAgent.log(2, "WARNING,line " + line + " RTP address " + host + ": " + e.getMessage());
        }
        // All RTP parameters change together under rtpLock, so sendFrame never sees old and new
        // mixed.
        synchronized (rtpLock) {
            remoteAddr = addr;
            remotePort = port;
            payload = chosen;
            codecName = pick[0];
            rate = clock;
            peerDtmf = dtmf >= 0;
            if (dtmf >= 0)
                dtmfPt = dtmf;
        }
        if (offer) {
            offeredDir = dir;
            remoteHold = addr == null || dir.equals("sendonly") || dir.equals("inactive");
        }
        userAgent.log(4, "EVENT,line " + line + " codec " + pick[0] + " payload " + chosen + (pick[0].equals(G722_1) ? " bitrate " + pick[2] : ""));
        applyVideo(sdp, offer);
        return true;
    }

    /**
     * The codec of the peer's audio list (pts, with their rtpmap and fmtp values): for an offer the
     * first of ours (in our order) that it has, a G.722.1 of our bit rate before another; for an
     * answer its first that is ours. {name, payload type, G.722.1 bit rate}, or null when none fits.
     */
    String[] chooseCodec(List<String> pts, Map<String, String> maps, Map<String, String> fmtps, List<String> ours, boolean offer) {
        int want = g7221BitrateSetting();
        String[] best = null;
        // For an answer the outer loop runs once ("" is not used), and the peer's order decides.
        for (String c : offer ? ours : Arrays.asList("")) {
            for (String p : pts) {
                String n = codecOf(p, maps.get(p));
                if (n == null || !(offer ? n.equals(c) : ours.contains(n)))
                    continue;
                Matcher b = Pattern.compile("bitrate=(\\d+)").matcher(fmtps.getOrDefault(p, ""));
                // Without a bitrate fmtp, our own bit rate is assumed.
                int bitrate = b.find() ? PhoneCore.parseIntOr(b.group(1), 0) : want;
                if (n.equals(G722_1) && bitrate != 24000 && bitrate != 32000)
                    continue;
                // The first fitting entry is kept as a fallback. For an offer, a G.722.1 at
                // another bit rate waits in case one at ours follows.
                if (best == null)
                    best = new String[] { n, p, PhoneCore.intToStr(bitrate) };
                if (!offer || !n.equals(G722_1) || bitrate == want)
                    return new String[] { n, p, PhoneCore.intToStr(bitrate) };
            }
            if (best != null)
                return best;
        }
        return null;
    }

    /** Which of our codecs a payload type of the peer's SDP is (its rtpmap value, or null): static 0 and 8, G7221/16000. */
    static String codecOf(String pt, String rtpmap) {
        String m = rtpmap == null ? "" : rtpmap.toUpperCase(Locale.ROOT).replace(" ", "");
        // The static types 0 and 8 need no rtpmap.
        if (m.startsWith("PCMU/8000") || (m.isEmpty() && pt.equals("0")))
            return PCMU;
        if (m.startsWith("PCMA/8000") || (m.isEmpty() && pt.equals("8")))
            return PCMA;
        return m.startsWith("G7221/16000") ? G722_1 : null;
    }

    /**
     * The call's G.722.1 encoder and decoder at that bit rate: made once a call (again only for
     * another bit rate), destroyed when the media ends. False when they cannot be made.
     */
    boolean openG7221(int bitrate) {
        synchronized (rtpLock) {
            // For the same bit rate the existing pair is kept.
            if (encoder != null && g7221Bitrate == bitrate)
                return true;
            closeG7221();
            G7221Codec e = new G7221Codec(core), d = new G7221Codec(core);
            if (!e.initCodec(1, bitrate, 16000) || !d.initCodec(0, bitrate, 16000)) {
                e.destroy();
                d.destroy();
                userAgent.log(2, "WARNING,line " + line + " G.722.1 codec cannot be made");
                return false;
            }
            encoder = e;
            decoder = d;
            g7221Bitrate = bitrate;
            return true;
        }
    }

    void closeG7221() {
        synchronized (rtpLock) {
            if (encoder != null)
                encoder.destroy();
            G7221Codec d = decoder;
            if (d != null)
                synchronized (d) {
                    d.destroy();
                }
            encoder = decoder = null;
        }
    }

    // ---------------------------------------------------------------- RTP

    /** Binds the RTP socket (from the rtpport setting up, else any port) and starts its thread. */
    boolean openMedia() {
        if (rtp != null)
            return true;
        try {
            // From rtpport up, only even ports are tried, at most 100 of them; after that any free
            // port is taken.
            for (int i = 0; core.rtpPort > 0 && i < 100 && rtp == null; i++) {
                try {
                    rtp = new DatagramSocket(core.rtpPort + 2 * i);
                } catch (IOException e) {
                    // taken: the next even port
                }
            }
            if (rtp == null)
                rtp = new DatagramSocket(0);
            // The 10 ms receive timeout wakes the loop often enough to pace 20 ms frames when no
            // RTP comes.
            rtp.setSoTimeout(10);
            Thread t = new Thread(this::mediaLoop, "Rtp" + line);
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable e) {
            core.logException(2, "Endpoint open media", e);
            userAgent.emit("RTPE", line, 2, "RTP port: " + e.getMessage());
            return false;
        }
    }

    /** The media runs; with the voicerecording setting every call is recorded from here. */
    void startMedia() {
        mediaOn = true;
        if (core.voiceRecording > 0 && recorder == null)
            startRecording("", false);
    }

    /** The media ends: the recording stops (and uploads), plays end, video and conference too. */
    void stopMedia() {
        mediaOn = false;
        // Closing the socket ends mediaLoop, which then stops the sound device.
        if (rtp != null)
            rtp.close();
        closeG7221();
        stopRecording(false);
        stopPlayers();
        closeVideo();
        conference = false;
    }

    /**
     * The line's media thread: starts the audio at the codec's rate when the media does (again when
     * the rate changes), receives RTP, and paces silence (and DTMF) while no captured frames come;
     * stops the audio at the end.
     */
    void mediaLoop() {
        // The loop runs until this socket is closed, which stopMedia does.
        DatagramSocket s = rtp;
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        AudioContext ctx = null;
        try {
            while (!s.isClosed()) {
                try {
                    // The sound device opens at the codec's rate once the media is on. It is
                    // replaced when an SDP changes the rate, and the new context keeps the old
                    // one's volumes and mute.
                    if (mediaOn && (ctx == null || ctx.rate != rate)) {
                        AudioContext old = ctx;
                        ctx = new AudioContext(core, this, rate);
                        ctx.setMuted(muted);
                        if (old != null) {
                            old.stop();
                            ctx.setVolumeIn(old.volumeIn);
                            ctx.setVolumeOut(old.volumeOut);
                        }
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
                    // The media timeout counts only while speaking. In every other state lastRx is
                    // held at now, so hold or ringing never trips it.
                    if (state != SPEAKING || core.mediaTimeout < 1) {
                        lastRx = now;
                    } else if (now - lastRx > core.mediaTimeout * 1000) {
                        // no RTP for mediatimeout seconds: RTPT, and the call ends unless mediatimeoutnotify asks only for that
                        userAgent.emit("RTPT", line, (now - lastRx) / 1000);
                        lastRx = now;
                        if (core.mediaTimeoutNotify < 1)
                            userAgent.hangup(line);
                    }
                    // When no captured frame has come for 60 ms, silence frames are paced from
                    // here, one per 20 ms, so RTP and queued DTMF keep flowing without a sound
                    // device.
                    if (mediaOn && now - lastCapture >= 60) {
                        // A stall of more than 100 ms restarts the pacing clock instead of sending
                        // a burst of catch-up frames.
                        if (now - nextPace > 100)
                            nextPace = now;
                        for (; now >= nextPace; nextPace += 20)
                            sendFrame(null, 0, rate / 25);
                    }
                } catch (Throwable e) {
                    // one bad packet (or step) is logged; the media goes on until the socket closes
                    if (!s.isClosed())
                        core.logException(3, "Endpoint media", e);
                }
            }
        } finally {
            audio = null;
            if (ctx != null)
                ctx.stop();
            userAgent.log(4, "EVENT,line " + line + " media stopped, rtp packets in " + rxPackets + " out " + txPackets);
        }
    }

    /**
     * A captured 20 ms frame (16-bit little-endian PCM, mono) to send; at the call's rate, else
     * (the audio still opening at the codec's new rate) resampled to it.
     */
    public void sendAudio(byte[] pcm, int off, int len) {
        // While captured frames keep coming, the media loop's silence pacing stays off.
        lastCapture = PhoneCore.now();
        int r = rate;
        // A frame whose length is not 20 ms at the call's rate was captured at another rate, and
        // len*25 gives that rate. For example, 320 bytes in a 16 kHz call is 8000 Hz audio and
        // becomes 640 bytes.
        if (len != r / 25) {
            pcm = AudioContext.resample(pcm, off, len, len * 25, r);
            off = 0;
            len = pcm.length;
        }
        // Muting sends null into the mixing step, so plays and the conference still reach the
        // peer.
        sendFrame(muted ? null : pcm, off, len);
    }

    /**
     * Sends one 20 ms frame at the call's rate (null: silence), after the mixing step, as G.711 or
     * G.722.1, or a pending DTMF event packet in its place.
     */
    void sendFrame(byte[] mic, int micOff, int len) {
        // Mixing (under mixLock) is done before rtpLock is taken. The frame is mixed and recorded
        // even when no packet goes out below.
        byte[] pcm = compose(mic, micOff, len);
        int off = 0;
        synchronized (rtpLock) {
            DatagramSocket s = rtp;
            if (!mediaOn || s == null || s.isClosed() || remoteAddr == null || remotePort <= 0)
                return;
            int samples = len / 2, h = headerLength();
            // On hold from either side the frame is still mixed and recorded, but no packet is
            // sent.
            if (localHold || remoteHold) {
                // nothing is sent, but the clock runs on; the first packet after the hold is marked
                ts = (ts + samples) & 0xffffffffL;
                marker = true;
                return;
            }
            byte[] pkt;
            // A running event replaces this frame's audio. A queued digit does too, once the gap
            // after the previous digit has passed.
            if (dtmfEvent >= 0 || (!dtmfQueue.isEmpty() && dtmfGap <= 0)) {
                pkt = dtmfPacket(samples);
            } else if (codecName.equals(G722_1)) {
                if (dtmfGap > 0)
                    dtmfGap--;
                byte[] enc = new byte[samples];
                // The encoder takes only a full 20 ms frame at 16 kHz (640 bytes). Any other
                // length, or no encoder, sends nothing for this frame while the timestamp still
                // advances.
                int n = encoder == null || len != 640 ? 0 : encoder.encode(pcm == null ? new byte[len] : pcm, len, enc);
                pkt = n > 0 ? new byte[h + n] : null;
                if (pkt != null) {
                    System.arraycopy(enc, 0, pkt, h, n);
                    header(pkt, payload, ts, marker);
                    marker = false;
                }
            } else {
                if (dtmfGap > 0)
                    dtmfGap--;
                pkt = new byte[h + samples];
                if (pcm == null)
                    Arrays.fill(pkt, h, pkt.length, payload == 8 ? (byte) 0xD5 : (byte) 0xFF);
                else if (payload == 8)
                    G711Codec.encodeBuffer(pcm, off, pkt, h, samples, false);
                else
                    G711Codec.ulawEncodeBuffer(pcm, off, pkt, h, samples, false);
                header(pkt, payload, ts, marker);
                marker = false;
            }
            // The timestamp advances for every frame, sent or not: 160 at 8 kHz, 320 at 16 kHz,
            // kept to 32 bits.
            ts = (ts + samples) & 0xffffffffL;
            if (pkt == null)
                return;
            try {
                s.send(new DatagramPacket(pkt, pkt.length, remoteAddr, remotePort));
                txPackets++;
            } catch (IOException e) {
                // A send error is logged only when the sent count is a multiple of 250, so an
                // unreachable peer does not flood the log.
                if (txPackets % 250 == 0)
                    userAgent.log(3, "EVENT,line " + line + " rtp send: " + e.getMessage());
            }
        }
    }

    /**
     * The next RFC 2833 packet: the event grows by a frame a packet (its timestamp and duration in
     * the call's clock, as our telephone-event offers it); its end is sent three times.
     */
    byte[] dtmfPacket(int samples) {
        boolean first = dtmfEvent < 0;
        if (first) {
            dtmfEvent = EVENTS.indexOf(dtmfQueue.poll());
            dtmfTs = ts;
            dtmfDur = 0;
            dtmfEnds = 0;
        }
        // The event duration is in timestamp units. 160 ms is 1280 at 8 kHz and 2560 at 16 kHz,
        // capped at 65535 by the 16-bit duration field.
        int total = Math.min(dtmfMillis() * (rate / 1000), 0xffff);
        // Once the end packets begin, the duration stays fixed, so the three end packets are
        // identical.
        if (dtmfEnds == 0)
            dtmfDur = Math.min(dtmfDur + samples, total);
        boolean end = dtmfDur >= total;
        int h = headerLength();
        byte[] p = new byte[h + 4];
        // Every packet of one event keeps the event's start timestamp; only the first one carries
        // the marker.
        header(p, dtmfPt, dtmfTs, first);
        p[h] = (byte) dtmfEvent;
        // The E bit (0x80) marks the end; the low six bits hold the volume, here 10.
        p[h + 1] = (byte) ((end ? 0x80 : 0) | 10);
        p[h + 2] = (byte) (dtmfDur >> 8);
        p[h + 3] = (byte) dtmfDur;
        // After the third end packet the event is over, and three audio frames pass before the
        // next queued digit starts.
        if (end && ++dtmfEnds >= 3) {
            dtmfEvent = -1;
            dtmfGap = 3;
        }
        return p;
    }

    /** The header of our next audio packet (the audio sequence number and SSRC). */
    void header(byte[] p, int pt, long time, boolean mark) {
        rtpHeader(p, pt, seq, time, ssrc, mark);
        seq = (seq + 1) & 0xffff;
    }

    /** The length of our RTP header: 12 bytes, and the header extension when there is one. */
    int headerLength() {
        byte[] x = extData;
        // The extension data is padded to whole words: 5 bytes of data give 16 + 8 = 24.
        return x == null ? 12 : 16 + (x.length + 3) / 4 * 4;
    }

    /** Writes an RTP header into p, with the X bit and the header extension when there is one. */
    void rtpHeader(byte[] p, int pt, int sq, long time, int src, boolean mark) {
        byte[] x = extData;
        // 0x80 is version 2; 0x90 adds the X bit.
        p[0] = (byte) (x == null ? 0x80 : 0x90);
        p[1] = (byte) ((mark ? 0x80 : 0) | pt);
        p[2] = (byte) (sq >> 8);
        p[3] = (byte) sq;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (time >> (24 - 8 * i));
            p[8 + i] = (byte) (src >> (24 - 8 * i));
        }
        if (x != null) {
            int words = (x.length + 3) / 4;
            p[12] = (byte) (extProfile >> 8);
            p[13] = (byte) extProfile;
            p[14] = (byte) (words >> 8);
            p[15] = (byte) words;
            System.arraycopy(x, 0, p, 16, x.length);
            Arrays.fill(p, 16 + x.length, 16 + 4 * words, (byte) 0);
        }
    }

    /**
     * Where the payload of an RTP packet starts (after CSRCs and header extension), or -1 when it
     * is none; its length is payloadLength.
     */
    static int payloadStart(byte[] data, int len) {
        // The top two bits must give version 2; anything else is not RTP.
        if (len < 12 || (data[0] & 0xC0) != 0x80)
            return -1;
        // Each CSRC adds 4 bytes. The extension's length field counts 32-bit words after its own
        // 4-byte header.
        int hl = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && len >= hl + 4)
            hl += 4 + 4 * (((data[hl + 2] & 0xff) << 8) | (data[hl + 3] & 0xff));
        // A negative payload length means the header or padding runs past the packet, so the
        // packet is refused.
        return payloadLength(data, len, hl) < 0 ? -1 : hl;
    }

    static int payloadLength(byte[] data, int len, int hl) {
        // With the P bit (0x20) set, the last byte holds the number of padding bytes to drop.
        return len - hl - ((data[0] & 0x20) != 0 ? data[len - 1] & 0xff : 0);
    }

    static int be16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    static long be32(byte[] b, int i) {
        return ((b[i] & 0xffL) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    /**
     * An RTP packet for this line (from its socket, or from a tunnel): counted for rtpStat, G.711
     * and the call's G.722.1 are decoded and played, recorded, given to the other conference
     * lines; a telephone event is reported once as DTMF. fromAddr is the sender's address; rtcp
     * marks an RTCP packet (not used). Returns false when it is no RTP of ours.
     */
    public boolean receive(String fromHost, int fromPort, byte[] data, int len, int localPort, InetAddress fromAddr, boolean rtcp) {
        if (rtcp || len < 12 || (data[0] & 0xC0) != 0x80)
            return false;
        int pt = data[1] & 0x7F;
        // Payload types 72..76 are RTCP packets on the same port (types 200..204 with the top bit
        // read as the marker). They are not counted.
        if (pt >= 72 && pt <= 76)
            return false;
        int hl = payloadStart(data, len);
        if (hl < 0)
            return false;
        int plen = payloadLength(data, len, hl);
        rxPackets++;
        lastRx = PhoneCore.now();
        if ((data[0] & 0x10) != 0 && core.rtpExtraHeaderNotify > 0)
            headerExtension(data, 12 + 4 * (data[0] & 0x0F), hl);
        G7221Codec dec = decoder;
        // The decoder is read once, since closeG7221 can clear the field meanwhile. The G.722.1
        // path also needs the negotiated payload type.
        boolean wide = dec != null && pt == payload && codecName.equals(G722_1);
        // The clock for jitter is 8000 for G.711, 16000 for this call's G.722.1, and 0 (no jitter)
        // for anything else.
        rxStats.update((int) be32(data, 8), be16(data, 2), be32(data, 4), pt == 0 || pt == 8 ? 8000 : wide ? 16000 : 0, System.nanoTime());
        if (pt == dtmfPt) {
            long t = be32(data, 4);
            // All packets of one event share a timestamp, so each event is reported once, on its
            // first packet. Codes over 15 are no digit.
            if (plen >= 4 && t != lastDtmfRx && (data[hl] & 0xff) < 16) {
                lastDtmfRx = t;
                userAgent.emit("DTMF", line, EVENTS.charAt(data[hl] & 0xff));
            }
            return true;
        }
        // Packets arriving before the media is on are counted but not decoded.
        if (mediaOn && wide) {
            // A G.722.1 frame is bitrate/400 bytes (60 at 24000, 80 at 32000) and decodes to 640
            // bytes, 20 ms at 16 kHz. A 120-byte payload at 24000 therefore gets room for two
            // frames.
            byte[] pcm = new byte[640 * Math.max(1, plen / Math.max(1, g7221Bitrate / 400))];
            int n;
            // closeG7221 destroys the decoder under this same lock, so a decode in progress
            // finishes first.
            synchronized (dec) {
                n = dec.decode(Arrays.copyOfRange(data, hl, hl + plen), plen, pcm);
            }
            if (n > 0)
                received(Arrays.copyOf(pcm, n), 16000);
        } else if (mediaOn && (pt == 0 || pt == 8)) {
            byte[] pcm = new byte[plen * 2];
            if (pt == 8)
                G711Codec.decodeBuffer(data, hl, pcm, 0, plen, false);
            else
                G711Codec.ulawDecodeBuffer(data, hl, pcm, 0, plen, false);
            received(pcm, 8000);
        }
        return true;
    }

    // ---------------------------------------------------------------- media features

    /** Speech: a frame whose RMS level is over this (about -38 dBFS) within the last VAD_HOLD ms. */
    static final int VAD_LEVEL = 400, VAD_HOLD = 200;
    /** What Player.next gives after the last frame. */
    static final byte[] END = new byte[0];

    /**
     * A received, decoded frame at pcmRate: played (at the audio's rate), recorded, and handed to
     * the other conference lines (both at 8 kHz).
     */
    void received(byte[] pcm, int pcmRate) {
        AudioContext ctx = audio;
        if (ctx != null) {
            // Playback is at the sound device's rate, which can still be the old one just after a
            // codec change.
            byte[] p = AudioContext.resample(pcm, 0, pcm.length, pcmRate, ctx.rate);
            ctx.play(p, 0, p.length);
        }
        if (loud(pcm, 0, pcm.length))
            remoteSpeechAt = PhoneCore.now();
        // From here on all audio is 8 kHz: the recording, the SRS leg and the conference.
        pcm = AudioContext.resample(pcm, 0, pcm.length, pcmRate, 8000);
        Recorder r = recorder;
        if (r != null)
            r.rx.add(pcm, 0, pcm.length);
        SrsLeg srsLeg = srs;
        if (srsLeg != null)
            srsLeg.forward(true, pcm, pcm.length, 8000);
        // Each other conference line gets its own copy and mixes it into what it sends.
        if (conference)
            for (Endpoint ep : userAgent.lines)
                if (ep != null && ep != this && ep.conference)
                    ep.conferenceInput(this).add(pcm, 0, pcm.length);
    }

    PcmFifo conferenceInput(Endpoint from) {
        synchronized (confIn) {
            // One fifo per sending line, made on first use; 3200 bytes is 200 ms at 8 kHz.
            return confIn.computeIfAbsent(from, k -> new PcmFifo(3200));
        }
    }

    /**
     * The mixing step of each 20 ms frame we send, at the frame's rate: our microphone (null:
     * silence), what plays to the peer, and in the conference what the other conference lines
     * received (the 8 kHz ones resampled); what plays locally goes to our AudioContext. The result
     * (null: silence) is recorded, at 8 kHz, with the received audio.
     */
    byte[] compose(byte[] mic, int off, int len) {
        synchronized (mixLock) {
            // fr is the frame's sample rate: 320 bytes * 25 = 8000, and 640 * 25 = 16000.
            int fr = len * 25;
            int[] sum = new int[len / 2];
            boolean any = mic != null;
            if (mic != null) {
                if (loud(mic, off, len))
                    localSpeechAt = PhoneCore.now();
                AudioContext.addInto(sum, mic, off, len);
            }
            // The players are copied out, so next and endPlayer run without holding the players
            // lock.
            Player[] ps;
            synchronized (players) {
                ps = players.toArray(new Player[0]);
            }
            for (Player p : ps) {
                byte[] f = p.next();
                if (f == END) {
                    endPlayer(p);
                } else if (f != null) {
                    if (p.toPeer) {
                        // Plays are 8 kHz; they are resampled to the frame's rate and cut to the
                        // frame's length.
                        byte[] g = AudioContext.resample(f, 0, f.length, 8000, fr);
                        AudioContext.addInto(sum, g, 0, Math.min(len, g.length));
                        any = true;
                    }
                    AudioContext ctx = audio;
                    if (p.local && ctx != null)
                        ctx.mixLocal(AudioContext.resample(f, 0, f.length, 8000, ctx.rate));
                }
            }
            if (conference) {
                List<PcmFifo> in;
                synchronized (confIn) {
                    // Lines that left the conference are dropped together with their buffered
                    // audio.
                    confIn.keySet().removeIf(ep -> !ep.conference);
                    in = new ArrayList<>(confIn.values());
                }
                // The conference is mixed at 8 kHz and then resampled. In a 16 kHz call, 320
                // samples need 160 at 8 kHz.
                int[] c8 = new int[sum.length * 8000 / fr];
                boolean heard = false;
                for (PcmFifo f : in)
                    heard |= f.mixInto(c8);
                int[] c = AudioContext.resample(c8, 8000, fr);
                for (int i = 0; heard && i < Math.min(c.length, sum.length); i++)
                    sum[i] += c[i];
                any |= heard;
            }
            // When nothing was heard the result stays null, which sendFrame sends as silence
            // codes.
            byte[] out = any ? AudioContext.clip(sum) : null;
            Recorder r = recorder;
            if (r != null)
                r.write(out == null ? null : AudioContext.resample(out, 0, out.length, fr, 8000), len * 8000 / fr);
            SrsLeg srsLeg = srs;
            if (srsLeg != null)
                srsLeg.forward(false, out, len, fr);
            return out;
        }
    }

    /** True when the frame's RMS level is over VAD_LEVEL. */
    static boolean loud(byte[] pcm, int off, int len) {
        long e = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            // Samples are little-endian, so the high byte is at the odd index.
            int v = G711Codec.joinBytes(pcm[off + 2 * i + 1], pcm[off + 2 * i]);
            e += (long) v * v;
        }
        // The mean square is compared to 400 squared; a steady amplitude of 500 counts as loud. An
        // empty frame is never loud.
        return n > 0 && e / n > VAD_LEVEL * VAD_LEVEL;
    }

    /** {local speech, remote speech}: a loud frame sent or received within the last VAD_HOLD ms. */
    public boolean[] vad() {
        long now = PhoneCore.now();
        return new boolean[] { now - localSpeechAt < VAD_HOLD, now - remoteSpeechAt < VAD_HOLD };
    }

    /** {packets sent, packets received, packets lost (sequence gaps), jitter in ms (RFC 3550)}. */
    public int[] rtpStat() {
        return new int[] { (int) txPackets, (int) rxPackets, (int) rxStats.lost(), (int) Math.round(rxStats.jitterMs()) };
    }

    /**
     * Records the line's audio, both directions mixed, into an 8 kHz 16-bit mono WAV: file, or
     * with none a name from voicerecfilenameprefix, the time, the line and the peer; a relative
     * name goes into the work dir. A recording already running is stopped first. VREC 1 (or 4).
     */
    public boolean startRecording(String file) {
        return startRecording(file, true);
    }

    boolean startRecording(String file, boolean manual) {
        if (rtp == null || state >= FINISHED)
            return false;
        String name = file == null ? "" : file.trim();
        if (name.isEmpty())
            name = (core.voiceRecFilenamePrefix.isEmpty() ? "rec_" : core.voiceRecFilenamePrefix) + PhoneCore.formatDateTime() + "_" + line
                    + (peer.isEmpty() ? "" : "_" + peer.replaceAll("[^A-Za-z0-9._+-]", "_")) + ".wav";
        File f = new File(name);
        if (!f.isAbsolute())
            f = new File(core.workDir.isEmpty() ? "." : core.workDir, name);
        // A running recording is stopped, and uploaded, before the new file opens.
        stopRecording(manual);
        String origin = manual ? "USER" : "AUTO";
        try {
            recorder = new Recorder(f.getPath());
        } catch (IOException e) {
            core.logException(2, "Endpoint recording " + f, e);
            userAgent.emit("VREC", line, 4, 1, f.getPath(), "cannot write: " + e.getMessage(), origin);
            return false;
        }
        recordFile = f.getPath();
        userAgent.emit("VREC", line, 1, 1, recordFile, "recording started", origin);
        core.log(3, "EVENT,line " + line + " recording to " + recordFile);
        return true;
    }

    /** Stops the recording: the WAV is closed (VREC 2), then uploaded as the settings say. */
    public void stopRecording() {
        stopRecording(true);
    }

    void stopRecording(boolean manual) {
        Recorder r;
        // compose writes under mixLock, so once the field is cleared here no frame is still being
        // written when close runs.
        synchronized (mixLock) {
            r = recorder;
            recorder = null;
        }
        if (r == null)
            return;
        r.close();
        userAgent.emit("VREC", line, 2, 1, r.file, "recording stopped", manual ? "USER" : "AUTO");
        core.log(3, "EVENT,line " + line + " recording stopped: " + r.file + " (" + r.bytes + " bytes)");
        uploadRecording(r.file, manual);
    }

    /**
     * Uploads a finished recording as the settings say, one upload after the other: to
     * voicerecftp_addr (FtpUploadThread, which reads it as defaultName) and to voicerechttp_addr
     * (HttpUploader, as serverUrl). They report VREC 3 or 4. The local file goes once uploaded
     * unless keeprecfiles is set; with uploadretry a failed FTP upload stays in the upload queue.
     */
    void uploadRecording(String file, boolean manual) {
        String ftp = core.voiceRecFtpAddr, http = core.voiceRecHttpAddr;
        if (ftp.isEmpty() && http.isEmpty())
            return;
        int mode = core.keepRecFiles > 0 ? 3 : 2;
        String name = new File(file).getName();
        List<Thread> uploads = new ArrayList<>();
        if (!ftp.isEmpty()) {
            core.defaultName = ftp;
            // When an HTTP upload follows, the FTP upload keeps the file (mode 3), so the HTTP one
            // can still read it.
            uploads.add(new FtpUploadThread(file, name, core, http.isEmpty() ? mode : 3, manual, core.uploadRetry < 1));
        }
        if (!http.isEmpty()) {
            core.serverUrl = http;
            uploads.add(new HttpUploader(file, name, core, mode, false));
        }
        // run is called, not start, so the uploads go one after the other on this one thread.
        Thread t = new Thread(() -> uploads.forEach(Thread::run), "VoiceRecUpload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Plays a WAV file (8 kHz 16-bit mono PCM) into the call (toPeer) and/or to our speaker
     * (local); PLAYREADY,line,file follows its end. False when the line has no media or the file
     * cannot be read as such.
     */
    public boolean playFile(String file, boolean toPeer, boolean local) {
        if (file == null || file.trim().isEmpty())
            return false;
        File f = AudioDevice.soundFile(core, file);
        InputStream in = null;
        try {
            in = AudioDevice.pcmStream(new FileInputStream(f));
            return startPlayer(in, false, file, toPeer, local);
        } catch (Throwable e) {
            core.logException(2, "Endpoint play " + f, e);
            AudioDevice.closeQuietly(in);
            return false;
        }
    }

    /** Plays len bytes of PCM (8 kHz 16-bit little-endian mono) as playFile does. */
    public boolean playPcm(byte[] data, int len, boolean toPeer, boolean local) {
        if (data == null || len < 0)
            return false;
        // The data is copied so the caller may reuse its buffer; a len beyond the array is cut to
        // its length.
        return startPlayer(new ByteArrayInputStream(Arrays.copyOf(data, Math.min(len, data.length))), false, "", toPeer, local);
    }

    /** Plays a stream (WAV, or raw PCM as playPcm takes it) until its end, as playFile does. */
    public boolean playStream(InputStream in, boolean toPeer, boolean local) {
        return in != null && startPlayer(in, true, "", toPeer, local);
    }

    boolean startPlayer(InputStream in, boolean parse, String name, boolean toPeer, boolean local) {
        // A refused play still closes the stream.
        if (!mediaOn || state >= FINISHED || (!toPeer && !local)) {
            AudioDevice.closeQuietly(in);
            return false;
        }
        Player p = new Player(in, parse, name, toPeer, local);
        synchronized (players) {
            players.add(p);
        }
        Thread t = new Thread(p, "Play" + line);
        t.setDaemon(true);
        t.start();
        core.log(4, "EVENT,line " + line + " playing " + (name.isEmpty() ? "a stream" : name) + (toPeer ? " to the peer" : "") + (local ? " locally" : ""));
        return true;
    }

    /** A play ended (or was cut by the call's end): PLAYREADY. */
    void endPlayer(Player p) {
        boolean was;
        synchronized (players) {
            // Only the call that removes the player emits PLAYREADY, so it comes once.
            was = players.remove(p);
        }
        p.stopped = true;
        if (was)
            userAgent.emit("PLAYREADY", line, p.name);
    }

    void stopPlayers() {
        Player[] ps;
        synchronized (players) {
            ps = players.toArray(new Player[0]);
        }
        for (Player p : ps)
            endPlayer(p);
    }

    /**
     * Joins (on) or leaves the local conference. Each conference line sends our microphone and what
     * the other conference lines receive (compose); each line plays its own peer, so we hear all.
     * A line we hold is taken back. False when the line is not in a call.
     */
    public boolean setConference(boolean on) {
        synchronized (userAgent) {
            if (on && (state < SPEAKING || state >= FINISHED))
                return false;
            // A line we hold is taken back before it joins.
            if (on && localHold)
                hold(false);
            conference = on;
            synchronized (confIn) {
                // Audio buffered from an earlier conference is dropped.
                confIn.clear();
            }
            core.log(3, "EVENT,line " + line + (on ? " joined" : " left") + " the conference");
            return true;
        }
    }

    // ---------------------------------------------------------------- video

    /** The video codec we offer: the first name of the prefvcodec (else vcodec) setting, else H264. */
    static String videoCodecName() {
        String c = PhoneCore.prefVideoCodec != null && !PhoneCore.prefVideoCodec.trim().isEmpty() ? PhoneCore.prefVideoCodec : PhoneCore.videoCodec;
        c = c == null ? "" : c.trim().split("[,;\\s]+")[0].toUpperCase(Locale.ROOT);
        return c.isEmpty() ? "H264" : c;
    }

    /** Our payload type of a video codec: its setting (h264_payload, vp8_payload, …), else 96. */
    int videoPayloadFor(String name) {
        int pt = name.equals("H264") ? core.h264Payload : name.equals("H265") ? core.h265Payload : name.startsWith("H263") ? core.h263Payload
                : name.equals("VP8") ? core.vp8Payload : name.equals("VP9") ? core.vp9Payload : name.equals("MP4V-ES") ? core.mpeg4Payload : 0;
        // Only payload types 1..127 are taken; anything else gives 96.
        return pt > 0 && pt < 128 ? pt : 96;
    }

    static boolean sends(String dir) {
        return dir.equals("sendrecv") || dir.equals("sendonly");
    }

    static boolean receives(String dir) {
        return dir.equals("sendrecv") || dir.equals("recvonly");
    }

    /** The direction of a video mode, for an answer also within the offer's; none received while we hold. */
    String videoDirection(int mode, String offered) {
        boolean send = mode == 1 || mode == 2, recv = (mode == 1 || mode == 3) && !localHold;
        if (offered != null) {
            // We send only if the peer receives, and receive only if it sends.
            send &= receives(offered);
            recv &= sends(offered);
        }
        return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
    }

    /**
     * Adds video to the call: a re-INVITE with an m=video line (videoCodecName) on a second RTP
     * socket; mode 1 sendrecv, 2 sendonly, 3 recvonly, 0 removes it (stopVideo). False when the
     * line is not in a call or a re-INVITE is running.
     */
    public boolean addVideo(int mode) {
        if (mode <= 0)
            return stopVideo();
        synchronized (userAgent) {
            if (state < SPEAKING || state >= FINISHED || reinviting || mode > 3 || !openVideo())
                return false;
            videoModeBefore = videoMode;
            videoMode = mode;
            if (!videoLine) {
                videoName = videoCodecName();
                videoPt = videoPayloadFor(videoName);
            }
            videoLine = true;
            videoChange = reinviting = true;
            sendInvite();
            return true;
        }
    }

    /** Removes the video stream: a re-INVITE with the m=video port 0; its socket closes with the answer. */
    public boolean stopVideo() {
        synchronized (userAgent) {
            if (state < SPEAKING || state >= FINISHED || reinviting || !videoLine || videoMode == 0)
                return false;
            videoModeBefore = videoMode;
            videoMode = 0;
            videoChange = reinviting = true;
            sendInvite();
            return true;
        }
    }

    /** Sends one video RTP payload (a packet of the negotiated codec, marker set) on the line. */
    public boolean sendVideo(byte[] data, int len) {
        DatagramSocket s = videoRtp;
        InetAddress a = videoAddr;
        int port = videoRemotePort;
        // Nothing is sent unless we send and the peer receives.
        if (s == null || a == null || port <= 0 || data == null || len < 0 || len > data.length || !sends(videoDir) || !receives(videoPeerDir))
            return false;
        synchronized (rtpLock) {
            int h = headerLength();
            byte[] pkt = new byte[h + len];
            // The video clock is 90 kHz, taken from elapsed ms: 40 ms later is 3600 ticks more.
            rtpHeader(pkt, videoPt, videoSeq, (videoTs0 + (System.nanoTime() - videoStart) / 1000000 * 90) & 0xffffffffL, videoSsrc, true);
            videoSeq = (videoSeq + 1) & 0xffff;
            System.arraycopy(data, 0, pkt, h, len);
            try {
                s.send(new DatagramPacket(pkt, pkt.length, a, port));
                videoTxPackets++;
                return true;
            } catch (IOException e) {
                userAgent.log(3, "EVENT,line " + line + " video send: " + e.getMessage());
                return false;
            }
        }
    }

    /** The m=video part of our SDP once the session has one: port 0 while video is off or refused. */
    String videoSdp(boolean answer) {
        if (!videoLine)
            return "";
        DatagramSocket s = videoRtp;
        // In an answer the stream is on only when the peer's m=video has a port.
        boolean on = s != null && videoMode > 0 && (!answer || videoRemotePort > 0);
        if (on && !answer)
            videoDir = videoDirection(videoMode, null);
        return "m=video " + (on ? s.getLocalPort() : 0) + " RTP/AVP " + videoPt + "\r\na=rtpmap:" + videoPt + " " + videoName + "/90000\r\n"
                + (on ? "a=" + videoDir + "\r\n" : "");
    }

    /**
     * The video part of the peer's SDP: its first m=video line's port, address, payload type (our
     * codec's, else its first) and direction. We take an offered stream as the settings allow
     * (we send unless video_suppresslocalrtp, we receive), answered by videoSdp; port 0 or no
     * m=video ends ours.
     */
    void applyVideo(String sdp, boolean offer) {
        String host = "", sessionHost = "", dir = null, sessionDir = "sendrecv";
        int port = -1;
        boolean media = false, video = false;
        List<String> pts = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        for (String l : sdp.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                media = true;
                // Only the first m=video is used.
                video = l.startsWith("m=video") && port < 0;
                if (video) {
                    String[] p = l.split("\\s+");
                    port = p.length > 1 ? PhoneCore.parseIntOr(p[1], 0) : 0;
                    if (p.length > 3)
                        pts.addAll(Arrays.asList(p).subList(3, p.length));
                }
            } else if (l.startsWith("c=") && (!media || video)) {
                if (media)
                    host = l.substring(l.lastIndexOf(' ') + 1);
                else
                    sessionHost = l.substring(l.lastIndexOf(' ') + 1);
            } else if (l.matches("a=(sendrecv|sendonly|recvonly|inactive)") && (!media || video)) {
                if (media)
                    dir = l.substring(2);
                else
                    sessionDir = l.substring(2);
            } else if (video && l.startsWith("a=rtpmap:") && l.indexOf(' ') > 9) {
                names.put(l.substring(9, l.indexOf(' ')), l.substring(l.indexOf(' ') + 1).split("/")[0].trim().toUpperCase(Locale.ROOT));
            }
        }
        String pt = null, want = offer && !videoLine ? videoCodecName() : videoName;
        // Our codec's payload type is preferred, else the peer's first one.
        for (String p : pts)
            if (want.equals(names.get(p)) && pt == null)
                pt = p;
        if (pt == null && !pts.isEmpty())
            pt = pts.get(0);
        // An answer does not add video we never offered.
        if (!offer && !videoLine)
            return;
        // Any m=video in an offer, port 0 too, puts an m=video line in our answers.
        if (offer)
            videoLine = port >= 0;
        if (port <= 0 || pt == null || (offer ? !openVideo() : videoRtp == null)) {
            if (!offer && videoMode > 0 && videoRemotePort <= 0)
                userAgent.emit("VIDEO", line, 2, "refused");
            videoMode = 0;
            closeVideo();
            return;
        }
        videoPt = PhoneCore.parseIntOr(pt, 96);
        videoName = names.getOrDefault(pt, want);
        dir = dir != null ? dir : sessionDir;
        if (offer) {
            if (videoMode == 0)
                videoMode = core.videoSuppressLocalRtp > 0 ? 3 : 1;
            videoDir = videoDirection(videoMode, dir);
        }
        host = host.isEmpty() ? sessionHost : host;
        try {
            videoAddr = host.isEmpty() || host.equals("0.0.0.0") ? null : InetAddress.getByName(host);
        } catch (IOException e) {
            videoAddr = null;
            userAgent.log(2, "WARNING,line " + line + " video address " + host + ": " + e.getMessage());
        }
        videoPeerDir = dir;
        // VIDEO 1 is sent only when the stream starts, not on each renegotiation.
        if (videoRemotePort <= 0)
            userAgent.emit("VIDEO", line, 1, videoName + " " + videoDir);
        videoRemotePort = port;
        incomingVideo = sends(dir) && receives(videoDir);
        core.log(3, "EVENT,line " + line + " video " + videoName + "/" + videoPt + " " + videoDir + " with " + host + ":" + port);
    }

    /** Binds the video RTP socket (from the video_port setting up, else any port) and starts its thread. */
    boolean openVideo() {
        if (videoRtp != null)
            return true;
        try {
            DatagramSocket s = null;
            for (int i = 0; core.videoPort > 0 && i < 100 && s == null; i++) {
                try {
                    s = new DatagramSocket(core.videoPort + 2 * i);
                } catch (IOException e) {
                    // taken: the next even port
                }
            }
            if (s == null)
                s = new DatagramSocket(0);
            DatagramSocket vs = s;
            videoRtp = vs;
            Thread t = new Thread(() -> videoLoop(vs), "RtpVideo" + line);
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable e) {
            core.logException(2, "Endpoint open video", e);
            return false;
        }
    }

    void closeVideo() {
        DatagramSocket s = videoRtp;
        // VIDEO 0 is sent only when a stream was running.
        if (videoRemotePort > 0)
            userAgent.emit("VIDEO", line, 0, "stopped");
        videoRtp = null;
        videoRemotePort = 0;
        incomingVideo = false;
        if (s != null)
            s.close();
    }

    /** The video socket's thread: keeps the payload of each video RTP packet received. */
    void videoLoop(DatagramSocket s) {
        // 65536 bytes holds any UDP datagram.
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!s.isClosed()) {
            try {
                p.setLength(buf.length);
                s.receive(p);
                int h = payloadStart(buf, p.getLength()), pt = buf[1] & 0x7F;
                if (h >= 0 && (pt < 72 || pt > 76)) {
                    lastVideoPayload = Arrays.copyOfRange(buf, h, h + payloadLength(buf, p.getLength(), h));
                    videoRxPackets++;
                }
            } catch (IOException e) {
                if (!s.isClosed())
                    core.logException(3, "Endpoint video", e);
            }
        }
    }

    // ---------------------------------------------------------------- header extension, UUI, SDP fields

    /**
     * An RTP header extension on each RTP packet of the line (RFC 3550 5.3.1: the X bit, the
     * 16-bit profile, the data padded to 32-bit words); null data removes it.
     */
    public void setRtpHeaderExtension(int profile, byte[] data) {
        synchronized (rtpLock) {
            extProfile = profile & 0xffff;
            extData = data == null ? null : data.clone();
        }
    }

    /**
     * ED-137 push-to-talk: the ED-137 header extension (profile 0x0167, one word) on each RTP
     * packet, PTT-type 1 (normal PTT on) or 0 (off) in its top 3 bits, then the squelch bit 0 and
     * the 6-bit PTT-id.
     */
    public void setPtt(boolean on, int pttId) {
        // PTT-type goes in bits 31..29 and the id in bits 27..22. On with id 5 gives 0x21400000.
        int w = (on ? 1 : 0) << 29 | (pttId & 0x3f) << 22;
        setRtpHeaderExtension(0x0167, new byte[] { (byte) (w >>> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w });
        core.log(4, "EVENT,line " + line + " ptt " + (on ? "on" : "off") + " id " + pttId);
    }

    /** With rtpextraheadernotify, a received RTP header extension is reported (RTPE 1, "profile:data" in hex) when it changes. */
    void headerExtension(byte[] data, int at, int end) {
        // at is where the extension header starts: the profile is its first 2 bytes, the data runs
        // from at+4 to end.
        String ext = String.format("%04x:", be16(data, at)) + java.util.HexFormat.of().formatHex(data, at + 4, end);
        if (!ext.equals(rxExtension))
            userAgent.emit("RTPE", line, 1, rxExtension = ext);
    }

    /** A User-to-User header on the line's next INVITE, answer or BYE (mode 0) or on all (mode 1); "" none. */
    public void setUui(String uui, int mode) {
        this.uui = uui == null ? "" : uui.trim();
        uuiMode = mode;
    }

    void addUui(UserAgent.Msg m) {
        String u = uui;
        if (u.isEmpty())
            return;
        m.set("User-to-User", u);
        // In mode 0 the value is sent once and then cleared.
        if (uuiMode == 0)
            uui = "";
    }

    /**
     * The value of the remote SDP's first line of that name: "m" gives what follows "m=", and
     * "a=ptime" what follows "a=ptime:"; "" when there is none.
     */
    public String getSdpField(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty())
            return "";
        // A bare name like "m" becomes "m=".
        if (n.indexOf('=') < 0)
            n += "=";
        for (String l : (remoteSdp.isEmpty() ? remoteOffer : remoteSdp).split("\r?\n")) {
            l = l.trim();
            if (!l.startsWith(n))
                continue;
            String v = l.substring(n.length());
            // "a=ptime" on "a=ptime:20" gives "20", and "m" gives the whole m= line after "m=". A
            // longer name such as "a=ptimex" does not match.
            if (n.endsWith("=") || n.endsWith(":") || v.isEmpty() || v.charAt(0) == ' ')
                return v.trim();
            if (v.charAt(0) == ':')
                return v.substring(1).trim();
        }
        return "";
    }

    /** An extra line (or CRLF-separated lines) of our SDP: mode 0 the session part, 1 the audio part; "" clears. */
    public void setSdpField(String field, int mode) {
        String f = field == null ? "" : field.trim();
        if (mode == 1)
            sdpMediaField = f;
        else
            sdpSessionField = f;
    }

    static String sdpLines(String lines) {
        StringBuilder sb = new StringBuilder();
        // Blank lines are dropped; each kept line ends in CRLF.
        for (String l : (lines == null ? "" : lines).split("\r?\n"))
            if (!l.trim().isEmpty())
                sb.append(l.trim()).append("\r\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers of the media features

    /** Audio waiting to be mixed on the send clock: 16-bit PCM bytes; beyond max the oldest go. */
    static class PcmFifo {
        final byte[] buf;
        int count;

        PcmFifo(int max) {
            buf = new byte[max];
        }

        synchronized void add(byte[] pcm, int off, int len) {
            // An odd byte count is cut to whole 16-bit samples.
            len &= ~1;
            // A chunk longer than the buffer keeps only its newest bytes.
            if (len > buf.length) {
                off += len - buf.length;
                len = buf.length;
            }
            // Room is made by dropping the oldest bytes, so at most max bytes wait. 3200 bytes is
            // 200 ms at 8 kHz.
            int drop = count + len - buf.length;
            if (drop > 0) {
                System.arraycopy(buf, drop, buf, 0, count - drop);
                count -= drop;
            }
            System.arraycopy(pcm, off, buf, count, len);
            count += len;
        }

        /** Adds the oldest samples (up to sum.length) into sum and takes them; false when empty. */
        synchronized boolean mixInto(int[] sum) {
            // With fewer samples waiting than sum holds, the rest of sum is left as it was; the
            // taken bytes are shifted out.
            int n = Math.min(sum.length, count / 2);
            AudioContext.addInto(sum, buf, 0, 2 * n);
            System.arraycopy(buf, 2 * n, buf, 0, count - 2 * n);
            count -= 2 * n;
            return n > 0;
        }
    }

    /** A recording: each frame we send mixed with the received audio due, as an 8 kHz 16-bit mono WAV. */
    class Recorder {
        final String file;
        final PcmFifo rx = new PcmFifo(3200);
        RandomAccessFile out;
        long bytes;

        Recorder(String file) throws IOException {
            this.file = file;
            out = new RandomAccessFile(file, "rw");
            // An existing file is cut to nothing. The header is written with size 0 now, and its
            // sizes are set on close.
            out.setLength(0);
            AudioDevice.writeWavHeader(out, 0);
        }

        /** Writes len bytes: the frame we sent (null: silence) plus the received audio. */
        synchronized void write(byte[] tx, int len) {
            if (out == null)
                return;
            // len is in bytes at 8 kHz. The sent frame and the received audio due are summed and
            // clipped, so the WAV holds both directions.
            int[] sum = new int[len / 2];
            if (tx != null)
                AudioContext.addInto(sum, tx, 0, len);
            rx.mixInto(sum);
            try {
                out.write(AudioContext.clip(sum));
                bytes += 2 * sum.length;
            } catch (IOException e) {
                core.logException(2, "Endpoint recording " + file, e);
                // After a write error the recording is closed, and later frames are dropped
                // because out is null.
                close();
            }
        }

        /** Fixes the WAV header's sizes and closes the file. */
        synchronized void close() {
            if (out == null)
                return;
            try {
                AudioDevice.writeWavHeader(out, bytes);
                out.close();
            } catch (IOException e) {
                core.logException(2, "Endpoint recording close " + file, e);
            }
            out = null;
        }
    }

    /**
     * A sound played on the line: its feeder thread reads it into 20 ms frames (the last one
     * filled with silence) for the mixing step, and closes it at its end.
     */
    class Player implements Runnable {
        final String name;
        final boolean parse, toPeer, local;
        /**
         * 25 frames let the feeder read up to 500 ms ahead of the mixing step.
         */
        final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(25);
        InputStream in;
        volatile boolean eof, stopped;

        Player(InputStream in, boolean parse, String name, boolean toPeer, boolean local) {
            this.in = in;
            this.parse = parse;
            this.name = name;
            this.toPeer = toPeer;
            this.local = local;
        }

        @Override
        public void run() {
            try {
                if (parse)
                    in = AudioDevice.pcmStream(in);
                while (!stopped) {
                    // A new array is made for each frame, since the queue keeps a reference to it.
                    byte[] f = new byte[AudioContext.frameBytes];
                    // readNBytes fills the frame unless the stream ends. A short last frame keeps
                    // its zero bytes, which are silence.
                    int n = in.readNBytes(f, 0, f.length);
                    // Waiting 100 ms at a time lets a stop end the feeder while the queue is full.
                    while (n > 0 && !stopped && !frames.offer(f, 100, TimeUnit.MILLISECONDS)) {
                        // the mixing step takes a frame each 20 ms
                    }
                    if (n < f.length)
                        break;
                }
            } catch (Throwable e) {
                if (!stopped)
                    core.logException(3, "Endpoint play " + name, e);
            } finally {
                eof = true;
                AudioDevice.closeQuietly(in);
            }
        }

        /** The next frame; null while none is ready (a slow stream), END after the last. */
        byte[] next() {
            byte[] f = frames.poll();
            // END comes only after the feeder has finished and every frame has been taken.
            return f != null ? f : eof && frames.isEmpty() ? END : null;
        }
    }

    /**
     * Receive statistics of the line's RTP (RFC 3550 A.1, A.3, A.8): the packets expected from
     * the extended highest sequence number, less those received, are lost; the interarrival jitter
     * is taken from the audio packets in their codec's clock and kept in ms. A new SSRC starts them again.
     */
    static class RxStats {
        boolean started, haveTransit;
        int ssrc, baseSeq, maxSeq, lastTransit, clock;
        long cycles, received;
        double jitter;

        /** A packet; clock: its audio codec's RTP clock rate, 0 no audio. */
        synchronized void update(int ssrc, int seq, long ts, int clock, long nanos) {
            // The first packet or a new SSRC resets every count.
            if (!started || ssrc != this.ssrc) {
                started = true;
                this.ssrc = ssrc;
                baseSeq = maxSeq = seq;
                cycles = received = 0;
                jitter = 0;
                haveTransit = false;
            } else {
                // The forward distance in 16 bits: 1..32767 means a newer packet. Anything else is
                // late or repeated and leaves maxSeq as is.
                int delta = (seq - maxSeq) & 0xffff;
                if (delta > 0 && delta < 0x8000) {
                    // A newer number below the old maximum has wrapped. For example, maxSeq 65534
                    // and seq 3 is 5 ahead and adds one cycle of 65536.
                    if (seq < maxSeq)
                        cycles += 65536;
                    maxSeq = seq;
                }
            }
            received++;
            if (clock > 0) {
                // Transit is the arrival time in clock ticks minus the RTP timestamp. Only the
                // difference between two packets is used, so the constant offset drops out.
                int transit = (int) (nanos / (1_000_000_000L / clock) - ts);
                if (haveTransit && clock == this.clock)
                    jitter += (Math.abs(transit - lastTransit) * 1000.0 / clock - jitter) / 16;
                lastTransit = transit;
                haveTransit = true;
                this.clock = clock;
            }
        }

        synchronized long lost() {
            // Lost is expected minus received: base 100, highest 109 and 8 received gives 2 lost.
            // Duplicates can push received past expected, hence the floor at 0.
            return started ? Math.max(0, cycles + maxSeq - baseSeq + 1 - received) : 0;
        }

        synchronized double jitterMs() {
            return jitter;
        }
    }
}
