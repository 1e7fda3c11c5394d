package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The main window of the phone: an applet-style panel that main() hosts in a frame. The controls
 * exist from construction, because ConfigLoader sets their values and visibility both before and
 * after it calls jbInit, which lays them out.
 */
public class QuariVia extends JApplet {

    /** The command line arguments, each between CRLFs; ConfigLoader reads and then clears it. */
    static String commandline = "";
    /** How the phone is being stopped: 2 from the shutdown hook. */
    static int stopfromapi;

    boolean isStandalone;
    PhoneCore common;
    /** The SIP engine thread. */
    UserAgent mainthread;
    LogWindow logframe;
    Timer maintimer;
    /** Runs AfterStart once, shortly after start(). */
    Timer inittimer;

    /** 1 init running, 2 init finished, 5 started, 8 stopping, 10 stopped. */
    int modulestatus;
    /** 1 init timer created, 2 running, 3 AfterStart called. */
    int inittimerdone;
    /** 1 before the main timer exists, 2 once it runs, 3 after AfterStart. */
    int runtimerdone;
    boolean wpthreadrunning;
    /** When above 0 (the time it was asked), the next tick saves the settings. */
    long asynccfgsave;
    int loadedcfgfileversion;
    int sipstackstartfrom;
    int generatedhkeys;
    int auto_register;
    boolean auto_call;
    boolean auto_capabilityrequest;
    boolean auto_natkeepalive;
    boolean iscompact;
    boolean hascalltosetting;
    boolean wrongserveraddress;
    boolean usestatuscolors = true;
    int[] blinkiglines = new int[6];
    Locale deflocale;
    Color deftextcolor;
    String serverdomainandport = "";
    String cfgproxyaddress = "";
    String usr_proxydomainandport = "";
    String origproxyaddress = "";
    String color_background = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_other_foreground = "";

    // ---------------------------------------------------------------- controls

    JLabel label4 = new JLabel("Server");
    JTextField field_server = new JTextField(16);
    JLabel label2 = new JLabel("Username");
    JTextField field_username = new JTextField(16);
    JLabel label1 = new JLabel("Password");
    JPasswordField field_password = new JPasswordField(16);
    /** The display name's label. */
    JLabel jLabel1 = new JLabel("Display name");
    JTextField field_authusername = new JTextField(16);
    /** The auth username's label. */
    JLabel jLabel4 = new JLabel("Auth username");
    JTextField field_displayname = new JTextField(16);
    /** Save settings: the fields are kept for the next run. */
    JCheckBox jCheckBox1 = new JCheckBox("Save settings");
    JLabel label3 = new JLabel("Call to");
    JTextField field_callto = new JTextField(16);

    // the keypad: 1 to 9, *, 0, #
    JButton jButton1 = new JButton("1");
    JButton jButton2 = new JButton("2");
    JButton jButton3 = new JButton("3");
    JButton jButton4 = new JButton("4");
    JButton jButton5 = new JButton("5");
    JButton jButton6 = new JButton("6");
    JButton jButton7 = new JButton("7");
    JButton jButton8 = new JButton("8");
    JButton jButton9 = new JButton("9");
    JButton jButton10 = new JButton("*");
    JButton jButton11 = new JButton("0");
    JButton jButton12 = new JButton("#");

    JButton jButtonCall = new JButton("Call");
    JButton jButtonHangup = new JButton("Hang up");
    JButton jButton17 = new JButton("Register");
    JButton button1 = new JButton("Transfer");
    JButton jButton20 = new JButton("Hold");
    JButton jButton21 = new JButton("Mute");
    JButton jButton22 = new JButton("Redial");
    JButton jButton24 = new JButton("Record");
    JButton jButton18 = new JButton("Conference");
    JButton jButton19 = new JButton("DND");
    JButton jButton23 = new JButton("Forward");
    JButton jButton25 = new JButton("Monitor");
    JButton jButton13 = new JButton("Chat");
    JButton jButton30 = new JButton("Video");
    JButton jButton31 = new JButton("Video off");
    /** The compact mode buttons: show the login fields, the server settings. */
    JButton jButton14 = new JButton("Login");
    JButton jButton15 = new JButton("Config");
    /** Server configuration. */
    JButton button2 = new JButton("Server");
    JButton jButton16 = new JButton("Log");
    JButton jButton29 = new JButton("Debug");
    /** The logo. */
    JButton jButton28 = new JButton();

