package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * W2-W9: the window's own handlers against the SIP server of stubs/servers.sh (users 1001-1003 at
 * 127.0.0.1); the other phones are UserAgents with their own PhoneCore. Calls and messages name
 * the phone's own address (the server relays them), so other phones registered under the same
 * users elsewhere do not answer them.
 */
class WindowTest {

    @TempDir(cleanup = CleanupMode.NEVER)
    Path dir;
    String oldDir;
    QuariVia phone;
    JFrame frame;
    UserAgent peer, peer2;

    @BeforeEach
    void setUp() throws Exception {
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        PhoneCore.logLevel = 1;
        phone = ConfigLoaderTest.start("serveraddress=127.0.0.1", "username=1001", "password=pass1001",
                "compact=true", "haslogo=true", "has_video=true");
        edt(() -> {
            frame = new JFrame("QuariVia"); // hosted as main hosts it, so that the shown controls are on screen
            frame.getContentPane().add(phone);
            phone.start();
            frame.pack();
            frame.setVisible(true);
        });
        waitFor("registered", () -> status().equals("Registered"));
    }

    @AfterEach
    void tearDown() throws Exception {
        edt(() -> {
            phone.DoStop(0);
            frame.dispose();
        });
        for (UserAgent ua : new UserAgent[] { peer, peer2 })
            if (ua != null)
                ua.stopAgent(true);
        System.setProperty("user.dir", oldDir);
    }

    /** A second phone: its own core and engine, registered. */
    static UserAgent startPeer(String user) {
        PhoneCore core = new PhoneCore();
        core.setApiParameter("serveraddress", "127.0.0.1");
        core.setApiParameter("username", user);
        core.setApiParameter("password", "pass" + user);
        UserAgent ua = new UserAgent(core);
        ua.start();
        ua.register();
        waitFor(user + " registered", () -> ua.registered);
        return ua;
    }

    /** The address of a phone's engine, through the server but past its user location. */
    static String uri(UserAgent ua) {
        return "sip:" + ua.user + "@127.0.0.1:" + ua.localPort;
    }

    static boolean got(UserAgent ua, String prefix) {
        synchronized (ua.core.notifications) {
            return ua.core.notifications.stream().anyMatch(l -> l.startsWith(prefix));
        }
    }

    static int state(UserAgent ua, int line) {
        Endpoint ep = ua.getLine(line);
        return ep == null ? -1 : ep.state;
    }

