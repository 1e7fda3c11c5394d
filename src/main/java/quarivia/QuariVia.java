package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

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

    /**
     * True when main hosts the window in a frame. getParameter, getDocumentBase and stop behave
     * differently then.
     */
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
    /**
     * The colour SetStatus uses when a state has none.
     */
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
    /** The line the window works on (jComboBox1); 0 takes the line that fits. */
    int selectedline;
    /** The number last called, for redial. */
    String lastcallto = "";
    /** Set by the conference button while the call that joins the conference is made. */
    boolean conferencepending;
    /** Set at start when auto_call calls the call-to number once the phone is ready. */
    boolean autocallpending;
    /** The line being recorded by the record button, 0 none. */
    int recordingline;
    /** The peer the chat panel writes to. */
    String chatpeer = "";
    /** The end of the conversation in jTextArea1: what follows is the message being written. */
    int chatlogend;
    /** The peer whose calls the monitor button watches (BLF), "" none. */
    String monitoredpeer = "";
    ButtonHandler buttonhandler = new ButtonHandler(this);
    MenuHandler menuhandler = new MenuHandler(this);
    ChangeHandler changehandler = new ChangeHandler(this);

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
    /** The keypad's buttons in the order of KEYPAD_DIGITS. */
    final JButton[] keypadbuttons = { jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9,
            jButton10, jButton11, jButton12 };
    /**
     * Character i is the digit of keypadbuttons[i].
     */
    static final String KEYPAD_DIGITS = "123456789*0#";

    JButton jButtonCall = new JButton("Call");
    JButton jButtonHangup = new JButton("Hang up");
    /** The line selector: "Auto", then each line. */
    JComboBox<String> jComboBox1 = new JComboBox<>();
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
    JPanel chatpanel;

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
    /** The device list that the audio-device item makes: picking one sets it (MenuHandler). */
    JPopupMenu popupmenu_devlist;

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
        // Each argument is wrapped in CRLFs. Example: a=1 b=2 gives "\r\na=1\r\n\r\nb=2\r\n", so
        // every setting stands on a line of its own.
        for (String arg : args)
            sb.append("\r\n").append(arg).append("\r\n");
        commandline = sb.toString();
        try {
            // The window is built and started on the event thread. invokeAndWait returns only
            // after that, and a throw there ends the program with exit code 1.
            SwingUtilities.invokeAndWait(() -> {
                QuariVia phone = new QuariVia();
                phone.isStandalone = true;
                JFrame frame = new JFrame("QuariVia");
                // Closing is left to the listener, so DoStop runs before the frame is disposed and
                // the JVM exits.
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
                // The hook is added only after start. An exit during init or start does not go
                // through it.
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
        // A repeated call returns at once when common is set.
        if (common != null)
            return; // the configuration runs once
        try {
            new ConfigLoader(this, common).onInit();
        } catch (Throwable e) {
            PutToDebugLog(1, "ERROR,init: " + e);
        }
    }

    /** Starts the init timer, whose single event runs AfterStart. */
    @Override
    public void start() {
        // start can be called more than once; only the first call makes the init timer.
        if (inittimerdone > 0)
            return;
        inittimerdone = 1;
        inittimer = new Timer(100, new InitTimerAction(this));
        // One event only, 100 ms after start, so AfterStart runs once the window is up.
        inittimer.setRepeats(false);
        inittimer.start();
        inittimerdone = 2;
    }

    /** A browser leaving the page stops the phone only when handleappletstop is set. */
    @Override
    public void stop() {
        // The standalone window ignores stop; the frame's close button and destroy stop it
        // instead.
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
        // Only raised: a stop that began before this first tick (8 or 10) is kept.
        if (modulestatus < 5)
            modulestatus = 5;
        if (runtimerdone < 3)
            runtimerdone = 3;
        if (common == null)
            return;
        StartEngine();
        if (auto_register > 0)
            DoRegister();
        // A pending call needs auto_call, a call-to setting and a non-empty call-to field. The
        // tick makes the call once the engine is up.
        autocallpending = auto_call && hascalltosetting && GetFieldCallto().length() > 0;
    }

    /** Starts the SIP engine thread once; the status label tells when it cannot start. */
    void StartEngine() {
        // An engine that failed to start is kept too, so later calls do not retry. EngineReady
        // then reports it as not running.
        if (mainthread != null)
            return;
        try {
            mainthread = new UserAgent(common);
            mainthread.start();
            if (!mainthread.active)
                SetStatusText(common.translate("Cannot start the SIP engine"));
            PutToDebugLog(3, "EVENT,sip engine " + (mainthread.active ? "started" : "failed"));
        } catch (Throwable e) {
            common.logException(1, "start engine", e);
            SetStatusText(common.translate("Cannot start the SIP engine"));
        }
    }

    /**
     * Stops the phone: the timers, the settings save (when jCheckBox1 is ticked) and the log
     * window. A second call does nothing.
     */
    void DoStop(int reason) {
        // A second DoStop, from the close button, destroy, stop or the shutdown hook, returns here
        // once the first has finished.
        if (modulestatus >= 10)
            return;
        // A raise only: 8 marks the stop as under way. AfterStart raises to 5 only from below, so
        // it cannot undo this.
        if (modulestatus < 8)
            modulestatus = 8;
        PutToDebugLog(3, "EVENT,stop (" + reason + ")");
        try {
            // The timers stop first, so no tick runs against an engine that is being torn down.
            // Each step has its own try so that one failure does not skip the rest.
            if (inittimer != null)
                inittimer.stop();
            if (maintimer != null)
                maintimer.stop();
        } catch (Throwable e) {
        }
        try {
            // unregisters (waiting up to 2 s for the answer) and ends the calls and the threads
            UserAgent ua = mainthread;
            // mainthread is cleared before the engine is stopped, so the tick and the buttons see
            // no engine while stopAgent is still waiting.
            mainthread = null;
            if (ua != null)
                ua.stopAgent(true);
        } catch (Throwable e) {
            common.logException(2, "stop engine", e);
        }
        // The fields are stored only while "Save settings" is ticked and autoCfgSave is on. Clear
        // settings unticks the box so a stop does not store them again.
        try {
            if (common != null && jCheckBox1.isSelected() && common.autoCfgSave > 0)
                SaveFieldSettings();
        } catch (Throwable e) {
            common.logException(2, "stop save", e);
        }
        try {
            if (logframe != null)
                logframe.dispose();
        } catch (Throwable e) {
        }
        // Set only at the end, so the guard above treats a stop that is still running as not
        // finished.
        modulestatus = 10;
    }

    /**
     * The main timer's tick: handles the engine's notifications, keeps the buttons and the lines'
     * volumes up to date, makes a pending automatic call and saves the settings when a save was
     * asked.
     */
    void QuariviaTick() {
        if (common == null)
            return;
        try {
            // Notifications are handled before UpdateButtons, so the buttons show the state those
            // notifications brought.
            ProcessNotifications();
            if (common.asyncneedproxyauthui == 1)
                AskProxyCredentials();
            UpdateButtons();
            ApplyVolumes();
            // the automatic call waits for the registration's answer; a failed one drops it
            if (autocallpending && mainthread != null && mainthread.active && (auto_register < 1 || mainthread.registerStatus > 0)) {
                // Cleared before calling, so a call that fails is not retried on every tick.
                autocallpending = false;
                if (auto_register < 1 || mainthread.registered)
                    StartCall(GetFieldCallto());
            }
        } catch (Throwable e) {
            common.logException(3, "tick events", e);
        }
        try {
            // The save can be asked from this window (asynccfgsave) or from the core. Both flags
            // are cleared before saving, so a save that throws is not attempted again each tick.
            if (asynccfgsave > 0 || common.asynccfgsave > 0) {
                asynccfgsave = 0;
                common.asynccfgsave = 0;
                if (jCheckBox1.isSelected() && common.autoCfgSave > 0)
                    SaveFieldSettings();
                common.saveStoredSettings();
            }
        } catch (Throwable e) {
            common.logException(3, "tick", e);
        }
    }

    /**
     * The HTTP proxy of the tunnel asks for credentials (TlsConnectionThread waits on
     * asyncneedproxyauthui): 3 when they were given, 4 when the user cancelled.
     */
    void AskProxyCredentials() {
        // Set to 2 before the dialog opens. A modal dialog keeps dispatching events, so a tick
        // that runs while it is open sees 2 rather than 1 and does not open a second dialog on top
        // of it.
        common.asyncneedproxyauthui = 2;
        JTextField user = new JTextField(common.proxyUser);
        JPasswordField pwd = new JPasswordField(common.proxyPassword);
        int r = JOptionPane.showConfirmDialog(this, new Object[] { common.translate("Proxy username"), user,
                common.translate("Proxy password"), pwd }, common.translate("Proxy authentication"), JOptionPane.OK_CANCEL_OPTION);
        if (r == JOptionPane.OK_OPTION) {
            common.proxyUser = user.getText().trim();
            common.proxyPassword = new String(pwd.getPassword());
        }
        // Cancelling leaves proxyUser and proxyPassword as they were. Only the code, 3 or 4, tells
        // the waiting side what the user chose.
        common.asyncneedproxyauthui = r == JOptionPane.OK_OPTION ? 3 : 4;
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

        // GridLayout fills row by row, so the order of keypadbuttons gives the rows 1 2 3, 4 5 6,
        // 7 8 9 and * 0 #.
        JPanel keypad = new JPanel(new GridLayout(4, 3, 2, 2));
        for (JButton b : keypadbuttons)
            keypad.add(b);
        // Four lines when there is no core or maxLines is not positive.
        int lines = common != null && common.maxLines > 0 ? common.maxLines : 4;
        // Index 0 is "Auto" and index i is line i; jComboBox1_actionPerformed takes the index as
        // the line number.
        jComboBox1.addItem("Auto");
        for (int i = 1; i <= lines; i++)
            jComboBox1.addItem("Line " + i);
        jComboBox1.setToolTipText("Line");

        JPanel volume = new JPanel(new GridBagLayout());
        addRow(volume, 0, jLabel2, jSlider1);
        addRow(volume, 1, jLabel3, jSlider2);
        addRow(volume, 2, jButton26, jSlider3);
        addRow(volume, 3, jButton27, jSlider4);

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(login);
        top.add(keypad);
        top.add(buttonRow(jComboBox1, jButtonCall, jButtonHangup, jButton17, button1));
        top.add(buttonRow(jButton20, jButton21, jButton18, jButton19));
        top.add(buttonRow(jButton23, jButton25, jButton22, jButton24));
        top.add(buttonRow(jButton13, jButton30, jButton31, jButton28));
        top.add(buttonRow(jButton14, jButton15, button2, jButton16, jButton29));
        top.add(volume);

        JPanel chat = new JPanel(new BorderLayout());
        chat.add(jScrollPane1, BorderLayout.CENTER);
        chat.add(buttonRow(button3, button4, button5), BorderLayout.SOUTH);
        chatpanel = chat;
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

        // the controls with a listener class of their own
        jButton6.addActionListener(new JButton6ActionListener(this));
        // Buttons 6, 9 and 0 have listener classes of their own and are left out of the forwarding
        // loop below. A button in both lists would run its action twice.
        jButton9.addActionListener(new JButton9ActionListener(this));
        jButton11.addActionListener(new Button11Listener(this));
        jButton14.addActionListener(new Button14Listener(this));
        jButton18.addActionListener(new Button18ActionListener(this));
        jButton21.addActionListener(new JButton21ActionListener(this));
        jButton24.addActionListener(new JButton24ActionListener(this));
        button3.addActionListener(new Button3Listener(this));
        jSlider1.addChangeListener(new Slider1ChangeListener(this));
        jComboBox1.addActionListener(new ComboBox1ActionListener(this));
        popupmenu_msg_chat.addActionListener(new ChatActionListener(this));
        popupmenu_msg_sms.addActionListener(new SmsActionListener(this));
        popupmenu_msg_dtmf.addActionListener(new DtmfMenuListener(this));
        popupmenu_msg_info.addActionListener(new InfoMenuListener(this));
        popupmenu_msg_ussd.addActionListener(new UssdMenuListener(this));
        popupmenu_video_add.addActionListener(new VideoAddActionListener(this));
        popupmenu_video_unhold.addActionListener(new VideoUnholdActionListener(this));
        popupmenu_video_preview.addActionListener(new VideoPreviewMenuListener(this));
        popupmenu_state_checkconnection.addActionListener(new CheckConnectionActionListener(this));
        popupmenu_state_showdetails.addActionListener(new ShowDetailsMenuListener(this));
        popupmenu_state_clearsettings.addActionListener(new ClearSettingsMenuListener(this));
        popupmenu_help_doc.addActionListener(new HelpDocAction(this));
        popupmenu_dev_audiolist.addActionListener(new PopupAudioListListener(this));
        popupmenu_dev_audioget.addActionListener(new AudioGetMenuListener(this));
        // the other buttons and sliders go through the window's generic handlers
        for (JButton b : new JButton[] { jButton1, jButton2, jButton3, jButton4, jButton5, jButton7, jButton8,
                jButton10, jButton12, jButtonCall, jButtonHangup, jButton17, button1, button2, button4, button5,
                jButton13, jButton15, jButton19, jButton20, jButton22, jButton23, jButton25, jButton26, jButton27,
                jButton28, jButton29, jButton30, jButton31 })
            b.addActionListener(new ForwardingActionListener(buttonhandler));
        // jSlider1 has its own listener above, so only the other three go to changehandler.
        for (JSlider sl : new JSlider[] { jSlider2, jSlider3, jSlider4 })
            sl.addChangeListener(new StateChangeListener(changehandler));
        // the speaker and microphone labels, like their buttons, open the device menu
        for (JLabel l : new JLabel[] { jLabel2, jLabel3 })
            l.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    ShowMenu(popupmenu_dev, l);
                }
            });
    }

    /**
     * The label goes in column 0 of the row, and the field in column 1, which takes the extra
     * width.
     */
    private static void addRow(JPanel p, int row, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(1, 2, 1, 2);
        c.anchor = GridBagConstraints.WEST;
        p.add(label, c);
        // The field stretches across the row's spare width, so the fields line up in one column.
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
                // Blank labels (" ") are skipped. A text that translate does not map is expected
                // to come back unchanged.
                if (l.getText() != null && l.getText().trim().length() > 0)
                    l.setText(common.translate(l.getText()));
            } else if (c instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) c;
                // Empty button texts are skipped, so the logo button is not given a text.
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
        // A null becomes "", and the address is trimmed before it reaches the field or
        // serverdomainandport.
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
        // Without a core the value goes into the field as given, undecoded.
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
        // Without replace, a number the user has already typed is kept.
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
        // An empty text becomes " ", because a JLabel with no text has no height and the status
        // row would collapse.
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
        // Only empty fields are filled, so values already set, from the command line or the page,
        // win over the stored ones. The server is given source 3 in the log.
        if (GetFieldServer().length() < 1 && common.readSetting("serveraddress").length() > 0)
            SetFieldServer(common.readSetting("serveraddress"), true, 3);
        // The empty fields are checked one by one, so a stored username can fill the field even
        // when the server was already set.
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
            // The slider's current value is passed as the default for when no volume is stored.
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
        // Only a non-empty name that differs from the setting is written, so an empty field never
        // clears the setting.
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

    /**
     * Some platforms raise the popup trigger on press and others on release, which is why both
     * handlers check.
     */
    private void showStateMenu(MouseEvent e) {
        if (e.isPopupTrigger() && popupmenu_state != null)
            popupmenu_state.show(e.getComponent(), e.getX(), e.getY());
    }

    /** A click on label7 shows the log window, where there is one. */
    void label7_mouseClicked(MouseEvent e) {
        if (!e.isPopupTrigger())
            showLogWindow();
    }

    // ---------------------------------------------------------------- registration

    /**
     * Puts the login fields into the settings the engine reads and registers; an empty auth
     * username field authenticates with the username.
     */
    void DoRegister() {
        if (!EngineReady())
            return;
        // The engine reads the fields' settings when it handles REGISTER, so they are copied in
        // first.
        ApplyFieldSettings();
        mainthread.queueCommand("REGISTER");
    }

    /** The login fields into the core's settings (the password in its encoded form). */
    void ApplyFieldSettings() {
        String auth = GetFieldAuthusername();
        common.setParam("serveraddress", GetFieldServer());
        common.setParam("username", GetFieldUsername());
        common.setParam("password", common.encodeValue(GetFieldPwd()));
        // An empty auth username field authenticates with the username.
        common.setParam("authusername", auth.length() > 0 ? auth : GetFieldUsername());
        common.setParam("displayname", GetFieldDisplayname());
    }

    /** The register button: unregisters while registered (or registering), else registers. */
    void jButton17_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        // registerStatus 0 is registering. A press while the answer is still awaited unregisters,
        // matching the "Unregister" text UpdateButtons shows then.
        if (mainthread.registered || mainthread.registerStatus == 0)
            mainthread.queueCommand("UNREGISTER");
        else
            DoRegister();
    }

    /** False, with the reason in the status label, when there is no running engine. */
    boolean EngineReady() {
        if (mainthread != null && mainthread.active)
            return true;
        // The reason is left in the status label, so the callers return without a message of their
        // own.
        SetStatusText(common.translate("The SIP engine is not running"));
        return false;
    }

    // ---------------------------------------------------------------- notifications

    /** Takes the notification lines the engine queued and handles each one. */
    void ProcessNotifications() {
        String[] all;
        // The queue is copied and emptied under the lock, and the lines are handled after it is
        // released. The lock is held only for the copy, not while dialogs or relayouts run.
        synchronized (common.notifications) {
            if (common.notifications.isEmpty())
                return;
            all = common.notifications.toArray(new String[0]);
            common.notifications.clear();
        }
        for (String line : all) {
            // Each line has its own try, so one bad line does not drop those queued after it.
            // Lines that parse to null are skipped.
            try {
                SIPNotification n = SIPNotification.parse(line);
                if (n != null)
                    OnNotification(n);
            } catch (Throwable e) {
                common.logException(3, "notification " + line, e);
            }
        }
    }

    /** Shows what a notification tells: registration, call states, messages, DTMF, ... */
    void OnNotification(SIPNotification n) {
        if (n instanceof SIPNotification.Register) {
            SIPNotification.Register r = (SIPNotification.Register) n;
            // Register status: 1 registered (green), 2 failed (red, with the reason), 3
            // unregistered. Any other value is shown as registering.
            if (r.status == 1)
                SetStatus(common.translate("Registered"), new Color(0, 128, 0));
            else if (r.status == 2)
                SetStatus(common.translate("Register failed") + ": " + r.text, Color.red);
            else if (r.status == 3)
                SetStatus(common.translate("Unregistered"), null);
            else
                SetStatus(common.translate("Registering..."), null);
        } else if (n instanceof SIPNotification.Status) {
            SIPNotification.Status st = (SIPNotification.Status) n;
            if (st.line > 0)
                OnLineStatus(st);
        } else if (n instanceof SIPNotification.CDR) {
            SIPNotification.CDR c = (SIPNotification.CDR) n;
            // A finished call on the recording line ends the recording state, so the button goes
            // back to "Record".
            if (c.line == recordingline)
                recordingline = 0;
            SetStatus(common.translate("Call finished") + " (" + c.reason + (c.duration > 0 ? ", " + c.duration + " s" : "")
                    + ")", null);
        } else if (n instanceof SIPNotification.Chat) {
            SIPNotification.Chat c = (SIPNotification.Chat) n;
            chatpeer = c.from;
            SetChatVisible(true);
            AppendChat(c.from + ": " + c.text);
            SetStatusText(common.translate("Message from") + " " + c.from);
        } else if (n instanceof SIPNotification.ChatReport) {
            SIPNotification.ChatReport c = (SIPNotification.ChatReport) n;
            // Only status 2, a message that was not delivered, is written into the chat.
            if (c.status == 2)
                AppendChat("(" + common.translate("not delivered to") + " " + c.to + ": " + c.text + ")");
        } else if (n instanceof SIPNotification.DTMF) {
            SetStatusText(common.translate("DTMF received") + ": " + ((SIPNotification.DTMF) n).digit);
        } else if (n instanceof SIPNotification.INFO) {
            SetStatusText(common.translate("INFO received") + ": " + ((SIPNotification.INFO) n).body.trim());
        } else if (n instanceof SIPNotification.USSD) {
            SIPNotification.USSD u = (SIPNotification.USSD) n;
            SetStatusText("USSD" + (u.status == 3 ? " " + common.translate("failed") : "") + ": " + u.text);
        } else if (n instanceof SIPNotification.BLF) {
            SIPNotification.BLF b = (SIPNotification.BLF) n;
            // BLF notifications for peers other than the monitored one are ignored.
            if (b.peer.equals(monitoredpeer))
                SetStatusText(b.peer + ": " + b.state + (b.direction.length() > 0 ? " (" + b.direction + ")" : ""));
        } else if (n instanceof SIPNotification.Vrec) {
            SIPNotification.Vrec v = (SIPNotification.Vrec) n;
            SetStatusText(v.text + ": " + v.url);
        } else if (n instanceof SIPNotification.Video) {
            SIPNotification.Video v = (SIPNotification.Video) n;
            SetStatusText(common.translate("Video") + ": " + v.text);
        } else if (n instanceof SIPNotification.Popup) {
            SetStatusText(((SIPNotification.Popup) n).text);
        }
    }

    /** A line's state: incoming calls ring (or are forwarded), a joining call enters the conference. */
    void OnLineStatus(SIPNotification.Status st) {
        // The name is shown with the address when the two differ, for example "Alice (100)".
        // Otherwise only the address is shown.
        String who = st.peerName.length() > 0 && !st.peerName.equals(st.peer) ? st.peerName + " (" + st.peer + ")" : st.peer;
        Endpoint ep = mainthread == null ? null : mainthread.getLine(st.line);
        if (ep != null && ep.state == Endpoint.INCOMING) {
            // Forward-always is applied before the call rings. When forward succeeds, the incoming
            // call is never announced.
            if (common.callForwardAlways.length() > 0 && mainthread.forward(st.line, common.callForwardAlways)) {
                SetStatusText(common.translate("Call from") + " " + who + " " + common.translate("forwarded to") + " "
                        + common.callForwardAlways);
                return;
            }
            SetStatusText(common.translate("Incoming call from") + " " + who);
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null)
                w.toFront();
            return;
        }
        // No line status is shown for a finished call; the CDR notification sets the status with
        // the reason and the duration.
        if (st.status.equalsIgnoreCase("Call Finished"))
            return; // the CDR that follows tells why
        SetStatusText(common.translate("Line") + " " + st.line + ": " + common.translate(st.status) + (who.length() > 0 ? " (" + who + ")" : ""));
        // The call joins the conference only once it is speaking and at least two calls are
        // connected. The flag is cleared so the join happens once.
        if (conferencepending && ep != null && ep.state == Endpoint.SPEAKING && mainthread.getConnectedCallCount() > 1) {
            conferencepending = false;
            JoinConference(true);
        }
    }

    /** Sets the status text in the colour of the state, where status colours are used. */
    void SetStatus(String text, Color color) {
        SetStatusText(text);
        // A null colour takes deftextcolor, or jLabel2's colour when that is unset. Without status
        // colours, label5 keeps its colour.
        if (usestatuscolors)
            label5.setForeground(color != null ? color : deftextcolor != null ? deftextcolor : jLabel2.getForeground());
    }

    /** Keeps the buttons' texts in step with the state: accept/reject while a call rings, ... */
    void UpdateButtons() {
        boolean ringing = RingingLine() != null;
        // While a call rings, the call and hang-up buttons act as accept and reject; see their
        // actions.
        SetText(jButtonCall, ringing ? "Accept" : "Call");
        SetText(jButtonHangup, ringing ? "Reject" : "Hang up");
        if (mainthread == null)
            return;
        // registerStatus 0, registering, also shows "Unregister"; jButton17_actionPerformed
        // unregisters then.
        SetText(jButton17, mainthread.registered || mainthread.registerStatus == 0 ? "Unregister" : "Register");
        Endpoint ep = CurrentLine();
        SetText(jButton20, ep != null && ep.state == Endpoint.HOLD ? "Unhold" : "Hold");
        SetText(jButton21, ep != null && ep.muted ? "Unmute" : "Mute");
        SetText(jButton19, common.dndOn ? "DND on" : "DND");
        SetText(jButton23, PhoneCore.hasDeviceSettings() ? "Settings" : common.callForwardAlways.length() > 0 ? "Forward on" : "Forward");
        SetText(jButton24, recordingline > 0 ? "Stop rec" : "Record");
        SetText(jButton25, monitoredpeer.length() > 0 ? "Unmonitor" : "Monitor");
    }

    /** Sets a button's text; the window grows when the new text does not fit its row. */
    private void SetText(AbstractButton b, String text) {
        String t = common.translate(text);
        // UpdateButtons runs on every tick, so an unchanged text returns here without touching the
        // layout.
        if (t.equals(b.getText()))
            return;
        b.setText(t);
        // The window is laid out again only when the row no longer fits. A hidden button never
        // causes a relayout.
        if (b.isShowing() && b.getParent().getPreferredSize().width > b.getParent().getWidth())
            Relayout();
    }

    // ---------------------------------------------------------------- lines and calls

    /** The line the window works on: the selected one, else the first in a call, else any. */
    Endpoint CurrentLine() {
        if (mainthread == null)
            return null;
        // A selected line is returned even when it holds no call (null).
        if (selectedline > 0)
            return mainthread.getLine(selectedline);
        Endpoint any = null;
        // Lines start at 1; index 0 of lines is not a line.
        for (int i = 1; i < mainthread.lines.length; i++) {
            Endpoint ep = mainthread.getLine(i);
            if (ep == null || ep.state >= Endpoint.FINISHED)
                continue;
            // States are ordered numerically. From EARLY up to, but not including, FINISHED a call
            // is up, and the first such line wins. Otherwise the first line that has not finished
            // is returned.
            if (ep.state >= Endpoint.EARLY)
                return ep;
            if (any == null)
                any = ep;
        }
        return any;
    }

    /** The ringing incoming call (the selected line's when it rings), or null. */
    Endpoint RingingLine() {
        if (mainthread == null)
            return null;
        Endpoint sel = selectedline > 0 ? mainthread.getLine(selectedline) : null;
        // The selected line is preferred when it rings. Otherwise the lowest ringing line is
        // taken.
        if (sel != null && sel.state == Endpoint.INCOMING)
            return sel;
        for (int i = 1; i < mainthread.lines.length; i++) {
            Endpoint ep = mainthread.getLine(i);
            if (ep != null && ep.state == Endpoint.INCOMING)
                return ep;
        }
        return null;
    }

    /** The current line when it has a call up; else the status label says why not and null. */
    Endpoint CallLine() {
        Endpoint ep = EngineReady() ? CurrentLine() : null;
        // The same range as CurrentLine uses: from EARLY up to, but not including, FINISHED.
        if (ep != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED)
            return ep;
        // Without an engine object, EngineReady's message is left in the label.
        if (mainthread != null)
            SetStatusText(common.translate("No call in progress"));
        return null;
    }

    /** The call button: accepts a ringing call, else calls the call-to field's number. */
    void jButtonCall_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        Endpoint ringing = RingingLine();
        if (ringing != null) {
            if (!mainthread.accept(ringing.line))
                SetStatusText(common.translate("Cannot accept the call"));
            return;
        }
        StartCall(GetFieldCallto());
    }

    /** Calls a number on the selected line (or a free one). */
    boolean StartCall(String to) {
        if (!EngineReady())
            return false;
        if (to == null || to.trim().length() < 1) {
            SetStatusText(common.translate("Enter a number to call"));
            return false;
        }
        int line = mainthread.call(selectedline, to.trim());
        // A negative line means the call could not be made; the note names the selected line when
        // that line is taken.
        if (line < 0) {
            SetStatusText(common.translate("Cannot call") + " " + to.trim()
                    + (selectedline > 0 && mainthread.getLine(selectedline) != null ? " (" + common.translate("line in use") + ")" : ""));
            return false;
        }
        // Only a call that started becomes the redial number.
        lastcallto = to.trim();
        PutToDebugLog(3, "EVENT,call to " + lastcallto + " on line " + line);
        return true;
    }

    /** The hang-up button: rejects a ringing call, else ends the current call. */
    void jButtonHangup_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        Endpoint ringing = RingingLine();
        if (ringing != null) {
            // A ringing call is rejected with SIP status 486, Busy Here.
            mainthread.reject(ringing.line, 486);
            return;
        }
        Endpoint ep = CurrentLine();
        if (ep == null || !mainthread.hangup(ep.line))
            SetStatusText(common.translate("No call in progress"));
        // Hanging up the recorded line also ends the recording state.
        if (ep != null && ep.line == recordingline)
            recordingline = 0;
    }

    /** A keypad digit: DTMF into the call when one is up, else onto the call-to field. */
    void KeypadDigit(String digit) {
        Endpoint ep = CurrentLine();
        // While a call is up the digit goes out as DTMF and is not added to the call-to field.
        if (ep != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED) {
            if (!mainthread.sendDtmf(ep.line, digit, -1))
                SetStatusText(common.translate("Cannot send DTMF"));
            return;
        }
        field_callto.setText(field_callto.getText() + digit);
    }

    void jButton6_actionPerformed(ActionEvent e) {
        KeypadDigit("6");
    }

    void jButton9_actionPerformed(ActionEvent e) {
        KeypadDigit("9");
    }

    void jButton11_actionPerformed(ActionEvent e) {
        KeypadDigit("0");
    }

    /** The compact mode's login button: shows or hides the username and password fields. */
    void jButton14_actionPerformed(ActionEvent e) {
        // Shown or hidden together, following the username field's current visibility.
        boolean show = !field_username.isVisible();
        for (JComponent c : new JComponent[] { label2, field_username, label1, field_password })
            c.setVisible(show);
        Relayout();
    }

    /** The compact mode's config button: shows or hides the server and account name fields. */
    void jButton15_actionPerformed(ActionEvent e) {
        boolean show = !field_server.isVisible();
        for (JComponent c : new JComponent[] { label4, field_server, jLabel4, field_authusername, jLabel1, field_displayname })
            c.setVisible(show);
        Relayout();
    }

    /** Lays the window out again after controls were shown or hidden. */
    void Relayout() {
        revalidate();
        repaint();
        Window w = SwingUtilities.getWindowAncestor(this);
        // pack makes the frame fit the controls now shown.
        if (w != null)
            w.pack();
    }

    /** The line selector: 0 (Auto) lets each action take the line that fits. */
    void jComboBox1_actionPerformed(ActionEvent e) {
        // getSelectedIndex gives -1 when nothing is selected, which becomes 0 (Auto).
        selectedline = Math.max(0, jComboBox1.getSelectedIndex());
        Endpoint ep = mainthread == null || selectedline < 1 ? null : mainthread.getLine(selectedline);
        if (selectedline > 0)
            SetStatusText(common.translate("Line") + " " + selectedline + ": "
                    + (ep == null ? common.translate("free") : ep.peer));
    }

    /** Redial: calls the number called last. */
    void jButton22_actionPerformed(ActionEvent e) {
        if (lastcallto.length() < 1) {
            SetStatusText(common.translate("No number to redial"));
            return;
        }
        // The field is set too, so the number stays visible and can be called again.
        SetFieldCallto(lastcallto, true);
        StartCall(lastcallto);
    }

    // ---------------------------------------------------------------- in-call

    /** Hold: holds the current call, or takes it back. */
    void jButton20_actionPerformed(ActionEvent e) {
        Endpoint ep = CallLine();
        // Holds when the call is not on hold and takes it back when it is.
        if (ep != null && !mainthread.hold(ep.line, ep.state != Endpoint.HOLD))
            SetStatusText(common.translate("Cannot hold the call now"));
    }

    /** Mute: the microphone of the current call off or on again. */
    void jButton21_actionPerformed(ActionEvent e) {
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        boolean on = !ep.muted;
        mainthread.mute(ep.line, on);
        SetStatusText(common.translate(on ? "Muted" : "Unmuted"));
    }

    /**
     * Record: records the current call into a WAV file, or stops; voice recording needs its
     * licence (the same gate as the voicerecording setting).
     */
    void jButton24_actionPerformed(ActionEvent e) {
        if (recordingline > 0) {
            Endpoint ep = mainthread == null ? null : mainthread.getLine(recordingline);
            // Cleared before stopRecording, so the state ends even if stopping throws.
            recordingline = 0;
            if (ep != null)
                ep.stopRecording();
            return;
        }
        // Recording needs licenseLevel 30 or more and a voice recording licence.
        if (PhoneCore.licenseLevel < 30 || PhoneCore.voiceRecordLicense < 1) {
            SetStatusText(common.translate("Voice recording is not licensed"));
            return;
        }
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        // The file is named by line and time, for example call_2_<millis>.wav; recordingline is
        // set only when recording started.
        if (ep.startRecording("call_" + ep.line + "_" + System.currentTimeMillis() + ".wav"))
            recordingline = ep.line;
        else
            SetStatusText(common.translate("Cannot record the call"));
    }

    /**
     * Conference: leaves the conference when in one; with two or more calls joins them; with one
     * call, calls the call-to field's number, and that call joins once it is answered.
     */
    void jButton18_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        // When any line is in the conference, the button ends it; it does not add a call.
        for (int i = 1; i < mainthread.lines.length; i++) {
            Endpoint ep = mainthread.getLine(i);
            if (ep != null && ep.conference) {
                JoinConference(false);
                return;
            }
        }
        int calls = mainthread.getConnectedCallCount();
        if (calls > 1) {
            JoinConference(true);
        } else if (calls == 1) {
            String to = GetFieldCallto();
            Endpoint cur = CurrentLine();
            // An empty field, or the number already on the current line, cannot be added.
            if (to.length() < 1 || (cur != null && to.equals(cur.peer))) {
                SetStatusText(common.translate("Enter the number to add to the conference"));
                return;
            }
            int sel = selectedline;
            // Auto (0) is forced for the new call so that mainthread.call picks a free line. The
            // selected line may be the one already in the call. The user's choice is put back
            // right after.
            selectedline = 0;
            // Only a call that was actually started leaves the conference pending. OnLineStatus
            // joins it once it is speaking and more than one call is connected.
            conferencepending = StartCall(to);
            selectedline = sel;
        } else {
            SetStatusText(common.translate("No call in progress"));
        }
    }

    /** Joins (or takes out) every connected line to the local conference. */
    void JoinConference(boolean on) {
        int n = 0;
        for (int i = 1; i < mainthread.lines.length; i++) {
            Endpoint ep = mainthread.getLine(i);
            // Ending takes every line out whatever its state. Joining takes only lines that are
            // speaking and not finished. n counts the lines setConference accepted.
            if (ep != null && (!on || (ep.state >= Endpoint.SPEAKING && ep.state < Endpoint.FINISHED)) && ep.setConference(on))
                n++;
        }
        SetStatusText(on ? common.translate("Conference") + ": " + n + " " + common.translate("calls") : common.translate("Conference ended"));
    }

    /** Transfer: the current call to the call-to field's number (asked when the field is empty). */
    void button1_actionPerformed(ActionEvent e) {
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        String to = GetFieldCallto();
        // The field is asked for again when it holds the peer already in the call.
        if (to.length() < 1 || to.equals(ep.peer))
            to = AskText("Transfer", "Transfer the call to", "");
        if (to == null || to.length() < 1)
            return;
        if (mainthread.transfer(ep.line, to))
            SetStatusText(common.translate("Transferring to") + " " + to);
        else
            SetStatusText(common.translate("Cannot transfer the call"));
    }

    /** Do not disturb: while on, the engine answers incoming calls busy. */
    void jButton19_actionPerformed(ActionEvent e) {
        common.dndOn = !common.dndOn;
        SetStatusText(common.translate(common.dndOn ? "Do not disturb" : "Do not disturb off"));
    }

    /**
     * Forward: with device settings the button is "Settings" and shows the device menu. Else a
     * ringing call is forwarded to the call-to field's number; without one, forwarding of all
     * calls to that number is switched on, or off again.
     */
    void jButton23_actionPerformed(ActionEvent e) {
        if (PhoneCore.hasDeviceSettings()) {
            ShowMenu(popupmenu_dev, jButton23);
            return;
        }
        Endpoint ringing = RingingLine();
        // Without a ringing call, a second press switches forward-always off.
        if (ringing == null && common.callForwardAlways.length() > 0) {
            common.callForwardAlways = "";
            SetStatusText(common.translate("Forwarding off"));
            return;
        }
        String to = GetFieldCallto();
        if (to.length() < 1)
            to = AskText("Forward", "Forward calls to", "");
        if (to == null || to.length() < 1)
            return;
        if (ringing != null) {
            if (!mainthread.forward(ringing.line, to))
                SetStatusText(common.translate("Cannot forward the call"));
            return;
        }
        common.callForwardAlways = to;
        SetStatusText(common.translate("Calls are forwarded to") + " " + to);
    }

    /** Monitor: watches the calls of the call-to field's peer (BLF), or stops watching. */
    void jButton25_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        if (monitoredpeer.length() > 0) {
            mainthread.unsubscribe("dialog", monitoredpeer);
            SetStatusText(common.translate("Monitor off") + ": " + monitoredpeer);
            monitoredpeer = "";
            return;
        }
        String to = GetFieldCallto();
        if (to.length() < 1) {
            SetStatusText(common.translate("Enter the number to monitor"));
            return;
        }
        // Set before the subscription is sent, so the button shows "Unmonitor" and BLF
        // notifications for this peer are shown.
        monitoredpeer = to;
        mainthread.subscribe("dialog", to, 3600);
        SetStatusText(common.translate("Monitoring") + " " + to);
    }

    /** DTMF menu item: sends the digits asked for into the current call. */
    void popupmenu_msg_dtmf_actionPerformed(ActionEvent e) {
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        String digits = AskText("DTMF", "Digits to send", "");
        if (digits != null && digits.length() > 0 && !mainthread.sendDtmf(ep.line, digits, -1))
            SetStatusText(common.translate("Cannot send DTMF"));
    }

    /** INFO menu item: a SIP INFO with the text asked for, in the call or to the call-to field's peer. */
    void popupmenu_msg_info_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        Endpoint ep = CurrentLine();
        // Line -1 sends outside a call, to the call-to field's peer.
        int line = ep != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED ? ep.line : -1;
        if (line < 0 && GetFieldCallto().length() < 1) {
            SetStatusText(common.translate("Enter the number to send to"));
            return;
        }
        String text = AskText("INFO", "Text to send", "");
        if (text == null || text.length() < 1)
            return;
        if (mainthread.sendInfo(line, GetFieldCallto(), "text/plain", text))
            SetStatusText(common.translate("INFO sent"));
        else
            SetStatusText(common.translate("Cannot send INFO"));
    }

    /**
     * USSD menu item: the code asked for goes as a 3GPP USSD INFO (TS 24.390 body), in the call
     * or to the server; the server's answer comes back as a USSD notification.
     */
    void popupmenu_msg_ussd_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        String code = AskText("USSD", "USSD code", "");
        if (code == null || code.length() < 1)
            return;
        // The code is escaped by UserAgent.xml before it goes inside the element, so characters
        // such as < or & do not break the XML body.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>"
                + UserAgent.xml(code) + "</ussd-string>\r\n</ussd-data>\r\n";
        String ct = UserAgent.USSD_TYPE;
        Endpoint ep = CurrentLine();
        if (ep != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED) {
            mainthread.sendInfo(ep.line, null, ct, body);
        } else {
            String server = GetFieldServer();
            if (server.length() < 1) {
                SetStatusText(common.translate("Serveraddress is not configured"));
                return;
            }
            mainthread.request("INFO", "sip:" + server, ct, body, null, (tx, r) -> {
                // Provisional answers (1xx) are skipped; only the final answer produces a USSD
                // notification.
                if (r.status < 200)
                    return;
                // Keeps only the text between the ussd-string tags. A body without them matches
                // nothing and comes through whole.
                String answer = r.bodyText().replaceAll("(?s).*<ussd-string>(.*)</ussd-string>.*", "$1").trim();
                // Status 1 for a 2xx answer. Otherwise status 3 with, for example, "404 Not Found"
                // as its text, which OnNotification shows as failed.
                common.sendEvent("USSD,-1," + (r.status < 300 ? 1 : 3) + ","
                        + (r.status < 300 ? answer : r.status + " " + r.reason));
            });
        }
        // Shown as soon as the request is queued; the server's answer replaces it later through
        // the notification.
        SetStatusText("USSD " + code + " " + common.translate("sent"));
    }

    // ---------------------------------------------------------------- messages

    /** The message button: SMS where the chat mode is SMS, else the message menu. */
    void jButton13_actionPerformed(ActionEvent e) {
        // Chat mode 5 goes straight to SMS, without the menu.
        if (PhoneCore.chatMode == 5)
            popupmenu_msg_sms_actionPerformed(e);
        else
            ShowMenu(popupmenu_msg, jButton13);
    }

    /** Chat menu item: opens the chat panel for the call-to field's peer (or the current call's). */
    void popupmenu_msg_chat_actionPerformed(ActionEvent e) {
        String to = GetFieldCallto();
        Endpoint ep = CurrentLine();
        if (to.length() < 1 && ep != null)
            to = ep.peer;
        if (to.length() < 1)
            to = AskText("Chat", "Chat with", chatpeer);
        if (to == null || to.length() < 1)
            return;
        chatpeer = to;
        SetChatVisible(true);
        AppendChat("-- " + common.translate("chat with") + " " + to + " --");
        jTextArea1.requestFocusInWindow();
        jTextArea1.setCaretPosition(jTextArea1.getDocument().getLength());
    }

    /** SMS menu item: a message asked for, to the call-to field's number. */
    void popupmenu_msg_sms_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        String to = GetFieldCallto();
        if (to.length() < 1)
            to = AskText("SMS", "Send SMS to", "");
        if (to == null || to.length() < 1)
            return;
        String text = AskText("SMS", "Message to " + to, "");
        if (text == null || text.length() < 1)
            return;
        if (mainthread.sendMessage(-1, to, text, null))
            AppendChat(common.translate("SMS to") + " " + to + ": " + text);
        else
            SetStatusText(common.translate("Cannot send the message"));
    }

    /** Send: the text written after the conversation in jTextArea1 goes to the chat peer. */
    void button3_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        int end = jTextArea1.getDocument().getLength();
        // The user can delete text above chatlogend, so the end is clamped first. Without the
        // clamp, substring would throw once the document is shorter than chatlogend.
        chatlogend = Math.min(chatlogend, end);
        String text = jTextArea1.getText().substring(chatlogend).trim();
        if (text.length() < 1)
            return;
        String to = chatpeer.length() > 0 ? chatpeer : GetFieldCallto();
        if (to.length() < 1) {
            SetStatusText(common.translate("Enter the number to chat with"));
            return;
        }
        chatpeer = to;
        // The draft is taken out before sending, and the sent text comes back through AppendChat
        // as a "me > peer" line. The area then holds only the conversation, and chatlogend equals
        // its length again.
        jTextArea1.replaceRange("", chatlogend, end);
        if (mainthread.sendMessage(-1, to, text, null))
            AppendChat(common.translate("me") + " > " + to + ": " + text);
        else
            SetStatusText(common.translate("Cannot send the message"));
    }

    /** Clear: empties the chat area. */
    void button4_actionPerformed(ActionEvent e) {
        jTextArea1.setText("");
        chatlogend = 0;
    }

    /** Hide: hides the chat panel (the chat menu item shows it again). */
    void button5_actionPerformed(ActionEvent e) {
        SetChatVisible(false);
    }

    /** Adds a line to the conversation, before the message being written. */
    void AppendChat(String line) {
        // Clamped because the user may have shortened the area since the last append; insert
        // throws past the document's end.
        chatlogend = Math.min(chatlogend, jTextArea1.getDocument().getLength());
        String l = line + "\n";
        // The line goes in at chatlogend, not at the end, so a half-written message stays below
        // the conversation. Example: "a: hi\n" (6 chars) followed by the draft "yo", with
        // chatlogend 6. Appending "b: ok" inserts "b: ok\n" at 6 and moves chatlogend to 12, and
        // "yo" still follows.
        jTextArea1.insert(l, chatlogend);
        chatlogend += l.length();
    }

    void SetChatVisible(boolean show) {
        // Nothing happens when the panel and the area already match show, so no relayout is done.
        if (chatpanel == null || chatpanel.isVisible() == show && jScrollPane1.isVisible() == show)
            return;
        for (JComponent c : new JComponent[] { chatpanel, jScrollPane1, jTextArea1, button3, button4, button5 })
            c.setVisible(show);
        Relayout();
    }

    // ---------------------------------------------------------------- sound

    void jSlider1_stateChanged(ChangeEvent e) {
        VolumeChanged(jSlider1);
    }

    /**
     * A volume slider moved (jSlider1/3 speaker, jSlider2/4 microphone): its pair follows, the
     * lines' audio takes it, and the value is stored (volumeout/volumein) once let go.
     */
    void VolumeChanged(JSlider s) {
        boolean out = s == jSlider1 || s == jSlider3;
        // jSlider1 and jSlider3 are paired, and so are jSlider2 and jSlider4; any other slider is
        // treated as jSlider4.
        JSlider pair = s == jSlider1 ? jSlider3 : s == jSlider3 ? jSlider1 : s == jSlider2 ? jSlider4 : jSlider2;
        int v = s.getValue();
        // Moving the pair fires the pair's own listener, which calls back into VolumeChanged. That
        // call finds this slider already at v, so the pair is not set again and the two do not
        // loop.
        if (pair.getValue() != v)
            pair.setValue(v);
        ApplyVolumes();
        // Nothing is stored while the slider is still being dragged, or when the value equals the
        // stored one. One drag writes once, when it is let go.
        if (common != null && !s.getValueIsAdjusting() && common.loadVolume(out, -1) != v)
            common.storeValue(out ? "volumeout" : "volumein", String.valueOf(v));
    }

    /** The sliders' volumes into the audio of every line that has audio running. */
    void ApplyVolumes() {
        if (mainthread == null)
            return;
        for (int i = 1; i < mainthread.lines.length; i++) {
            Endpoint ep = mainthread.getLine(i);
            AudioContext ctx = ep == null ? null : ep.audio;
            if (ctx != null) {
                // Only jSlider1 and jSlider2 are read; VolumeChanged keeps jSlider3 and jSlider4
                // equal to them.
                ctx.setVolumeOut(jSlider1.getValue());
                ctx.setVolumeIn(jSlider2.getValue());
            }
        }
    }

    /** Audio-device list item: a menu of the capture and playback devices; picking one sets it. */
    void popupmenu_dev_audiolist_actionPerformed(ActionEvent e) {
        String[] in = AudioDevice.listDevices(true), out = AudioDevice.listDevices(false);
        if (in.length + out.length < 1) {
            ShowMessage("Audio devices", common.translate("No sound device found"));
            return;
        }
        popupmenu_devlist = new JPopupMenu();
        AddDeviceItems("audiodevicein", "Microphone", in);
        popupmenu_devlist.addSeparator();
        AddDeviceItems("audiodeviceout", "Speaker", out);
        // The list opens below the control that opened the device menu, or below the status label
        // when that control is not showing.
        Component at = popupmenu_dev.getInvoker();
        ShowMenu(popupmenu_devlist, at != null && at.isShowing() ? at : label5);
    }

    private void AddDeviceItems(String setting, String title, String[] names) {
        String current = common.getParam(setting, "");
        for (String name : names) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(common.translate(title) + ": " + name, name.equals(current));
            // The command carries the setting and the device name, separated by a newline.
            item.setActionCommand(setting + "\n" + name);
            item.addActionListener(new MenuForwardingListener(menuhandler));
            popupmenu_devlist.add(item);
        }
    }

    /** A device picked from the list: used from the next call on, and kept for the next run. */
    void SetAudioDevice(String setting, String name) {
        common.setParam(setting, name);
        common.storeValue(setting, name);
        SetStatusText(common.translate(setting.equals("audiodevicein") ? "Microphone" : "Speaker") + ": " + name);
    }

    /** Current audio device item: shows the devices the settings name (or the default). */
    void popupmenu_dev_audioget_actionPerformed(ActionEvent e) {
        String in = common.getParam("audiodevicein", ""), out = common.getParam("audiodeviceout", "");
        String def = common.translate("the default device");
        ShowMessage("Audio device", common.translate("Microphone") + ": " + (in.length() > 0 ? in : def) + "\n"
                + common.translate("Speaker") + ": " + (out.length() > 0 ? out : def));
    }

    // ---------------------------------------------------------------- state and help

    /** Check connection: an OPTIONS to the server; its answer (or none) is shown. */
    void popupmenu_state_checkconnection_actionPerformed(ActionEvent e) {
        if (!EngineReady())
            return;
        String server = GetFieldServer().length() > 0 ? GetFieldServer() : common.getParam("serveraddress", "");
        if (server.length() < 1) {
            SetStatusText(common.translate("Serveraddress is not configured"));
            return;
        }
        SetStatusText(common.translate("Checking the connection to") + " " + server + "...");
        // The engine is captured before the thread starts, so a DoStop that clears mainthread
        // meanwhile does not leave the thread with a null.
        UserAgent ua = mainthread;
        // sendOptions waits up to 5000 for the answer. It runs on its own thread so the window
        // keeps responding while it waits.
        Thread t = new Thread(() -> {
            long start = PhoneCore.now();
            UserAgent.Msg r = ua.sendOptions("sip:" + server, 5000);
            // The Server header is used, or User-Agent when Server is empty; no answer gives no
            // agent.
            String agent = r == null ? "" : r.get("Server").length() > 0 ? r.get("Server") : r.get("User-Agent");
            String text = r == null ? common.translate("No answer from") + " " + server
                    : server + " " + common.translate("answered") + " " + r.status + " " + r.reason + " ("
                            + (PhoneCore.now() - start) + " ms" + (agent.length() > 0 ? ", " + agent : "") + ")";
            PutToDebugLog(3, "EVENT,check connection: " + text);
            // The dialog is shown on the event thread, as Swing requires.
            SwingUtilities.invokeLater(() -> ShowMessage("Check connection", text));
        }, "CheckConnection");
        // A daemon thread, so a check still waiting does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Show details: the registration, addresses and lines. */
    void popupmenu_state_showdetails_actionPerformed(ActionEvent e) {
        ShowMessage("Details", GetDetails());
    }

    /** The phone's state as text: registration, addresses, settings in force, each line. */
    String GetDetails() {
        StringBuilder sb = new StringBuilder();
        UserAgent ua = mainthread;
        if (ua == null) {
            sb.append(common.translate("The SIP engine is not running")).append('\n');
        } else {
            String[] states = { "registering", "registered", "failed", "unregistered" };
            // registerStatus 0 to 3 index the names; other values are shown as "none", and the
            // reason only for status 2.
            sb.append(common.translate("Registration")).append(": ")
                    .append(ua.registerStatus >= 0 && ua.registerStatus < 4 ? states[ua.registerStatus] : "none")
                    .append(ua.registerStatus == 2 ? " (" + ua.regFailReason + ")" : "").append('\n');
            sb.append(common.translate("Account")).append(": ").append(ua.user).append('@').append(ua.domain)
                    .append(", server ").append(ua.server).append('\n');
            sb.append(common.translate("Local address")).append(": ").append(ua.localHost).append(':').append(ua.localPort)
                    .append(ua.publicHost.length() > 0 ? ", public " + ua.publicHost + ":" + ua.publicPort : "").append('\n');
            int n = 0;
            for (int i = 1; i < ua.lines.length; i++) {
                Endpoint ep = ua.getLine(i);
                if (ep == null)
                    continue;
                n++;
                sb.append(common.translate("Line")).append(' ').append(i).append(": state ").append(ep.state).append(' ')
                        .append(ep.outgoing ? "to " : "from ").append(ep.peer).append(ep.muted ? ", muted" : "")
                        .append(ep.conference ? ", in conference" : "").append(", rtp in ").append(ep.rxPackets)
                        .append(" out ").append(ep.txPackets).append('\n');
            }
            if (n == 0)
                sb.append(common.translate("No call in progress")).append('\n');
        }
        sb.append("DND: ").append(common.dndOn ? "on" : "off").append(", ")
                .append(common.translate("forward")).append(": ")
                .append(common.callForwardAlways.length() > 0 ? common.callForwardAlways : "off").append('\n');
        sb.append(common.translate("Work dir")).append(": ").append(common.workDir);
        return sb.toString();
    }

    /**
     * Clear settings: the stored settings are reset as a resetsettings=true start resets them,
     * and "Save settings" is unticked so the stop does not store the fields again.
     */
    void popupmenu_state_clearsettings_actionPerformed(ActionEvent e) {
        common.resetSettings(true, true, 18);
        // Unticked so the stop that follows does not store the fields again.
        jCheckBox1.setSelected(false);
        SetStatusText(common.translate("Settings cleared"));
    }

    /** Help document: the help.txt shipped beside the window's class. */
    void popupmenu_help_doc_actionPerformed(ActionEvent e) {
        // The resource is looked up beside QuariVia's class, in its package.
        try (InputStream in = QuariVia.class.getResourceAsStream("help.txt")) {
            ShowMessage("Help", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            PutToDebugLog(2, "ERROR,help document: " + ex);
        }
    }

    /** Debug: the details into the log, and the log window shown. */
    void jButton29_actionPerformed(ActionEvent e) {
        PutToDebugLog(1, "EVENT,details:\n" + GetDetails());
        showLogWindow();
    }

    // ---------------------------------------------------------------- video

    /** Video button: the video menu. */
    void jButton30_actionPerformed(ActionEvent e) {
        ShowMenu(popupmenu_video, jButton30);
    }

    /** Video off button: the current call's video stream is removed. */
    void jButton31_actionPerformed(ActionEvent e) {
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        SetStatusText(common.translate(ep.stopVideo() ? "Video off" : "Cannot stop the video"));
    }

    /** Add video: the current call is offered video (send and receive). */
    void popupmenu_video_add_actionPerformed(ActionEvent e) {
        AddVideo(false);
    }

    /** Unhold video: a held call is taken back and its video offered again. */
    void popupmenu_video_unhold_actionPerformed(ActionEvent e) {
        AddVideo(true);
    }

    private void AddVideo(boolean unhold) {
        Endpoint ep = CallLine();
        if (ep == null)
            return;
        if (unhold && ep.state == Endpoint.HOLD) {
            mainthread.hold(ep.line, false);
            SetStatusText(common.translate("Call taken back; offer the video again once it is up"));
            return;
        }
        SetStatusText(common.translate(ep.addVideo(1) ? "Video requested" : "Cannot add video"));
    }

    /** Preview: a camera's picture; no camera is read here (a call's video carries what sendVideo is given). */
    void popupmenu_video_preview_actionPerformed(ActionEvent e) {
        ShowMessage("Video preview", common.translate("No camera is present"));
    }

    // ---------------------------------------------------------------- dialogs and menus

    /** Asks for a text; null when cancelled. */
    String AskText(String title, String question, String def) {
        Object v = JOptionPane.showInputDialog(this, common.translate(question), common.translate(title),
                JOptionPane.QUESTION_MESSAGE, null, null, def);
        return v == null ? null : v.toString().trim();
    }

    /** Shows a message (its first line also in the status label). */
    void ShowMessage(String title, String text) {
        // Only a newline after the first character splits the text; the first line goes to the
        // status label.
        SetStatusText(text.indexOf('\n') > 0 ? text.substring(0, text.indexOf('\n')) : text);
        JOptionPane.showMessageDialog(this, text, common.translate(title), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a popup menu below a control. */
    void ShowMenu(JPopupMenu menu, Component at) {
        // A popup needs a showing invoker; a hidden control shows nothing.
        if (menu != null && at != null && at.isShowing())
            menu.show(at, 0, at.getHeight());
    }

    // ---------------------------------------------------------------- parameters and logging

    void PutToDebugLog(int level, String text) {
        // Before the core exists, the text goes to standard error regardless of level.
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
        // The standalone window reads its parameters from the core's settings; null until the core
        // exists.
        if (isStandalone)
            return common == null ? null : common.getParam(name, null);
        // Any failure from the applet's own lookup is turned into null, the same as an absent
        // parameter.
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
        // The fragment is cut off. Example: "a=1&b=x%20y#top" gives the lines "a=1" and "b=x y".
        String q = query.indexOf('#') >= 0 ? query.substring(0, query.indexOf('#')) : query;
        StringBuilder lines = new StringBuilder();
        // Each pair is decoded after the split, so an encoded & stays inside its value. A '+'
        // decodes to a space.
        for (String pair : q.split("&"))
            lines.append(urlDecode(pair)).append('\n');
        common.parseConfig(lines.toString(), 5);
    }

    private static String urlDecode(String s) {
        try {
            // A malformed % escape makes decode throw, and the pair is then kept as it was
            // written.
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
        // A negative result becomes 0.
        return v < 0 ? 0 : v;
    }

    void SetCodec(String codec) {
        // The trimmed value goes both into PhoneCore's static field and, when there is a core,
        // into its setting of the same name.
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
