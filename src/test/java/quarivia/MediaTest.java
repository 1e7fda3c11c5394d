package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media features of a call between phones of this JVM, registered at the kamailio of
 * stubs/servers.sh (1001..1003), with the sound stand-in on the class path: every phone's
 * microphone plays a 400 Hz tone; the other sounds are played into the calls.
 */
class MediaTest {

    @TempDir
    static Path dir;
    static Phone p1, p2, p3;

    /** A phone: its core, its user agent, its lines. */
    static class Phone {
        final PhoneCore core = new PhoneCore();
        final UserAgent ua;

        Phone(String user) {
            core.setApiParameter("serveraddress", "127.0.0.1");
            core.setApiParameter("username", user);
            core.setApiParameter("password", "pass" + user);
            ua = new UserAgent(core);
            ua.start();
            ua.register();
            waitFor(ua::isRegistered, user + " registered");
        }

        boolean sent(String prefix) {
            synchronized (core.notifications) {
                return core.notifications.stream().anyMatch(n -> n.startsWith(prefix));
            }
        }
    }

    @BeforeAll
    static void phones() throws Exception {
        System.setProperty("quarivia.sound.in", tone("mic.wav", 400, 2).toString());
        p1 = new Phone("1001");
        p2 = new Phone("1002");
        p3 = new Phone("1003");
    }

    @AfterAll
    static void stop() {
        for (Phone p : new Phone[] { p1, p2, p3 })
            if (p != null)
                p.ua.stopAgent(true);
    }

    static void waitFor(BooleanSupplier c, String what) {
        long end = System.currentTimeMillis() + 6000;
        while (!c.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timeout: " + what);
            PhoneCore.sleepMillis(20);
        }
    }

    /** A call from a to b (to b's own contact, so no other registration of the user answers): {a's line, b's line}. */
    static Endpoint[] call(Phone a, Phone b) {
        Endpoint ea = a.ua.getLine(a.ua.call(-1, "sip:" + b.ua.user + "@127.0.0.1:" + b.ua.localPort));
        String callId = ea.dialog.callId;
        waitFor(() -> b.ua.findLine(callId) != null && b.ua.findLine(callId).state == Endpoint.INCOMING, "ringing");
        Endpoint eb = b.ua.findLine(callId);
        assertTrue(b.ua.accept(eb.line));
        waitFor(() -> ea.state == Endpoint.SPEAKING && eb.state == Endpoint.SPEAKING, "speaking");
        return new Endpoint[] { ea, eb };
    }