    static void waitFor(String what, BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); PhoneCore.sleepMillis(20))
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T onEdt(Callable<T> c) {
        Object[] out = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out[0] = c.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    String status() {
        return onEdt(() -> phone.label5.getText());
    }

    /** Clicks a control later, so that the dialog it may open does not block the test. */
    static void clickLater(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** A user's click on a control of the window, which must be on screen. */
    static void click(AbstractButton b) throws Exception {
        waitFor(b.getText() + " shown", () -> onEdt(b::isShowing));
        edt(b::doClick);
    }

    /** Opens a control's menu with a click and clicks one of its items later (as clickLater). */
    static void choose(AbstractButton control, AbstractButton item) throws Exception {
        click(control);
        waitFor(item.getText() + " shown", () -> onEdt(item::isShowing));
        clickLater(item);
    }

    /** Answers the dialog the window shows (input: the text, null: just OK) and returns its message. */
    static String answerDialog(String input) {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor("a dialog", () -> (pane[0] = onEdt(WindowTest::showingPane)) != null);
        return onEdt(() -> {
            String msg = String.valueOf(pane[0].getMessage());
            if (input != null)
                pane[0].setInputValue(input);
            pane[0].setValue(JOptionPane.OK_OPTION);
            return msg;
        });
    }

    static JOptionPane showingPane() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                for (Component c : ((JDialog) w).getContentPane().getComponents())
                    if (c instanceof JOptionPane)
                        return (JOptionPane) c;
        return null;
    }

    /** The window calls 1002 (a peer it starts), which answers; returns the window's line. */
    Endpoint callPeer() throws Exception {
        peer = startPeer("1002");
        edt(() -> {
            phone.SetFieldCallto(uri(peer), true);
            phone.jButtonCall.doClick();
        });
        waitFor("the peer rings", () -> state(peer, 1) == Endpoint.INCOMING);
        peer.accept(1);
        waitFor("the call is up", () -> phone.CurrentLine() != null && phone.CurrentLine().state == Endpoint.SPEAKING);
        return phone.CurrentLine();
    }

    @Test
    void w2RegisterButtonTogglesAndShowsTheFailureReason() throws Exception {
        assertEquals("1001", phone.common.getParam("authusername", ""), "an empty auth name field authenticates with the username");
        edt(phone.jButton17::doClick);
        waitFor("unregistered", () -> status().equals("Unregistered"));
        edt(phone.jButton17::doClick);
        waitFor("registered again", () -> status().equals("Registered"));
        edt(() -> {
            phone.field_password.setText("wrong");
            phone.jButton17.doClick();
        });
        waitFor("unregistered", () -> !phone.mainthread.registered);
        edt(phone.jButton17::doClick);
        waitFor("the failure", () -> status().startsWith("Register failed: 403"));
    }

    @Test
    void w3AcceptDtmfHangupRejectKeypadAndCompactButtons() throws Exception {
        peer = startPeer("1002");
        edt(() -> phone.jButton1.doClick());
        assertEquals("1", onEdt(phone::GetFieldCallto), "without a call a digit goes into the field");
        peer.call(0, uri(phone.mainthread));
        waitFor("ringing", () -> onEdt(() -> phone.jButtonCall.getText()).equals("Accept"));
        waitFor("the caller shown", () -> status().startsWith("Incoming call from 1002"));
        edt(phone.jButtonCall::doClick);
        waitFor("answered", () -> state(peer, 1) == Endpoint.SPEAKING);
        edt(() -> {
            phone.jButton5.doClick();
            phone.jButton6.doClick();
            phone.jButton11.doClick();
        });
        waitFor("DTMF 5 6 0", () -> got(peer, "DTMF,1,5") && got(peer, "DTMF,1,6") && got(peer, "DTMF,1,0"));
        edt(phone.jButtonHangup::doClick);
        waitFor("hung up", () -> got(peer, "CDR,1") && peer.getLine(1) == null);
        peer.call(0, uri(phone.mainthread));
        waitFor("ringing again", () -> onEdt(() -> phone.jButtonHangup.getText()).equals("Reject"));
        edt(phone.jButtonHangup::doClick);
        waitFor("rejected", () -> status().startsWith("Call finished (486"));
        assertFalse(onEdt(phone.field_username::isShowing), "compact mode hides the login fields");
        click(phone.jButton14);
        assertTrue(onEdt(() -> phone.field_username.isShowing() && phone.field_password.isShowing()),
                "the compact login button shows the login fields");
    }

    @Test
    void w4HoldMuteConferenceDtmfInfoAndDnd() throws Exception {
        Endpoint ep = callPeer();
        edt(phone.jButton20::doClick);
        waitFor("held", () -> ep.state == Endpoint.HOLD);
        edt(phone.jButton20::doClick);
        waitFor("taken back", () -> ep.state == Endpoint.SPEAKING);
        edt(phone.jButton21::doClick);
        assertTrue(ep.muted);
        clickLater(phone.popupmenu_msg_dtmf);
        answerDialog("42");
        waitFor("DTMF 4 2", () -> got(peer, "DTMF,1,4") && got(peer, "DTMF,1,2"));
        clickLater(phone.popupmenu_msg_info);
        answerDialog("hello info");
        waitFor("INFO", () -> got(peer, "INFO,1,text/plain,hello info"));

        peer2 = startPeer("1003");
        edt(() -> {
            phone.SetFieldCallto(uri(peer2), true);
            phone.jButton18.doClick();
        });
        waitFor("1003 rings", () -> state(peer2, 1) == Endpoint.INCOMING);
        peer2.accept(1);
        waitFor("both calls in the conference", () -> ep.conference && phone.mainthread.getLine(2) != null
                && phone.mainthread.getLine(2).conference);
        edt(phone.jButton18::doClick);
        assertFalse(ep.conference, "a second click leaves the conference");

        edt(phone.jButton19::doClick);
        assertTrue(phone.common.dndOn);
        peer2.hangup(1);
        peer2.call(0, uri(phone.mainthread));
        waitFor("busy while DND is on", () -> got(peer2, "CDR,1,1003,1001,-1,0,486"));
    }

    @Test
    void w5ChatBothWaysAndSms() throws Exception {
        peer = startPeer("1002");
        peer.sendMessage(-1, uri(phone.mainthread), "hello window", null);
        waitFor("the message shown", () -> onEdt(() -> phone.jTextArea1.getText()).contains("1002: hello window"));
        edt(() -> {
            phone.jTextArea1.append("hello peer");
            phone.button3.doClick();
        });
        waitFor("the peer got it", () -> got(peer, "CHAT,-1,1001,1002,hello peer"));
        assertEquals("1002: hello window\nme > 1002: hello peer\n", onEdt(phone.jTextArea1::getText));
        edt(() -> phone.SetFieldCallto(uri(peer), true));
        clickLater(phone.popupmenu_msg_sms);
        answerDialog("an sms");
        waitFor("the sms", () -> got(peer, "CHAT,-1,1001,1002,an sms"));
    }

    @Test
    void w6VolumesReachTheLineAndAreStoredAndDevicesArePicked() throws Exception {
        Endpoint ep = callPeer();
        waitFor("audio", () -> ep.audio != null);
        edt(() -> phone.jSlider1.setValue(80));
        edt(() -> phone.jSlider4.setValue(30));
        assertEquals(80, phone.jSlider3.getValue());
        assertEquals(30, phone.jSlider2.getValue());
        assertEquals(80, ep.audio.volumeOut);
        assertEquals(30, ep.audio.volumeIn);
        assertEquals(80, phone.common.loadVolume(true, -1));
        assertEquals(30, phone.common.loadVolume(false, -1));

        edt(phone.popupmenu_dev_audiolist::doClick);
        AbstractButton first = (AbstractButton) phone.popupmenu_devlist.getComponent(0);
        edt(first::doClick);
        String name = phone.common.getParam("audiodevicein", "");
        assertTrue(name.length() > 0 && first.getText().endsWith(name));
        assertEquals(name, phone.common.readSetting("audiodevicein"));
        clickLater(phone.popupmenu_dev_audioget);
        assertTrue(answerDialog(null).startsWith("Microphone: " + name));
    }

    @Test
    void w7CheckConnectionDetailsClearSettingsHelpAndLineSelector() throws Exception {
        choose(phone.button2, phone.popupmenu_state_checkconnection);
        assertTrue(answerDialog(null).startsWith("127.0.0.1 answered 200 OK"));
        choose(phone.button2, phone.popupmenu_state_showdetails);
        assertTrue(answerDialog(null).startsWith("Registration: registered\nAccount: 1001@127.0.0.1"));
        choose(phone.jButton28, phone.popupmenu_help_doc);
        String help = answerDialog(null);
        assertTrue(help.startsWith("QuariVia help") && help.contains("name=value"), help);
        assertTrue(phone.common.readSetting("oldcommandline").length() > 0);
        choose(phone.button2, phone.popupmenu_state_clearsettings);
        waitFor("the settings cleared", () -> phone.common.readSetting("oldcommandline").isEmpty());
        assertFalse(phone.jCheckBox1.isSelected(), "the stop must not store the fields again");
        edt(() -> phone.jComboBox1.setSelectedIndex(2));
        assertEquals(2, phone.selectedline);
    }

    @Test
    void w8VideoAddStopAndPreview() throws Exception {
        Endpoint ep = callPeer();
        choose(phone.jButton30, phone.popupmenu_video_add);
        waitFor("the peer gets video", () -> peer.getLine(1).incomingVideo);
        assertTrue(peer.lastReceived.get("INVITE").bodyText().matches("(?s).*\nm=video [1-9].*"));
        click(phone.jButton31);
        waitFor("the video removed", () -> !peer.getLine(1).incomingVideo);
        assertTrue(peer.lastReceived.get("INVITE").bodyText().contains("\nm=video 0 "));
        assertEquals(Endpoint.SPEAKING, ep.state);
        choose(phone.jButton30, phone.popupmenu_video_preview);
        answerDialog(null); // the preview answers in a dialog (it tells of the camera, absent here)
    }

    @Test
    void w9ShutdownHookUnregistersAndStops() throws Exception {
        UserAgent engine = phone.mainthread;
        new ShutdownHookThread(phone).run();
        assertNull(phone.mainthread);
        assertEquals(10, phone.modulestatus);
        assertFalse(engine.active);
        assertEquals(3, engine.registerStatus, "the server confirmed the unregistration");
        assertTrue(engine.udp.isClosed());
    }
}
