/*
 * Checks how an endpoint picks and advertises audio codecs, then runs real calls between two
 * engines in this JVM to show the chosen codec carries sound both ways. The codec order comes from
 * the useG7221 setting and the static PhoneCore.codec and prefCodec settings. That order shapes
 * both the SDP offer and the choice made when applying a remote SDP. Every test shares the
 * temporary directory and the microphone file written once before all tests. The static codec
 * settings are cleared after each test so one test's preferences do not leak into the next.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P3: the codec choice of the SDP negotiation (offer order from the settings, the answer's choice,
 * G.722.1 only when its library loads), and calls between two engines of this JVM at the kamailio
 * of stubs/servers.sh: G.722.1 at 16 kHz through the JNI stand-in (stubs/g7221), and G.711 as
 * before when G.722.1 is not allowed. Both microphones play a 400 Hz tone (the sound stand-in).
 */
class CodecTest {

    @TempDir
    static Path dir;
    static String oldMic;

    /** An offer of G.722.1 (24 kbit/s, payload type 121) before PCMA and PCMU. */
    static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 4000 RTP/AVP 121 8 0 101\r\na=rtpmap:121 G7221/16000\r\na=fmtp:121 bitrate=24000\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";

    @BeforeAll
    static void microphone() throws Exception {
        // Kept so restore() can put back the value that was there before this class ran.
        oldMic = System.getProperty("quarivia.sound.in");
        Path mic = dir.resolve("mic.wav");
        try (RandomAccessFile f = new RandomAccessFile(mic.toFile(), "rw")) {
            byte[] b = MediaTest.pcm(400, 2);
            AudioDevice.writeWavHeader(f, b.length);
            // Moves to just past the standard 44-byte WAV header, so the 400 Hz samples follow it
            // whatever position writeWavHeader leaves.
            f.seek(44);
            f.write(b);
        }
        // From here on, every engine's audio input reads this file, so both sides of a call send
        // the same 400 Hz tone.
        System.setProperty("quarivia.sound.in", mic.toString());
    }

    @AfterAll
    static void restore() {
        // Puts back only a value that existed before.
        if (oldMic != null)
            System.setProperty("quarivia.sound.in", oldMic);
    }

    @AfterEach
    void settings() {
        PhoneCore.codec = "";
        PhoneCore.prefCodec = "";
    }

    /** A line whose core finds the G.722.1 library (usable) or not; its RTP socket is bound for its SDP. */
    static Endpoint line(boolean usable, int useG7221) throws Exception {
        // Cleared before each new core, so every line starts the library check from the same
        // state.
        G7221.ginitok = 0;
        PhoneCore c = new PhoneCore();
        // When not usable, both directories point at the empty temp directory, where no G.722.1
        // library exists to load.
        c.jarDir = c.cacheDir = usable ? G7221Test.STUB_DIR.getPath() : dir.toString();
        c.useG7221 = useG7221;
        Endpoint ep = new Endpoint(new UserAgent(c), 1);
        // Port 0 takes a free ephemeral port, so sdp() has a real bound port to report.
        ep.rtp = new DatagramSocket(0);
        return ep;
    }

    static void close(Endpoint ep) {
        ep.closeG7221();
        ep.rtp.close();
    }

    @Test
    void offerFollowsTheSettingsAndTheAnswerOurOrder() throws Exception {
        Endpoint ep = line(true, 2);
        try {
            ep.core.g7221Payload = 104;
            ep.core.g7221Bitrate = 32000;
            // With useG7221 = 2, G7221 comes first and is followed by PCMU and PCMA.
            assertEquals(List.of("G7221", "PCMU", "PCMA"), ep.codecOrder());
            String sdp = ep.sdp(false);
            assertTrue(sdp.contains(" RTP/AVP 104 0 8 101\r\n") && sdp.contains("a=rtpmap:104 G7221/16000\r\na=fmtp:104 bitrate=32000\r\n"), sdp);
            // The preferred codec moves to the front and the rest keep their order: G7221, PCMU,
            // PCMA becomes PCMA, G7221, PCMU.
            PhoneCore.prefCodec = "pcma";
            assertEquals(List.of("PCMA", "G7221", "PCMU"), ep.codecOrder());
            PhoneCore.prefCodec = "";
            ep.core.useG7221 = 1;
            assertEquals(List.of("PCMU", "PCMA", "G7221"), ep.codecOrder());
            // the offer's first codec is G.722.1, ours PCMU
            assertTrue(ep.applySdp(OFFER, true));
            assertEquals(0, ep.payload);
            assertEquals(8000, ep.rate);
            ep.core.useG7221 = 2;
            // With G7221 first again, the answer takes the offer's payload type 121 and its 24000
            // bit rate, not our own 104 and 32000.
            assertTrue(ep.applySdp(OFFER, true));
            assertEquals(Arrays.asList("G7221", "121", "16000", "24000"), Arrays.asList(ep.codecName, "" + ep.payload, "" + ep.rate, "" + ep.g7221Bitrate),
                    "the offer's payload type and bit rate");
            // The answer lists only the chosen codec plus telephone-event 101.
            assertTrue(ep.sdp(true).contains(" RTP/AVP 121 101\r\na=rtpmap:121 G7221/16000\r\na=fmtp:121 bitrate=24000\r\n"), ep.sdp(true));
            // an answer to our offer: its first codec that we have
            assertTrue(ep.applySdp(OFFER.replace("121 8 0 101", "8 0"), false));
            // The reply lists 8 before 0, so PCMA is taken even though our own order would put
            // PCMU ahead.
            assertEquals("PCMA", ep.codecName);
        } finally {
            close(ep);
        }
    }

