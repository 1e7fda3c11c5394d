package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * P4: the NAT check (NatCheckThread, started as the settings say) against the stand-in of
 * stubs/natcheck, the address rules it rests on, and the internet check's result.
 */
class NetCheckTest {

    PhoneCore core;
    Process standIn;

    @BeforeEach
    void setUp() {
        core = new PhoneCore();
        core.ready = true;
        PhoneCore.logLevel = 1;
    }

    @AfterEach
    void tearDown() {
        if (standIn != null)
            standIn.destroy();
        PhoneCore.useStun = 0;
        PhoneCore.stunServer = "";
        PhoneCore.stunServer2 = "";
        PhoneCore.stunHost1 = "";
        PhoneCore.stunHost2 = "";
        PhoneCore.stunPort1 = 0;
        PhoneCore.stunPort2 = 0;
    }

    /** Starts a stand-in on a free port; gives its host:port. */
    String startStandIn(String... extra) throws Exception {
        String[] cmd = new String[4 + extra.length];
        cmd[0] = "python3";
        cmd[1] = "stubs/natcheck/natcheck.py";
        cmd[2] = "--port";
        cmd[3] = "0";
        System.arraycopy(extra, 0, cmd, 4, extra.length);
        standIn = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertNotNull(line, "stand-in did not start");
        return line.substring(line.indexOf("127.0.0.1"));
    }

    /** Sets usestun and stunserver as ConfigLoader reads them, starts the checks and waits for the NAT check. */
    long runNatCheck(String stunServer) throws Exception {
        core.setParam("usestun", "1");
        core.setParam("stunserver", stunServer);
        PhoneCore.useStun = core.getIntParam("usestun", 0);
        PhoneCore.stunServer = core.getConfigString("stunserver", "").trim();
        long t0 = System.currentTimeMillis();
        core.startNetworkChecks();
        NatCheckThread t = core.natCheckThread;
        assertNotNull(t, "usestun=1 starts the NAT check");
        t.join(20000);
        assertFalse(t.isAlive());
        return System.currentTimeMillis() - t0;
    }

    @Test
    void natCheckLearnsTheMappedAddressFromTheStandIn() throws Exception {
        // The stand-in reports 127.0.0.1: a reply, but loopback is no public mapping.
        runNatCheck(startStandIn());
        assertEquals(2, core.natCheckState);
        assertFalse(core.natCheckFailed);
        assertEquals("", core.stunMappedAddress);
        standIn.destroy();

        // Answering as a NAT's public side, the address and the port it saw are learnt.
        runNatCheck(startStandIn("--answer-ip", "198.51.100.7"));
        assertEquals(2, core.natCheckState);
        assertFalse(core.natCheckFailed);
        assertEquals("198.51.100.7", core.stunMappedAddress);
        assertEquals(core.localPort, core.stunMappedPort);
        assertTrue(core.ownAddresses.contains("198.51.100.7"));
        assertEquals("127.0.0.1", PhoneCore.stunHost1);
    }

    @Test
    void natCheckWithoutAnswerGivesUpAndReportsFailure() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            long took = runNatCheck("127.0.0.1:" + silent.getLocalPort());
            assertTrue(took < 12000, "gave up after " + took + " ms");
            assertTrue(core.natCheckFailed);
            assertEquals("", core.stunMappedAddress);
            assertEquals(0, core.lastRxTime, "a receive that timed out is no reply");
            // the requests went to the configured server
            silent.setSoTimeout(1000);
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            silent.receive(p);
            assertEquals("GG2", new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void addressRules() {
        assertTrue(core.isIpAddress("10.0.0.1"));
        assertTrue(core.isIpAddress("[::1]"));
        assertTrue(core.isIpAddress("2001:db8::1"));
        assertFalse(core.isIpAddress("256.1.1.1"));
        assertFalse(core.isIpAddress("1.2.3"));
        assertFalse(core.isIpAddress("stun.example"));

        for (String a : new String[] { "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.1", "169.254.1.1", "fd00::1", "fe80::1" })
            assertTrue(core.isPrivateAddress(a), a);
        for (String a : new String[] { "172.32.0.1", "198.51.100.7", "2001:db8::1", "127.0.0.1", "stun.example" })
            assertFalse(core.isPrivateAddress(a), a);

        for (String a : new String[] { "127.0.0.1", "127.5.5.5", "::1", "[::1]", "localhost" })
            assertTrue(core.isLoopbackAddress(a), a);
        assertFalse(core.isLoopbackAddress("10.0.0.1"));

        assertEquals(3479, core.extractPort("127.0.0.1:3479", 1));
        assertEquals(5060, core.extractPort("[::1]:5060", 1));
        assertEquals(1, core.extractPort("::1", 1));
        assertEquals(1, core.extractPort("stun.example", 1));
        assertEquals("::1", core.stripPort("[::1]:5060"));
        assertEquals("stun.example", core.stripPort("stun.example:3479"));
        assertEquals("fe80::1", core.normalizeAddress(" [fe80::1%eth0] ", 0, false));
    }

    @Test
    void internetCheckResult() throws Exception {
        String server = PhoneCore.serverAddress;
        try {
            PhoneCore.serverAddress = "";
            assertEquals(0, core.doInetCheck(false, true), "nothing to check");
        } finally {
            PhoneCore.serverAddress = server;
        }
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            core.networkChecksDomain = "127.0.0.1:" + open.getLocalPort();
            assertEquals(2, core.doInetCheck(false, true));
        }
        assertEquals(1, core.doInetCheck(false, true), "closed port");
    }
}
