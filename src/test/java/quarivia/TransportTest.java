package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS signalling and the tunnel transports (TlsConnectionThread): registration over TLS at the
 * test registrar (127.0.0.1:5061, trusting its self-signed certificate), through the tunnel
 * stand-in (transport 4 with the key exchange), through the HTTP proxy stand-in (transport 5: a
 * 407 answered by an authenticated CONNECT), and the tunnel's framing of packets split across
 * reads. Needs stubs/servers.sh start. TLS is licence-gated: the tests set the transport as the
 * gate would have allowed; the tunnels' key exchange needs keyLevel, a level of the licence key.
 */
class TransportTest {

    static final Path SERVERS = Paths.get(System.getenv().getOrDefault("QV_SERVERS_DIR", "/tmp/quarivia-servers"));

    @TempDir
    Path dir;
    String oldDir = System.getProperty("user.dir");
    UserAgent ua;
    SipPhone sdk;

    @AfterEach
    void stop() {
        if (ua != null)
            ua.stopAgent(false);
        if (sdk != null)
            sdk.stop(true);
        System.setProperty("user.dir", oldDir);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        PhoneCore.tunnelServerAddress = "";
        PhoneCore.transport = 0;
        PhoneCore.keyLevel = 0;
    }

    /** A core for user 1001 at 127.0.0.1, trusting the test servers' certificate. */
    static PhoneCore core(int transport) {
        PhoneCore core = new PhoneCore();
        core.setApiParameter("serveraddress", "127.0.0.1");
        core.setApiParameter("username", "1001");
        core.setApiParameter("password", "pass1001");
        core.setApiParameter("tlstrustedcerts", SERVERS.resolve("tls-cert.pem").toString());
        PhoneCore.transport = transport;
        return core;
    }

