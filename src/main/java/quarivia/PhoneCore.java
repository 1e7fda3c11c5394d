package quarivia;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JFrame;

/**
 * The shared core of one phone: the settings store, persisted values, logging, paths, helpers,
 * licence state and network state. The window (QuariVia) and the SDK (SipStack) each own one.
 *
 * A setting is looked up by its lower-case name in this order: values set through the API
 * (preliminaryConfig), values set by the code at run time (runtimeSettings), values of this session
 * from the command line, wpcfg.ini and the document URL (sessionSettings), then the values stored
 * by an earlier run (storedSettings, the settings file in the work dir).
 */
public class PhoneCore {

    static final String settingsFileName = "quarivia.dat";

    /**
     * The newest core becomes activeInstance at once, so the static helpers log through it.
     * workDir must be set before loadStoredSettings reads the file from it. normalizePath adds the
     * trailing separator that workDir + settingsFileName relies on.
     */
    PhoneCore() {
        activeInstance = this;
        settings = this;
        configStore = this;
        workDir = normalizePath(getSystemProperty("user.dir"));
        configDir = workDir;
        currentDirectory = workDir;
        storedSettings = new Hashtable<>();
        // The upload queues are read only after the file is loaded, and storedSettings must exist
        // before that.
        loadStoredSettings();
        uploadQueue = loadValue("uploadqueue", "");
        pendingUploads = loadValue("pendinguploads", "");
    }

    static PhoneCore getInstance() {
        // The constructor itself sets activeInstance, so a core built directly is also the one
        // this returns later.
        if (activeInstance == null)
            activeInstance = new PhoneCore();
        return activeInstance;
    }

    /** Joins this core to the window whose settings it keeps. */
    void init(QuariVia phone) {
        applet = phone;
    }

    /** Joins this core to the SDK's stack. */
    void attach(SipStack stack) {
        sipStack = stack;
        isSdk = true;
    }

    void setContextName(String name) {
        contextName = name;
    }

    // ---------------------------------------------------------------- the settings store

    private static String key(String name) {
        // Every table is keyed by trimmed, lower-case names. Locale.ROOT keeps rules such as the
        // Turkish dotless i out of the keys. Null maps to the empty key.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** The raw value of a setting, or null when no source has it. */
    String getParamRaw(String name) {
        String k = key(name);
        // The array order is the precedence: the first table holding a non-null value wins, so an
        // API value hides all others. Any table may still be null before its first put.
        Hashtable[] sources = { preliminaryConfig, runtimeSettings, sessionSettings, storedSettings };
        for (Hashtable t : sources) {
            if (t != null && t.get(k) != null)
                return (String) t.get(k);
        }
        return null;
    }

    String getParam(String name) {
        return getParam(name, "");
    }

    /** A setting's value, or def when no source has it (NULL gives an empty value). */
    String getParam(String name, String def) {
        String v = getParamRaw(name);
        return v == null ? def : v;
    }

    String getConfigString(String name, String def) { return getParam(name, def); }
    String getString(String name, String def) { return getParam(name, def); }

    /** A setting as a number; a value that does not parse keeps def. */
    int getIntParam(String name, int def) {
        // parseIntOr trims the text, and an empty or non-numeric value gives def.
        return parseIntOr(getParam(name, ""), def);
    }

    int getConfigInt(String name, int def) { return getIntParam(name, def); }
    int getInt(String name, int def) { return getIntParam(name, def); }

    long getLongParam(String name, long def) {
        try {
            // Throwable also catches the NumberFormatException of an empty or non-numeric value,
            // which then gives def.
            return Long.parseLong(getParam(name, "").trim());
        } catch (Throwable e) {
            return def;
        }
    }

    boolean getBoolParam(String name, boolean def) {
        return parseBool(getParam(name, ""), def);
    }

    /** Sets a value for this run; it wins over this session's and the stored values. */
    void setParam(String name, String value) {
        if (runtimeSettings == null)
            runtimeSettings = new Hashtable<>();
        // Kept under the lower-case key, so getParam finds it whatever the case. Null is stored as
        // "" because a Hashtable refuses null values.
        runtimeSettings.put(key(name), value == null ? "" : value);
    }

    void setSettingInt(String name, int value) {
        setParam(name, intToStr(value));
    }

    /** A value set through the API, or "" when the API did not set it. */
    String getApiParameter(String name) {
        if (preliminaryConfig == null)
            return "";
        Object v = preliminaryConfig.get(key(name));
        // A missing name gives "", so an empty API value and an unset one look the same to
        // callers.
        return v == null ? "" : (String) v;
    }

    /** Keeps a value set through the API; it wins over the command line and the files. */
    void setApiParameter(String name, String value) {
        if (preliminaryConfig == null)
            preliminaryConfig = new Hashtable<String, String>();
        // Lower-case key, and "" for null, for the same reasons as setParam.
        preliminaryConfig.put(key(name), value == null ? "" : value);
    }

    /** The value a parameter names: values are literal; paths are expanded where they are read. */
    String resolveValue(String v) {
        return v == null ? "" : v;
    }

    /** The built-in default of a setting, or null when it has none. */
    String lookupDefault(Hashtable<String, String> table, String name) {
        return table == null ? null : table.get(key(name));
    }

    /**
     * Keeps a parameter of the command line or a config file with the stored settings, so later
     * runs find it (they reset it when the command line or the file changes); it is written with
     * the next save of the settings.
     */
    void rememberParameter(String name, String value) {
        // Only the in-memory table changes here; the file is written by the next
        // saveStoredSettings.
        storedSettings.put(key(name), value == null ? "" : value);
    }

    /**
     * Takes one parameter of this session (command line, config file, document URL). Returns true
     * when the value was taken.
     */
    boolean applyParameter(String name, String value, boolean fromApi, int source, boolean fromDefault) {
        String k = key(name);
        // An empty name or a null value is refused, and nothing is stored.
        if (k.length() < 1 || value == null)
            return false;
        // API values go to preliminaryConfig, so they outrank the same name from any file or the
        // command line.
        if (fromApi) {
            setApiParameter(k, value);
        } else {
            if (sessionSettings == null)
                sessionSettings = new Hashtable<>();
            sessionSettings.put(k, value);
        }
        // The level is checked first, so the message string is only built when it will be logged.
        if (debugLevel >= 6)
            log(6, "EVENT,parameter " + k + " set from " + intToStr(source) + (fromDefault ? " (default)" : ""));
        return true;
    }

    /** Takes one setting of a config text (forEachSetting); true when it was taken. */
    interface SettingSink {
        boolean take(String name, String value, boolean fromDefault);
    }

    /**
     * Hands each setting of a config text to sink: one name=value (or name: value) a line, where
     * '=' comes before ':', lines whose name starts with '#', '/' or '-' are comments, quoted
     * names and values lose their quotes, DEF takes the built-in default, NULL an empty value and
     * "undefined" or an empty value is skipped. True when sink took at least one.
     */
    boolean forEachSetting(String text, SettingSink sink) {
        boolean any = false;
        if (text == null)
            return false;
        // \r becomes \n before splitting, so CRLF, CR and LF files all give one entry a line. The
        // empty lines between CR and LF have no name and are skipped.
        for (String cl : text.replace("\r", "\n").split("\n")) {
            String pname = "", pv = "";
            // '=' wins whenever it appears after the first character: "name: a=b" gives the name
            // "name: a" and the value "b". A separator in position 0 leaves the name empty.
            if (cl.indexOf('=') > 0) {
                pname = before(cl, "=", false);
                pv = after(cl, "=", false);
            } else if (cl.indexOf(':') > 0) {
                pname = before(cl, ":", false);
                pv = after(cl, ":", false);
            }
            pname = pname.trim();
            pv = pv.trim();
            // Comment marks are tested on the name only, so "#a=b", "//a=b" and "-a=b" are
            // skipped. A line with neither separator also ends here, with an empty name.
            if (pname.length() < 1 || pname.charAt(0) == '#' || pname.charAt(0) == '/' || pname.charAt(0) == '-')
                continue;
            // Quotes go only when both ends have one and the text is at least two characters long.
            // A value of "" in quotes becomes empty and is then skipped.
            if (pv.length() > 1 && pv.charAt(0) == '"' && pv.charAt(pv.length() - 1) == '"')
                pv = pv.substring(1, pv.length() - 1).trim();
            if (pname.length() > 1 && pname.charAt(0) == '"' && pname.charAt(pname.length() - 1) == '"')
                pname = pname.substring(1, pname.length() - 1).trim();
            pv = resolveValue(pv);
            boolean fromdef = false;
            // The keywords are compared after the quotes are removed and with case: "DEF" in
            // quotes is the keyword, but def is a literal value.
            if (pv.equals("DEF")) {
                // lookupDefault gives null when defaults is null or has no such name, and the line
                // is then skipped.
                pv = lookupDefault(defaults, pname);
                if (pv == null)
                    continue;
                fromdef = true;
            } else if (pv.equals("NULL")) {
                pv = "";
                fromdef = true;
            } else if (pv.equals("undefined") || pv.length() < 1) {
                continue;
            }
            // |= still hands every line to sink; any only records that at least one was taken.
            any |= sink.take(pname, pv, fromdef);
        }
        return any;
    }

    /**
     * Reads a config file's text by the rules of forEachSetting; a value set through the API is
     * kept. Returns the server details the file names (serveraddress, username), so a changed
     * file can be noticed.
     */
    String parseConfig(String text, int source) {
        if (text == null)
            return "";
        forEachSetting(text, (pname, pv, fromdef) -> {
            // A name the API already set is left alone, both in memory and in the stored settings.
            if (getApiParameter(pname).length() > 0)
                return false;
            // Stored too, so a later run still has the value until resetSettings clears it.
            rememberParameter(pname, pv);
            if (applyParameter(pname, pv, false, source, fromdef))
                configFound = true;
            return true;
        });
        // With neither value present this is ",", which has length 1 and gives "". "srv," or
        // ",user" count as details.
        String sdi = getSessionValue("serveraddress") + "," + getSessionValue("username");
        return sdi.length() > 1 ? sdi : "";
    }

    private String getSessionValue(String name) {
        String v = sessionSettings == null ? null : sessionSettings.get(key(name));
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- persisted values

    /** Reads the settings file of the work dir into storedSettings. */
    void loadStoredSettings() {
        String fn = workDir + settingsFileName;
        // A missing file leaves storedSettings empty, as on a first run.
        if (!fileExists(fn))
            return;
        // The file is read as UTF-8, the same charset saveStoredSettings writes with.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new PermutedInputStream(new FileInputStream(fn)), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                // Split at the first '=', so a value may hold '='. escapeLine ensures it holds no
                // raw line break.
                int p = l.indexOf('=');
                // Names are kept as written and not passed through key(). Every name this class
                // saves is already lower case.
                if (p > 0)
                    storedSettings.put(l.substring(0, p), unescapeLine(l.substring(p + 1)));
            }
        } catch (Throwable e) {
            // A read error keeps what was read up to that point; the run goes on with those
            // values.
            logException(3, "load settings", e);
        }
    }

