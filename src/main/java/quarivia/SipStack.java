package quarivia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * The engine behind the SDK (SipPhone): its PhoneCore and its user agent thread. Every API_*
 * method does its work through those two and the lines (Endpoint).
 * <p>
 * The SDK has no window and no ConfigLoader: the settings the engine reads from the core's fields
 * are taken from the settings store when the stack starts and when the API sets them
 * (applySetting). Line numbers are 1..maxlines; a line of 0 or below means the line selected by
 * API_SetLine, else the first line that fits. Where a method takes a sound device, 0 is the
 * microphone, 1 the speaker and 2 the ringer.
 */
public class SipStack {

    /** The version API_GetVersion reports. */
    static final String VERSION = "1.0";

    static {
        // the SDK's push support: the push parameters in the REGISTER's Contact (RFC 8599 style)
        if (PhoneCore.pushVersion < 1)
            PhoneCore.pushVersion = 1;
    }

    public PhoneCore common = null;
    public UserAgent mainthread = null;

    /** The line API_SetLine selected; -1 none. */
    volatile int selectedLine = -1;
    /** API_NoUnregister: stopping does not unregister. */
    volatile boolean noUnregister;
    /** A setting that needs a restart changed while the stack ran (API_ShouldReset). */
    volatile int shouldReset;
    /** Values of API_SetLineParameter, by line. */
    final Map<Integer, Map<String, String>> lineParameters = new HashMap<>();
    /** The last CDR line of an agent that has stopped. */
    String lastCdr = "";
    /** The contacts were read from the settings store. */
    boolean contactsLoaded;
    /** API_StartRing: the ring thread plays while this is set. */
    volatile boolean ringing;
    final Object stopLock = new Object();

    /** The settings the engine takes from the core's fields; see applySetting. */
    static final String[] ENGINE_SETTINGS = { "licenseid", "loglevel", "serveraddress", "transport", "localip", "bindip", "signalingport",
            "rtpport", "registerinterval", "maxlines", "maxforwards", "keepaliveival", "dtmfmode", "dtmfduration",
            "mediatimeout", "mediatimeoutnotify", "rtpextraheadernotify",
            "sipmsgnotifications", "useragent", "codec", "blacklist", "whitelist", "md5", "dnd", "disabletransferrequests",
            "usestun", "stunserver", "stunserver2", "networkchecks", "networkchecksdomain", "voicerecording", "voicerecupload",
            "voicerecftp_addr", "voicerechttp_addr", "ftpretry", "uploadretry", "ringtone", "ringtoneout", "playring", "playdtmfsound", "fcmclientid", "fcmgateway", "packagename",
            "pushnotifications", "allowcallredirect", "canlogtofile", "logpath", "audiodevicein", "audiodeviceout", "voicemail", "voicemailnum",
            "siprec_src", "siprec_srs_uri", "proxyusername", "proxypassword", "usehttpproxy", "use_httpproxy", "checksystemhttpproxy", "tunnelserveraddress" };
    /** The settings the running agent took at its start: a change asks for a restart (API_ShouldReset). */
    static final String RESTART_SETTINGS = ",transport,localip,bindip,signalingport,maxlines,";

    // ---------------------------------------------------------------- helpers

    void logApi(String what) {
        if (common != null && common.logLevel >= 5)
            common.log(5, "EVENT,apicall " + what);
    }

    /** The running user agent, or null. */
    UserAgent ua() {
        UserAgent ua = mainthread;
        return ua != null && ua.active ? ua : null;
    }

    /** A line number as the user agent takes it: n, else the selected line, else -1 (the first that fits). */
    int line(int n) {
        return n > 0 ? n : selectedLine > 0 ? selectedLine : -1;
    }