    static byte[] pcm(double hz, double secs) {
        byte[] b = new byte[2 * (int) (8000 * secs)];
        for (int i = 0; i < b.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    static Path tone(String name, double hz, double secs) throws Exception {
        Path p = dir.resolve(name);
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            byte[] b = pcm(hz, secs);
            AudioDevice.writeWavHeader(f, b.length);
            f.seek(44);
            f.write(b);
        }
        return p;
    }

    /** The share of a WAV's energy at hz (Goertzel), its first 0.25 s left out. */
    static double share(String wav, double hz) throws Exception {
        byte[] d = Files.readAllBytes(Path.of(wav));
        double s1 = 0, s2 = 0, c = 2 * Math.cos(2 * Math.PI * hz / 8000), e = 0;
        int n = (d.length - 44) / 2, from = Math.min(n / 4, 2000);
        for (int i = from; i < n; i++) {
            int v = (short) ((d[44 + 2 * i + 1] << 8) | (d[44 + 2 * i] & 0xff));
            double s0 = v + c * s1 - s2;
            s2 = s1;
            s1 = s0;
            e += (double) v * v;
        }
        return e == 0 ? 0 : 2 * (s1 * s1 + s2 * s2 - c * s1 * s2) / ((n - from) * e);
    }

    @Test
    void recordingHoldsBothDirectionsAndStopsAtCallEnd() throws Exception {
        p2.core.voiceRecording = 1; // what the licence gate would have allowed
        p2.core.voiceRecFilenamePrefix = dir + File.separator + "auto_";
        try {
            Endpoint[] c = call(p1, p2);
            Endpoint b = c[1];
            assertTrue(b.recordFile.startsWith(dir + File.separator + "auto_"), b.recordFile);
            p2.ua.mute(b.line, true);
            assertTrue(b.playPcm(pcm(1000, 2), 32000, true, false));
            PhoneCore.sleepMillis(1500);
            p1.ua.hangup(c[0].line);
            waitFor(() -> p2.sent("VREC," + b.line + ",2,1,"), "recording stopped at call end");
            assertTrue(p2.sent("VREC," + b.line + ",1,1," + b.recordFile.replace(",", "\\,") + ",recording started,AUTO"));
            assertTrue(share(b.recordFile, 400) > 0.1, "our peer's microphone");
            assertTrue(share(b.recordFile, 1000) > 0.1, "what we sent");
        } finally {
            p2.core.voiceRecording = 0;
        }
    }

    @Test
    void playFileReachesThePeer() throws Exception {
        Endpoint[] c = call(p1, p2);
        Endpoint a = c[0], b = c[1];
        String file = tone("play.wav", 1000, 1).toString();
        p2.ua.mute(b.line, true);
        assertTrue(a.startRecording(dir.resolve("heard.wav").toString()));
        assertTrue(b.playFile(file, true, false));
        waitFor(() -> p2.sent("PLAYREADY," + b.line + "," + file), "PLAYREADY");
        a.stopRecording();
        p1.ua.hangup(a.line);
        assertTrue(share(a.recordFile, 1000) > 0.1);
    }

    @Test
    void conferenceSendsEachLineTheOthers() throws Exception {
        Endpoint[] c2 = call(p1, p2), c3 = call(p1, p3);
        p2.ua.mute(c2[1].line, true);
        p3.ua.mute(c3[1].line, true);
        assertTrue(c3[1].playPcm(pcm(1700, 5), 80000, true, false));
        assertTrue(c2[0].setConference(true) && c3[0].setConference(true));
        assertTrue(c2[1].startRecording(dir.resolve("conf.wav").toString()));
        PhoneCore.sleepMillis(1500);
        c2[1].stopRecording();
        p1.ua.hangup(c2[0].line);
        p1.ua.hangup(c3[0].line);
        assertTrue(share(c2[1].recordFile, 1700) > 0.1, "1002 hears 1003");
        assertTrue(share(c2[1].recordFile, 400) > 0.1, "and 1001's microphone");
    }

    @Test
    void videoPayloadArrives() {
        Endpoint[] c = call(p1, p2);
        Endpoint a = c[0], b = c[1];
        assertTrue(a.addVideo(1));
        waitFor(() -> !a.reinviting && a.incomingVideo && b.incomingVideo, "video both ways");
        assertTrue(b.getSdpField("m=video").endsWith(" RTP/AVP 96"));
        byte[] payload = { 0x65, 1, 2, 3, 4 };
        assertTrue(a.sendVideo(payload, payload.length));
        waitFor(() -> b.lastVideoPayload != null, "video payload");
        assertArrayEquals(payload, b.lastVideoPayload);
        assertTrue(a.stopVideo());
        waitFor(() -> !a.reinviting && !b.incomingVideo && b.videoRtp == null, "video removed");
        p1.ua.hangup(a.line);
    }

    /** An RTP packet of PCMU with that sequence number, 20 ms a number. */
    static byte[] rtp(int seq) {
        byte[] p = new byte[172];
        p[0] = (byte) 0x80;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[6] = (byte) ((seq * 160) >> 8);
        p[7] = (byte) (seq * 160);
        p[11] = 7;
        return p;
    }

    @Test
    void rtpStatCountsLossFromSequenceGaps() {
        Endpoint ep = new Endpoint(new UserAgent(new PhoneCore()), 1);
        for (int seq : new int[] { 65530, 65531, 65533, 65532, 65535, 2, 3, 3 })
            assertTrue(ep.receive("127.0.0.1", 4000, rtp(seq), 172, 5000, null, false));
        int[] st = ep.rtpStat();
        assertEquals(8, st[1]);
        // 65530..3 are 10 expected, 8 came (a late one and a duplicate among them): 65534, 0 and 1 missing, less the duplicate
        assertEquals(2, st[2]);
    }
}