    // volume: jSlider1/jSlider2 speaker and microphone, jSlider3/jSlider4 the same beside icons
    JLabel jLabel2 = new JLabel("Speaker");
    JSlider jSlider1 = new JSlider(0, 100, 50);
    JLabel jLabel3 = new JLabel("Microphone");
    JSlider jSlider2 = new JSlider(0, 100, 50);
    JButton jButton26 = new JButton("Spk");
    JSlider jSlider3 = new JSlider(0, 100, 50);
    JButton jButton27 = new JButton("Mic");
    JSlider jSlider4 = new JSlider(0, 100, 50);

    /** The status text. */
    JLabel label5 = new JLabel(" ");
    /** Own presence state. */
    JLabel jLabel1xx = new JLabel(" ");
    /** The label text (labeltext): a click shows the log window. */
    JLabel label7 = new JLabel(" ");

    // the chat panel
    JTextArea jTextArea1 = new JTextArea(4, 24);
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);
    JButton button3 = new JButton("Send");
    JButton button4 = new JButton("Clear");
    JButton button5 = new JButton("Hide");

    // popup menus, made by jbInit
    JPopupMenu popupmenu_msg;
    JMenuItem popupmenu_msg_chat;
    JMenuItem popupmenu_msg_sms;
    JMenuItem popupmenu_msg_dtmf;
    JMenuItem popupmenu_msg_info;
    JMenuItem popupmenu_msg_ussd;
    JPopupMenu popupmenu_video;
    JMenuItem popupmenu_video_add;
    JMenuItem popupmenu_video_unhold;
    JMenuItem popupmenu_video_preview;
    JPopupMenu popupmenu_state;
    JMenuItem popupmenu_state_checkconnection;
    JMenuItem popupmenu_state_showdetails;
    JMenuItem popupmenu_state_clearsettings;
    JPopupMenu popupmenu_help;
    JMenuItem popupmenu_help_doc;
    JPopupMenu popupmenu_dev;
    JMenuItem popupmenu_dev_audiolist;
    JMenuItem popupmenu_dev_audioget;

    public QuariVia() {
        // shown from log level 5 on, in place of the status label
        jButton29.setVisible(false);
    }

    // ---------------------------------------------------------------- start and stop

    /**
     * Starts the window program: the arguments are name=value settings, joined into commandline
     * with a CRLF before and after each.
     */
    public static void main(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args)
            sb.append("\r\n").append(arg).append("\r\n");
        commandline = sb.toString();
        try {
            SwingUtilities.invokeAndWait(() -> {
                QuariVia phone = new QuariVia();
                phone.isStandalone = true;
                JFrame frame = new JFrame("QuariVia");
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        phone.DoStop(0);
                        frame.dispose();
                        System.exit(0);
                    }
                });
                frame.getContentPane().add(phone, BorderLayout.CENTER);
                phone.init();
                phone.start();
                Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(phone));
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Reads the configuration and sets up the window (ConfigLoader calls jbInit). */
    @Override
    public void init() {
        try {
            new ConfigLoader(this, common).onInit();
        } catch (Throwable e) {
            PutToDebugLog(1, "ERROR,init: " + e);
        }
    }

    /** Starts the init timer, whose single event runs AfterStart. */
    @Override
    public void start() {
        if (inittimerdone > 0)
            return;
        inittimerdone = 1;
        inittimer = new Timer(100, new InitTimerAction(this));
        inittimer.setRepeats(false);
        inittimer.start();
        inittimerdone = 2;
    }

    /** A browser leaving the page stops the phone only when handleappletstop is set. */
    @Override
    public void stop() {
        if (!isStandalone && common != null && common.handleAppletStop)
            DoStop(3);
    }

    @Override
    public void destroy() {
        DoStop(4);
    }

    /** Runs once after init, from the init timer. */
    void AfterStart(boolean fromapi) {
        PutToDebugLog(5, "EVENT,after start" + (fromapi ? " (api)" : ""));
        if (modulestatus < 5)
            modulestatus = 5;
        if (runtimerdone < 3)
            runtimerdone = 3;
        // the SIP engine (mainthread) is started here
    }

    /**
     * Stops the phone: the timers, the settings save (when jCheckBox1 is ticked) and the log
     * window. A second call does nothing.
     */
    void DoStop(int reason) {
        if (modulestatus >= 10)
            return;
        if (modulestatus < 8)
            modulestatus = 8;
        PutToDebugLog(3, "EVENT,stop (" + reason + ")");
        try {
            if (inittimer != null)
                inittimer.stop();
            if (maintimer != null)
                maintimer.stop();
        } catch (Throwable e) {
        }
        // the SIP engine (mainthread) is stopped here
        try {
            if (common != null && jCheckBox1.isSelected())
                SaveFieldSettings();
        } catch (Throwable e) {
            common.logException(2, "stop save", e);
        }
        try {
            if (logframe != null)
                logframe.dispose();
        } catch (Throwable e) {
        }
        modulestatus = 10;
    }

    /** The main timer's tick: saves the settings when a save was asked. */
    void QuariviaTick() {
        if (common == null)
            return;
        try {
            if (asynccfgsave > 0 || common.asynccfgsave > 0) {
                asynccfgsave = 0;
                common.asynccfgsave = 0;
                if (jCheckBox1.isSelected())
                    SaveFieldSettings();
                common.saveStoredSettings();
            }
        } catch (Throwable e) {
            common.logException(3, "tick", e);
        }
    }

    /** Stores the login fields for the next run; the password in its encoded form. */
    void SaveFieldSettings() {
        common.storeValue("serveraddress", GetFieldServer());
        common.storeValue("username", GetFieldUsername());
        common.storeValue("password", common.encodeValue(GetFieldPwd()));
        common.storeValue("authusername", GetFieldAuthusername());
        common.storeValue("displayname", GetFieldDisplayname());
    }

    // ---------------------------------------------------------------- layout

    /** Lays out the controls and joins their listeners; ConfigLoader calls it once. */
    void jbInit() throws Exception {
        JPanel login = new JPanel(new GridBagLayout());
        addRow(login, 0, label4, field_server);
        addRow(login, 1, label2, field_username);
        addRow(login, 2, label1, field_password);
        addRow(login, 3, jLabel4, field_authusername);
        addRow(login, 4, jLabel1, field_displayname);
        addRow(login, 5, label3, field_callto);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 6;
        c.anchor = GridBagConstraints.WEST;
        login.add(jCheckBox1, c);

        JPanel keypad = new JPanel(new GridLayout(4, 3, 2, 2));
        for (JButton b : new JButton[] { jButton1, jButton2, jButton3, jButton4, jButton5, jButton6,
                jButton7, jButton8, jButton9, jButton10, jButton11, jButton12 })
            keypad.add(b);

        JPanel volume = new JPanel(new GridBagLayout());
        addRow(volume, 0, jLabel2, jSlider1);
        addRow(volume, 1, jLabel3, jSlider2);
        addRow(volume, 2, jButton26, jSlider3);
        addRow(volume, 3, jButton27, jSlider4);

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(login);
        top.add(keypad);
        top.add(buttonRow(jButtonCall, jButtonHangup, jButton17, button1));
        top.add(buttonRow(jButton20, jButton21, jButton18, jButton19));
        top.add(buttonRow(jButton23, jButton25, jButton22, jButton24));
        top.add(buttonRow(jButton13, jButton30, jButton31, jButton28));
        top.add(buttonRow(jButton14, jButton15, button2, jButton16, jButton29));
        top.add(volume);

        JPanel chat = new JPanel(new BorderLayout());
        chat.add(jScrollPane1, BorderLayout.CENTER);
        chat.add(buttonRow(button3, button4, button5), BorderLayout.SOUTH);
        jTextArea1.setLineWrap(true);
        jTextArea1.setWrapStyleWord(true);

        JPanel status = new JPanel(new GridLayout(0, 1));
        status.add(label5);
        status.add(jLabel1xx);
        status.add(label7);

        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        root.add(top, BorderLayout.NORTH);
        root.add(chat, BorderLayout.CENTER);
        root.add(status, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(root, BorderLayout.CENTER);

        popupmenu_msg = new JPopupMenu();
        popupmenu_msg_chat = addItem(popupmenu_msg, "Chat");
        popupmenu_msg_sms = addItem(popupmenu_msg, "SMS");
        popupmenu_msg_dtmf = addItem(popupmenu_msg, "DTMF");
        popupmenu_msg_info = addItem(popupmenu_msg, "INFO");
        popupmenu_msg_ussd = addItem(popupmenu_msg, "USSD");
        popupmenu_video = new JPopupMenu();
        popupmenu_video_add = addItem(popupmenu_video, "Add video");
        popupmenu_video_unhold = addItem(popupmenu_video, "Unhold video");
        popupmenu_video_preview = addItem(popupmenu_video, "Preview");
        popupmenu_state = new JPopupMenu();
        popupmenu_state_checkconnection = addItem(popupmenu_state, "Check connection");
        popupmenu_state_showdetails = addItem(popupmenu_state, "Show details");
        popupmenu_state_clearsettings = addItem(popupmenu_state, "Clear settings");
        popupmenu_help = new JPopupMenu();
        popupmenu_help_doc = addItem(popupmenu_help, "Documentation");
        popupmenu_dev = new JPopupMenu();
        popupmenu_dev_audiolist = addItem(popupmenu_dev, "Audio devices");
        popupmenu_dev_audioget = addItem(popupmenu_dev, "Current audio device");

        label7.addMouseListener(new Label7MouseListener(this));
        jButton16.addActionListener(e -> showLogWindow());
    }

    private static void addRow(JPanel p, int row, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(1, 2, 1, 2);
        c.anchor = GridBagConstraints.WEST;
        p.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        p.add(field, c);
    }

    private static JPanel buttonRow(JComponent... items) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));
        for (JComponent b : items)
            p.add(b);
        return p;
    }

    private static JMenuItem addItem(JPopupMenu menu, String text) {
        JMenuItem item = new JMenuItem(text);
        menu.add(item);
        return item;
    }

    private void showLogWindow() {
        if (logframe != null) {
            logframe.setVisible(true);
            logframe.toFront();
        }
    }

    /** Translates the texts the window shows. */
    void TranslateGUI() {
        if (common == null)
            return;
        Component[] all = { label1, label2, label3, label4, label5, label7, jLabel1, jLabel2, jLabel3,
                jLabel4, jCheckBox1, jButtonCall, jButtonHangup, button1, button2, button3, button4,
                button5, jButton13, jButton14, jButton15, jButton16, jButton17, jButton18, jButton19,
                jButton20, jButton21, jButton22, jButton23, jButton24, jButton25, jButton26, jButton27,
                jButton29, jButton30, jButton31 };
        for (Component c : all) {
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                if (l.getText() != null && l.getText().trim().length() > 0)
                    l.setText(common.translate(l.getText()));
            } else if (c instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) c;
                if (b.getText() != null && b.getText().length() > 0)
                    b.setText(common.translate(b.getText()));
            }
            if (c instanceof JComponent && ((JComponent) c).getToolTipText() != null)
                ((JComponent) c).setToolTipText(common.translate(((JComponent) c).getToolTipText()));
        }
    }

    // ---------------------------------------------------------------- fields and status

    /**
     * Sets the server field; setdomain also makes it serverdomainandport, source (who set it) is
     * logged.
     */
    void SetFieldServer(String addr, boolean setdomain, int source) {
        String a = addr == null ? "" : addr.trim();
        field_server.setText(a);
        if (setdomain)
            serverdomainandport = a;
        PutToDebugLog(5, "EVENT,serveraddress set to " + a + " (" + source + ")");
    }

    void SetFieldUsername(String s) {
        field_username.setText(s == null ? "" : s.trim());
    }

    /** Sets the password field; a value in the settings file's encoded form is decoded first. */
    void SetFieldPwd(String s) {
        String p = s == null ? "" : s;
        if (common != null)
            p = common.decodeValue(p);
        field_password.setText(p.trim());
    }

    void SetFieldAuthusername(String s) {
        field_authusername.setText(s == null ? "" : s.trim());
    }

    void SetFieldDisplayname(String s) {
        field_displayname.setText(s == null ? "" : s.trim());
    }

    /** Sets the call-to field; without replace only an empty field is filled. */
    void SetFieldCallto(String s, boolean replace) {
        if (replace || GetFieldCallto().length() < 1)
            field_callto.setText(s == null ? "" : s.trim());
    }

    String GetFieldServer() {
        return field_server.getText().trim();
    }

    String GetFieldUsername() {
        return field_username.getText().trim();
    }

    String GetFieldPwd() {
        return new String(field_password.getPassword()).trim();
    }

    String GetFieldAuthusername() {
        return field_authusername.getText().trim();
    }

    String GetFieldDisplayname() {
        return field_displayname.getText().trim();
    }

    String GetFieldCallto() {
        return field_callto.getText().trim();
    }

    void SetStatusText(String text) {
        label5.setText(text == null || text.length() < 1 ? " " : text);
        PutToDebugLog(5, "EVENT,status: " + text);
    }

    /**
     * Fills the login fields that are still empty from the values stored by an earlier run, and
     * reads the stored config file version.
     */
    void LoadSettings() {
        if (common == null)
            return;
        loadedcfgfileversion = PhoneCore.parseIntOr(common.readSetting("cfgfileversion"), 0);
        if (GetFieldServer().length() < 1 && common.readSetting("serveraddress").length() > 0)
            SetFieldServer(common.readSetting("serveraddress"), true, 3);
        if (GetFieldUsername().length() < 1)
            SetFieldUsername(common.readSetting("username"));
        if (GetFieldPwd().length() < 1)
            SetFieldPwd(common.decodeValue(common.readSetting("password")));
        if (GetFieldAuthusername().length() < 1)
            SetFieldAuthusername(common.readSetting("authusername"));
        if (GetFieldDisplayname().length() < 1)
            SetFieldDisplayname(common.readSetting("displayname"));
    }

    /** Sets the speaker (out) or microphone sliders from the stored volume. */
    void LoadVolumeSettings(boolean out) {
        if (common == null)
            return;
        if (out) {
            jSlider1.setValue(common.loadVolume(true, jSlider1.getValue()));
            jSlider3.setValue(common.loadVolume(true, jSlider3.getValue()));
        } else {
            jSlider2.setValue(common.loadVolume(false, jSlider2.getValue()));
            jSlider4.setValue(common.loadVolume(false, jSlider4.getValue()));
        }
    }

    /** Checks the display name once after start: the field's value is what the settings use. */
    void checkdisplayname() {
        String dn = GetFieldDisplayname();
        SetFieldDisplayname(dn);
        if (common != null && dn.length() > 0 && !dn.equals(common.getParam("displayname", "")))
            common.setParam("displayname", dn);
    }

    /** Press and release on label7: the state menu on the platform's popup trigger. */
    void PA_mousePressed(MouseEvent e) {
        showStateMenu(e);
    }

    void PA_mouseReleased(MouseEvent e) {
        showStateMenu(e);
    }

    private void showStateMenu(MouseEvent e) {
        if (e.isPopupTrigger() && popupmenu_state != null)
            popupmenu_state.show(e.getComponent(), e.getX(), e.getY());
    }

    /** A click on label7 shows the log window, where there is one. */
    void label7_mouseClicked(MouseEvent e) {
        if (!e.isPopupTrigger())
            showLogWindow();
    }

    // ---------------------------------------------------------------- parameters and logging

    void PutToDebugLog(int level, String text) {
        if (common != null)
            common.log(level, text);
        else
            System.err.println(text);
    }

    void LogEnvironment() {
        PutToDebugLog(3, "EVENT,java " + System.getProperty("java.version") + " "
                + System.getProperty("java.vendor") + ", os " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", workdir "
                + (common != null ? common.workDir : System.getProperty("user.dir")));
    }

    /** No browser page hosts the standalone window: there is no JavaScript object to join. */
    void InitJSObj() {
    }

    /** A standalone window has no page. */
    @Override
    public URL getDocumentBase() {
        if (isStandalone)
            return null;
        return super.getDocumentBase();
    }

    /** A parameter: standalone from the core's settings, else from the page; null when absent. */
    @Override
    public String getParameter(String name) {
        if (isStandalone)
            return common == null ? null : common.getParam(name, null);
        try {
            return super.getParameter(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /** A parameter as a number; absent or not a number gives def. */
    int getParameter(String name, int def) {
        String v = getParameter(name);
        return v == null ? def : PhoneCore.parseIntOr(v, def);
    }

    /**
     * Takes the parameters of the page URL's query (a=1&b=2), URL-decoded, as the command line's
     * are taken; a value set through the API is kept.
     */
    void parseDOCParams(String query) {
        if (query == null || common == null)
            return;
        String q = query.indexOf('#') >= 0 ? query.substring(0, query.indexOf('#')) : query;
        for (String pair : q.split("&")) {
            int p = pair.indexOf('=');
            if (p < 1)
                continue;
            String name = urlDecode(pair.substring(0, p)).trim();
            String value = urlDecode(pair.substring(p + 1)).trim();
            if (name.length() < 1 || value.length() < 1 || value.equals("undefined"))
                continue;
            if (common.getApiParameter(name).length() > 0)
                continue;
            common.rememberParameter(name, value);
            if (common.applyParameter(name, value, false, 5, false))
                common.configFound = true;
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return s;
        }
    }

    /**
     * The video configuration level: cfgvideo when given, else the "video" setting (-1). Above 2
     * the video settings are read even when video is off.
     */
    int ProcessCfgvideo(int cfgvideo) {
        int v = cfgvideo;
        if (v < 0 && common != null)
            v = common.getIntParam("video", 0);
        return v < 0 ? 0 : v;
    }

    void SetCodec(String codec) {
        PhoneCore.codec = codec.trim();
        if (common != null)
            common.setParam("codec", PhoneCore.codec);
    }

    void SetPrefCodec(String codec) {
        PhoneCore.prefCodec = codec.trim();
        if (common != null)
            common.setParam("prefcodec", PhoneCore.prefCodec);
    }

    void SetVCodec(String codec) {
        PhoneCore.videoCodec = codec.trim();
        if (common != null)
            common.setParam("vcodec", PhoneCore.videoCodec);
    }

    void SetPrefVCodec(String codec) {
        PhoneCore.prefVideoCodec = codec.trim();
        if (common != null)
            common.setParam("prefvcodec", PhoneCore.prefVideoCodec);
    }

    /** The adbtlc switch 914: nothing of this build changes with it; it is logged. */
    void API_SetAChange() {
        PutToDebugLog(5, "EVENT,adbtlc a change: nothing to change");
    }

    /** The adbtlc switch 741: nothing of this build changes with it; it is logged. */
    void API_SetBChange() {
        PutToDebugLog(5, "EVENT,adbtlc b change: nothing to change");
    }
}