    @Test
    void withoutTheLibraryG7221IsNeitherOfferedNorTaken() throws Exception {
        Endpoint ep = line(false, 2);
        try {
            // G722.1 is dropped for lack of the library, and PCMU is added after the configured
            // PCMA.
            PhoneCore.codec = "G722.1,PCMA";
            assertEquals(List.of("PCMA", "PCMU"), ep.codecOrder());
            assertFalse(ep.sdp(false).contains("G7221"));
            assertTrue(ep.applySdp(OFFER, true));
            assertEquals("PCMA", ep.codecName);
            // applySdp returns false when only G7221 and telephone-event are on offer.
            assertFalse(ep.applySdp(OFFER.replace("121 8 0 101", "121 101"), true), "no codec in common");
        } finally {
            close(ep);
        }
    }

    /** Two engines with that useg7221 setting: a call from 1001 to 1002 in which 1002 plays 1000 Hz; both record. */
    static Endpoint[] callAndRecord(int useG7221) {
        MediaTest.Phone a = new MediaTest.Phone("1001"), b = new MediaTest.Phone("1002");
        try {
            G7221.ginitok = 0;
            for (MediaTest.Phone p : new MediaTest.Phone[] { a, b }) {
                p.core.jarDir = G7221Test.STUB_DIR.getPath();
                p.core.useG7221 = useG7221;
            }
            Endpoint[] c = MediaTest.call(a, b);
            // Muting and playing need the audio paths that exist only once both endpoints have
            // started audio.
            MediaTest.waitFor(() -> c[0].audio != null && c[1].audio != null, "audio started");
            // Muting 1002's microphone means 1001 should hear only the 1000 Hz tone that 1002
            // plays.
            b.ua.mute(c[1].line, true);
            assertTrue(c[1].playPcm(MediaTest.pcm(1000, 2), 32000, true, false));
            assertTrue(c[0].startRecording(dir.resolve("a" + useG7221 + ".wav").toString()));
            assertTrue(c[1].startRecording(dir.resolve("b" + useG7221 + ".wav").toString()));
            PhoneCore.sleepMillis(1500);
            a.ua.hangup(c[0].line);
            // Waiting for recorder to become null ensures the recording is finished before the
            // tests measure it.
            MediaTest.waitFor(() -> c[1].state == Endpoint.FINISHED && c[1].recorder == null, "call ended");
            return c;
        } finally {
            // Stops both agents even when an assertion fails, so a failed test leaves no running
            // engine behind.
            a.ua.stopAgent(true);
            b.ua.stopAgent(true);
        }
    }

    @Test
    void g7221CallCarriesAudioBothWays() throws Exception {
        Endpoint[] c = callAndRecord(2);
        for (Endpoint ep : c) {
            assertEquals("G7221", ep.codecName);
            assertEquals(16000, ep.rate);
            // In the 1.5 s call, more than 40 received packets shows the stream kept flowing.
            assertTrue(ep.rxPackets > 40, "packets " + ep.rxPackets);
        }
        assertTrue(c[1].getSdpField("a=rtpmap").equals("115 G7221/16000"), c[1].remoteSdp);
        assertTrue(MediaTest.share(c[0].recordFile, 1000) > 0.1, "1001 hears what 1002 plays");
        assertTrue(MediaTest.share(c[1].recordFile, 400) > 0.1, "1002 hears 1001's microphone");
    }

    @Test
    void withoutG7221TheCallStaysG711() throws Exception {
        Endpoint[] c = callAndRecord(0);
        for (Endpoint ep : c) {
            // With useG7221 = 0 neither side offers G.722.1, so both settle on PCMU at payload 0
            // and 8000 Hz.
            assertEquals(Arrays.asList("PCMU", 0, 8000), Arrays.asList(ep.codecName, ep.payload, ep.rate));
            assertFalse(ep.remoteSdp.contains("G7221"));
        }
        assertTrue(MediaTest.share(c[0].recordFile, 1000) > 0.1);
        assertTrue(MediaTest.share(c[1].recordFile, 400) > 0.1);
    }
}
