/*
 * Drives calls between the SDK phone and the peer agent that SdkPeers sets up fresh for each test.
 * Each test acts through a SipPhone or UserAgent method, then polls with waitFor until the other
 * side shows the effect: a line state, an endpoint state, a notification or tone energy in a
 * recorded WAV file. Notifications are checked through got(), which scans a core's notifications
 * list under its lock for a prefix. Tests that need a third phone start it with
 * WindowTest.startPeer and stop it in a finally block, so a failed wait does not leave its agent
 * running into the next test.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.WindowTest.state;
import static quarivia.WindowTest.uri;
import static quarivia.WindowTest.waitFor;

import org.junit.jupiter.api.Test;

/**
 * S4–S7 and the blacklist of S10 between two phones: the SDK (SipPhone, user 1001) and a second
 * engine (UserAgent, user 1002) at the registrar of stubs/servers.sh.
 */
class SipPhoneCallTest extends SdkPeers {

    @Test
    void callIsAnsweredAndHungUpWithItsRecord() {
        // connect() returns only once both sides have reached SPEAKING, so the call is fully up
        // here.
        int line = connect();
        assertTrue(phone.hasCallInProgress());
        assertEquals(1, phone.getConnectedCallCount());
        assertTrue(phone.lineToCallId(line).length() > 0);
        // For a live call the call id maps back to the very same line, so lineToCallId and
        // callIdToLine are inverses.
        assertEquals(line, phone.callIdToLine(phone.lineToCallId(line)));
        assertTrue(phone.hangup(line));
        waitFor("the peer's line ends", () -> state(peer, 1) == 15 || state(peer, 1) <= 0);
        // The call record is reported to the SDK's own core as a notification starting with "CDR,"
        // after the hangup.
        waitFor("call record", () -> got(phone.common, "CDR,"));
        assertFalse(phone.isSpeaking());
    }

    @Test
    void rejectedCallEndsWithTheReason() {
        assertTrue(phone.call(-1, uri(peer)));
        waitFor("ringing at the peer", () -> state(peer, 1) == 3);
        // 486 is the SIP Busy Here status; after it our side must end the call with no connected
        // call left.
        assertTrue(peer.reject(1, 486));
        waitFor("the call ends", () -> !phone.hasCallInProgress());
        assertEquals(0, phone.getConnectedCallCount());
    }

    @Test
    void holdMuteDtmfAndInfoReachThePeer() {
        int line = connect();
        assertTrue(phone.hold(line, true));
        waitFor("held at the peer and here", () -> state(peer, 1) == 14 && ep(line).state == Endpoint.HOLD);
        assertEquals(1, phone.isOnHold(line));
        assertTrue(phone.hold(line, false));
        waitFor("back at the peer", () -> state(peer, 1) == 12);
        assertTrue(phone.mute(line, true));
        // isMuted answers with an int, 1 here after mute(line, true).
        assertEquals(1, phone.isMuted(line));
        assertTrue(phone.dtmf(line, "1#"));
        waitFor("DTMF at the peer", () -> got(peer.core, "DTMF,1,1") && got(peer.core, "DTMF,1,#"));
        assertTrue(phone.info(line, "hello info"));
        waitFor("INFO at the peer", () -> got(peer.core, "INFO,1,"));
        assertTrue(phone.capabilityRequestDefault());
    }

    @Test
    void chatReachesThePeerAndIsReported() {
        assertTrue(phone.sendChatEx(-1, uri(peer), "hello, 1002"));
        waitFor("chat at the peer", () -> got(peer.core, "CHAT,"));
        // Because && short-circuits, poll() runs only once got() has seen the report; poll()
        // drains the queue, so on a miss the wait simply retries.
        waitFor("delivery report", () -> got(phone.common, "CHATREPORT,") && phone.poll().contains("CHATREPORT,"));
    }

    @Test
    void inBandDtmfTonesReachThePeersAudio() throws Exception {
        int line = connect();
        String heard = dir.resolve("heard.wav").toString();
        assertTrue(peer.getLine(1).startRecording(heard));
        phone.setParameter("dtmfmode", "4");
        PhoneCore.sleepMillis(400);
        // The pauses before and after the digit leave recorded audio around the tone, matching the
        // window the comment below assumes.
        assertTrue(phone.dtmf(line, "1"));
        PhoneCore.sleepMillis(600);
        peer.getLine(1).stopRecording();
        // the 150 ms tone is a fifth of what share() reads, half of it at each frequency
        assertTrue(MediaTest.share(heard, 697) > 0.03 && MediaTest.share(heard, 1209) > 0.03, "the tone of 1 in the call");
        // Energy at 1000 Hz must stay under 1%, so the recording holds only the two tones of the
        // digit.
        assertTrue(MediaTest.share(heard, 1000) < 0.01, "and no other");
        // In-band digits travel only as audio, so the peer's core must report no DTMF notification
        // at all.
        assertFalse(got(peer.core, "DTMF,"), "no RFC 2833 event or INFO in-band");
    }