    /** The Endpoint of line n (0 or below: the selected line, else the first in use), or null. */
    Endpoint ep(int n) {
        UserAgent ua = ua();
        if (ua == null)
            return null;
        Endpoint ep = ua.getLine(line(n));
        if (ep != null || n > 0)
            return ep;
        return ua.pick(-1, false);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    String param(String name) {
        return common == null ? "" : common.getParam(name, "").trim();
    }

    static String stateText(int s) {
        switch (s) {
            case Endpoint.IDLE: return "Idle";
            case Endpoint.CALLING: return "Calling";
            case Endpoint.RINGING: return "Ringing";
            case Endpoint.INCOMING: return "Incoming...";
            case Endpoint.EARLY: return "Early media";
            case Endpoint.ANSWERED: return "Answered";
            case Endpoint.SPEAKING: return "Speaking";
            case Endpoint.HOLD: return "Hold";
            case Endpoint.HELD: return "Held";
            case Endpoint.FINISHED: return "Call Finished";
            default: return "State " + s;
        }
    }

    /** The registration as text: Not started, Started, Registering..., Registered, Register failed: reason, Unregistered. */
    String regText() {
        UserAgent ua = ua();
        if (ua == null)
            return common != null && common.stopped ? "Stopped" : "Not started";
        switch (ua.registerStatus) {
            case 0: return "Registering...";
            case 1: return "Registered";
            case 2: return "Register failed: " + ua.regFailReason;
            case 3: return "Unregistered";
            default: return "Started";
        }
    }

    /** 0 not registered, 1 registered, 2 registering, 3 failed. */
    int regState() {
        UserAgent ua = ua();
        if (ua == null)
            return 0;
        return ua.registerStatus == 1 ? 1 : ua.registerStatus == 0 ? 2 : ua.registerStatus == 2 ? 3 : 0;
    }

    /** Waits up to ms for the registration to end (registered or failed). */
    boolean waitRegistered(long ms) {
        UserAgent ua = ua();
        for (long end = PhoneCore.now() + ms; ua != null && ua.registerStatus == 0 && PhoneCore.now() < end;)
            PhoneCore.sleepMillis(20);
        return ua != null && ua.registered;
    }

    // ---------------------------------------------------------------- settings

    /** Takes every setting of ENGINE_SETTINGS from the settings store. */
    void applySettings() {
        for (String n : ENGINE_SETTINGS)
            applySetting(n);
    }

    /**
     * Takes one setting from the settings store into the field the engine reads (the SDK's part of
     * what ConfigLoader does for the window, licence gates included). Names the engine reads live
     * (username, password, …) need nothing here.
     */
    void applySetting(String name) {
        PhoneCore c = common;
        String v = c.getParamRaw(name);
        if (v == null)
            return;
        v = v.trim();
        switch (name) {
            case "loglevel":
                PhoneCore.logLevel = PhoneCore.parseIntOr(v, PhoneCore.logLevel);
                c.applyLogLevel();
                break;
            case "licenseid":
                // the licence check as ConfigLoader runs it for the window: a key nothing verifies fails
                PhoneCore.licenseId = v;
                c.checkLicense();
                break;
            case "serveraddress": PhoneCore.serverAddress = v; break;
            case "transport": {
                int t = v.equalsIgnoreCase("udp") ? 0 : v.equalsIgnoreCase("tcp") ? 1 : v.equalsIgnoreCase("tls") ? 2 : PhoneCore.parseIntOr(v, 0);
                if (t == 2 && PhoneCore.licenseLevel < 40) {
                    t = 1;
                    c.showWarning("WARNING, TLS " + c.licenseNotice);
                }
                PhoneCore.transport = Math.max(0, t);
                break;
            }
            case "localip": c.setLocalIp(v); break;
            case "bindip": c.bindIp = v; break;
            case "signalingport": c.signalingPort = PhoneCore.parseIntOr(v, c.signalingPort); break;
            case "rtpport": c.rtpPort = PhoneCore.parseIntOr(v, c.rtpPort); break;
            case "mediatimeout": c.mediaTimeout = PhoneCore.parseIntOr(v, (int) c.mediaTimeout); break;
            case "mediatimeoutnotify": c.mediaTimeoutNotify = PhoneCore.parseIntOr(v, (int) c.mediaTimeoutNotify); break;
            case "rtpextraheadernotify": c.rtpExtraHeaderNotify = PhoneCore.parseIntOr(v, c.rtpExtraHeaderNotify); break;
            case "registerinterval": c.registerInterval = PhoneCore.parseIntOr(v, (int) c.registerInterval); break;
            case "maxlines": c.maxLines = PhoneCore.parseIntOr(v, c.maxLines); break;
            case "maxforwards": c.maxForwards = PhoneCore.parseIntOr(v, c.maxForwards); break;
            case "keepaliveival": c.keepAliveInterval = PhoneCore.parseIntOr(v, (int) c.keepAliveInterval); break;
            case "dtmfmode": c.dtmfMode = PhoneCore.parseIntOr(v, c.dtmfMode); break;
            case "dtmfduration": c.dtmfDuration = PhoneCore.parseIntOr(v, c.dtmfDuration); break;
            case "sipmsgnotifications": c.sipMsgNotifications = PhoneCore.parseIntOr(v, c.sipMsgNotifications); break;
            case "useragent": PhoneCore.userAgent = v; break;
            case "codec": PhoneCore.codec = v; break;
            case "blacklist": c.blacklist = v; break;
            case "whitelist": c.whitelist = v; break;
            case "md5": c.md5 = v; break;
            case "dnd": c.dndOn = c.parseBool(v, c.dndOn); break;
            case "allowcallredirect": PhoneCore.allowCallRedirect = PhoneCore.parseIntOr(v, PhoneCore.allowCallRedirect); break;
            case "disabletransferrequests": c.disableTransferRequests = PhoneCore.parseIntOr(v, c.disableTransferRequests); break;
            case "usestun": PhoneCore.useStun = PhoneCore.parseIntOr(v, PhoneCore.useStun); break;
            case "stunserver": PhoneCore.stunServer = v; break;
            case "stunserver2": PhoneCore.stunServer2 = v; break;
            case "networkchecks": c.networkChecks = PhoneCore.parseIntOr(v, c.networkChecks); break;
            case "networkchecksdomain": c.networkChecksDomain = v; break;
            case "voicerecording":
                c.voiceRecording = PhoneCore.parseIntOr(v, c.voiceRecording);
                // voice recording needs licenseLevel 30 and a voiceRecordLicense, as ConfigLoader checks
                if (c.voiceRecording > 0 && (PhoneCore.licenseLevel < 30 || PhoneCore.voiceRecordLicense < 1)) {
                    c.voiceRecording = 0;
                    c.log(2, "WARNING,voice recording " + c.licenseNotice);
                }
                break;
            case "voicerecupload": if (v.length() > 0) c.setVoiceRecUpload(v); break;
            case "voicerecftp_addr": c.voiceRecFtpAddr = v; break;
            case "voicerechttp_addr": c.voiceRecHttpAddr = v; break;
            // a failed upload stays queued for API_RecFiles_Upload (with voicerecupload 1)
            case "ftpretry":
            case "uploadretry": c.uploadRetry = PhoneCore.parseIntOr(v, c.uploadRetry); break;
            case "ringtone": c.ringtone = v; break;
            case "ringtoneout": c.ringtoneOut = v; break;
            case "playring": c.playRing = PhoneCore.parseIntOr(v, c.playRing); break;
            case "playdtmfsound": c.playDtmfSound = PhoneCore.parseIntOr(v, c.playDtmfSound); break;
            case "fcmclientid": PhoneCore.fcmClientId = v; PhoneCore.clientId = v; break;
            case "fcmgateway": PhoneCore.fcmGateway = v; PhoneCore.gatewayUrl = v; break;
            case "packagename": PhoneCore.packageName = v; break;
            case "pushnotifications": c.setPushMode(PhoneCore.parseIntOr(v, PhoneCore.pushMode), 6); break;
            case "canlogtofile": c.canLogToFile = PhoneCore.parseIntOr(v, c.canLogToFile); break;
            case "logpath":
                c.logPath = c.normalizePath(c.expandPath(v));
                if (c.logPath.length() > 0)
                    c.ensureDirectory(c.logPath);
                break;
            case "audiodevicein": c.audioDeviceIn = v; break;
            case "audiodeviceout": c.audioDeviceOut = v; break;
            case "voicemail":
                c.voicemail = PhoneCore.parseIntOr(v, c.voicemail);
                // voicemail needs licenseLevel 30, as ConfigLoader checks
                if (PhoneCore.licenseLevel < 30)
                    c.voicemail = 0;
                break;
            case "voicemailnum": PhoneCore.voicemailNumber = v; break;
            case "siprec_src":
                c.siprecSrc = PhoneCore.parseIntOr(v, c.siprecSrc);
                // values above 1 need featureLevel 50, or 40 with an extraLicense, as ConfigLoader checks
                if (c.siprecSrc > 1 && (PhoneCore.featureLevel < 40 || (PhoneCore.featureLevel < 50 && PhoneCore.extraLicense < 1))) {
                    c.siprecSrc = 1;
                    c.log(2, "WARNING,SIPREC " + c.licenseNotice);
                }
                break;
            case "siprec_srs_uri": c.siprecSrsUri = v; break;
            case "proxyusername": c.proxyUser = v; break;
            case "proxypassword": c.proxyPassword = v; break;
            // the HTTP proxy and tunnel port of transports 4 and 5, as ConfigLoader applies them
            case "usehttpproxy":
            case "use_httpproxy": c.useHttpProxy = PhoneCore.parseIntOr(v, c.useHttpProxy); c.applyHttpProxy(); break;
            case "checksystemhttpproxy": c.checkSystemHttpProxy = PhoneCore.parseIntOr(v, c.checkSystemHttpProxy); c.applyHttpProxy(); break;
            case "tunnelserveraddress": PhoneCore.tunnelServerAddress = v; c.applyHttpProxy(); break;
            default:
        }
    }

    /**
     * Sets a parameter as an API value (it wins over the command line and the files) and applies
     * it where the engine reads it. A setting the running agent took at its start (transport,
     * ports, addresses, lines) asks for a restart: SHOULDRESET, API_ShouldReset.
     */
    public boolean API_SetParameter(String name, String value) {
        if (common == null || empty(name))
            return false;
        String n = name.trim().toLowerCase(Locale.ROOT);
        String v = value == null ? "" : value;
        logApi("API_SetParameter " + n + (n.contains("password") || n.equals("md5") ? "" : " " + v));
        String old = common.getParam(n, "");
        common.setApiParameter(n, v);
        applySetting(n);
        if (RESTART_SETTINGS.contains("," + n + ",") && ua() != null && !old.equals(v)) {
            shouldReset = 1;
            common.sendEvent("SHOULDRESET," + n + " changed");
        }
        return true;
    }

    public boolean API_SetParameter(String name, int value) {
        return API_SetParameter(name, PhoneCore.intToStr(value));
    }

    public boolean API_SetParameter(String name, long value) {
        return API_SetParameter(name, PhoneCore.intToStr(value));
    }

    public boolean API_SetParameter(String name, boolean value) {
        return API_SetParameter(name, PhoneCore.boolToStr(value));
    }

    /** Sets "name=value" lines as API values, by the rules of the config files (PhoneCore.forEachSetting). True when at least one value was taken. */
    public boolean API_SetParameters(String text) {
        return common != null && common.forEachSetting(text, (name, value, fromDefault) -> API_SetParameter(name, value));
    }

    /** A setting's value from any source; a few are the engine's own: localport, publicaddress, registered, version. */
    public String API_GetParameter(String name) {
        if (common == null || empty(name))
            return "";
        String n = name.trim().toLowerCase(Locale.ROOT);
        String v = common.getParamRaw(n);
        if (v != null)
            return v;
        UserAgent ua = ua();
        switch (n) {
            case "loglevel": return PhoneCore.intToStr(PhoneCore.logLevel);
            case "localport": return ua == null ? "" : PhoneCore.intToStr(ua.localPort);
            case "localip": return ua == null ? common.getLocalIp() : ua.localHost;
            case "publicaddress": return ua == null ? "" : ua.publicHost;
            case "registered": return PhoneCore.boolToStr(ua != null && ua.registered);
            case "version": return API_GetVersion();
            default: return "";
        }
    }

    /**
     * Sets a value for one line (line parameters): "sipheader" (or "header") lines go on the
     * line's requests (API_SetSIPHeader); other names are kept for API_GetLineParameter. mode 1
     * also sets it as the global value (API_SetParameter).
     */
    public boolean API_SetLineParameter(int line, String name, String value, int mode) {
        if (empty(name))
            return false;
        int l = line(line);
        String n = name.trim().toLowerCase(Locale.ROOT);
        synchronized (lineParameters) {
            lineParameters.computeIfAbsent(l, k -> new HashMap<>()).put(n, value == null ? "" : value);
        }
        if (n.equals("sipheader") || n.equals("header"))
            API_SetSIPHeader(l, value);
        if (mode == 1)
            API_SetParameter(n, value);
        return true;
    }

    /**
     * A line's value: one set by API_SetLineParameter, else the call's own: callid, peer,
     * peername, state, direction, duration (s); else the global setting.
     */
    public String API_GetLineParameter(int line, String name) {
        if (empty(name))
            return "";
        int l = line(line);
        String n = name.trim().toLowerCase(Locale.ROOT);
        synchronized (lineParameters) {
            Map<String, String> m = lineParameters.get(l);
            if (m != null && m.containsKey(n))
                return m.get(n);
        }
        Endpoint ep = ep(line);
        if (ep != null) {
            switch (n) {
                case "callid": return ep.dialog == null ? "" : ep.dialog.callId;
                case "peer": return ep.peer;
                case "peername": return ep.peerName;
                case "state": return PhoneCore.intToStr(ep.state);
                case "direction": return ep.outgoing ? "outgoing" : "incoming";
                case "duration": return PhoneCore.intToStr(ep.connectTime > 0 ? (PhoneCore.now() - ep.connectTime) / 1000 : 0);
                default:
            }
        }
        return API_GetParameter(n);
    }

    /**
     * Clears settings as resetSettings does: 0 the stored settings file (the remembered command
     * line is kept), 1 also the values set at run time, 2 also the API values and the remembered
     * command line.
     */
    public boolean API_DelSettings(int level) {
        if (common == null)
            return false;
        logApi("API_DelSettings " + level);
        common.resetSettings(level >= 1, true, level >= 2 ? 18 : 30);
        if (level >= 2 && common.preliminaryConfig != null)
            common.preliminaryConfig.clear();
        synchronized (common.contacts) {
            common.contacts.clear();
        }
        return true;
    }

    /** The MD5 (hex) of every setting of every source, as name=value lines in name order: changes when a setting does. */
    public String API_GetConfigHash() {
        if (common == null)
            return "";
        TreeMap<String, String> all = new TreeMap<>();
        @SuppressWarnings("rawtypes")
        java.util.Hashtable[] sources = { common.storedSettings, common.sessionSettings, common.runtimeSettings, common.preliminaryConfig };
        for (java.util.Hashtable<?, ?> t : sources)
            if (t != null)
                synchronized (t) {
                    for (Map.Entry<?, ?> e : t.entrySet())
                        all.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return UserAgent.hash("MD5", sb.toString());
    }

    /** 1 when the password is kept in its encoded form (or pwdencrypted is set), else 0. */
    public int API_IsEncrypted() {
        if (common == null)
            return -1;
        return common.pwdEncrypted > 0 || common.getParam("password", "").startsWith("enc:") ? 1 : 0;
    }

    /**
     * The network's SSID (Wi-Fi name) the application is on: it matches the ssidcode setting or
     * not (ssidMatched); a change of network while registered reconnects and registers again.
     */
    public boolean API_SetSSID(String ssid) {
        if (common == null)
            return false;
        String s = ssid == null ? "" : ssid.trim();
        boolean changed = !s.equals(PhoneCore.ssidValue);
        PhoneCore.ssidValue = s;
        String code = common.getParam("ssidcode", "").trim();
        PhoneCore.ssidMatched = code.length() > 0 && code.equalsIgnoreCase(s) ? 1 : 0;
        common.storeValue("ssidval", s);
        UserAgent ua = ua();
        if (changed && ua != null && (ua.registered || ua.registerStatus == 0))
            ua.queueCommand("RECONNECT");
        return true;
    }

    public String API_GetBindir() {
        return common == null ? "" : common.getAppDir();
    }

    public String API_GetWorkdir() {
        return common == null ? "" : common.workDir;
    }

    /** Where the program writes when the work dir will not do: storagedir, cachedir, else a folder in the temp dir. */
    public String API_GetAltWorkdir() {
        if (common == null)
            return "";
        if (common.storageDir.length() > 0)
            return common.withTrailingSeparator(common.storageDir);
        if (common.cacheDir.length() > 0)
            return common.withTrailingSeparator(common.cacheDir);
        return common.withTrailingSeparator(new File(System.getProperty("java.io.tmpdir"), "quarivia").getPath());
    }

    /** The folder of the log file (logpath), else the work dir. */
    public String API_GetLogPath() {
        if (common == null)
            return "";
        return common.logPath.length() > 0 ? common.logPath : common.workDir;
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Starts the user agent unless it runs (the settings applied first), then the network checks
     * (ApiTask 9); registers when autoRegister says so.
     */
    public boolean API_Start() {
        if (!startAgent())
            return false;
        if (autoRegister())
            mainthread.register();
        return true;
    }

    /** Starts the engine as API_Start does. */
    public boolean API_StartStack() {
        return API_Start();
    }

    synchronized boolean startAgent() {
        if (common == null)
            return false;
        if (ua() != null)
            return true;
        logApi("start");
        PhoneCore.stopping = false;
        common.isStopping = false;
        common.stopped = false;
        common.natCheckThread = null;
        common.inetCheckThread = null;
        applySettings();
        loadContacts();
        UserAgent ua = new UserAgent(common);
        ua.start();
        if (!ua.active) {
            common.log(1, "ERROR,the SIP stack could not start");
            return false;
        }
        String presence = common.loadValue("presencestatus", "");
        if (presence.length() > 0)
            ua.presenceStatus = presence;
        mainthread = ua;
        shouldReset = 0;
        common.lineCount = ua.lines.length - 1;
        common.runtimeStamp = PhoneCore.now();
        common.ready = true;
        new ApiTask(common, 9);
        return true;
    }

    /**
     * Registers at start: as the register setting says (true, 1 or 2), or with no such setting when
     * a server, a username and a password (or md5) are known.
     */
    boolean autoRegister() {
        String r = param("register");
        if (r.length() > 0)
            return common.parseBool(r, false) || r.equals("2");
        return param("serveraddress").length() > 0 && param("username").length() > 0
                && (param("password").length() > 0 || param("md5").length() > 0);
    }

    /**
     * Stops the engine: hangs up, unregisters when asked (and API_NoUnregister was not called),
     * closes the sockets so the agent's threads end, stops the internet check; API_WaitFor
     * returns.
     */
    public boolean API_Stop(boolean unregister) {
        logApi("API_Stop " + unregister);
        PhoneCore c = common;
        UserAgent ua = mainthread;
        ringing = false;
        if (c != null)
            c.isStopping = true;
        if (ua != null) {
            ua.stopAgent(unregister && !noUnregister);
            lastCdr = ua.lastCdr;
        }
        if (c != null) {
            InternetCheckThread t = c.inetCheckThread;
            if (t != null) {
                t.requestStop();
                t.interrupt();
            }
            c.inetCheckThread = null;
            if (c.natCheckThread != null)
                c.natCheckThread.fWantToStop_NatCheck = true;
            c.stopped = true;
            c.ready = false;
            c.isStopping = false;
        }
        synchronized (stopLock) {
            stopLock.notifyAll();
        }
        return true;
    }

    /** Stops (unregistering) and starts again; registers again when it was registered. */
    public boolean API_ReStart() {
        UserAgent ua = ua();
        boolean wasRegistered = ua != null && ua.registered;
        API_Stop(true);
        if (!startAgent())
            return false;
        if (wasRegistered || autoRegister())
            mainthread.register();
        return true;
    }

    boolean isStopped() {
        return ua() == null;
    }

    /** Blocks until the stack stops (at once when it does not run); true. */
    public boolean API_WaitFor() {
        synchronized (stopLock) {
            while (!isStopped()) {
                try {
                    stopLock.wait(500);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Blocks until the stack stops or ms have passed; true when it has stopped. */
    public boolean API_WaitFor(int ms) {
        long end = PhoneCore.now() + Math.max(0, ms);
        synchronized (stopLock) {
            while (!isStopped() && PhoneCore.now() < end) {
                try {
                    stopLock.wait(Math.max(1, Math.min(500, end - PhoneCore.now())));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return isStopped();
    }

    /** The application may stop soon: what the core keeps is saved now. */
    public void API_MightStop() {
        logApi("API_MightStop");
        SaveAllSettings();
    }

    /**
     * Saves the settings: the API values (the password in its encoded form), the lists, the
     * contacts and our presence status go into the stored settings, which are written.
     */
    public void SaveAllSettings() {
        PhoneCore c = common;
        if (c == null)
            return;
        if (c.preliminaryConfig != null) {
            synchronized (c.preliminaryConfig) {
                for (Object o : c.preliminaryConfig.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    String k = String.valueOf(e.getKey()), v = String.valueOf(e.getValue());
                    if (k.equals("password") && v.length() > 0 && !v.startsWith("enc:"))
                        v = c.encodeValue(v);
                    c.storedSettings.put(k, v);
                }
            }
        }
        c.storedSettings.put("blacklist", API_GetBlacklist());
        c.storedSettings.put("whitelist", API_GetWhitelist());
        loadContacts();
        c.storedSettings.put("contacts", contactsText());
        UserAgent ua = ua();
        if (ua != null)
            c.storedSettings.put("presencestatus", ua.presenceStatus);
        c.saveStoredSettings();
    }

    public String API_GetVersion() {
        return "QuariVia SDK " + VERSION;
    }

    /** Keeps the TLS context of the application on the core (trustContext), for the TLS transport. */
    public boolean API_SetSSLContext(SSLContext context) {
        if (common == null)
            return false;
        common.trustContext = context;
        return true;
    }

    // ---------------------------------------------------------------- registration

    /** Sets the non-empty ones of the account's values as API values. */
    void setAccount(String server, String user, String password, String authUser, String displayName) {
        if (!empty(server))
            API_SetParameter("serveraddress", server.trim());
        if (!empty(user))
            API_SetParameter("username", user.trim());
        if (password != null && password.length() > 0) {
            API_SetParameter("password", password);
            API_SetParameter("md5", "");
        }
        if (!empty(authUser))
            API_SetParameter("authusername", authUser.trim());
        if (!empty(displayName))
            API_SetParameter("displayname", displayName.trim());
    }

    /** The account for the next registration: server, username, password. */
    public boolean API_SetCredentials(String server, String user, String password) {
        return API_SetCredentials(server, user, password, "", "");
    }

    /** The account for the next registration: server, username, password, auth username, display name. */
    public boolean API_SetCredentials(String server, String user, String password, String authUser, String displayName) {
        if (common == null || empty(user))
            return false;
        setAccount(server, user, password, authUser, displayName);
        return true;
    }

    /**
     * The account with the password as its digest hash HA1 (MD5 of user:realm:password, 32 hex
     * digits): server, username, HA1, auth username.
     */
    public boolean API_SetCredentialsMD5(String server, String user, String md5, String authUser) {
        if (common == null || empty(user) || md5 == null || !md5.trim().matches("[0-9a-fA-F]{32}"))
            return false;
        setAccount(server, user, "", authUser, "");
        API_SetParameter("password", "");
        API_SetParameter("md5", md5.trim());
        return true;
    }

    /** The account the settings hold is taken again (a running registration is renewed with it); true when one is known. */
    public boolean API_SetCredentials() {
        if (common == null || param("serveraddress").isEmpty() || param("username").isEmpty())
            return false;
        applySetting("serveraddress");
        applySetting("md5");
        UserAgent ua = ua();
        if (ua != null && ua.registered)
            ua.register();
        return true;
    }

    /** Unregisters and forgets the account's username and password (also the stored ones). */
    public boolean API_ClearCredentials() {
        if (common == null)
            return false;
        UserAgent ua = ua();
        if (ua != null && ua.registered) {
            ua.unregister();
            waitUnregistered(2000);
        }
        for (String n : new String[] { "username", "password", "md5", "authusername" }) {
            common.setApiParameter(n, "");
            common.storedSettings.remove(n);
        }
        common.md5 = "";
        common.saveStoredSettings();
        return true;
    }

    /** True when user or password differ from the account's. */
    public boolean API_CredentialsChanged(String user, String password) {
        return !param("username").equals(user == null ? "" : user.trim())
                || !common.decodeValue(common.getParam("password", "")).equals(password == null ? "" : password);
    }

    /**
     * Registers with server, username, password (auth username and display name when given).
     * wait: returns once the registration ended, true when registered; else true once sent.
     */
    public boolean API_Register(String server, String user, String password, String authUser, String displayName, boolean wait) {
        if (common == null)
            return false;
        logApi("API_Register " + server + " " + user);
        setAccount(server, user, password, authUser, displayName);
        if (!startAgent())
            return false;
        if (!mainthread.register())
            return false;
        return !wait || waitRegistered(15000);
    }

    /** Registers the account of the settings (the stack started first). */
    public boolean API_Register() {
        if (!startAgent())
            return false;
        return mainthread.register();
    }

    /**
     * Registers an account given as "name=value" lines (API_SetParameters) or as
     * "user[:password]@server[:port]".
     */
    public boolean API_RegisterEx(String account) {
        if (common == null || empty(account))
            return false;
        String a = account.trim();
        if (a.indexOf('=') > 0) {
            API_SetParameters(a);
            return API_Register();
        }
        int at = a.lastIndexOf('@');
        if (at < 1)
            return false;
        String up = a.substring(0, at), server = a.substring(at + 1);
        int colon = up.indexOf(':');
        return API_Register(server, colon < 0 ? up : up.substring(0, colon), colon < 0 ? "" : up.substring(colon + 1), "", "", false);
    }

    void waitUnregistered(long ms) {
        UserAgent ua = ua();
        for (long end = PhoneCore.now() + ms; ua != null && ua.registered && PhoneCore.now() < end;)
            PhoneCore.sleepMillis(20);
    }

    /** Unregisters the main account (0; there are no others): waits up to 3 s, true once unregistered. */
    public boolean API_Unregister(int account) {
        UserAgent ua = ua();
        if (account > 0 || ua == null)
            return false;
        logApi("API_Unregister");
        ua.unregister();
        for (long end = PhoneCore.now() + 3000; ua.registerStatus != 3 && ua.registerStatus != 2 && PhoneCore.now() < end;)
            PhoneCore.sleepMillis(20);
        return ua.registerStatus == 3;
    }

    /** Stopping will not unregister (the registration stays for a later start, e.g. with push). */
    public void API_NoUnregister() {
        noUnregister = true;
    }

    /** Changes the username: unregisters the old one and registers the new one when it was registered. */
    public boolean API_NewUser(String user) {
        if (common == null || empty(user))
            return false;
        UserAgent ua = ua();
        boolean was = ua != null && (ua.registered || ua.registerStatus == 0);
        if (ua != null && ua.registered) {
            ua.unregister();
            waitUnregistered(2000);
        }
        API_SetParameter("username", user.trim());
        return !was || ua.register();
    }

    public boolean API_IsRegistered() {
        UserAgent ua = ua();
        return ua != null && ua.isRegistered();
    }

    /** The registered flag as the core keeps it. */
    public boolean API_Registered() {
        return common != null && common.registered;
    }

    /** 0 not registered, 1 registered, 2 registering, 3 failed. */
    public int API_IsRegisteredEx() {
        return regState();
    }

    /**
     * The registration state (API_IsRegisteredEx) of an account: server and user (empty: any)
     * name the main account; another account is -1 unless register is set, which makes it the main
     * account and registers it. register also registers the main account when it is not; wait
     * waits for the end of that registration.
     */
    public int API_GetAccountRegState(String server, String user, String password, String authUser, boolean register, boolean wait) {
        if (common == null)
            return -1;
        boolean main = (empty(server) || server.trim().equalsIgnoreCase(param("serveraddress")))
                && (empty(user) || user.trim().equals(param("username")));
        if (!main) {
            if (!register)
                return -1;
            API_Register(server, user, password, authUser, "", wait);
        } else if (register && regState() != 1 && regState() != 2) {
            setAccount(server, user, password, authUser, "");
            if (API_Register() && wait)
                waitRegistered(15000);
        }
        return regState();
    }

    /** API_GetAccountRegState as text: Registered, Registering..., Register failed: reason, Not registered, Unknown account. */
    public String API_GetAccountRegStateString(String server, String user, String password, String authUser, boolean register, boolean wait) {
        int s = API_GetAccountRegState(server, user, password, authUser, register, wait);
        switch (s) {
            case 1: return "Registered";
            case 2: return "Registering...";
            case 3: return "Register failed: " + mainthread.regFailReason;
            case 0: return "Not registered";
            default: return "Unknown account";
        }
    }

    /**
     * "code reason" of the failed registration ("403 Forbidden - wrong password"); failedOnly:
     * only while the registration has failed, else the last failure even after a later success.
     */
    public String API_GetRegFailReason(boolean failedOnly) {
        UserAgent ua = mainthread;
        if (ua == null)
            return "";
        return failedOnly ? ua.getRegFailReason() : ua.regFailReason;
    }

    public boolean API_IsOnline() {
        return common != null && common.getOnlineState() != 0;
    }

    // ---------------------------------------------------------------- calls and lines

    /** Calls target on line (0 or below: a free one); that line becomes the selected one. */
    public boolean API_Call(int line, String target) {
        UserAgent ua = ua();
        if (ua == null || empty(target))
            return false;
        logApi("API_Call " + line + " " + target);
        int l = ua.call(line > 0 ? line : -1, target.trim());
        if (l > 0)
            selectedLine = l;
        return l > 0;
    }

    /** API_Call on the line given last when it is above 0 (account is the main one: 0 or below). */
    public boolean API_Call(int account, String target, int line) {
        if (account > 0)
            return false;
        return API_Call(line, target);
    }

    /** API_Call that hangs up when the call is not answered within timeout seconds (0 or below: no limit). */
    public boolean API_CallEx(int line, String target, int timeout) {
        if (!API_Call(line, target))
            return false;
        Endpoint ep = ep(selectedLine);
        if (timeout > 0 && ep != null) {
            Thread t = new Thread(() -> {
                long end = PhoneCore.now() + timeout * 1000L;
                while (PhoneCore.now() < end && ep.state < Endpoint.ANSWERED)
                    PhoneCore.sleepMillis(100);
                if (ep.state < Endpoint.ANSWERED && ua() != null) {
                    common.log(3, "EVENT,line " + ep.line + " not answered in " + timeout + " s");
                    synchronized (mainthread) {
                        ep.hangup();
                    }
                }
            }, "CallTimeout" + ep.line);
            t.setDaemon(true);
            t.start();
        }
        return true;
    }

    /** The ringing line meant: line, else the selected line when it rings, else the first ringing one; -1 none. */
    int ringingLine(int line) {
        UserAgent ua = ua();
        if (ua == null)
            return -1;
        Endpoint ep = line > 0 ? ua.getLine(line) : selectedLine > 0 && ua.getLine(selectedLine) != null
                && ua.getLine(selectedLine).state == Endpoint.INCOMING ? ua.getLine(selectedLine) : ua.pick(-1, true);
        return ep == null ? -1 : ep.line;
    }

    /** Answers the ringing call on line (0 or below: the selected line when it rings, else the first ringing); it becomes the selected line. */
    public boolean API_Accept(int line) {
        UserAgent ua = ua();
        int l = ringingLine(line);
        if (ua == null || l < 0)
            return false;
        ringing = false;
        boolean ok = ua.accept(l);
        if (ok)
            selectedLine = l;
        return ok;
    }

    /** Answers only the line given (above 0), when it rings. */
    public boolean API_AcceptStrict(int line) {
        UserAgent ua = ua();
        Endpoint ep = ua == null || line <= 0 ? null : ua.getLine(line);
        if (ep == null || ep.state != Endpoint.INCOMING)
            return false;
        ringing = false;
        return ua.accept(line);
    }

    public boolean API_Reject(int line) {
        UserAgent ua = ua();
        int l = ringingLine(line);
        ringing = false;
        return ua != null && l > 0 && ua.reject(l, 486);
    }

    /** Rejects with the code of reason ("603", "603 Decline", "busy" gives 486, "decline" 603); 486 otherwise. */
    public boolean API_RejectEx(int line, String reason) {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        String r = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        int code = PhoneCore.parseIntOr(r.split("\\s+")[0], r.contains("decline") ? 603 : r.contains("unavailable") ? 480 : 486);
        ringing = false;
        int l = ringingLine(line);
        return l > 0 && ua.reject(l, code);
    }

    public boolean API_Ignore(int line) {
        UserAgent ua = ua();
        int l = ringingLine(line);
        ringing = false;
        return ua != null && l > 0 && ua.ignore(l);
    }

    public boolean API_Forward(int line, String target) {
        UserAgent ua = ua();
        int l = ringingLine(line);
        ringing = false;
        return ua != null && l > 0 && !empty(target) && ua.forward(l, target.trim());
    }

    /** Hangs up the selected line's call, or every call when none is selected. */
    public boolean API_Hangup() {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        ringing = false;
        Endpoint sel = selectedLine > 0 ? ua.getLine(selectedLine) : null;
        if (sel != null)
            return ua.hangup(sel.line);
        boolean any = false;
        for (int i = 1; i < ua.lines.length; i++)
            if (ua.getLine(i) != null)
                any |= ua.hangup(i);
        return any;
    }

    /** Hangs up line (0 or below: as API_Hangup()). */
    public boolean API_Hangup(int line) {
        if (line <= 0)
            return API_Hangup();
        UserAgent ua = ua();
        return ua != null && ua.hangup(line);
    }

    /** Hangs up line with a reason: a Reason header (RFC 3326) with that text on the BYE or CANCEL. */
    public boolean API_Hangup(int line, String reason) {
        UserAgent ua = ua();
        Endpoint ep = ep(line);
        if (ua == null || ep == null)
            return false;
        if (empty(reason))
            return ua.hangup(ep.line);
        synchronized (ua) {
            String old = ua.customHeaders.get(ep.line);
            String h = "Reason: SIP;cause=200;text=\"" + reason.trim().replace("\"", "'") + "\"";
            ua.customHeaders.put(ep.line, old == null || old.isEmpty() ? h : old + "\r\n" + h);
            try {
                return ua.hangup(ep.line);
            } finally {
                if (old == null)
                    ua.customHeaders.remove(ep.line);
                else
                    ua.customHeaders.put(ep.line, old);
            }
        }
    }

    /**
     * Plays the ringtone setting (a WAV file; a relative name in the work dir) on the speaker, again
     * and again until API_StopRing, an answer or a rejection; false when no ringtone is set.
     */
    public boolean API_StartRing(int line) {
        if (common == null || common.ringtone.isEmpty() || !AudioDevice.soundFile(common, common.ringtone).isFile())
            return false;
        if (ringing)
            return true;
        ringing = true;
        AudioDevice.ring(common, common.ringtone, () -> ringing);
        return true;
    }

    /** Stops the ringing of API_StartRing (after the tone that plays). */
    public boolean API_StopRing(int line) {
        boolean was = ringing;
        ringing = false;
        return was;
    }

    /** Selects line (1..maxlines) for the calls without a line: LINE notification. */
    public boolean API_SetLine(int line) {
        UserAgent ua = ua();
        int max = ua != null ? ua.lines.length - 1 : common != null && common.maxLines > 0 ? common.maxLines : 4;
        if (line < 1 || line > max)
            return false;
        selectedLine = line;
        if (common != null)
            common.sendEvent("LINE," + line);
        return true;
    }

    /** Selects the line of a Call-ID or of a peer (number). */
    public boolean API_SetLineEx(String which) {
        UserAgent ua = ua();
        if (ua == null || empty(which))
            return false;
        int l = CallIDToLine(which.trim());
        if (l < 0)
            for (int i = 1; i < ua.lines.length && l < 0; i++) {
                Endpoint ep = ua.getLine(i);
                if (ep != null && ep.peer.equals(which.trim()))
                    l = i;
            }
        return l > 0 && API_SetLine(l);
    }

    /** The selected line, else the first line in use, else -1. */
    public int API_GetLine() {
        if (selectedLine > 0)
            return selectedLine;
        Endpoint ep = ep(-1);
        return ep != null ? ep.line : -1;
    }

    /** A line in use other than the selected one (a call in the background), or -1. */
    public int API_HiddenLine() {
        UserAgent ua = ua();
        if (ua == null)
            return -1;
        for (int i = 1; i < ua.lines.length; i++) {
            Endpoint ep = ua.getLine(i);
            if (ep != null && i != API_GetLine() && ep.state < Endpoint.FINISHED)
                return i;
        }
        return -1;
    }

    public String LineToCallID(int line) {
        Endpoint ep = ep(line);
        return ep == null || ep.dialog == null ? "" : ep.dialog.callId;
    }

    public int CallIDToLine(String callId) {
        UserAgent ua = ua();
        Endpoint ep = ua == null || empty(callId) ? null : ua.findLine(callId.trim());
        return ep == null ? -1 : ep.line;
    }

    /** The Call-ID of the next line in use after the line of callId ("": the first), "" after the last. */
    public String API_NextCallID(String callId) {
        UserAgent ua = ua();
        if (ua == null)
            return "";
        int from = empty(callId) ? 0 : CallIDToLine(callId);
        if (!empty(callId) && from < 0)
            return "";
        for (int i = from + 1; i < ua.lines.length; i++) {
            Endpoint ep = ua.getLine(i);
            if (ep != null && ep.dialog != null)
                return ep.dialog.callId;
        }
        return "";
    }

    /** The caller's display name (else number) of the call on line. */
    public String API_GetIncomingDisplay(int line) {
        Endpoint ep = ep(line);
        if (ep == null)
            return "";
        return ep.peerName.isEmpty() ? ep.peer : ep.peerName;
    }

    /** The peer's number of the ringing call, else of the selected line's call. */
    public String API_GetCallerID() {
        UserAgent ua = ua();
        Endpoint ep = ua == null ? null : ua.pick(-1, true);
        if (ep == null)
            ep = ep(-1);
        return ep == null ? "" : ep.peer;
    }

    public String API_GetCallerID(int line) {
        return API_GetCallerID(line, 0);
    }

    /** The peer of line as format says: 0 the number, 1 the display name, 2 "name <number>", 3 the peer's SIP URI. */
    public String API_GetCallerID(int line, int format) {
        Endpoint ep = ep(line);
        if (ep == null)
            return "";
        switch (format) {
            case 1: return ep.peerName;
            case 2: return ep.peerName.isEmpty() ? ep.peer : ep.peerName + " <" + ep.peer + ">";
            case 3: return ep.dialog == null ? "" : UserAgent.uriOf(ep.dialog.remoteUri);
            default: return ep.peer;
        }
    }

    /** 0 no call, 1 a call being set up (calling, ringing, incoming), 2 a call connected. */
    public int API_IsInCall() {
        UserAgent ua = ua();
        if (ua == null)
            return 0;
        if (ua.getConnectedCallCount() > 0)
            return 2;
        return ua.hasCallInProgress() ? 1 : 0;
    }

    public boolean API_IsSpeaking() {
        UserAgent ua = ua();
        return ua != null && ua.hasCallInSpeaking();
    }

    // ---------------------------------------------------------------- call control

    public boolean API_Hold(int line, boolean on) {
        UserAgent ua = ua();
        return ua != null && ua.hold(line(line), on);
    }

    /** Holds the call when it is not held by us, else takes it back. */
    public boolean API_HoldChange(int line) {
        Endpoint ep = ep(line);
        return ep != null && API_Hold(ep.line, !ep.localHold);
    }

    /** 1 held by us, 2 held by the peer, 0 not held, -1 no call on the line. */
    public int API_IsOnHold(int line) {
        Endpoint ep = ep(line);
        if (ep == null)
            return -1;
        return ep.localHold ? 1 : ep.remoteHold ? 2 : 0;
    }

    /** Mutes the microphone of the call on line. */
    public boolean API_Mute(int line, boolean on) {
        UserAgent ua = ua();
        return ua != null && ua.mute(line(line), on);
    }

    /**
     * Mutes one direction: what 0 or 1 (or below 0) the microphone, 2 the speaker (the call's audio
     * played at volume 0), 3 both.
     */
    public boolean API_MuteEx(int line, boolean on, int what) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        boolean ok = true;
        if (what != 2)
            ok = API_Mute(ep.line, on);
        if (what == 2 || what == 3) {
            AudioContext a = ep.audio;
            if (a == null)
                return false;
            a.setVolumeOut(on ? 0 : common.loadVolume(true, 50));
        }
        return ok;
    }

    /** 1 the microphone is muted, 0 not, -1 no call on the line. */
    public int API_IsMuted(int line) {
        Endpoint ep = ep(line);
        return ep == null ? -1 : ep.muted ? 1 : 0;
    }

    /** Blind transfer of the call on line to target (REFER). */
    public boolean API_Transfer(int line, String target) {
        UserAgent ua = ua();
        return ua != null && !empty(target) && ua.transfer(line(line), target.trim());
    }

    // ---------------------------------------------------------------- signalling extras

    /** DTMF digits on the call of line, as the dtmfmode setting says. */
    public boolean API_Dtmf(int line, String digits) {
        UserAgent ua = ua();
        return ua != null && !empty(digits) && ua.sendDtmf(line(line), digits.trim(), -1);
    }

    /**
     * A SIP INFO in the call on line; the text is the body (text/plain), or a "Content-Type: x"
     * line, a blank line and the body.
     */
    public boolean API_Info(int line, String text) {
        UserAgent ua = ua();
        Endpoint ep = ep(line);
        if (ua == null || ep == null || text == null)
            return false;
        String ct = "text/plain", body = text;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^content-type\\s*:\\s*([^\\r\\n]+)\\r?\\n\\r?\\n?(.*)$").matcher(text);
        if (m.find()) {
            ct = m.group(1).trim();
            body = m.group(2);
        }
        return ua.sendInfo(ep.line, "", ct, body);
    }

    /** Sends a USSD string (e.g. "*100#") in the call on line, else to target (the server when empty); the answer comes as USSD. */
    public boolean API_SendUSSD(int line, String text, String target) {
        UserAgent ua = ua();
        Endpoint ep = line > 0 || selectedLine > 0 ? ep(line) : null;
        return ua != null && ua.sendUssd(ep != null ? ep.line : -1, target, text);
    }

    /**
     * A capability request: OPTIONS to target (the server when empty) with the extra header lines;
     * true when it is answered with 2xx. The answer's Allow goes to the log and an EVENT notification.
     */
    public boolean API_CapabilityRequest(String target, String headers) {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        ua.readAccount();
        String t = empty(target) ? "sip:" + ua.domain : target.trim();
        UserAgent.Msg r = ua.requestAndWait("OPTIONS", t, null, null, "Accept: application/sdp" + (empty(headers) ? "" : "\r\n" + headers), 5000);
        String result = r == null ? "no answer" : r.status + " " + r.reason + (r.get("Allow").isEmpty() ? "" : ", allow " + r.get("Allow"));
        common.log(3, "EVENT,capabilities of " + t + ": " + result);
        common.sendEvent("EVENT,-1,CAPABILITY," + t + " " + result);
        return r != null && r.status >= 200 && r.status < 300;
    }

    public boolean API_CapabilityRequest() {
        return API_CapabilityRequest("", "");
    }

    /** A CRLF keep-alive to target (host[:port]; empty: the proxy or server). */
    public boolean API_NATKeepAlive(String target) {
        UserAgent ua = ua();
        return ua != null && ua.sendKeepAlive(target);
    }

    /** An HTTP request to the configured HTTP address (serverapiurl, else http_addr); true when it answers. */
    public boolean API_HTTPKeepAlive() {
        String base = httpBase();
        if (base.isEmpty())
            return false;
        try {
            return (Integer) http("GET", base, null)[0] > 0;
        } catch (Throwable e) {
            common.logException(3, "http keep-alive " + base, e);
            return false;
        }
    }

    /**
     * Checks the connection to the server in the background: the internet check, then OPTIONS to
     * the server; without an answer the agent reconnects and registers again. The result comes as
     * EVENT,-1,CONNECTION,ok|failed.
     */
    public void API_CheckConnection() {
        UserAgent ua = ua();
        if (ua == null || common == null)
            return;
        Thread t = new Thread(() -> {
            common.doInetCheck(true, true);
            ua.readAccount();
            if (ua.server.isEmpty())
                return;
            UserAgent.Msg r = ua.requestAndWait("OPTIONS", "sip:" + ua.domain, null, null, null, 6000);
            boolean ok = r != null && r.status != 408 && r.status != 503;
            common.log(3, "EVENT,connection check " + (ok ? "ok" : "failed"));
            common.sendEvent("EVENT,-1,CONNECTION," + (ok ? "ok " + r.status + " " + r.reason : "failed"));
            if (!ok && ua.active && (ua.registered || ua.registerStatus == 2))
                ua.queueCommand("RECONNECT");
        }, "CheckConnection");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- messages

    /** The peer of line when no target is given. */
    String target(int line, String target) {
        if (!empty(target))
            return target.trim();
        Endpoint ep = ep(line);
        return ep == null ? "" : ep.peer;
    }

    public boolean API_SendChat(String target, String text) {
        return API_SendChat(-1, target, text, "", 0);
    }

    public boolean API_SendChat(int line, String target, String text) {
        return API_SendChat(line, target, text, "", 0);
    }

    public boolean API_SendChat(int line, String target, String text, String contentType) {
        return API_SendChat(line, target, text, contentType, 0);
    }

    /**
     * Sends a chat message (MESSAGE) to target (empty: the peer of line) with its content type
     * (text/plain when empty); kind 1 sends it as SMS (API_SendSMS). CHATREPORT notifications tell
     * how it went.
     */
    public boolean API_SendChat(int line, String target, String text, String contentType, int kind) {
        if (kind == 1)
            return API_SendSMS(line, target, text, contentType, 0);
        UserAgent ua = ua();
        String t = target(line, target);
        if (ua == null || t.isEmpty() || text == null)
            return false;
        common.lastChatTime = PhoneCore.now();
        return ua.sendMessage(line, t, text, empty(contentType) ? null : contentType);
    }

    public boolean API_SendSMS(int line, String number, String text) {
        return API_SendSMS(line, number, text, "", 0);
    }

    /**
     * Sends an SMS: a MESSAGE to the number through our server; not bound to the chat state.
     */
    public boolean API_SendSMS(int line, String number, String text, String contentType, int flags) {
        UserAgent ua = ua();
        String n = target(line, number);
        if (ua == null || n.isEmpty() || text == null)
            return false;
        return ua.sendMessage(line, n, text, empty(contentType) ? null : contentType);
    }

    /** Tells target (empty: the peer of line) that we are typing. */
    public boolean API_SendChatIsComposing(int line, String target) {
        UserAgent ua = ua();
        String t = target(line, target);
        return ua != null && !t.isEmpty() && ua.sendComposing(line, t, true);
    }

    // ---------------------------------------------------------------- presence, BLF, voicemail, lists, contacts

    /** Splits a list of peers at commas, semicolons and line ends. */
    static List<String> peers(String list) {
        List<String> out = new ArrayList<>();
        if (list != null)
            for (String p : list.split("[,;\\r\\n]+"))
                if (!p.trim().isEmpty())
                    out.add(p.trim());
        return out;
    }

    /** Our presence status ("Online", "Away", "Busy", "Offline", …): watchers are told. */
    public boolean API_SetPresenceStatus(String status) {
        UserAgent ua = ua();
        if (ua == null || empty(status))
            return false;
        ua.setPresence(status.trim(), "");
        common.storeValue("presencestatus", status.trim());
        return true;
    }

    public String API_GetPresenceStatus() {
        UserAgent ua = ua();
        return ua != null ? ua.presenceStatus : common == null ? "" : common.loadValue("presencestatus", "Online");
    }

    /** Watches the presence of each peer of the list (SUBSCRIBE presence): PRESENCE notifications. */
    public boolean API_CheckPresence(String list) {
        UserAgent ua = ua();
        List<String> p = peers(list);
        if (ua == null || p.isEmpty())
            return false;
        for (String peer : p)
            ua.subscribe("presence", peer, 3600);
        return true;
    }

    /** Watches the calls of each peer of the list (SUBSCRIBE dialog): BLF notifications. */
    public boolean API_CheckBLF(String list) {
        UserAgent ua = ua();
        List<String> p = peers(list);
        if (ua == null || p.isEmpty())
            return false;
        for (String peer : p)
            ua.subscribe("dialog", peer, 3600);
        return true;
    }

    /** Stops watching the calls of the peers of the list (empty: of all). */
    public boolean API_DisableBLF(String list) {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        List<String> p = peers(list);
        synchronized (ua) {
            for (UserAgent.Subscription s : new ArrayList<>(ua.subs))
                if (!s.incoming && s.event.equals("dialog") && (p.isEmpty() || p.contains(s.target)))
                    ua.unsubscribe("dialog", s.target);
        }
        return true;
    }

    /** Ends every subscription we made. */
    public boolean API_Unsubscribe() {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        synchronized (ua) {
            for (UserAgent.Subscription s : new ArrayList<>(ua.subs))
                if (!s.incoming)
                    ua.unsubscribe(s.event, s.target);
        }
        return true;
    }

    /** The peers whose presence is watched: each is added to the contacts when new and watched (API_CheckPresence). */
    public boolean API_PushContactlist(String list) {
        List<String> p = peers(list);
        if (common == null || p.isEmpty())
            return false;
        loadContacts();
        synchronized (common.contacts) {
            for (String peer : p)
                common.contacts.computeIfAbsent(peer, k -> new String[] { "", "", k, "", "" });
        }
        storeContacts();
        return ua() == null || API_CheckPresence(list);
    }

    /**
     * Watches our mailbox (SUBSCRIBE message-summary to voicemailnum, else our own address) for
     * expires seconds (0 or below: 3600): MWI notifications. Voicemail needs licenseLevel 30.
     */
    public boolean API_CheckVoicemail(int expires) {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        if (PhoneCore.licenseLevel < 30) {
            common.log(2, "WARNING,voicemail " + common.licenseNotice);
            return false;
        }
        ua.readAccount();
        ua.subscribe("message-summary", PhoneCore.voicemailNumber.isEmpty() ? ua.aor() : PhoneCore.voicemailNumber, expires > 0 ? expires : 3600);
        return true;
    }

    public boolean API_CheckVoicemail() {
        return API_CheckVoicemail(0);
    }

    /** Sets a list setting (blacklist, whitelist) as API value and stored value, and on the core. */
    boolean setList(String name, String value) {
        if (common == null)
            return false;
        String v = value == null ? "" : value.trim();
        common.setApiParameter(name, v);
        applySetting(name);
        common.storeValue(name, v);
        return true;
    }

    boolean addToList(String name, String current, String entry) {
        if (empty(entry))
            return false;
        if (UserAgent.listed(current, entry.trim()) && !entry.contains("*"))
            return true;
        return setList(name, current.trim().isEmpty() ? entry.trim() : current.trim() + "," + entry.trim());
    }

    /** The callers refused (BLOCK notification): numbers, users or SIP URIs, "prefix*", "*". */
    public boolean API_SetBlacklist(String list) {
        return setList("blacklist", list);
    }

    public boolean API_AddToBlacklist(String entry) {
        return common != null && addToList("blacklist", API_GetBlacklist(), entry);
    }

    public String API_GetBlacklist() {
        return common == null ? "" : common.getParam("blacklist", common.blacklist).trim();
    }

    /** The callers let through although the blacklist names them. */
    public boolean API_SetWhitelist(String list) {
        return setList("whitelist", list);
    }

    public boolean API_AddToWhitelist(String entry) {
        return common != null && addToList("whitelist", API_GetWhitelist(), entry);
    }

    public String API_GetWhitelist() {
        return common == null ? "" : common.getParam("whitelist", common.whitelist).trim();
    }

    /** True when a contact has a number (phone or SIP address). */
    public boolean API_NumExists() {
        loadContacts();
        synchronized (common.contacts) {
            for (String[] c : common.contacts.values())
                if (!c[1].isEmpty() || !c[2].isEmpty())
                    return true;
        }
        return false;
    }

    // contacts: id -> {name, phone, sip, speeddial, status}; one line a contact: id,name,phone,sip,speeddial,status

    static final int C_NAME = 0, C_PHONE = 1, C_SIP = 2, C_SPEEDDIAL = 3, C_STATUS = 4;

    /** The fields of a line, split at the commas that are not escaped. */
    static List<String> fields(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\' && i + 1 < line.length()) {
                sb.append(line.charAt(++i));
            } else if (ch == ',') {
                out.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        out.add(sb.toString().trim());
        return out;
    }

    static String[] contactFields(List<String> f, int from) {
        String[] c = new String[5];
        for (int i = 0; i < 5; i++)
            c[i] = from + i < f.size() ? f.get(from + i) : "";
        return c;
    }

    static String contactLine(String id, String[] c) {
        StringBuilder sb = new StringBuilder(PhoneCore.escapeField(id));
        for (String f : c)
            sb.append(',').append(PhoneCore.escapeField(f));
        return sb.toString();
    }

    /** Reads the contacts from the stored value "contacts" once. */
    void loadContacts() {
        if (common == null || contactsLoaded)
            return;
        contactsLoaded = true;
        setContactsText(common.loadValue("contacts", ""));
    }

    void setContactsText(String text) {
        synchronized (common.contacts) {
            common.contacts.clear();
            for (String l : text.replace("\r", "\n").split("\n")) {
                List<String> f = fields(l);
                if (!f.get(0).isEmpty())
                    common.contacts.put(f.get(0), contactFields(f, 1));
            }
        }
    }

    String contactsText() {
        StringBuilder sb = new StringBuilder();
        synchronized (common.contacts) {
            for (Map.Entry<String, String[]> e : common.contacts.entrySet())
                sb.append(sb.length() > 0 ? "\r\n" : "").append(contactLine(e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    void storeContacts() {
        common.storeValue("contacts", contactsText());
    }

    /** Sets one field of a contact (made when new). */
    boolean setContactField(String id, int index, String value) {
        if (common == null || empty(id))
            return false;
        loadContacts();
        synchronized (common.contacts) {
            common.contacts.computeIfAbsent(id.trim(), k -> new String[] { "", "", "", "", "" })[index] = value == null ? "" : value.trim();
        }
        storeContacts();
        return true;
    }

    String getContactField(String id, int index) {
        if (common == null || empty(id))
            return "";
        loadContacts();
        synchronized (common.contacts) {
            String[] c = common.contacts.get(id.trim());
            return c == null ? "" : c[index];
        }
    }

    /** Replaces the contacts by the lines of text: id,name,phone,sip,speeddial,status (',' in a field as "\,"). */
    public boolean API_SetContacts(String text) {
        if (common == null || text == null)
            return false;
        contactsLoaded = true;
        setContactsText(text);
        storeContacts();
        return true;
    }

    /** All contacts, one line each (API_SetContacts), CRLF between. */
    public String API_GetContacts() {
        if (common == null)
            return "";
        loadContacts();
        return contactsText();
    }

    /** Adds a contact given as a line (id,name,phone,sip,speeddial,status) or as an id alone; an existing one is updated. */
    public boolean API_AddContact(String line) {
        if (common == null || empty(line))
            return false;
        loadContacts();
        List<String> f = fields(line.trim());
        synchronized (common.contacts) {
            String[] c = common.contacts.computeIfAbsent(f.get(0), k -> new String[] { "", "", "", "", "" });
            for (int i = 1; i < f.size() && i <= 5; i++)
                if (!f.get(i).isEmpty())
                    c[i - 1] = f.get(i);
        }
        storeContacts();
        return true;
    }

    public boolean API_DelContact(String id) {
        if (common == null || empty(id))
            return false;
        loadContacts();
        boolean had;
        synchronized (common.contacts) {
            had = common.contacts.remove(id.trim()) != null;
        }
        storeContacts();
        return had;
    }

    /** The contact's line (API_SetContacts), "" when there is none. */
    public String API_GetContact(String id) {
        if (common == null || empty(id))
            return "";
        loadContacts();
        synchronized (common.contacts) {
            String[] c = common.contacts.get(id.trim());
            return c == null ? "" : contactLine(id.trim(), c);
        }
    }

    /** Sets a contact's fields: name,phone,sip,speeddial,status. */
    public boolean API_SetContact(String id, String values) {
        if (common == null || empty(id) || values == null)
            return false;
        loadContacts();
        synchronized (common.contacts) {
            common.contacts.put(id.trim(), contactFields(fields(values), 0));
        }
        storeContacts();
        return true;
    }

    public boolean API_SetContactPhone(String id, String v) {
        return setContactField(id, C_PHONE, v);
    }

    public boolean API_SetContactSIP(String id, String v) {
        return setContactField(id, C_SIP, v);
    }

    public boolean API_SetContactName(String id, String v) {
        return setContactField(id, C_NAME, v);
    }

    public boolean API_SetContactSpeedDial(String id, String v) {
        return setContactField(id, C_SPEEDDIAL, v);
    }

    public boolean API_SetContactStatus(String id, String v) {
        return setContactField(id, C_STATUS, v);
    }

    public String API_GetContactPhone(String id) {
        return getContactField(id, C_PHONE);
    }

    public String API_GetContactSIP(String id) {
        return getContactField(id, C_SIP);
    }

    public String API_GetContactName(String id) {
        return getContactField(id, C_NAME);
    }

    public String API_GetContactSpeedDial(String id) {
        return getContactField(id, C_SPEEDDIAL);
    }

    /** The presence a contact last reported {status, detail}, by its id, SIP address or phone; null unknown. */
    String[] contactPresence(String id) {
        UserAgent ua = mainthread;
        if (ua == null || empty(id))
            return null;
        List<String> keys = new ArrayList<>();
        keys.add(id.trim());
        String sip = getContactField(id, C_SIP), phone = getContactField(id, C_PHONE);
        for (String k : new String[] { sip, phone })
            if (!k.isEmpty()) {
                keys.add(k);
                keys.add(UserAgent.userOf(UserAgent.uriOf(k)));
            }
        for (String k : keys) {
            String[] p = ua.presence.get(k);
            if (p != null)
                return p;
        }
        for (Map.Entry<String, String[]> e : ua.presence.entrySet())
            if (keys.contains(UserAgent.userOf(UserAgent.uriOf(e.getKey()))))
                return e.getValue();
        return null;
    }

    /** The contact's presence status ("Online", "Away", "Offline", …), "" unknown. */
    public String API_GetContactPresence(String id) {
        String[] p = contactPresence(id);
        return p == null ? "" : p[0];
    }

    /** The contact's presence as text: the status, with its detail in brackets; "Unknown" when none came. */
    public String API_GetContactPresenceStr(String id) {
        String[] p = contactPresence(id);
        return p == null ? "Unknown" : p[0] + (p[1].isEmpty() ? "" : " (" + p[1] + ")");
    }

    // ---------------------------------------------------------------- raw SIP

    /**
     * Sends a request: method (a whole SIP message goes as API_SendSIP), in the call of line when
     * target is empty, else outside a dialog to target (empty and no call: our server), with body
     * and extra header lines (a Content-Type among them gives the body's type, else text/plain).
     */
    public boolean API_SendSIPMessage(int line, String method, String target, String body, String headers) {
        UserAgent ua = ua();
        if (ua == null || empty(method))
            return false;
        if (method.contains("\n") || method.trim().contains(" "))
            return API_SendSIP(method);
        String m = method.trim().toUpperCase(Locale.ROOT);
        String ct = "text/plain";
        StringBuilder extra = new StringBuilder();
        for (String h : (headers == null ? "" : headers).split("\r?\n")) {
            if (h.toLowerCase(Locale.ROOT).startsWith("content-type:"))
                ct = h.substring(13).trim();
            else if (h.indexOf(':') > 0)
                extra.append(extra.length() > 0 ? "\r\n" : "").append(h);
        }
        Endpoint ep = empty(target) ? ep(line) : null;
        synchronized (ua) {
            if (ep != null && ep.dialog != null && ep.state < Endpoint.FINISHED) {
                UserAgent.Msg req = ua.buildRequest(ep.dialog, m, -1);
                UserAgent.addHeaders(req, extra.toString());
                req.setBody(ct, body);
                ua.sendRequest(req, ep.dialog, null);
                return true;
            }
            ua.readAccount();
            ua.request(m, empty(target) ? "sip:" + ua.domain : target.trim(), ct, body, extra.toString(), null);
        }
        return true;
    }

    /** Sends raw SIP text (the agent adds what a request lacks); false when it is no SIP message. */
    public boolean API_SendSIP(String text) {
        UserAgent ua = ua();
        if (ua == null || empty(text))
            return false;
        byte[] b = text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        if (UserAgent.Msg.parse(b, 0, b.length) == null)
            return false;
        ua.sendSip(text, null);
        return true;
    }

    /** The Call-ID of line's call ("" with no line given: any message). */
    String callIdOf(int line) {
        if (line <= 0 && selectedLine <= 0)
            return "";
        Endpoint ep = ep(line);
        return ep == null || ep.dialog == null ? "\u0000" : ep.dialog.callId;
    }

    /** A header of the last message received in the call of line (0 or below with no line selected: of any). */
    public String API_GetSIPHeader(int line, String name) {
        UserAgent ua = ua();
        if (ua == null || empty(name))
            return "";
        String text = ua.lastMessage(false, callIdOf(line), "", 0);
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        UserAgent.Msg m = UserAgent.Msg.parse(b, 0, b.length);
        return m == null ? "" : m.get(name.trim());
    }

    /**
     * Header lines ("Name: value", CRLF between) added to the requests of line (0 or below: to all
     * requests); "" removes them.
     */
    public boolean API_SetSIPHeader(int line, String headers) {
        UserAgent ua = mainthread;
        if (ua == null)
            return false;
        int l = line > 0 ? line : 0;
        if (empty(headers))
            ua.customHeaders.remove(l);
        else
            ua.customHeaders.put(l, headers.trim());
        return true;
    }

    /** A message of the history: of line's call (0 or below: any), sent (out 1) or received (0), index 0 the newest. */
    public String API_GetSIPMessage(int line, int out, int index) {
        UserAgent ua = mainthread;
        return ua == null ? "" : ua.lastMessage(out == 1, line > 0 ? callIdOf(line) : "", "", Math.max(0, index));
    }

    public String API_GetLastRecInvite() {
        UserAgent ua = mainthread;
        return ua == null || ua.lastReceivedInvite == null ? "" : ua.lastReceivedInvite.toString();
    }

    public String API_GetLastSentInvite() {
        UserAgent ua = mainthread;
        return ua == null || ua.lastSentInvite == null ? "" : ua.lastSentInvite.toString();
    }

    /** The last message received of a method, of a status code or answering a method (CSeq); "" any. */
    public String API_GetLastRecSIPMessage(String what) {
        UserAgent ua = mainthread;
        if (ua == null)
            return "";
        String w = what == null ? "" : what.trim();
        String text = ua.lastMessage(false, "", w, 0);
        if (text.isEmpty() && !w.isEmpty()) {
            synchronized (ua) {
                UserAgent.Msg m = ua.lastReceived.get(w.toUpperCase(Locale.ROOT));
                text = m == null ? "" : m.toString();
            }
        }
        return text;
    }

    // ---------------------------------------------------------------- notifications

    /** The listener gets every notification (its method for the type, and onAll). */
    public boolean API_SetNotificationListener(SIPNotificationListener listener) {
        if (common == null)
            return false;
        common.notificationListener = listener;
        return true;
    }

    /** The oldest queued notification, taken from the queue; null when none is queued. */
    public SIPNotification API_GetNotification() {
        if (common == null)
            return null;
        String line;
        synchronized (common.notifications) {
            if (common.notifications.isEmpty())
                return null;
            line = common.notifications.remove(0);
        }
        return SIPNotification.parse(line);
    }

    public SIPNotification API_ParseNotification(String line) {
        return SIPNotification.parse(line);
    }

    /** The queued notification lines, CRLF after each; remove: they are taken from the queue. */
    public String API_Poll(boolean remove) {
        if (common == null)
            return "";
        StringBuilder sb = new StringBuilder();
        synchronized (common.notifications) {
            for (String l : common.notifications)
                sb.append(l).append("\r\n");
            if (remove)
                common.notifications.clear();
        }
        return sb.toString();
    }

    /** API_Poll that waits up to 1 s for a notification when none is queued. */
    public String API_PollSync(boolean remove) {
        if (common == null)
            return "";
        synchronized (common.notifications) {
            long end = PhoneCore.now() + 1000;
            while (common.notifications.isEmpty() && PhoneCore.now() < end) {
                try {
                    common.notifications.wait(Math.max(1, end - PhoneCore.now()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return API_Poll(remove);
    }

    // ---------------------------------------------------------------- status and diagnostics

    /** The state of line (0 or below: the selected line, else the first in use), 0 when no call is on it. */
    public int API_GetStatusId(int line) {
        Endpoint ep = ep(line);
        return ep == null ? 0 : ep.state;
    }

    /** The state of line as text; with no call on it (line 0 or below): the registration's. */
    public String API_GetStatus(int line) {
        Endpoint ep = ep(line);
        if (ep != null)
            return stateText(ep.state);
        return line > 0 ? "Idle" : regText();
    }

    /** API_GetStatus; detail 1 or more adds the peer ("Speaking 1002"). */
    public String API_GetStatus(int line, int detail) {
        Endpoint ep = ep(line);
        if (detail < 1 || ep == null)
            return API_GetStatus(line);
        return stateText(ep.state) + (ep.peer.isEmpty() ? "" : " " + ep.peer);
    }

    /** The call most advanced on any line ("Speaking with 1002"), else the registration. */
    public String API_GetGlobalStatus() {
        UserAgent ua = ua();
        Endpoint best = null;
        if (ua != null)
            for (int i = 1; i < ua.lines.length; i++) {
                Endpoint ep = ua.getLine(i);
                if (ep != null && ep.state < Endpoint.FINISHED && (best == null || ep.state > best.state))
                    best = ep;
            }
        if (best == null)
            return regText();
        return stateText(best.state) + (best.peer.isEmpty() ? "" : (best.state >= Endpoint.ANSWERED ? " with " : " ") + best.peer);
    }

    public int API_GetLineStatus(int line) {
        return API_GetStatusId(line);
    }

    public String API_GetLineStatusText(int line) {
        Endpoint ep = ep(line);
        return ep == null ? "Idle" : stateText(ep.state);
    }

    /** line,state,state text,peer,peer name,incoming|outgoing,Call-ID,connected seconds; "" for a free line. */
    public String API_GetLineDetails(int line) {
        Endpoint ep = ep(line);
        if (ep == null)
            return "";
        return ep.line + "," + ep.state + "," + stateText(ep.state) + "," + PhoneCore.escapeField(ep.peer) + "," + PhoneCore.escapeField(ep.peerName) + ","
                + (ep.outgoing ? "outgoing" : "incoming") + "," + (ep.dialog == null ? "" : PhoneCore.escapeField(ep.dialog.callId)) + ","
                + (ep.connectTime > 0 ? (PhoneCore.now() - ep.connectTime) / 1000 : 0);
    }

    /** The CDR of the last finished call: CDR,line,caller,called,connect time,duration,reason. */
    public String API_GetLastCallDetails() {
        UserAgent ua = mainthread;
        return ua != null && !ua.lastCdr.isEmpty() ? ua.lastCdr : lastCdr;
    }

    /** Our address of record, sip:user@domain; withName: with the display name ("Name" <sip:…>). */
    public String API_GetMySIPURI(boolean withName) {
        if (common == null || param("username").isEmpty())
            return "";
        String realm = param("realm"), server = param("serveraddress"), name = param("displayname");
        String aor = "sip:" + param("username") + "@" + (!realm.isEmpty() ? realm : !server.isEmpty() ? server : common.getLocalIp());
        return withName && !name.isEmpty() ? "\"" + name.replace("\"", "") + "\" <" + aor + ">" : aor;
    }

    /** The registration state of the account (profile) named by its username or address ("": ours) as text. */
    public String API_GetProfileStatusText(String profile) {
        if (common == null)
            return "";
        String p = profile == null ? "" : profile.trim();
        if (!p.isEmpty() && !p.equals(param("username")) && !p.equals(API_GetMySIPURI(false)))
            return "Unknown account";
        return regText();
    }

    /** A disconnect reason as text: a SIP code gives its phrase ("486" Busy Here), other text stays. */
    public String API_GetDiscReasonText(String reason) {
        if (empty(reason))
            return "";
        String r = reason.trim();
        int code = PhoneCore.parseIntOr(r.split("\\s+")[0], -1);
        if (code < 100 || code > 699)
            return r;
        String more = r.indexOf(' ') > 0 ? r.substring(r.indexOf(' ') + 1).trim() : "";
        return more.isEmpty() ? UserAgent.reasonPhrase(code) : more;
    }

    /** 1 when a setting the running agent took at its start changed (API_ReStart applies it), else 0. */
    public int API_ShouldReset() {
        return shouldReset;
    }

    /** True when the stack should be (re)started before a call: it does not run, a restart is due, or the network changed. */
    public boolean API_ShouldResetBeforeCall() {
        if (ua() == null || shouldReset != 0)
            return true;
        return common.tryCheck(false);
    }

    /**
     * True once, when ten calls have been connected (counted over runs) and the user was not
     * asked yet: the application may ask for a rating.
     */
    public boolean API_NeedRatingRequest() {
        if (common == null)
            return true;
        UserAgent ua = mainthread;
        int calls = PhoneCore.parseIntOr(common.loadValue("connectedcalls", "0"), 0) + (ua == null ? 0 : ua.connectedCalls);
        if (ua != null && ua.connectedCalls > 0) {
            common.storeValue("connectedcalls", PhoneCore.intToStr(calls));
            ua.connectedCalls = 0;
        }
        if (calls < 10 || common.loadValue("ratingrequested", "").length() > 0)
            return false;
        common.storeValue("ratingrequested", PhoneCore.formatDateTime());
        return true;
    }

    /** The peer of line's call is one of ours: its User-Agent (or Server) names this program. */
    public boolean API_PeerIsVendorClient(int line) {
        UserAgent ua = ua();
        Endpoint ep = ep(line);
        if (ua == null || ep == null || ep.dialog == null)
            return false;
        String agent = ua.peerAgents.get(ep.dialog.callId);
        return agent != null && agent.contains("QuariVia");
    }

    /** The registrar is one of ours: the Server header of its answers names this program. */
    public boolean API_ServerIsVendorServer() {
        UserAgent ua = mainthread;
        return ua != null && ua.serverAgent.contains("QuariVia");
    }

    /** Our address as the server sees it (host:port): the public one the registrar told, else the local one. */
    public String API_GetAddress() {
        UserAgent ua = ua();
        if (ua == null)
            return common.getLocalIp();
        return ua.publicHost.isEmpty() ? ua.localHost + ":" + ua.localPort : ua.publicHost + ":" + ua.publicPort;
    }

    /** The MAC address (aa:bb:…) of the network interface of our address, else of the first interface that has one. */
    public String API_GetMAC() {
        try {
            UserAgent ua = ua();
            NetworkInterface ni = ua == null ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(ua.localHost));
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); (mac == null || mac.length == 0) && e.hasMoreElements();) {
                NetworkInterface n = e.nextElement();
                if (!n.isLoopback())
                    mac = n.getHardwareAddress();
            }
            if (mac == null || mac.length == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac)
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable e) {
            common.logException(4, "mac address", e);
            return "";
        }
    }

    /** An id of this installation: made once and kept as the stored value "deviceid". */
    public String API_GetDeviceID() {
        if (common.rDeviceId.isEmpty())
            common.rDeviceId = common.loadValue("deviceid", "");
        if (common.rDeviceId.isEmpty()) {
            common.rDeviceId = java.util.UUID.randomUUID().toString();
            common.storeValue("deviceid", common.rDeviceId);
        }
        return common.rDeviceId;
    }

    /** The stack does not run (never started, or stopped). */
    public boolean API_IsTerminated() {
        return ua() == null;
    }

    /** Logs a line of the application (level 1, so it always shows). */
    public boolean API_AddLog(String text) {
        return API_AddLog(1, text);
    }

    public boolean API_AddLog(int level, String text) {
        if (common == null || text == null)
            return false;
        common.log(level, "EVENT,app: " + text);
        return true;
    }

    /** A self test: OPTIONS straight to our own address (a Route to it) must come back answered by our own agent. */
    public boolean API_Test() {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        String self = "sip:" + ua.localHost + ":" + ua.localPort + ";transport=udp";
        UserAgent.Msg r = ua.requestAndWait("OPTIONS", self, null, null, "Route: <" + self + ";lr>", 3000);
        boolean ok = r != null && r.status == 200;
        common.log(3, "EVENT,self test " + (ok ? "ok" : "failed"));
        return ok;
    }

    /** Echoes text back (the binding works); it is logged too. */
    public String API_TestEcho(String text) {
        common.log(4, "EVENT,echo " + text);
        return text == null ? "" : text;
    }

    // ---------------------------------------------------------------- files and HTTP

    /** A file name in the work dir unless it is absolute. */
    String path(String name) {
        File f = new File(name);
        return f.isAbsolute() ? name : common.workDir + name;
    }

    public boolean API_SaveFile(String name, String content) {
        return save(name, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
    }

    /** Saves the text as bytes, one a character (ISO-8859-1): binary data kept in a String. */
    public boolean API_SaveFileRaw(String name, String content) {
        return save(name, (content == null ? "" : content).getBytes(StandardCharsets.ISO_8859_1));
    }

    boolean save(String name, byte[] data) {
        if (common == null || empty(name))
            return false;
        try {
            File f = new File(path(name.trim()));
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
            return true;
        } catch (Throwable e) {
            common.logException(2, "save file " + name, e);
            return false;
        }
    }

    /** A file's text (UTF-8), "" when it cannot be read. */
    public String API_LoadFile(String name) {
        if (common == null || empty(name) || !new File(path(name.trim())).isFile())
            return "";
        return common.readFile(path(name.trim()));
    }

    /** The base of relative HTTP addresses: serverapiurl, else http_addr. */
    String httpBase() {
        String b = param("serverapiurl");
        return b.isEmpty() ? param("http_addr") : b;
    }

    /** A URL: absolute as given, else after base (a '/' between). */
    static String join(String base, String name) {
        if (name.contains("://") || base.isEmpty())
            return name;
        return base + (base.endsWith("/") ? "" : "/") + (name.startsWith("/") ? name.substring(1) : name);
    }

    /** The remote place of a file: a URL as given, else under http_addr, else under ftp_addr. */
    String remoteUrl(String name) {
        String http = param("http_addr"), ftp = param("ftp_addr");
        if (ftp.length() > 0 && !ftp.contains("://"))
            ftp = "ftp://" + ftp;
        return join(http.isEmpty() ? ftp : http, name.trim());
    }

    /** An HTTP(S) request; body null: no body. Gives {code, answer bytes}. */
    Object[] http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "QuariVia/" + VERSION);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (in != null)
                in.close();
            return new Object[] { code, data };
        } finally {
            c.disconnect();
        }
    }

    /** Writes data to a remote URL: HTTP PUT, or an FTP upload. */
    void upload(String url, byte[] data) throws Exception {
        if (url.toLowerCase(Locale.ROOT).startsWith("http")) {
            int code = (Integer) http("PUT", url, data)[0];
            if (code >= 300)
                throw new java.io.IOException("HTTP " + code);
            return;
        }
        URLConnection c = new URL(url + (url.toLowerCase(Locale.ROOT).startsWith("ftp") && !url.contains(";type=") ? ";type=i" : "")).openConnection();
        c.setConnectTimeout(5000);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(data);
        }
    }

    /** Reads a remote URL (HTTP GET or FTP). */
    byte[] download(String url) throws Exception {
        if (url.toLowerCase(Locale.ROOT).startsWith("http")) {
            Object[] r = http("GET", url, null);
            if ((Integer) r[0] >= 300)
                throw new java.io.IOException("HTTP " + r[0]);
            return (byte[]) r[1];
        }
        String text = common.ftpDownload(url);
        if (text.isEmpty())
            throw new java.io.IOException("ftp download failed");
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Saves the text (UTF-8) as a remote file: name under http_addr (PUT) or ftp_addr, or a URL. */
    public boolean API_SaveFileRemote(String name, String content) {
        if (common == null || empty(name))
            return false;
        String url = remoteUrl(name);
        if (!url.contains("://"))
            return false;
        try {
            upload(url, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            common.logException(2, "save remote file " + url, e);
            return false;
        }
    }

    /**
     * Loads a remote file into the work dir (its name's last part) in the background; the end comes
     * as EVENT,-1,FILE,loaded &lt;name&gt; or EVENT,-1,FILEERROR,&lt;name&gt;: &lt;error&gt;.
     */
    public boolean API_LoadFileRemote(String name) {
        if (common == null || empty(name) || !remoteUrl(name).contains("://"))
            return false;
        String url = remoteUrl(name);
        Thread t = new Thread(() -> {
            try {
                byte[] data = download(url);
                String local = url.replaceAll("[?;].*$", "");
                local = local.substring(local.lastIndexOf('/') + 1);
                Files.write(new File(path(local)).toPath(), data);
                common.sendEvent("EVENT,-1,FILE,loaded " + local);
            } catch (Throwable e) {
                common.logException(2, "load remote file " + url, e);
                common.sendEvent("EVENT,-1,FILEERROR," + name + ": " + e.getMessage());
            }
        }, "LoadFileRemote");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** A remote file's text (UTF-8), "" when it cannot be read. */
    public String API_LoadFileRemoteSync(String name) {
        if (common == null || empty(name) || !remoteUrl(name).contains("://"))
            return "";
        try {
            return new String(download(remoteUrl(name)), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            common.logException(2, "load remote file " + name, e);
            return "";
        }
    }

    /** GET of a URL (relative: after serverapiurl or http_addr): the answer's text, "" on failure. */
    public String API_HTTPGet(String url) {
        return API_HTTPReq(url, "");
    }

    /** POST of the body to a URL: true when it is answered with 2xx. */
    public boolean API_HTTPPost(String url, String body) {
        if (common == null || empty(url))
            return false;
        try {
            int code = (Integer) http("POST", join(httpBase(), url.trim()), (body == null ? "" : body).getBytes(StandardCharsets.UTF_8))[0];
            return code >= 200 && code < 300;
        } catch (Throwable e) {
            common.logException(2, "http post " + url, e);
            return false;
        }
    }

    /** GET (empty body) or POST: the answer's text, "" on failure. */
    public String API_HTTPReq(String url, String body) {
        if (common == null || empty(url))
            return "";
        try {
            Object[] r = http(empty(body) ? "GET" : "POST", join(httpBase(), url.trim()), empty(body) ? null : body.getBytes(StandardCharsets.UTF_8));
            return (Integer) r[0] >= 300 ? "" : new String((byte[]) r[1], StandardCharsets.UTF_8);
        } catch (Throwable e) {
            common.logException(2, "http request " + url, e);
            return "";
        }
    }

    /** API_HTTPReq in the background: the answer comes as EVENT,-1,HTTP,&lt;answer&gt; (EVENT,-1,HTTPERROR,&lt;url&gt;: &lt;error&gt;). */
    public boolean API_HTTPReqAsync(String url, String body) {
        if (common == null || empty(url))
            return false;
        Thread t = new Thread(() -> {
            try {
                Object[] r = http(empty(body) ? "GET" : "POST", join(httpBase(), url.trim()), empty(body) ? null : body.getBytes(StandardCharsets.UTF_8));
                common.sendEvent("EVENT,-1,HTTP," + new String((byte[]) r[1], StandardCharsets.UTF_8));
            } catch (Throwable e) {
                common.sendEvent("EVENT,-1,HTTPERROR," + url + ": " + e);
            }
        }, "HttpRequest");
        t.setDaemon(true);
        t.start();
        return true;
    }

    // ---------------------------------------------------------------- sound

    /** The stored volume of a device (0 microphone "volumein", else the speaker "volumeout"), 0..100. */
    public int API_GetVolume(int device) {
        if (common == null)
            return -1;
        return common.loadVolume(device != 0, 50);
    }

    /** The volume of a device on line's call (0 or below: the stored one). */
    public int API_GetVolume(int device, int line) {
        Endpoint ep = line > 0 ? ep(line) : null;
        AudioContext a = ep == null ? null : ep.audio;
        if (a == null)
            return API_GetVolume(device);
        return device == 0 ? a.volumeIn : a.volumeOut;
    }

    public boolean API_SetVolumeIn(int volume) {
        return API_SetVolume(0, volume, -1);
    }

    public boolean API_SetVolumeOut(int volume) {
        return API_SetVolume(1, volume, -1);
    }

    public boolean API_SetVolume(int device, int volume) {
        return API_SetVolume(device, volume, -1);
    }

    /**
     * Sets a device's volume (0..100, 50 keeps the samples as they are): line 0 or below keeps it
     * (the stored "volumein"/"volumeout" the window's sliders show too) for every call, and the
     * running calls take it; a line above 0 sets it for that call only.
     */
    public boolean API_SetVolume(int device, int volume, int line) {
        if (common == null || volume < 0 || volume > 100)
            return false;
        UserAgent ua = ua();
        if (line > 0) {
            Endpoint ep = ep(line);
            AudioContext a = ep == null ? null : ep.audio;
            if (a == null)
                return false;
            if (device == 0)
                a.setVolumeIn(volume);
            else
                a.setVolumeOut(volume);
            return true;
        }
        common.storeValue(device == 0 ? "volumein" : "volumeout", PhoneCore.intToStr(volume));
        if (ua != null)
            for (int i = 1; i < ua.lines.length; i++) {
                Endpoint ep = ua.getLine(i);
                AudioContext a = ep == null ? null : ep.audio;
                if (a != null) {
                    if (device == 0)
                        a.setVolumeIn(volume);
                    else
                        a.setVolumeOut(volume);
                }
            }
        return true;
    }

    /** Speaker (hands-free) mode: kept on the core (speakerMode) and stored. */
    public boolean API_SetSpeakerMode(boolean on) {
        common.speakerMode = on ? 1 : 0;
        common.storeValue("speakermode", on ? "1" : "0");
        return true;
    }

    static String deviceSetting(int device) {
        return device == 0 ? "audiodevicein" : device == 2 ? "audiodevicering" : "audiodeviceout";
    }

    /** The sound devices that can capture (device 0) or play (1, 2), CRLF between. */
    public String API_GetAudioDeviceList(int device) {
        return String.join("\r\n", AudioDevice.listDevices(device == 0));
    }

    /** The device the setting of device names ("" the system's default). */
    public String API_GetAudioDevice(int device) {
        return param(deviceSetting(device));
    }

    public boolean API_SetAudioDevice(int device, String name) {
        return API_SetAudioDevice(device, name, 1);
    }

    /**
     * Chooses a sound device by name ("" the default) for the calls that start; false when no such
     * device exists. keep 1 also stores it for later runs.
     */
    public boolean API_SetAudioDevice(int device, String name, int keep) {
        if (common == null)
            return false;
        String n = name == null ? "" : name.trim();
        if (!n.isEmpty() && AudioDevice.findMixer(n, device == 0) == null)
            return false;
        API_SetParameter(deviceSetting(device), n);
        if (keep == 1)
            common.storeValue(deviceSetting(device), n);
        return true;
    }

    // ---------------------------------------------------------------- media: conference, sound, recording, video, RTP extras

    /** The line joins the local conference once its call is connected (up to 60 s), in the background. */
    void joinWhenConnected(Endpoint ep) {
        Thread t = new Thread(() -> {
            for (long end = PhoneCore.now() + 60000; ep.state < Endpoint.SPEAKING && PhoneCore.now() < end;)
                PhoneCore.sleepMillis(50);
            if (ep.state >= Endpoint.SPEAKING && ep.state < Endpoint.FINISHED)
                ep.setConference(true);
        }, "ConfJoin" + ep.line);
        t.setDaemon(true);
        t.start();
    }

    /** Every call in progress joins (on) or leaves the local conference; true when one did. */
    boolean conferenceAll(boolean on) {
        UserAgent ua = ua();
        boolean any = false;
        if (ua != null)
            for (int i = 1; i < ua.lines.length; i++) {
                Endpoint ep = ua.getLine(i);
                if (ep != null && (on ? ep.setConference(true) : ep.conference && ep.setConference(false)))
                    any = true;
            }
        return any;
    }

    /** A local conference of every call; with a number, that one is called too and joins when it answers. */
    public boolean API_Conf(String number) {
        return API_ConfEx(-1, number, true, -1);
    }

    /**
     * The local conference (each hears the others and us). add: the call on line (0 or below:
     * every call) joins; with a number, it is called (on newLine when above 0) and joins once it
     * answers. !add: the line (0 or below: every line) leaves.
     */
    public boolean API_ConfEx(int line, String number, boolean add, int newLine) {
        UserAgent ua = ua();
        if (ua == null)
            return false;
        if (!add) {
            Endpoint ep = line > 0 ? ua.getLine(line) : null;
            return ep != null ? ep.setConference(false) : line <= 0 && conferenceAll(false);
        }
        boolean ok = line > 0 ? ua.getLine(line) != null && ua.getLine(line).setConference(true) : conferenceAll(true);
        if (!empty(number)) {
            int l = ua.call(newLine > 0 ? newLine : -1, number.trim());
            if (l < 0)
                return false;
            joinWhenConnected(ua.getLine(l));
            ok = true;
        }
        return ok;
    }

    /** A User-to-User header (UUI) on the line's next INVITE, answer or BYE (mode 0), or on all of them (1). */
    public boolean API_SetUUI(int line, String uui, int mode) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        ep.setUui(uui == null ? "" : uui, mode);
        return true;
    }

    /** ED-137 push-to-talk on the line's RTP (on: not 0), with the PTT id. */
    public boolean API_ED137PTT(int line, int on, int pttId) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        ep.setPtt(on != 0, pttId);
        return true;
    }

    /** An RTP header extension of profile on the line's packets, its data the 4 bytes of value (below 0: removed). */
    public boolean API_RTPHeaderExtension(int line, int profile, int value) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        ep.setRtpHeaderExtension(profile, value < 0 ? null : new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
        return true;
    }

    /** An RTP header extension of profile with its data as hex digits ("" removes it). */
    public boolean API_RTPHeaderExtension(int line, int profile, String hex) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        byte[] data = hex == null ? new byte[0] : common.parseRtpExtraHeader(hex);
        ep.setRtpHeaderExtension(profile, data.length == 0 ? null : data);
        return true;
    }

    /** The value of the peer's SDP's first "name=" line (e.g. "a=ptime", "m") of line's call. */
    public String API_GetSDPField(int line, String name) {
        Endpoint ep = ep(line);
        return ep == null || empty(name) ? "" : ep.getSdpField(name.trim());
    }

    /** An extra line for our SDP of line's call (mode 0 the session part, 1 the media part); "" clears. */
    public boolean API_SetSDPField(int line, String field, int mode) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        ep.setSdpField(field == null ? "" : field, mode);
        return true;
    }

    /** The playing length of a WAV file (8 kHz 16-bit mono) in ms. */
    static long wavMillis(String file) {
        return Math.max(200, (new File(file).length() - 44) * 1000 / 16000);
    }

    /** Counts the API_PlaySound calls: a newer one ends the repeats of an older one. */
    volatile int playCount;

    /**
     * Plays a WAV file (8 kHz 16-bit mono): on the call of line, to the peer (toPeer) and/or on our
     * speaker (local); with no call, on the speaker (local). times repeats it (loop: until the next
     * API_PlaySound; an empty file stops); sync waits for its end. start and codec are not used:
     * files play from their start in their own format. PLAYREADY follows each play. False when the
     * first play cannot start.
     */
    public boolean API_PlaySound(int line, String file, int start, boolean loop, boolean local, boolean toPeer, int times, String codec,
            boolean sync) {
        int my = ++playCount;
        if (common == null || empty(file))
            return false;
        String f = new File(file.trim()).isAbsolute() ? file.trim() : path(file.trim());
        if (!new File(f).isFile())
            return false;
        Endpoint ep = line > 0 || toPeer ? ep(line) : null;
        if (ep == null && !local)
            return false;
        int n = loop ? Integer.MAX_VALUE : Math.max(1, times);
        long ms = wavMillis(f);
        BooleanSupplier once = () -> ep != null ? ep.playFile(f, toPeer, local) : AudioDevice.playLocal(common, f);
        if (!once.getAsBoolean())
            return false;
        if (n > 1) {
            Thread t = new Thread(() -> {
                for (int i = 1; i < n && playCount == my && (ep == null || ep.state < Endpoint.FINISHED); i++) {
                    PhoneCore.sleepMillis((int) ms + 100);
                    if (playCount == my)
                        once.getAsBoolean();
                }
            }, "PlaySound");
            t.setDaemon(true);
            t.start();
        }
        if (sync && n == 1)
            PhoneCore.sleepMillis((int) ms);
        return true;
    }

    /** Plays a stream (WAV or 8 kHz 16-bit PCM) on line's call: mode 0 to the peer, 1 on our speaker, 2 both. */
    public boolean API_StreamSoundStream(int line, int mode, InputStream in) {
        Endpoint ep = ep(line);
        return ep != null && in != null && ep.playStream(in, mode != 1, mode >= 1);
    }

    /** Plays len bytes of PCM (8 kHz 16-bit little-endian mono) on line's call: mode as API_StreamSoundStream. */
    public boolean API_StreamSoundBuff(int line, int mode, byte[] data, int len) {
        Endpoint ep = ep(line);
        return ep != null && data != null && len >= 0 && len <= data.length && ep.playPcm(data, len, mode != 1, mode >= 1);
    }

    public String API_VAD() {
        return API_VAD(-1);
    }

    /** Voice activity of line's call: "local,remote" (1 speaking, 0 not), also as a VAD notification. */
    public String API_VAD(int line) {
        Endpoint ep = ep(line);
        if (ep == null)
            return "";
        boolean[] v = ep.vad();
        String s = (v[0] ? "1" : "0") + "," + (v[1] ? "1" : "0");
        common.sendEvent("VAD," + ep.line + "," + s);
        return s;
    }

    /** RTP statistics of line's call: "codec,sent,received,lost,jitter ms", also as an RTPSTAT notification. */
    public String API_RTPStat(int line) {
        Endpoint ep = ep(line);
        if (ep == null)
            return "";
        int[] st = ep.rtpStat();
        String s = ep.codecName + "," + st[0] + "," + st[1] + "," + st[2] + "," + st[3];
        common.sendEvent("RTPSTAT," + ep.line + "," + s);
        return s;
    }

    /** Voice recording is licensed: licenseLevel 30 and a voiceRecordLicense (as ConfigLoader checks). */
    boolean recordAllowed() {
        if (PhoneCore.licenseLevel >= 30 && PhoneCore.voiceRecordLicense >= 1)
            return true;
        common.log(2, "WARNING,voice recording " + common.licenseNotice);
        return false;
    }

    /**
     * Voice recording of line's call: action 1 starts it into file ("" a name of its own; a
     * relative one goes into the work dir), 0 stops it (then it is uploaded as the settings say), 2
     * toggles; maxSeconds above 0 stops it after that long. VREC notifications follow.
     */
    public boolean API_VoiceRecord(int line, int action, String file, int maxSeconds) {
        if (common == null || !recordAllowed())
            return false;
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        boolean start = action == 2 ? !recording(ep) : action == 1;
        if (!start) {
            if (!recording(ep))
                return false;
            ep.stopRecording();
            return true;
        }
        if (!ep.startRecording(file == null ? "" : file.trim()))
            return false;
        if (maxSeconds > 0) {
            String rec = ep.recordFile;
            Thread t = new Thread(() -> {
                PhoneCore.sleepMillis(maxSeconds * 1000);
                if (rec.equals(ep.recordFile) && recording(ep))
                    ep.stopRecording();
            }, "RecordTimer" + ep.line);
            t.setDaemon(true);
            t.start();
        }
        return true;
    }

    /** The line records now: its last recording started and did not stop. */
    boolean recording(Endpoint ep) {
        return ep.recorder != null;
    }

    public boolean API_VoiceRecord(int line, int action, String file) {
        return API_VoiceRecord(line, action, file, 0);
    }

    public boolean API_VoiceRecord(int line, int action) {
        return API_VoiceRecord(line, action, "", 0);
    }

    /** Starts (1) or stops (0) the recording of the selected call. */
    public boolean API_VoiceRecord(int action) {
        return API_VoiceRecord(-1, action, "", 0);
    }

    /** Records the selected call into file. */
    public boolean API_VoiceRecord(String file) {
        return API_VoiceRecord(-1, 1, file, 0);
    }

    public boolean API_VoiceRecord() {
        return API_VoiceRecord(-1, 1, "", 0);
    }

    /** Starts the recording of line's call, or stops it when it records. */
    public boolean API_Record(int line) {
        return API_VoiceRecord(line, 2, "", 0);
    }

    /** The file of the last recording started ("" none). */
    public String API_GetLastRecFileName() {
        Endpoint ep = ep(-1);
        if (ep != null && !ep.recordFile.isEmpty())
            return ep.recordFile;
        UserAgent ua = mainthread;
        return ua == null ? "" : ua.lastRecFile;
    }

    /** The pairs of an upload queue ("a,b,a,b,"). */
    static List<String[]> pairs(String queue) {
        List<String[]> out = new ArrayList<>();
        String[] p = queue == null ? new String[0] : queue.split(",");
        for (int i = 0; i + 1 < p.length; i += 2)
            if (!p[i].isEmpty() || !p[i + 1].isEmpty())
                out.add(new String[] { p[i], p[i + 1] });
        return out;
    }

    /** Deletes the recordings still waiting for their upload (both queues) and empties the queues. */
    public boolean API_RecFiles_Del() {
        if (common == null)
            return false;
        for (String[] p : pairs(common.uploadQueue))
            common.deleteFile(p[1]);
        for (String[] p : pairs(common.pendingUploads))
            common.deleteFile(p[1]);
        return API_RecFiles_Clear();
    }

    /** Forgets the recordings waiting for their upload (the files stay). */
    public boolean API_RecFiles_Clear() {
        if (common == null)
            return false;
        common.uploadQueue = "";
        common.pendingUploads = "";
        common.startAsyncConfigSave();
        return true;
    }

    /**
     * Uploads again the recordings waiting in the queues, one after the other: the FTP queue
     * (uploadQueue) to voicerecftp_addr, the HTTP one (pendingUploads) to voicerechttp_addr, with
     * the uploaders' retry constructors; false when nothing waits.
     */
    public boolean API_RecFiles_Upload() {
        if (common == null)
            return false;
        List<String[]> ftp = pairs(common.uploadQueue), http = pairs(common.pendingUploads);
        if (ftp.isEmpty() && http.isEmpty())
            return false;
        common.uploadQueue = "";
        common.pendingUploads = "";
        List<Thread> uploads = new ArrayList<>();
        for (String[] p : ftp)
            if (new File(p[1]).isFile() && !common.voiceRecFtpAddr.isEmpty())
                uploads.add(new FtpUploadThread(common.voiceRecFtpAddr, p[1], p[0], common, true));
        if (!common.voiceRecHttpAddr.isEmpty())
            common.serverUrl = common.voiceRecHttpAddr;
        for (String[] p : http)
            if (new File(p[1]).isFile())
                uploads.add(new HttpUploader(p[1], p[0], common, common.keepRecFiles > 0 ? 3 : 2, true));
        Thread t = new Thread(() -> uploads.forEach(Thread::run), "RecFilesUpload");
        t.setDaemon(true);
        t.start();
        return !uploads.isEmpty();
    }

    /** Adds video to line's call (mode 1 sendrecv, 2 sendonly, 3 recvonly, 0 removes it); payload above 0 sets our payload type. */
    public boolean API_AddVideo(int line, int mode, int payload) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        if (payload > 0 && payload < 128 && !ep.videoLine)
            common.h264Payload = payload;
        return ep.addVideo(mode);
    }

    /** The payload of the last video RTP packet received on line's call (null none). */
    public byte[] API_GetMedia(int line) {
        Endpoint ep = ep(line);
        return ep == null ? null : ep.lastVideoPayload;
    }

    /** A call receives video from its peer. */
    public boolean API_IsIncomingVideo() {
        UserAgent ua = ua();
        if (ua != null)
            for (int i = 1; i < ua.lines.length; i++) {
                Endpoint ep = ua.getLine(i);
                if (ep != null && ep.incomingVideo)
                    return true;
            }
        return false;
    }

    /** The peer's video offer on line: accepted (our video in mode, 1 when 0 or below) or refused. */
    public boolean API_VideoAccept(int line, int mode, boolean accept) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        return accept ? ep.addVideo(mode > 0 ? mode : 1) : ep.stopVideo();
    }

    /** Video may be shown: video is enabled. */
    public boolean API_VideoDisplayAccept() {
        return PhoneCore.isVideoEnabled();
    }

    /** The video codec: of the selected call, else the one we offer. */
    public String API_VideoGetCodec() {
        Endpoint ep = ep(-1);
        return ep != null && ep.videoLine && ep.videoName != null && !ep.videoName.isEmpty() ? ep.videoName : Endpoint.videoCodecName();
    }

    /** The container of API_GetMedia's data: RTP payloads of the codec. */
    public String API_VideoGetCointainer() {
        return "RTP/" + API_VideoGetCodec();
    }

    /** The video payload type: of the selected call, else the one we would offer (96 without a stack). */
    public int API_VideoGetPayload() {
        Endpoint ep = ep(-1);
        if (ep != null)
            return ep.videoLine ? ep.videoPt : ep.videoPayloadFor(Endpoint.videoCodecName());
        UserAgent ua = mainthread;
        return ua == null ? 96 : new Endpoint(ua, 0).videoPayloadFor(Endpoint.videoCodecName());
    }

    /** Removes the video of line's call (how 0 or below), or only stops sending it (above 0: recvonly). */
    public boolean API_StopVideo(int line, int how) {
        Endpoint ep = ep(line);
        if (ep == null)
            return false;
        return how > 0 ? ep.addVideo(3) : ep.stopVideo();
    }

    /** Where the selected call's video arrives: rtp://address:port of its video socket, "" without video. */
    public String API_GetVideoRTPAddrForPlayback() {
        Endpoint ep = ep(-1);
        java.net.DatagramSocket s = ep == null ? null : ep.videoRtp;
        UserAgent ua = ua();
        return s == null || ua == null ? "" : "rtp://" + ua.localHost + ":" + s.getLocalPort();
    }

    /** Sends one video RTP payload on line's call. */
    public boolean API_SendVideoRTP(int line, byte[] data, int len) {
        Endpoint ep = ep(line);
        return ep != null && ep.sendVideo(data, len);
    }
}