    /** Writes storedSettings to the settings file of the work dir. */
    synchronized boolean saveStoredSettings() {
        try {
            // A negative autoCfgSave turns saving off entirely, and storeValue then only changes
            // memory.
            if (autoCfgSave < 0)
                return false;
            StringBuilder sb = new StringBuilder();
            // The upload queues live in fields and are copied in at each save, so the file holds
            // their latest values.
            storedSettings.put("uploadqueue", uploadQueue);
            storedSettings.put("pendinguploads", pendingUploads);
            // Holds the Hashtable's own lock while iterating, so puts from other threads wait
            // instead of breaking the iteration.
            synchronized (storedSettings) {
                for (Map.Entry<String, String> e : storedSettings.entrySet())
                    sb.append(e.getKey()).append('=').append(escapeLine(e.getValue())).append('\n');
            }
            // The text is written to a .new file and then moved over the old one, so a crash while
            // writing leaves the previous file whole.
            File tmp = new File(workDir + settingsFileName + ".new");
            try (OutputStreamWriter w = new OutputStreamWriter(new TableOutputStream(new FileOutputStream(tmp)), StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
            java.nio.file.Files.move(tmp.toPath(), new File(workDir + settingsFileName).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            cfgSaveTime = now();
            return true;
        } catch (Throwable e) {
            logException(1, "save settings", e);
            return false;
        }
    }

    private static String escapeLine(String s) {
        // The backslash is escaped first. Example: the value C:\new is stored as C:\\new, which
        // unescapeLine turns back into C:\new rather than "C:" and a line break.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescapeLine(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash followed by any other character gives that character. A lone backslash
            // at the end is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    /** A value stored by an earlier run, or def. */
    String loadValue(String name, String def) {
        // Looked up by the lower-case key, as storeValue and rememberParameter keep it.
        String v = storedSettings.get(key(name));
        return v == null ? def : v;
    }

    String readSetting(String name) { return loadValue(name, ""); }

    /** Stores a value so that later runs find it, and writes the settings file. */
    void storeValue(String name, String value) {
        // Every call rewrites the whole file, so a run of stores saves the file once for each.
        storedSettings.put(key(name), value == null ? "" : value);
        saveStoredSettings();
    }

    void saveInt(String name, int value) { storeValue(name, intToStr(value)); }

    /** Stores the value of a volume slider; out is the speaker, else the microphone. */
    int loadVolume(boolean out, int def) {
        // Reads volumeout or volumein; a missing or non-numeric value gives def.
        return parseIntOr(loadValue(out ? "volumeout" : "volumein", ""), def);
    }

    /** Marks the settings to be saved by the next tick; returns the time it was asked. */
    long startAsyncConfigSave() {
        // Only records the time; nothing is written here.
        asynccfgsave = now();
        return asynccfgsave;
    }

    /**
     * Clears the values stored by earlier runs. all: also the values of this session's tables;
     * save: write the emptied file. The reason is logged.
     */
    void resetSettings(boolean all, boolean save, int reason) {
        log(3, "EVENT,reset settings (" + intToStr(reason) + ")");
        // what tells a later start that the command line or the config version changed stays
        String keepCmd = storedSettings.get("oldcommandline"), keepVersion = storedSettings.get("prevconfigversion");
        storedSettings.clear();
        // Reason 18 is the one reset that also drops the remembered command line. The previous
        // config version is kept for every reason.
        if (keepCmd != null && reason != 18)
            storedSettings.put("oldcommandline", keepCmd);
        if (keepVersion != null)
            storedSettings.put("prevconfigversion", keepVersion);
        // all clears runtimeSettings only; sessionSettings and preliminaryConfig are left as they
        // are.
        if (all) {
            if (runtimeSettings != null)
                runtimeSettings.clear();
        }
        // Without save, the file keeps the old values until the next saveStoredSettings.
        if (save)
            saveStoredSettings();
    }

    void resetSavedConfiguration(boolean save, int reason) { resetSettings(false, save, reason); }

    /** Values older than config file version 10 have no other form: nothing is changed. */
    void upgradeOldConfig() {
        // Stamps the current version, 10, and writes the file through storeValue.
        saveInt("cfgfileversion", cfgFileVersion);
    }

    /** A reversible form of a value kept in the settings file. */
    String encodeValue(String s) {
        // Empty input gives "" with no prefix, which decodeValue hands back unchanged.
        if (s == null || s.length() < 1)
            return "";
        // Example: "ab" becomes "enc:YWI=".
        return "enc:" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The plain form of a value that encodeValue made; other values are returned as they are. */
    String decodeValue(String s) {
        if (s == null)
            return "";
        // A value without the prefix is taken as plain text and returned as it is.
        if (!s.startsWith("enc:"))
            return s;
        try {
            return new String(Base64.getDecoder().decode(s.substring(4)), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // Bad Base64 after the prefix gives the input back unchanged, with the prefix.
            return s;
        }
    }

    // ---------------------------------------------------------------- strings and numbers

    /** The text before sep, or all of s when sep is absent. */
    String before(String s, String sep, boolean ignoreCase) {
        // With ignoreCase, both sides are lower-cased only to find the position. The returned text
        // keeps its own case.
        int p = ignoreCase ? s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT)) : s.indexOf(sep);
        return p < 0 ? s : s.substring(0, p);
    }

    /** The text after sep, or "" when sep is absent. */
    String after(String s, String sep, boolean ignoreCase) {
        int p = ignoreCase ? s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT)) : s.indexOf(sep);
        // Cuts after the first separator: "a=b=c" with "=" gives "b=c".
        return p < 0 ? "" : s.substring(p + sep.length());
    }

    /** The text between start and end; "" without start, the rest without end. */
    String between(String s, String start, String end, boolean ignoreCase) {
        // Example: "a<b>c" with "<" and ">" gives "b". When nothing follows start, the result is
        // "" as if start were absent.
        String a = after(s, start, ignoreCase);
        if (a.length() < 1)
            return "";
        return before(a, end, ignoreCase);
    }

    String between(String s, String start, String end) { return between(s, start, end, false); }

    static int parseIntOr(String s, int def) {
        try {
            // Trims first, so " 42 " gives 42. Null, text out of int range and non-numbers all end
            // in the catch and give def.
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    static int parseInt(String s, int def) { return parseIntOr(s, def); }
    int toInt(String s, int def) { return parseIntOr(s, def); }

    static float parseFloat(String s, float def) {
        try {
            // Trims first; null or a non-number gives def.
            return Float.parseFloat(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    /** true/yes/on/1 and false/no/off/0 (any case); anything else keeps def. */
    boolean parseBool(String s, boolean def) {
        if (s == null)
            return def;
        // Case and blanks are ignored: " YES " counts as true.
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0"))
            return false;
        return def;
    }

    static String intToStr(long v) { return Long.toString(v); }
    static String boolToStr(boolean b) { return b ? "true" : "false"; }

    static long now() { return System.currentTimeMillis(); }

    /** Adds the port to an address that has none. */
    String addPort(String addr, int port) {
        return hasPort(addr) ? addr : formatAddress(addr, port);
    }

    /** True when the address ends in ":port" (an IPv6 address only when bracketed). */
    boolean hasPort(String addr) {
        // Works from the last ':': "host:5060" has a port, but "host:" does not.
        int p = addr.lastIndexOf(':');
        if (p < 0 || p == addr.length() - 1)
            return false;
        // More than one ':' means IPv6, and only the bracketed form "[::1]:5060" counts as having
        // a port. Bare "::1" or "fe80::1" has none.
        if (addr.indexOf(':') != p && !addr.contains("]:"))
            return false;
        // The text after the colon must be a non-negative number, so "host:abc" has no port.
        return parseIntOr(addr.substring(p + 1), -1) >= 0;
    }

    /** A host name, an IPv4 or an IPv6 address, with or without a port. */
    boolean isValidAddress(String addr) {
        if (addr == null)
            return false;
        String a = addr.trim();
        // Fewer than 3 characters or any space is never an address. Otherwise a dot after the
        // first character, any ':' or "localhost" is enough. This checks the shape only and looks
        // nothing up.
        if (a.length() < 3 || a.indexOf(' ') >= 0)
            return false;
        return a.indexOf('.') > 0 || a.indexOf(':') >= 0 || a.equalsIgnoreCase("localhost");
    }

    /** A user name without its sip: prefix, domain and surrounding blanks. */
    String cleanUsername(String s) {
        if (s == null)
            return "";
        String u = s.trim();
        if (u.toLowerCase(Locale.ROOT).startsWith("sip:"))
            u = u.substring(4);
        if (u.indexOf('@') > 0)
            u = u.substring(0, u.indexOf('@'));
        return u.trim();
    }

    /**
     * Appends new custom fields to the current ones: SIP headers are separated by CRLF, SDP fields
     * the same way. A field already present is not added twice.
     */
    String mergeCustomFields(String current, String add, boolean sdp) {
        String res = current == null ? "" : current;
        // A typed backslash-r-backslash-n in a setting counts as a line break too.
        for (String f : add.replace("\\r\\n", "\n").replace("\r", "").split("\n")) {
            f = f.trim();
            // The duplicate test looks for the field anywhere in the current text, so a field
            // contained in an existing one is also skipped.
            if (f.length() < 1 || res.contains(f))
                continue;
            res = res.length() > 0 ? res + "\r\n" + f : f;
        }
        return res;
    }

    /** An RTP header extension given as hex digits, as its bytes. */
    byte[] parseRtpExtraHeader(String hex) {
        // Non-hex characters are dropped first, so "AB:CD" and "ab cd" both give the bytes 0xAB
        // 0xCD. An odd last digit is ignored.
        String h = hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The key of an encryption setting, as bytes. */
    static byte[] parseEncryptKey(String key) {
        return key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
    }

    /** A short operator code (the server setting without a dot or colon), lower case. */
    String toOpCode(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** A value used as part of a setting's name. */
    String toKeySuffix(String s) {
        // Example: "My Server-1" gives "myserver1".
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** A password in the encoded form of passwordencoding (encodeValue), or back to plain text. */
    String transformPassword(boolean encode, String p) {
        return encode ? encodeValue(p) : decodeValue(p);
    }

    static String transportName(int t) {
        // 3 to 5 are the tunnel transports, as this class tests them elsewhere. Any other number
        // is shown as auto with its value.
        switch (t) {
            case 0: return "UDP";
            case 1: return "TCP";
            case 2: return "TLS";
            case 3: return "HTTP";
            case 4: return "HTTPS";
            case 5: return "HTTP proxy";
            default: return "auto " + intToStr(t);
        }
    }

    String inetModeToString(int mode) {
        // 1 to 3 as setupIpStack sets inetMode; 0 and any other value read as auto.
        return mode == 1 ? "ipv4" : mode == 2 ? "ipv6" : mode == 3 ? "dual" : "auto";
    }

    /** Hidden built-in strings are not shipped: every id gives "". */
    String valueById(int id) { return ""; }
    String lookupString(int id) { return ""; }
    String stringById(int id) { return ""; }
    String decodeString(String s) { return ""; }
    String decryptString(String s) { return ""; }
    String decodeKey(String s) { return ""; }

    /** The user-interface text of a key; the texts are English, so the key itself. */
    String translate(String s) { return s; }

    String formatLabel(String s) { return translate(s == null ? "" : s); }

    // ---------------------------------------------------------------- paths and files

    static String getSystemProperty(String name) {
        // Throwable also covers a SecurityException, so a property that may not be read comes back
        // as "".
        try {
            String v = System.getProperty(name);
            return v == null ? "" : v;
        } catch (Throwable e) {
            return "";
        }
    }

    /** Sets a JVM-wide property unless the core may not (changesystemsettings 0); true when set. */
    static boolean setSystemProperty(String name, String value) {
        try {
            // Needs an active core: without one nothing is set, and the result is false.
            if (activeInstance != null && activeInstance.changeSystemSettings != 0) {
                System.setProperty(name, value);
                return true;
            }
        } catch (Throwable e) {
            activeInstance.logException(4, "setproperty " + name, e);
        }
        return false;
    }

    /** Stops this core from changing JVM-wide properties. */
    void disableSystemSettingsChanges() {
        changeSystemSettings = 0;
    }

    /** A directory path with the platform's separator at its end ("" stays ""). */
    String normalizePath(String p) {
        if (p == null || p.trim().length() < 1)
            return "";
        // Both kinds of separator become the platform's, so "C:/a\b" works on any OS.
        String s = p.trim().replace('\\', File.separatorChar).replace('/', File.separatorChar);
        // The separator is added only when the path exists as a directory: "/tmp" gives "/tmp/",
        // while a missing directory stays as given.
        if (new File(s).isDirectory() && !s.endsWith(File.separator))
            s = s + File.separator;
        return s;
    }

    /** Expands a leading "~" to the home directory and "$VAR" or "%VAR%" to the environment. */
    String expandPath(String p) {
        if (p == null)
            return "";
        String s = p;
        if (s.startsWith("~"))
            s = getSystemProperty("user.home") + s.substring(1);
        // This is plain text replacement in the environment map's order: "%TEMP%\x" becomes TEMP's
        // value followed by "\x". A variable not set stays as written.
        for (Map.Entry<String, String> e : System.getenv().entrySet())
            s = s.replace("%" + e.getKey() + "%", e.getValue()).replace("$" + e.getKey(), e.getValue());
        return s;
    }

    String extendedConfigFileName(String fname) {
        // Example: "wpcfg.ini" gives "wpcfg_ex.ini". A name without a dot, or with its only dot
        // first, gets "_ex.ini" added.
        int p = fname.lastIndexOf('.');
        return (p > 0 ? fname.substring(0, p) : fname) + "_ex" + (p > 0 ? fname.substring(p) : ".ini");
    }

    boolean fileExists(String fn) {
        try {
            return fn != null && fn.length() > 0 && new File(fn).isFile();
        } catch (Throwable e) {
            return false;
        }
    }

    String readFile(String fn) {
        try {
            // Any failure gives "" (and is logged), so callers cannot tell a missing file from an
            // empty one.
            return new String(java.nio.file.Files.readAllBytes(new File(fn).toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            logException(3, "read file " + fn, e);
            return "";
        }
    }

    void ensureDirectory(String dir) {
        try {
            new File(dir).mkdirs();
        } catch (Throwable e) {
            logException(3, "mkdir " + dir, e);
        }
    }

    /** The page URL of an applet with a browser; a standalone window has none. */
    URL getDocumentUrl() {
        return documentUrl;
    }

    // ---------------------------------------------------------------- logging

    /**
     * Logs a line when its level is within the log level: to stderr, to the log buffer the log
     * window shows, to the SDK's log list and its listener (LOG, off the caller's thread like the
     * agent's notifications), and to the log file when canlogtofile is set.
     */
    void log(int level, String msg) {
        // Dropped only when above both logLevel and debugLevel, so the higher of the two decides.
        if (level > logLevel && level > debugLevel)
            return;
        // A new SimpleDateFormat on each call, since one instance is not safe to share across the
        // threads that log.
        String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + msg;
        if (logBuffer == null)
            logBuffer = new StringBuffer();
        synchronized (logBuffer) {
            logBuffer.append(line).append('\n');
            // Past 200000 characters the oldest text is cut down to the last 100000. The buffer
            // stays between those sizes without trimming on every line.
            if (logBuffer.length() > 200000)
                logBuffer.delete(0, logBuffer.length() - 100000);
        }
        // Only the SDK keeps the list of lines: 5000 at most, with the oldest dropped first.
        // logCount mirrors its size.
        if (isSdk) {
            synchronized (logList) {
                logList.add(line);
                if (logList.size() > 5000)
                    logList.remove(0);
                logCount = logList.size();
            }
        }
        // notifying is set while a notification is handed on. A log made from inside the listener
        // therefore makes no further LOG event and cannot recurse.
        if (notificationListener != null && !notifying.get()) {
            String ev = "LOG," + level + "," + escapeField(msg);
            UserAgent ua = sipStack != null ? sipStack.mainthread : null;
            // With a user agent, the event goes through its notifier and leaves the caller's
            // thread. Without one it is sent on this thread.
            if (ua != null)
                ua.notifier.execute(() -> sendEvent(ev));
            else
                sendEvent(ev);
        }
        if (!quietMode)
            System.err.println(line);
        // The file is opened, appended to in UTF-8 and closed for every line. One failure sets
        // canLogToFile to 0, and file logging stays off for the rest of the run.
        if (canLogToFile > 0) {
            try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(withTrailingSeparator(logPath.length() > 0 ? logPath : workDir) + "quarivia.log", true), StandardCharsets.UTF_8))) {
                w.println(line);
            } catch (Throwable e) {
                canLogToFile = 0;
            }
        }
    }

    /** Logs through the active core, so that code without a core (DaemonThread) can log too. */
    static void logMessage(int level, String msg) { if (activeInstance != null) activeInstance.log(level, msg); }
    void logWarning(String msg) { log(2, msg); }
    void showWarning(String msg) { log(1, msg); }

    void logException(int level, String where, Throwable e) {
        StringWriter sw = new StringWriter();
        // The stack trace is added only from debug level 5. A null e is logged as "null".
        if (e != null && debugLevel >= 5)
            e.printStackTrace(new PrintWriter(sw));
        log(level, "ERROR," + where + ": " + e + (sw.getBuffer().length() > 0 ? "\n" + sw : ""));
    }

    void logError(int level, String where, Throwable e) { logException(level, where, e); }
    void logWarning(int level, String where, Throwable e) { logException(level, where, e); }
    void logExceptionBrief(int level, String where, Throwable e) { log(level, "ERROR," + where + ": " + e); }

    static void logError(String where, Throwable e) {
        // Without a core, the error goes to stderr only.
        if (activeInstance != null)
            activeInstance.logException(1, where, e);
        else
            System.err.println(where + ": " + e);
    }

    static void logEvent(String msg) {
        if (activeInstance != null)
            activeInstance.log(3, "EVENT," + msg);
    }

    /** Keeps the log level within minloglevel and maxloglevel; the debug level follows it. */
    void applyLogLevel() {
        // maxLogLevel 0 means no upper bound. The lower bound is applied after it, so minLogLevel
        // wins when the two cross.
        if (maxLogLevel > 0 && logLevel > maxLogLevel)
            logLevel = maxLogLevel;
        if (logLevel < minLogLevel)
            logLevel = minLogLevel;
        // The debug, trace and verbosity levels are all overwritten by the clamped log level.
        debugLevel = logLevel;
        traceLevel = logLevel;
        logVerbosity = logLevel;
    }

    /** Derives the settings that follow from the ones just read. */
    void applySettings() {
        applyLogLevel();
        // A factor below 1 is raised to 1, the smallest size.
        if (logSizeFactor < 1)
            logSizeFactor = 1;
    }

    void addWindow(JFrame frame) {
        windows.add(frame);
    }

    // ---------------------------------------------------------------- licence

    /**
     * Checks the licence key. Nothing here can verify a key: with a licenseid set the check fails
     * (state 1, demo mode); without one nothing is shown (state 0). The licence-derived levels
     * keep their unlicensed values.
     */
    void checkLicense() {
        // licenseUserAbort is cleared only when the check fails.
        if (licenseId.length() > 0) {
            licenseState = 1;
            licenseUserAbort = 0;
            log(2, "WARNING,license verification failed, demo mode");
        } else {
            licenseState = 0;
        }
    }

    // ---------------------------------------------------------------- derived settings

    /** A brand id names a vendor's built-in defaults; none are shipped, so the settings stay. */
    void applyBrandId() {
        if (brandId > 0 && debugLevel >= 5)
            log(5, "EVENT,brandid " + intToStr(brandId) + " has no built-in defaults");
    }

    /** Turns off the codecs whose native libraries are missing (load state failed). */
    void applyCodecLimits() {
        // Only the state loadFailed (-1) turns a codec off; a library not yet tried keeps its
        // setting.
        if (g7221LoadState == loadFailed)
            useG7221 = 0;
        if (g729LoadState == loadFailed)
            useG729 = 0;
    }

    /** Series above 1 use the fast key for media and signalling encryption. */
    void applyEncryptionSeries() {
        // The key bytes are made once; an existing non-empty array is kept even when
        // fastEncryptKey changed.
        if (fastEncryptKeyData == null || fastEncryptKeyData.length < 1)
            fastEncryptKeyData = parseEncryptKey(fastEncryptKey);
    }

    /** 3GPP IMS mode: registration and calls use tel-style numbers behind the IMS proxy. */
    void applyIms3gpp() {
        // 7 is filled in only when IMS is on and no minimum length was given.
        if (ims3gpp > 0 && ims3gppMinPhoneLen < 1)
            ims3gppMinPhoneLen = 7;
    }

    /** ED-137 radio mode: push-to-talk defaults for the radio lines. */
    void initEd137() {
        if (ed137 > 0 && pttId < 1)
            pttId = 1;
    }

    void resetPlatformFlags() {
        isWeb = false;
        isDesktop = true;
        isService = false;
        isLinMacService = false;
    }

    /** The API ports of a service install. */
    void setServicePorts() {
        // The listen and server ports are the same; the connect port is one below them.
        apiListenPort = 18522;
        apiServerPort = 18522;
        apiConnectPort = 18521;
    }

    /** A job at jhour:jmin: no job is defined here, so the time is only logged. */
    void scheduleJob() {
        log(5, "EVENT,job scheduled at " + intToStr(jHour) + ":" + intToStr(jMin));
    }

    /** A changed server forgets the registration state of the old one. */
    void serverAddressChanged() {
        authState = -1;
    }

    /** voicerecupload: an ftp:// or http(s):// address for the recordings, or the upload mode. */
    void setVoiceRecUpload(String addr) {
        // The scheme test ignores case, but the address is kept as given. Any other text is read
        // as the upload mode number, and a non-number keeps the current mode.
        String a = addr.toLowerCase(Locale.ROOT);
        if (a.startsWith("ftp://"))
            voiceRecFtpAddr = addr;
        else if (a.startsWith("http://") || a.startsWith("https://"))
            voiceRecHttpAddr = addr;
        else
            uploadMode = parseIntOr(addr, uploadMode);
    }

    /**
     * Automatic provisioning asks the operator's provisioning server for the settings of an
     * operator code. No such server is configured here, so the state is left as it is.
     */
    void runAutoProvisioning(String code, boolean sync, boolean retry, int reason) {
        log(5, "EVENT,no autoprovisioning server for " + code + " (" + intToStr(reason) + ")");
    }

    /** Number rewrite rules applied to dialled numbers when no setting gives its own. */
    String getDefaultNumRewriteRules() {
        return "";
    }

    static boolean videoEnabled = false;

    static void setVideoEnabled(boolean b) { videoEnabled = b; }
    static boolean isVideoEnabled() { return videoEnabled; }
    /** Video streams are carried (addVideo, the m=video offer): has_video and the video level decide. */
    static boolean isVideoAvailable() { return true; }
    /** Device settings of a mobile platform; a desktop has none. */
    static boolean hasDeviceSettings() { return false; }
    /** The native echo canceller is not shipped. */
    boolean hasAecLibrary() { return false; }
    /**
     * With useG722 off, G722 is still allowed from 2 cores up (1000 > 850), but not on 1 core
     * (500).
     */
    boolean isG722Allowed() { return useG722 > 0 || getCpuPower() > 850; }
    /**
     * availableProcessors is never below 1, so this holds on every machine (500 > 300).
     */
    boolean isAudioProcessingAllowed() { return getCpuPower() > 300; }
    /** A rough CPU score: 500 a core, as the codec limits read it. */
    int getCpuPower() { return 500 * Runtime.getRuntime().availableProcessors(); }
    boolean isLimitedNetwork() { return getConnectionType() == 2; }
    /** Round-trip time of the signalling in ms: 0 while nothing measured it. */
    int getNetworkDelay() { return networkDelay; }
    int getConnectionQuality() { return connectionQuality; }
    /** 0 unknown, 1 wired, 2 mobile; 3 to 5 tunnelled (transports 3 to 5). */
    int getConnectionType() { return transport >= 3 && transport <= 5 ? transport : 1; }
    /** 3 to 5 when calls go through the tunnel. */
    int getCallMode() { return useTunneling > 0 ? transport : 0; }
    /** Tunnelling needs a tunnel server. */
    static boolean canTunnel() { return tunnelServerAddress.length() > 0; }

    // ---------------------------------------------------------------- network

    /** The local address to use; an empty one is found from the interfaces. */
    void setLocalIp(String ip) {
        localIp = ip == null ? "" : ip.trim();
    }

    /**
     * Sets the IP stack from the inet, hasipv4, hasipv6, preferipv, listenonipv6 and bindip
     * settings; the server address decides when inet is auto.
     */
    void setupIpStack(String inet, String v4, String v6, String prefer, String listen6, String bind, String server, String proxy) {
        String i = inet.toLowerCase(Locale.ROOT).trim();
        // Takes the name or its number: "ipv6" and "2" both give 2. Anything else is auto (0).
        inetMode = i.equals("ipv4") || i.equals("1") ? 1 : i.equals("ipv6") || i.equals("2") ? 2 : i.equals("dual") || i.equals("3") ? 3 : 0;
        // Auto becomes IPv4 unless the server address holds '[', the bracket of an IPv6 literal.
        if (inetMode == 0 && server.indexOf('[') < 0)
            inetMode = 1;
        // The defaults follow inetMode: IPv4 on unless the mode is IPv6 only, IPv6 on for modes 2
        // and 3. An explicit true or false overrides them.
        hasIpv4 = parseBool(v4, inetMode != 2);
        hasIpv6 = parseBool(v6, inetMode >= 2);
        // When prefer does not parse, IPv6 mode sets 2 and the other modes keep the current value.
        preferIpv = parseIntOr(prefer, inetMode == 2 ? 2 : preferIpv);
        listenOnIpv6 = parseBool(listen6, listenOnIpv6);
        // A blank bind keeps the earlier bindIp.
        if (bind.trim().length() > 0)
            bindIp = bind.trim();
        ipCheckState = 0;
    }

    /** The address of a host (a port and brackets are dropped as stripPort does), or null when it does not resolve. */
    InetAddress resolveAddress(String host) {
        try {
            String h = stripPort(host);
            // An empty host gives null without a lookup, because InetAddress.getByName("") would
            // give the loopback address.
            return h.length() < 1 ? null : InetAddress.getByName(h);
        } catch (Throwable e) {
            return null;
        }
    }

    String toAddressString(InetAddress a) {
        return a == null ? "" : a.getHostAddress();
    }

    /** A private, link-local or loopback address (no name is looked up). */
    boolean isLanAddress(String addr) {
        String a = stripPort(addr);
        return a.length() > 0 && (isPrivateAddress(a) || isLoopbackAddress(a));
    }

    /** The address is on the same /24 as this machine's local address. */
    boolean isSameSubnet(String ip, String other) {
        String mine = localIp.length() > 0 ? localIp : "";
        if (ip.length() < 1 || mine.length() < 1 || ip.lastIndexOf('.') < 0 || mine.lastIndexOf('.') < 0)
            return false;
        return ip.substring(0, ip.lastIndexOf('.')).equals(mine.substring(0, mine.lastIndexOf('.')));
    }

    // ---------------------------------------------------------------- locale and push

    void setLocale(String loc) {
        if (loc != null && loc.trim().length() > 0)
            locale = Locale.forLanguageTag(loc.trim().replace('_', '-'));
    }

    void setLanguage(String lang) {
        if (lang != null && lang.trim().length() > 0)
            languageCode = lang.trim().toLowerCase(Locale.ROOT);
    }

    /** Push notifications: 0 off, 1 on, 2 the gateway decides; source says who set it. */
    void setPushMode(int mode, int source) {
        pushMode = mode;
        pushModeSource = source;
    }

    /** A colour as #rrggbb, rrggbb, 0xrrggbb, "r,g,b" or a name of java.awt.Color; else def. */
    Color parseColor(String s, Color def) {
        try {
            String c = s.trim();
            // A comma selects "r,g,b". Fewer than three parts, or a part outside 0 to 255, throws
            // and gives def.
            if (c.indexOf(',') > 0) {
                String[] p = c.split(",");
                return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            }
            if (c.startsWith("#"))
                c = c.substring(1);
            else if (c.toLowerCase(Locale.ROOT).startsWith("0x"))
                c = c.substring(2);
            // Exactly six hex digits; "#fff" is not read as hex and falls through to the name
            // lookup.
            if (c.matches("[0-9a-fA-F]{6}"))
                return new Color(Integer.parseInt(c, 16));
            // The name is lower-cased before the field lookup, so only one-word colours such as
            // "Red" match. darkGray or LIGHT_GRAY find no field and give def.
            Object named = Color.class.getField(c.toLowerCase(Locale.ROOT)).get(null);
            return named instanceof Color ? (Color) named : def;
        } catch (Throwable e) {
            return def;
        }
    }

    /** Native libraries (G7221) load on desktop Windows, Linux and macOS. */
    static boolean isSupportedPlatform() {
        String os = getSystemProperty("os.name").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") || os.startsWith("linux") || os.startsWith("mac");
    }

    /** A 64-bit JVM, which loads the x64 builds of the native libraries. */
    static boolean is64Bit() {
        String model = getSystemProperty("sun.arch.data.model");
        // Not every JVM sets sun.arch.data.model. Without it, os.arch is searched for "64", as in
        // "amd64" or "aarch64".
        if (model.length() > 0)
            return model.equals("64");
        return getSystemProperty("os.arch").contains("64");
    }

    /** The file extension of a native library on this OS, without the dot. */
    String libExtension() {
        String os = getSystemProperty("os.name").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "dll" : os.startsWith("mac") ? "dylib" : "so";
    }

    /** A directory path ending in a separator ("" stays ""). */
    String withTrailingSeparator(String dir) {
        if (dir == null || dir.length() < 1)
            return "";
        // Either separator counts as trailing, so a path ending in '/' on Windows is left as it
        // is.
        return dir.endsWith("/") || dir.endsWith("\\") ? dir : dir + File.separator;
    }

    /** A path with every from replaced by to; with trailing set it also ends in to. */
    String joinPath(String path, String from, String to, boolean trailing) {
        // An empty to returns the path unchanged, with no replacing.
        if (to == null || to.length() < 1)
            return path;
        String p = path.replace(from, to);
        return trailing && !p.endsWith(to) ? p + to : p;
    }

    /** The file exists and has at least minSize bytes (a shorter one is a broken copy). */
    boolean hasFile(String fn, int minSize) {
        try {
            File f = new File(fn);
            return f.isFile() && f.length() >= minSize;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The jar, or the class folder, the program's code runs from; null when unknown. */
    static File codeFile() {
        try {
            // toURI turns escapes such as %20 back into real characters. A null code source, as
            // for classes of the bootstrap loader, ends in the catch and gives null.
            return new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Throwable e) {
            return null;
        }
    }

    /** A cached file older than the program's code, so possibly left by an older version. */
    boolean isStaleFile(String fn) {
        File code = codeFile();
        // A missing file has lastModified 0, so it counts as stale whenever the code file is
        // known.
        return code != null && new File(fn).lastModified() < code.lastModified();
    }

    /** The program's folder: jarDir when set, else the folder of the jar (or the class folder) it runs from. */
    String getAppDir() {
        if (jarDir.length() > 0)
            return withTrailingSeparator(jarDir);
        File code = codeFile();
        if (code == null)
            return "";
        // From a jar this is the jar's folder; from a class folder, that folder itself.
        return withTrailingSeparator((code.isFile() ? code.getParentFile() : code).getPath());
    }

    /**
     * The address the program came from: the page's folder for an applet in a page, else the
     * program's folder as a file: URL ("" when unknown).
     */
    String getBaseUrl() {
        if (documentUrl != null) {
            // The query is cut first, then everything after the last '/': a page ending in
            // /p/page.html?x=1 gives a base ending in /p/.
            String s = before(documentUrl.toString(), "?", false);
            return s.substring(0, s.lastIndexOf('/') + 1);
        }
        String d = getAppDir();
        return d.length() > 0 ? new File(d).toURI().toString() : "";
    }

    /** Native libraries come from the web only when the web address is an http(s) URL. */
    boolean shouldLoadFromWeb(String url) {
        String u = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A URL, or null when the text is not one. */
    URL toUrl(String s) {
        try {
            return new URL(s);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Readies https URL connections: they trust what the application's SSL context (trustContext)
     * trusts; without one the JVM's defaults stay.
     */
    void prepareHttps() {
        // Sets the JVM-wide default, so every HttpsURLConnection in the process uses this context,
        // not only this core's.
        if (trustContext != null)
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustContext.getSocketFactory());
    }

    /** The names a worker thread records about itself (see threadStage), for diagnostics. */
    void setStage(String name) { threadStage = name; }

    /** Stamps for file names and the DATE, TIME and DATETIME tokens of upload addresses. */
    static String formatDate() { return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()); }
    static String formatDateTime() { return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()); }
    static String timeStamp() { return new java.text.SimpleDateFormat("HHmmss").format(new java.util.Date()); }

    /** s with every token replaced by value. */
    String replaceToken(String s, String token, String value) {
        // An empty token is left alone, because String.replace with "" would insert value between
        // every character.
        return token.length() < 1 ? s : s.replace(token, value == null ? "" : value);
    }

    /** s with find replaced by repl: every occurrence when all is set, else the first. */
    String replaceAll(String s, String find, String repl, boolean all) {
        int p = s.indexOf(find);
        // An empty find also goes through replaceToken, which returns s unchanged.
        if (all || p < 0 || find.length() < 1)
            return replaceToken(s, find, repl);
        return s.substring(0, p) + repl + s.substring(p + find.length());
    }

    /** A notification field with '\' and ',' escaped by a backslash, as SIPNotification reads it. */
    static String escapeField(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace(",", "\\,"); }

    /** The path with the extension of its name replaced by ext (added when the name has none). */
    String withExtension(String path, String ext) {
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last separator: "a/b.txt" gets "a/b.ext", while
        // "dir.v2/file" gets "dir.v2/file.ext".
        return (dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(0, dot) : path) + "." + ext;
    }

    /** Deletes a file; false when it is missing or cannot be deleted. */
    boolean deleteFile(String path) {
        try {
            return path != null && path.length() > 0 && new File(path).delete();
        } catch (Throwable e) {
            logException(4, "delete " + path, e);
            return false;
        }
    }

    /** The size of a file in bytes, or -1 when there is no such file. */
    long fileLength(String path) {
        File f = new File(path);
        // Also -1 for a directory.
        return f.isFile() ? f.length() : -1;
    }

    /** Waits up to maxWait ms for a file to appear (a recording may still be written); true when it is there. */
    boolean waitForFile(String path, long maxWait) {
        long end = now() + maxWait;
        // Polls every 100 ms. The static stopping flag ends the wait early, and the result is then
        // whether the file exists at that moment.
        while (!fileExists(path) && now() < end && !stopping)
            sleepMillis(100);
        return fileExists(path);
    }

    /** The name an uploaded file gets: the path without its directory ("" when it ends in a separator). */
    String resolveFileName(String path) {
        String s = path == null ? "" : path.trim();
        // Without a separator, lastIndexOf gives -1 and the whole name is kept.
        return s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
    }

    /** A name for a path that gives none: the whole path with separators and ':' as '_'. */
    String fallbackFileName(String path) {
        // Example: "C:\rec\a.wav" gives "C_rec_a.wav". Runs of separators become one '_', and
        // leading or trailing ones are removed.
        String s = (path == null ? "" : path.trim()).replaceAll("[/\\\\:]+", "_").replaceAll("^_+|_+$", "");
        return s.length() > 0 ? s : "upload_" + formatDateTime();
    }

    /** Opens a file (or, with isUrl, an address) with the desktop's handler, where there is one. */
    boolean openFile(boolean isUrl, String target) {
        try {
            // A headless JVM has no desktop handler, so the request is only logged.
            if (java.awt.GraphicsEnvironment.isHeadless() || !java.awt.Desktop.isDesktopSupported()) {
                log(3, "EVENT,no desktop to open " + target);
                return false;
            }
            if (isUrl)
                java.awt.Desktop.getDesktop().browse(new java.net.URI(target));
            else
                java.awt.Desktop.getDesktop().open(new File(target));
            return true;
        } catch (Throwable e) {
            logException(3, "open " + target, e);
            return false;
        }
    }

    /** Logs an error for the user; the window also shows it in a message box. */
    void showError(String title, String text) {
        log(1, "ERROR," + title + " " + text);
        // The dialog is queued on the event thread, where Swing components must be used. When
        // headless, or without a window, only the log line is written.
        if (applet != null && !java.awt.GraphicsEnvironment.isHeadless())
            javax.swing.SwingUtilities.invokeLater(() -> javax.swing.JOptionPane.showMessageDialog(null, text, title, javax.swing.JOptionPane.ERROR_MESSAGE));
    }

    /** host:port (an IPv6 address in brackets); an address that has a port, or a port below 1, stays as it is. */
    String formatAddress(String host, int port) {
        String h = host == null ? "" : host.trim();
        // A port below 1 means none was given, so the host is returned alone.
        if (port < 1 || hasPort(h))
            return h;
        // An unbracketed IPv6 literal is bracketed so its colons are not read as the port
        // separator: "::1" and 5060 give "[::1]:5060".
        if (h.indexOf(':') >= 0 && !h.startsWith("["))
            h = "[" + h + "]";
        return h + ":" + intToStr(port);
    }

    String charsFrom(String host, int port) { return formatAddress(host, port); }

    /** Bytes as text, one char a byte (ISO-8859-1), so a multi-byte sequence split between reads is not lost. */
    static String bytesToText(byte[] b, int off, int len) { return new String(b, off, len, StandardCharsets.ISO_8859_1); }

    /** An IPv4 (dotted, each part 0..255) or IPv6 literal, brackets allowed; a host name is none. */
    boolean isIpAddress(String addr) {
        if (addr == null)
            return false;
        String a = addr.trim();
        if (a.startsWith("[") && a.endsWith("]"))
            a = a.substring(1, a.length() - 1);
        if (a.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"))
            return true;
        // An IPv6 candidate needs a ':' and only hex digits, ':' and '.', with an optional %zone.
        // This keeps host names away from getByName.
        if (a.indexOf(':') < 0 || !a.matches("[0-9a-fA-F:.]+(%[\\w.]+)?"))
            return false;
        try {
            // text with a ':' is only ever parsed as a literal, never looked up
            return InetAddress.getByName(a) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A private IP address: 10/8, 172.16/12, 192.168/16, link-local 169.254/16, and IPv6
     * unique-local fc00::/7, site-local and link-local. Host names are not looked up: false.
     */
    boolean isPrivateAddress(String addr) {
        if (!isIpAddress(addr))
            return false;
        try {
            InetAddress a = InetAddress.getByName(addr.trim().replace("[", "").replace("]", ""));
            byte[] b = a.getAddress();
            // (b[0] & 0xfe) == 0xfc is the fc00::/7 unique-local range, which isSiteLocalAddress
            // does not cover for IPv6.
            return a.isSiteLocalAddress() || a.isLinkLocalAddress() || (b.length == 16 && (b[0] & 0xfe) == 0xfc);
        } catch (Throwable e) {
            return false;
        }
    }

    /** A loopback address: 127.0.0.0/8, ::1, or the name localhost (other names are not looked up). */
    boolean isLoopbackAddress(String addr) {
        if (addr != null && addr.trim().equalsIgnoreCase("localhost"))
            return true;
        if (!isIpAddress(addr))
            return false;
        try {
            return InetAddress.getByName(addr.trim().replace("[", "").replace("]", "")).isLoopbackAddress();
        } catch (Throwable e) {
            return false;
        }
    }

    /** The port of host:port or [v6]:port, or def when the address has none. */
    int extractPort(String addr, int def) {
        String a = addr == null ? "" : addr.trim();
        // Examples: "host:5061" gives 5061, while "::1" and "host" give def.
        return hasPort(a) ? parseIntOr(a.substring(a.lastIndexOf(':') + 1), def) : def;
    }

    /** The host of host:port, [v6]:port or [v6], without brackets. */
    String stripPort(String addr) {
        String a = addr == null ? "" : addr.trim();
        if (hasPort(a))
            a = a.substring(0, a.lastIndexOf(':'));
        // Brackets are removed after the port, so "[::1]:5060" gives "::1".
        if (a.startsWith("[") && a.endsWith("]"))
            a = a.substring(1, a.length() - 1);
        return a;
    }

    /** The IP address of a host (a port and brackets are dropped first); an IP address as it is; "" when it does not resolve. */
    String resolveHost(String host) {
        String h = stripPort(host);
        // An IP literal needs no lookup and is returned as it is.
        if (h.length() < 1 || isIpAddress(h))
            return h;
        try {
            return InetAddress.getByName(h).getHostAddress();
        } catch (Throwable e) {
            log(4, "EVENT,cannot resolve " + h);
            return "";
        }
    }

    /**
     * An address as the code compares it: trimmed, without brackets or an IPv6 zone. With resolve,
     * a host name becomes its IP address (kept as it is when it does not resolve). where tags the
     * caller in the log.
     */
    String normalizeAddress(String addr, int where, boolean resolve) {
        String a = addr == null ? "" : addr.trim();
        if (a.startsWith("[") && a.endsWith("]"))
            a = a.substring(1, a.length() - 1);
        // The zone is cut only from IPv6 text: "fe80::1%eth0" gives "fe80::1". A '%' in text
        // without ':' stays.
        if (a.indexOf('%') > 0 && a.indexOf(':') >= 0)
            a = a.substring(0, a.indexOf('%'));
        if (resolve && a.length() > 0 && !isIpAddress(a)) {
            String ip = resolveHost(a);
            // An unresolved name is kept, so callers still compare it as text.
            if (ip.length() > 0)
                a = ip;
            else
                log(5, "EVENT,normalize address (" + intToStr(where) + ") unresolved " + a);
        }
        return a;
    }

    /** This phone's own addresses (with or without port): the public ones the NAT check learnt. */
    final List<String> ownAddresses = new ArrayList<>();

    void addOwnAddress(String addr) {
        if (addr == null || addr.trim().length() < 1)
            return;
        synchronized (ownAddresses) {
            // Compared after trimming, so a value with blanks around it and the same value without
            // them are one entry.
            if (!ownAddresses.contains(addr.trim()))
                ownAddresses.add(addr.trim());
        }
    }

    /** The local address, chosen as the user agent chooses it (localip, bindip, else the route to the proxy or server). */
    String getLocalIp() {
        String proxy = getParam("proxyaddress", "").trim();
        // The proxy wins over the server as the target whose route chooses the address.
        return UserAgent.chooseLocalAddress(this, proxy.isEmpty() ? getParam("serveraddress", "").trim() : proxy);
    }

    /** Text as bytes, one byte a char (ISO-8859-1), the inverse of bytesToText. */
    static byte[] stringToBytes(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1); }

    /** A random number from min up to, not including, max (min when max is not above it). */
    int randomInt(int min, int max) { return max > min ? java.util.concurrent.ThreadLocalRandom.current().nextInt(min, max) : min; }

    /** Sleeps ms milliseconds; false when the thread was interrupted. */
    static boolean sleep(int ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers further up can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A built-in value by id: no table of built-in values is shipped, so every id gives def. */
    int getConfigInt(int id, int def) { return def; }

    /** The user agent has a call in progress (the window's or the SDK's user agent). */
    boolean inCall() {
        // The window's user agent is asked first, and the SDK's only when there is no window.
        UserAgent ua = applet != null ? applet.mainthread : sipStack != null ? sipStack.mainthread : null;
        return ua != null && ua.hasCallInProgress();
    }

    /** The user agent is busy handling a request (UserAgent.busy). */
    boolean isBusy() {
        UserAgent ua = applet != null ? applet.mainthread : sipStack != null ? sipStack.mainthread : null;
        return ua != null && ua.busy;
    }

    /** The last internet check's result (doInetCheck): 0 none, 1 not reachable, 2 reachable. */
    int inetCheckState;

    /**
     * One internet check (InternetCheckThread): a TCP connection, 5 s at most, to
     * networkchecksdomain (host or host:port) or, without it, to the SIP server; port 5060 where
     * none is given. Gives 2 when it connects, 1 when not, 0 with nothing to check. A good result
     * younger than 8 s is given again unless forced; verbose logs every result, else changes only.
     */
    int doInetCheck(boolean verbose, boolean force) {
        long t = now();
        // t - lastCheckTime >= 0 guards against a clock set back: a negative age forces a new
        // check.
        if (!force && inetCheckState == 2 && t - lastCheckTime >= 0 && t - lastCheckTime < 8000)
            return inetCheckState;
        String target = networkChecksDomain.trim().length() > 0 ? networkChecksDomain.trim() : serverAddress.trim();
        // With nothing to check, 0 is returned and neither inetCheckState nor lastCheckTime
        // changes.
        if (target.length() < 1)
            return 0;
        int state = 1;
        try (java.net.Socket s = new java.net.Socket()) {
            // A bare host uses port 5060, and the connect gives up after 5000 ms.
            s.connect(new java.net.InetSocketAddress(stripPort(target), extractPort(target, 5060)), 5000);
            state = 2;
        } catch (Throwable e) {
            // A failure is logged once for each series of failures, or every time when verbose.
            if (verbose || inetCheckState != 1)
                logException(4, "inetcheck " + target, e);
        }
        if (verbose || state != inetCheckState)
            log(3, "EVENT,internet check " + target + (state == 2 ? " ok" : " failed"));
        inetCheckState = state;
        // Taken after the connect, so the 8 s reuse period starts when the check ends.
        lastCheckTime = now();
        return state;
    }

    /** The local address that tryCheck last saw. */
    String checkedLocalIp = "";

    /**
     * A cheap look for a network change between internet checks: the local address that routes to
     * the SIP server (no packet is sent). The first call (init, or none recorded yet) only records
     * it; later calls give true when it changed, and the internet check is then forced.
     */
    boolean tryCheck(boolean init) {
        String ip = UserAgent.routeAddress(serverAddress);
        // An empty earlier address never counts as a change, so only calls after the first can
        // report one.
        boolean changed = !init && !checkedLocalIp.isEmpty() && !ip.equals(checkedLocalIp);
        if (changed)
            log(3, "EVENT,local address changed from " + checkedLocalIp + " to " + ip);
        checkedLocalIp = ip;
        return changed;
    }

    /** A skipped check can be made up later: the core is not stopping. */
    boolean canRetry() { return !isStopping && !stopped; }

    /** High priority mode: in a call with increasepriority set. */
    boolean isHighPriorityMode() { return increasePriority && inCall(); }

    /** Low priority mode: while the core stops. */
    boolean isLowPriorityMode() { return isStopping || stopped; }

    /** Sets the calling thread's priority; who names the place for the log. */
    void setThreadPriority(int priority, String who) {
        try {
            Thread.currentThread().setPriority(priority);
            log(5, "EVENT,thread priority " + intToStr(priority) + " (" + who + ")");
        } catch (Throwable e) {
            logException(4, "priority " + who, e);
        }
    }

    void setHighPriority(String who) { setThreadPriority(Thread.MAX_PRIORITY, who); }
    void setNormalPriority(String who) { setThreadPriority(Thread.NORM_PRIORITY, who); }
    void setLowPriority(String who) { setThreadPriority(Thread.MIN_PRIORITY, who); }

    /** setStage for a thread without a core: recorded on the active core. */
    static void onThreadStartStatic(String name) { if (activeInstance != null) activeInstance.setStage(name); }

    /** The media-enhancement library may be tried: not known to have failed to load. */
    boolean canUseMediaench() { return mediaench == null || mediaench.initState != 2; }

    /** The running internet check, started by startNetworkChecks. */
    InternetCheckThread inetCheckThread;

    /**
     * Starts the network checks that the settings ask for (ApiTask 9), once the init has read
     * them: the NAT check (NatCheckThread) with usestun above 0, sent to stunserver and
     * stunserver2 (its built-in fallbacks apply only when no stun server is set), and the
     * internet check (InternetCheckThread) with networkchecks above 0.
     */
    void startNetworkChecks() {
        // Waits up to 300 × 100 ms = 30 s for ready. After that the checks start anyway, unless
        // the core is stopping.
        for (int i = 0; i < 300 && !ready && !isStopping; i++)
            sleep(100);
        // The null checks make a second call start nothing new.
        if (useStun > 0 && natCheckThread == null) {
            // The stun servers are copied into the static hosts before the NAT check starts.
            stunHost1 = stunServer;
            stunHost2 = stunServer2;
            NatCheckThread t = new NatCheckThread(this);
            // Daemon threads do not keep the JVM alive when it exits.
            t.setDaemon(true);
            natCheckThread = t;
            t.start();
        }
        if (networkChecks > 0 && inetCheckThread == null) {
            inetCheckThread = new InternetCheckThread(this);
            inetCheckThread.setDaemon(true);
            inetCheckThread.start();
        }
    }

    /** When a chat message was last sent through the SDK (SipPhone clears it before a send). */
    long lastChatTime;
    /** The kind of media the SDK's video helpers report: 0 audio only. */
    int streamType;
    /** Bluetooth audio as the SDK sets it: below 8 off (4 switched off again), 8 asked for, 10 active. */
    int bluetoothState;
    /** The number of lines of the SDK's user agent, set when its stack starts. */
    int lineCount;
    /** The push state last worked out by getPushState(true). */
    int pushStateA;
    /** The push state before its last change. */
    int pushStateB;
    /** When the SDK's stack was last started; 0 never. */
    long runtimeStamp;
    /** The last registration carried the push parameters in its Contact and was accepted. */
    volatile boolean pushRegistered;
    /** The SDK's contacts: id to {name, phone, sip, speeddial, status}, kept as the stored value "contacts". */
    final Map<String, String[]> contacts = new java.util.LinkedHashMap<>();
    /** The user is idle (setIdle), and the presence status from before, given back when the user returns. */
    volatile boolean idle;
    String presenceBeforeIdle = "";
    /**
     * How far push notifications can reach this phone: 0 not at all, 1 directly (modes 1 and 2
     * with a client id), 2 through the gateway (modes 1 and 3 with the gateway ready), 3 both.
     */
    int getPushLevel() {
        // Example: mode 1 with a client id and a ready gateway gives 1 + 2 = 3. Mode 3 without the
        // gateway gives 0.
        if (pushMode <= 0 || pushDisabled || pushVersion < 1 || clientId.length() < 1)
            return 0;
        int level = pushMode == 1 || pushMode == 2 ? 1 : 0;
        if ((pushMode == 1 || pushMode == 3) && isGatewayReady())
            level += 2;
        return level;
    }
    /**
     * The push state: 0 off, 1 asked for but not possible (level 0), 11 direct, 12 direct and
     * registered with the push parameters, 13 the same with the gateway ready too, 21 through the
     * gateway, 23 through the gateway and registered. live works it out now (a change moves the
     * old state to pushStateB); else the state last worked out.
     */
    int getPushState(boolean live) {
        if (!live)
            return pushStateA;
        int level = getPushLevel(), s;
        // The first branch repeats getPushLevel's own early test, so mode and disabled decide
        // between 0 and 1.
        if (pushMode <= 0 || pushDisabled)
            s = 0;
        else if (level == 0)
            s = 1;
        else if ((level & 1) != 0)
            s = !pushRegistered ? 11 : level == 3 ? 13 : 12;
        else
            s = pushRegistered ? 23 : 21;
        // pushStateB changes only on a real change, so it holds the state before the latest
        // change, not the state of the previous call.
        if (s != pushStateA) {
            pushStateB = pushStateA;
            pushStateA = s;
        }
        return s;
    }
    /** The push gateway can be used: its address, a client id and a package name are known. */
    boolean isGatewayReady() {
        return gatewayUrl.length() > 0 && clientId.length() > 0 && getDefaultPackageName().length() > 0;
    }
    /** The package name push uses: the one set, else the packagename setting. */
    String getDefaultPackageName() {
        return packageName.length() > 0 ? packageName : getParam("packagename", "").trim();
    }
    void logDebug(String msg) { log(5, "EVENT," + msg); }
    /** Where the caller runs, for notes and logs: the thread and the active core's last stage. */
    static String getContextInfo() {
        PhoneCore c = activeInstance;
        return "thread " + Thread.currentThread().getName() + (c == null ? "" : ", stage " + c.threadStage + (c.isSdk ? ", sdk" : ""));
    }
    /** A push mode for the log: 0 off, 1 on, 2 direct, 3 gateway. */
    static String modeToString(int mode) {
        String[] names = { "off", "on", "direct", "gateway" };
        // A mode outside 0 to 3 prints as its number alone.
        return intToStr(mode) + (mode >= 0 && mode < names.length ? " (" + names[mode] + ")" : "");
    }
    /** A push state (getPushState) for the log. */
    static String stateToString(int state) {
        String t = state == 0 ? "off" : state == 1 ? "not possible" : state == 11 ? "direct" : state == 12 ? "direct, registered"
                : state == 13 ? "direct and gateway, registered" : state == 21 ? "gateway" : state == 23 ? "gateway, registered" : "";
        return intToStr(state) + (t.length() > 0 ? " (" + t + ")" : "");
    }
    /** Keeps a diagnostic note (a stored value, so the next run can still read it) and logs it. */
    void setNote(String name, String text) {
        log(4, "EVENT,note " + name + ": " + text);
        // Stored under its lower-case name and written to the file at once.
        storeValue(name, text);
    }
    /**
     * A command of the SDK; 14 resets the common state: the queued notifications and log lines,
     * the chat state (1 while registered, else 0), the idle state and the Bluetooth state.
     */
    void handleCommand(int code) {
        if (code != 14) {
            log(2, "WARNING,unknown command " + intToStr(code));
            return;
        }
        // Each list is cleared under its own lock, the one that deliver and log hold while adding
        // to it.
        synchronized (notifications) {
            notifications.clear();
        }
        synchronized (logList) {
            logList.clear();
            logCount = 0;
        }
        // chatState is static, so this resets it for every core in the JVM.
        chatState = registered ? 1 : 0;
        lastChatTime = 0;
        idle = false;
        bluetoothState = 0;
        log(3, "EVENT,common state reset");
    }
    /**
     * Marks the user idle, or back. seconds: how long the user has been idle already (idleSeconds);
     * announce: the watchers of our presence are told "Away", and on return the status before.
     */
    boolean setIdle(boolean on, int seconds, boolean announce) {
        // Here the SDK's user agent is asked first, the reverse of inCall.
        UserAgent ua = sipStack != null ? sipStack.mainthread : applet != null ? applet.mainthread : null;
        // Presence is sent only on a real change, so repeated calls with the same state send
        // nothing.
        if (announce && ua != null && on != idle) {
            if (on)
                presenceBeforeIdle = ua.presenceStatus;
            // On return, the status saved when idle began is restored, or "Online" when none was
            // saved.
            ua.setPresence(on ? "Away" : presenceBeforeIdle.length() > 0 ? presenceBeforeIdle : "Online", "");
        }
        idle = on;
        // Negative seconds count as 0. Leaving idle sets the count to 0 and records the time of
        // activity.
        idleSeconds = on ? Math.max(0, seconds) : 0;
        if (!on)
            lastActivity = now();
        log(4, "EVENT,idle " + boolToStr(on));
        return true;
    }
    boolean isIdle() { return idle; }
    /**
     * 0 offline (the internet check fails, or the server cannot be reached: the registration timed
     * out or the transport failed), 1 online, 2 online but idle.
     */
    int getOnlineState() {
        UserAgent ua = sipStack != null ? sipStack.mainthread : applet != null ? applet.mainthread : null;
        // Offline when the last internet check failed, or when the registration failed with 408 or
        // 503. Other failure codes still count as online.
        if (inetCheckState == 1 || (ua != null && !ua.registered && ua.registerStatus == 2 && (ua.regFailCode == 408 || ua.regFailCode == 503)))
            return 0;
        return idle ? 2 : 1;
    }

    /**
     * The server's address and port and the outbound proxy's, and the server with its port as the
     * user gave it: the window's fields of these names, which TlsConnectionThread reads through
     * settings (a different proxy makes it keep serverdomainandport as the domain).
     */
    String serveraddr = "";
    int serverport;
    String proxyaddr = "";
    int proxyport;
    String serverdomainandport = "";

    /**
     * The HTTP proxy's credentials asked from the user: the transport sets 1 when the proxy wants
     * credentials it lacks (only where canAskCredentials), the window asks for proxyUser and
     * proxyPassword and sets 3 when done, 4 when cancelled, 0 on an error.
     */
    volatile int asyncneedproxyauthui;

    /**
     * The HTTP proxy of transport 5 and the tunnel port of transports 4 and 5 as TlsConnectionThread
     * reads them, from the settings ConfigLoader (window) and SipStack (SDK) read: with usehttpproxy
     * or checksystemhttpproxy the system's HTTP proxy (Java's https.proxyHost and https.proxyPort,
     * else http.proxyHost and http.proxyPort); the port of tunnelserveraddress.
     */
    void applyHttpProxy() {
        // When https.proxyHost is set, the https.* pair is read, otherwise the http.* pair, so
        // host and port come from the same scheme.
        String k = System.getProperty("https.proxyHost", "").isEmpty() ? "http." : "https.";
        boolean on = useHttpProxy > 0 || checkSystemHttpProxy > 0;
        // Both proxyHost and defaultProxyHost are set, and both become "" when neither setting
        // asks for the system proxy.
        proxyHost = defaultProxyHost = on ? System.getProperty(k + "proxyHost", "").trim() : "";
        defaultProxyPort = on ? System.getProperty(k + "proxyPort", "").trim() : "";
        // 0 when tunnelserveraddress has no port.
        forcedPort = extractPort(tunnelServerAddress, 0);
    }

    /** True where a window can ask the user for the HTTP proxy's credentials (asyncneedproxyauthui). */
    boolean canAskCredentials() { return applet != null && !java.awt.GraphicsEnvironment.isHeadless(); }

    /** host:port as formatAddress gives it, for the log and the CONNECT target of the tunnel. */
    String addrPort(String host, int port) { return formatAddress(host, port); }

    /**
     * The host of a configured address ("host", "host:port" or "[v6]:port"), or of the fallback
     * address when the configured one is empty.
     */
    String hostPart(String addr, String fallback) {
        String h = stripPort(addr);
        return h.length() > 0 ? h : stripPort(fallback);
    }

    /**
     * The port of a configured value (an address with a port, or a port number alone), or of the
     * fallback address when the configured one gives none; 0 when neither does.
     */
    int portPart(String addr, String fallback) {
        String a = addr == null ? "" : addr.trim();
        // A value of digits alone is a port: "5061" and "host:5061" both give 5061.
        int p = a.matches("\\d+") ? parseIntOr(a, 0) : extractPort(a, 0);
        return p > 0 ? p : extractPort(fallback, 0);
    }

    /** Hosts whose connection failed lately, with the time (markAddressFailed). */
    final Map<String, Long> failedAddresses = new java.util.concurrent.ConcurrentHashMap<>();

    /** Notes that a connection to addr failed, so that alternateAddress passes over it for a minute. */
    void markAddressFailed(String addr) {
        // Keyed by the host without port; a newer failure replaces the older time.
        String h = stripPort(addr);
        if (h.length() > 0)
            failedAddresses.put(h, now());
    }

    /**
     * Another address to connect to for a host name: the first address the name resolves to that
     * has not failed in the last minute (markAddressFailed); "" for an IP address, for a name that
     * does not resolve, or when every address failed.
     */
    String alternateAddress(String addr) {
        String host = stripPort(addr);
        if (host.length() < 1 || isIpAddress(host))
            return "";
        try {
            // Addresses are tried in the order the resolver gives. An address whose failure is
            // more than 60000 ms old can be used again.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                Long failed = failedAddresses.get(a.getHostAddress());
                if (failed == null || now() - failed > 60000)
                    return a.getHostAddress();
            }
        } catch (Throwable e) {
            log(5, "EVENT,cannot resolve " + host);
        }
        return "";
    }

    /** 1 for an IPv4 address, 2 for an IPv6 one (a name as what it resolves to); def when unknown. */
    int addressType(String addr, int def) {
        String h = stripPort(addr);
        try {
            // An empty host gives def without a lookup.
            InetAddress a = h.length() > 0 ? InetAddress.getByName(h) : null;
            return a instanceof java.net.Inet4Address ? 1 : a instanceof java.net.Inet6Address ? 2 : def;
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * The socket buffer size of a stream transport in bytes, 0 for the system's default: the
     * tunnels (transports 3 to 5) carry the calls' media as well, so they get 64 KB to receive and
     * 32 KB to send for each stream, times factor; TLS signalling keeps the default.
     */
    int socketBufferSize(boolean send, int streams, int factor) {
        if (transport < 3 || transport > 5)
            return 0;
        // Example: receiving with 2 streams and factor 1 gives 64 × 1024 × 2 = 131072 bytes.
        // Streams or factor below 1 count as 1.
        return (send ? 32 : 64) * 1024 * Math.max(1, streams) * Math.max(1, factor);
    }

    /** Text as UTF-8 bytes (SIP and HTTP text); stringToBytes keeps one byte a char. */
    static byte[] toBytes(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); }

    /** Connection problems the transports reported (onConnectionProblem), and when the last was. */
    int connectionProblems;
    long lastConnectionProblem;

    /**
     * A transport could not connect, send or read: counted, and the next internet check
     * (doInetCheck) runs afresh instead of giving its last good result.
     */
    void onConnectionProblem() {
        connectionProblems++;
        lastConnectionProblem = now();
        // Setting the state to 0 bypasses doInetCheck's 8 s reuse of a good result.
        inetCheckState = 0;
        log(4, "EVENT,connection problem " + intToStr(connectionProblems));
    }

    /** The signalling connection's state as the stream transport reports it: 0 active, 1 idle, 2 low power. */
    int networkState;

    /** Records and logs a change of networkState; who names the reporting place. */
    void setNetworkState(int state, String who) {
        // Logged only on a change, but the state is always stored.
        if (state != networkState)
            log(5, "EVENT,network " + (state == 0 ? "active" : state == 1 ? "idle" : "low power") + " (" + who + ")");
        networkState = state;
    }

    void onNetworkActive(String who) { setNetworkState(0, who); }
    void onNetworkIdle(String who) { setNetworkState(1, who); }
    void onLowPower(String who) { setNetworkState(2, who); }

    /** No call, and nothing received for a minute: the connection only keeps itself alive. */
    boolean isNetworkIdle() { return activeCallCount < 1 && !inCall() && now() - lastReceiveTime > 60000; }

    /** A mobile platform's battery saver mode; a desktop has none. */
    boolean isLowPowerMode() { return false; }

    /** The network checks are off (networkchecks 0). */
    boolean isNetworkCheckDisabled() { return networkChecks <= 0; }

    /** A transport may tell the user agent of a reconnect (it registers again): not while the core stops. */
    boolean canNotifyReconnect() { return !isStopping && !stopped; }

    /** The certificates loadTrustedCerts read, the tlstrustedcerts value they came from, and whether trustContext is the one made from them. */
    final List<java.security.cert.X509Certificate> trustedCerts = new java.util.concurrent.CopyOnWriteArrayList<>();
    String trustedCertsSource;
    boolean ownTrustContext;

    /**
     * Loads the certificates TLS trusts besides the system's authorities: the PEM or DER files (a
     * file may hold several) that the tlstrustedcerts setting names, separated by ',' or ';'. With
     * any, trustContext becomes an SSL context that trusts them and the system's authorities. An
     * SSL context the application gave (setSslContext) is kept as it is. The files are read again
     * only when the setting changed.
     */
    synchronized void loadTrustedCerts() {
        String src = getParam("tlstrustedcerts", "").trim();
        // Nothing is read again while the setting is unchanged. A context the application gave
        // (ownTrustContext false) is never replaced.
        if (src.equals(trustedCertsSource) || (trustContext != null && !ownTrustContext))
            return;
        // The source is recorded before reading, so a file that failed is not read again until the
        // setting changes.
        trustedCertsSource = src;
        List<java.security.cert.X509Certificate> certs = new ArrayList<>();
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            // Names are split on ',' or ';' and passed through expandPath. A bad file is logged
            // and skipped, and the others still load.
            for (String f : src.split("[,;]")) {
                if (f.trim().length() < 1)
                    continue;
                try (FileInputStream in = new FileInputStream(expandPath(f.trim()))) {
                    for (java.security.cert.Certificate c : cf.generateCertificates(in))
                        certs.add((java.security.cert.X509Certificate) c);
                } catch (Throwable e) {
                    logException(2, "trusted certificate " + f.trim(), e);
                }
            }
            trustedCerts.clear();
            trustedCerts.addAll(certs);
            // With no certificate loaded, an own context is dropped, so the JVM's defaults apply
            // again.
            if (certs.isEmpty()) {
                if (ownTrustContext)
                    trustContext = null;
                ownTrustContext = false;
                return;
            }
            java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // An empty keystore, filled below with the system's authorities and then the loaded
            // certificates, so both are trusted.
            ks.load(null, null);
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // init with null gives the JVM's default trust store, whose issuers are copied into
            // ks.
            tmf.init((java.security.KeyStore) null);
            // n counts across both loops, so no alias is used twice.
            int n = 0;
            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof javax.net.ssl.X509TrustManager)
                    for (java.security.cert.X509Certificate c : ((javax.net.ssl.X509TrustManager) tm).getAcceptedIssuers())
                        ks.setCertificateEntry("ca" + n++, c);
            for (java.security.cert.X509Certificate c : certs)
                ks.setCertificateEntry("trusted" + n++, c);
            tmf.init(ks);
            // tlsProtocol names the SSLContext protocol; when empty, "TLS" is used.
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance(tlsProtocol.length() > 0 ? tlsProtocol : "TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            trustContext = ctx;
            ownTrustContext = true;
            log(3, "EVENT,tls trusts " + intToStr(certs.size()) + " certificates of " + src);
        } catch (Throwable e) {
            logException(2, "load trusted certificates", e);
        }
    }

    /** A certificate loadTrustedCerts loaded names the host: as a subject alternative name (DNS or IP) or as its CN. */
    boolean isTrustedHost(String host) {
        String h = stripPort(host);
        for (java.security.cert.X509Certificate c : trustedCerts) {
            try {
                if (c.getSubjectAlternativeNames() != null)
                    for (List<?> san : c.getSubjectAlternativeNames()) {
                        // Entry 1 of a subject alternative name holds its value, a String for DNS
                        // and IP entries.
                        String name = String.valueOf(san.get(1));
                        // IP entries are compared as addresses, so two spellings of one IPv6
                        // address match.
                        if (name.equalsIgnoreCase(h) || (isIpAddress(name) && isIpAddress(h)
                                && InetAddress.getByName(name).equals(InetAddress.getByName(h))))
                            return true;
                    }
            } catch (Throwable e) {
                logException(5, "certificate names", e);
            }
            // The subject name is split at ','; a part "CN=" plus the host, in any case, matches.
            for (String part : c.getSubjectX500Principal().getName().split(","))
                if (part.trim().equalsIgnoreCase("CN=" + h))
                    return true;
        }
        return false;
    }

    /**
     * The name to check a TLS server's certificate against when the server is known by IP address
     * only: for the tunnel's HTTPS port 443 the tunnel host, then the SIP domain (sipdomain), the
     * server's domain, the server address, whichever first is a name; else the server's IP address.
     */
    String domainForPort(int port) {
        // Tried in this order: the first entry that is neither empty nor an IP literal wins.
        for (String d : new String[] { port == 443 ? tunnelHost : "", sipDomain, serverDomain, serverAddress }) {
            String h = stripPort(d);
            if (h.length() > 0 && !isIpAddress(h))
                return h;
        }
        return stripPort(serverAddress);
    }

    /**
     * The header line answering an HTTP Digest challenge (RFC 2617: qop auth when offered, MD5,
     * MD5-sess or SHA-256): challenge is the "Proxy-Authenticate: Digest …" line (or the
     * WWW-Authenticate one, or the value alone), uri the digest-uri as the request names it.
     * Gives "Proxy-Authorization: Digest …" ("Authorization: …" for WWW-Authenticate), or ""
     * when the line holds no digest challenge.
     */
    String digestAuthHeader(String challenge, String uri, String method, String user, String password) {
        String c = challenge == null ? "" : challenge.trim();
        int colon = c.indexOf(':');
        // A header name is removed only when the text before the first ':' has no space. A
        // challenge value alone is therefore not cut at a colon inside a quoted parameter.
        String value = colon > 0 && c.substring(0, colon).indexOf(' ') < 0 ? c.substring(colon + 1).trim() : c;
        Map<String, String> ch = UserAgent.authParams(value);
        // Without the Digest scheme or a nonce there is nothing to answer, and "" is returned.
        if (!"Digest".equalsIgnoreCase(ch.get("scheme")) || !ch.containsKey("nonce"))
            return "";
        String realm = ch.getOrDefault("realm", ""), nonce = ch.get("nonce"), alg = ch.getOrDefault("algorithm", "");
        String qop = null;
        // qop is used only when "auth" is among the offered values; "auth-int" alone leaves it
        // out.
        for (String q : ch.getOrDefault("qop", "").split(","))
            if (q.trim().equalsIgnoreCase("auth"))
                qop = "auth";
        // nc is 00000001 for every header built here. The cnonce is a random non-negative 63-bit
        // value in hex.
        String nc = "00000001", cnonce = Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
        // A WWW-Authenticate challenge is answered with Authorization, a proxy challenge with
        // Proxy-Authorization.
        StringBuilder sb = new StringBuilder(c.toLowerCase(Locale.ROOT).startsWith("www-") ? "Authorization: " : "Proxy-Authorization: ");
        sb.append("Digest username=\"").append(user).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append("\", response=\"")
                .append(UserAgent.digest(alg, user, realm, password, method, uri, nonce, qop, nc, cnonce)).append('"');
        // algorithm is echoed only when the server named one; RFC 2617 reads its absence as MD5.
        if (!alg.isEmpty())
            sb.append(", algorithm=").append(alg);
        if (ch.containsKey("opaque"))
            sb.append(", opaque=\"").append(ch.get("opaque")).append('"');
        if (qop != null)
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        return sb.toString();
    }

    /**
     * The header line answering an HTTP Basic challenge line: "Proxy-Authorization: Basic
     * base64(user:password)", or "Authorization: …" for a WWW-Authenticate challenge.
     */
    String basicAuthHeader(String challenge, String user, String password) {
        // Anything that is not a WWW-Authenticate line, including null, is answered as a proxy
        // challenge.
        boolean www = challenge != null && challenge.trim().toLowerCase(Locale.ROOT).startsWith("www-");
        return (www ? "Authorization: Basic " : "Proxy-Authorization: Basic ")
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /*
     * The tunnel of transports 3 to 5 (TlsConnectionThread, over TLS; transport 5 through an HTTP
     * proxy's CONNECT). The phone sends SIP as it is; the tunnel server sends each packet followed
     * by a frame marker: "Da6A", or the keyed marker ('.' or markerByte, a random byte r, then r ^
     * markerKey1 … r ^ markerKey4). A packet that begins with 'g' is media. decode undoes the
     * server's compression. With transports 4 and 5 each side may send a key packet
     * (buildKeyPacket); what that side sends after it is XORed with its key.
     *
     * The keys of this core: a random send key, 1 to 120 so that it stays a positive byte also as
     * a derived key, and the keyed marker's lead byte and keys, which the tunnel server uses alike.
     */
    {
        // Runs before the constructor body, so every core has its keys before any tunnel uses
        // them. randomInt excludes its upper bound, so 121 gives 1 to 120.
        sendKey = (byte) randomInt(1, 121);
        markerByte = (byte) 0xA5;
        markerKey1 = (byte) 0x3C;
        markerKey2 = (byte) 0x96;
        markerKey3 = (byte) 0x5B;
        markerKey4 = (byte) 0xE1;
    }

    /**
     * Writes a key packet of the tunnel's key exchange into b and gives its length. Layout: the key
     * byte, NUL, 'Q', 'V', 'K', the type, a check byte (key byte ^ type ^ 0x5A), the padding
     * length, then as many random bytes (1 to 15 when padded, else none). The type is 1, 2 for a
     * renewed key, or 3 for a derived key: then the key byte is the key less the key offset
     * (keyOffset, 7 when not above 1), which the receiver adds back.
     */
    int buildKeyPacket(byte[] b, byte key, boolean derived, boolean renewed, boolean padded) {
        int type = derived ? 3 : renewed ? 2 : 1;
        // A keyOffset of 1 or below means an offset of 7. Example: the derived key 20 is sent as
        // the key byte 13.
        b[0] = derived ? (byte) (key - (keyOffset <= 1 ? 7 : keyOffset)) : key;
        b[1] = 0;
        b[2] = 'Q';
        b[3] = 'V';
        b[4] = 'K';
        b[5] = (byte) type;
        // Example: key byte 13 with type 3 gives 13 ^ 3 ^ 0x5A = 0x54.
        b[6] = (byte) (b[0] ^ type ^ 0x5A);
        // randomInt(1, 16) gives 1 to 15 bytes of padding, so b must hold at least 8 + 15 = 23
        // bytes when padded.
        int pad = padded ? randomInt(1, 16) : 0;
        b[7] = (byte) pad;
        for (int i = 0; i < pad; i++)
            b[8 + i] = (byte) randomInt(0, 256);
        return 8 + pad;
    }

    /** The type (1 to 3, see buildKeyPacket) of the key packet at the start of buff; 0 when it holds none. */
    int keyPacketType(byte[] buff, int len) {
        if (len < 8 || buff[1] != 0 || buff[2] != 'Q' || buff[3] != 'V' || buff[4] != 'K')
            return 0;
        // The type is read as a signed byte; anything outside 1 to 3, negatives included, is
        // rejected.
        int type = buff[5];
        // The padding length is read unsigned and must fit in len, so a packet cut short is not
        // taken.
        if (type < 1 || type > 3 || buff[6] != (byte) (buff[0] ^ type ^ 0x5A) || len < 8 + (buff[7] & 0xff))
            return 0;
        return type;
    }

    /**
     * Decodes len bytes the tunnel server sent into dst at off and gives off plus the decoded
     * length. A block that begins with NUL 'Q' 'V' 'Z' is compressed (zlib): it is inflated, and
     * what follows the compressed stream is copied as it is. Anything else, and a block that does
     * not inflate whole (split between reads), is copied unchanged; so decoding decoded bytes
     * changes nothing, and a packet whose compressed block was split is inflated when the packet
     * itself is decoded. What does not fit into dst is dropped.
     */
    int decode(byte[] dst, int off, byte[] src, int len) {
        int room = dst.length - off;
        // len > 6 requires the 4-byte marker plus some stream; inflating starts after the marker.
        if (len > 6 && src[0] == 0 && src[1] == 'Q' && src[2] == 'V' && src[3] == 'Z') {
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            try {
                inflater.setInput(src, 4, len - 4);
                // inflate stops when dst is full. If the stream is not finished, the whole block
                // is copied raw below.
                int n = inflater.inflate(dst, off, room);
                if (inflater.finished()) {
                    // getRemaining counts the bytes after the compressed stream. They sit at the
                    // end of the input, from len - remaining.
                    int rest = Math.min(inflater.getRemaining(), room - n);
                    System.arraycopy(src, len - inflater.getRemaining(), dst, off + n, rest);
                    return off + n + rest;
                }
            } catch (java.util.zip.DataFormatException e) {
                log(5, "EVENT,tunnel block does not inflate: " + e.getMessage());
            } finally {
                // end frees the Inflater's native memory on every path.
                inflater.end();
            }
        }
        // A negative room (off past the end of dst) copies nothing.
        int n = Math.max(0, Math.min(len, room));
        System.arraycopy(src, 0, dst, off, n);
        return off + n;
    }

    // ---------------------------------------------------------------- FTP downloads

    /**
     * Reads a file from an FTP URL through FtpDownloadThread, into memory on the caller's thread;
     * "" when nothing arrived or the transfer broke off.
     */
    synchronized String ftpDownload(String url) {
        // Text without a scheme is taken as FTP. The part after the last '/' is the file name, the
        // rest the directory.
        String u = url.contains("://") ? url : "ftp://" + url;
        int p = u.lastIndexOf('/');
        downloadToMemory = 1;
        downloadedContent = "";
        // run() is called directly, not start(), so the download happens on this thread and
        // downloadedContent is filled when it returns. The lock keeps two downloads from sharing
        // those fields.
        new FtpDownloadThread(this, u.substring(0, p), u.substring(p + 1), "", FtpDownloadThread.MODE_SAVE).run();
        return downloadedContent;
    }

    /**
     * The FTP downloads the settings name, run after the init: the provisioning file
     * (ftp_autoprovisioning, else wpcfg.ini under ftp_addr) is taken as settings of this session,
     * and the contact list (ftp_contacts, else contacts.txt under ftp_addr) is stored for the SDK's
     * contacts.
     */
    void runFtpDownloads() {
        // An empty or failed download leaves the settings as they are.
        if (fAutoProvisioning >= 3) {
            String cfg = ftpDownload(ftpAutoProvisioning.length() > 0 ? ftpAutoProvisioning : ftpAddr + "/wpcfg.ini");
            if (cfg.length() > 0)
                parseConfig(cfg, 3);
        }
        // The list is stored, and the file written, only when something arrived.
        if (loadContacts >= 4) {
            String list = ftpDownload(ftpContacts.length() > 0 ? ftpContacts : ftpAddr + "/contacts.txt");
            if (list.length() > 0)
                storeValue("contacts", list);
        }
    }

    // ---------------------------------------------------------------- notifications

    /** The notification lines not polled yet, oldest first. */
    final List<String> notifications = new ArrayList<>();
    SIPNotificationListener notificationListener = null;

    /** Set on a thread while it hands on a notification: what it logs then makes no LOG, so none loops. */
    static final ThreadLocal<Boolean> notifying = ThreadLocal.withInitial(() -> false);

    /**
     * Emits a notification line ("TYPE,field,…", see SIPNotification): it is queued for polling
     * and handed to the listener, if one is set.
     */
    void sendEvent(String line) {
        // The earlier flag is restored rather than cleared, so a nested sendEvent leaves the outer
        // one still marked.
        boolean was = notifying.get();
        notifying.set(true);
        try {
            deliver(line);
        } finally {
            notifying.set(was);
        }
    }

    private void deliver(String line) {
        if (line == null || line.length() < 1)
            return;
        // LOG lines are not logged again, which would make one more notification for every
        // notification.
        if (debugLevel >= 5 && !line.startsWith("LOG,"))
            log(5, "EVENT,notification " + line);
        synchronized (notifications) {
            notifications.add(line);
            // Only the newest 1000 are kept. notifyAll wakes the threads that wait on the list to
            // poll it.
            if (notifications.size() > 1000)
                notifications.remove(0);
            notifications.notifyAll();
        }
        // Read once into l, so a listener removed during the call cannot become null between the
        // test and the use.
        SIPNotificationListener l = notificationListener;
        if (l != null) {
            try {
                SIPNotification n = SIPNotification.parse(line);
                if (n != null)
                    n.notifyListener(l);
            } catch (Throwable e) {
                // A listener's exception is logged; the line stays queued, and later lines are
                // still delivered.
                logException(2, "notification listener", e);
            }
        }
    }

    /** The name or stage a thread last recorded (setStage), for diagnostics. */
    volatile String threadStage = "";
    /**
     * Unlike sleep, this swallows the interrupt and does not set the flag again.
     */
    static void sleepMillis(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }
    static void reportFatal(String msg) { if (activeInstance != null) activeInstance.log(1, "ERROR," + msg); else System.err.println(msg); }
    /** The window checks the display name once after start (InitTimerAction) when this is set. */
    boolean checkDisplayNamePending;

    // ---------------------------------------------------------------- fields
    boolean aborted;
    String acceptHeader = "";
    int acceptHoldChange;
    int acceptSettingsFromSip;
    int acceptSrvExpire;
    String acceptText = "";
    boolean accessDenied;
    int ackForAuthRequest;
    int activeCallCount;
    /**
     * The newest core built; the static helpers log and set properties through it.
     */
    static PhoneCore activeInstance;
    float actualRegisterExpiresDiv;
    long actualRegisterExpiresVal;
    int addContactToRoute;
    int aec;
    int aecBias;
    int aecFast;
    int aecFastManual;
    int aecFilterLength;
    int aecNative;
    int aecOrig;
    int aecRecBuffCount;
    String aecType = "";
    int aecVolume;
    int aecVolumeChange;
    int agc;
    int agcFast;
    int agcNative;
    int agcOrig;
    int allCallCount;
    static int allowCallRedirect;
    int allowEcho;
    String allowEventsHeader = "";
    int allowFirstDrop;
    boolean allowHttpUserInteraction;
    String allowList = "";
    int allowMultiple;
    int allowRecall;
    int allowRecordRouteComma;
    int allowReinit;
    int allowReplace;
    int allowRuntimeCodecChange;
    boolean allowServerOverride;
    int allowShortPackets;
    static boolean allowSimpleUdpEncrypt;
    int allowSpeedup;
    static int allowSwitchToTunnel;
    boolean allowTransferNotConnectedCalls;
    int allowVendorServices;
    int allSuccCallCount;
    static String alternateLocalPorts = "";
    int altExternPublicIp;
    static int alwaysAllowLowCodec;
    int amrNbCurrent;
    int answerWithAllCodec;
    int apiConnectPort;
    String apiKey = "";
    int apiListenPort;
    int apiServerPort;
    QuariVia applet;
    static String appName = "QuariVia";
    int aqTest;
    String archive = "";
    static int askForWhitelist;
    int aSpeakerMode;
    int asyncAudioOpen;
    /**
     * When a save was last asked for (startAsyncConfigSave).
     */
    long asynccfgsave;
    int asyncFileSave;
    int audioBufferLength;
    int audioDeviceHash;
    int audioDeviceHash2;
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    static int audioManagerMode;
    int audioPlayer;
    static int audioPlayerUsage;
    int audioPlayThread;
    int audioPlayThread2;
    int audioQueueMaxSize;
    int audioRecorder;
    int audioRecThread;
    String authHash = "";
    int authState;
    int authType;
    int autoAcceptDelay;
    String autoAcceptHeader = "";
    int autoAcceptPresenceRequests;
    boolean autoAnswer;
    int autoCallLevel;
    /**
     * A negative value turns saving of the settings file off (saveStoredSettings).
     */
    int autoCfgSave = 1;
    int autoDisableCodec;
    String autoForwardTarget = "";
    int autoHold;
    int autoIgnore;
    int autoMute;
    static boolean autoProvDisabled;
    static int autoProvisioning;
    static int autoProvLevel;
    int autoProvState;
    boolean autoServerSelect;
    static boolean autoTransportDetect;
    static boolean autoTransportHttp;
    boolean autoTransportProxyConnect;
    boolean autoTransportRemoteProxyConnect;
    boolean autoTransportRemoteTunnel;
    boolean autoTransportTcpDirect;
    boolean autoTransportTcpDirect2;
    boolean autoTransportTcpProxy;
    boolean autoTransportTcpProxySocks;
    boolean autoTransportTcpRemoteProxySocks;
    boolean autoTransportTls;
    boolean autoTransportUdp;
    int autoTransportUdpPacketLoss1;
    int autoTransportUdpPacketLoss2;
    static long autoUnregister;
    int autoUseBluetooth;
    int avcCurrent;
    static String backupServer = "";
    static String backupServerDomain = "";
    String bargeInHeader = "";
    static int base64Chat;
    int beepFrequency;
    int beepOnConnect;
    int beepOnIncoming;
    int beepType;
    String bindIp = "";
    int bindToLocalIp;
    String blacklist = "";
    String blfUserList = "";
    boolean blockIncoming;
    int blockMode;
    int blockRejectCode;
    static int brandId;
    static String brandName = "";
    String cacheDir = "";
    Hashtable<String,String> cachedSettings;
    int callerIdDisplay;
    String callForwardAlways = "";
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout;
    int callReceiver;
    int callRetryOnReject;
    long callTimeout;
    static String callTo = "";
    int canCloseAudioLine;
    int canCreateMultipleTcpClients;
    int canLoadG729;
    int canLoadGsm;
    int canLogToFile;
    boolean canTransportSwitch;
    boolean canTryUdpDirectEp;
    int canUseUdpNotifications;
    /** The version of the settings file this program writes (10: the first of this form). */
    int cfgFileVersion = 10;
    String cfgPassword = "";
    long cfgSaveTime;
    static String cfgUpperServer = "";
    boolean changeAudioDevImmediate;
    int changeCodecForConf;
    int changeSpToRing;
    /**
     * 0 stops setSystemProperty from changing JVM-wide properties.
     */
    int changeSystemSettings = 1;
    static String charsetBytes = "";
    static String charsetMedia = "";
    static String charsetSip = "";
    static int chatAcceptAsOk;
    static int chatMode = -1;
    static int chatState;
    boolean checkHeadset;
    int checkIfSdpReceived;
    int checkLastSdpConnect;
    int checkMicrophone;
    int checkMultiARecords;
    int checkNativeCall;
    int checkPermissions;
    int checkSrvRecords;
    int checkSubscriptionState;
    int checkSystemHttpProxy;
    int checkTargetBranch;
    int checkViaAddress;
    static int checkVolumeLevel;
    static int checkVolumeSettings;
    int ciscoTest;
    int clearCredentialsOnUnreg;
    String clientCertFile = "";
    static String clientId = "";
    String cmdVideoDevices = "";
    String cmdVideoPlay = "";
    String cmdVideoPlaySelf = "";
    String cmdVideoPlaySelfStream = "";
    String cmdVideoRecCamera = "";
    String cmdVideoRecScreen = "";
    String codeBaseDir = "";
    static String codec = "";
    int codecFrameCount;
    static int codecLibLevel;
    int codecLibLoadState;
    boolean codecRetry;
    int codecState;
    int conferenceAddAllLines;
    boolean conferenceEnabled;
    int conferenceTrackLines;
    String configDir = "";
    static String configFileName = "wpcfg.ini";
    String configFileNameEx = "";
    boolean configFound;
    PhoneCore configStore;
    int configVersion;
    int connectionMode;
    int connectionQuality;
    static int connectMode;
    long connectStartTime;
    int consoleLogLevel;
    int contactAddress;
    int contactAddressFailback;
    int contactAddressTransport;
    static String contactExportFtp = "";
    String contextName = "";
    String continuousCallTo = "";
    static int counter;
    boolean countersEnabled;
    boolean cpuAlwaysPartialLock;
    boolean cpuPartialLock;
    int cpuSpeed;
    boolean cropIpv6ScopeId;
    String currentDirectory = "";
    int currentTimerDelay;
    int currTunneledCall;
    String customSdpField = "";
    String customSdpMediaField = "";
    String customSipHeader = "";
    static boolean debug;
    int debugLevel;
    int debugMode;
    int debugStreaming;
    String defaultCallto = "";
    boolean defaultCompact;
    Locale defaultLocale = Locale.ROOT;
    int defaultLogLevel;
    String defaultName = "";
    String defaultPassword = "";
    String defaultProxyHost = "";
    String defaultProxyPort = "";
    int defaultRetries;
    Hashtable<String,String> defaults;
    static String defaultServer = "";
    static String defaultServerAddress = "";
    String defaultTlsVersion = "";
    static boolean deferDocParams;
    int defMute;
    int defPtt;
    int defSetHolded;
    int defSetHoldedVideo;
    int defSetMuted;
    int denoise;
    int denoiseNative;
    int denoiseOrig;
    int detectDtmf;
    int detectLanPeers;
    String deviceAddress = "";
    static int deviceType;
    static String directServerAddress = "";
    static String directServerDomain = "";
    int disableLocalhostQuery;
    int disableNagle;
    static int disableSameCall;
    int disableTransferRequests;
    int disableWbForPstn;
    int disableWbOnMac;
    int disableWriteToDesktop;
    int discCode;
    int discMode;
    int disconEd137RtpTimeout;
    int disconIncomingRefer;
    int disconOnTransfer;
    int disconUnregister;
    static int displayChat;
    boolean displayDisplayName = true;
    boolean displaySipUsername = true;
    boolean dndEnabled = true;
    /** Do not disturb is on: incoming calls are refused (dndEnabled only shows its button). */
    boolean dndOn;
    String dndExceptions = "";
    int dnsCanFailover;
    int dnsLookup;
    int dnsRecordTimeout;
    int doAecCalculated;
    URL documentUrl;
    int doubleSendRtp;
    String downloadBase = "";
    String downloadedContent = "";
    int downloadToMemory;
    int dropDuplicatePackets;
    int dtmfDuration;
    int dtmfMode;
    int dtmfPayload;
    int dtmfWait;
    static int duplexSupport;
    int earlyMedia;
    int ed137;
    String email = "";
    static boolean embedded;
    static int enable3pcc;
    boolean enableAecOnMac;
    int enableAudioStreams;
    int enableAutoAccept;
    static int enableBlf;
    int enableDirectCalls;
    int enableNoMicVoiceWarning;
    boolean enablePrack;
    static int enablePresence;
    int enablePresenceSip;
    boolean enableRtcp;
    int enableTransferToOtherDomains;
    static String encKey = "";
    static int encryptionMethod;
    int encryptionMode;
    static int encryptionSeries;
    int encV2ProxyMode;
    int encV2TMode;
    int eventLogLevel;
    int events;
    String eventSource = "";
    String exContactList = "";
    String exemptServer = "";
    int exitMethod;
    String exitUrl = "";
    int extCheckLocalIp;
    long extClockDiff;
    static int extraHeaders;
    static int extraLicense;
    int extraProcessing;
    String extraRegisterAccounts = "";
    int fallbackCodec;
    int fallbackCodecSecondary;
    String fallbackName = "";
    int fallbackRetries;
    String fallbackUrl = "";
    boolean fastEncrypt;
    static String fastEncryptKey = "";
    byte[] fastEncryptKeyData;
    static int fastExit;
    int fAutoProvisioning;
    String favLocalIp = "";
    int favorizeContactAddr;
    static String fcmClientId = "";
    static String fcmGateway = "";
    static int fcmSent;
    static int featureLevel;
    int ffmpegCurrent;
    String ffmpegExeName = "";
    String ffplayExeName = "";
    int fileLogLevel;
    static String fileTransferFtp = "";
    static String fileTransferUrl = "";
    static String fileTransferWeb = "";
    String fineTuneHistory = "";
    static String fixedCallto = "";
    static String fixedPassword = "";
    static String fixedServer = "";
    static String fixedServerAddress = "";
    static String fixedUsername = "";
    int fixTheContactPort;
    int focusAudio;
    int forcedPort;
    int forceGc;
    int forceReregister;
    int forceSingleAudioStream;
    int forceVad;
    static boolean forceWideRandomPort;
    int forceWifi;
    boolean forwardEnabled;
    boolean fromExe;
    String ftpAddr = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    int ftpLevel;
    String ftpUrl = "";
    boolean fullDuplex;
    boolean fullFeatures = true;
    G7221 g7221;
    int g7221Bitrate;
    int g7221LoadState;
    final Object g7221Lock = new Object();
    int g7221Payload;
    int g7221UwbBitrate;
    int g7221UwbPayload;
    int g729LoadState;
    static String gateway = "";
    static String gatewayAddress = "";
    static String gatewayUrl = "";
    int geolocation;
    int getSockLocalIp;
    static boolean guiEnabled = true;
    int guiLevel;
    int h263Payload;
    int h264Payload;
    int h265Payload;
    boolean handleAppletStop;
    static int handleExceptions;
    int handleSipAlg;
    int hardwareMedia;
    boolean hasAudio;
    int hasCall;
    boolean hasConference;
    boolean hasConnect;
    static boolean hasGui;
    boolean hasHold;
    boolean hasIpv4;
    boolean hasIpv6;
    boolean hasLogo;
    boolean hasMute;
    boolean hasRedial;
    int hasVolume;
    int hideAutoCalls;
    boolean hideLoginFields;
    static boolean hideServerField;
    boolean hideUsernamePwdInput;
    int holdExplicite;
    int holdOnTransfer;
    int holdType;
    int honorAirplane;
    int honorDataSaver;
    int honorDnd;
    String hostName = "";
    String httpAddr = "";
    int httpContentLength;
    int httpMode;
    int httpRecStreaming;
    static String httpServerAddress = "";
    long httpSessionTimeout;
    int httpUploadMode;
    long idleSeconds;
    long idleTimeout;
    int ignorePrevHoldState;
    int ilbcCurrent;
    int ilbcPayload;
    static int ims3gpp;
    static int ims3gppAuthUname;
    static int ims3gppMinPhoneLen;
    static int ims3gppPhoneNum;
    static int ims3gppSms;
    static String ims3gppSmsc = "";
    static int ims3gppSmsMultipart;
    static int ims3gppUssd;
    int incCodecFrameCount;
    int incCodecFrameCountHttp;
    int incomingCallAlert;
    int incomingCallPopup;
    boolean increasePriority;
    int incRtpPort;
    /**
     * 0 auto, 1 IPv4, 2 IPv6, 3 dual, as setupIpStack sets it.
     */
    int inetMode;
    String infoContentType = "";
    int infoLevel;
    int initState;
    static int instanceCount;
    int inverseTransfer;
    long invisibleSince;
    boolean invRecordRoute;
    int ipCheckState;
    boolean ipv4Checked;
    boolean ipv6Checked;
    boolean ipv6Supported;
    boolean ipvDualStack;
    static boolean isAndroid;
    static boolean isChatClient;
    boolean isDesktop;
    static boolean isEmbedded;
    static boolean isGatewayMode;
    boolean isLibrary;
    boolean isLinMacService;
    static boolean isMobile;
    /**
     * Static, so attaching one core to a stack turns on the SDK line list in log for every core.
     */
    static boolean isSdk;
    static boolean isServerBuild;
    boolean isService;
    static boolean isServiceMode;
    boolean isStopping;
    static boolean isTablet;
    boolean isWeb;
    static boolean isWebMode;
    String jarDir = "";
    int jHour;
    int jitterSize;
    int jMin;
    int jsAsyncSend;
    String jsCallbackName = "";
    String jTime = "";
    long keepAliveInterval;
    static int keepAliveMin;
    int keepAliveType;
    static boolean keepDefaultLocale;
    int keepDeviceAwakeInCall;
    int keepFilesOnFail;
    int keepOldCustomValues;
    int keepRecFiles;
    int keepVideoSdpOnHold;
    long keyExpiry;
    /** The licence key's level for the tunnels' key exchange (transports 4 and 5): unlicensed, nothing raises it. */
    static int keyLevel;
    int keyMonth;
    /**
     * The offset of buildKeyPacket's derived key; 1 or below means 7.
     */
    static int keyOffset;
    String keystorePassword = "";
    String keystoreType = "";
    int keyYear;
    static String knownDomain = "";
    static String knownIp = "";
    static int labelLevel;
    static String labelText = "QuariVia";
    static String languageCode = "";
    static int languageId;
    long lastActivity;
    int lastBoundPort;
    /**
     * When doInetCheck last finished a check; the start of its 8 s reuse period.
     */
    long lastCheckTime;
    int lastCodecUsed;
    int lastEpVoiceRecording;
    String lastFile = "";
    static int lastHasFcm;
    String lastOpCode = "";
    String lastPresence = "";
    long lastReceiveTime;
    long lastRxTime;
    long lastSendError;
    int layoutLevel = 2;
    int libCodecPrimary;
    int libCodecSecondary;
    static String licenseId = "";
    String licenseInfo = "";
    static int licenseLevel;
    String licenseNotice = "";
    int licenseState;
    int licenseUserAbort;
    int limitCodecMode;
    String lineSeparator = "";
    boolean listenOnIpv6;
    int loadContacts;
    /**
     * The load state of a codec library that could not load; applyCodecLimits turns that codec
     * off.
     */
    static final int loadFailed = -1;
    boolean loadSettingsEnabled = true;
    int localAddrFromSock;
    static Locale locale = Locale.ROOT;
    String localIp = "";
    int localPort;
    String localSdpIp = "";
    int localSdpPort;
    /**
     * Shared with the log window and locked on itself; log keeps it under about 200000 characters.
     */
    StringBuffer logBuffer = new StringBuffer();
    static boolean logcat;
    int logCount;
    /**
     * Static: every core in the JVM shares one log level.
     */
    static int logLevel = 1;
    /**
     * The SDK's log lines, 5000 at most; add to or clear it only while holding its lock.
     */
    List<String> logList = new ArrayList<>();
    String logPath = "";
    int logPolling;
    static int logQueueSize;
    int logSizeFactor = 1;
    static int logSizeMultiplier = 100;
    static int logToConsole;
    int logVerbosity;
    int logView = 2;
    int lowBandwidth;
    static int lowBandwidthLevel;
    int mainLogicWaitMultiplier;
    int mainTimer;
    byte markerByte;
    byte markerKey1;
    byte markerKey2;
    byte markerKey3;
    byte markerKey4;
    long maxCallDuration;
    int maxForwards;
    int maxJitterPackets;
    int maxLines;
    int maxLinesEx;
    int maxLogLevel;
    long maxLogSize;
    int maxMaxSipMessageSize;
    int maxSimCalls;
    int maxSipMessageSize;
    int maxVoiceRecDiff;
    String md5 = "";
    Mediaench mediaench;
    String mediaEncHext = "";
    int mediaenchWaitTime;
    int mediaEncryption;
    int mediaEncryptionOriginal;
    int mediaOpenRst;
    long mediaOpenTimeout;
    int mediaPort;
    static int mediaSecurity;
    int mediaSecurityLocal;
    long mediaTimeout;
    long mediaTimeoutNotify;
    int mediaTos;
    int minLogLevel;
    boolean monitorEnabled;
    int mpeg4Payload;
    boolean multilineGui;
    int multipleRtp;
    boolean multiServer;
    int musicOnHold;
    String musicOnHoldFile = "";
    boolean mustConnect;
    int muteOnHold;
    int natBindPort;
    boolean natCheckFailed;
    int natCheckPort;
    long natCheckStartTime;
    int natCheckState;
    NatCheckThread natCheckThread;
    static int natDetectMode;
    static int nativeCallIntegration;
    int natMatch;
    int natOpenPackets;
    int natOpenPacketsAlways;
    int natOpenPacketType;
    static int natTraversalFlag;
    boolean needUnregister;
    int netState;
    int networkChecks;
    String networkChecksDomain = "";
    int networkDelay;
    int networkSpeed;
    int networkUnreachable;
    int newDialogForRefer;
    String nextCallId = "";
    static int normalizeNumber;
    int noStopRing;
    int notificationEventThread;
    int notificationsSingleton;
    static int notifyChatId;
    boolean notifyReconnect;
    String numRewriteRules = "";
    String numRewriteRulesAdv = "";
    static int offlineChat;
    static String offlineChatText = "";
    String oldFcmAccounts = "";
    String opCode = "";
    static int operationMode;
    int optimizeCodecOnConf;
    int optionsAnswer;
    int opusAutoBiw;
    int opusCfgAnyRate;
    int opusCfgBitrate;
    int opusCfgBw;
    int opusCfgComplexity;
    int opusCfgDtx;
    int opusCfgFec;
    int opusCfgLoss;
    int opusCfgSampleRate;
    int opusCfgVbr;
    int opusChannels;
    int opusCurrent;
    String opusExt = "";
    boolean opusOnMac32bit;
    int opusPayload;
    int opusReopenCount;
    int opusReopenRate;
    int opusSwbPayload;
    int opusUwbPayload;
    int opusWbPayload;
    static String overrideServerAddress = "";
    static int p2pRtp;
    static int p2pRtpEncrypt;
    static int p2pSignaling;
    static String packageName = "";
    String packetizationMode = "";
    String pAssertedIdentity = "";
    String passPhrase = "";
    int passwordEncoding;
    int passwordState;
    int pastMaxCallCount;
    String pathSeparator = File.separator;
    int pcmaEncMode;
    String pendingFile = "";
    String pendingUploads = "";
    static boolean permissionDenied;
    int permissiveSrtpDecode;
    String platform = "";
    static int platformType;
    int playbackStreamFormat;
    int playDisc;
    int playDtmfSound;
    int playRing = 1;
    int playSideAec;
    boolean plc;
    boolean plcDefault;
    int plcOrig;
    int polling;
    int pollingOriginal;
    static String preconfigServerAddress = "";
    static String prefCodec = "";
    int preferIpv;
    String pReferredIdentity = "";
    boolean preferUserServer;
    boolean preferUserSettings;
    static String prefVideoCodec = "";
    int preinitWinAudio;
    /**
     * Raw type, but every value put in it is a String; getParamRaw and getApiParameter cast to
     * String.
     */
    Hashtable preliminaryConfig;
    long presenceExpire;
    String presenceUserList = "";
    String presetUsername = "";
    int prevConfigVersion;
    String privacy = "";
    int processMutedRtp;
    String profileLevelId = "";
    static String profilePicDownloadUrl = "";
    static String profilePicFtp = "";
    String profileStatusText = "";
    int protocolLevel;
    String provisionedServer = "";
    String provisioningKey = "";
    int provisioningMode;
    int proximitySensor;
    java.net.Proxy proxy;
    static String proxyAddress = "";
    String proxyAuthHeader = "";
    /** The HTTP proxy of transport 5 refused proxyUser and proxyPassword at the last CONNECT. */
    volatile boolean proxyAuthFailed;
    int proxyBackoff;
    String proxyHost = "";
    String proxyPassword = "";
    String proxyUser = "";
    int ptime;
    int pttId;
    String publicAddress = "";
    int publicPort;
    boolean pushAllowed;
    boolean pushConfigured;
    static boolean pushDisabled;
    boolean pushFlag;
    static int pushMode;
    int pushModeSource;
    static int pushNotifications;
    String pushStatus = "";
    int pushType;
    static int pushVersion;
    int pwdEncrypted;
    static String quariviaForVideoUrl = "";
    int quariviaToJsMode;
    boolean quietErrors;
    static boolean quietMode;
    boolean randomLocalPort;
    boolean randomTrafficClass;
    String rDeviceId = "";
    /**
     * Set once the init has run; startNetworkChecks waits up to 30 s for it.
     */
    volatile boolean ready;
    String realm = "";
    int realtimePlayback;
    int recAudioBuffers;
    int recAudioMode;
    static int recommendedscore;
    int reconnectOnNoKeepAlive;
    int reconnectPort;
    int refreshMixers;
    boolean registered;
    long registerInterval;
    int registerMode;
    int registerStatus;
    int rejectAction;
    int rejectCallsFromUnknown;
    int rejectCallTo;
    boolean rejectOnBusy;
    int rejectOnPhoneBusy;
    String rejectText = "";
    boolean releaseAfterWidebandCheck;
    static int remoteHttpPort;
    String remotePartyId = "";
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingPort;
    static int remoteTunnelTlsPort;
    int reopenWithDifferentSampleRate;
    int replaceType;
    boolean resetReconnectCount;
    int resetSettingsOnVersionChange;
    int retryPolicy;
    int ringCode;
    int ringInCall;
    long ringTimeout;
    String ringtone = "";
    String ringtoneOut = "";
    int rrOrder;
    byte[] rtpExtraHeader;
    int rtpExtraHeaderNotify;
    int rtpExtraHeaderProfile;
    long rtpKeepAliveInterval;
    long rtpKeepAliveMultiplier;
    int rtpPort;
    int rtpStat;
    static int rtpStun;
    static boolean rtpTrace;
    int runMode;
    static int runService;
    /**
     * Null until the first setParam; getParamRaw skips a null table.
     */
    Hashtable<String,String> runtimeSettings;
    int rxFailCount;
    int saveDnsResults;
    String savedPublicAddress = "";
    int savedPublicPort;
    static int savedTransport;
    static int scheduledWakeup;
    static int scheduledWakeupStarted;
    static int sdkVersion;
    static String sdpSessionName = "";
    int searchForLocalAddress;
    static String secondaryConfigFileName = "";
    static String secondaryUpperServer = "";
    int sendBlockNotifications;
    static int sendChatIsComposing;
    int sendEarlyAck;
    int sendEarlyDtmf;
    int sendFailState;
    int sendHighLoadNotifications;
    /**
     * 1 to 120, set by the instance initializer.
     */
    byte sendKey;
    boolean sendMac;
    int sendMediaDir;
    int sendMediaFrom;
    int sendMediaInConf;
    int sendMediaInTo;
    int sendMediaLine;
    int sendMediaMarks;
    int sendMediaMode;
    int sendMediaMType;
    int sendMediaOutTo;
    int sendMediaSeq;
    String sendMediaToIp = "";
    int sendMediaType;
    int sendRegisterNotifications;
    boolean sendRegistrationEvent;
    int sendReinviteOnNoAudio;
    int sendRtpOnDisabled;
    int sendRtpOnFailed;
    boolean sendRtpOnMuted;
    int sendSessionId;
    static int sendSessionProgress;
    String sendSipLine = "";
    int separateAudioPlayerForEp;
    static int separateChatDiag;
    static String serverAddress = "";
    String serverApiKey = "";
    String serverApiUrl = "";
    boolean serverConfigLocked;
    String serverDomain = "";
    static String serverSalt = "";
    String serverUrl = "";
    static String serviceClassName = "";
    static boolean serviceMode;
    /**
     * Null until the first parameter of this session is taken.
     */
    Hashtable<String,String> sessionSettings;
    int setFinalCodec;
    int setInstanceId;
    int setQos;
    int setRInstance;
    int setRoutePath;
    int setServerFromTarget;
    PhoneCore settings;
    boolean settingsLoaded;
    String shortUserDirectory = "";
    static boolean showChatPanel = true;
    static int showServerInput;
    boolean showToasts;
    boolean shuttingDown;
    int signalingPort;
    int sigTos;
    int silenceSuppress;
    int silenceSuppressFast;
    int silenceSuppressForce;
    int singleAudioStream;
    boolean singleInstance;
    String sipDomain = "";
    int sipMsgNotifications;
    static String sipProto = "";
    int siprecSrc;
    int siprecSrcStart;
    int siprecSrs;
    int siprecSrsHide;
    String siprecSrsUri = "";
    SipStack sipStack;
    static boolean sipTrace;
    String sipUui = "";
    boolean skipAudioDevFail;
    boolean skipDirectFirst;
    boolean skipStartupTask;
    int speakerMode;
    int speakerphoneOutput;
    int speakerphonePlayer;
    /** The vendor's special service domain: this build has none, so a reserved name no server matches. */
    String specialDomain = "quarivia.invalid";
    int speexCurrent;
    int speexPayload;
    int speexUwbPayload;
    int speexWbPayload;
    String sprop = "";
    String srtpSuite = "";
    int srvAllWeight;
    static String ssidCode = "";
    static int ssidMatched;
    static String ssidValue = "";
    int startCounter;
    boolean startRecordingFirst;
    int startSipStack;
    long startTime;
    int statJitterAll;
    int statJitterStart;
    int stats;
    boolean stereoMode;
    boolean stopped;
    /**
     * Static, so it ends waitForFile's wait for every core.
     */
    static boolean stopping;
    int stopRingBeforePlay;
    String storageDir = "";
    /**
     * Built in the constructor before loadStoredSettings; every lookup uses lower-case names.
     */
    Hashtable<String,String> storedSettings;
    static int streamingLevel;
    int streamSoundIsRtp;
    int strictAudioCheck;
    boolean strictIp;
    int strictSrtp;
    int strictSsrc;
    static String stunHost1 = "";
    static String stunHost2 = "";
    String stunMappedAddress = "";
    int stunMappedPort;
    int stunNotOkCount;
    int stunNotOkCount2;
    int stunNotOkCount3;
    static int stunPort1;
    static int stunPort2;
    static String stunServer = "";
    static String stunServer2 = "";
    int subsAttempts;
    int subsAuthFails;
    int subsCount;
    int subscribeFailures;
    int subscribeForTransfer;
    UserAgent subscriptionManager;
    boolean subscriptionsActive;
    int subsErrors;
    int subsLastIndex;
    String subsLastResult = "";
    String subsLastServer = "";
    int subsLastTime;
    String subsLastUser = "";
    int subsMaxRetries;
    int subsNotifies;
    int subsRefreshes;
    int subsRejects;
    int subsRetries;
    int subsSuccess;
    int subsTimeouts;
    static boolean suportdseventthread;
    String supportList = "";
    static boolean swingUi = true;
    int syncVoiceRec;
    int systemBeepType;
    static int systemExit;
    static boolean systemOut;
    static String systemUsername = "";
    int tcpNoDelay;
    String techPrefix = "";
    static boolean testingNoGui;
    static int textMessaging;
    long threadId;
    long timer;
    long timer2;
    long timer3;
    int timerDelay;
    String tlsContext = "";
    int tlsFailScore;
    int tlsPolicy;
    String tlsProtocol = "";
    int tlsVerify;
    String tlsVersion = "";
    int tonePlayerMode;
    int traceLevel;
    int trafficClass;
    int transferDelay;
    boolean transferEnabled;
    int transferType;
    int transferWithReplace;
    int translateMode;
    /**
     * 0 UDP, 1 TCP, 2 TLS, 3 to 5 the tunnel transports (transportName).
     */
    static int transport;
    int transportDefault;
    int transportSetting;
    static int transportType;
    /**
     * Made by loadTrustedCerts or given by the application; prepareHttps installs it for the whole
     * JVM.
     */
    javax.net.ssl.SSLContext trustContext;
    String tunnelHost = "";
    static int tunnelMode;
    static String tunnelServerAddress = "";
    static boolean txtTrace;
    int udpConnect;
    int udpReadTimeout;
    int unbindBeforeReregister;
    int unholdOnTransfer;
    boolean unlockPhone;
    int unregExtAccounts;
    static int uploadCounter;
    int uploadMode;
    String uploadQueue = "";
    int uploadRetry;
    static int upnpMode;
    static int upnpNat;
    String upperProxy = "";
    String upperServer = "";
    String upperServerDomain = "";
    static String upperServerFilter = "";
    String upperServerIp = "";
    static int upperServerMode;
    int upperServerTransport;
    int useAmrNb;
    boolean useAudioDevicePlayback;
    boolean useAudioDeviceRecord;
    int useAvc;
    static int useCommDevice;
    static boolean useEncryption;
    int useFfmpeg;
    int useG722;
    int useG7221;
    int useG7221Uwb;
    int useG729;
    int useGsm;
    int useH261;
    int useH263;
    int useH264;
    int useH265;
    int useHttpProxy;
    int useIlbc;
    int useLastRecvFrameCount;
    int useLoggerThread;
    boolean useLongDelay;
    int useMpeg1;
    int useMpeg2;
    int useMpeg4;
    int useNativeAudio;
    int useNativeAudioTurnedOffAt;
    int useOpus;
    int useOpus16;
    int useOpusSwb;
    int useOpusUwb;
    int useOpusWb;
    int usePcma;
    int usePcmu;
    boolean useProxy;
    static String userAgent = "";
    String userDirectory = "";
    int userDirType;
    int useRoutingApi;
    int useRport;
    int userRejectDiscCode;
    int useServerDomainForRefer;
    int useSpeex;
    int useSpeexUwb;
    int useSpeexWb;
    boolean useStagefright;
    static int useStun;
    int useTheora;
    static int useTunneling;
    int useVp8;
    int useVp9;
    boolean useWebPorts;
    int useX264;
    int vad;
    int vadByLine;
    int vadStat;
    long vadStatInterval;
    /** The vendor's own domain: this build has none, so a reserved name no server matches. */
    String vendorDomain = "quarivia.invalid";
    boolean verboseLogging;
    int vibrate;
    int vibrateOnCall;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    int videoAlwaysOnTop;
    int videoAutoAccept;
    int videoAutoSend;
    int videoAutoSendOnRec;
    int videoBitrate;
    int videoBorder;
    int videoCaching;
    static String videoCodec = "";
    String videoCodecParams = "";
    int videoCodecUse;
    String videoDevice = "";
    int videoDownload;
    String videoDownloadLin = "";
    int videoDownloadMode;
    String videoDownloadOsx = "";
    String videoDownloadWin = "";
    int videoExitMethod;
    String videoExitUrl = "";
    String videoExtraParams = "";
    String videoFakeInput = "";
    String videoFfConfig = "";
    int videoFps;
    int videoHeight;
    int videoHoldOnStop;
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    String videoIp = "";
    int videoJitter;
    int videoKeyframes;
    int videoLaunchType;
    int videoLeft;
    String videoLevel = "";
    int videoLiveCache;
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    String videoMrl = "";
    String videoMuxer = "";
    int videoNetworkCache;
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    int videoPayloadRewrite;
    int videoPayloadRewriteRtp;
    String videoPixelFmt = "";
    int videoPlatform;
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    int videoPlayerLaunchMode;
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    String videoPlayerPath = "";
    int videoPlayerPort;
    int videoPort;
    int videoPortFfmpegSendTo;
    int videoPortFfplayListen;
    int videoPreview;
    int videoPreviewAlwaysOnTop;
    int videoPreviewHeight;
    int videoPreviewLeft;
    int videoPreviewTop;
    int videoPreviewWidth;
    String videoProfile = "";
    int videoQuality;
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    int videoRecorderLaunchMode;
    String videoRecorderPath = "";
    String videoRecordParams = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    int videoRecPort;
    int videoRelay;
    int videoRelayOpenNat;
    int videoRtpRewrite;
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    int videoScreenPort;
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    int videoSendSdp;
    int videoSeparateJvm;
    int videoStartPlay;
    int videoStopOnStop;
    int videoSuppressLocalRtp;
    int videoTestMode;
    int videoTestPlay;
    String videoTitleLocalDirect = "";
    String videoTitleLocalStream = "";
    String videoTitleRemote = "";
    int videoTop;
    String videoVenc = "";
    int videoVHeight;
    int videoVWidth;
    int videoWidth;
    int voicemail;
    int voicemailFailed;
    static String voicemailNumber = "";
    int voiceRecFilename;
    String voiceRecFilenamePrefix = "";
    int voiceRecFormat;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    int voiceRecording;
    int voiceRecordingBuff;
    int voiceRecordingUploadSec;
    static int voiceRecordLicense;
    int volumeControlMode = 1;
    int volumeIcons;
    int vp8Payload;
    int vp9Payload;
    int waitForClose;
    int waitForMediaEnch;
    int waitForStun;
    int waitForTransferNotify;
    long waitForUnregister;
    boolean wakeRequested;
    static int waveHeaderLen;
    int webFallback;
    static String webrtcServerAddress = "";
    String webUrl = "";
    String whitelist = "";
    boolean wideRandomPort;
    List<JFrame> windows = new ArrayList<>();
    String workDir = "";
    int wpApiCache;
    int wpApiConnectPort;
    String wpApiConnectToAddress = "";
    static int wpApiForceTls;
    String wpApiListenIp = "";
    int wpApiListenPort;
    int wpApiListenPortTls;
    int wpApiUdpListenPort;
    static String wphoneAppUrl = "";
    String wpNotificationPrefix = "";
    int wrongPubRegDetected;
    static boolean wsTrace;
    static int wsTransport;
    static int wsTransportDefault;
    int x264Current;
    static int xdidChange;
}