    /** Registers and waits up to 15 s for the answer; true when registered. */
    boolean register(PhoneCore core) throws InterruptedException {
        ua = new UserAgent(core);
        ua.start();
        ua.register();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            if (ua.registered || ua.registerStatus == 2)
                break;
            Thread.sleep(20);
        }
        return ua.registered;
    }

    @Test
    void callsOverTlsWithTheDialogsRequestsRoutedBack() throws Exception {
        PhoneCore a = core(2), b = core(2);
        b.setApiParameter("username", "1002");
        b.setApiParameter("password", "pass1002");
        for (PhoneCore c : new PhoneCore[] { a, b })
            c.setApiParameter("proxyaddress", "127.0.0.1:5061");
        UserAgent callee = new UserAgent(b);
        callee.start();
        callee.register();
        try {
            assertTrue(register(a));
            WindowTest.waitFor("1002 registered", () -> callee.registered);
            assertTrue(ua.call(1, "1002") > 0, "through the registrar, which reaches 1002 over its TLS connection");
            WindowTest.waitFor("ringing over TLS", () -> WindowTest.state(callee, 1) == 3);
            assertTrue(callee.accept(1));
            WindowTest.waitFor("speaking on both sides", () -> WindowTest.state(ua, 1) == 12 && WindowTest.state(callee, 1) == 12);
            assertTrue(ua.hangup(1));
            WindowTest.waitFor("the BYE reaches the callee", () -> WindowTest.state(callee, 1) < 0 || WindowTest.state(callee, 1) == 15);
        } finally {
            callee.stopAgent(false);
        }
    }

    @Test
    void registersOverTlsTrustingTheServersCertificate() throws Exception {
        PhoneCore core = core(2);
        core.setApiParameter("proxyaddress", "127.0.0.1:5061");
        core.tlsVerify = 4;
        assertTrue(register(core), ua.regFailCode + " " + ua.regFailReason);
        UserAgent.TcpConn c = ua.tcpConns.get("tls");
        assertTrue(c.socket instanceof SSLSocket);
        assertTrue(((SSLSocket) c.socket).getSession().getProtocol().startsWith("TLS"));
        assertTrue(core.isTrustedHost("127.0.0.1"));
    }

    @Test
    void tlsRefusesAnUntrustedServer() throws Exception {
        PhoneCore core = core(2);
        core.setApiParameter("proxyaddress", "127.0.0.1:5061");
        core.setApiParameter("tlstrustedcerts", "");
        assertFalse(register(core));
        assertEquals(503, ua.regFailCode);
    }

    /**
     * The SDK as user 1001 at 127.0.0.1 through a tunnel of the stand-in, from settings alone
     * (name=value lines); waits up to 15 s for the answer, true when registered.
     */
    boolean registerSdk(String... settings) {
        System.setProperty("user.dir", dir.toString());
        sdk = new SipPhone();
        assertTrue(sdk.initSipStack());
        sdk.setParameters("serveraddress=127.0.0.1\nusername=1001\npassword=pass1001\ntlstrustedcerts="
                + SERVERS.resolve("tls-cert.pem") + "\n" + String.join("\n", settings));
        assertTrue(sdk.startSipStack());
        SipStackTest.waitFor(() -> sdk.isRegistered() || !sdk.getRegFailReason(true).isEmpty(), 15000);
        return sdk.isRegistered();
    }

    @Test
    void registersThroughTheTunnelWithKeyExchange() throws Exception {
        PhoneCore.keyLevel = 1;
        assertTrue(registerSdk("transport=4", "tunnelserveraddress=127.0.0.1:5063"), sdk.getRegFailReason(false));
    }

    /** Transport 5: the system's HTTP proxy (Java's https.proxyHost), the tunnel port and the proxy's credentials. */
    @Test
    void proxyAsksForCredentialsThenConnects() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "5065");
        String[] settings = { "transport=5", "checksystemhttpproxy=1", "tunnelserveraddress=127.0.0.1:5064", "proxyusername=quarivia",
                "proxypassword=quarivia" };
        assertTrue(registerSdk(settings), sdk.getRegFailReason(false));
        // set only when the CONNECT that answered the 407 succeeded
        assertTrue(sdk.common.proxyAuthHeader.startsWith("Proxy-Authorization: Digest username=\"quarivia\""), sdk.common.proxyAuthHeader);
        assertEquals(5, PhoneCore.transport, "not switched to direct TLS");
        sdk.stop(true);

        // a wrong password is told, not passed over by the switch to direct TLS
        settings[4] = "proxypassword=wrong";
        assertFalse(registerSdk(settings));
        assertEquals("407 Proxy Authentication Required", sdk.getRegFailReason(false));
        assertTrue(sdk.getLogs().contains("ERROR,tls proxy 127.0.0.1:5065 refused the credentials of quarivia"));
    }

    @Test
    void keyPacketsCarryTheKey() {
        PhoneCore core = new PhoneCore();
        byte[] b = new byte[64];
        int n = core.buildKeyPacket(b, (byte) 42, true, false, true);
        assertEquals(3, core.keyPacketType(b, n));
        assertEquals(42, (byte) (b[0] + 7));
        n = core.buildKeyPacket(b, (byte) 42, false, false, false);
        assertEquals(8, n);
        assertEquals(1, core.keyPacketType(b, n));
        assertEquals(0, core.keyPacketType(b, n - 1));
        byte[] sip = "SIP/2.0 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(0, core.keyPacketType(sip, sip.length));
    }

    /** The tunnel's framing: packets split across reads arrive whole, compressed or not, once their marker is in. */
    @Test
    void framesSplitAcrossReadsArriveWhole() throws Exception {
        PhoneCore core = new PhoneCore();
        List<String> got = new ArrayList<>();
        UserAgent owner = new UserAgent(core) {
            @Override
            public boolean receive(String fromHost, int fromPort, byte[] data, int len, int localPort, int transport,
                    InetAddress fromAddr, DatagramSocket socket, Object conn) {
                got.add(new String(data, 0, len, StandardCharsets.ISO_8859_1));
                return true;
            }
        };
        TlsConnectionThread t = new TlsConnectionThread(owner);
        String m1 = "SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";
        String m2 = "SIP/2.0 200 OK\r\nCSeq: 2 REGISTER\r\nContent-Length: 0\r\n\r\n";
        byte[] keyed = { '.', 0x11, (byte) (0x11 ^ core.markerKey1), (byte) (0x11 ^ core.markerKey2),
                (byte) (0x11 ^ core.markerKey3), (byte) (0x11 ^ core.markerKey4) };
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(m1.getBytes(StandardCharsets.ISO_8859_1));
        s.write(keyed);
        s.write(new byte[] { 0, 'Q', 'V', 'Z' });
        Deflater d = new Deflater();
        d.setInput(m2.getBytes(StandardCharsets.ISO_8859_1));
        d.finish();
        byte[] z = new byte[512];
        s.write(z, 0, d.deflate(z));
        s.write("Da6A".getBytes(StandardCharsets.ISO_8859_1));
        byte[] stream = s.toByteArray();

        // no delimiter in the first read, the keyed marker split between the second and third
        int a = 20, b = m1.length() + 3;
        t.parseReceived(Arrays.copyOfRange(stream, 0, a), a);
        t.parseReceived(Arrays.copyOfRange(stream, a, b), b - a);
        assertEquals(List.of(), got);
        t.parseReceived(Arrays.copyOfRange(stream, b, b + 10), 10);
        assertEquals(List.of(m1), got);
        // the compressed block split, its marker at the very end of the last read
        t.parseReceived(Arrays.copyOfRange(stream, b + 10, stream.length), stream.length - b - 10);
        assertEquals(List.of(m1, m2), got);
        assertEquals(0, t.recvLen);
    }
}
