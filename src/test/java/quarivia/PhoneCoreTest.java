package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings store: config parsing rules, lookup order and persisted values (P1). */
class PhoneCoreTest {

    @TempDir
    Path dir;
    String oldDir;
    PhoneCore core;

    @BeforeEach
    void setUp() {
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        core = new PhoneCore();
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", oldDir);
    }

    @Test
    void configLinesFollowTheStatedRules() {
        core.parseConfig("# username=hidden\r\n/ realm=x\r\n- proxyaddress=y\r\n"
                + "\"displayname\" = \"Bob B\"\n"
                + "url=http://h:80/p\n"
                + "codec: PCMU\n"
                + "password=NULL\n"
                + "callto=undefined\n"
                + "transport=DEF\n", 1);
        assertEquals("", core.getParam("username", ""));
        assertEquals("", core.getParam("realm", ""));
        assertEquals("", core.getParam("proxyaddress", ""));
        assertEquals("Bob B", core.getParam("displayname", ""));
        assertEquals("http://h:80/p", core.getParam("url", ""), "'=' is taken before ':'");
        assertEquals("PCMU", core.getParam("codec", ""));
        assertEquals("", core.getParamRaw("password"), "NULL stores an empty value");
        assertNull(core.getParamRaw("callto"), "undefined is skipped");
        assertNull(core.getParamRaw("transport"), "DEF without a built-in default is skipped");
    }

    @Test
    void apiValueWinsOverFilesAndSessionOverStored() {
        core.setApiParameter("username", "api");
        core.storeValue("displayname", "stored");
        core.parseConfig("username=file\ndisplayname=file\n", 1);
        assertEquals("api", core.getParam("username", ""));
        assertEquals("file", core.getParam("displayname", ""));
        assertEquals(7, core.getIntParam("missing", 7));
        core.parseConfig("loglevel=abc\n", 1);
        assertEquals(3, core.getIntParam("loglevel", 3), "a value that does not parse keeps the default");
    }

    @Test
    void storedValuesSurviveARestartAndResetClearsThem() {
        core.storeValue("username", "alice");
        core.storeValue("password", core.encodeValue("secret"));
        PhoneCore next = new PhoneCore();
        assertEquals("alice", next.readSetting("username"));
        assertEquals("secret", next.decodeValue(next.readSetting("password")));
        next.resetSettings(true, true, 19);
        assertEquals("", new PhoneCore().readSetting("username"));
    }

    @Test
    void settingsStreamTranslatesWithoutChangingTheCallersBytes() throws Exception {
        byte[] a = { 1 };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TableOutputStream t = new TableOutputStream(b);
        t.write(a, 0, 1);
        t.write(a);
        assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x80 }, b.toByteArray());
        assertEquals(1, a[0]);
    }
}
