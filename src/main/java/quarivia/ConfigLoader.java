/*
 * Brings a phone instance from construction to running state by collecting configuration and
 * copying it into shared settings, static PhoneCore fields and window widgets. onInit drives a
 * fixed chain of private steps, each in its own try block, so one failure is logged and the rest
 * still run. The first step gathers raw parameters from command line text, up to two config files
 * and the document URL query. The following steps look up named keys, and most reads pass the
 * current field as the default, so a later key of the same meaning wins. Several steps derive
 * values from ones set earlier, such as server and transport, codec levels from CPU power and
 * network score, and widget visibility from modes, so the order of calls matters. The chain ends
 * by starting a Swing timer, marking settings ready and counting the instances that share the
 * classloader.
 */
package quarivia;
import java.awt.Color;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Phone initialization and config loading.
 */
public class ConfigLoader {

    /**
     * Window object whose fields, widgets and callbacks the steps read and write. Most steps use
     * it without a null check; only applyServerAndAccount returns when it is null.
     */
    QuariVia phone = null;
    /**
     * Settings holder shared by all steps. It may start null: initSettings then builds one, stores
     * it on phone.common as well and initializes it, so every later step and the window see the
     * same instance.
     */
    PhoneCore settings = null;
    /**
     * Becomes true the first time onInit reaches its final block, so PhoneCore.instanceCount is
     * raised at most once per loader object even if that block runs again.
     */
    boolean initDone = false;
    boolean configLoaded = false; // guards against running onInit more than once

    /**
     * Stores the two references only; nothing is read or shown until onInit is called. A null
     * settings argument is accepted because initSettings replaces it.
     */
    public ConfigLoader(QuariVia phone, PhoneCore settings) {
        this.phone = phone;
        this.settings = settings;
    }

    /**
     * Runs the setup steps in a fixed sequence: raw parameter collection first, then the steps
     * that interpret named keys, then window styling and the main timer. Each step has its own try
     * block with a distinct log tag, so an exception in one is logged at level 5 and the next step
     * still runs on whatever state was reached.
     */
    public void onInit() {
        try {
            // configLoaded is set before any real work, so a second call returns at once even when
            // the first run failed part way.
            if (configLoaded) return;
            configLoaded = true;
            // ready stays false during loading and is set back to true in the final block, after
            // every step has had its turn.
            if (settings != null)
                settings.ready = false;
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn000", e);
        }
        // A main thread left over from an earlier run is only reported, not stopped; init
        // continues either way.
        if (phone != null && phone.mainthread != null)
            phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");

        try {
            initSettings();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn1", e);
        }
        try {
            applyConfiguration();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn2", e);
        }
        try {
            loadConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn3", e);
        }
        try {
            // applyServerAndAccount runs after loadConfig because it uses the transport and
            // register values read there. It fills the server and username fields that applyConfig
            // then tests when deciding on tunneling.
            applyServerAndAccount();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn4", e);
        }
        try {
            applyConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn5", e);
        }
        try {
            // applyMediaAndStyle reads the codec and audio processing levels that loadConfig set
            // and trims them by CPU power, network score and library load state.
            applyMediaAndStyle();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn6", e);
        }
        try {
            // applySettings comes last because it builds the visible layout from the compact flag,
            // register mode and feature levels set earlier, and then starts the main timer.
            applySettings();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn7", e);
        }
        try {
            // The raw command line text is cleared once all steps have run; by now initSettings
            // has already consumed it line by line.
            QuariVia.commandline = "";
            settings.ready = true;
            // The most recently initialized instance becomes the one PhoneCore.activeInstance
            // points at.
            PhoneCore.activeInstance = settings;
            // count the instances sharing this classloader, once per instance
            if (!initDone) {
                initDone = true;
                PhoneCore.instanceCount++;
                // More than one instance sharing the static PhoneCore fields gets a level 2 log
                // entry; a single instance is logged only at debug level 5. Example: the second
                // loader raises the count to 2 and takes the level 2 path.
                if (PhoneCore.instanceCount > 1) {
                    if (settings.debugLevel >= 2)
                        settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                } else {
                    if (settings.debugLevel >= 5)
                        settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                }
            }

        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn888", e);
        }
    }