    @Test
    void incomingCallRingsWithATwoToneRing() throws Exception {
        String speaker = dir.resolve("speaker.wav").toString();
        // The system property sends our sound output to a file so the ring can be measured; it is
        // cleared in finally so it does not carry into later tests.
        System.setProperty("quarivia.sound.out", speaker);
        try {
            // The peer dials our agent's local port directly, not through the registrar.
            peer.call(1, "sip:1001@127.0.0.1:" + phone.stack.mainthread.localPort);
            waitFor("ringing here", () -> state(phone.stack.mainthread, 1) == 3);
            // 1.5 s of ringing gives the speaker file enough ring to measure before the peer hangs
            // up.
            PhoneCore.sleepMillis(1500);
            peer.hangup(1);
            waitFor("the call ends", () -> !phone.hasCallInProgress());
            PhoneCore.sleepMillis(300);
        } finally {
            System.clearProperty("quarivia.sound.out");
        }
        // Both ring frequencies must each exceed 10% of the measured energy.
        assertTrue(MediaTest.share(speaker, 440) > 0.1 && MediaTest.share(speaker, 480) > 0.1, "the ring on our speaker");
    }

    @Test
    void composingAndUssdReachThePeer() {
        assertTrue(phone.sendComposing(-1, uri(peer)));
        // The expected notification is for line -1 from user 1001, since composing is sent outside
        // a call.
        waitFor("composing at the peer", () -> got(peer.core, "CHATCOMPOSING,-1,1001,1"));
        int line = connect();
        assertTrue(phone.sendUssd(line, "*100#", ""));
        waitFor("USSD at the peer", () -> got(peer.core, "USSD,1,") && peer.core.notifications.toString().contains("*100#"));
    }

    @Test
    void transferMovesTheCallToTheThirdPhone() {
        UserAgent third = WindowTest.startPeer("1003");
        try {
            int line = connect();
            assertTrue(phone.transfer(line, uri(third)));
            waitFor("the transferred call rings at the third phone", () -> state(third, 1) == 3);
            assertTrue(third.accept(1));
            // The wait ends when our phone has no call left, which follows the third phone
            // answering the transferred call.
            waitFor("our call ends once the transfer succeeded", () -> !phone.hasCallInProgress());
        } finally {
            third.stopAgent(true);
        }
    }

    @Test
    void forwardedCallIsFollowedWhereRedirectsAreAllowed() {
        UserAgent third = WindowTest.startPeer("1003");
        try {
            // Redirects are followed only with this parameter set to 1.
            assertTrue(phone.setParameter("allowcallredirect", "1"));
            assertTrue(phone.call(-1, uri(peer)));
            waitFor("ringing at the peer", () -> state(peer, 1) == 3);
            assertTrue(peer.forward(1, uri(third)));
            waitFor("the redirected call rings at the third phone", () -> state(third, 1) == 3);
            assertTrue(third.accept(1));
            // The call now connected on our current line must show 1003 in its caller id, proving
            // the redirect was followed.
            waitFor("speaking with 1003", () -> phone.isSpeaking() && phone.getCallerIdLine(phone.getLine()).contains("1003"));
        } finally {
            // allowCallRedirect is a PhoneCore static, so it is reset here or it would stay on for
            // later tests in the same JVM.
            PhoneCore.allowCallRedirect = 0;
            third.stopAgent(true);
        }
    }

    @Test
    void blacklistedCallerIsRefused() {
        // setBlacklist replaces the whole list with just the peer's user.
        assertTrue(phone.setBlacklist("1002"));
        peer.call(1, "sip:1001@127.0.0.1:" + phone.stack.mainthread.localPort);
        // The refusal shows up as a BLOCK notification in our own core.
        waitFor("blocked", () -> got(phone.common, "BLOCK,"));
        waitFor("the caller's call ends", () -> state(peer, 1) == 15 || state(peer, 1) <= 0);
    }

    /**
     * The list is appended to from the agents' threads, so it is streamed while holding its lock.
     */
    static boolean got(PhoneCore core, String prefix) {
        synchronized (core.notifications) {
            return core.notifications.stream().anyMatch(l -> l.startsWith(prefix));
        }
    }
}
