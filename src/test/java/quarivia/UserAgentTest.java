package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The parts of the SIP engine that need no server: messages, digest, retransmission timing. */
class UserAgentTest {

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void parsesAndBuildsMessages() throws Exception {
        byte[] in = bytes("\r\nINVITE sip:1002@example.org SIP/2.0\r\n"
                + "v: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKa;rport, SIP/2.0/TCP 10.0.0.2;branch=z9hG4bKb\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.3\r\n  ;branch=z9hG4bKc\r\n"
                + "f: \"Alice, A.\" <sip:1001@example.org>;tag=abc\r\n"
                + "t: <sip:1002@example.org>\r\n"
                + "i: call-1@10.0.0.1\r\n"
                + "CSeq: 7 INVITE\r\n"
                + "m: <sip:1001@10.0.0.1:5062;transport=tcp>\r\n"
                + "c: application/sdp\r\n"
                + "l: 5\r\n\r\nv=0\r\nnot body");
        UserAgent.Msg m = UserAgent.Msg.parse(in, 0, in.length);
        assertEquals("INVITE", m.method);
        assertEquals("sip:1002@example.org", m.uri);
        List<String> vias = m.getAll("Via");
        assertEquals(3, vias.size());
        assertEquals("z9hG4bKc", UserAgent.param(vias.get(2), "branch"));
        assertEquals("", UserAgent.param(vias.get(0), "rport"));
        assertEquals("z9hG4bKa", m.branch());
        assertEquals("call-1@10.0.0.1", m.get("i"));
        assertEquals("abc", UserAgent.tag(m.get("From")));
        assertEquals("Alice, A.", UserAgent.nameOf(m.get("From")));
        assertEquals("1001", UserAgent.userOf(UserAgent.uriOf(m.get("From"))));
        Object[] hp = UserAgent.hostPort(UserAgent.uriOf(m.get("Contact")));
        assertEquals("10.0.0.1", hp[0]);
        assertEquals(5062, hp[1]);
        assertEquals(1, hp[2]);
        assertEquals(7, m.cseq());
        assertEquals("INVITE", m.cseqMethod());
        assertEquals("v=0\r\n", m.bodyText());

        byte[] out = m.toBytes();
        UserAgent.Msg back = UserAgent.Msg.parse(out, 0, out.length);
        assertEquals(m.headers.size(), back.headers.size());
        assertEquals("5", back.get("Content-Length"));
        assertEquals("application/sdp", back.get("Content-Type"));
        assertEquals(m.getAll("Via"), back.getAll("Via"));
        assertEquals("v=0\r\n", back.bodyText());

        UserAgent.Msg r = UserAgent.Msg.parse(bytes("SIP/2.0 403 Forbidden - wrong password\r\nCSeq: 2 REGISTER\r\n\r\n"), 0, 60);
        assertEquals(403, r.status);
        assertEquals("Forbidden - wrong password", r.reason);

        // stream framing: a keep-alive, two messages, the start of a third
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(bytes("\r\n\r\n"));
        s.write(out);
        s.write(out);
        s.write(out, 0, 20);
        byte[] stream = s.toByteArray();
        assertEquals(4 + out.length, UserAgent.Msg.frameLength(stream, stream.length));
        byte[] rest = java.util.Arrays.copyOfRange(stream, 4 + out.length, stream.length);
        assertEquals(out.length, UserAgent.Msg.frameLength(rest, rest.length));
        assertEquals(0, UserAgent.Msg.frameLength(out, out.length - 1));
    }

    @Test
    void computesDigestOfRfc2617Example() {
        Map<String, String> ch = UserAgent.authParams("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        assertEquals("Digest", ch.get("scheme"));
        assertEquals("testrealm@host.com", ch.get("realm"));
        assertEquals("auth,auth-int", ch.get("qop"));
        assertEquals("6629fae49393a05397450978507c4ef1", UserAgent.digest("MD5", "Mufasa", ch.get("realm"), "Circle Of Life",
                "GET", "/dir/index.html", ch.get("nonce"), "auth", "00000001", "0a4f113b"));
    }

    @Test
    void retransmitsUdpRequestAtT1Doubling() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PhoneCore core = new PhoneCore();
            PhoneCore.transport = 0;
            core.setApiParameter("serveraddress", "127.0.0.1:" + silent.getLocalPort());
            core.setApiParameter("username", "1001");
            UserAgent ua = new UserAgent(core);
            ua.start();
            try {
                ua.request("OPTIONS", "1002", null, null, null, null);
                List<Long> times = new ArrayList<>();
                String branch = null;
                byte[] buf = new byte[4096];
                long first = -1;
                for (long now = System.currentTimeMillis(); first < 0 || now - first < 1600; now = System.currentTimeMillis()) {
                    silent.setSoTimeout((int) Math.max(1, first < 0 ? 2000 : 1600 - (now - first)));
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        silent.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    long t = System.currentTimeMillis();
                    if (first < 0)
                        first = t;
                    UserAgent.Msg m = UserAgent.Msg.parse(buf, 0, p.getLength());
                    assertNotNull(m);
                    assertEquals("OPTIONS", m.method);
                    assertTrue(branch == null || branch.equals(m.branch()), "same transaction");
                    branch = m.branch();
                    times.add(t - first);
                }
                assertEquals(3, times.size(), "sent at 0, T1 and 3*T1: " + times);
                assertEquals(500, times.get(1), 150);
                assertEquals(1500, times.get(2), 200);
            } finally {
                ua.stopAgent(false);
            }
        }
    }
}