    /**
     * Prepares the common settings object and reads the configuration
     * from the command line, the config files and the document URL.
     * This is a block of init routine from onInit method
     * @see #onInit
     */
    private void initSettings() {
        // modulestatus from 5 to 9 means init already finished, so this step returns without
        // touching anything. Values below 1, or 10 and above, are set to 1 to mark init as
        // started; 1 to 4 are kept. Example: 0 becomes 1, 3 stays 3, 7 returns, 12 becomes 1.
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.intToStr(phone.modulestatus));
            return;
        }
        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }
        try {
            // A new settings object is linked to phone.common before init(phone) runs, so code
            // reached from init already finds it on the window. A failure is logged through the
            // static logger because the instance may not be usable.
            if (settings == null) {
                settings = new PhoneCore();
                phone.common = settings;
                settings.init(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable e) {
            PhoneCore.logError("ERROR: err424",e);
        }
        settings.setContextName("wmain");
        phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The platform default locale is captured only once, before it may be replaced below,
            // so later runs still see the original value.
            if (phone.deflocale == null)
                phone.deflocale = Locale.getDefault();
            // Standalone runs switch the JVM default locale to English, which affects every
            // default-locale string operation in the process. Service mode, embedded use and
            // keepDefaultLocale keep the platform locale.
            if (! PhoneCore.serviceMode && !PhoneCore.embedded && !PhoneCore.keepDefaultLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.setlocaledef", e);
        }
        try {
            // A new array of six counters; all of them are 0 after this block.
            phone.blinkiglines = new int[6];
            for (int iig = 1; iig <= 4; iig++) phone.blinkiglines[iig] = 0;
        } catch (Throwable e) {

        }

        try {
            // The command line text holds one name=value pair per CRLF-separated line. This early
            // pass acts only on reset, log level and exception handling; the general parameters
            // are applied later, after both config files. Each search includes the leading CRLF,
            // so it matches only a key that follows a CRLF.
            if (QuariVia.commandline.length() > 0) {
                // The encoded command line is compared with the copy saved by the previous run. A
                // different one resets saved settings with reason 19 before the new copy is
                // stored. On a first run nothing is saved yet, so no reset happens.
                String oldcmd = settings.loadValue("oldcommandline", "");
                if (oldcmd.length() > 0) {
                    if (!oldcmd.equalsIgnoreCase(settings.encodeValue(QuariVia.commandline))) {
                        // something changed
                        settings.resetSettings(true, true, 19);
                    }
                }
                settings.storeValue("oldcommandline", settings.encodeValue(QuariVia.commandline));
                // loglevel is applied at once so the rest of init logs at the requested level;
                // parseIntOr keeps the current level when the text is not a number.
                if (QuariVia.commandline.indexOf("\r\nloglevel=")>=0) {
                    settings.logLevel = PhoneCore.parseIntOr(
                            settings.between(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(),
                            settings.logLevel);
                    settings.applyLogLevel();
                }
                // handleexceptions is taken early in the same way and keeps the current value on
                // unparsable input.
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=")>=0) {
                    PhoneCore.handleExceptions = PhoneCore.parseIntOr(
                            settings.between(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(),
                            PhoneCore.handleExceptions);
                }
                // resetsettings=true must fill a whole line between CRLFs. It resets saved
                // settings with reason 18 and empties all four setting maps, then copies the
                // preliminary config into the session map so those values survive the wipe.
                if (QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n")>=0) {
                    settings.resetSettings(true, true, 18);
                    if (settings.storedSettings != null)
                        settings.storedSettings.clear();
                    if (settings.cachedSettings != null)
                        settings.cachedSettings.clear();
                    if (settings.sessionSettings != null)
                        settings.sessionSettings.clear();
                    if (settings.runtimeSettings != null)
                        settings.runtimeSettings.clear();
                    // move preliminary config to session
                    if (settings.preliminaryConfig != null && settings.preliminaryConfig.size() > 0) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        if (settings.sessionSettings == null)
                            settings.sessionSettings = new Hashtable<>();
                        // A preliminary entry is copied only when its key has at least one
                        // character and its value is non-empty.
                        for (Map.Entry e : (Set<Map.Entry>) settings.preliminaryConfig.entrySet()) {
                            String key = (String) e.getKey();
                            String val = (String) e.getValue();
                            if (key != null && key.length() >= 1 && val.length() >= 1)
                                settings.sessionSettings.put(key,val);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            settings.logException(5, "phone preparse command line", e);
        }
        // read the config files
        try {
            // Primary file search order: the bare name, then workDir, configDir, codeBaseDir when
            // it differs from configDir, and jarDir when it differs from codeBaseDir. When none
            // exists and the configured name is not wpcfg.ini, the same chain is tried for
            // wpcfg.ini. The first existing path wins; if nothing is found, pf stays empty and no
            // file is read.
            String pf = "";
            //first try search for the file in current directory
            if (settings.fileExists(PhoneCore.configFileName)) {
                pf = PhoneCore.configFileName;
            } else {
                if (settings.fileExists(settings.workDir + PhoneCore.configFileName))
                    pf = settings.workDir + PhoneCore.configFileName;
                else {
                    if (settings.configDir.length() > 0 && settings.fileExists(settings.configDir + PhoneCore.configFileName)) {
                        pf = settings.configDir + PhoneCore.configFileName;
                    } else if (settings.codeBaseDir.length() > 0 && (!settings.configDir.equals(settings.codeBaseDir)) && settings.fileExists(settings.codeBaseDir + PhoneCore.configFileName)) {
                        pf = settings.codeBaseDir + PhoneCore.configFileName;
                    } else if (settings.jarDir.length() > 0 && (!settings.jarDir.equals(settings.codeBaseDir)) && settings.fileExists(settings.jarDir + PhoneCore.configFileName)) {
                        pf = settings.jarDir + PhoneCore.configFileName;
                    } else {
                        if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                            if (settings.fileExists("wpcfg.ini")) {
                                pf = "wpcfg.ini";
                            } else {
                                if (settings.fileExists(settings.workDir + "wpcfg.ini"))
                                    pf = settings.workDir + "wpcfg.ini";
                                else {
                                    if (settings.configDir.length() > 0 && settings.fileExists(settings.configDir + "wpcfg.ini")) {
                                        pf = settings.configDir + "wpcfg.ini";
                                    } else if (settings.codeBaseDir.length() > 0 && (!settings.configDir.equals(settings.codeBaseDir)) && settings.fileExists(settings.codeBaseDir + "wpcfg.ini")) {
                                        pf = settings.codeBaseDir + "wpcfg.ini";
                                    } else if (settings.jarDir.length() > 0 && (!settings.jarDir.equals(settings.codeBaseDir)) && settings.fileExists(settings.jarDir + "wpcfg.ini")) {
                                        pf = settings.jarDir + "wpcfg.ini";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (pf.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + pf);
                // parseConfig with mode 1 parses the file and returns a server-details summary,
                // which is compared case-insensitively with the summary saved by the previous run.
                String pc = settings.readFile(pf);
                String olddetails = settings.loadValue("oldserverdetails", "");
                String serverdetails = settings.parseConfig(pc, 1);
                // A changed summary resets settings with reason 19 and parses the same text again
                // with mode 1011. Example: saved summary A, new summary B and no command line give
                // a reset and then a reparse. With nothing saved yet, or with a command line
                // present, only the new summary is stored.
                if (serverdetails.length() > 0 && olddetails.length() > 0 && (!serverdetails.equalsIgnoreCase(olddetails))) {
                    if (QuariVia.commandline.length() < 1) { // reset only if commandline config not detected
                        settings.resetSettings(true, true, 19);
                        settings.parseConfig(pc, 1011);
                    }
                 }
                // The summary is saved for the next run only when it is non-empty, so a file
                // without server details keeps the old comparison value.
                if (serverdetails.length() > 0)
                    settings.storeValue("oldserverdetails", serverdetails);
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.fileparams", e);
        }
        try {
            // The secondary file search is shorter than the primary one: bare name, workDir,
            // codeBaseDir, then jarDir when it differs from codeBaseDir. There is no configDir
            // step and no wpcfg.ini fallback.
            String pf = "";
            if (settings.fileExists(PhoneCore.secondaryConfigFileName)) {
                pf = PhoneCore.secondaryConfigFileName;
            } else {
                if (settings.fileExists(settings.workDir + PhoneCore.secondaryConfigFileName))
                    pf = settings.workDir + PhoneCore.secondaryConfigFileName;
                else {
                    if (settings.codeBaseDir.length() > 0 && settings.fileExists(settings.codeBaseDir + PhoneCore.secondaryConfigFileName)) {
                        pf = settings.codeBaseDir + PhoneCore.secondaryConfigFileName;
                    } else if (settings.jarDir.length() > 0 && (!settings.jarDir.equals(settings.codeBaseDir)) && settings.fileExists(settings.jarDir + PhoneCore.secondaryConfigFileName)) {
                        pf = settings.jarDir + PhoneCore.secondaryConfigFileName;
                    } else {
                        if (settings.fileExists(PhoneCore.secondaryConfigFileName))
                            pf = PhoneCore.secondaryConfigFileName;
                    }
                }
            }
            if (pf.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + pf);
                String pc = settings.readFile(pf);
                String olddetails = settings.loadValue("oldserverdetails", "");
                // Same change check as for the primary file, with parse modes 111 and 1012. It
                // shares the oldserverdetails slot, so a secondary file with details compares
                // against whatever the primary file just stored.
                String serverdetails = settings.parseConfig(pc, 111);
                if (serverdetails.length() > 0 && olddetails.length() > 0 && (!serverdetails.equalsIgnoreCase(olddetails))) {
                    if (QuariVia.commandline.length() < 1) { // reset only if commandline config not detected
                        settings.resetSettings(true, true, 19);
                        settings.parseConfig(pc, 1012);
                    }
                }
                if (serverdetails.length() > 0)
                    settings.storeValue("oldserverdetails", serverdetails);
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.fileparams", e);
        }
        // post-read cmdline parameters
        try {
            // This loop consumes QuariVia.commandline line by line, so it must stay after the
            // config-file checks that test its length. Parameters from it are applied after both
            // files. Processing stops after 2000 lines.
            if (QuariVia.commandline.length() > 0) {
                // At most 2000 lines are read. Any text beyond that stays in QuariVia.commandline
                // until onInit clears it.
                String pname = "", pv="";
                if (settings.debugLevel >= 5) settings.log(5, "EVENT,read commandline parameters");
                for(int ii=0; ii < 2000; ii++) {
                    if (QuariVia.commandline.length() < 1) break;
                    // Each pass takes the first line off the shared static text, so a later reader
                    // of QuariVia.commandline sees only what is left.
                    String cl = settings.before(QuariVia.commandline, "\r\n", false); // first element
                    QuariVia.commandline = settings.after(QuariVia.commandline, "\r\n", false); // rest elements
                    // Lines under three characters cannot hold a name, a separator and a value, so
                    // they are skipped; a=1 is the shortest line that passes.
                    if (cl.length()<3) continue;
                    // Both parts are reset for every line, so a line without '=' or ':' leaves
                    // them empty and the check below skips it.
                    pname = "";
                    pv = "";
                    // '=' takes precedence over ':' as the separator. A separator at position 0 is
                    // not accepted because the name would be empty. Example: server=host:5060
                    // splits on '=' into server and host:5060.
                    if (cl.indexOf('=')>0) {
                        pname = settings.before(cl, "=", false);
                        pv = settings.after(cl, "=", false);
                    } else if (cl.indexOf(':')>0) {
                        pname = settings.before(cl, ":", false);
                        pv = settings.after(cl, ":", false);
                    }
                    pname = pname.trim();
                    pv = pv.trim();
                    // Names starting with '#', '/' or '-' are dropped as comments, as are lines
                    // whose name or value is empty after trimming.
                    if (pname.length() >= 1 && pv.length() >= 1 &&
                            pname.charAt(0)!='#' && pname.charAt(0)!='/' && pname.charAt(0)!='-') {
                        // A value set earlier through the API wins over the command line. The
                        // command line value is then only logged, and only at log levels above 5.
                        String apivalue = settings.getApiParameter(pname);
                        if (apivalue.length()>0) {
                            if (settings.logLevel>5)
                                phone.PutToDebugLog(6,"EVENT,keep parameter for "+pname+" set by API ("
                                    +apivalue+") instead of cmdline ("+pv+")");
                        } else {
                            // Quotes come off only when both ends hold one and the text is longer
                            // than one character, so a lone quote stays as it is. Example: "my
                            // server" in quotes becomes my server.
                            if (pv.length()>1) if (pv.charAt(0)=='\"' && pv.charAt(pv.length()-1)=='\"')
                                pv = pv.substring(1, pv.length()-1).trim(); // strip string quotes if quoted
                            if (pname.length()>1) if (pname.charAt(0)=='\"' && pname.charAt(pname.length()-1)=='\"')
                                pname = pname.substring(1, pname.length()-1).trim(); // also if param name is quoted remove quotes
                            // resolveValue may rewrite the raw text first, and three literal
                            // results are handled specially. DEF takes the value from
                            // settings.defaults and skips the line when there is no default, NULL
                            // applies an empty string, and undefined skips the line. The length
                            // tests only shortcut the equals calls.
                            String value = settings.resolveValue(pv);
                            boolean fromdef = false;
                            if (value.length() == 3 && value.equals("DEF")) {
                                value = settings.lookupDefault(settings.defaults, pname);
                                if (value == null) {
                                    continue;
                                }
                                fromdef = true;
                            } else if (value.length() == 4 && value.equals("NULL")) {
                                value = "";
                                fromdef = true;
                            } else if (value.length() == 9 && value.equals("undefined")) {
                                continue;
                            }
                            // The pair is remembered before applyParameter runs with source code
                            // 777. configFound turns true as soon as one parameter is accepted,
                            // and fromdef tells applyParameter that the value came from DEF or
                            // NULL.
                            settings.rememberParameter(pname, value);
                            if (settings.applyParameter(pname, value, false, 777, fromdef)) {
                                settings.configFound = true; // config found
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.commandlineparams", e);
        }
        // Document URL parameters are read here unless PhoneCore.deferDocParams postpones them.
        // The URL comes from settings, or from the window document base when settings has none,
        // and only the text after the first '?' is passed on. Example: a URL ending in ?a=1&b=2
        // hands a=1&b=2 to parseDOCParams.
        if (!PhoneCore.deferDocParams) {
            try {
                // read doc params
                URL gurl = settings.getDocumentUrl();
                if (gurl == null) {
                    try {
                        gurl = phone.getDocumentBase();
                    } catch (Throwable eg) { }
                }
                if (gurl != null) {
                    String ourl = gurl.toString();
                    if (ourl != null && ourl.indexOf("?") > -1) {
                        settings.log(5, "EVENT,read doc parameters");
                        ourl = ourl.substring(ourl.indexOf("?") + 1);
                        phone.parseDOCParams(ourl);
                    }
                }
            } catch (Throwable e) {
                // In quiet or embedded mode a failure to read the document URL is not logged.
                if (! PhoneCore.quietMode && ! PhoneCore.embedded)
                    settings.logException(5, "phone.loadurlparams", e);
            }
        }
        // settingsLoaded is set even when some blocks above failed, because each failure was
        // caught and logged.
        settings.settingsLoaded = true;
    }



// Applies the loaded configuration settings to the phone during initialization.


    private void applyConfiguration() {
            // Exception handling and system-settings flags are read first. changesystemsettings 0
            // calls disableSystemSettingsChanges, and a negative handleexceptions becomes 1.
            settings.handleExceptions = settings.getInt("handleexceptions", settings.handleExceptions);
            settings.changeSystemSettings = settings.getInt("changesystemsettings", settings.changeSystemSettings);
            if (settings.changeSystemSettings == 0)
                    settings.disableSystemSettingsChanges();
            if (settings.handleExceptions < 0)
                    settings.handleExceptions = 1;

            settings.singleInstance = settings.getBoolParam("singleinstance", settings.singleInstance);

            settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
            // reset starts from the resetsettings key. A changed configversion forces it when the
            // new version is positive, and the new version is saved as prevconfigversion so the
            // reset happens only once. Example: prev 3 and current 4 give a reset and save 4;
            // current 0 saves 0 without a reset. Reason 20 is applied only when autocfgsave is
            // above 0.
            boolean reset = settings.parseBool(settings.getString("resetsettings", ""), false);
            settings.configVersion = settings.getInt("configversion", settings.configVersion);
            settings.prevConfigVersion = settings.getInt("prevconfigversion", settings.prevConfigVersion);
            if (settings.prevConfigVersion != settings.configVersion) {
                    if (settings.configVersion > 0)
                            reset = true;
                    settings.saveInt("prevconfigversion", settings.configVersion);
            }
            if (reset) {
                    if ((settings.autoCfgSave > 0)) {
                            settings.resetSettings(true, true, 20);
                    }
            }

            // config location
            String fname = settings.normalizePath(settings.getString("configfilename", ""));
            // A configfilename value replaces the stored name. The extended name is derived from
            // it unless configfilenameex is given.
            if (fname.length() > 0) {
                    settings.configFileName = fname;
                    settings.configFileNameEx = settings.normalizePath(settings.getString("configfilenameex", settings.extendedConfigFileName(fname)));
            }
            // Passphrase
            settings.passPhrase = settings.getString("passPhrase", settings.passPhrase);
            // userdirectory is expanded and normalized, and a non-empty result also becomes the
            // current directory. storagedir and logpath are treated the same way and are created
            // on disk when set.
            String tfname = settings.normalizePath(settings.expandPath(settings.getString("userdirectory",
                            settings.userDirectory)));
            if (tfname.length() > 0) {
                    settings.userDirectory = tfname;
                    settings.currentDirectory = settings.userDirectory;
            }
            settings.shortUserDirectory = settings.normalizePath(settings.expandPath(settings.getString("shortuserdirectory",
                            settings.shortUserDirectory)));
            settings.storageDir = settings.normalizePath(settings.expandPath(settings.getString("storagedir",
                            settings.storageDir)));
            if (settings.storageDir.length() > 0)
                    settings.ensureDirectory(settings.storageDir);
            settings.logPath = settings.normalizePath(settings.expandPath(settings.getString("logpath",
                            settings.logPath)));
            if (settings.logPath.length() > 0)
                    settings.ensureDirectory(settings.logPath);

            try {
                    // canopenlogview is read first and logview second, so logview wins when both
                    // are set.
                    settings.logView = settings.getInt("canopenlogview",
                                    settings.logView);
                    settings.logView = settings
                                    .getInt("logview", settings.logView);
                    settings.maxLogLevel = settings.getInt("maxloglevel",
                                    settings.maxLogLevel);
                    settings.minLogLevel = settings.getInt("minloglevel",
                                    settings.minLogLevel);
                    settings.logLevel = settings.getInt("loglevel",
                                    settings.logLevel);
                    settings.useLoggerThread = settings.getInt("useloggerthread",
                                    settings.useLoggerThread);
                    settings.logPolling = settings.getInt("logpolling",
                                    settings.logPolling);

                    // This is the PhoneCore applySettings, not the step of this class. It runs
                    // once the log values above are known and runs again later in this step.
                    settings.applySettings();
                    settings.extClockDiff = settings.getLongParam("extclockdiff",
                                    settings.extClockDiff);

                    settings.fromExe = settings.getBoolParam("fromexe",
                                    settings.fromExe);
                    // The platform key, lowercased with the settings locale, first clears all
                    // platform flags. web sets isWeb. desktop, windesktop and the service and sdk
                    // names set isDesktop. winservice, the four lin/mac service names and winsdk
                    // set isService; the lin/mac names also set isLinMacService and winsdk also
                    // sets isSdk. An unknown name only clears the flags.
                    String platform = settings.getString("platform", "").toLowerCase(settings.defaultLocale).trim();
                    if (platform.length() > 0) {
                            settings.resetPlatformFlags();
                            settings.platform = platform;
                            if (platform.equals("web")) {
                                    settings.isWeb = true;
                                    settings.isDesktop = false;
                            } else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice") || platform.equals("winsdk") || platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {
                                    settings.isWeb = false;
                                    settings.isDesktop = true;
                            } 
                            if (platform.equals("winservice"))
                                    settings.isService = true;
                            if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {
                                    settings.isService = true;
                                    settings.isLinMacService = true;
                            }
                            if (platform.equals("winsdk")) {
                                    settings.isService = true;
                                    settings.isSdk = true;
                            }
                    }

                    // choose the API ports for the platform
                    if (settings.isLinMacService) {
                            // Only the first matching branch runs. A lin/mac service always uses
                            // setServicePorts. Otherwise useWebPorts gives listen 0, server 19422
                            // and connect 19421, and sdk gives 18622, 18622 and 18621 with
                            // guiLevel 0.
                            settings.isService = true;
                            settings.setServicePorts();
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + settings.intToStr(settings.apiConnectPort));
                    } else if (settings.useWebPorts) {
                            settings.apiListenPort = 0;
                            settings.apiServerPort = 19422;
                            settings.apiConnectPort = 19421;
                            if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {
                                    settings.isService = true;
                                    settings.isLinMacService = true;
                                    settings.setServicePorts();
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + settings.intToStr(settings.apiConnectPort));
                            } else {
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + settings.intToStr(settings.apiConnectPort));
                            }
                    } else if (settings.isSdk) {
                            settings.apiListenPort = 18622;
                            settings.apiServerPort = 18622;
                            settings.apiConnectPort = 18621;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + settings.intToStr(settings.apiConnectPort));
                            settings.guiLevel = 0;
                    } else if (settings.isService) {
                            // Example: platform winservice with useWebPorts off sets only
                            // isService, so this branch gives listen 18522, server 18522 and
                            // connect 18521 and logs the nbb tag.
                            settings.apiListenPort = 18522;
                            settings.apiServerPort = 18522;
                            settings.apiConnectPort = 18521;
                            if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {
                                    settings.isLinMacService = true;
                                    settings.setServicePorts();
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + settings.intToStr(settings.apiConnectPort));
                            } else {
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + settings.intToStr(settings.apiConnectPort));
                            }
                    } else if (settings.isDesktop
                                    && (settings.apiListenPort == 19422
                                    || settings.apiServerPort == 0
                                    || settings.apiServerPort == 19422)) {
                            // A desktop whose ports still hold web values, or whose server port is
                            // 0, moves to 18422, 18422 and 18421. The next branch does the reverse
                            // for a web platform still on listen port 18422 and gives 19422, 0 and
                            // 19421.
                            settings.apiListenPort = 18422;
                            settings.apiServerPort = 18422;
                            settings.apiConnectPort = 18421;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + settings.intToStr(settings.apiConnectPort));
                    } else if (settings.isWeb && settings.apiListenPort == 18422) {
                            settings.apiListenPort = 19422;
                            settings.apiServerPort = 0;
                            settings.apiConnectPort = 19421;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + settings.intToStr(settings.apiConnectPort));
                    }

                    settings.encV2ProxyMode = settings
                                    .getInt("encv2_proxymode", settings.encV2ProxyMode);
                    settings.encV2TMode = settings.getInt(
                                    "encv2_tmode", settings.encV2TMode);

                    // Log levels above 9 also turn on the JVM TLS and HTTP connection debug
                    // properties; levels above 7 set verbose logging.
                    if (settings.logLevel > 9) {
                            settings.setSystemProperty("javax.net.debug", "all");
                            settings.setSystemProperty(
                                            "sun.net.www.protocol.http.HttpURLConnection.level",
                                            "ALL");
                    }
                    if (settings.logLevel > 7) {
                            settings.verboseLogging = true;
                    }
                    // File logging follows the log level: below 2 it is switched off, above 4 it
                    // is switched on, and levels 2 to 4 keep the current value. The canlogtofile
                    // key read afterwards overrides all of this.
                    if (settings.logLevel < 2) {
                            if (settings.canLogToFile > 0)
                                    settings.canLogToFile = 0;
                    } else if (settings.logLevel > 4) {
                            if (settings.canLogToFile < 1)
                                    settings.canLogToFile = 1;
                    }

                    // generatedhkeys is parsed from its text form, with 0 as the fallback.
                    phone.generatedhkeys = settings.toInt(
                                    settings.getString("generatedhkeys", ""), 0);

                    settings.canLogToFile = settings.getInt("canlogtofile",
                                    settings.canLogToFile);

                    // A log window is created when logview is above 2, or when it is exactly 2
                    // with log and trace levels above 2 on a plain desktop (not embedded, web,
                    // sdk, library or service). Example: logview 3 on a web platform still opens
                    // the window. Otherwise a non-negative logview only decides whether the log
                    // button is visible, and a negative one hides it.
                    if ((settings.logView > 1)
                                    && (settings.logView > 2 || ((settings.logLevel > 2) && (settings.traceLevel > 2) && 
                                                    !settings.isEmbedded && !settings.isWeb && !settings.isSdk && !settings.isLibrary && !settings.isService))) {
                            phone.jButton16.setVisible(true);
                            phone.logframe = new LogWindow(settings);
                            phone.logframe.setTitle(settings
                                            .translate("Logs"));
                            phone.logframe.setSize(640, 480);
                            settings
                                            .addWindow(phone.logframe);
                    } else if (settings.logView >= 0) {
                            if ((settings.logView > 1)
                                            || ((settings.logLevel > 2) && (settings.traceLevel > 2)
                                                            && (settings.isEmbedded == false) && settings.isWeb == false && settings.isSdk == false && settings.isLibrary == false && settings.isService == false)) {
                                    phone.jButton16.setVisible(true);
                            } else {
                                    phone.jButton16.setVisible(false);
                            }
                    } else {
                            phone.jButton16.setVisible(false);
                    }

                    // The environment is logged after the log level and the log window are
                    // settled.
                    phone.LogEnvironment();
            } catch (Throwable ex) {
                    settings.logException(1,
                                    "phone.wp.logframe", ex);
            }
            try {
                    // locale is applied before language. When neither yields a language id or
                    // code, languageId is set to -1.
                    settings.setLocale(
                                    settings.getString("locale", ""));
                    settings.setLanguage(
                                    settings.getString("language", ""));
                    if ((PhoneCore.languageId < 1)
                                    && (PhoneCore.languageCode.length() < 1))
                            PhoneCore.languageId = -1;
            } catch (Throwable ex) {
                    settings.logException(2, "phone.lang", ex);
            }

            try {
                    if (phone.mainthread != null)
                            phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            } catch (Throwable e) {
            }

            settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

            phone.PutToDebugLog(3, "EVENT," + settings.appName + " init (from  "
                            + settings.intToStr(phone.sipstackstartfrom) + " loglevel is "
                            + settings.intToStr(settings.logLevel) + ")");

            // Server address fallbacks: serveraddress_orig with the built-in default, then
            // serveraddress_user, then serveraddress. A non-empty result goes into the server
            // field with source code 1 and is announced through serverAddressChanged;
            // applyServerAndAccount decides the final value later.
            String serveraddr = settings.getString("serveraddress_orig", settings.defaultServerAddress);
            if (serveraddr.length() < 1) {
                    serveraddr = settings.getString("serveraddress_user", "");
            }
            if (serveraddr.length() < 1) {
                    serveraddr = settings.getString("serveraddress", "");
            }
            if (serveraddr.length() > 0) {
                    phone.SetFieldServer(serveraddr, true, 1);
                    settings.serverAddressChanged();
            }

            // upperserveraddress is read first and upperserver second, so upperserver wins. All
            // upper server values are lowercased and trimmed.
            settings.upperServer = settings.getString("upperserveraddress",
                            settings.upperServer).toLowerCase(settings.defaultLocale).trim();
            settings.upperServer = settings.getString("upperserver",
                            settings.upperServer).toLowerCase(settings.defaultLocale).trim();
            settings.upperServerDomain = settings.getString("upperserverdomain",
                            settings.upperServerDomain).toLowerCase(settings.defaultLocale).trim();
            settings.upperServerIp = settings.getString("upperserverip",
                            settings.upperServerIp).toLowerCase(settings.defaultLocale).trim();
            settings.upperProxy = settings.getString("upperproxy",
                            settings.upperProxy).toLowerCase(settings.defaultLocale).trim();
            settings.upperServerTransport = settings
                            .getInt("upperservertransport", settings.upperServerTransport);
            if ((settings.upperServer.length() < 1) && (settings.upperServerDomain.length() > 0)) {
                    settings.upperServer = settings.upperServerDomain;
            }
            if ((settings.upperServer.length() < 1) && (settings.upperServerIp.length() > 0)) {
                    settings.upperServer = settings.upperServerIp;
            }
            if ((settings.upperServerDomain.length() < 1) && (settings.upperServer.length() > 0)) {
                    settings.upperServerDomain = settings.upperServer;
            }
            if (settings.traceLevel >= 5) {
                    settings.log(5, "EVENT, upper server set0 to "
                                    + settings.upperServer + " / " + settings.upperServerDomain
                                    + " / " + settings.upperProxy);
            }

            // fawlocalip is read before favlocalip, so favlocalip wins when both are set.
            settings.favLocalIp = settings.getString("fawlocalip",
                            settings.favLocalIp).trim();
            settings.favLocalIp = settings.getString("favlocalip",
                            settings.favLocalIp).trim();

            settings.localSdpIp = settings.getString("localsdpip",
                            settings.localSdpIp);
            settings.localSdpPort = settings.getInt("localsdpport",
                            settings.localSdpPort);
            settings.localIp = settings.getString("localip", settings.localIp)
                            .trim();
            // The trimmed local IP is passed to setLocalIp even when it is empty.
            settings.setLocalIp(settings.localIp);

            settings
                            .bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
            settings
                            .bindIp = settings.getString("bindip", settings.bindIp);
            settings.handleSipAlg = settings
                            .getInt("handlesipalg", settings.handleSipAlg);

            // The JVM IPv4 and IPv6 preference properties seed hasIpv4, hasIpv6 and preferIpv; the
            // keys read next can still override them.
            if (settings.getSystemProperty("java.net.preferIPv4Stack")
                            .equalsIgnoreCase("true")) {
                    settings.hasIpv6 = false;
                    settings.hasIpv4 = true;
            }
            if (settings.getSystemProperty("java.net.preferIPv6Addresses")
                            .equalsIgnoreCase("true")) {
                    settings.hasIpv6 = true;
                    settings.preferIpv = 2;
            }

            settings.inetMode = settings.getInt("inet",
                            settings.inetMode);
            settings.hasIpv6 = settings.getBoolParam(
                            "enableipv6", settings.hasIpv6);
            settings.hasIpv6 = settings.getBoolParam(
                            "hasipv6", settings.hasIpv6);
            settings.hasIpv4 = settings.getBoolParam(
                            "hasipv4", settings.hasIpv4);
            settings.preferIpv = settings.getInt("preferipv",
                            settings.preferIpv);
            settings.listenOnIpv6 = settings.getBoolParam("listenonipv6",
                            settings.listenOnIpv6);
            settings.ipvDualStack = settings.getBoolParam("ipvdualstack",
                            settings.ipvDualStack);
            settings.cropIpv6ScopeId = settings.getBoolParam("cropipv6scopeid",
                            settings.cropIpv6ScopeId);

            // The IP check flags are cleared and ipCheckState is set to 2 before setupIpStack
            // receives the raw strings, where an empty string means the key was not given. The
            // server argument defaults to the current server field.
            settings.ipv6Checked = false;
            settings.ipv4Checked = false;
            settings.ipCheckState = 2;

            settings.setupIpStack(
                            settings.getString("inet", settings.inetModeToString(settings.inetMode)),
                            settings.getString("hasipv4", ""),
                            settings.getString("hasipv6", ""),
                            settings.getString("preferipv", ""),
                            settings.getString("listenonipv6", ""),
                            settings.getString("bindip", ""),
                            settings.getString("serveraddress", phone.GetFieldServer()),
                            settings.getString("proxyaddress", settings.proxyAddress));

            if (settings.traceLevel >= 5) {
                    settings.log(5, "EVENT,ipv inet: "
                                    + settings.inetModeToString(settings.inetMode) + ", ipv4: " + settings.boolToStr(settings.hasIpv4)
                                    + ", ipv6: " + settings.boolToStr(settings.ipv6Supported && settings.hasIpv6)
                                    + ", preferipv: " + settings.intToStr(settings.preferIpv)
                                    + ", listenipv6: " + settings.boolToStr(settings.listenOnIpv6)
                                    + ", cropscope: " + settings.boolToStr(settings.cropIpv6ScopeId)
                                    + ", bindip: " + settings.bindIp);
            }
            // ApiTask is constructed with code 9 and no reference is kept; skipStartupTask leaves
            // it out.
            if (!settings.skipStartupTask) {
                    new ApiTask(settings, 9);
            }

            settings.ftpAutoProvisioning = settings.getString(
                            "ftp_autoprovisioning", "").trim();
            settings.ftpAddr = settings.getString("ftp_addr",
                            settings.ftpAddr).trim();
            settings.httpAddr = settings.getString("http_addr",
                            settings.httpAddr).trim();
            settings.ftpContacts = settings.getString("ftp_contacts",
                            settings.ftpContacts).trim();
            settings.fAutoProvisioning = settings.getInt(
                            "fautoprovisioning", settings.fAutoProvisioning);
            settings.loadContacts = settings
                            .getInt("loadcontacts", settings.loadContacts);
            // fAutoProvisioning becomes 3 when it is above 3, above 1 with an ftp_addr, or above 0
            // with an ftp_autoprovisioning value; otherwise it becomes 0. Example: 2 with an
            // ftp_addr gives 3, while 2 with both addresses empty gives 0.
            if (!((settings.fAutoProvisioning > 3)
                            || ((settings.fAutoProvisioning > 1) && (settings.ftpAddr.length() > 0)) || ((settings.fAutoProvisioning > 0) && (settings.ftpAutoProvisioning.length() > 0)))) {
                    settings.fAutoProvisioning = 0;
            } else {
                    settings.fAutoProvisioning = 3;
            }
            // loadContacts becomes 4 when it is above 4, above 2 with ftp_addr, or above 1 with
            // ftp_contacts; otherwise values above 1 drop to 1. Example: 3 with only ftp_contacts
            // set gives 4, 2 with neither gives 1, and 0 stays 0.
            if (!((settings.loadContacts > 4)
                            || ((settings.loadContacts > 2) && (settings.ftpAddr.length() > 0)) || ((settings.loadContacts > 1) && (settings.ftpContacts.length() > 0)))) {
                    if (settings.loadContacts > 1)
                            settings.loadContacts = 1;
            } else {
                    settings.loadContacts = 4;
            }

            // Second run of the PhoneCore applySettings, now with platform, ports and provisioning
            // known, followed by loading the window settings.
            settings.applySettings();
            phone.LoadSettings();

            settings.ed137 = settings
                            .getInt("ed137", settings.ed137);

            // initEd137 runs after the ed137 key is read, so it sees the configured value.
            settings.initEd137();

            settings
                            .maxForwards = settings.getInt("maxforwards", settings.maxForwards);
            settings.defPtt = settings.getInt("defptt",
                            settings.defPtt);
            settings.processMutedRtp = settings.getInt("processmutedrtp",
                            settings.processMutedRtp);
            settings.pttId = settings.getInt("pttid",
                            settings.pttId);
            settings.disconEd137RtpTimeout = settings.getInt(
                            "disconed137rtptimeout", settings.disconEd137RtpTimeout);
            settings.resetSettingsOnVersionChange = settings.getInt(
                            "resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
            // Saved configuration is reset with reason 21 when resetsettingsonversionchange is
            // above 1 and the loaded file version, within 10 to 100, differs from cfgFileVersion.
            // A loaded version below 10 is upgraded instead, except in library mode.
            if ((settings.resetSettingsOnVersionChange > 1)
                            && (phone.loadedcfgfileversion != settings.cfgFileVersion)
                            && (phone.loadedcfgfileversion >= 10)
                            && (phone.loadedcfgfileversion <= 100)) {
                    settings.resetSavedConfiguration(false, 21);
            }
            if ((phone.loadedcfgfileversion < 10) && (!settings.isLibrary)) {
                    settings.upgradeOldConfig();
            }
            try {
                    // startCounter grows by one on every init. Example: with counters enabled,
                    // counter 202 triggers the periodic reset, and counter 150 with 31 failures
                    // triggers the failure reset. The reset state is then saved asynchronously.
                    settings.startCounter++;
                    // periodically, or after too many subscribe failures, reset the subscription counters
                    if (settings.countersEnabled
                                    && (((settings.startCounter % 101) == 0) || (settings.subscribeFailures > 30))) {
                            if (settings.subscribeFailures > 30) {
                                    phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                            } else {
                                    phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                            }
                            settings.subsMaxRetries = 6;
                            settings.subsLastIndex = -1;
                            settings.subsCount = 0;
                            settings.subsSuccess = 0;
                            settings.subsLastServer = "";
                            settings.subsLastUser = "";
                            settings.subsLastResult = "";
                            settings.subsAttempts = 0;
                            settings.subsErrors = 0;
                            settings.subsTimeouts = 0;
                            settings.subsRejects = 0;
                            settings.subsAuthFails = 0;
                            settings.subsNotifies = 0;
                            settings.subsRefreshes = 0;
                            settings.subsRetries = 0;
                            settings.subsLastTime = 0;
                            settings.subscribeFailures = 0;
                            // The subscription manager is reset only when subscriptions are active
                            // and a manager exists.
                            if (settings.subscriptionsActive) {
                                    if (settings.subscriptionManager != null) {
                                            settings.subscriptionManager.reset();
                                    }
                            }
                            phone.asynccfgsave = settings.startAsyncConfigSave();
                    }
                    // An exception in the counter reset also skips jbInit, since both share this
                    // try block.
                    phone.jbInit();
            } catch (Throwable e) {
                    settings.logException(1, "jbinit", e);
            }

    }


    
    
  private void loadConfig() {
    // Above log level 4, debug mode is raised to at least 1, the debug button jButton29 is enabled
    // and shown, and label7 is hidden.
    if (settings.logLevel > 4) {
      if (settings.debugMode < 1) {
        settings.debugMode = 1;
      }
      phone.jButton29.setEnabled(true);
      phone.jButton29.setVisible(true);
      phone.label7.setVisible(false);
    }
    try {
      // Below labelLevel 3, label7 either shows the formatted labelText or is hidden when there is
      // none; setText does not make a hidden label visible again.
      if (PhoneCore.labelLevel < 3) {
        if (PhoneCore.labelText.length() > 0) {
          phone.label7.setText(settings.formatLabel(PhoneCore.labelText));
        } else {
          phone.label7.setVisible(false);
        }
      }
    } 
    catch (Throwable t) {
    }
    try {
      // compact defaults to true only when defaultCompact is set. auto_call follows the compact
      // flag but is always off in service mode.
      if ((settings != null) && (settings.defaultCompact)) {
        phone.iscompact = Boolean.valueOf(settings.getParam("compact", "true")).booleanValue();
      } else {
        phone.iscompact = Boolean.valueOf(settings.getParam("compact", "false")).booleanValue();
      }
      phone.auto_call = phone.iscompact;
      if (PhoneCore.isServiceMode) {
        phone.auto_call = false;
      }
    } 
    catch (Throwable t) {
    }
    try {
      // PhoneCore.serverAddress comes from serveraddress, with the preconfigured address as
      // default. The fast encryption key text is parsed into fastEncryptKeyData right after it is
      // read.
      PhoneCore.serverAddress = settings.getParam("serveraddress", PhoneCore.preconfigServerAddress).trim();
      settings.displaySipUsername = settings.getBoolParam("displaysipusername", settings.displaySipUsername);
      settings.displayDisplayName = settings.getBoolParam("displaydisplayname", settings.displayDisplayName);
      settings.fastEncrypt = settings.getBoolParam("fastencrypt", settings.fastEncrypt);
      PhoneCore.fastEncryptKey = settings.getParam("fastencryptkey", PhoneCore.fastEncryptKey);
      settings.fastEncryptKeyData = PhoneCore.parseEncryptKey(PhoneCore.fastEncryptKey);
      // Turning off displaysipusername or displaydisplayname hides the matching label and input
      // field.
      if (settings.displaySipUsername != true) {
        phone.jLabel1.setVisible(false);
        phone.field_authusername.setVisible(false);
      }
      if (settings.displayDisplayName != true) {
        phone.jLabel4.setVisible(false);
        phone.field_displayname.setVisible(false);
      }
    } 
    catch (Throwable t) {
      settings.logException(3, "cannot load displayauthname", t);
    }
    try {
      PhoneCore.debug = settings.getBoolParam("debug", PhoneCore.debug);
      settings.allowHttpUserInteraction = settings.getBoolParam("allowhttpuserinteraction", settings.allowHttpUserInteraction);
    } 
    catch (Throwable t) {
    }
    try {
      // register decides automatic registration. A value that parseBool accepts as true raises
      // both modes to at least 1; anything else sets them to 0. The literals false, 0, true and 2
      // then fix the final state, and 2 also forces mustConnect. Any other value, including an
      // empty one, falls to the credential check below, which can override what parseBool set.
      settings.startSipStack = settings.getIntParam("startsipstack", settings.startSipStack);
      String register = settings.getParam("register", "");
      if (settings.parseBool(register, false)) {
        if (phone.auto_register < 1) {
          phone.auto_register = 1;
        }
        if (settings.registerMode < 1) {
          settings.registerMode = 1;
        }
      } else {
        phone.auto_register = 0;
        settings.registerMode = 0;
      }
      if ((register.equals("false")) || (register.equals("0"))) {
        phone.auto_register = 0;
        settings.registerMode = 0;
        settings.mustConnect = false;
      } else if ((register.equals("true")) || (register.equals("2"))) {
        if (phone.auto_register < 1) {
          phone.auto_register = 1;
        }
        if (settings.registerMode < 1) {
          settings.registerMode = 1;
        }
        if (register.equals("2")) {
          settings.mustConnect = true;
        }
      } else {
        // no explicit register setting: register only when credentials are present
        settings.registerStatus = 0;
        // Username search order: the username field, the auth username field, then the keys
        // username, t47r41, sipusername, authusername, sipuser, user, usr and callerid; the first
        // non-empty value wins. user and usr are taken as they are, the rest go through
        // decodeValue.
        String savedusername = phone.GetFieldUsername();
        if (savedusername.length() < 1) {
          savedusername = phone.GetFieldAuthusername();
        }
        if (savedusername.length() < 1) {
          savedusername = settings.decodeValue(settings.getParam("username", savedusername));
        }
        if (savedusername.length() < 1) {
          savedusername = settings.decodeValue(settings.getParam("t47r41", savedusername).trim());
        }
        if (savedusername.length() < 1) {
          savedusername = settings.decodeValue(settings.getParam("sipusername", savedusername));
          if (savedusername.length() < 1) {
            savedusername = settings.decodeValue(settings.getParam("authusername", savedusername));
          }
          if (savedusername.length() < 1) {
            savedusername = settings.decodeValue(settings.getParam("sipuser", savedusername));
          }
          if (savedusername.length() < 1) {
            savedusername = settings.getParam("user", savedusername);
          }
          if (savedusername.length() < 1) {
            savedusername = settings.getParam("usr", savedusername);
          }
          if (savedusername.length() < 1) {
            savedusername = settings.decodeValue(settings.getParam("callerid", savedusername));
          }
        }
        // Password search order: password with the default password, then sippassword, pwd,
        // f83bgg63sp and md5. pwd and md5 are not passed through decodeValue.
        settings.passwordState = -1;
        String savedpass = settings.decodeValue(settings.getParam("password", settings.defaultPassword));

        if (savedpass.length() < 1) {
          savedpass = settings.decodeValue(settings.getParam("sippassword", savedpass).trim());
          if (savedpass.length() < 1) {
            savedpass = settings.getParam("pwd", savedpass).trim();
          }
        }
        if (savedpass.length() < 1) {
          savedpass = settings.decodeValue(settings.getParam("f83bgg63sp", savedpass).trim());
        }
        if (savedpass.length() < 1) {
          savedpass = settings.getParam("md5", savedpass);
        }
        // Service mode turns registration off unless a mode of 2 or more is already set.
        // Otherwise, with an empty or placeholder username or authHash, registration needs both a
        // username and a password, and is refused only for the exact pair USERNAME and PASSWORD.
        // Example: username 100 with password x raises both modes to 1; USERNAME with PASSWORD
        // leaves them at 0 unless they were already 2.
        if ((PhoneCore.isServiceMode)) {
          if (phone.auto_register < 2) {
            phone.auto_register = 0;
          }
          if (settings.registerMode < 2) {
            settings.registerMode = 0;
          }
        } else if ((savedusername == null) || (settings.authHash == null) || (savedusername.length() <= 0) || (settings.authHash.length() <= 0) || (savedusername.equals("USERNAME")) || (settings.authHash.equalsIgnoreCase("MD5AUTH"))) {
          if ((savedusername == null) || (savedpass == null) || (savedusername.length() <= 0) || (savedpass.length() <= 0) || ((savedusername.equals("USERNAME")) && (savedpass.equals("PASSWORD")))) {
            if (phone.auto_register < 2) {
              phone.auto_register = 0;
            }
            if (settings.registerMode < 2) {
              settings.registerMode = 0;
            }
          } else {
            if (phone.auto_register < 1) {
              phone.auto_register = 1;
            }
            if (settings.registerMode < 1) {
              settings.registerMode = 1;
            }
          }
        } else {
          // With a real username and authHash, registration is raised to at least 1 without
          // looking at the password.
          if (phone.auto_register < 1) {
            phone.auto_register = 1;
          }
          if (settings.registerMode < 1) {
            settings.registerMode = 1;
          }  
        }
      }
      // registerMode is copied from auto_register here, so both end equal whichever branch ran.
      settings.registerMode = phone.auto_register;
      // capabilityrequest and natkeepalive default to false when their keys are absent.
      phone.auto_capabilityrequest = Boolean.valueOf(settings.getParam("capabilityrequest", "false")).booleanValue();
      phone.auto_natkeepalive = Boolean.valueOf(settings.getParam("natkeepalive", "false")).booleanValue();
    } 
    catch (Throwable t) {
    }
    try {
      settings.wpApiCache = settings.getIntParam("wpapicahche", settings.wpApiCache);
      settings.wpApiConnectToAddress = settings.getParam("wpapiconnecttoaddress", settings.wpApiConnectToAddress).trim();
      settings.wpApiListenIp = settings.getParam("wpapilistenip", settings.wpApiListenIp);
      settings.wpApiListenPort = settings.getIntParam("wpapilistenport", settings.wpApiListenPort);
      settings.wpApiListenPortTls = settings.getIntParam("wpapilistenporttls", settings.wpApiListenPortTls);
      PhoneCore.wpApiForceTls = settings.getIntParam("wpapiforcetls", PhoneCore.wpApiForceTls);
      settings.wpApiUdpListenPort = settings.getIntParam("wpapiudplistenport", settings.wpApiUdpListenPort);
      settings.maxLogSize = settings.getLongParam("maxlogsize", settings.maxLogSize);
      PhoneCore.waveHeaderLen = settings.getIntParam("waveheaderlen", PhoneCore.waveHeaderLen);
      settings.wpApiConnectPort = settings.getIntParam("wpapiconnectport", settings.wpApiConnectPort);
      settings.canUseUdpNotifications = settings.getIntParam("canuseudpnotifications", settings.canUseUdpNotifications);
      settings.techPrefix = settings.getParam("techprefix", settings.techPrefix).trim();
      // Number rewrite rules start from the built-in default and are replaced by filters,
      // numpxrewrite and numrewriterules in turn, so the last key present wins.
      settings.numRewriteRules = settings.getDefaultNumRewriteRules();
      settings.numRewriteRules = settings.getParam("filters", settings.numRewriteRules).trim();
      settings.numRewriteRules = settings.getParam("numpxrewrite", settings.numRewriteRules).trim();
      settings.numRewriteRules = settings.getParam("numrewriterules", settings.numRewriteRules).trim();
      settings.numRewriteRulesAdv = settings.getParam("numrewriterulesadv", settings.numRewriteRulesAdv).trim();
      if ((settings.logLevel >= 5) && ((settings.numRewriteRules.length() > 0) || (settings.numRewriteRulesAdv.length() > 0))) {
        phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numRewriteRules + " / " + settings.numRewriteRulesAdv);
      }
      settings.blacklist = settings.getParam("blacklist", settings.blacklist).trim();
      settings.whitelist = settings.getParam("whitelist", settings.whitelist).trim();
      settings.blockMode = settings.getIntParam("blockmode", settings.blockMode);
      settings.mediaEncHext = settings.getParam("mediaenchext", settings.mediaEncHext).trim();
      // brandid is applied right away through applyBrandId, before the presence and push keys that
      // follow.
      PhoneCore.brandId = settings.getIntParam("brandid", PhoneCore.brandId);
      settings.applyBrandId();
      // enablePresence is read from the key only while it is below 3, so a value of 3 or more set
      // earlier cannot be changed here; -1 is turned into 1.
      if (PhoneCore.enablePresence < 3) {
        PhoneCore.enablePresence = settings.getIntParam("enablepresence", PhoneCore.enablePresence);
      }
      if (PhoneCore.enablePresence == -1) {
        PhoneCore.enablePresence = 1;
      }
      settings.enablePresenceSip = settings.getIntParam("enablepresencesip", settings.enablePresenceSip);
      // When presence is 1, an enablepresencesip key with a suffix built from a looked-up value
      // can override the plain key.
      if (PhoneCore.enablePresence == 1 || PhoneCore.enablePresence == -1) {
        settings.enablePresenceSip = settings.getIntParam("enablepresencesip" + "_" + settings.toKeySuffix(settings.valueById(75149)), settings.enablePresenceSip);
      }
      // enableBlf follows the same rule: the key is read only while the value is below 3.
      if (PhoneCore.enableBlf < 3) {
        PhoneCore.enableBlf = settings.getIntParam("enableblf", PhoneCore.enableBlf);
      }
      String systemusername = settings.getParam("systemusername", "").trim();
      // systemusername is stored only when it is non-empty, different from the current one and not
      // the USERNAME placeholder.
      if ((systemusername.length() > 0) && (!PhoneCore.systemUsername.equals(systemusername)) && (!systemusername.equals("USERNAME"))) {
        PhoneCore.systemUsername = systemusername;
        settings.storeValue("systemusername", PhoneCore.systemUsername);
      }
      settings.jTime = settings.getParam("jtime", settings.jTime);
      // jhour and jmin default to -1 on every init, so a job is scheduled only when jmin is
      // configured as 0 or more.
      settings.jHour = settings.getIntParam("jhour", -1);
      settings.jMin = settings.getIntParam("jmin", -1);
      if (settings.jMin >= 0) {
        settings.scheduleJob();
      }
      PhoneCore.packageName = settings.getParam("packagename", PhoneCore.packageName).trim();
      PhoneCore.fcmClientId = settings.getParam("fcmclientid", PhoneCore.fcmClientId).trim();
      PhoneCore.fcmGateway = settings.getParam("fcmgateway", PhoneCore.fcmGateway).trim();
      // lastHasFcm is taken from the key only while it still holds -5.
      if (PhoneCore.lastHasFcm == -5) {
        PhoneCore.lastHasFcm = settings.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);
      }
      // Push mode is set from pushnotifications with source 7 when push is allowed or not yet
      // configured.
      if ((settings.pushAllowed == true) || (settings.pushConfigured == false)) {
        settings.setPushMode(settings.getIntParam("pushnotifications", PhoneCore.pushNotifications), 7);
      }
      // brandnamestr is read before brandname, so brandname wins.
      PhoneCore.brandName = settings.getParam("brandnamestr", PhoneCore.brandName).trim();
      PhoneCore.brandName = settings.getParam("brandname", PhoneCore.brandName).trim();
      PhoneCore.licenseId = settings.getParam("licenseid", PhoneCore.licenseId).trim();
      PhoneCore.tunnelServerAddress = settings.getParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
      PhoneCore.preconfigServerAddress = settings.getParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();
      settings.opusExt = settings.getParam("opusext", settings.opusExt).trim();
      settings.dropDuplicatePackets = settings.getIntParam("dropduplicatepackets", settings.dropDuplicatePackets);
      // A non-empty lastpresence replaces the current one. invisible records the current time in
      // invisibleSince; any other value resets it to 0.
      String lastpresence = settings.getParam("lastpresence", settings.lastPresence);
      if (lastpresence.length() > 0) {
        settings.lastPresence = lastpresence;
        if (settings.lastPresence.equalsIgnoreCase("invisible")) {
          settings.invisibleSince = PhoneCore.now();
        } else {
          settings.invisibleSince = 0L;
        }
      }
      settings.proxyUser = settings.getParam("proxyusername", settings.proxyUser).trim();
      settings.proxyPassword = settings.getParam("proxypassword", settings.proxyPassword).trim();
      settings.remoteProxyUsername = settings.getParam("remoteproxyusername", settings.remoteProxyUsername).trim();
      settings.remoteProxyPassword = settings.getParam("remoteproxypassword", settings.remoteProxyPassword).trim();
      settings.acceptText = settings.getParam("accepttext", settings.acceptText).trim();
      settings.rejectText = settings.getParam("rejecttext", settings.rejectText).trim();
      settings.getSockLocalIp = settings.getIntParam("getsocklocalip", settings.getSockLocalIp);
      settings.g7221Payload = settings.getIntParam("g7221payload", settings.g7221Payload);
      settings.g7221UwbPayload = settings.getIntParam("g7221uwbpayload", settings.g7221UwbPayload);
      settings.ilbcPayload = settings.getIntParam("ilbcpayload", settings.ilbcPayload);
      settings.speexPayload = settings.getIntParam("speexpayload", settings.speexPayload);
      settings.speexWbPayload = settings.getIntParam("speexwbpayload", settings.speexWbPayload);
      settings.speexUwbPayload = settings.getIntParam("speexuwbpayload", settings.speexUwbPayload);
      settings.opusPayload = settings.getIntParam("opuspayload", settings.opusPayload);
      settings.opusWbPayload = settings.getIntParam("opuswbpayload", settings.opusWbPayload);
      settings.opusUwbPayload = settings.getIntParam("opusuwbpayload", settings.opusUwbPayload);
      settings.opusSwbPayload = settings.getIntParam("opusswbpayload", settings.opusSwbPayload);
      // A positive opusallpayload overrides all four Opus payload numbers. Example: 111 sets the
      // plain, wb, uwb and swb payloads to 111.
      int intparam = settings.getIntParam("opusallpayload", 0);
      if (intparam > 0) {
        settings.opusPayload = intparam;
        settings.opusWbPayload = intparam;
        settings.opusUwbPayload = intparam;
        settings.opusSwbPayload = intparam;
      }
      settings.opusChannels = settings.getIntParam("opuschannels", settings.opusChannels);
      settings.g7221Bitrate = settings.getIntParam("g7221bitrate", settings.g7221Bitrate);
      settings.g7221UwbBitrate = settings.getIntParam("g7221uwbbitrate", settings.g7221UwbBitrate);
      PhoneCore.userAgent = settings.getParam("useragent", PhoneCore.userAgent).trim();
      PhoneCore.sdpSessionName = settings.getParam("sdpsessionname", PhoneCore.sdpSessionName).trim();
      settings.rDeviceId = settings.getParam("rdeviceid", settings.rDeviceId).trim();
      settings.supportList = settings.getParam("supportlist", settings.supportList).trim();
      settings.deviceAddress = settings.getParam("deviceaddress", settings.deviceAddress).trim();
      settings.email = settings.getParam("email", settings.email).trim();
      PhoneCore.sipProto = settings.getParam("sipproto", PhoneCore.sipProto).trim();
      // A non-empty sipproto always ends with ':'. Example: sips becomes sips:, while sips: is
      // kept as it is.
      if ((PhoneCore.sipProto.length() > 0) && (PhoneCore.sipProto.charAt(PhoneCore.sipProto.length() - 1) != ':')) {
        PhoneCore.sipProto = PhoneCore.sipProto + ":";
      }
      // The IMS keys are read only when ims3gpp or ims3gp is present; ims3gpp is read second and
      // wins, then applyIms3gpp runs.
      if ((settings.getParam("ims3gpp", "").length() > 0) || (settings.getParam("ims3gp", "").length() > 0)) {
        PhoneCore.ims3gpp = settings.getIntParam("ims3gp", PhoneCore.ims3gpp);
        PhoneCore.ims3gpp = settings.getIntParam("ims3gpp", PhoneCore.ims3gpp);
        settings.applyIms3gpp();
      }
      PhoneCore.ims3gppMinPhoneLen = settings.getIntParam("ims3gpp_minphonelen", PhoneCore.ims3gppMinPhoneLen);
      PhoneCore.ims3gppPhoneNum = settings.getIntParam("ims3gpp_phonenum", PhoneCore.ims3gppPhoneNum);
      PhoneCore.ims3gppAuthUname = settings.getIntParam("ims3gpp_authuname", PhoneCore.ims3gppAuthUname);
      PhoneCore.ims3gppSms = settings.getIntParam("ims3gpp_sms", PhoneCore.ims3gppSms);
      PhoneCore.ims3gppSmsMultipart = settings.getIntParam("ims3gpp_sms_multipart", PhoneCore.ims3gppSmsMultipart);
      PhoneCore.ims3gppSmsc = settings.getParam("ims3gpp_smsc", PhoneCore.ims3gppSmsc);
      PhoneCore.ims3gppUssd = settings.getIntParam("ims3gpp_ussd", PhoneCore.ims3gppUssd);
      // With IMS SMS on, negative composing and offline chat settings become 0 before their own
      // keys are read; sendchatiscomposing is read just below and offlinechat much later.
      if ((PhoneCore.ims3gppSms > 0) && (PhoneCore.sendChatIsComposing < 0)) {
        PhoneCore.sendChatIsComposing = 0;
      }
      if ((PhoneCore.ims3gppSms > 0) && (PhoneCore.offlineChat < 0)) {
        PhoneCore.offlineChat = 0;
      }
      PhoneCore.sendChatIsComposing = settings.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);
      // 3pcc is read before enable_3pcc, which wins. Below licence level 40 a value above 1 is
      // capped at 1, and the warning is shown only when the 3pcc key itself is present.
      PhoneCore.enable3pcc = settings.getIntParam("3pcc", PhoneCore.enable3pcc);
      PhoneCore.enable3pcc = settings.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
      if ((PhoneCore.enable3pcc > 1) && (PhoneCore.licenseLevel < 40)) {
        PhoneCore.enable3pcc = 1;
        if (settings.getParam("3pcc", "").length() > 0) {
          settings.showWarning("WARNING, 3PCC " + settings.licenseNotice);
        }
      }
      settings.tlsVersion = settings.getParam("tlsversion", settings.tlsVersion).trim();
      // Transport: itransport first, then transport with itransport as its default, and the result
      // is stored as transportSetting. A negative value falls back to transportDefault, then to
      // the current transport, then to 0. Example: transport -1, default -1 and current 1 give 1.
      int itransp = settings.getIntParam("itransport", settings.transportSetting);
      int transp = settings.getIntParam("transport", itransp);
      settings.transportSetting = transp;
      if (transp < 0) {
        transp = settings.transportDefault;
      }
      if (transp < 0) {
        transp = settings.transport;
      }
      if (transp < 0) {
        transp = 0;
      }
      settings.transport = transp;
      // TLS (2) needs licence level 40; below it the transport drops to 1 with a warning.
      if ((settings.transport == 2) && (PhoneCore.licenseLevel < 40)) {
        settings.transport = 1;
        settings.showWarning("WARNING, TLS " + settings.licenseNotice);
      }
      // The textual forms udp, tcp and tls map to 0, 1 and 2 and set both transportSetting and
      // transport.
      String transpstr = settings.getParam("transport", "");
      if (transpstr.equalsIgnoreCase("udp")) {
        this.settings.transportSetting = this.settings.transport = 0;
      } else if (transpstr.equalsIgnoreCase("tcp")) {
        this.settings.transportSetting = this.settings.transport = 1;
      } else if (transpstr.equalsIgnoreCase("tls")) {
        this.settings.transportSetting = this.settings.transport = 2;
      }
      // mediaenc is read before mediaencryption, and the result is also kept in
      // mediaEncryptionOriginal.
      settings.mediaEncryption = settings.getIntParam("mediaenc", settings.mediaEncryption);
      settings.mediaEncryption = settings.getIntParam("mediaencryption", settings.mediaEncryption);
      settings.mediaEncryptionOriginal = settings.mediaEncryption;
      settings.strictSrtp = settings.getIntParam("strictsrtp", settings.strictSrtp);
      settings.permissiveSrtpDecode = settings.getIntParam("permissivesrtpdecode", settings.permissiveSrtpDecode);
      settings.srtpSuite = settings.getParam("srtp_suite", settings.srtpSuite);
      settings.canCreateMultipleTcpClients = settings.getIntParam("cancreatemultipletcpclients", settings.canCreateMultipleTcpClients);
      settings.autoTransportUdpPacketLoss1 = settings.getIntParam("autotransport_udppacketloss1", settings.autoTransportUdpPacketLoss1);
      settings.autoTransportUdpPacketLoss2 = settings.getIntParam("autotransport_udppacketloss2", settings.autoTransportUdpPacketLoss2);
      settings.translateMode = settings.getIntParam("translatemode", settings.translateMode);
      settings.udpReadTimeout = settings.getIntParam("udpreadtimeout", settings.udpReadTimeout);
      PhoneCore.showServerInput = settings.getIntParam("showserverinput", PhoneCore.showServerInput);
      PhoneCore.autoProvisioning = settings.getIntParam("autoprovisioning", PhoneCore.autoProvisioning);         
      // showServerInput 1 is resolved at once: 0 when a fixed server address exists, otherwise 2.
      if (PhoneCore.showServerInput == 1) {
        if (PhoneCore.fixedServerAddress.length() > 0) {
          PhoneCore.showServerInput = 0;
        } else {
          PhoneCore.showServerInput = 2;
        }
      }
      PhoneCore.autoTransportDetect = settings.getBoolParam("autotransportdetect", PhoneCore.autoTransportDetect);
      settings.canTransportSwitch = settings.getBoolParam("canstransportswitch", settings.canTransportSwitch);
      settings.canTryUdpDirectEp = settings.getBoolParam("cantryudpdirectep", settings.canTryUdpDirectEp);
      PhoneCore.allowSimpleUdpEncrypt = settings.getBoolParam("allowsimpleudpencrypt", PhoneCore.allowSimpleUdpEncrypt);
      // ssidMatched becomes 1 only when a built-in ssidCode exists and the ssidcode key equals it,
      // ignoring case.
      if (PhoneCore.ssidCode.length() > 0) {
        String ssidcode = settings.getParam("ssidcode", "").trim();
        if (ssidcode.equalsIgnoreCase(PhoneCore.ssidCode)) {
          PhoneCore.ssidMatched = 1;
        }
      }
      settings.autoTransportUdp = settings.getBoolParam("autotransport_udp", settings.autoTransportUdp);
      settings.autoTransportTcpDirect = settings.getBoolParam("autotransport_tcpdirect", settings.autoTransportTcpDirect);
      settings.autoTransportTcpDirect2 = settings.getBoolParam("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
      settings.autoTransportTcpProxy = settings.getBoolParam("autotransport_tcpproxy", settings.autoTransportTcpProxy);
      settings.autoTransportTcpProxySocks = settings.getBoolParam("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
      settings.autoTransportTcpRemoteProxySocks = settings.getBoolParam("autotransport_tcpremoteproxysocks", settings.autoTransportTcpRemoteProxySocks);
      settings.autoTransportRemoteProxyConnect = settings.getBoolParam("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
      settings.autoTransportTls = settings.getBoolParam("autotransport_tls", settings.autoTransportTls);
      settings.autoTransportRemoteTunnel = settings.getBoolParam("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
      settings.autoTransportProxyConnect = settings.getBoolParam("autotransport_proxyconnect", settings.autoTransportProxyConnect);
      PhoneCore.autoTransportHttp = settings.getBoolParam("autotransport_http", PhoneCore.autoTransportHttp);
      PhoneCore.extraHeaders = settings.getIntParam("extraheaders", PhoneCore.extraHeaders);
      PhoneCore.directServerAddress = settings.getParam("directserveraddress", PhoneCore.directServerAddress).trim();
      PhoneCore.directServerDomain = settings.getParam("directserverdomain", PhoneCore.directServerDomain).trim();
      PhoneCore.backupServer = settings.getParam("backupserver", PhoneCore.backupServer).trim();
      PhoneCore.backupServerDomain = settings.getParam("backupserverdomain", PhoneCore.backupServerDomain).trim();
      // When no directserveraddress is set, serveraddressfirst is used instead.
      if (PhoneCore.directServerAddress.length() < 1) {
        PhoneCore.directServerAddress = settings.getParam("serveraddressfirst", "").trim();
      }
      settings.audioDeviceIn = settings.getParam("audiodevicein", settings.audioDeviceIn).trim();
      settings.audioDeviceOut = settings.getParam("audiodeviceout", settings.audioDeviceOut).trim();
      settings.audioDeviceRing = settings.getParam("audiodevicering", settings.audioDeviceRing).trim();
      settings.profileStatusText = settings.getParam("profilestatustext", settings.profileStatusText).trim();
      settings.changeCodecForConf = settings.getIntParam("changecodecforconf", settings.changeCodecForConf);
      settings.allowRuntimeCodecChange = settings.getIntParam("allowruntimecodecchange", settings.allowRuntimeCodecChange);
      // Connection types 3 to 5 without a direct server address switch connectionMode to 2 and
      // turn STUN off unless useStun is 5 or more; the STUN keys read next can still set it again.
      if ((settings.getConnectionType() == 3 || settings.getConnectionType() == 4 || settings.getConnectionType() == 5) && (PhoneCore.directServerAddress.length() < 1)) {
        settings.connectionMode = 2;
        if (PhoneCore.useStun < 5) {
          PhoneCore.useStun = 0;
        }
      }
      settings.useRport = settings.getIntParam("userport", settings.useRport);
      settings.useRport = settings.getIntParam("use_rport", settings.useRport);
      PhoneCore.useStun = settings.getIntParam("usestun", PhoneCore.useStun);
      PhoneCore.useStun = settings.getIntParam("use_stun", PhoneCore.useStun);
      PhoneCore.useStun = settings.getIntParam("use_fast_stun", PhoneCore.useStun);
      PhoneCore.useStun = settings.getIntParam("fast_stun", PhoneCore.useStun);
      // Four STUN keys are read in turn and the last one present wins; a result above 5 is clamped
      // to 2. Example: 7 becomes 2, while 5 stays 5.
      if (PhoneCore.useStun > 5) {
        PhoneCore.useStun = 2;
      }
      
      // the stun parameters of the window can also turn off rtp stun
      // Each window parameter uses the previous result as its default, starting from 1, so the
      // last one present decides. A result below 1 sets rtpStun to 0, but rtpstun or use_rtpstun
      // read next can still turn it back on.
      int windowStun = 1;
      windowStun = phone.getParameter("usestun", windowStun);
      windowStun = phone.getParameter("use_stun", windowStun);
      windowStun = phone.getParameter("use_fast_stun", windowStun);
      windowStun = phone.getParameter("fast_stun", windowStun);
      if (windowStun < 1) { PhoneCore.rtpStun = 0;}

      // rtpstun and use_rtpstun can turn RTP STUN back on after the window parameters above turned
      // it off.
      PhoneCore.rtpStun = settings.getIntParam("rtpstun", PhoneCore.rtpStun);
      PhoneCore.rtpStun = settings.getIntParam("use_rtpstun", PhoneCore.rtpStun);
      if ((PhoneCore.rtpStun == 0) && (PhoneCore.p2pRtp < 2)) {
      }
      // An RTP STUN value of 1 becomes -1 when the address from one settings lookup is a LAN
      // address, or when the address from another lookup resolves into the same subnet.
      if (PhoneCore.rtpStun == 1) {
        // rtp stun is not needed when the server is on the local network
        if (settings.isLanAddress(settings.valueById(45562))) {
          PhoneCore.rtpStun = -1;
          if (settings.logLevel >= 5) {
            settings.log(5, "EVENT, turn off rtp stun on lan a " + settings.valueById(45562));
          }
        } else if (settings.isSameSubnet(settings.toAddressString(settings.resolveAddress(settings.valueById(45563))), settings.valueById(45563))) {
          PhoneCore.rtpStun = -1;
          if (settings.logLevel >= 5) {
            settings.log(5, "EVENT, turn off rtp stun on same subnet a " + settings.toAddressString(settings.resolveAddress(settings.valueById(45563))) + " " + settings.valueById(45563));
          }
        }
      }
      settings.dnsRecordTimeout = settings.getIntParam("dnsrecordtimeout", settings.dnsRecordTimeout);
      // p2prtp, fast_ice and use_fast_ice are read in that order, and the last one present wins.
      PhoneCore.p2pSignaling = settings.getIntParam("p2psignaling", PhoneCore.p2pSignaling);
      PhoneCore.p2pRtp = settings.getIntParam("p2prtp", PhoneCore.p2pRtp);
      PhoneCore.p2pRtp = settings.getIntParam("fast_ice", PhoneCore.p2pRtp);
      PhoneCore.p2pRtp = settings.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
      PhoneCore.p2pRtpEncrypt = settings.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);
      if (PhoneCore.p2pRtp < 1) {
        settings.log(5, "EVENT, not using p2prtp");
      }
      settings.aqTest = settings.getIntParam("aqtest", settings.aqTest);
      // A positive aqtest turns off both peer-to-peer RTP and STUN.
      if (settings.aqTest > 0) {
        PhoneCore.p2pRtp = 0;
        PhoneCore.useStun = 0;
      }
      settings.waitForStun = settings.getIntParam("waitforstun", settings.waitForStun);
      settings.waitForMediaEnch = settings.getIntParam("waitformediaench", settings.waitForMediaEnch);
      settings.doubleSendRtp = settings.getIntParam("doublesendrtp", settings.doubleSendRtp);
      settings.disableNagle = settings.getIntParam("disablenagle", settings.disableNagle);
      settings.allowShortPackets = settings.getIntParam("allowshortpackets", settings.allowShortPackets);
      settings.allowEcho = settings.getIntParam("allowecho", settings.allowEcho);
      settings.checkSystemHttpProxy = settings.getIntParam("checksystemhttpproxy", settings.checkSystemHttpProxy);
      settings.pastMaxCallCount = settings.getIntParam("pastmaxcallcount", settings.pastMaxCallCount);
      settings.multipleRtp = settings.getIntParam("multiplertp", settings.multipleRtp);
      settings.userDirType = settings.getIntParam("userdirtype", settings.userDirType);
      settings.useGsm = settings.getIntParam("usegsm", settings.useGsm);
      settings.useGsm = settings.getIntParam("use_gsm", settings.useGsm);
      settings.useIlbc = settings.getIntParam("useilbc", settings.useIlbc);
      settings.useIlbc = settings.getIntParam("use_ilbc", settings.useIlbc);
      settings.useSpeex = settings.getIntParam("usespeex", settings.useSpeex);
      settings.useSpeex = settings.getIntParam("use_speex", settings.useSpeex);
      settings.useSpeexWb = settings.getIntParam("usespeexwb", settings.useSpeexWb);
      settings.useSpeexWb = settings.getIntParam("use_speexwb", settings.useSpeexWb);
      settings.useSpeexUwb = settings.getIntParam("usespeexuwb", settings.useSpeexUwb);
      settings.useSpeexUwb = settings.getIntParam("use_speexuwb", settings.useSpeexUwb);
      settings.useOpus = settings.getIntParam("useopus", settings.useOpus);
      settings.useOpus = settings.getIntParam("use_opus", settings.useOpus);
      settings.useOpusWb = settings.getIntParam("useopuswb", settings.useOpusWb);
      settings.useOpusWb = settings.getIntParam("use_opuswb", settings.useOpusWb);
      settings.useOpusUwb = settings.getIntParam("useopusuwb", settings.useOpusUwb);
      settings.useOpusUwb = settings.getIntParam("use_opusuwb", settings.useOpusUwb);
      settings.useOpusSwb = settings.getIntParam("useopusswb", settings.useOpusSwb);
      settings.useOpusSwb = settings.getIntParam("use_opusswb", settings.useOpusSwb);
      settings.useG7221 = settings.getIntParam("useg7221", settings.useG7221);
      settings.useG7221 = settings.getIntParam("use_g7221", settings.useG7221);
      settings.useG7221Uwb = settings.getIntParam("useg7221uwb", settings.useG7221Uwb);
      settings.useG7221Uwb = settings.getIntParam("use_g7221uwb", settings.useG7221Uwb);
      settings.opusCfgFec = settings.getIntParam("opus_cfg_fec", settings.opusCfgFec);
      settings.opusCfgAnyRate = settings.getIntParam("opus_cfg_anyrate", settings.opusCfgAnyRate);
      settings.opusAutoBiw = settings.getIntParam("opus_autobiw", settings.opusAutoBiw);
      settings.opusCfgDtx = settings.getIntParam("opus_cfg_dtx", settings.opusCfgDtx);
      settings.opusCfgVbr = settings.getIntParam("opus_cfg_vbr", settings.opusCfgVbr);
      settings.opusCfgLoss = settings.getIntParam("opus_cfg_loss", settings.opusCfgLoss);
      settings.opusCfgComplexity = settings.getIntParam("opus_cfg_complexity", settings.opusCfgComplexity);
      settings.opusCfgSampleRate = settings.getIntParam("opus_cfg_samplerate", settings.opusCfgSampleRate);
      settings.opusCfgBitrate = settings.getIntParam("opus_cfg_bitrate", settings.opusCfgBitrate);
      settings.opusCfgBw = settings.getIntParam("opus_cfg_bw", settings.opusCfgBw);
      settings.opusReopenCount = settings.getIntParam("opus_reopencount", settings.opusReopenCount);
      settings.opusReopenRate = settings.getIntParam("opus_reopenrate", settings.opusReopenRate);
      settings.wrongPubRegDetected = settings.getIntParam("wrongpubregdetected", settings.wrongPubRegDetected);
      settings.strictIp = settings.getBoolParam("strictip", settings.strictIp);
      settings.needUnregister = settings.getBoolParam("needunregister", settings.needUnregister);
      settings.showToasts = settings.getBoolParam("showtoasts", settings.showToasts);
      settings.disableWbForPstn = settings.getIntParam("disablewbforpstn", settings.disableWbForPstn);
      settings.optimizeCodecOnConf = settings.getIntParam("optimizecodeconconf", settings.optimizeCodecOnConf);
      settings.detectLanPeers = settings.getIntParam("detectlanpeers", settings.detectLanPeers);
      settings.disableWbOnMac = settings.getIntParam("disablewbonmac", settings.disableWbOnMac);
      settings.releaseAfterWidebandCheck = settings.getBoolParam("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
      settings.reopenWithDifferentSampleRate = settings.getIntParam("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
      settings.callRetryOnReject = settings.getIntParam("callretryonreject", settings.callRetryOnReject);
      settings.canLoadG729 = settings.getIntParam("canloadg729", settings.canLoadG729);
      settings.canLoadGsm = settings.getIntParam("canloadgsm", settings.canLoadGsm);
      PhoneCore.alwaysAllowLowCodec = settings.getIntParam("alwaysallowlowcodec", PhoneCore.alwaysAllowLowCodec);
      // alwaysAllowLowCodec 1 drops to 0 when any of the listed codec keys is given explicitly.
      // The test looks at the raw keys before the codec values are read below.
      if (PhoneCore.alwaysAllowLowCodec == 1) {
        if ((settings.getParam("useg729", "").length() > 0) || (settings.getParam("use_g729", "").length() > 0) || (settings.getParam("use_pcmu", "").length() > 0) || (settings.getParam("usepcmu", "").length() > 0) || (settings.getParam("use_pcma", "").length() > 0) || (settings.getParam("use_opus", "").length() > 0) || (settings.getParam("use_opuswb", "").length() > 0) || (settings.getParam("use_opusuwb", "").length() > 0) || (settings.getParam("use_speexwb", "").length() > 0) || (settings.getParam("usespeex", "").length() > 0) || (settings.getParam("use_speexuwb", "").length() > 0) || (settings.getParam("use_gsm", "").length() > 0) || (settings.getParam("use_ilbc", "").length() > 0)) {
          PhoneCore.alwaysAllowLowCodec = 0;
        }
      }
      settings.useG729 = settings.getIntParam("useg729", settings.useG729);
      settings.useG729 = settings.getIntParam("use_g729", settings.useG729);
      settings.playRing = settings.getIntParam("playring", settings.playRing);
      settings.tonePlayerMode = settings.getIntParam("toneplayermode", settings.tonePlayerMode);
      settings.playDisc = settings.getIntParam("playdisc", settings.playDisc);
      settings.idleSeconds = settings.getLongParam("idleseconds", settings.idleSeconds);
      settings.usePcmu = settings.getIntParam("usepcmu", settings.usePcmu);
      settings.usePcmu = settings.getIntParam("use_pcmu", settings.usePcmu);
      settings.usePcma = settings.getIntParam("usepcma", settings.usePcma);
      settings.usePcma = settings.getIntParam("use_pcma", settings.usePcma);
      settings.useH264 = settings.getIntParam("use_h264", settings.useH264);
      settings.useH265 = settings.getIntParam("use_h265", settings.useH265);
      settings.useH261 = settings.getIntParam("use_h261", settings.useH261);
      settings.useH263 = settings.getIntParam("use_h263", settings.useH263);
      settings.useMpeg4 = settings.getIntParam("use_mpeg4", settings.useMpeg4);
      settings.useMpeg2 = settings.getIntParam("use_mpeg2", settings.useMpeg2);
      settings.useMpeg1 = settings.getIntParam("use_mpeg1", settings.useMpeg1);
      settings.useVp8 = settings.getIntParam("use_v8", settings.useVp8);
      settings.useVp8 = settings.getIntParam("use_vp8", settings.useVp8);
      settings.useVp9 = settings.getIntParam("use_v9", settings.useVp9);
      settings.useVp9 = settings.getIntParam("use_vp9", settings.useVp9);
      settings.useTheora = settings.getIntParam("use_theora", settings.useTheora);
      settings.maxJitterPackets = settings.getIntParam("maxjitterpackets", settings.maxJitterPackets);
      settings.codecRetry = settings.getBoolParam("codecretry", settings.codecRetry);
      // redialonfail defaults to 2, which leaves allowRecall alone; 0 caps it at 1 and 1 raises it
      // to at least 3. The allowrecall key read next overrides both. Example: allowRecall 2 with
      // redialonfail 1 becomes 3.
      intparam = settings.getIntParam("redialonfail", 2);
      if (intparam == 0) {
        if (settings.allowRecall > 1) {
          settings.allowRecall = 1;
        }
      } else if (intparam == 1) {
        if (settings.allowRecall < 3) {
          settings.allowRecall = 3;
        }
      }
      settings.allowRecall = settings.getIntParam("allowrecall", settings.allowRecall);
      settings.jitterSize = settings.getIntParam("jittersize", settings.jitterSize);
      // A jitter size outside 0 to 6 is replaced by 3.
      if ((settings.jitterSize < 0) || (settings.jitterSize > 6)) {
        settings.jitterSize = 3;
      }
      settings.allowSpeedup = settings.getIntParam("allowspeedup", settings.allowSpeedup);
      settings.allowFirstDrop = settings.getIntParam("allowfirstdrop", settings.allowFirstDrop);
      settings.rtpPort = settings.getIntParam("rtpport", settings.rtpPort);
      settings.incRtpPort = settings.getIntParam("incrtpport", settings.incRtpPort);
      settings.signalingPort = settings.getIntParam("signalingport", settings.signalingPort);
      settings.disableWriteToDesktop = settings.getIntParam("disablewritetodesktop", settings.disableWriteToDesktop);
      settings.natOpenPackets = settings.getIntParam("natopenpackets", settings.natOpenPackets);
      settings.natOpenPacketsAlways = settings.getIntParam("natopenpacketsalways", settings.natOpenPacketsAlways);
      settings.streamSoundIsRtp = settings.getIntParam("streamsoundisrtp", settings.streamSoundIsRtp);
      // Streaming keys are read only at streaming level 1 or more. Below that, giving any of three
      // streaming keys shows a licence warning and the keys are ignored.
      if (PhoneCore.streamingLevel >= 1) {
        settings.sendMediaMode = settings.getIntParam("sendmedia_mode", settings.sendMediaMode);
        settings.sendMediaMType = settings.getIntParam("sendmedia_mtype", settings.sendMediaMType);
        settings.sendMediaDir = settings.getIntParam("sendmedia_dir", settings.sendMediaDir);
        settings.sendMediaType = settings.getIntParam("sendmedia_type", settings.sendMediaType);
        settings.sendMediaType = settings.getIntParam("sendmedia_atype", settings.sendMediaType);
        settings.sendMediaLine = settings.getIntParam("sendmediaout_line", settings.sendMediaLine);
        settings.sendMediaLine = settings.getIntParam("sendmedia_line", settings.sendMediaLine);
        settings.sendMediaMarks = settings.getIntParam("sendmedia_marks", settings.sendMediaMarks);
        settings.sendMediaInConf = settings.getIntParam("sendmediain_conf", settings.sendMediaInConf);
        settings.sendMediaInTo = settings.getIntParam("sendmediain_to", settings.sendMediaInTo);
        settings.sendMediaOutTo = settings.getIntParam("sendmediaout_to", settings.sendMediaOutTo);
        settings.sendMediaFrom = settings.getIntParam("sendmedia_from", settings.sendMediaFrom);
        settings.sendMediaToIp = settings.getParam("sendmedia_to_ip", settings.sendMediaToIp);
        settings.sendMediaSeq = settings.getIntParam("sendmedia_seq", settings.sendMediaSeq);
      } else if ((settings.getParam("sendmediain_to", "").length() > 0) || (settings.getParam("sendmediaout_to", "").length() > 0) || (settings.getParam("sendmedia_mode", "").length() > 0)) {
        settings.showWarning("WARNING,streaming " + settings.licenseNotice);
      }
      settings.natOpenPacketType = settings.getIntParam("natopenpackettype", settings.natOpenPacketType);
      settings.rejectCallsFromUnknown = settings.getIntParam("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
      settings.rejectCallTo = settings.getIntParam("rejectcallto", settings.rejectCallTo);
      settings.allowReinit = settings.getIntParam("allowreinit", settings.allowReinit);
      settings.setRInstance = settings.getIntParam("setrinstance", settings.setRInstance);
      settings.setInstanceId = settings.getIntParam("setinstanceid", settings.setInstanceId);
      settings.setRoutePath = settings.getIntParam("setroutepath", settings.setRoutePath);
      settings.ciscoTest = settings.getIntParam("ciscotest", settings.ciscoTest);
      // Extra register accounts and old push accounts are read only above licence level 30.
      if (PhoneCore.licenseLevel > 30) {
        settings.extraRegisterAccounts = settings.getParam("extraregisteraccounts", settings.extraRegisterAccounts);
        settings.oldFcmAccounts = settings.getParam("oldfcmaccounts", settings.oldFcmAccounts);
      }
      settings.acceptSrvExpire = settings.getIntParam("acceptsrvexpire", settings.acceptSrvExpire);
      settings.registerInterval = settings.getLongParam("registerinterval", settings.registerInterval);
      settings.actualRegisterExpiresVal = settings.getLongParam("actualregisterexpires_val", settings.actualRegisterExpiresVal);
      // The expiry divisor is read only when its key is present, with 2.0 as the parseFloat
      // fallback.
      if ((settings.getParam("actualregisterexpires_div", "")).length() > 0) {
        settings.actualRegisterExpiresDiv = PhoneCore.parseFloat(settings.getParam("actualregisterexpires_div", ""), 2.0F);
      }
      settings.allowList = settings.getParam("allowlist", settings.allowList);
      settings.blfUserList = settings.getParam("blfuserlist", settings.blfUserList);
      settings.presenceUserList = settings.getParam("presenceuserlist", settings.presenceUserList);
      settings.exContactList = settings.getParam("excontactlist", settings.exContactList);
      settings.authType = settings.getIntParam("authtype", settings.authType);
      settings.newDialogForRefer = settings.getIntParam("newdialogforrefer", settings.newDialogForRefer);
      settings.useServerDomainForRefer = settings.getIntParam("useserverdomainforrefer", settings.useServerDomainForRefer);
      settings.allowRecordRouteComma = settings.getIntParam("allowrecordroutecomma", settings.allowRecordRouteComma);
      settings.rrOrder = settings.getIntParam("rrorder", settings.rrOrder);
      settings.maxLines = settings.getIntParam("maxlines", settings.maxLines);
      settings.maxLinesEx = settings.getIntParam("maxlinesex", settings.maxLinesEx);
      settings.maxLinesEx = settings.getIntParam("maxlineex", settings.maxLinesEx);
      settings.discMode = settings.getIntParam("discmode", settings.discMode);
      settings.checkLastSdpConnect = settings.getIntParam("checklastsdpconnect", settings.checkLastSdpConnect);
      settings.transferType = settings.getIntParam("transfertype", settings.transferType);
      settings.allowReplace = settings.getIntParam("allowreplace", settings.allowReplace);
      settings.replaceType = settings.getIntParam("replacetype", settings.replaceType);
      settings.enableDirectCalls = settings.getIntParam("enabledirectcalls", settings.enableDirectCalls);
      settings.setServerFromTarget = settings.getIntParam("setserverfromtarget", settings.setServerFromTarget);
      settings.enableTransferToOtherDomains = settings.getIntParam("enabletranfertootherdomains", settings.enableTransferToOtherDomains);
      settings.sendRegisterNotifications = settings.getIntParam("sendregisternotifications", settings.sendRegisterNotifications);
      settings.sendBlockNotifications = settings.getIntParam("sendblocknotifications", settings.sendBlockNotifications);
      settings.fineTuneHistory = settings.getParam("finetunehistory", settings.fineTuneHistory);
      PhoneCore.askForWhitelist = settings.getIntParam("askforwhitelist", PhoneCore.askForWhitelist);
      PhoneCore.scheduledWakeupStarted = settings.getIntParam("scheduledwakeupstarted", PhoneCore.scheduledWakeupStarted);
      PhoneCore.serviceClassName = settings.getParam("serviceclassname", PhoneCore.serviceClassName);
      PhoneCore.operationMode = settings.getIntParam("operation_mode", PhoneCore.operationMode);
      PhoneCore.runService = settings.getIntParam("runservice", PhoneCore.runService);
      PhoneCore.scheduledWakeup = settings.getIntParam("scheduledwakeup", PhoneCore.scheduledWakeup);
      settings.dtmfPayload = settings.getIntParam("dtmfpayload", settings.dtmfPayload);
      settings.checkViaAddress = settings.getIntParam("checkviaaddress", settings.checkViaAddress);
      settings.audioBufferLength = settings.getIntParam("audiobufferlength", settings.audioBufferLength);
      settings.enableAudioStreams = settings.getIntParam("enableaudiostreams", settings.enableAudioStreams);
      settings.debugStreaming = settings.getIntParam("debugstreaming", settings.debugStreaming);
      settings.hideUsernamePwdInput = settings.getBoolParam("hideusernamepwdinput", settings.hideUsernamePwdInput);
      settings.transferDelay = settings.getIntParam("transferdelay", settings.transferDelay);
      settings.transferWithReplace = settings.getIntParam("transferwithreplace", settings.transferWithReplace);
      settings.transferWithReplace = settings.getIntParam("transfwithreplace", settings.transferWithReplace);
      settings.inverseTransfer = settings.getIntParam("inversetransfer", settings.inverseTransfer);
      settings.disconIncomingRefer = settings.getIntParam("disconincomingrefer", settings.disconIncomingRefer);
      settings.subscribeForTransfer = settings.getIntParam("subscribefortransfer", settings.subscribeForTransfer);
      PhoneCore.webrtcServerAddress = settings.getParam("webrtcserveraddress", PhoneCore.webrtcServerAddress);
      settings.videoPortFfmpegSendTo = settings.getIntParam("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
      settings.videoPortFfplayListen = settings.getIntParam("video_port_ffplaylisten", settings.videoPortFfplayListen);
      settings.holdOnTransfer = settings.getIntParam("holdontransfer", settings.holdOnTransfer);
      settings.unholdOnTransfer = settings.getIntParam("unholdontransfer", settings.unholdOnTransfer);
      settings.waitForTransferNotify = settings.getIntParam("waitfortransfernotify", settings.waitForTransferNotify);
      settings.musicOnHold = settings.getIntParam("musiconhold", settings.musicOnHold);
      settings.musicOnHoldFile = settings.getParam("musiconholdfile", settings.musicOnHoldFile);
      settings.holdType = settings.getIntParam("holdtypeonhold", settings.holdType);
      settings.holdType = settings.getIntParam("holdtype", settings.holdType);
      settings.muteOnHold = settings.getIntParam("muteonhold", settings.muteOnHold);
      settings.holdExplicite = settings.getIntParam("holdexplicite", settings.holdExplicite);
      settings.defMute = settings.getIntParam("defmute", settings.defMute);
      settings.defSetMuted = settings.getIntParam("defsetmuted", settings.defSetMuted);
      settings.defSetHolded = settings.getIntParam("defsetholded", settings.defSetHolded);
      settings.defSetHoldedVideo = settings.getIntParam("defsetholdedvideo", settings.defSetHoldedVideo);
      settings.keepVideoSdpOnHold = settings.getIntParam("keepvideosdponhold", settings.keepVideoSdpOnHold);
      PhoneCore.allowCallRedirect = settings.getIntParam("allowcallredirect", PhoneCore.allowCallRedirect);
      PhoneCore.upnpNat = settings.getIntParam("upnpnat", PhoneCore.upnpNat);
      PhoneCore.checkVolumeLevel = settings.getIntParam("checkvolumelevel", PhoneCore.checkVolumeLevel);
      PhoneCore.useCommDevice = settings.getIntParam("usecommdevice", PhoneCore.useCommDevice);
      // usecommdevice 0 sets focusAudio to 1 and 1 sets it to 2. Other values leave it unchanged,
      // and the focusaudio key read later overrides.
      if (PhoneCore.useCommDevice == 0) {
        settings.focusAudio = 1;
      } else if (PhoneCore.useCommDevice == 1) {
        settings.focusAudio = 2;
      }
      // A negative disableSameCall gets a platform default: 1 for web, sdk, mobile and tablet, 0
      // for server, service and gateway builds. Other platforms stay negative, and the key read
      // next overrides.
      if (PhoneCore.disableSameCall < 0) {
        if (PhoneCore.isWebMode || PhoneCore.isSdk) {
          PhoneCore.disableSameCall = 1;
        } else if (PhoneCore.isServerBuild || PhoneCore.isServiceMode || PhoneCore.isGatewayMode) {
          PhoneCore.disableSameCall = 0;
        } else if (PhoneCore.isMobile || PhoneCore.isTablet) {
          PhoneCore.disableSameCall = 1;
        }
      }
      PhoneCore.disableSameCall = settings.getIntParam("disablesamecall", PhoneCore.disableSameCall);
      settings.forceReregister = settings.getIntParam("forcereregister", settings.forceReregister);
      settings.searchForLocalAddress = settings.getIntParam("searchforlocaladdress", settings.searchForLocalAddress);
      settings.acceptHoldChange = settings.getIntParam("acceptholdchange", settings.acceptHoldChange);
      settings.addContactToRoute = settings.getIntParam("addcontacttoroute", settings.addContactToRoute);
      settings.httpContentLength = settings.getIntParam("httpcontentlength", settings.httpContentLength);
      settings.playbackStreamFormat = settings.getIntParam("playbacksteamformat", settings.playbackStreamFormat);
      settings.realtimePlayback = settings.getIntParam("realtimeplayback", settings.realtimePlayback);
      
      //do not keep voice record if not supported
      settings.voiceRecording = settings.getIntParam("voicerecording", settings.voiceRecording);
      // Voice recording needs licence level 30 and a recording licence; otherwise it is forced to
      // 0 with a warning.
      if (settings.voiceRecording > 0 && (PhoneCore.licenseLevel < 30 || PhoneCore.voiceRecordLicense < 1)) {
        settings.voiceRecording = 0; 
        settings.showWarning("WARNING,voice record " + settings.licenseNotice);
      }
      // lastEpVoiceRecording tracks the recording setting across runs. An explicit key saves the
      // new value when it changed. Without the key, the saved value is loaded and replaced by the
      // current setting when it is below 1 and different. Example: no key, saved 0 and
      // voiceRecording 1 save 1.
      if (settings.getParam("voicerecording", "").length() > 0) {
        if (settings.lastEpVoiceRecording != settings.voiceRecording) {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      } else {
        settings.lastEpVoiceRecording = settings.getIntParam("lastepvoicerecording", settings.lastEpVoiceRecording);
        if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording) {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      }
      
      settings.keepRecFiles = settings.getIntParam("keeprecfiles", settings.keepRecFiles);
      
      // On Android a present androidvoicerecording key sets recording to exactly 1 or 0, after the
      // licence check above.
      if (PhoneCore.isAndroid == true) {
        String androidvoicerec = settings.getParam("androidvoicerecording", "");
        if (androidvoicerec.length() > 0) {
          if (settings.getBoolParam("androidvoicerecording", false)) {
            settings.voiceRecording = 1;
          } else {
            settings.voiceRecording = 0;
          }
        }
      }
      String voicerecupload = settings.getParam("voicerecupload", "").trim();
      if (voicerecupload.length() > 0) {
        settings.setVoiceRecUpload(voicerecupload);
      }
      settings.voiceRecFormat = settings.getIntParam("voicerecformat", settings.voiceRecFormat);
      settings.syncVoiceRec = settings.getIntParam("syncvoicerec", settings.syncVoiceRec);
      settings.maxVoiceRecDiff = settings.getIntParam("maxvoicerecdiff", settings.maxVoiceRecDiff);
      // Synchronous voice recording needs enableaudiostreams of 3 or more.
      if (settings.enableAudioStreams < 3) {
        settings.syncVoiceRec = 0;
      }
      settings.voiceRecordingBuff = settings.getIntParam("voicerecordingbuff", settings.voiceRecordingBuff);
      settings.voiceRecFilename = settings.getIntParam("voicerecfilename", settings.voiceRecFilename);
      settings.voiceRecordingUploadSec = settings.getIntParam("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
      // ftpretry is read before uploadretry, which wins.
      settings.uploadRetry = settings.getIntParam("ftpretry", settings.uploadRetry);
      settings.uploadRetry = settings.getIntParam("uploadretry", settings.uploadRetry);
      settings.httpUploadMode = settings.getIntParam("httpuploadmode", settings.httpUploadMode);
      settings.voiceRecFilenamePrefix = settings.getParam("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);
      settings.voiceRecFtpAddr = settings.getParam("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
      settings.voiceRecHttpAddr = settings.getParam("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
      settings.httpRecStreaming = settings.getIntParam("httprecstreaming", settings.httpRecStreaming);
      settings.waitForUnregister = settings.getLongParam("waitforunregister", settings.waitForUnregister);
      settings.unregExtAccounts = settings.getIntParam("unregextraccounts", settings.unregExtAccounts);
      settings.clearCredentialsOnUnreg = settings.getIntParam("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);
      settings.disconUnregister = settings.getIntParam("disconunregister", settings.disconUnregister);
      settings.callerIdDisplay = settings.getIntParam("calleriddisplay", settings.callerIdDisplay);
      PhoneCore.autoUnregister = settings.getLongParam("autounregister", PhoneCore.autoUnregister);
      settings.rejectAction = settings.getIntParam("rejectaction", settings.rejectAction);
      settings.useHttpProxy = settings.getIntParam("usehttpproxy", settings.useHttpProxy);
      settings.useHttpProxy = settings.getIntParam("use_httpproxy", settings.useHttpProxy);
      // applyHttpProxy runs after both proxy keys are read.
      settings.applyHttpProxy();
      settings.httpMode = settings.getIntParam("httpmode", settings.httpMode);
      settings.favorizeContactAddr = settings.getIntParam("favorizecontactaddr", settings.favorizeContactAddr);
      settings.fixTheContactPort = settings.getIntParam("fixthecontactport", settings.fixTheContactPort);
      settings.checkTargetBranch = settings.getIntParam("checktargetbranch", settings.checkTargetBranch);
      settings.contactAddress = settings.getIntParam("contactaddress", settings.contactAddress);
      settings.contactAddressTransport = settings.getIntParam("contactaddresstransport", settings.contactAddressTransport);
      settings.contactAddressFailback = settings.getIntParam("contactaddressfailback", settings.contactAddressFailback);
      settings.unbindBeforeReregister = settings.getIntParam("unbindbeforereregister", settings.unbindBeforeReregister);
      settings.audioQueueMaxSize = settings.getIntParam("audioqueuemaxsize", settings.audioQueueMaxSize);
      settings.audioRecThread = settings.getIntParam("audiorecthread", settings.audioRecThread);
      settings.audioPlayThread = settings.getIntParam("audioplaythread", settings.audioPlayThread);
      settings.audioPlayThread2 = settings.getIntParam("audioplaythread2", settings.audioPlayThread2);
      settings.asyncAudioOpen = settings.getIntParam("asyncaudioopen", settings.asyncAudioOpen);
      settings.disconOnTransfer = settings.getIntParam("discontransfer", settings.disconOnTransfer);
      settings.allowVendorServices = settings.getIntParam("allowmizuservices", settings.allowVendorServices);
      settings.networkChecks = settings.getIntParam("networkchecks", settings.networkChecks);
      settings.networkChecksDomain = settings.getParam("networkchecksdomain", settings.networkChecksDomain);
      settings.checkSubscriptionState = settings.getIntParam("checksubscriptionstate", settings.checkSubscriptionState);
      settings.ackForAuthRequest = settings.getIntParam("ackforauthrequest", settings.ackForAuthRequest);
      settings.timer = settings.getLongParam("timer", settings.timer);
      settings.timer2 = settings.getLongParam("timer2", settings.timer2);
      settings.timer3 = settings.getLongParam("timer3", settings.timer3);
      // timer and timer3 below 1 become 10, and timer2 outside 1 to 1000 becomes 10. A timer2
      // other than 10 sets idleTimeout to timer2 times 12000, which the idletimeut key below can
      // still override. Example: timer2 5 gives idleTimeout 60000.
      if (settings.timer < 1) {
        settings.timer = 10;
      }
      if (settings.timer3 < 1) {
        settings.timer3 = 10;
      }
      if (settings.timer2 < 1 || settings.timer2>1000) {
      
        settings.timer2 = 10;
      }
      if (settings.timer2 != 10) {// we had custom settings
        settings.idleTimeout = settings.timer2 * 12000;
      }
      settings.mainLogicWaitMultiplier = settings.getIntParam("mainlogicwaitmultiplier", settings.mainLogicWaitMultiplier);
      settings.audioRecorder = settings.getIntParam("audiorecorder", settings.audioRecorder);
      settings.useRoutingApi = settings.getIntParam("useroutingapi", settings.useRoutingApi);
      settings.audioPlayer = settings.getIntParam("audioplayer", settings.audioPlayer);
      settings.speakerphonePlayer = settings.getIntParam("speakerphoneplayer", settings.speakerphonePlayer);
      settings.speakerphoneOutput = settings.getIntParam("speakerphoneoutput", settings.speakerphoneOutput);
      
      PhoneCore.audioManagerMode = settings.getIntParam("audiomanagermode", PhoneCore.audioManagerMode);
      PhoneCore.audioPlayerUsage = settings.getIntParam("audioplayerusage", PhoneCore.audioPlayerUsage);
      
      settings.incomingCallAlert = settings.getIntParam("incomingcallalert", settings.incomingCallAlert);
      settings.forceWifi = settings.getIntParam("forcewifi", settings.forceWifi);
      settings.honorDataSaver = settings.getIntParam("honordatasaver", settings.honorDataSaver);
      settings.honorDnd = settings.getIntParam("honordnd", settings.honorDnd);
      settings.dndExceptions = settings.getParam("dndexceptions", settings.dndExceptions);
      settings.honorAirplane = settings.getIntParam("honorairplan", settings.honorAirplane);
      settings.aSpeakerMode = settings.getIntParam("aspeakermode", settings.aSpeakerMode);
      settings.autoUseBluetooth = settings.getIntParam("autousebluetooth", settings.autoUseBluetooth);
      settings.acceptHeader = settings.getParam("acceptheader", settings.acceptHeader);
      settings.allowEventsHeader = settings.getParam("alloweventsheader", settings.allowEventsHeader);
      PhoneCore.charsetSip = settings.getParam("charset", PhoneCore.charsetSip);
      PhoneCore.charsetSip = settings.getParam("charset_sip", PhoneCore.charsetSip);
      PhoneCore.charsetBytes = settings.getParam("charset_bytes", PhoneCore.charsetBytes);
      PhoneCore.charsetMedia = settings.getParam("charset_media", PhoneCore.charsetMedia);
      // An unsupported charset name falls back to UTF-8, or to ISO-8859-1 when the name already
      // was UTF-8, and to an empty string when even the fallback is unsupported. Example: an
      // unknown name becomes UTF-8.
      if (PhoneCore.charsetSip.length() > 0) {
        try {
          if (Charset.isSupported(PhoneCore.charsetSip) != true) {
            if (PhoneCore.charsetSip.equalsIgnoreCase("UTF-8") != true) {
              PhoneCore.charsetSip = "UTF-8";
            } else {
              PhoneCore.charsetSip = "ISO-8859-1";
            }
            if (Charset.isSupported(PhoneCore.charsetSip) != true) {
              PhoneCore.charsetSip = "";
            }
          }
        } catch (Throwable t) {
          settings.logException(5, "phone.charset_sip not supported", t);
        }
      }
      // charset_bytes follows the same fallback rule as charset_sip; charset_media is not checked.
      if (PhoneCore.charsetBytes.length() > 0) {
        try {
          if (Charset.isSupported(PhoneCore.charsetBytes) != true) {
            if (PhoneCore.charsetBytes.equalsIgnoreCase("UTF-8") != true) {
              PhoneCore.charsetBytes = "UTF-8";
            } else {
              PhoneCore.charsetBytes = "ISO-8859-1";
            }
            if (Charset.isSupported(PhoneCore.charsetBytes) != true) {
              PhoneCore.charsetBytes = "";
            }
          }
        } catch (Throwable t) {
          settings.logException(5, "phone.charset_bytes not supported", t);
        }
      }
      settings.focusAudio = settings.getIntParam("focusaudio", settings.focusAudio);
      settings.speakerMode = settings.getIntParam("speakermode", settings.speakerMode);
      settings.enableRtcp = settings.getBoolParam("enablertcp", settings.enableRtcp);
      // Each pair reads the long key first and the short key second, so rtcp and prack win.
      settings.enableRtcp = settings.getBoolParam("rtcp", settings.enableRtcp);
      settings.enablePrack = settings.getBoolParam("enableprack", settings.enablePrack);
      settings.enablePrack = settings.getBoolParam("prack", settings.enablePrack);
      settings.sendSessionId = settings.getIntParam("sessionid", settings.sendSessionId);
      settings.sendSessionId = settings.getIntParam("sendsessionid", settings.sendSessionId);
      settings.sendRegistrationEvent = settings.getBoolParam("sendregistrationevent", settings.sendRegistrationEvent);
      PhoneCore.alternateLocalPorts = settings.getParam("alternatelocalports", PhoneCore.alternateLocalPorts);
      settings.hasConnect = settings.getBoolParam("hasconnect", settings.hasConnect);
      PhoneCore.hasGui = settings.getBoolParam("hasgui", PhoneCore.hasGui);
      settings.localAddrFromSock = settings.getIntParam("localaddrfromsock", settings.localAddrFromSock);
      settings.udpConnect = settings.getIntParam("udpconnect", settings.udpConnect);
      settings.optionsAnswer = settings.getIntParam("optionsanswer", settings.optionsAnswer);
      settings.voicemail = settings.getIntParam("voicemail", settings.voicemail);
      settings.voicemailFailed = settings.getIntParam("voicemailfailed", settings.voicemailFailed);
      // adbtlc selects one of two API calls by exact code: 741 calls API_SetBChange and 914 calls
      // API_SetAChange; other values do nothing.
      intparam = settings.getIntParam("adbtlc", 0);
      if (intparam == 741) {
        phone.API_SetBChange();
      } else if (intparam == 914) {
        phone.API_SetAChange();
      }
      // Voicemail needs licence level 30; below it the value is forced to 0 after being read.
      if (PhoneCore.licenseLevel < 30) {
        settings.voicemail = 0;
      }
      PhoneCore.voicemailNumber = settings.getParam("voicemailnum", PhoneCore.voicemailNumber);
      settings.mustConnect = settings.getBoolParam("mustconnect", settings.mustConnect);
      settings.preferUserSettings = settings.getBoolParam("preferusersettings", settings.preferUserSettings);
      settings.hasHold = settings.getBoolParam("hashold", settings.hasHold);
      settings.hasMute = settings.getBoolParam("hasmute", settings.hasMute);
      settings.checkSrvRecords = settings.getIntParam("checksrvrecords", settings.checkSrvRecords);
      settings.checkMultiARecords = settings.getIntParam("checkmultiarecords", settings.checkMultiARecords);
      settings.dnsCanFailover = settings.getIntParam("dnscanfailower", settings.dnsCanFailover);
      settings.dnsCanFailover = settings.getIntParam("srvcanfailower", settings.dnsCanFailover);
      settings.srvAllWeight = settings.getIntParam("srvallweight", settings.srvAllWeight);
      settings.hasRedial = settings.getBoolParam("hasredial", settings.hasRedial);
      settings.refreshMixers = settings.getIntParam("refreshmixers", settings.refreshMixers);
      settings.mediaOpenRst = settings.getIntParam("mediaopenrst", settings.mediaOpenRst);
      settings.mediaOpenTimeout = settings.getLongParam("mediaopentimeout", settings.mediaOpenTimeout);
      settings.useAudioDevicePlayback = settings.getBoolParam("useaudiodeviceplayback", settings.useAudioDevicePlayback);
      String audir;
      settings.checkMicrophone = settings.getIntParam("checkmicrophone", settings.checkMicrophone);
      // checkmicrophone 2 forces device recording on, and -1 forces it off.
      if (settings.checkMicrophone == 2) {
        settings.useAudioDeviceRecord = true;
      } else if (settings.checkMicrophone == -1) {
        settings.useAudioDeviceRecord = false;
      }
      audir = settings.getParam("useaudiodevicerecord", "");
      // A present useaudiodevicerecord key overrides this. In boolean form it adjusts
      // checkMicrophone: true turns -1 into 0, and false turns 2 into 1. In numeric form 2, 1 and
      // 0 turn recording on with that checkMicrophone value, and -1 turns it off with
      // checkMicrophone 0. Example: 1 gives recording on and checkMicrophone 1.
      if (audir.length() > 0) {
        settings.useAudioDeviceRecord = settings.getBoolParam("useaudiodevicerecord", settings.useAudioDeviceRecord);
        audir = settings.getParam("useaudiodevicerecord", "");
        if ((audir.equalsIgnoreCase("false")) || (audir.equalsIgnoreCase("true"))) {
          if (settings.useAudioDeviceRecord) {
            if (settings.checkMicrophone == -1) {
              settings.checkMicrophone = 0;
            }
          } else if (settings.checkMicrophone == 2) {
            settings.checkMicrophone = 1;
          }
        } else if ((audir.equals("-1")) || (audir.equals("0")) || (audir.equals("1")) || (audir.equals("2"))) {
          switch (PhoneCore.parseInt(audir, -2)) {
            case 2:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 2;
              break;
            case 1:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 1;
              break;
            case 0:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 0;
              break;
            case -1:
              settings.useAudioDeviceRecord = false;
              settings.checkMicrophone = 0;
              break;
          }
        }
      }
      settings.hasConference = settings.getBoolParam("hasconference", settings.hasConference);
      settings.conferenceAddAllLines = settings.getIntParam("conference_addalllines", settings.conferenceAddAllLines);
      settings.conferenceTrackLines = settings.getIntParam("conference_tracklines", settings.conferenceTrackLines);
      settings.hasAudio = settings.getBoolParam("hasaudio", settings.hasAudio);
      PhoneCore.logToConsole = settings.getIntParam("logtoconsole", PhoneCore.logToConsole);
      PhoneCore.logcat = settings.getBoolParam("logcat", PhoneCore.logcat);
      PhoneCore.systemOut = settings.getBoolParam("systemout", PhoneCore.systemOut);
      PhoneCore.logQueueSize = settings.getIntParam("logquesize", PhoneCore.logQueueSize);
      settings.changeAudioDevImmediate = settings.getBoolParam("changeaudiodevimmediate", settings.changeAudioDevImmediate);
      settings.autoAcceptPresenceRequests = settings.getIntParam("autoacceptpresencrequests", settings.autoAcceptPresenceRequests);
      settings.forceGc = settings.getIntParam("forcegc", settings.forceGc);
      settings.invRecordRoute = settings.getBoolParam("invrecordroute", settings.invRecordRoute);
      settings.changeSpToRing = settings.getIntParam("changesptoring", settings.changeSpToRing);
      settings.nextCallId = settings.getParam("nextcallid", settings.nextCallId);
      // A non-empty nextcallid is used once: the stored value is cleared right after reading, so
      // the next start does not reuse it.
      if (settings.nextCallId.length() > 0) {
        settings.storeValue("nextcallid", "");
      }
      settings.ringCode = settings.getIntParam("ringcode", settings.ringCode);
      PhoneCore.sendSessionProgress = settings.getIntParam("sendsessionprogress", PhoneCore.sendSessionProgress);
      settings.discCode = settings.getIntParam("disccode", settings.discCode);
      settings.disableLocalhostQuery = settings.getIntParam("disablelocalhostquery", settings.disableLocalhostQuery);
      settings.userRejectDiscCode = settings.getIntParam("userrejectdisccode", settings.userRejectDiscCode);
      settings.blockRejectCode = settings.getIntParam("blockrejectcode", settings.blockRejectCode);
      settings.keepAliveInterval = settings.getLongParam("keepaliveival", settings.keepAliveInterval);
      // sipkeepalive false sets the keep-alive interval to 0, whatever keepaliveival says.
      if (settings.getBoolParam("sipkeepalive", true) == false) {
        settings.keepAliveInterval = 0;
      }
      settings.rtpKeepAliveInterval = settings.getLongParam("rtpkeepaliveival", settings.rtpKeepAliveInterval);
      settings.rtpKeepAliveMultiplier = settings.getLongParam("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
      settings.keepAliveType = settings.getIntParam("keepalivetype", settings.keepAliveType);
      settings.reconnectOnNoKeepAlive = settings.getIntParam("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);
      settings.presenceExpire = settings.getLongParam("presenceexpiresec", settings.presenceExpire);
      settings.presenceExpire = settings.getLongParam("presenceexpire", settings.presenceExpire);
      settings.ringTimeout = settings.getLongParam("ringtimeot", settings.ringTimeout);
      settings.ringTimeout = settings.getLongParam("ringtimeout", settings.ringTimeout);
      settings.callTimeout = settings.getLongParam("calltimeout", settings.callTimeout);
      // A call timeout below 1 gives a fixed maximum call duration of 64800000; otherwise the
      // timeout itself becomes the maximum.
      if (settings.callTimeout < 1) {
        settings.maxCallDuration = 64800000L;
      } else {
        settings.maxCallDuration = settings.callTimeout;
      }
      settings.idleTimeout = settings.getLongParam("idletimeut", settings.idleTimeout);
      // Four popup keys are read in turn, and incomingcallpopup, read last, wins.
      settings.incomingCallPopup = settings.getIntParam("hasincomigcall", settings.incomingCallPopup);
      settings.incomingCallPopup = settings.getIntParam("hasincomingcall", settings.incomingCallPopup);
      settings.incomingCallPopup = settings.getIntParam("hasincomingcallpopup", settings.incomingCallPopup);
      settings.incomingCallPopup = settings.getIntParam("incomingcallpopup", settings.incomingCallPopup);
      settings.hasLogo = settings.getBoolParam("haslogo", settings.hasLogo);
      settings.stereoMode = settings.getBoolParam("stereomode", settings.stereoMode);
      settings.startRecordingFirst = settings.getBoolParam("startrecordingfirst", settings.startRecordingFirst);
      settings.enableAecOnMac = settings.getBoolParam("enableaeconmac", settings.enableAecOnMac);
      settings.opusOnMac32bit = settings.getBoolParam("opusonmac32bit", settings.opusOnMac32bit);
      settings.sendRtpOnMuted = settings.getBoolParam("sendrtponmuted", settings.sendRtpOnMuted);
      settings.checkHeadset = settings.getBoolParam("checkheadset", settings.checkHeadset);
      PhoneCore.fcmSent = settings.getIntParam("fcmsent", PhoneCore.fcmSent);
      settings.sendRtpOnFailed = settings.getIntParam("sendrtponfailed", settings.sendRtpOnFailed);
      settings.sendRtpOnDisabled = settings.getIntParam("sendrtpondisabled", settings.sendRtpOnDisabled);
      String message = settings.getParam("messagedlg", "");
      // showConfirmDialog is modal, so loading stops until the message is dismissed.
      if (message.length() > 0) {
        JOptionPane.showConfirmDialog(null, message, "Quarivia -Message", JOptionPane.DEFAULT_OPTION);
      }
      settings.sendMac = settings.getBoolParam("sendmac", settings.sendMac);
      settings.sendSipLine = settings.getParam("sendsipline", settings.sendSipLine);
      settings.ringtone = settings.getParam("ringtone", settings.ringtone);
      settings.ringtoneOut = settings.getParam("ringtoneout", settings.ringtoneOut);
      settings.playDtmfSound = settings.getIntParam("playdtmfsound", settings.playDtmfSound);
      settings.beepOnConnect = settings.getIntParam("beeponconnect", settings.beepOnConnect);
      settings.beepOnIncoming = settings.getIntParam("beeponincoming", settings.beepOnIncoming);
      settings.ringInCall = settings.getIntParam("ringincall", settings.ringInCall);
      settings.geolocation = settings.getIntParam("geolocation", settings.geolocation);
      settings.altExternPublicIp = settings.getIntParam("altexternpublicip", settings.altExternPublicIp);
      settings.extCheckLocalIp = settings.getIntParam("extchecklocalip", settings.extCheckLocalIp);
      settings.beepType = settings.getIntParam("beeptype", settings.beepType);
      settings.systemBeepType = settings.getIntParam("systembeeptype", settings.systemBeepType);
      settings.beepFrequency = settings.getIntParam("beepfrequency", settings.beepFrequency);
      settings.vadStatInterval = settings.getLongParam("vadstat_ival", settings.vadStatInterval);
      settings.enableNoMicVoiceWarning = settings.getIntParam("enablenomicvoicewarning", settings.enableNoMicVoiceWarning);
      settings.vadStat = settings.getIntParam("vadstat", settings.vadStat);
      // vadStat 1 becomes 2 when the network delay exceeds 1500. A vadStat above 1 raises vad to 4
      // unless vad is 1 or already 4 or more. The vad keys read next override.
      if (settings.vadStat == 1 && settings.getNetworkDelay() > 1500) {
        settings.vadStat = 2;
      }
      if (settings.vadStat > 1 && settings.vad < 4 && settings.vad != 1) {
        settings.vad = 4;
      }
      settings.vad = settings.getIntParam("alwaysvad", settings.vad);
      settings.vad = settings.getIntParam("vad", settings.vad);
      settings.forceVad = settings.getIntParam("forcevad", settings.forceVad);
      settings.vadByLine = settings.getIntParam("vadbyline", settings.vadByLine);
      settings.proximitySensor = settings.getIntParam("proximitysensor", settings.proximitySensor);
      settings.plc = settings.getBoolParam("plc", settings.plc);
      settings.aec = settings.getIntParam("aec", settings.aec);
      // aec2 defaults to 1. Below 1 aecFast is 0; above 1 aecFast is 2, and above 2 aecVolume is
      // also 2; exactly 1 with aec above 2 gives aecFast 2. Example: aec2 3 gives aecFast 2 and
      // aecVolume 2.
      int aec2 = settings.getIntParam("aec2", 1);

      if (aec2 < 1) {
        settings.aecFast = 0;
      } else if (aec2 > 1) {
        settings.aecFast = 2;
        if (aec2 > 2) {
          settings.aecVolume = 2;
        }
      } else if (settings.aec > 2) {
        settings.aecFast = 2;
      }
      
      // aecFast 1 with aec on but no AEC library becomes 2 before the explicit aec_fast key is
      // read. Afterwards aecFast 1 with aec off becomes 0.
      if (settings.aecFast == 1 && settings.aec > 0 && settings.hasAecLibrary() == false) {
        settings.aecFast = 2;
      }
      
      settings.aecFast = settings.getIntParam("aec_fast", settings.aecFast);
      settings.aecVolume = settings.getIntParam("aec_volume", settings.aecVolume);
      settings.aecVolumeChange = settings.getIntParam("aecvolumechange", settings.aecVolumeChange);
      if (settings.aec < 1 && settings.aecFast == 1) {
        settings.aecFast = 0;
      }

      settings.denoise = settings.getIntParam("denoise", settings.denoise);
      
      settings.silenceSuppress = settings.getIntParam("silencesupress", settings.silenceSuppress);
      
      // silencesupress -1 means automatic: the result is 0 unless the network delay exceeds 1000,
      // connection quality is below 1 and silenceSuppressForce is not 0. The force value used here
      // is the earlier one, because silencesupressforce is read just after; a force of 0 or 1 then
      // overrides the result.
      if (settings.silenceSuppress == -1) {
         settings.silenceSuppress = 0;
         if (settings.getNetworkDelay() > 1000 && settings.getConnectionQuality() < 1 && settings.silenceSuppressForce != 0) {
           phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
           settings.silenceSuppress = 1;
         }
      }
      settings.silenceSuppressForce = settings.getIntParam("silencesupressforce", settings.silenceSuppressForce);
      if (settings.silenceSuppressForce == 0) {
        settings.silenceSuppress = 0;
      } else if (settings.silenceSuppressForce == 1) {
        settings.silenceSuppress = 1;
      }

      // A network delay above 2000 raises lowBandwidthLevel to 3 when it is lower.
      if (PhoneCore.lowBandwidthLevel < 3 && settings.getNetworkDelay() > 2000) {
        PhoneCore.lowBandwidthLevel = 3;
      } 
      
      settings.agc = settings.getIntParam("agc", settings.agc);
      settings.denoise = settings.getIntParam("denoise", settings.denoise);
      // silencesupress_fast defaults to the resolved silence suppression value.
      settings.silenceSuppressFast = settings.getIntParam("silencesupress_fast", settings.silenceSuppress);
      settings.agc = settings.getIntParam("agc", settings.agc);
      settings.agcFast = settings.getIntParam("agc_fast", settings.agcFast);
      // Without an AEC library and with aec below 3, aec, denoise, silence suppression and agc are
      // all switched off. Example: aec 2 on a system without the library ends with all four at 0.
      if (settings.aec < 3 && settings.hasAecLibrary() == false) {
        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
        settings.aec = 0;
        settings.denoise = 0;
        settings.silenceSuppress = 0;
        settings.agc = 0;
      }
      settings.codecFrameCount = settings.getIntParam("codecframecount", settings.codecFrameCount);
      settings.useLastRecvFrameCount = settings.getIntParam("uselastrecvframecount", settings.useLastRecvFrameCount);
      settings.ptime = settings.getIntParam("ptime", settings.ptime);
      settings.incCodecFrameCount = settings.getIntParam("inccodecframecount", settings.incCodecFrameCount);
      settings.incCodecFrameCountHttp = settings.getIntParam("inccodecframecounthttp", settings.incCodecFrameCountHttp);
      settings.autoServerSelect = settings.getBoolParam("autoserverselect", settings.autoServerSelect);
      settings.hasVolume = settings.getIntParam("hasvolume", settings.hasVolume);
      // displayvolumecontrols false sets hasVolume to 0; true raises it to 1 only when it is below
      // 1.
      String volumecontrols = settings.getParam("displayvolumecontrols", "");
      if (volumecontrols.equalsIgnoreCase("false")) {
        settings.hasVolume = 0;
      } else if ((volumecontrols.equalsIgnoreCase("true")) && (settings.hasVolume < 1)) {
        settings.hasVolume = 1;
      }
      int hasc, tms;
      // textmessaging wins when given with any value of -1 or more. Otherwise haschat maps 0 to 0,
      // 1 to 3, 2 to 5, 3 to 6 and 4 to -1; other values, or an absent key, leave textMessaging
      // unchanged. -2 marks an absent key for both.
      hasc = settings.getIntParam("haschat", -2);
      tms = settings.getIntParam("textmessaging", -2);
      if (tms >= -1) {
        PhoneCore.textMessaging = tms;
      } else {
        // map the older haschat values to textmessaging
        if (hasc >= 0) {
          switch (hasc) {
            case 1:
              PhoneCore.textMessaging = 3;
              break;
            case 2:
              PhoneCore.textMessaging = 5;
              break;
            case 3:
              PhoneCore.textMessaging = 6;
              break;
            case 4:
              PhoneCore.textMessaging = -1;
              break;
            case 0:
              PhoneCore.textMessaging = 0;
              break;
          }
        }
      }
      PhoneCore.displayChat = settings.getIntParam("displaychat", PhoneCore.displayChat);
      // A negative displayChat becomes 1 for a chat client, and 0 without a GUI, when embedded or
      // on Android; in other cases it stays negative.
      if (PhoneCore.displayChat < 0) {
        if (PhoneCore.isChatClient) {
          PhoneCore.displayChat = 1;
        } else {
          if (!PhoneCore.hasGui || PhoneCore.isEmbedded || PhoneCore.isAndroid) {
            PhoneCore.displayChat = 0;
          }
        }
      }
      settings.hasCall = settings.getIntParam("hascall", settings.hasCall);
      settings.volumeIcons = settings.getIntParam("volumeicons", settings.volumeIcons);
      settings.pwdEncrypted = settings.getIntParam("pwdencrypted", settings.pwdEncrypted);
      PhoneCore.encryptionMethod = settings.getIntParam("encryptionmethod", PhoneCore.encryptionMethod);
      PhoneCore.encryptionSeries = settings.getIntParam("encryptionseries", PhoneCore.encryptionSeries);
      // applyEncryptionSeries runs only for a series above 1.
      if (PhoneCore.encryptionSeries > 1) {
        settings.applyEncryptionSeries();
      }
      settings.aecRecBuffCount = settings.getIntParam("aecrecbuffcount", settings.aecRecBuffCount);
      settings.stats = settings.getIntParam("stats", settings.stats);
      settings.stats = settings.getIntParam("jsscripstats", settings.stats);
      settings.rtpStat = settings.getIntParam("rtpstat", settings.rtpStat);
      settings.sipMsgNotifications = settings.getIntParam("sipmsgnotifications", settings.sipMsgNotifications);
      settings.quariviaToJsMode = settings.getIntParam("webphonetojsmode", settings.quariviaToJsMode);
      settings.keepDeviceAwakeInCall = settings.getIntParam("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);
      settings.httpSessionTimeout = settings.getLongParam("httpsessiontimeout", settings.httpSessionTimeout);
      settings.aecFilterLength = settings.getIntParam("aecfilterlength", settings.aecFilterLength);
      settings.playSideAec = settings.getIntParam("playsideaec", settings.playSideAec);
      settings.checkIfSdpReceived = settings.getIntParam("checkifsdpreceived", settings.checkIfSdpReceived);
      settings.autoCfgSave = settings.getIntParam("autocfgsave", settings.autoCfgSave);
      settings.asyncFileSave = settings.getIntParam("asyncfilesave", settings.asyncFileSave);
      // With automatic config saving off, the save checkbox jCheckBox1 is hidden.
      if (settings.autoCfgSave == 0) {
        phone.jCheckBox1.setVisible(false);
      }
      settings.unlockPhone = settings.getBoolParam("unlockphone", settings.unlockPhone);
      settings.multilineGui = settings.getBoolParam("multilinegui", settings.multilineGui);
      settings.handleAppletStop = settings.getBoolParam("handleappletstop", settings.handleAppletStop);
      settings.cpuAlwaysPartialLock = settings.getBoolParam("cpualwayspartiallock", settings.cpuAlwaysPartialLock);
      settings.cpuPartialLock = settings.getBoolParam("cpupartiallock", settings.cpuPartialLock);
      settings.autoMute = settings.getIntParam("automute", settings.autoMute);
      settings.disableTransferRequests = settings.getIntParam("disabletransferrequests", settings.disableTransferRequests);
      settings.strictSsrc = settings.getIntParam("strictssrc", settings.strictSsrc);
      settings.acceptSettingsFromSip = settings.getIntParam("acceptsettingsfromsip", settings.acceptSettingsFromSip);
      settings.enableAutoAccept = settings.getIntParam("enableautoaccept", settings.enableAutoAccept);
      // The older autoaccept key counts only when enableautoaccept is absent: true gives 3 and
      // false gives 1.
      if ((settings.getParam("autoaccept", "")).length() > 0) {
        if ((settings.getParam("enableautoaccept", "")).length() < 1) {
          if (settings.getBoolParam("autoaccept", false)) {
            settings.enableAutoAccept = 3;
          } else {
            settings.enableAutoAccept = 1;
          }
        }
      }
      settings.autoAcceptDelay = settings.getIntParam("autoacceptdelay", settings.autoAcceptDelay);
      // The auto-accept header is lowercased with PhoneCore.locale; autoacceptheader is read
      // second and wins.
      settings.autoAcceptHeader = settings.getParam("autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(PhoneCore.locale);
      settings.autoAcceptHeader = settings.getParam("autoacceptheader", settings.autoAcceptHeader).toLowerCase(PhoneCore.locale);
      settings.autoIgnore = settings.getIntParam("autoignore", settings.autoIgnore);
      settings.checkNativeCall = settings.getIntParam("checknativecall", settings.checkNativeCall);
      
      PhoneCore.nativeCallIntegration = settings.getIntParam("nativecallintegration", PhoneCore.nativeCallIntegration);
      
      settings.hideAutoCalls = settings.getIntParam("hideautocalls", settings.hideAutoCalls);
      settings.hideAutoCalls = settings.getIntParam("hideautocall", settings.hideAutoCalls);
      settings.useNativeAudio = settings.getIntParam("usenativeaudio", settings.useNativeAudio);
      settings.preinitWinAudio = settings.getIntParam("preinitwinaudio", settings.preinitWinAudio);
      PhoneCore.checkVolumeSettings = settings.getIntParam("checkvolumesettings", PhoneCore.checkVolumeSettings);
      PhoneCore.separateChatDiag = settings.getIntParam("separatechatdiag", PhoneCore.separateChatDiag);
      PhoneCore.notifyChatId = settings.getIntParam("nitifychatid", PhoneCore.notifyChatId);
      PhoneCore.notifyChatId = settings.getIntParam("notifychatid", PhoneCore.notifyChatId);
      settings.rejectOnPhoneBusy = settings.getIntParam("rejectonphonebusy", settings.rejectOnPhoneBusy);
      int voipbusy;
      // rejectonvoipbusy 3 is decided by the network delay: below 770 gives 0, otherwise 1. A
      // value of 0 sets rejectOnBusy true and any other value sets it false; the rejectonbusy key
      // below overrides. Example: delay 500 gives 0 and rejectOnBusy true.
      if (settings.getParam("rejectonvoipbusy", "").length() > 0) {
        voipbusy = settings.getIntParam("rejectonvoipbusy", 3);
        // 3 means automatic: decided by the network delay
        if (voipbusy == 3) {
          if (settings.getNetworkDelay() < 770) {
            voipbusy = 0;
          } else {
            voipbusy = 1;
          }
        }
        if (voipbusy == 0) {
          settings.rejectOnBusy = true;
        } else {
          settings.rejectOnBusy = false;
        }
      }

      settings.callForwardOnBusy = settings.getParam("callforwardonbusy", settings.callForwardOnBusy).trim();
      settings.callForwardAlways = settings.getParam("callforwardalways", settings.callForwardAlways).trim();
      settings.callForwardOnNoAnswer = settings.getParam("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();
      settings.callForwardOnNoAnswerTimeout = settings.getIntParam("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);
      settings.allowTransferNotConnectedCalls = settings.getBoolParam("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
      settings.rejectOnBusy = settings.getBoolParam("rejectonbusy", settings.rejectOnBusy);
      settings.maxSimCalls = settings.getIntParam("maxsimcalls", settings.maxSimCalls);
      settings.autoHold = settings.getIntParam("autohold", settings.autoHold);
      settings.detectDtmf = settings.getIntParam("detectdtmf", settings.detectDtmf);
      int forwardmode;
      // An autoanswer_forward of 0 or more selects a call handling preset. 0 clears forwarding and
      // auto answer with enableAutoAccept 1. 1 clears forwarding and auto answers with
      // enableAutoAccept 3. 2 forwards always to the first non-empty of the always, busy, auto and
      // no-answer targets. 3 keeps an auto forward target filled from always or busy and clears
      // always. 4 and 5 clear forwarding and set autoIgnore to 1 or 2. Modes 2 to 5 set
      // enableAutoAccept 0.
      forwardmode = settings.getIntParam("autoanswer_forward", -1);
      if (forwardmode >= 0) {
        if (forwardmode == 0) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.callForwardOnNoAnswer = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 1;
        } else if (forwardmode == 1) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.callForwardOnNoAnswer = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = true;
          settings.enableAutoAccept = 3;
        } else if (forwardmode == 2) {
          if (settings.callForwardAlways.length() < 1) {
            settings.callForwardAlways = settings.callForwardOnBusy;
          }
          if (settings.callForwardAlways.length() < 1) {
            settings.callForwardAlways = settings.autoForwardTarget;
          }
          if (settings.callForwardAlways.length() < 1) {
            settings.callForwardAlways = settings.callForwardOnNoAnswer;
          }
          settings.autoForwardTarget = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        } else if (forwardmode == 3) {
          if (settings.autoForwardTarget.length() < 1) {
            settings.autoForwardTarget = settings.callForwardAlways;
          }
          if (settings.autoForwardTarget.length() < 1) {
            settings.autoForwardTarget = settings.callForwardOnBusy;
          }
          settings.callForwardAlways = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        } else if (forwardmode == 4) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.autoIgnore = 1;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        } else if (forwardmode == 5) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.autoIgnore = 2;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        }
      }
      // xdidChange counts down once per start and the new value is saved. Example: 3 becomes 2 and
      // is stored, so three starts bring it to 0.
      PhoneCore.xdidChange = settings.getIntParam("xdidchange", PhoneCore.xdidChange);
      if (PhoneCore.xdidChange > 0) {
        PhoneCore.xdidChange--;
        settings.saveInt("xdidchange", PhoneCore.xdidChange);
      }
      settings.recAudioBuffers = settings.getIntParam("recaudiobuffers", settings.recAudioBuffers);
      settings.recAudioMode = settings.getIntParam("recaudiomode", settings.recAudioMode);
      // polling, jsscriptpoll and notificationevents are read in turn, and the final value is
      // copied to pollingOriginal.
      settings.polling = settings.getIntParam("polling", settings.polling);
      settings.polling = settings.getIntParam("jsscriptpoll", settings.polling);
      settings.polling = settings.getIntParam("notificationevents", settings.polling);
      settings.pollingOriginal = settings.polling;
      settings.events = settings.getIntParam("events", settings.events);
      settings.events = settings.getIntParam("jsscriptevents", settings.events);
      settings.events = settings.getIntParam("jsscriptevent", settings.events);
      settings.events = settings.getIntParam("javascriptevents", settings.events);
      settings.notificationsSingleton = settings.getIntParam("notificationssingleton", settings.notificationsSingleton);
      settings.notificationEventThread = settings.getIntParam("notificationeventthread", settings.notificationEventThread);
      settings.mainTimer = settings.getIntParam("maintimer", settings.mainTimer);
      settings.setFinalCodec = settings.getIntParam("setfinalcodec", settings.setFinalCodec);
      settings.autoDisableCodec = settings.getIntParam("autodisablecodec", settings.autoDisableCodec);
      settings.sendHighLoadNotifications = settings.getIntParam("sendhighloadnotifications", settings.sendHighLoadNotifications);
      settings.checkPermissions = settings.getIntParam("checkpermissions", settings.checkPermissions);
      settings.answerWithAllCodec = settings.getIntParam("answerwithallcodec", settings.answerWithAllCodec);
      settings.ignorePrevHoldState = settings.getIntParam("ignoreprevholdstate", settings.ignorePrevHoldState);
      settings.dtmfMode = settings.getIntParam("dtmfmode", settings.dtmfMode);
      settings.dtmfWait = settings.getIntParam("dtmfwait", settings.dtmfWait);
      settings.dtmfDuration = settings.getIntParam("dtmfduration", settings.dtmfDuration);
      settings.callReceiver = settings.getIntParam("callreceiver", settings.callReceiver);
      // backgroundcalls defaults to -2, which changes nothing. -1 sets callReceiver to -1, 0 sets
      // it to 1 unless it is already 0, and 1 sets it to 2.
      intparam = settings.getIntParam("backgroundcalls", -2);
      switch (intparam) {
        case -1:
          settings.callReceiver = -1;
          break;
        case 0:
          if (settings.callReceiver != 0) {
            settings.callReceiver = 1;
          }
          break;
        case 1:
          settings.callReceiver = 2;
          break;
      }
      settings.pushType = settings.getIntParam("pushtype", settings.pushType);
      settings.infoContentType = settings.getParam("infocontenttype", settings.infoContentType);
      // infocontenttype, contenttype and customcontenttype are read in turn, and the last one
      // present wins.
      settings.infoContentType = settings.getParam("contenttype", settings.infoContentType);
      settings.infoContentType = settings.getParam("customcontenttype", settings.infoContentType);
      settings.sendEarlyDtmf = settings.getIntParam("sendearlydtmf", settings.sendEarlyDtmf);
      settings.pcmaEncMode = settings.getIntParam("pcmaencmode", settings.pcmaEncMode);
      // A call without RTP for mediatimeout seconds raises RTPT and ends, or with mediatimeoutnotify
      // above 0 only raises RTPT (Endpoint.mediaLoop).
      settings.mediaTimeout = settings.getLongParam("mediatimeout", settings.mediaTimeout);
      // Without a media timeout the notify value is read with default 0, so an earlier notify
      // value is dropped; with a timeout the current value is the default.
      if (settings.mediaTimeout < 1) {
        settings.mediaTimeoutNotify = settings.getIntParam("mediatimeoutnotify", 0);
      } else {
        settings.mediaTimeoutNotify = settings.getLongParam("mediatimeoutnotify", settings.mediaTimeoutNotify);
      }
      settings.maxSipMessageSize = settings.getIntParam("maxsipmessagesize", settings.maxSipMessageSize);
      settings.maxMaxSipMessageSize = settings.getIntParam("maxmaxsipmessagesize", settings.maxMaxSipMessageSize);
      PhoneCore.normalizeNumber = settings.getIntParam("normalizenumber", PhoneCore.normalizeNumber);
      settings.canCloseAudioLine = settings.getIntParam("cancloseaudioline", settings.canCloseAudioLine);
      settings.noStopRing = settings.getIntParam("nostopring", settings.noStopRing);
      settings.stopRingBeforePlay = settings.getIntParam("stopringbeforeplay", settings.stopRingBeforePlay);
      settings.singleAudioStream = settings.getIntParam("singleaudiostream", settings.singleAudioStream);
      settings.forceSingleAudioStream = settings.getIntParam("forcesingleautiostream", settings.forceSingleAudioStream);
      settings.strictAudioCheck = settings.getIntParam("strictaudiocheck", settings.strictAudioCheck);
      settings.jsAsyncSend = settings.getIntParam("jsasyncsend", settings.jsAsyncSend);
      settings.separateAudioPlayerForEp = settings.getIntParam("separateaudioplayerforep", settings.separateAudioPlayerForEp);
      settings.dnsLookup = settings.getIntParam("dnslookup", settings.dnsLookup);
      settings.saveDnsResults = settings.getIntParam("savednsresults", settings.saveDnsResults);
      settings.waitForClose = settings.getIntParam("waitforclose", settings.waitForClose);
      settings.tlsPolicy = settings.getIntParam("tlspolicy", settings.tlsPolicy);
      settings.keystoreType = settings.getParam("tlsclientcerttype", settings.keystoreType);
      settings.clientCertFile = settings.getParam("tlsclientcertfile", settings.clientCertFile);
      settings.keystorePassword = settings.getParam("tlsclientcertpass", settings.keystorePassword);
      settings.tlsContext = settings.getParam("tlscontext", settings.tlsContext);
      settings.sipDomain = settings.getParam("sipdomain", settings.sipDomain);
      PhoneCore.ssidValue = settings.getParam("ssidval", PhoneCore.ssidValue);
      settings.increasePriority = settings.getBoolParam("increasepriority", settings.increasePriority);
      PhoneCore.offlineChat = settings.getIntParam("offlinechat", PhoneCore.offlineChat);
      // offlinechat is read twice, once as a number and once as text.
      PhoneCore.offlineChatText = settings.getParam("offlinechat", PhoneCore.offlineChatText).trim();
      PhoneCore.chatAcceptAsOk = settings.getIntParam("chatacceptasok", PhoneCore.chatAcceptAsOk);
      PhoneCore.base64Chat = settings.getIntParam("base64chat", PhoneCore.base64Chat);

      settings.useNativeAudioTurnedOffAt = settings.getIntParam("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);

      settings.sendEarlyAck = settings.getIntParam("sendearlyack", settings.sendEarlyAck);
      // sendearlymedia true gives earlyMedia 5 and false gives 2. A numeric value of 0 or more is
      // used as shifted, so 1 becomes 4, and then earlymedia can override it; that override is
      // skipped for the two word forms.
      String sendearlymedia = settings.getParam("sendearlymedia", "");
      if (sendearlymedia.equals("true")) {
        settings.earlyMedia = 5;
      } else if (sendearlymedia.equals("false")) {
        settings.earlyMedia = 2;
      } else {
        intparam = settings.getIntParam("sendearlymedia", -1);
        if (intparam >= 0) {
          // numeric values above 0 are shifted by 3
          if (intparam > 0) {
            intparam += 3;
          }
          settings.earlyMedia = intparam;
        }
        settings.earlyMedia = settings.getIntParam("earlymedia", settings.earlyMedia);
      }     
    } catch (Throwable t) {
      // Everything in this step shares one try block, so an exception stops all later keys.
      // initState 3 records that, and the error is logged at level 3.
      settings.initState = 3;
      settings.logException(3, "init 0", t);
    }

  }





    /**
     * Three independent try blocks: window objects and volume, then the auto call flag, then
     * server, proxy and username resolution. A null phone returns from the whole method, not just
     * from the first block.
     */
    private void applyServerAndAccount() {
        // step records how far the first block got, so the exception log shows which step threw: 1
        // before the null check, 3 before InitJSObj, 4 during volume loading.
        int step = 0;
        try {

            step = 1;
            if (phone == null) {
                step = 2;
                settings.log(1, "ERROR, wp is null on init");
                return;
            }

            step = 3;

            // InitJSObj runs before volume loading; if it fails, the log tag shows step 3.
            phone.InitJSObj();

            step = 4;

            // Volume settings are loaded twice, once with true and once with false.
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);
        } catch (Throwable t) {

            // Each of the three blocks logs its own failure.
            settings.logException(3, "init 43434 (" + PhoneCore.intToStr(step) + ")", t);
        }

        try {

            // autoCallLevel sets the default used when no key is given: true above 1, false at 1,
            // and the current auto_call at 0 or below. The call key is preferred over autocall
            // whenever it is non-empty.
            if (settings.autoCallLevel > 0) {
                if (settings.autoCallLevel > 1) {
                    if (settings.getParam("call", "").length() > 0) {
                        phone.auto_call = settings.getBoolParam("call", true);
                    } else
                        phone.auto_call = settings.getBoolParam("autocall", true);
                } else {
                    if (settings.getParam("call", "").length() > 0) {
                        phone.auto_call = settings.getBoolParam("call", false);
                    } else
                        phone.auto_call = settings.getBoolParam("autocall", false);
                }
            } else {
                if (settings.getParam("call", "").length() > 0) {
                    phone.auto_call = settings.getBoolParam("call", phone.auto_call);
                } else
                    phone.auto_call = settings.getBoolParam("autocall", phone.auto_call);
            }
        } catch (Throwable t) {
            settings.logException(3, "init autocall", t);
        }

        // Any Throwable from here to the end skips all remaining server, proxy and username setup;
        // it is logged.
        try {

            // When the filter contains uppersrv, the current and configured upper servers are
            // appended, lowercased and wrapped in commas, unless they are already contained.
            // Example: filter uppersrv with upper server sip.x.com becomes uppersrv,sip.x.com,
            // with a trailing comma.
            if (settings.upperServer.length() > 0 && PhoneCore.upperServerFilter.length() > 0) {
                if ((PhoneCore.upperServerFilter.indexOf(settings.upperServer.toLowerCase(PhoneCore.locale)) < 0) && (PhoneCore.upperServerFilter.indexOf("uppersrv") >= 0)) {
                    PhoneCore.upperServerFilter += "," + (settings.upperServer.toLowerCase(PhoneCore.locale)) + ",";
                }
            }
            if (PhoneCore.cfgUpperServer.length() > 0 && PhoneCore.upperServerFilter.length() > 0) {
                if ((PhoneCore.upperServerFilter.indexOf(PhoneCore.cfgUpperServer.toLowerCase(PhoneCore.locale)) < 0) && (PhoneCore.upperServerFilter.indexOf("uppersrv") >= 0)) {
                    PhoneCore.upperServerFilter += "," + (PhoneCore.cfgUpperServer.toLowerCase(PhoneCore.locale)) + ",";
                }
            }

            // Server address resolution starts with serveraddress_orig (default address as
            // fallback), then serveraddress, then serveraddress_user; the s63g45 key can replace
            // the result. One shortcut value is expanded to a host under vendorDomain.
            String serveraddress_user = settings.getParam("serveraddress_user", "").trim();
            String serveraddress_orig = settings.getParam("serveraddress_orig", PhoneCore.defaultServerAddress).trim();
            if (serveraddress_orig.trim().length() < 1)
                serveraddress_orig = settings.getParam("serveraddress", PhoneCore.defaultServerAddress).trim();
            if (serveraddress_orig.trim().length() < 1)
                serveraddress_orig = serveraddress_user;
            String serveraddress = settings.getParam("s63g45", serveraddress_orig).trim();
            if (serveraddress.length() > 0 && serveraddress.equalsIgnoreCase("mizu"))
                serveraddress = "voip." + settings.vendorDomain;
            phone.wrongserveraddress = false;
            // A known placeholder address is cleared, flagged through wrongserveraddress and shown
            // in the status text.
            if (serveraddress.equalsIgnoreCase("YOURSIPDOMAIN.COM")
                    || serveraddress.equalsIgnoreCase("serveraddress")
                    || serveraddress.equalsIgnoreCase("YOURSIPDOMAIN")
                    || serveraddress.equalsIgnoreCase("mydomain.com")
                    || (serveraddress.indexOf("ENTER ") == 0)
                    || (serveraddress.indexOf("SERVERADDRESS") == 0)
                    || serveraddress.equalsIgnoreCase("yoursipdomain.com")
                    || serveraddress.equalsIgnoreCase("SERVER_ADDRESS")
                    || serveraddress.equalsIgnoreCase("VOIPSERVER")
                    || serveraddress.equalsIgnoreCase("SIPSERVER")
                    ) {
                phone.wrongserveraddress = true;

                serveraddress = "";
                settings.log(1, "ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }


            // which source gave a server name without dots or port (used as opcode)
            int srcOfServer = 0;
            // The first source holding a bare name, with no '.' and no ':', gives the opCode and
            // its source number 1 to 7; the upper server sources need upperServerMode above 0.
            // When no source is bare, the first non-empty one gives the opCode and srcOfServer
            // stays 0. Example: user value abc and server sip.x.com give source 1 and the opCode
            // of abc.
            if (serveraddress_user.length() > 0 && (serveraddress_user.indexOf(".") < 0) && (serveraddress_user.indexOf(":") < 0)) {
                srcOfServer = 1;
                settings.opCode = settings.toOpCode(serveraddress_user);
            } else if (serveraddress.length() > 0 && (serveraddress.indexOf(".") < 0) && (serveraddress.indexOf(":") < 0)) {
                srcOfServer = 2;

                settings.opCode = settings.toOpCode(serveraddress);

            } else if (settings.upperServer.length() > 0 && (settings.upperServer.indexOf(".") < 0) && (settings.upperServer.indexOf(":") < 0) && PhoneCore.upperServerMode > 0) {
                srcOfServer = 3;

                settings.opCode = settings.toOpCode(settings.upperServer);

            } else if (PhoneCore.cfgUpperServer.length() > 0 && (PhoneCore.cfgUpperServer.indexOf(".") < 0) && (PhoneCore.cfgUpperServer.indexOf(":") < 0) && PhoneCore.upperServerMode > 0) {
                srcOfServer = 4;

                settings.opCode = settings.toOpCode(PhoneCore.cfgUpperServer);

            } else if (settings.readSetting("serveraddress").length() > 0 && (settings.readSetting("serveraddress").indexOf(".") < 0) && (settings.readSetting("serveraddress").indexOf(":") < 0)) {
                srcOfServer = 5;

                settings.opCode = settings.toOpCode(settings.readSetting("serveraddress"));

            } else if (settings.readSetting("upperserver").length() > 0 && (settings.readSetting("upperserver").indexOf(".") < 0) && (settings.readSetting("upperserver").indexOf(":") < 0) && PhoneCore.upperServerMode > 0) {
                srcOfServer = 6;

                settings.opCode = settings.toOpCode(settings.readSetting("upperserver"));

            } else if (settings.readSetting("upperserverdomain").length() > 0 && (settings.readSetting("upperserverdomain").indexOf(".") < 0) && (settings.readSetting("upperserverdomain").indexOf(":") < 0) && PhoneCore.upperServerMode > 0) {
                srcOfServer = 7;

                settings.opCode = settings.toOpCode(settings.readSetting("upperserverdomain"));

            } else if (serveraddress_user.length() > 0) {

                settings.opCode = settings.toOpCode(serveraddress_user);

            } else if (serveraddress.length() > 0) {

                settings.opCode = settings.toOpCode(serveraddress);

            } else if (settings.upperServer.length() > 0) {

                settings.opCode = settings.toOpCode(settings.upperServer);

            } else if (PhoneCore.cfgUpperServer.length() > 0) {

                settings.opCode = settings.toOpCode(PhoneCore.cfgUpperServer);

            }


            // An invalid address is replaced by a valid user address. The override address then
            // replaces it when preferUserServer is off or the address is empty, and a valid
            // default address is used when the result is still invalid.
            if (!settings.isValidAddress(serveraddress) && (settings.isValidAddress(serveraddress_user))) {

                serveraddress = serveraddress_user;
            }


            if (PhoneCore.overrideServerAddress.length() > 0 && (!settings.preferUserServer || serveraddress.length() < 1)) {

                serveraddress = PhoneCore.overrideServerAddress;

            }


            if (!settings.isValidAddress(serveraddress) && (settings.isValidAddress(PhoneCore.defaultServerAddress))) {

                serveraddress = PhoneCore.defaultServerAddress;
            }


            // With a provisioning key and an upper server mode, an invalid upper server is filled
            // from the configured upper server, or from the secondary one when the mode is above
            // 1.
            if (settings.provisioningKey.length() > 0 && PhoneCore.upperServerMode > 0) {

                if (!settings.isValidAddress(settings.upperServer) && (settings.isValidAddress(PhoneCore.cfgUpperServer))) {

                    settings.upperServer = PhoneCore.cfgUpperServer;
                    settings.log(5, "EVENT, upper server set1 to " + settings.upperServer);
                } else if (!settings.isValidAddress(settings.upperServer) && (settings.isValidAddress(PhoneCore.secondaryUpperServer)) && PhoneCore.upperServerMode > 1) {

                    settings.upperServer = PhoneCore.secondaryUpperServer;
                    settings.log(5, "EVENT, upper server set2 to " + settings.upperServer);
                }
            }


            String proxyaddress = settings.getParam("proxyaddress", PhoneCore.proxyAddress).trim();


            // A bare server name next to a proxy with a dot or a port does not count as an opcode
            // source: srcOfServer -1 keeps automatic provisioning off unless its level is 2 or
            // more.
            if (srcOfServer > 0 && serveraddress.length() > 0 && serveraddress.indexOf(".") < 0 && serveraddress.indexOf(":") < 0
                    && proxyaddress.length() > 0 && (proxyaddress.indexOf(".") > 0
                    || proxyaddress.indexOf(":") > 0)) {

                srcOfServer = -1;
            }


            // State values: 0 means no run, 1 or 2 a run on the second path, 3 or more a run on
            // the first path. It is considered only at an autoProvLevel above 0 with a bare-name
            // source, or at level 2 or more. Disabled, or provisioningMode 1, gives 0. Neither
            // server nor proxy valid gives 4. Level 3, a key with mode above 1 and an invalid
            // upper server, or an opCode differing from the saved lastopcode gives 3. Example:
            // level 1, source 1, valid server, no key, opCode abc and saved def give 3.
            settings.autoProvState = 0;
            if (PhoneCore.autoProvLevel > 0 && (srcOfServer > 0 || PhoneCore.autoProvLevel >= 2)) {
                settings.autoProvState = 1;
                if (PhoneCore.autoProvDisabled
                        || settings.provisioningMode == 1
                        )
                    settings.autoProvState = 0;

                else {
                    if (!settings.isValidAddress(serveraddress) && !settings.isValidAddress(proxyaddress))
                        settings.autoProvState = 4;

                    else {
                        if (PhoneCore.autoProvLevel >= 3)
                            settings.autoProvState = 3;

                        else if (settings.provisioningKey.length() > 0 && PhoneCore.upperServerMode > 1 && !settings.isValidAddress(settings.upperServer))
                            settings.autoProvState = 3;

                        else if (settings.opCode.length() > 0) {
                            settings.lastOpCode = settings.readSetting("lastopcode");

                            if (settings.lastOpCode.length() > 0 && !settings.opCode.equals(settings.lastOpCode))
                                settings.autoProvState = 3;
                        }
                    }
                }


                // With a provisioning key, state 3 becomes 2, which takes the second run path
                // below.
                if (settings.autoProvState == 3 && settings.provisioningKey.length() > 0)
                    settings.autoProvState = 2;


                settings.log(5, "EVENT, autoprovisioning check " + PhoneCore.intToStr(PhoneCore.autoProvLevel) + " " + PhoneCore.intToStr(settings.autoProvState) + " " + PhoneCore.intToStr(srcOfServer) + " " + serveraddress + " " + settings.upperServer);


                // A provisioned server replaces the address and lowers the state to 1. A failed
                // first-path run is logged as an error and shown in the status text, while a
                // failed second-path run only logs an event.
                if (settings.autoProvState >= 3) {
                    settings.runAutoProvisioning(settings.opCode, true, false, 1);

                    if (settings.provisionedServer.length() > 0) {

                        if (settings.autoProvState > 1)
                            settings.autoProvState = 1;

                        serveraddress = settings.provisionedServer;
                        settings.log(5, "EVENT, upperserver after autoprovisioning a is: " + serveraddress);
                    } else {
                        settings.log(1, "ERROR, autoprovisioning failed");
                        phone.SetStatusText("Autoprovisioning failed");
                        settings.log(5, "EVENT, upperserver after autoprovisioning b is: " + serveraddress);
                    }
                } else if (settings.autoProvState >= 1) {

                    settings.runAutoProvisioning(settings.opCode, false, true, 2);

                    if (settings.provisionedServer.length() > 0) {

                        if (settings.autoProvState > 1)
                            settings.autoProvState = 1;

                        serveraddress = settings.provisionedServer;
                        settings.log(5, "EVENT, upperserver after autoprovisioning c is: " + serveraddress);

                    } else
                        settings.log(5, "EVENT, upperserver after autoprovisioning d is: " + serveraddress);
                }
            }


            // After provisioning, an empty address, or one from the shorter placeholder list,
            // marks the address as wrong; a placeholder is also cleared.
            if (serveraddress.length() < 1)
                phone.wrongserveraddress = true;
            else if (serveraddress.equalsIgnoreCase("YOURSIPDOMAIN.COM")
                    || serveraddress.equalsIgnoreCase("serveraddress")
                    || serveraddress.equalsIgnoreCase("YOURSIPDOMAIN")
                    || serveraddress.equalsIgnoreCase("mydomain.com")
                    || (serveraddress.indexOf("ENTER ") == 0)
                    || (serveraddress.indexOf("SERVERADDRESS") == 0)) {
                phone.wrongserveraddress = true;
                serveraddress = "";
                settings.log(1, "ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }


            // An address under vendorDomain forces tunnel mode 2, raises a wsTransport below 3 to
            // 7 and raises keepAliveMin to at least 40. Other addresses set a wsTransport of 7
            // back to its default when one is set.
            if (serveraddress.indexOf(settings.vendorDomain) >= 0) {


                if (PhoneCore.wsTransport < 3)
                    PhoneCore.wsTransport = 7;

                PhoneCore.tunnelMode = 2;

                if (PhoneCore.keepAliveMin < 40)
                    PhoneCore.keepAliveMin = 40;

                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt1 to " + PhoneCore.intToStr(PhoneCore.wsTransport));
            }


            else if (PhoneCore.wsTransport == 7 && PhoneCore.wsTransportDefault >= 0) {

                PhoneCore.wsTransport = PhoneCore.wsTransportDefault;

                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt2 to " + PhoneCore.intToStr(PhoneCore.wsTransport));
            }


            // In each pair the second key overrides the first.
            PhoneCore.gateway = settings.getParam("gateway", PhoneCore.gateway).trim();
            PhoneCore.gateway = settings.getParam("trough_serverdomainandport", PhoneCore.gateway).trim();
            PhoneCore.gatewayAddress = settings.getParam("gatewayaddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.gatewayAddress = settings.getParam("trough_serveraddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.proxyAddress = settings.getParam("proxyaddress", PhoneCore.proxyAddress).trim();


            // The proxy used for the account is proxyaddress, then sipproxy, then the static proxy
            // address read just above.
            phone.cfgproxyaddress = settings.getParam("proxyaddress", "").trim();
            if (phone.cfgproxyaddress.length() < 1)
                phone.cfgproxyaddress = settings.getParam("sipproxy", "").trim();
            if (phone.cfgproxyaddress.length() < 1)
                phone.cfgproxyaddress = PhoneCore.proxyAddress;


            // The preset call target fills the field only when the field is empty.
            if (PhoneCore.callTo.length() > 0 && phone.GetFieldCallto().length() < 1)
                phone.SetFieldCallto(PhoneCore.callTo, true);


            // The configured proxy becomes the active proxy unless an override server is set; in
            // that case only a proxy equal to the static proxy address is used. origproxyaddress
            // keeps the value chosen here.
            if (phone.cfgproxyaddress.length() > 0 && (PhoneCore.overrideServerAddress.length() < 1 || phone.cfgproxyaddress.equalsIgnoreCase(PhoneCore.proxyAddress))) {
                phone.usr_proxydomainandport = phone.cfgproxyaddress;
                phone.origproxyaddress = phone.usr_proxydomainandport;
            }


            // TLS transport: default to port 5061 where no port is given
            if (settings.transport == 2) {
                // Port 5061 is added to the configured and active proxy when they have no port,
                // and to the server address only when no proxy is configured.
                if (phone.cfgproxyaddress.length() > 0 && !settings.hasPort(phone.cfgproxyaddress))
                    phone.cfgproxyaddress = settings.addPort(phone.cfgproxyaddress, 5061);
                if (phone.usr_proxydomainandport.length() > 0 && !settings.hasPort(phone.usr_proxydomainandport))
                    phone.usr_proxydomainandport = settings.addPort(phone.usr_proxydomainandport, 5061);
                if (serveraddress.length() > 0 && !settings.hasPort(serveraddress) && phone.cfgproxyaddress.length() < 1)
                    serveraddress = settings.addPort(serveraddress, 5061);
            }


            // The server field is written with source code 2, after provisioning and port
            // handling.
            if (serveraddress.length() > 0)
                phone.SetFieldServer(serveraddress, true, 2);


            if (settings.presetUsername.length() > 0)
                phone.SetFieldUsername(settings.presetUsername);


            String usr_sipusername = settings.cleanUsername(settings.getParam("sipusername", ""));
            String usr_username = settings.cleanUsername(settings.getParam("username", ""));
            String tmpun = settings.getParam("oldusername", "");
            String tmpsun = settings.getParam("oldsipusername", "");
            // A stale cache is cleared when username and sipusername differ while the old saved
            // copies equal each other: the one matching the old value is emptied together with its
            // old copy. Example: username a, sipusername b and both old values a clear username.
            if (usr_sipusername.length() > 0
                    && usr_username.length() > 0
                    && !usr_sipusername.equals(usr_username)
                    && tmpun.length() > 0
                    && tmpsun.length() > 0
                    && tmpun.equals(tmpsun)
                    ) {
                if (tmpun.equals(usr_username)) {
                    phone.PutToDebugLog(5, "EVENT,clear old cached username " + usr_username);
                    usr_username = "";
                    settings.setParam("username", "");
                    settings.setParam("oldusername", "");
                } else if (tmpun.equals(usr_sipusername)) {
                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + usr_sipusername);
                    usr_sipusername = "";
                    settings.setParam("sipusername", "");
                    settings.setParam("oldsipusername", "");
                }
            }


            String usr_username2 = phone.GetFieldUsername();


            // Caller-ID username: the field value, then callerid, username and t47r41, each
            // overriding the one before. The USERNAME placeholder together with the PASSWORD
            // placeholder and no configured password becomes empty.
            String tun = settings.cleanUsername(settings.getParam("callerid", usr_username2));
            tun = settings.cleanUsername(settings.getParam("username", tun));
            tun = settings.getParam("t47r41", tun).trim();
            if (tun.equals("USERNAME") && settings.readSetting("password")
                    .equals("PASSWORD") && settings.cfgPassword.length() < 1)
                tun = "";
            phone.SetFieldUsername(tun);


            // Auth username: field value, then sipusername, then authusername. The placeholder
            // pair first falls back to the caller username, and if that is the placeholder too, to
            // an empty string.
            String sun = phone.GetFieldAuthusername();
            sun = settings.cleanUsername(settings.getParam("sipusername", sun));
            sun = settings.cleanUsername(settings.getParam("authusername", sun));
            if (sun.equals("USERNAME") && settings.readSetting("password")
                    .equals("PASSWORD") && settings.cfgPassword.length() < 1)
                sun = tun;
            {
                if (sun.equals("USERNAME") && settings.readSetting("password")
                        .equals("PASSWORD") && settings.cfgPassword.length() < 1)
                    sun = "";
            }


            // When the auth name equals the caller name or is empty, and callerid gives a
            // different cleaned name, the old caller name becomes the auth name and callerid
            // becomes the caller name. Example: both names 100 and callerid 200 give auth 100 and
            // caller 200.
            if (((sun.equals(tun)) || (sun.length() < 1)) && settings.getParam("callerid", tun).length() > 0) {
                String tun2 = settings.getParam("callerid", tun);
                tun2 = settings.cleanUsername(tun2);
                if (!tun2.equals(tun)) {
                    sun = tun;
                    tun = tun2;
                    phone.SetFieldUsername(tun);
                }
            }


            phone.SetFieldAuthusername(sun);

            // authState is reset to -1 after the fields change.
            settings.authState = -1;

            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + sun);
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + tun);
            phone.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.callTo + " " + phone.GetFieldCallto());


            // displayname keeps the current field value when the key is absent.
            phone.SetFieldDisplayname(settings.getParam("displayname", phone.GetFieldDisplayname()));
        } catch (Throwable t) {
            settings.logException(3, "init server setup", t);
        }

    }




/**
 * Copies startup parameters from settings into the codec, echo-cancel, gain and noise fields, then
 * styles the Swing window of phone. Both fields must be set before applyMediaAndStyle runs.
 */
	
	
	
	private void applyMediaAndStyle() {
		try
		{
			// Codec preferences are pushed into the window only when they are non-empty.
			PhoneCore.codec=settings.getParam("codec",PhoneCore.codec);
			if (PhoneCore.codec.length()>0) phone.SetCodec(PhoneCore.codec);
			PhoneCore.prefCodec=settings.getParam("prefcodec",PhoneCore.prefCodec);
			if (PhoneCore.prefCodec.length()>0) phone.SetPrefCodec(PhoneCore.prefCodec);
			PhoneCore.videoCodec=settings.getParam("vcodec",PhoneCore.videoCodec);
			// This read takes the "vcodec" result as its default, so "video_codec" wins when both
			// are given. The preferred video codec below is read the same way.
			PhoneCore.videoCodec=settings.getParam("video_codec",PhoneCore.videoCodec);
			if (PhoneCore.videoCodec.length()>0) phone.SetVCodec(PhoneCore.videoCodec);
			PhoneCore.prefVideoCodec=settings.getParam("prefvcodec",PhoneCore.prefVideoCodec);
			PhoneCore.prefVideoCodec=settings.getParam("video_prefcodec",PhoneCore.prefVideoCodec);
			if (PhoneCore.prefVideoCodec.length()>0) phone.SetPrefVCodec(PhoneCore.prefVideoCodec);
			// codecState 0 becomes 2 once the codec keys have been applied.
			if (settings.codecState==0) settings.codecState=2;
		}
		catch (Throwable e)
		{
		}
		try
		{
			// plc_orig defaults to -1, which keeps plc; 0 turns it off and 1 or more turns it on.
			// plcDefault records the result.
			settings.plcOrig=settings.getIntParam("plc_orig",-1);
			if (settings.plcOrig>=0)
			{
				if (settings.plcOrig<1) settings.plc=false;
				else settings.plc=true;
			}
			settings.plcDefault=settings.plc;
			settings.denoiseOrig=settings.getIntParam("denoise_orig",settings.denoiseOrig);
			settings.agcOrig=settings.getIntParam("agc_orig",settings.agcOrig);
			settings.doAecCalculated=settings.getIntParam("doaeccalculated",settings.doAecCalculated);
			// aec_orig is read raw and aectype overrides it; the rest of this block runs only for
			// a non-empty type.
			settings.aecType=settings.getParamRaw("aec_orig");
			settings.aecType=settings.getParam("aectype",settings.aecType);
			settings.hardwareMedia=settings.getIntParam("hardwaremedia",settings.hardwareMedia);
			if (settings.aecType.length()>0)
			{
				// Wrapping the list in commas lets each token match only as a whole item. Example:
				// 2,fast becomes ,2,fast, and sets hardware and fast.
				String aecTokens=","+settings.aecType+",";
				phone.PutToDebugLog(5,"EVENT, selected aec is ("+PhoneCore.intToStr(settings.aec)+") "+aecTokens);
				boolean none=false;
				boolean software=false;
				boolean hardware=false;
				boolean fast=false;
				boolean volume=false;
				boolean auto=false;
				if (aecTokens.length()<3) auto=true;
				if (aecTokens.indexOf(",-1,")>=0) auto=true;
				if (aecTokens.indexOf(",auto,")>=0) auto=true;
				
				if (aecTokens.indexOf(",0,")>=0) none=true;
				if (aecTokens.indexOf(",none,")>=0) none=true;

				if (aecTokens.indexOf(",1,")>=0) software=true;
				if (aecTokens.indexOf(",software,")>=0) software=true;

				if (aecTokens.indexOf(",2,")>=0) hardware=true;
				if (aecTokens.indexOf(",hardware,")>=0) hardware=true;

				if (aecTokens.indexOf(",3,")>=0) fast=true;
				if (aecTokens.indexOf(",fast,")>=0) fast=true;

				if (aecTokens.indexOf(",4,")>=0) volume=true;
				if (aecTokens.indexOf(",volume,")>=0) volume=true;
				// Auto is used when no token is recognized, or when -1 or auto is given, and it
				// then clears every other choice. none is dropped when combined with another
				// choice.
				if (auto==false && none==false && software==false && hardware==false && fast==false && volume==false) auto=true;
				if (auto==true) {none=false; software=false;hardware=false; fast=false; volume=false;}
				if (none==true && (auto==true || software==true || hardware==true || fast==true || volume==true)) none=false;
				// aec starts from 0. none gives aecOrig 0, software gives 2 and auto gives 1,
				// while hardware, fast or volume alone leave aecOrig at 0.
				phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");settings.aec=0;settings.aecOrig=0;
				if (none==true)
				{
					settings.aecOrig=0;settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
				}
				else
				if (software==true)
				{
					settings.aecOrig=2;settings.aec=2;
				}
				else
				if (auto==true)
				{
					settings.aecOrig=1;settings.aec=1;
				}

				// none clears fast, native and volume. Otherwise fast sets aecFast 2, else
				// hardware sets aecNative 2, and volume also sets aecVolume 2.
				if (none==true) {settings.aecFast=0;settings.aecNative=0; settings.aecVolume=0;}
				else
				if (fast==true) {settings.aecFast=2;} else
				if (hardware==true) {settings.aecNative=2;}

				if (volume==true) settings.aecVolume=2;
				
				// aecOrig 0 keeps aec off and software turns it on. Auto walks a ladder:
				// doAecCalculated with a matching bias sign, a bias of 18 or more either way,
				// doAecCalculated alone, a bias of 9 or more either way, then CPU power, which
				// must exceed 1150 when the agc and denoise originals are at most 1 and 850
				// otherwise. Example: bias 0, doAecCalculated 0, agcOrig 2 and CPU 900 give aec 1.
				if (settings.aecOrig<1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
				}
				else
				if (settings.aecOrig>1)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=0 && settings.doAecCalculated==1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
				}
				else
				if (settings.aecBias<=0 && settings.doAecCalculated==2)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias<=-18)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=18)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
				}					
				else
				if (settings.doAecCalculated==1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
				}
				else
				if (settings.doAecCalculated==2)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias<=-9)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=9)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
				}					
				else
				if (settings.agcOrig<=1 && settings.denoiseOrig<=1)
				{
					if (settings.getCpuPower()>1150)
					{
						settings.aec=1;
					}
					else
					{
						settings.aec=0;
						phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 9");
					}
				}
				else
				{
					if (settings.getCpuPower()>850)
					{
						settings.aec=1;
					}
					else
					{
						settings.aec=0;
						phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 8");
					}
				}
				// For auto, aecFast 1 is resolved by CPU power: off when aec is 1 below 1000 or
				// aec is above 1 below 750, otherwise 2 above 750 and off at 750 or less.
				// aecNative 1 becomes 2 above 550, else 0. Example: aec 0 and CPU 800 give aecFast
				// 2.
				if (auto)
				{
					if (settings.aecFast==1)
					{
						boolean nonoise=false;
						if (settings.aec==1 && settings.getCpuPower()<1000) nonoise=true; else
						if (settings.aec>1 && settings.getCpuPower()<750) nonoise=true; else
						if (settings.getCpuPower()>750) nonoise=false; else nonoise=true;
						
						if (nonoise) settings.aecFast=0; else settings.aecFast=2;
					}
					if (settings.aecNative==1)
					{
						if (settings.getCpuPower()>550)
						{
							settings.aecNative=2;
						}
						else
						{
							settings.aecNative=0;
						}
					}
				}
			}
			// With denoise_orig present: below 1 is off; 3 or more gives denoise 2 and 2 gives 1,
			// both also setting the native level unless hardwareMedia is 1. At 1 the CPU decides:
			// with aec off and agcOrig at most 1 the thresholds are 1600 and 1350, otherwise 1450
			// and 1250. Example: denoiseOrig 1, aec 1 and CPU 1300 give denoise 1.
			if (settings.getParam("denoise_orig","").length()>0)
			{
				if (settings.denoiseOrig<1) {settings.denoise=0;settings.denoiseNative=0;} else
				if (settings.denoiseOrig>2) {settings.denoise=2;if (settings.hardwareMedia!=1) settings.denoiseNative=2;} else
				if (settings.denoiseOrig>1) {settings.denoise=1;if (settings.hardwareMedia!=1) settings.denoiseNative=1;} else
				if (settings.aec<=0 && settings.agcOrig<=1 && settings.agcOrig<=1)			
				{
					
					if (settings.getCpuPower()>1600)
					{
						settings.denoise=2;
					}
					else
					if (settings.getCpuPower()>1350)
					{
						settings.denoise=1;
					}
					else
					{
						settings.denoise=0;
					}
				}
				else
				{
					if (settings.getCpuPower()>1450)
					{
						settings.denoise=2;
					}
					else
					if (settings.getCpuPower()>1250)
					{
						settings.denoise=1;
					}
					else
					{
						settings.denoise=0;
					}
				}
			}				
			// With agc_orig present: below 1 is off, 3 or more gives 2 and 2 gives 1, with native
			// levels set unless hardwareMedia is 1. At 1 the CPU decides: above 1550 gives 2,
			// above 1100 with aec on or above 1300 with aec off gives 1, otherwise 0. Example: aec
			// on and CPU 1200 give agc 1.
			if (settings.getParam("agc_orig","").length()>0)
			{				
				if (settings.agcOrig<1) {settings.agcNative=0; settings.agc=0;} else
				if (settings.agcOrig>2) {if (settings.hardwareMedia!=1) settings.agcNative=2; settings.agc=2;} else
				if (settings.agcOrig>1) {if (settings.hardwareMedia!=1) settings.agcNative=1;settings.agc=1;} else
				if (settings.aec>0)
				{
					if (settings.denoise>1)
					{
						if (settings.getCpuPower()>1400) settings.agc=2;
					}
					if (settings.getCpuPower()>1550)
					{
						settings.agc=2;
					}
					else
					if (settings.getCpuPower()>1100)
					{
						settings.agc=1;
					}
					else
					{
						settings.agc=0;
					}
				}
				else
				{
					if (settings.getCpuPower()>1550)
					{
						settings.agc=2;
					}
					else
					if (settings.getCpuPower()>1300)
					{
						settings.agc=1;
					}
					else
					{
						settings.agc=0;
					}
				}
			}							
			phone.PutToDebugLog(5,"EVENT, autovalues aec: "+PhoneCore.intToStr(settings.aec)+", aecfast: "+PhoneCore.intToStr(settings.aecFast)+", aecvol: "+PhoneCore.intToStr(settings.aecVolume)+", aecnative: "+PhoneCore.intToStr(settings.aecNative)+", aecorig: "+PhoneCore.intToStr(settings.aecOrig)+", agc: "+PhoneCore.intToStr(settings.agc)+", denoise: "+PhoneCore.intToStr(settings.denoise)+", plc: "+PhoneCore.boolToStr(settings.plc));
		}
		catch (Throwable e)
		{
		}
		try
		{
			// on limited networks no codec stays above level 1
			if ((settings.limitCodecMode>0 || settings.limitCodecMode<0 && PhoneCore.suportdseventthread) && (settings.useG722>1 || settings.fallbackCodecSecondary>1 || settings.fallbackCodec>1 || settings.useG729>1 || settings.useSpeex>1 ||settings.useIlbc>1 || settings.useG7221>1))
			{
				// On a limited network with low bandwidth set, every video and library codec level
				// above 1 is capped at 1.
				if (settings.isLimitedNetwork() && settings.lowBandwidth>0)
				{
					if (settings.useX264>1) settings.useX264=1;
					if (settings.useFfmpeg>1) settings.useFfmpeg=1;
					if (settings.x264Current>1) settings.x264Current=1;
					if (settings.ffmpegCurrent>1) settings.ffmpegCurrent=1;
					if (settings.useOpus>1) settings.useOpus=1;
					if (settings.useAmrNb>1) settings.useAmrNb=1;
					if (settings.useAvc>1) settings.useAvc=1;
					if (settings.opusCurrent>1) settings.opusCurrent=1;
					if (settings.amrNbCurrent>1) settings.amrNbCurrent=1;
					if (settings.avcCurrent>1) settings.avcCurrent=1;
					if (settings.libCodecPrimary>1) settings.libCodecPrimary=1;
					if (settings.libCodecSecondary>1) settings.libCodecSecondary=1;
				}
			}
			// When audio processing is not allowed, aec, denoise, extra processing and agc are all
			// switched off, overriding the automatic choices above.
			if (!settings.isAudioProcessingAllowed())
			{
				phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
				settings.aec=0; settings.denoise=0; settings.extraProcessing=0; settings.agc=0;
			}
			// Unless the server address contains exemptServer, codecs are gated by
			// recommendedscore. Below 30 drops G.729; below 40 drops x264, ffmpeg, G.722 and the
			// stagefright flag; 20 or less drops Speex, G.722.1 and Opus16. With codecLibLevel
			// below 2, Opus, AMR-NB and AVC also go below 40, and iLBC at 20 or less. Example:
			// score 35 with codecLibLevel 3 keeps G.729 and Opus but drops x264.
			if (phone.serverdomainandport.indexOf(settings.exemptServer)<0)
			{
				if (PhoneCore.recommendedscore<30) settings.useG729=0;
				if (PhoneCore.recommendedscore<40) settings.useX264=0;
				if (PhoneCore.recommendedscore<40) settings.useFfmpeg=0;
				if (PhoneCore.recommendedscore<=20) settings.useSpeex=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useOpus=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useAmrNb=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useAvc=0;
				if (PhoneCore.recommendedscore<=20 && PhoneCore.codecLibLevel<2) settings.useIlbc=0;
				settings.applyCodecLimits();
				if (PhoneCore.recommendedscore<=20) settings.useG7221=0;
				if (PhoneCore.recommendedscore<40) settings.useStagefright=false;
				if (PhoneCore.recommendedscore<40) settings.useG722=0;
				// For scores from 40 to 49, a still-enabled G.722 stays only for platform type 3,
				// device type 4, two named brands, or when isG722Allowed agrees.
				if (PhoneCore.recommendedscore<50 && settings.useG722>0)
				{
					boolean allow=false;
					if (PhoneCore.platformType==3) allow=true;
					if (PhoneCore.deviceType==4) allow=true;
					if (PhoneCore.brandName.equalsIgnoreCase("mizudroid")) allow=true;
					if (PhoneCore.brandName.equalsIgnoreCase("mizuphone")) allow=true;
					if (settings.isG722Allowed()) allow=true;
					if (!allow) settings.useG722=0;
				}
				if (PhoneCore.recommendedscore<=20) settings.useOpus16=0;
				if (PhoneCore.duplexSupport<1) settings.fullDuplex=false;
			}
			// The current codec levels are copied from the limited values.
			settings.speexCurrent=settings.useSpeex;
			settings.x264Current=settings.useX264;
			settings.ffmpegCurrent=settings.useFfmpeg;
			settings.ilbcCurrent=settings.useIlbc;
			settings.opusCurrent=settings.useOpus;
			settings.amrNbCurrent=settings.useAmrNb;
			settings.avcCurrent=settings.useAvc;
			// Codecs whose library failed to load are switched off, whatever the scores allowed.
			if (settings.g729LoadState==PhoneCore.loadFailed)
			{
				phone.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
				settings.useG729=0;
			}
			if (settings.g7221LoadState==PhoneCore.loadFailed)
			{
				settings.useG7221=0;
			}
			if (settings.codecLibLoadState==PhoneCore.loadFailed)
			{
				settings.libCodecPrimary=0; settings.libCodecSecondary=0;
			}
			// keep a fallback codec when no codec is preferred
			if (settings.useG722<2 && settings.fallbackCodecSecondary<2 && settings.fallbackCodec<2 && settings.useG729<2 && settings.useSpeex<2 && settings.useG7221<2 && settings.useX264<2 && settings.useFfmpeg<2 && settings.useIlbc<2 && settings.useOpus<2 && settings.useAmrNb<2 && settings.useAvc<2 && settings.libCodecPrimary<2 && settings.libCodecSecondary<2)
			{
			settings.fallbackCodec=2;
			if (settings.fallbackCodecSecondary<1) settings.fallbackCodecSecondary=1;
			}
		}
		catch (Throwable e)
		{
			settings.logError(3,"init 0002",e);
		}
		// The window settings are loaded again when loadSettingsEnabled is set.
		if (settings.loadSettingsEnabled)
		{
			phone.LoadSettings();
		}
		if (PhoneCore.swingUi)
		{
			try
			{
				// Known look-and-feel names map to Swing class names. nimbus is found by name
				// among the installed ones, platform and system both use the system look and feel,
				// and unknown names change nothing. Any failure is ignored.
				String lookandfeel=settings.getParam("lookandfeel","").trim();
				if (lookandfeel.length()>0)
				{
					if (lookandfeel.equalsIgnoreCase("motif"))
					javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					else
					if (lookandfeel.equalsIgnoreCase("nimbus"))
					{
						javax.swing.UIManager.LookAndFeelInfo[] plaf = javax.swing.UIManager.getInstalledLookAndFeels();
						for (javax.swing.UIManager.LookAndFeelInfo info : plaf)
						{
							if ("Nimbus".equals(info.getName())) 
							{
								javax.swing.UIManager.setLookAndFeel(info.getClassName());
								break;
							}
						}
					}
					else
					if (lookandfeel.equalsIgnoreCase("metal"))
					javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					else
					if (lookandfeel.equalsIgnoreCase("windows"))
					javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					else
					if (lookandfeel.equalsIgnoreCase("mac"))
					javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
					else
					if (lookandfeel.equalsIgnoreCase("platform"))
					javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					else
					if (lookandfeel.equalsIgnoreCase("system"))
					javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
			} catch(Throwable e) {}
			try
			{
				// A black background switches the default text colour to white for label5. Colours
				// are parsed with the widget's current colour as fallback, and several colour
				// strings are also kept on window fields.
				String tst=settings.getParam("color_background","");
				phone.color_background=tst;
				if (tst!=null && tst.toLowerCase(PhoneCore.locale).equalsIgnoreCase("black"))
				{
					phone.deftextcolor=java.awt.Color.white;
					phone.label5.setForeground(phone.deftextcolor);
				}
				if (tst.length()>0)
				{
					phone.setBackground(settings.parseColor(tst,phone.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_foreground","");
				if (tst.length()>0)
				{
					phone.setForeground(settings.parseColor(tst,phone.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_label_background","");
				phone.color_label_background=tst;
				if (tst.length()>0)
				{
					phone.label1.setBackground(settings.parseColor(tst,phone.label1.getBackground()));
					phone.label2.setBackground(settings.parseColor(tst,phone.label2.getBackground()));
					phone.label3.setBackground(settings.parseColor(tst,phone.label3.getBackground()));
					phone.label4.setBackground(settings.parseColor(tst,phone.label4.getBackground()));
					phone.label5.setBackground(settings.parseColor(tst,phone.label5.getBackground()));
					phone.label7.setBackground(settings.parseColor(tst,phone.label7.getBackground()));
					phone.jLabel2.setBackground(settings.parseColor(tst,phone.jLabel2.getBackground()));
					phone.jLabel3.setBackground(settings.parseColor(tst,phone.jLabel3.getBackground()));
					phone.label7.setBackground(settings.parseColor(tst,phone.label7.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_label_foreground","");
				phone.color_label_foreground=tst;
				if (tst.length()>0)
				{
					phone.label1.setForeground(settings.parseColor(tst,phone.label1.getForeground()));
					phone.label2.setForeground(settings.parseColor(tst,phone.label2.getForeground()));
					phone.label3.setForeground(settings.parseColor(tst,phone.label3.getForeground()));
					phone.label4.setForeground(settings.parseColor(tst,phone.label4.getForeground()));
					phone.label5.setForeground(settings.parseColor(tst,phone.label5.getForeground()));
					phone.label7.setForeground(settings.parseColor(tst,phone.label7.getForeground()));
					phone.jLabel2.setForeground(settings.parseColor(tst,phone.jLabel2.getForeground()));
					phone.jLabel3.setForeground(settings.parseColor(tst,phone.jLabel3.getForeground()));
					phone.label7.setForeground(settings.parseColor(tst,phone.label7.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_edit_background","");
				phone.color_edit_background=tst;
				if (tst.length()>0)
				{
					phone.field_username.setBackground(settings.parseColor(tst,phone.field_username.getBackground()));
					phone.field_server.setBackground(settings.parseColor(tst,phone.field_server.getBackground()));
					phone.field_password.setBackground(settings.parseColor(tst,phone.field_password.getBackground()));
					phone.field_callto.setBackground(settings.parseColor(tst,phone.field_callto.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_edit_foreground","");
				phone.color_edit_foreground=tst;
				if (tst.length()>0)
				{
					phone.field_username.setForeground(settings.parseColor(tst,phone.field_username.getForeground()));
					phone.field_server.setForeground(settings.parseColor(tst,phone.field_server.getForeground()));
					phone.field_password.setForeground(settings.parseColor(tst,phone.field_password.getForeground()));
					phone.field_callto.setForeground(settings.parseColor(tst,phone.field_callto.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_background","");
				phone.color_buton_background=tst;
				if (tst.length()>0)
				{
					phone.jButton14.setBackground(settings.parseColor(tst,phone.jButton14.getBackground()));
					phone.jButton15.setBackground(settings.parseColor(tst,phone.jButton15.getBackground()));
					phone.jButton16.setBackground(settings.parseColor(tst,phone.jButton16.getBackground()));
					phone.jButton23.setBackground(settings.parseColor(tst,phone.jButton23.getBackground()));
					phone.button1.setBackground(settings.parseColor(tst,phone.button1.getBackground()));
					phone.jButton20.setBackground(settings.parseColor(tst,phone.jButton20.getBackground()));
					phone.jButton21.setBackground(settings.parseColor(tst,phone.jButton21.getBackground()));
					phone.jButton22.setBackground(settings.parseColor(tst,phone.jButton22.getBackground()));
					phone.jButton24.setBackground(settings.parseColor(tst,phone.jButton24.getBackground()));
					phone.jButton13.setBackground(settings.parseColor(tst,phone.jButton13.getBackground()));
					phone.button2.setBackground(settings.parseColor(tst,phone.button2.getBackground()));
					phone.jButton18.setBackground(settings.parseColor(tst,phone.jButton18.getBackground()));
					phone.jButton25.setBackground(settings.parseColor(tst,phone.jButton25.getBackground()));
					phone.jButton17.setBackground(settings.parseColor(tst,phone.jButton17.getBackground()));
					phone.jButton19.setBackground(settings.parseColor(tst,phone.jButton19.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_foreground","");
				phone.color_buton_foreground=tst;
				if (tst.length()>0)
				{
					phone.jButton14.setForeground(settings.parseColor(tst,phone.jButton14.getForeground()));
					phone.jButton15.setForeground(settings.parseColor(tst,phone.jButton15.getForeground()));
					phone.jButton16.setForeground(settings.parseColor(tst,phone.jButton16.getForeground()));
					phone.jButton23.setForeground(settings.parseColor(tst,phone.jButton23.getForeground()));
					phone.button1.setForeground(settings.parseColor(tst,phone.button1.getForeground()));
					phone.jButton20.setForeground(settings.parseColor(tst,phone.jButton20.getForeground()));
					phone.jButton21.setForeground(settings.parseColor(tst,phone.jButton21.getForeground()));
					phone.jButton22.setForeground(settings.parseColor(tst,phone.jButton22.getForeground()));
					phone.jButton24.setForeground(settings.parseColor(tst,phone.jButton24.getForeground()));
					phone.jButton13.setForeground(settings.parseColor(tst,phone.jButton13.getForeground()));
					phone.button2.setForeground(settings.parseColor(tst,phone.button2.getForeground()));
					phone.jButton18.setForeground(settings.parseColor(tst,phone.jButton18.getForeground()));
					phone.jButton25.setForeground(settings.parseColor(tst,phone.jButton25.getForeground()));
					phone.jButton17.setForeground(settings.parseColor(tst,phone.jButton17.getForeground()));
					phone.jButton19.setForeground(settings.parseColor(tst,phone.jButton19.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_dial_background","");
				if (tst.length()>0)
				{
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton2.setBackground(settings.parseColor(tst,phone.jButton2.getBackground()));
					phone.jButton3.setBackground(settings.parseColor(tst,phone.jButton3.getBackground()));
					phone.jButton4.setBackground(settings.parseColor(tst,phone.jButton4.getBackground()));
					phone.jButton5.setBackground(settings.parseColor(tst,phone.jButton5.getBackground()));
					phone.jButton6.setBackground(settings.parseColor(tst,phone.jButton6.getBackground()));
					phone.jButton7.setBackground(settings.parseColor(tst,phone.jButton7.getBackground()));
					phone.jButton8.setBackground(settings.parseColor(tst,phone.jButton8.getBackground()));
					phone.jButton9.setBackground(settings.parseColor(tst,phone.jButton9.getBackground()));
					phone.jButton10.setBackground(settings.parseColor(tst,phone.jButton10.getBackground()));
					phone.jButton11.setBackground(settings.parseColor(tst,phone.jButton11.getBackground()));
					phone.jButton12.setBackground(settings.parseColor(tst,phone.jButton12.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_dial_foreground","");
				if (tst.length()>0)
				{
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton2.setForeground(settings.parseColor(tst,phone.jButton2.getForeground()));
					phone.jButton3.setForeground(settings.parseColor(tst,phone.jButton3.getForeground()));
					phone.jButton4.setForeground(settings.parseColor(tst,phone.jButton4.getForeground()));
					phone.jButton5.setForeground(settings.parseColor(tst,phone.jButton5.getForeground()));
					phone.jButton6.setForeground(settings.parseColor(tst,phone.jButton6.getForeground()));
					phone.jButton7.setForeground(settings.parseColor(tst,phone.jButton7.getForeground()));
					phone.jButton8.setForeground(settings.parseColor(tst,phone.jButton8.getForeground()));
					phone.jButton9.setForeground(settings.parseColor(tst,phone.jButton9.getForeground()));
					phone.jButton10.setForeground(settings.parseColor(tst,phone.jButton10.getForeground()));
					phone.jButton11.setForeground(settings.parseColor(tst,phone.jButton11.getForeground()));
					phone.jButton12.setForeground(settings.parseColor(tst,phone.jButton12.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_other_background","");
				if (tst.length()>0)
				{
					phone.jCheckBox1.setBackground(settings.parseColor(tst,phone.jCheckBox1.getBackground()));
					phone.jSlider1.setBackground(settings.parseColor(tst,phone.jSlider1.getBackground()));
					phone.jSlider2.setBackground(settings.parseColor(tst,phone.jSlider2.getBackground()));
					phone.jSlider3.setBackground(settings.parseColor(tst,phone.jSlider3.getBackground()));
					phone.jSlider4.setBackground(settings.parseColor(tst,phone.jSlider4.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_other_foreground","");
				phone.color_other_foreground=tst;
				if (tst.length()>0)
				{
					phone.jCheckBox1.setForeground(settings.parseColor(tst,phone.jCheckBox1.getForeground()));
					phone.jSlider1.setForeground(settings.parseColor(tst,phone.jSlider1.getForeground()));
					phone.jSlider2.setForeground(settings.parseColor(tst,phone.jSlider2.getForeground()));
					phone.jSlider3.setForeground(settings.parseColor(tst,phone.jSlider3.getForeground()));
					phone.jSlider4.setForeground(settings.parseColor(tst,phone.jSlider4.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				if (PhoneCore.hasDeviceSettings())
				{
					phone.jButton23.setText("Settings");
					phone.jButton23.setToolTipText("Select audio and video device");
				}
				// The status colour defaults to the yellow constant, and the comparison is by
				// reference, so status colours are turned off whenever parseColor returns any
				// other object.
				String tst=settings.getParam("color_status","");
				Color statuscolor=settings.parseColor(tst,java.awt.Color.yellow);
				if (statuscolor!=Color.yellow)
				{
					phone.usestatuscolors=false;
					phone.label5.setForeground(statuscolor);
					phone.jLabel1xx.setForeground(statuscolor);
				}
			}
			catch (Throwable e)
			{
				
			}
		}

	}






    /**
     * Finishes the window: password and call target fields, control visibility by mode and feature
     * level, fixed credentials, volume sliders, the log window and the main timer. Each group sits
     * in its own try block, and most of them ignore failures silently.
     */
    private void applySettings()
    {
        try
        {
            PhoneCore.wphoneAppUrl = settings.getParam("wphoneappurl",PhoneCore.wphoneAppUrl);
            settings.realm = settings.getParam("realm",settings.realm);
            settings.privacy = settings.getParam("privacy",settings.privacy);
            settings.pReferredIdentity = settings.getParam("p_referred_identity",settings.pReferredIdentity);
            settings.pAssertedIdentity = settings.getParam("p_asserted_identity",settings.pAssertedIdentity);
            settings.remotePartyId = settings.getParam("remote_party_id",settings.remotePartyId);
            // An md5 of MD5AUTH counts as unset; a non-empty md5 empties the password field
            // instead of loading a password.
            settings.md5 = settings.getParam("md5");
            if(settings.md5.equalsIgnoreCase("MD5AUTH"))settings.md5 = "";

            settings.jsCallbackName = settings.getParam("webphonetojs","webphonetojs");

            if(settings.md5.length() > 0)
            {
                phone.SetFieldPwd("");
            }
            else
            {
                // Password: password with the default password, then f83bgg63sp. The placeholder
                // pair becomes empty, a positive passwordEncoding runs transformPassword, and an
                // empty result keeps the current field value.
                String p = settings.getParam("password",settings.defaultPassword);
                p = settings.getParam("f83bgg63sp",p).trim();
                
                //placeholder password together with placeholder username means no password
                if(p != null && p.equals("PASSWORD") && settings.getParam("username").equals("USERNAME")) p = "";

                if(p != null)
                    p = p.trim();
                
                if(settings.passwordEncoding > 0)
                {
                    p = settings.transformPassword(false,p);               
                }
                if(p == null || p.length() < 1)p = phone.GetFieldPwd();
                phone.SetFieldPwd(p);             
            }            
        }
        catch(Throwable e)
        {            
        }
        try
        {
            // volumeControlMode 1 resolves to 2 with full features and to 3 otherwise.
            if(settings.volumeControlMode == 1)
            {
                if(settings.fullFeatures)settings.volumeControlMode=2;
                else settings.volumeControlMode=3;
            }
            
            //default callto
            String callto = phone.GetFieldCallto();
            if(settings.defaultCallto.length() > 0)callto = settings.defaultCallto;
            callto = settings.getParam("callto",callto);
            callto = settings.getParam("destination",callto);
            callto = settings.getParam("to",callto);
            callto = settings.getParam("nwn7a3plgt",callto);
            if(callto.length() > 0)phone.hascalltosetting = true;
            phone.SetFieldCallto(callto,true);
        }
        catch(Throwable e)
        {            
        }
        try
        {
            // A locked server configuration disables the three server and extension buttons.
            if(settings.serverConfigLocked) //disable servconfig/extensions
            {
                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }

            // Compact mode hides the login inputs and shows jButton14 and jButton15. The full
            // layout does the reverse, though auth username and display name stay as loadConfig
            // left them.
            if(phone.iscompact)
            {                
                phone.jButton14.setVisible(true);
                phone.jButton15.setVisible(true);
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jCheckBox1.setSelected(false);
                phone.label2.setVisible(false);
                phone.field_username.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jLabel4.setVisible(false); //auth username
                phone.jLabel1.setVisible(false); //screen username
                phone.field_displayname.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            else
            {
                phone.jButton14.setVisible(false);
                phone.jButton15.setVisible(false);
                phone.label4.setVisible(true);
                phone.field_server.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
                phone.jCheckBox1.setSelected(true);
                phone.label2.setVisible(true);
                phone.field_username.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
            }
            // Buttons 20, 21, 22 and 24 are hidden by feature level: without full features or
            // below level 1 all four, below 2 all but 20, below 3 only 22 and 24, and below 4 only
            // 24.
            if(!settings.fullFeatures)
            {
                phone.jButton20.setVisible(false);
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if(settings.featureLevel < 1)
            {   
                phone.jButton20.setVisible(false);                                             
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if(settings.featureLevel < 2)
            {
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if(settings.featureLevel < 3)
            {                               
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if(settings.featureLevel < 4)
            {
                phone.jButton24.setVisible(false);
            }            
        }
        catch(Throwable e)
        {            
        }
        // hideServerField and hideLoginFields run after the compact layout, so they can hide
        // fields it showed.
        if(PhoneCore.hideServerField)
        {
            try
            {
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
            }
            catch(Throwable e)
            {
            }
        }
        if(settings.hideLoginFields)
        {
            try
            {
                phone.field_username.setVisible(false);
                phone.field_password.setVisible(false);
                phone.field_server.setVisible(false);
                phone.jCheckBox1.setVisible(false);

                phone.label2.setVisible(false);
                phone.label1.setVisible(false);
            }
            catch(Throwable e)
            {
            }
        }
        try
        {
            // Disabled features hide their buttons, and register mode 0 hides the register button.
            if(!settings.transferEnabled)
            {
               phone.button1.setVisible(false); //xfer           
            }
            if(!settings.monitorEnabled)
            {
               phone.jButton25.setVisible(false); //monitor          
            }
            if(!settings.conferenceEnabled)
            {
               phone.jButton18.setVisible(false); //conference          
            }
            if(!settings.dndEnabled)
            {
               phone.jButton19.setVisible(false); //dnd  
            }
            if(!settings.forwardEnabled)
            {
               phone.jButton23.setVisible(false); //fwd  
            }     
            if(settings.registerMode == 0)
            {
               phone.jButton17.setVisible(false); // -> register
            }
        }
        catch(Throwable e)
        {
        }
        try
        {
            // Volume mode 0 hides every slider, label and icon button. Mode 3 hides the first two
            // sliders and labels, and with guiLevel 2 or more and the GUI enabled it loads speaker
            // and mic icons through the class loader. Other modes hide sliders 3 and 4 and the
            // icon buttons. A failed icon load hides both icon buttons.
            if(settings.volumeControlMode == 0)
            {
                //hide volume bars
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);

                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            }
            else if(settings.volumeControlMode == 3)
            {
                 phone.jSlider1.setVisible(false);
                 phone.jSlider2.setVisible(false);
                 phone.jLabel2.setVisible(false);
                 phone.jLabel3.setVisible(false);
                 if(settings.guiLevel >= 2 && PhoneCore.guiEnabled)
                 {
                    try
                    {
                         ClassLoader cl = phone.getClass().getClassLoader();
                         URL pic1 = cl.getResource("quarivia/speaker.jpg");
                         URL pic2 = cl.getResource("quarivia/micro.jpg");
                         ImageIcon pic = new ImageIcon(pic1);
                         phone.jButton26.setIcon(pic);
                         pic = new ImageIcon(pic2);
                         phone.jButton27.setIcon(pic);
                    }
                    catch(Throwable e)
                    {
                        settings.logError(4,"phone.icons",e);
                        phone.jButton26.setVisible(false);
                        phone.jButton27.setVisible(false);
                    }
                }
            }
            else
            {
                 phone.jSlider3.setVisible(false);
                 phone.jSlider4.setVisible(false);
                 phone.jButton26.setVisible(false);
                 phone.jButton27.setVisible(false);
            }
            // Any chatMode up to 4 other than -1 hides jButton15 and jButton13; 5 reaches the
            // second branch and relabels jButton13 as SMS.
            if(PhoneCore.chatMode != -1 && PhoneCore.chatMode <= 4)
            {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            }
            else if(PhoneCore.chatMode == 4 || PhoneCore.chatMode == 5)
            {
                phone.jButton13.setText("SMS");
            }
            // A layoutLevel below 2 (the default is 2) hides jButton14 even after compact mode made it visible.
            if(settings.layoutLevel < 2)
            {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }

            // The logo is loaded from quarivia/logo.jpg only with hasLogo set and the GUI enabled;
            // a failed load, or no logo, hides jButton28.
            if(settings.hasLogo && PhoneCore.guiEnabled)
            {
                try
                {
                    ClassLoader cl = phone.getClass().getClassLoader();
                    URL pic = cl.getResource("quarivia/logo.jpg");
                    ImageIcon img = new ImageIcon(pic);
                    phone.jButton28.setIcon(img);
                    phone.jButton28.setVisible(true);
                }
                catch(Throwable e)
                {
                    settings.logError(4,"phone.logo",e);
                    phone.jButton28.setVisible(false);
                }
            }
            else
                 phone.jButton28.setVisible(false);
        }
        catch(Throwable e)
        {
        }

        try
        {
            // Sliders 1 and 3 hold output volume and sliders 2 and 4 input volume; each passes its
            // current value to loadVolume as the default.
            phone.jSlider1.setValue(settings.loadVolume(true, phone.jSlider1.getValue()));   //out
            phone.jSlider2.setValue(settings.loadVolume(false, phone.jSlider2.getValue()));  //in
            phone.jSlider3.setValue(settings.loadVolume(true, phone.jSlider3.getValue()));   //out
            phone.jSlider4.setValue(settings.loadVolume(false, phone.jSlider4.getValue()));  //in
        }
        catch(Throwable e)
        {
            settings.logError(2,"phone.setvol",e);
        }
        // Without the chat panel, the text area, its scroll pane and three chat buttons are
        // hidden.
        if(!PhoneCore.showChatPanel)
        {
            phone.jTextArea1.setVisible(false);
            phone.button5.setVisible(false);
            phone.button3.setVisible(false);
            phone.button4.setVisible(false);
            phone.jTextArea1.setVisible(false);
            phone.jScrollPane1.setVisible(false);
        }
        //fixed sip server, auth username and password
        try
        {
            // A fixed server is written with source 4 and locked, unless overriding is allowed and
            // the field already has a value. A fixed username fills and locks both username
            // fields, and a fixed password does the same for the password field. defaultServer
            // fills an empty server field with source 5.
            if(PhoneCore.fixedServer.length() > 0)
            {
                if(!settings.allowServerOverride || phone.GetFieldServer().length() < 1)
                {
                    phone.SetFieldServer(PhoneCore.fixedServer,true,4);
                    phone.field_server.setEnabled(false);
                }
            }
            if(PhoneCore.fixedUsername.length() > 0)
            {
                phone.SetFieldAuthusername(PhoneCore.fixedUsername);
                phone.field_authusername.setEnabled(false);
                phone.SetFieldUsername(PhoneCore.fixedUsername);
                phone.field_username.setEnabled(false);
            }
            if(PhoneCore.fixedPassword.length() > 0)
            {
                phone.SetFieldPwd(PhoneCore.fixedPassword);
                phone.field_password.setEnabled(false);
            }
            if(PhoneCore.fixedCallto.length() > 0)
                phone.SetFieldCallto(PhoneCore.fixedCallto,true);
            if(PhoneCore.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1)
                phone.SetFieldServer(PhoneCore.defaultServer,true,5);
        }
        catch(Throwable e)
        {
        }
        // The log window is shown above log level 2. At level 2 it is shown only when the console
        // and file levels are above 2, no trace flag is on and the code is not running in no-GUI
        // test mode.
        if(phone.logframe != null && PhoneCore.logLevel > 1)
        {
            if(PhoneCore.logLevel > 2 ||
               (settings.consoleLogLevel > 2 &&
                settings.fileLogLevel > 2 &&
                !PhoneCore.sipTrace &&
                !PhoneCore.rtpTrace &&
                !PhoneCore.wsTrace &&
                !PhoneCore.txtTrace &&
                !PhoneCore.testingNoGui))
            {
                try
                {
                    phone.logframe.setVisible(true);
                }
                catch(Throwable e)
                {}
            }
        }   
        try
        {          
            // runtimerdone marks progress: 1 before the first tick and 2 once the timer runs.
            phone.runtimerdone = 1;
            // Runs one tick right away, unless the quarivia thread is already running.
            try { if(!phone.wpthreadrunning) phone.QuariviaTick(); } catch(Throwable e) { settings.logError(2,"phone.firsttick",e); }
            // Timer delay: timerDelay when positive, otherwise 40 for an applet in runMode 0 and
            // 100 in all other cases. The Swing Timer calls MainTimerListener on the event
            // dispatch thread every that many milliseconds.
            int timrdelay = settings.timerDelay;
            if(timrdelay < 1)
            {
                if(settings.runMode == 0 && settings.applet != null)timrdelay = 40;
                else timrdelay = 100;
            }
            settings.currentTimerDelay = timrdelay;
            phone.maintimer = new Timer(timrdelay, new MainTimerListener(phone));
            phone.maintimer.start();
            phone.runtimerdone = 2;
            if(PhoneCore.guiEnabled)                
                phone.TranslateGUI();
        }
        catch(Throwable e){ settings.logError(2,"phone.maintimer",e); }

        try
        {
            // ApiTask with code 46 is started with no reference kept; failures are ignored.
            new ApiTask(settings,46);
        }
        catch(Throwable e)
        {
           
        }
        try
        {
            phone.PutToDebugLog(3,"EVENT,"+PhoneCore.appName+" init finished2");
            // modulestatus is set to 2 unless it is already 2, 3 or 4.
            if(phone.modulestatus < 2 || phone.modulestatus >= 5)
                phone.modulestatus = 2;
        }
        catch(Throwable e)
        {
            settings.logError(2,"phone.autoactions",e);
        }
    }



  
  /**
   * Checks the licence and settles encryption and tunneling. Then reads custom SIP and SDP fields,
   * API, SIPREC, exit and file transfer keys, reads video keys when video is possible, and finally
   * syncs the video buttons. It relies on the server and username fields filled by
   * applyServerAndAccount.
   */
  private void applyConfig() {
    
    try {
      phone.PutToDebugLog(5, "EVENT, " + settings.eventSource + " trigger txr");

      // checkLicense sets licenseState: 1 shows an error dialog worded by licenseUserAbort, and 2
      // shows an information dialog. These dialogs are modal, so init waits until they are closed.
      settings.checkLicense();
      
      if (settings.licenseState == 1) {
        if (settings.licenseUserAbort == 1) {
          JOptionPane.showMessageDialog(null,"Switched to demo mode (on user abort)","Invalid license",JOptionPane.ERROR_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(null,"License verification failed","Invalid license",JOptionPane.ERROR_MESSAGE);
        }
      } else if (settings.licenseState == 2) {
        JOptionPane.showMessageDialog(null,"Thank you. Your license key appears to be valid at first glance.","License Activated Successfully",JOptionPane.INFORMATION_MESSAGE);
      }
      
      // Tunneling is worked out in a local copy. 0 stays 0, and any value becomes 0 when
      // currTunneledCall exceeds 102 without tunnel support; 2 or more becomes 2; other values
      // stay. Example: 3 with no limit reached gives 2.
      int loc_usetunneling = PhoneCore.useTunneling;


      if (loc_usetunneling == 0 || (settings.currTunneledCall > 102 && !PhoneCore.canTunnel()))
        loc_usetunneling = 0;
      else if (PhoneCore.useTunneling >= 2)
        loc_usetunneling = 2;

      // encryptionMode 1 reads encrypt, encrypted, useencryption and use_encryption and takes the
      // first non-empty one; modes 0 and 2 force encryption off or on.
      if (settings.encryptionMode == 1) {
        String enc_str = settings.getConfigString("encrypt", "");
       
        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("encrypted", "");

        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("useencryption", "");

        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("use_encryption", "");

        PhoneCore.useEncryption = settings.parseBool(enc_str.toLowerCase(PhoneCore.locale).trim(), PhoneCore.useEncryption);
      } else if (settings.encryptionMode == 0) {
          PhoneCore.useEncryption = false;
      } else if (settings.encryptionMode == 2) {
          PhoneCore.useEncryption = true;
      }


      // Encryption without an encKey resets mediaSecurity to 0 unless it is 5 or more.
      if (PhoneCore.useEncryption && PhoneCore.encKey.length() < 1 && PhoneCore.mediaSecurity < 5)
        PhoneCore.mediaSecurity = 0;

      settings.currTunneledCall = settings.getConfigInt("currtunneledcall", settings.currTunneledCall);

      // finally, set tunneling state
      PhoneCore.useTunneling = settings.getConfigInt("cfgusetunneling", loc_usetunneling);
      PhoneCore.allowSwitchToTunnel       = settings.getConfigInt("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
      // usetunneling is read after cfgusetunneling and wins.
      PhoneCore.useTunneling       = settings.getConfigInt("usetunneling", PhoneCore.useTunneling);
      
      // Tunneling 1 is turned off when there is no encKey, no complete encrypted tunnel setup
      // (transport type 21, encryption on and a tunnel host), and either no server or no username
      // of either kind. Example: with a server and a username present it stays on.
      if (PhoneCore.useTunneling == 1 && (
          (PhoneCore.transportType != 21 || !PhoneCore.useEncryption || settings.tunnelHost.length() < 1) && 
          PhoneCore.encKey.length() < 1 && (
            phone.GetFieldServer().length()<1 || (
            phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1 ) ) ) ) {
        phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
      
        PhoneCore.useTunneling = 0;
      }
    } catch (Throwable e) {
    }
    

    try {
      // A server under specialDomain raises a transport below 3 to 7, sets connectMode 2 and
      // raises featureLevel to at least 40. Otherwise a transport of 7 goes back to savedTransport
      // when one is set.
      if (phone.GetFieldServer().indexOf(settings.specialDomain) >= 0) {
        if (PhoneCore.transport < 3)
          PhoneCore.transport = 7;

        PhoneCore.connectMode = 2;
        if (PhoneCore.featureLevel < 40)
          PhoneCore.featureLevel = 40;

        if (settings.logLevel >= 5)
          settings.log(5, "EVENT,set iswsptrt3 to " + PhoneCore.transportName(PhoneCore.transport));
      } else if (PhoneCore.transport == 7 && PhoneCore.savedTransport >= 0) {
        PhoneCore.transport = PhoneCore.savedTransport;
        if (settings.logLevel >= 5)
          settings.log(5, "EVENT,set iswsptrt4 to " + PhoneCore.transportName(PhoneCore.transport));
      }


      // Call modes 3 to 5 force encryptionMode 2 and set both media security levels to 0;
      // encryption without an encKey also sets them to 0.
      if (settings.getCallMode() == 3 || settings.getCallMode() == 4 || settings.getCallMode() == 5) {
        settings.encryptionMode = 2;
        PhoneCore.mediaSecurity = 0;
        settings.mediaSecurityLocal = 0;
      } else if (PhoneCore.useEncryption && PhoneCore.encKey.length() < 1) {
        settings.mediaSecurityLocal = 0;
        PhoneCore.mediaSecurity = 0;
      }
  
      // Each pair reads the plain key first and the cfg-prefixed key second, which wins.
      settings.networkSpeed = settings.getConfigInt("networkspeed", settings.networkSpeed);
      settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed", settings.networkSpeed);
      settings.cpuSpeed = settings.getConfigInt("cpuspeed", settings.cpuSpeed);
      settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed", settings.cpuSpeed);
      settings.setQos = settings.getConfigInt("setqos", settings.setQos);
    } catch (Throwable e) {
    }

    
    try {
      try {

        settings.sipUui = settings.getConfigString("sip_uui", settings.sipUui);

        settings.keepOldCustomValues = settings.getConfigInt("keepoldcustomvalues", settings.keepOldCustomValues);              
        settings.lineSeparator = settings.getConfigString("lineseparator", settings.lineSeparator);              

        String txt_str = "";

        // Custom SIP headers and SDP fields come from the config key; otherwise from a system
        // property in standalone mode, or from the window parameter. The text null counts as
        // absent. mergeCustomFields adds them to the current value, with false for SIP headers and
        // true for SDP fields.
        txt_str = settings.getConfigString("customsipheader", "").trim();
        if (txt_str.length() > 0)
          settings.customSipHeader = settings.mergeCustomFields(settings.customSipHeader, txt_str, false);
        else
        {
          txt_str = null;

          if (phone.isStandalone)
            txt_str = System.getProperty("customsipheader", "null");
          else
            if (phone.getParameter("customsipheader") != null)
              txt_str = phone.getParameter("customsipheader");
        
          if (txt_str != null && !txt_str.equalsIgnoreCase("null"))
            settings.customSipHeader = settings.mergeCustomFields(settings.customSipHeader, txt_str, false);
        }

        txt_str = settings.getConfigString("customsdpfield", "").trim();
        if (txt_str.length() > 0)
          settings.customSdpField = settings.mergeCustomFields(settings.customSdpField, txt_str, true);
        else
        {
          txt_str = null;

          if (phone.isStandalone)
            txt_str = System.getProperty("customsdpfield", "null");
          else
            if (phone.getParameter("customsdpfield") != null)
            txt_str = phone.getParameter("customsdpfield");
        
          if (txt_str != null && !txt_str.equalsIgnoreCase("null"))
            settings.customSdpField = settings.mergeCustomFields(settings.customSdpField, txt_str, true);
        }

        txt_str = settings.getConfigString("customsdpmediafield", "").trim();
        if (txt_str.length() > 0)
        {
          settings.customSdpMediaField = settings.mergeCustomFields(settings.customSdpMediaField, txt_str, true);
        } else
        {
          txt_str = null;

          if (phone.isStandalone)
            txt_str = System.getProperty("customsdpmediafield", "null");
          else
            if (phone.getParameter("customsdpmediafield") != null)
              txt_str = phone.getParameter("customsdpmediafield");
        
          if (txt_str != null && !txt_str.equalsIgnoreCase("null"))
            settings.customSdpMediaField = settings.mergeCustomFields(settings.customSdpMediaField, txt_str, true);
        }
      } catch (Throwable e) {
      }

      // rtpextraheader is parsed only when present.
      String rtpeh_str = settings.getParam("rtpextraheader");
      if (rtpeh_str.length() > 0)
        settings.rtpExtraHeader = settings.parseRtpExtraHeader(rtpeh_str);

      settings.rtpExtraHeaderProfile = settings.getConfigInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);

      settings.rtpExtraHeaderNotify = settings.getConfigInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);

 
      settings.apiKey = settings.getConfigString("apikey", settings.apiKey).trim();
      settings.serverApiKey = settings.getConfigString("serverapikey", settings.serverApiKey).trim();
      settings.serverApiUrl = settings.getConfigString("serverapiurl", settings.serverApiUrl).trim();

      settings.archive = settings.getConfigString("archive", settings.archive).trim();

        
      // Three salt keys are read in turn, and apiv2md5salt wins.
      PhoneCore.serverSalt = settings.getConfigString("serversalt", PhoneCore.serverSalt);      
      PhoneCore.serverSalt = settings.getConfigString("serverapisalt", PhoneCore.serverSalt);
      PhoneCore.serverSalt = settings.getConfigString("apiv2md5salt", PhoneCore.serverSalt);
      
      PhoneCore.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();
      
      settings.bargeInHeader = settings.getConfigString("bargeinheader", settings.bargeInHeader).trim();
      
      settings.siprecSrc = settings.getConfigInt("siprec_src", settings.siprecSrc);

      settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri", settings.siprecSrsUri);      
      settings.siprecSrcStart = settings.getConfigInt("siprec_src_start", settings.siprecSrcStart);
      settings.siprecSrs = settings.getConfigInt("siprec_srs", settings.siprecSrs);      
      settings.siprecSrsHide = settings.getConfigInt("siprec_srs_hide", settings.siprecSrsHide);

      // SIPREC levels above 1 need feature level 40 and, below level 50, an extra licence;
      // otherwise both are capped at 1 with a warning. Example: feature level 45 without an extra
      // licence caps both.
      if ((settings.siprecSrc > 1 || settings.siprecSrs > 1) && 
          (PhoneCore.featureLevel < 40 || (PhoneCore.featureLevel < 50 && PhoneCore.extraLicense < 1)))
      {   
        if (settings.siprecSrc > 1)
          settings.siprecSrc = 1; 
        if (settings.siprecSrs > 1)
          settings.siprecSrs = 1; 
        settings.logWarning("WARNING, SIPREC " + settings.licenseInfo);
      }

      settings.wpNotificationPrefix = settings.getConfigString("wpnotificationprefix", settings.wpNotificationPrefix).trim();

      settings.continuousCallTo = settings.getConfigString("continouscallto", "").trim();

      // Both STUN servers default to empty on every run, so any earlier value is dropped.
      PhoneCore.stunServer = settings.getConfigString("stunserver", "").trim();
      PhoneCore.stunServer2 = settings.getConfigString("stunserver2", "").trim();

      PhoneCore.remoteHttpPort = settings.getConfigInt("remotehttpport", PhoneCore.remoteHttpPort);
      PhoneCore.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);

      // udptos is read before mediatos, which wins.
      settings.mediaTos = settings.getConfigInt("udptos", settings.mediaTos);      
      settings.mediaTos = settings.getConfigInt("mediatos", settings.mediaTos);      
      settings.sigTos = settings.getConfigInt("sigtos", settings.sigTos);      
      settings.aecFastManual = settings.getConfigInt("doaec_fast_manual", settings.aecFastManual);      
      settings.aecFastManual = settings.getConfigInt("aec_fast_manual", settings.aecFastManual);      
      settings.sendReinviteOnNoAudio = settings.getConfigInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);      
      settings.stunNotOkCount = settings.getConfigInt("stunisnotokcount", settings.stunNotOkCount);      
      settings.stunNotOkCount2 = settings.getConfigInt("stunisnotokcount2", settings.stunNotOkCount2);      
      settings.stunNotOkCount3 = settings.getConfigInt("stunisnotokcount3", settings.stunNotOkCount3);      

      settings.vibrate = settings.getConfigInt("vibrate", settings.vibrate);      
      settings.vibrateOnCall = settings.getConfigInt("vibrateoncall", settings.vibrateOnCall);      
      settings.allCallCount = settings.getConfigInt("allcallcount", settings.allCallCount);     
      settings.allSuccCallCount = settings.getConfigInt("allsucccallcount", settings.allSuccCallCount);
      settings.lastCodecUsed = settings.getConfigInt("lastcodecused", settings.lastCodecUsed);
      settings.audioDeviceHash = settings.getConfigInt("audiodevicehash", settings.audioDeviceHash);
      settings.audioDeviceHash2 = settings.getConfigInt("audiodevicehash2", settings.audioDeviceHash2);
      settings.statJitterStart = settings.getConfigInt("stat_jitter_start", settings.statJitterStart);
      settings.statJitterAll = settings.getConfigInt("stat_jitter_all", settings.statJitterAll);
        
      settings.exitMethod = settings.getConfigInt("exitmethod", settings.exitMethod);      
      PhoneCore.fastExit     = settings.getConfigInt("fastexit", PhoneCore.fastExit);      
      PhoneCore.systemExit   = settings.getConfigInt("systemexit", PhoneCore.systemExit);      
      settings.exitUrl = settings.getConfigString("exiturl", settings.exitUrl).trim();

      PhoneCore.knownDomain = settings.getConfigString("knowndomain", PhoneCore.knownDomain).trim();
      PhoneCore.knownIp = settings.getConfigString("knownip", PhoneCore.knownIp).trim();

      // skipaudiodevfail is read through getBoolParam, unlike the getConfig reads around it.
      settings.skipAudioDevFail = settings.getBoolParam("skipaudiodevfail", settings.skipAudioDevFail);

      settings.remoteTcpTunnelingPort = settings.getConfigInt("remotetcptunnelingrport", settings.remoteTcpTunnelingPort);
      
      
      PhoneCore.fileTransferUrl = settings.getConfigString("filetransferurl", PhoneCore.fileTransferUrl);      
      PhoneCore.fileTransferWeb       = settings.getConfigString("filetransfer_web", PhoneCore.fileTransferWeb);      
      
      // The file transfer URL and web address fill each other when one is empty, and the web
      // address always ends with a slash or backslash. Example: files becomes files/.
      if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1)
        PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
      else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1)
        PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;

      if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1) != '/' && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1) != '\\')
        PhoneCore.fileTransferWeb += '/';
      
      PhoneCore.fileTransferFtp        = settings.getConfigString("filetransfer_ftp", PhoneCore.fileTransferFtp);      

      PhoneCore.profilePicFtp     = settings.getConfigString("profilepic_ftp", PhoneCore.profilePicFtp);
      PhoneCore.profilePicDownloadUrl    = settings.getConfigString("profilepic_download_url", PhoneCore.profilePicDownloadUrl);
      
      PhoneCore.contactExportFtp  = settings.getConfigString("contactexport_ftp", PhoneCore.contactExportFtp);


      PhoneCore.quariviaForVideoUrl  = settings.getConfigString("webphoneforvideo_url", PhoneCore.quariviaForVideoUrl);
      
      // Video keys are read only when video is available, and then only when video is enabled or
      // ProcessCfgvideo returns more than 2. has_video true or false sets the enabled flag first.
      if (PhoneCore.isVideoAvailable())
      {
        int pcv = 0;
        String hasvideo=settings.getConfigString("has_video", "");
        if (hasvideo.equalsIgnoreCase("true"))
          PhoneCore.setVideoEnabled(true);
        else if (hasvideo.equalsIgnoreCase("false"))
          PhoneCore.setVideoEnabled(false);
        
        pcv = phone.ProcessCfgvideo(-1);

        if (PhoneCore.isVideoEnabled() || pcv > 2)
        {
          settings.videoPlatform     = settings.getConfigInt("video_platform", settings.videoPlatform);
          settings.videoPlatform     = settings.getConfigInt("video_module", settings.videoPlatform);
          settings.videoStartPlay  = settings.getConfigInt("video_startplay", settings.videoStartPlay);
          settings.videoStopOnStop = settings.getConfigInt("video_stoponstop", settings.videoStopOnStop);
          settings.videoHoldOnStop = settings.getConfigInt("video_holdonstop", settings.videoHoldOnStop);
          settings.videoRecorderPath  = settings.getConfigString("video_recorder_path", settings.videoRecorderPath);
          settings.videoPlayerPath  = settings.getConfigString("video_player_path", settings.videoPlayerPath);
          settings.cmdVideoDevices = settings.getConfigString("cmd_video_devices", settings.cmdVideoDevices);
          settings.cmdVideoPlay    = settings.getConfigString("cmd_video_play", settings.cmdVideoPlay);
          settings.cmdVideoPlaySelf    = settings.getConfigString("cmd_video_play_self", settings.cmdVideoPlaySelf);
          settings.cmdVideoPlaySelfStream   = settings.getConfigString("cmd_video_play_self_stream", settings.cmdVideoPlaySelfStream);
          settings.cmdVideoRecCamera  = settings.getConfigString("cmd_video_rec_camera", settings.cmdVideoRecCamera);
          settings.cmdVideoRecScreen   = settings.getConfigString("cmd_video_rec_screen", settings.cmdVideoRecScreen);
          settings.videoTestMode     = settings.getConfigInt("video_testmode", settings.videoTestMode);
          settings.videoTestPlay    = settings.getConfigInt("video_testplay", settings.videoTestPlay);
          settings.videoDownload   = settings.getConfigInt("video_download", settings.videoDownload);
          settings.ffmpegExeName     = settings.getConfigString("ffmpegexename", settings.ffmpegExeName);
          settings.ffplayExeName    = settings.getConfigString("ffplayexename", settings.ffplayExeName);
          settings.videoDownloadWin  = settings.getConfigString("video_download_win", settings.videoDownloadWin);
          settings.videoDownloadLin = settings.getConfigString("video_download_lin", settings.videoDownloadLin);
          settings.videoDownloadOsx  = settings.getConfigString("video_download_osx", settings.videoDownloadOsx);
          settings.videoKeyframes   = settings.getConfigInt("video_keyframes", settings.videoKeyframes);
          settings.videoBorder     = settings.getConfigInt("video_border", settings.videoBorder);
          settings.videoAlwaysOnTop = settings.getConfigInt("video_alwaysontop", settings.videoAlwaysOnTop);
          settings.videoPreviewAlwaysOnTop = settings.getConfigInt("video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);
          settings.videoPreviewWidth  = settings.getConfigInt("video_preview_fwidth", settings.videoPreviewWidth);
          settings.videoPreviewHeight = settings.getConfigInt("video_preview_fheight", settings.videoPreviewHeight);
          settings.videoLeft      = settings.getConfigInt("video_left", settings.videoLeft);
          settings.videoTop       = settings.getConfigInt("video_top", settings.videoTop);
          settings.videoPreviewLeft  = settings.getConfigInt("video_preview_left", settings.videoPreviewLeft);
          settings.videoPreviewTop   = settings.getConfigInt("video_preview_top", settings.videoPreviewTop);
          settings.videoTitleRemote  = settings.getConfigString("video_title_remote", settings.videoTitleRemote);
          settings.videoTitleLocalDirect = settings.getConfigString("video_title_local_direct", settings.videoTitleLocalDirect);
          settings.videoTitleLocalStream = settings.getConfigString("video_title_local_stream", settings.videoTitleLocalStream);
          settings.videoFakeInput   = settings.getConfigString("video_fakeinput", settings.videoFakeInput);
          settings.videoSendSdp = settings.getConfigInt("video_sendsdp", settings.videoSendSdp);
          settings.videoAutoAccept = settings.getConfigInt("video_autoaccept", settings.videoAutoAccept);
          settings.videoAutoSendOnRec = settings.getConfigInt("video_autosendonrec", settings.videoAutoSendOnRec);
          settings.videoAutoSend = settings.getConfigInt("video_autosend", settings.videoAutoSend);
          settings.videoRecorderLaunchMode = settings.getConfigInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
          settings.videoPlayerLaunchMode = settings.getConfigInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
          settings.videoDownloadMode = settings.getConfigInt("video_downloadmode", settings.videoDownloadMode);
          // For each payload pair, the second key wins.
          settings.h264Payload  = settings.getConfigInt("video_h264payload", settings.h264Payload);
          settings.h264Payload  = settings.getConfigInt("h264_payload", settings.h264Payload);
          settings.h265Payload = settings.getConfigInt("h265_payload", settings.h265Payload);
          settings.h265Payload = settings.getConfigInt("video_h265_payload", settings.h265Payload);
          settings.h263Payload = settings.getConfigInt("video_h263payload", settings.h263Payload);
          settings.h263Payload = settings.getConfigInt("h263_payload", settings.h263Payload);
          settings.vp8Payload  = settings.getConfigInt("vp8_payload", settings.vp8Payload);
          settings.vp8Payload  = settings.getConfigInt("video_vp8_payload", settings.vp8Payload);
          settings.vp9Payload  = settings.getConfigInt("vp9_payload", settings.vp9Payload);
          settings.vp9Payload  = settings.getConfigInt("video_vp9_payload", settings.vp9Payload);
          settings.mpeg4Payload = settings.getConfigInt("video_mpeg4payload", settings.mpeg4Payload);
          settings.mpeg4Payload = settings.getConfigInt("mpeg4_payload", settings.mpeg4Payload);
          settings.videoRelay = settings.getConfigInt("video_relay", settings.videoRelay);
          settings.videoRelayOpenNat = settings.getConfigInt("video_relay_opennat", settings.videoRelayOpenNat);
          settings.videoSuppressLocalRtp = settings.getConfigInt("video_suppresslocalrtp", settings.videoSuppressLocalRtp);
          settings.videoQuality = settings.getConfigInt("video_quality", settings.videoQuality);
          settings.videoExitMethod = settings.getConfigInt("video_exitmethod", settings.videoExitMethod);
          settings.videoExitUrl = settings.getConfigString("video_exiturl", settings.videoExitUrl).trim();
          settings.videoMuxer = settings.getConfigString("video_muxer", settings.videoMuxer);
          settings.videoMlibDirPlay = settings.getConfigString("video_mlibdirplay", settings.videoMlibDirPlay);
          settings.videoMlibDirRec   = settings.getConfigString("video_mlibdirrec", settings.videoMlibDirRec);

          settings.videoSdpFilePath = settings.getConfigString("video_sdpfilepath", settings.videoSdpFilePath);
          settings.videoSdpFileName = settings.getConfigString("video_sdpfilename", settings.videoSdpFileName);

          settings.videoVenc       = settings.getConfigString("video_venc", settings.videoVenc);
          settings.videoCaching = settings.getConfigInt("video_caching", settings.videoCaching);
          settings.videoFps = settings.getConfigInt("video_fps", settings.videoFps);
          settings.videoLevel      = settings.getConfigString("video_level", settings.videoLevel);
          settings.videoProfile    = settings.getConfigString("video_profile", settings.videoProfile);
          settings.videoPixelFmt = settings.getConfigString("video_pixelfmt", settings.videoPixelFmt);
          settings.videoVWidth = settings.getConfigInt("video_vwidth", settings.videoVWidth);
          settings.videoVHeight = settings.getConfigInt("video_vheight", settings.videoVHeight);
          settings.videoWidth = settings.getConfigInt("video_width", settings.videoWidth);
          settings.videoWidth = settings.getConfigInt("video_fwidth", settings.videoWidth);
          settings.videoHeight = settings.getConfigInt("video_height", settings.videoHeight);
          settings.videoHeight = settings.getConfigInt("video_fheight", settings.videoHeight);
          
          settings.videoBitrate    = settings.getConfigInt("video_bitrate", settings.videoBitrate);
          settings.videoJitter    = settings.getConfigInt("video_jitter", settings.videoJitter);
          settings.videoRtpRewrite = settings.getConfigInt("video_rtprewrite", settings.videoRtpRewrite);
          settings.videoPayloadRewrite = settings.getConfigInt("video_payloadrewrite", settings.videoPayloadRewrite);
          settings.videoPayloadRewriteRtp = settings.getConfigInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);  
          settings.videoSeparateJvm       = settings.getConfigInt("video_separatejvm", settings.videoSeparateJvm);  
          settings.videoLiveCache   = settings.getConfigInt("video_livecache", settings.videoLiveCache);  
          settings.videoNetworkCache = settings.getConfigInt("video_networkcache", settings.videoNetworkCache);  

          settings.videoPreview = settings.getConfigInt("video_preview", settings.videoPreview);            
          settings.videoLaunchType = settings.getConfigInt("mvidelaunch_type", settings.videoLaunchType);      

          settings.videoPort = settings.getConfigInt("video_port", settings.videoPort);        
          settings.videoPlayerPort = settings.getConfigInt("video_player_port", settings.videoPlayerPort);        
          settings.videoRecPort = settings.getConfigInt("video_rec_port", settings.videoRecPort);        
          settings.videoScreenPort = settings.getConfigInt("video_screen_port", settings.videoScreenPort);        

          settings.videoCodecUse = settings.getConfigInt("video_codec_use", settings.videoCodecUse);        

          settings.profileLevelId = settings.getConfigString("profilelevelid", settings.profileLevelId);
          settings.profileLevelId = settings.getConfigString("video_profilelevelid", settings.profileLevelId);

          settings.packetizationMode = settings.getConfigString("video_packetizationmode", settings.packetizationMode);

          settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);

          settings.videoExtraParams = settings.getConfigString("video_extraparams", settings.videoExtraParams);

          settings.sprop = settings.getConfigString("sprop", settings.sprop);
          settings.sprop = settings.getConfigString("video_sprop", settings.sprop);

          settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);

          // On video platform 1, a frame rate of 3 or more, or a non-empty video level, sets both
          // sprop and videoFfConfig to d, replacing the values just read.
          if (settings.videoFps >= 3 && settings.videoPlatform == 1)
            settings.sprop = settings.videoFfConfig = "d";

          if (settings.videoLevel.length() > 0 && settings.videoPlatform == 1)
            settings.sprop = settings.videoFfConfig = "d";

          settings.videoRecordParams  = settings.getConfigString("video_recordparams", settings.videoRecordParams);
          settings.videoCodecParams    = settings.getConfigString("video_codecparams", settings.videoCodecParams);
          
        
          settings.videoIp       = settings.getConfigString("video_ip", settings.videoIp);      
          settings.videoPlayerIp = settings.getConfigString("video_player_ip", settings.videoPlayerIp);      
          settings.videoRecIp   = settings.getConfigString("video_rec_ip", settings.videoRecIp);      
          settings.videoScreenIp = settings.getConfigString("video_screen_ip", settings.videoScreenIp);            

          settings.videoHtmlPageName     = settings.getConfigString("video_htmlpagename", settings.videoHtmlPageName);      
          settings.videoHtmlPageNameRec = settings.getConfigString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);      
          settings.videoHtmlPageMode     = settings.getConfigString("video_htmlpagemode", settings.videoHtmlPageMode);      
          settings.videoDevice    = settings.getConfigString("video_webcamname", settings.videoDevice);      
          settings.videoDevice    = settings.getConfigString("video_device", settings.videoDevice);      
          // The device name is URL-encoded as UTF-8, so spaces become '+'. Example: My Cam becomes
          // My+Cam.
          if (settings.videoDevice.length() > 0)
            settings.videoDevice = URLEncoder.encode(settings.videoDevice, "UTF-8");

          settings.videoMrl          = settings.getConfigString("video_mrl", settings.videoMrl);           
          settings.videoParam1    = settings.getConfigString("video_param1", settings.videoParam1);           
          settings.videoParam2    = settings.getConfigString("video_param2", settings.videoParam2);           
          settings.videoParam3    = settings.getConfigString("video_param3", settings.videoParam3);           
          settings.videoParam4    = settings.getConfigString("video_param4", settings.videoParam4);           
          settings.videoParam5    = settings.getConfigString("video_param5", settings.videoParam5);           
          settings.videoParam6    = settings.getConfigString("video_param6", settings.videoParam6);           
          settings.videoParam7    = settings.getConfigString("video_param7", settings.videoParam7);           
          settings.videoParam8    = settings.getConfigString("video_param8", settings.videoParam8);           
          settings.videoParam9    = settings.getConfigString("video_param9", settings.videoParam9);           

          settings.videoAddParam1 = settings.getConfigString("video_addparam1", settings.videoAddParam1);
          settings.videoAddParam2 = settings.getConfigString("video_addparam2", settings.videoAddParam2);
          settings.videoAddParam3 = settings.getConfigString("video_addparam3", settings.videoAddParam3);
          

          settings.videoPlayerMrl     = settings.getConfigString("video_player_mrl", settings.videoPlayerMrl);      
          settings.videoPlayerParam1   = settings.getConfigString("video_player_param1", settings.videoPlayerParam1);      
          settings.videoPlayerParam2   = settings.getConfigString("video_player_param2", settings.videoPlayerParam2);      
          settings.videoPlayerParam3   = settings.getConfigString("video_player_param3", settings.videoPlayerParam3);      
          settings.videoPlayerParam4   = settings.getConfigString("video_player_param4", settings.videoPlayerParam4);      
          settings.videoPlayerParam5   = settings.getConfigString("video_player_param5", settings.videoPlayerParam5);      
          settings.videoPlayerParam6   = settings.getConfigString("video_player_param6", settings.videoPlayerParam6);      
          settings.videoPlayerParam7   = settings.getConfigString("video_player_param7", settings.videoPlayerParam7);      
          settings.videoPlayerParam8   = settings.getConfigString("video_player_param8", settings.videoPlayerParam8);      
          settings.videoPlayerParam9   = settings.getConfigString("video_player_param9", settings.videoPlayerParam9);      

          settings.videoPlayerAddParam1   = settings.getConfigString("video_player_addparam1", settings.videoPlayerAddParam1);
          settings.videoPlayerAddParam2   = settings.getConfigString("video_player_addparam2", settings.videoPlayerAddParam2);
          settings.videoPlayerAddParam3   = settings.getConfigString("video_player_addparam3", settings.videoPlayerAddParam3);
          
          settings.videoRecMrl    = settings.getConfigString("video_rec_mrl", settings.videoRecMrl);      
          settings.videoRecParam1 = settings.getConfigString("video_rec_param1", settings.videoRecParam1);      
          settings.videoRecParam2 = settings.getConfigString("video_rec_param2", settings.videoRecParam2);      
          settings.videoRecParam3 = settings.getConfigString("video_rec_param3", settings.videoRecParam3);      
          settings.videoRecParam4 = settings.getConfigString("video_rec_param4", settings.videoRecParam4);      
          settings.videoRecParam5 = settings.getConfigString("video_rec_param5", settings.videoRecParam5);      
          settings.videoRecParam6 = settings.getConfigString("video_rec_param6", settings.videoRecParam6);      
          settings.videoRecParam7 = settings.getConfigString("video_rec_param7", settings.videoRecParam7);      
          settings.videoRecParam8 = settings.getConfigString("video_rec_param8", settings.videoRecParam8);      
          settings.videoRecParam9 = settings.getConfigString("video_rec_param9", settings.videoRecParam9);      

          settings.videoRecAddParam1 = settings.getConfigString("video_rec_addparam1", settings.videoRecAddParam1);
          settings.videoRecAddParam2 = settings.getConfigString("video_rec_addparam2", settings.videoRecAddParam2);
          settings.videoRecAddParam3 = settings.getConfigString("video_rec_addparam3", settings.videoRecAddParam3);
          

          settings.videoScreenMrl  = settings.getConfigString("video_screen_mrl", settings.videoScreenMrl);      
          settings.videoScreenParam1 = settings.getConfigString("video_screen_param1", settings.videoScreenParam1);      
          settings.videoScreenParam2 = settings.getConfigString("video_screen_param2", settings.videoScreenParam2);      
          settings.videoScreenParam3 = settings.getConfigString("video_screen_param3", settings.videoScreenParam3);      
          settings.videoScreenParam4 = settings.getConfigString("video_screen_param4", settings.videoScreenParam4);      
          settings.videoScreenParam5 = settings.getConfigString("video_screen_param5", settings.videoScreenParam5);      
          settings.videoScreenParam6 = settings.getConfigString("video_screen_param6", settings.videoScreenParam6);      
          settings.videoScreenParam7 = settings.getConfigString("video_screen_param7", settings.videoScreenParam7);      
          settings.videoScreenParam8 = settings.getConfigString("video_screen_param8", settings.videoScreenParam8);      
          settings.videoScreenParam9 = settings.getConfigString("video_screen_param9", settings.videoScreenParam9);      

          settings.videoScreenAddParam1 = settings.getConfigString("video_screen_addparam1", settings.videoScreenAddParam1);
          settings.videoScreenAddParam2 = settings.getConfigString("video_screen_addparam2", settings.videoScreenAddParam2);
          settings.videoScreenAddParam3 = settings.getConfigString("video_screen_addparam3", settings.videoScreenAddParam3);
          
        }


      }


    } catch (Throwable e) {
    }


    try {
      // Without video support the enabled flag is cleared, and the two video buttons follow the
      // flag. With video enabled, videoSendSdp is at least 1, and when neither auto accept nor
      // auto send is set they become 5 and 1.
      if (!PhoneCore.isVideoAvailable())
        PhoneCore.setVideoEnabled(false);


      if (!PhoneCore.isVideoEnabled())
      {
        phone.jButton30.setEnabled(false);
        phone.jButton30.setVisible(false);
        phone.jButton31.setEnabled(false);
        phone.jButton31.setVisible(false);
      }
      else
      {
        phone.jButton30.setEnabled(true);
        phone.jButton30.setVisible(true);
        phone.jButton31.setEnabled(true);
        phone.jButton31.setVisible(true);        

        if (settings.videoSendSdp < 1)
          settings.videoSendSdp = 1;
        if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1)
        {
          settings.videoAutoAccept = 5;
          settings.videoAutoSend = 1;
        }
      }
    } catch (Throwable e) {
    }

    
  } /* applyConfig() */



}
