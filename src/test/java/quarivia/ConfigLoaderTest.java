/*
 * Starts the phone window the way main does and checks how the configuration file, the command
 * line and the stored settings combine. Each test points user.dir at its own temp directory, so
 * wpcfg.ini and the stored settings are read and written there. The command line is passed through
 * the static QuariVia.commandline. init consumes it, leaving the field empty. Static PhoneCore
 * fields are set before each test and reset after it, because every window shares them.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** W1: the window starts and its configuration runs through the whole ConfigLoader.onInit chain. */
class ConfigLoaderTest {

    /** Kept after the run: the phones' timers may still be writing their settings file. */
    @TempDir(cleanup = CleanupMode.NEVER)
    Path dir;
    String oldDir;

    @BeforeEach
    void setUp() {
        // Saved so tearDown can restore it, since the phone looks for wpcfg.ini and its settings
        // in this directory.
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        // A known level of 1 lets the bad-value test see that an invalid loglevel keeps it.
        PhoneCore.logLevel = 1;
        PhoneCore.isSdk = false;
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", oldDir);
        // Cleared because one test sets it through the command line, and the static field would
        // otherwise reach later tests.
        PhoneCore.tunnelServerAddress = "";
    }

    /** Starts a window the way main does, with the given arguments. */
    static QuariVia start(String... args) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String a : args)
            sb.append("\r\n").append(a).append("\r\n");
        QuariVia.commandline = sb.toString();
        QuariVia[] phone = new QuariVia[1];
        // Runs construction and init on the Swing event thread and waits, so the window is fully
        // initialised when returned.
        SwingUtilities.invokeAndWait(() -> {
            phone[0] = new QuariVia();
            phone[0].isStandalone = true;
            phone[0].init();
        });
        return phone[0];
    }

    @Test
    void commandLineComesAfterTheConfigFile() throws Exception {
        Files.writeString(dir.resolve("wpcfg.ini"), "# test config\r\nusername=bob\r\ndisplayname=Bob B\r\nserveraddress=127.0.0.1\r\n");
        // The command line's username replaces the file's bob, while displayname and serveraddress
        // come only from the file.
        QuariVia phone = start("username=carol", "password=secret", "loglevel=5", "tunnelserveraddress=127.0.0.1:5064");
        assertEquals("carol", phone.GetFieldUsername());
        assertEquals("Bob B", phone.GetFieldDisplayname());
        assertEquals("127.0.0.1", phone.GetFieldServer());
        assertEquals("secret", phone.GetFieldPwd());
        assertEquals(5, PhoneCore.logLevel);
        assertEquals(5064, phone.common.forcedPort, "the tunnel port of transports 4 and 5");
        assertNotNull(phone.logframe, "the log window is made at log level 5");
        assertTrue(phone.common.ready);
        assertEquals("", QuariVia.commandline, "the command line is consumed");
    }

    @Test
    void badValueKeepsDefaultAndDefNullFollowInitSettings() throws Exception {
        Files.writeString(dir.resolve("wpcfg.ini"), "username=bob\r\ndisplayname=Bob B\r\n");
        QuariVia phone = start("loglevel=abc", "displayname=NULL", "username=DEF", "disablewbforpstn=2");
        // "abc" is not a number, so the level stays at 1.
        assertEquals(1, PhoneCore.logLevel);
        assertEquals("bob", phone.GetFieldUsername(), "DEF without a built-in default keeps the file's value");
        assertEquals("", phone.GetFieldDisplayname(), "NULL empties the value");
        assertEquals(0, phone.common.detectLanPeers, "a key not given keeps its own default");
    }

    @Test
    void savedFieldsComeBackAndAChangedCommandLineResetsThem() throws Exception {
        QuariVia first = start("serveraddress=127.0.0.1", "username=alice", "password=secret");
        // The first window is stopped before the second start, which should find what it saved.
        first.DoStop(0);
        QuariVia again = start("serveraddress=127.0.0.1", "username=alice", "password=secret");
        // The password is stored encoded, and decodeValue turns it back into "secret".
        assertEquals("secret", again.common.decodeValue(again.common.readSetting("password")));
        QuariVia changed = start("serveraddress=127.0.0.1");
        // Dropping username and password from the arguments changes the command line, so the
        // stored username comes back empty.
        assertEquals("", changed.common.readSetting("username"), "a changed command line resets the stored settings");
    }

    @Test
    void aNewConfigVersionResetsTheStoredSettingsOnce() throws Exception {
        Files.writeString(dir.resolve("wpcfg.ini"), "configversion=3\r\n");
        // Each start() reads the same configversion=3, so the value stored by the first window
        // should survive into the second.
        start().common.storeValue("mark", "kept");
        assertEquals("kept", start().common.readSetting("mark"), "the same version keeps the stored settings");
        Files.writeString(dir.resolve("wpcfg.ini"), "configversion=4\r\n");
        assertEquals("", start().common.readSetting("mark"), "a new version resets them");
    }
}
