package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarivia.WindowTest.uri;
import static quarivia.WindowTest.waitFor;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two phones for the SDK's tests: the SDK (SipPhone, user 1001, registered) and a second engine
 * (UserAgent, user 1002) at the registrar of stubs/servers.sh, each in a work dir of its own.
 */
abstract class SdkPeers {

    @TempDir
    Path dir;
    String oldDir;
    SipPhone phone;
    UserAgent peer;

    @BeforeEach
    void setUp() {
        // Settings, logs and the settings file of both engines land in the temporary directory
        // rather than the real working directory. tearDown puts the old value back.
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        phone = new SipPhone();
        phone.initSipStack();
        phone.setParameter("serveraddress", "127.0.0.1");
        phone.setParameter("username", "1001");
        phone.setParameter("password", "pass1001");
        assertTrue(phone.startSipStack());
        waitFor("1001 registered", phone::isRegistered);
        // The peer starts only once 1001 is registered, so a call placed by either side can be
        // routed at once.
        peer = WindowTest.startPeer("1002");
    }

    @AfterEach
    void tearDown() {
        phone.stop(true);
        peer.stopAgent(true);
        System.setProperty("user.dir", oldDir);
    }

    /** Calls the peer and has it answer; returns our line. */
    int connect() {
        assertTrue(phone.call(-1, uri(peer)));
        int line = phone.getLine();
        String id = phone.lineToCallId(line);
        // The peer numbers its lines on its own, so our line is found there by the shared call id
        // and never by our line number.
        waitFor("ringing at the peer", () -> peer.findLine(id) != null && peer.findLine(id).state == Endpoint.INCOMING);
        assertTrue(peer.accept(peer.findLine(id).line));
        // ep(line) is null until the engine has created the line, hence the null check before
        // reading its state.
        waitFor("speaking", () -> ep(line) != null && ep(line).state == Endpoint.SPEAKING);
        return line;
    }

    Endpoint ep(int line) {
        return phone.stack.mainthread.getLine(line);
    }
}
