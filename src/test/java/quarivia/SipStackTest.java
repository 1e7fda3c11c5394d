/*
 * Exercises one SipPhone in process against the test registrar. Each test runs with user.dir
 * pointed at a fresh temp dir, so the settings file and logs land there, and the AfterEach hook
 * stops whatever stack the phone field still holds before restoring user.dir. newPhone builds a
 * phone with the account and stores it in that field; tests that build a phone by hand assign it
 * too, so cleanup always reaches it. Some tests change PhoneCore statics such as chatState and
 * logLevel, which outlive the test, and set them back before finishing.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SDK as an application uses it, through SipPhone: life cycle, parameters, registration
 * against the test registrar of stubs/servers.sh (127.0.0.1, user 1003), chat,
 * notifications, status texts, lists and contacts. Calls between two phones need a second process
 * (PhoneCore has statics) and are not tested here.
 */
class SipStackTest {

    @TempDir
    Path dir;
    String oldDir;
    SipPhone phone;

    @BeforeEach
    void workDir() {
        oldDir = System.getProperty("user.dir");
        // The settings file is written under this dir (lifeCycle checks it), so each test starts
        // with no saved settings from an earlier one.
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void stop() {
        // phone is null when a test failed before making one, and its stack is null after exit()
        // detached it.
        if (phone != null && phone.stack != null)
            phone.stack.API_Stop(true);
        System.setProperty("user.dir", oldDir);
    }

    /** A phone made as an application makes it, with the test registrar's account. */
    SipPhone newPhone(String password) {
        SipPhone p = new SipPhone();
        assertTrue(p.initSipStack());
        p.setParameter("transport", "udp");
        p.setParameter("serveraddress", "127.0.0.1");
        p.setParameter("username", "1003");
        p.setParameter("password", password);
        // Stored in the field so the AfterEach hook stops its stack.
        phone = p;
        return p;
    }

    static boolean waitFor(BooleanSupplier what, long ms) {
        // The condition is checked before each 20 ms sleep and once more after the deadline, so a
        // wait of 5000 ms polls about 250 times and still returns true if the condition turned
        // true at the very end.
        for (long end = System.currentTimeMillis() + ms; !what.getAsBoolean() && System.currentTimeMillis() < end;)
            PhoneCore.sleepMillis(20);
        return what.getAsBoolean();
    }

    @Test
    void lifeCycle() throws Exception {
        SipPhone p = new SipPhone();
        phone = p;
        // Before initSipStack there is no version to report, so getVersion answers "Unknown".
        assertEquals("Unknown", p.getVersion());
        assertTrue(p.initSipStack());
        assertTrue(p.getVersion().startsWith("QuariVia"));
        // After init but before start the phone counts as terminated.
        assertTrue(p.isTerminated());
        assertTrue(p.startSipStack());
        assertFalse(p.isTerminated());
        assertFalse(p.waitFor(50), "running: waitFor times out");
        assertFalse(p.shouldResetBeforeCall(), "nothing changed since the start");
        // The agent is kept because a restart replaces p.stack.mainthread with a new one.
        UserAgent ua = p.stack.mainthread;
        p.saveSettings();
        assertTrue(new File(dir.toFile(), PhoneCore.settingsFileName).isFile());

        p.stop(false);
        assertTrue(p.isTerminated());
        assertTrue(p.waitFor());
        // Joining with a timeout lets the assertion below fail instead of hanging if the thread
        // never ends.
        ua.join(2000);
        assertFalse(ua.isAlive(), "the agent's thread ends");

        // started again, then exit (ApiTask 11): stopped off the caller's thread, stack detached
        assertTrue(p.startStack());
        UserAgent ua2 = p.stack.mainthread;
        assertNotEquals(ua, ua2);
        // The stack is kept because exit() sets p.stack to null; the detached stack must still
        // report that it stopped.
        SipStack stack = p.stack;
        p.exit();
        // exit() stops the stack off the caller's thread, so the test polls for up to 5 s rather
        // than checking at once.
        assertTrue(waitFor(() -> p.stack == null && !ua2.active, 5000));
        assertTrue(stack.API_WaitFor(100));
        ua2.join(2000);
        assertFalse(ua2.isAlive());
    }

    @Test
    void parameters() {
        SipPhone p = newPhone("pass1003");
        PhoneCore c = p.common;
        // Values parsed here act as the file's; the setParameters call below must win over them
        // for displayname but leave realm alone.
        c.parseConfig("displayname=From File\r\nrealm=file.example", 2);
        // The text exercises a comment line, quoted key and value, a colon separator, and the
        // values "undefined" and "NULL", which both read back as empty.
        assertTrue(p.setParameters("# a comment\r\n\"displayname\" = \"Api Name\"\r\nregisterinterval: 120\r\nnothing=undefined\r\nempty=NULL"));
        assertEquals("Api Name", p.getParameter("displayname"), "the API value wins over the file");
        assertEquals("file.example", p.getParameter("realm"));
        assertEquals("120", p.getParameter("registerinterval"));
        assertEquals(120, c.registerInterval, "applied where the engine reads it");
        assertEquals("", p.getParameter("nothing"));
        assertEquals("", p.getParameter("empty"));
        assertTrue(p.setParameterInt("loglevel", 3));
        assertEquals(3, PhoneCore.logLevel);
        // logLevel is a PhoneCore static, so it is set back to 1 for later tests.
        p.setParameterInt("loglevel", 1);

        String hash = p.getConfigHash();
        assertTrue(p.setParameterBool("dnd", true));
        assertTrue(c.dndOn);
        // The config hash covers dnd, so changing it changes the hash.
        assertNotEquals(hash, p.getConfigHash());

        assertTrue(p.setLineParameter(2, "note", "second line", 0));
        assertEquals("second line", p.getLineParameter(2, "note"));
        // A line without its own value falls back to the global one.
        assertEquals("Api Name", p.getLineParameter(2, "displayname"), "falls back to the global value");

        c.storeValue("remembered", "yes");
        assertTrue(p.delSettings(0));
        // delSettings(0) drops stored values, so the lookup returns the given default.
        assertEquals("", c.loadValue("remembered", ""));
        assertEquals(0, p.isEncrypted());
        assertEquals(c.workDir, p.getWorkdir());
        assertTrue(p.getLogPath().length() > 0);
    }

    @Test
    void registerFailAndUnregister() {
        SipPhone p = newPhone("pass1003");
        List<SIPNotification.Register> regs = new CopyOnWriteArrayList<>();
        p.setNotificationListener(new SIPNotificationListener() {
            @Override
            public void onRegister(SIPNotification.Register n) {
                regs.add(n);
            }
        });
        // No register call is needed: starting with server, user and password set registers by
        // itself.
        assertTrue(p.startSipStack(), "registers by itself: server, user and password are set");
        assertTrue(waitFor(p::isRegistered, 5000));
        assertTrue(p.isRegisteredFlag());
        assertEquals(1, p.getRegisteredEx());
        // The listener receives a Register notification with status 1 for the main account.
        assertTrue(waitFor(() -> regs.stream().anyMatch(r -> r.status == 1 && r.isMain), 1000), "REGISTER at the listener");
        assertTrue(p.isServerVendorServer(), "the test registrar names this program");

        assertTrue(p.unregister());
        assertFalse(p.isRegistered());
        assertEquals("Unregistered", p.getStatus(-1));

        assertFalse(p.register("127.0.0.1", "1003", "wrong", true));
        assertEquals("403 Forbidden - wrong password", p.getRegFailReason(true));
        // A failed registration reports 3 here, against 1 while registered.
        assertEquals(3, p.getRegisteredEx());

        // the password as its digest hash HA1
        assertTrue(p.setCredentialsMd5("127.0.0.1", "1003", UserAgent.hash("MD5", "1003:127.0.0.1:pass1003"), ""));
        assertTrue(p.registerDefault());
        assertTrue(waitFor(p::isRegistered, 5000));
        assertEquals("", p.getRegFailReason(true));
        // An empty server still matches the registered account, while an unknown user yields -1.
        assertEquals(1, p.getAccountRegState("", "1003", "", "", false, false));
        assertEquals(-1, p.getAccountRegState("127.0.0.1", "1001", "", "", false, false));

        // cleared credentials: the auth name is the username again
        assertTrue(p.clearCredentials());
        assertTrue(p.register("127.0.0.1", "1003", "pass1003", true));
        assertTrue(waitFor(p::isRegistered, 5000), p.getRegFailReason(true));
        p.stop(true);
        // stop(true) also ends the registration.
        assertFalse(p.isRegistered());
    }

    @Test
    void chatNeedsChatState() {
        SipPhone p = newPhone("pass1003");
        List<SIPNotification> got = new CopyOnWriteArrayList<>();
        p.setNotificationListener(new SIPNotificationListener() {
            @Override
            public void onAll(SIPNotification n) {
                got.add(n);
            }
        });
        // chatState is a PhoneCore static; it is forced to 0 so the refusal before registration
        // does not depend on earlier tests.
        PhoneCore.chatState = 0;
        assertFalse(p.sendChat("1003", "too early"), "refused before registration");
        assertTrue(p.startSipStack());
        assertTrue(waitFor(p::isRegistered, 5000));
        // Registering sets chatState to 1, which allows chat.
        assertEquals(1, PhoneCore.chatState, "registered: chat is possible");
        assertTrue(p.sendChat("1003", "hello me"));
        // The message goes to our own user, so both the delivery report and the incoming chat come
        // back to this phone.
        assertTrue(waitFor(() -> got.stream().anyMatch(n -> n instanceof SIPNotification.ChatReport
                && ((SIPNotification.ChatReport) n).status == 1 && ((SIPNotification.ChatReport) n).text.equals("hello me")), 5000));
        assertTrue(got.stream().anyMatch(n -> n instanceof SIPNotification.Chat && ((SIPNotification.Chat) n).text.equals("hello me")),
                "it came back to us through the registrar");
        // State 2 makes sendChat refuse without sending; the state is set back to 0 afterwards
        // since it is static.
        PhoneCore.chatState = 2;
        assertFalse(p.sendChat("1003", "refused"), "the server refused MESSAGE");
        PhoneCore.chatState = 0;
    }

    @Test
    void notifications() throws Exception {
        // With an empty password the phone starts but does not register, which keeps the
        // notification stream to START and LINE.
        SipPhone p = newPhone("");
        List<String> own = new CopyOnWriteArrayList<>(), all = new CopyOnWriteArrayList<>();
        p.setNotificationListener(new SIPNotificationListener() {
            @Override
            public void onAll(SIPNotification n) {
                all.add(n.type);
            }

            @Override
            public void onStart(SIPNotification.Start n) {
                own.add("start " + n.what);
            }

            @Override
            public void onLine(SIPNotification.Line n) {
                own.add("line " + n.line);
            }
        });
        assertTrue(p.startSipStack());
        assertTrue(p.setLine(2));
        // The typed callbacks and onAll both see each notification, so both lists fill from the
        // same events.
        assertTrue(waitFor(() -> own.contains("start sip") && own.contains("line 2"), 2000));
        assertTrue(all.contains("START") && all.contains("LINE"));

        String polled = p.poll();
        // poll() returns every queued notification as a CRLF-ended text line and empties the
        // queue.
        assertTrue(polled.contains("START,sip\r\n") && polled.contains("LINE,2\r\n"));
        assertEquals("", p.poll(), "poll takes them");
        // getNotification returns null once the queue is empty, so the next setLine must yield
        // exactly one Line.
        assertNull(p.getNotification());
        p.setLine(3);
        SIPNotification n = p.getNotification();
        assertTrue(n instanceof SIPNotification.Line);
        assertEquals(3, ((SIPNotification.Line) n).line);
        // The escaped comma stays inside the text field, so the line still parses as a Chat.
        assertTrue(p.parseNotification("CHAT,1,1001,1002,a\\, b") instanceof SIPNotification.Chat);

        // setLine runs 200 ms later on another thread, so pollSync must block until that
        // notification exists and return only it.
        Thread later = new Thread(() -> {
            PhoneCore.sleepMillis(200);
            p.setLine(1);
        });
        later.start();
        assertEquals("LINE,1\r\n", p.pollSync(), "pollSync waits for one");
        later.join();
    }

    @Test
    void statusTexts() {
        SipPhone p = newPhone("");
        p.setParameter("displayname", "Me Myself");
        assertEquals("Not started", p.getStatus(-1));
        assertTrue(p.startSipStack());
        // Without a password there is no registration, so the status stops at "Started".
        assertEquals("Started", p.getStatus(-1), "no password: no registration");
        assertEquals("Started", p.getGlobalStatus());
        assertEquals("Idle", p.getLineStatusText(1));
        assertEquals(0, p.getLineStatus(1));
        assertEquals("", p.getLastCallDetails());
        // A bare code maps to its standard phrase, a code followed by text yields the text, and
        // plain text comes back unchanged.
        assertEquals("Busy Here", p.getDiscReasonText("486"));
        assertEquals("Go away", p.getDiscReasonText("603 Go away"));
        assertEquals("Remote hangup", p.getDiscReasonText("Remote hangup"));
        // With true the URI carries the display name in quotes.
        assertEquals("\"Me Myself\" <sip:1003@127.0.0.1>", p.getMySipUri(true));
        assertEquals("Unknown account", p.getAccountRegStateString("127.0.0.1", "1001", "", "", false, false));
        assertFalse(p.isPeerVendorClient(1));
        // The phone sends OPTIONS to its own address and succeeds when it is answered.
        assertTrue(p.test(), "OPTIONS to ourselves is answered");
        assertEquals("echo", p.testEcho("echo"));
        assertTrue(p.addLog("from the application"));
        assertTrue(p.getLogs().contains("from the application"));
    }

    @Test
    void listsAndContactsPersist() {
        SipPhone p = newPhone("");
        assertTrue(p.setBlacklist("1001"));
        assertTrue(p.addToBlacklist("sip:1005@127.0.0.1"));
        assertTrue(p.addToBlacklist("1001"));
        // The second add of "1001" leaves no duplicate, and entries keep their order of addition.
        assertEquals("1001,sip:1005@127.0.0.1", p.getBlacklist());
        assertTrue(p.setWhitelist("100*"));
        assertTrue(p.setContact("alice", "Alice,555,sip:1001@127.0.0.1,1,friend"));
        // The escaped comma keeps "Bob, Jr." as one field.
        assertTrue(p.addContact("bob,Bob\\, Jr.,556"));
        assertTrue(p.setContactSip("bob", "sip:1002@127.0.0.1"));
        assertTrue(p.addContact("carol"));
        // carol is added and then removed, so the later phone must not find her.
        assertTrue(p.delContact("carol"));
        assertTrue(p.numExists());

        // a later run (a new core reading the settings file) finds them
        SipPhone later = new SipPhone();
        later.initSipStack();
        assertEquals("1001,sip:1005@127.0.0.1", later.getBlacklist());
        assertEquals("100*", later.getWhitelist());
        assertEquals("Alice", later.getContactName("alice"));
        assertEquals("Bob, Jr.", later.getContactName("bob"));
        assertEquals("sip:1002@127.0.0.1", later.getContactSip("bob"));
        assertEquals("", later.getContact("carol"));
        // One CRLF-separated line per contact; empty trailing fields are kept and the comma in
        // Bob's name is escaped again.
        assertEquals("alice,Alice,555,sip:1001@127.0.0.1,1,friend\r\nbob,Bob\\, Jr.,556,sip:1002@127.0.0.1,,", later.getContacts());
        assertEquals("Unknown", later.getContactPresenceStr("alice"));
        assertNotNull(later.stack);
    }
}
