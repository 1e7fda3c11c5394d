package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Phone initialization and config loading.
 */
public class ConfigLoader {

    QuariVia phone = null;
    PhoneCore settings = null;
    boolean initDone = false;
    boolean configLoaded = false; // guards against running onInit more than once

    public ConfigLoader(QuariVia phone, PhoneCore settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public void onInit() {
        try {
            // The flag is set before any work, so a repeated or re-entrant call returns at once,
            // even if a later step throws.
            if (configLoaded) return;
            configLoaded = true;
            if (settings != null)
                settings.ready = false;
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn000", e);
        }
        if (phone != null && phone.mainthread != null)
            phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");

        // Each init step has its own try block, so one failing step is logged and the remaining
        // steps still run in this fixed order.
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
            applyConfig2();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn4", e);
        }
        try {
            applyConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn5", e);
        }
        try {
            applySettings2();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn6", e);
        }
        try {
            applySettings();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn7", e);
        }
        try {
            // The command line is cleared and ready is set even when earlier steps failed. Every
            // step catches its own errors, so this block is always reached.
            QuariVia.commandline = "";
            settings.ready = true;
            PhoneCore.activeInstance = settings;
            // count the instances sharing this classloader, once per instance
            if (!initDone) {
                initDone = true;
                PhoneCore.instanceCount++;
                if (PhoneCore.instanceCount > 1) {
                    if (settings.debugLevel >= 2)
                        settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + PhoneCore.formatCount(PhoneCore.instanceCount));
                } else {
                    if (settings.debugLevel >= 5)
                        settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.formatCount(PhoneCore.instanceCount));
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
        // A modulestatus of 5 to 9 means init has already run, so nothing is reloaded. Below 1 or
        // from 10 up, the status is reset to 1.
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.formatStatus(phone.modulestatus));
            return;
        }
        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }
        try {
            // The settings object is created here when none was passed in. In that case the
            // earlier ready=false step in onInit was skipped.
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
            // The original default locale is saved only once, before it may be switched to
            // English, so a second pass cannot overwrite it with English.
            if (phone.deflocale == null)
                phone.deflocale = Locale.getDefault();
            if (! PhoneCore.serviceMode && !PhoneCore.embedded && !PhoneCore.keepDefaultLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.setlocaledef", e);
        }
        try {
            phone.blinkiglines = new int[6];
            for (int iig = 1; iig <= 4; iig++) phone.blinkiglines[iig] = 0;
        } catch (Throwable e) {

        }

        try {
            // The command line is compared with the encoded copy stored by the last run. Stored
            // settings are reset only when a previous copy exists and differs, so the first run
            // never resets.
            if (QuariVia.commandline.length() > 0) {
                String oldcmd = settings.loadValue("oldcommandline", "");
                if (oldcmd.length() > 0) {
                    if (!oldcmd.equalsIgnoreCase(settings.encodeValue(QuariVia.commandline))) {
                        // something changed
                        settings.resetSettings(true, true, 19);
                    }
                }
                settings.storeValue("oldcommandline", settings.encodeValue(QuariVia.commandline));
                // The key must follow a CRLF, so a key at the very start of the command line is
                // not matched here. The log level is applied early so that the following steps log
                // at the requested level. A value that does not parse keeps the current level.
                if (QuariVia.commandline.indexOf("\r\nloglevel=")>=0) {
                    settings.logLevel = PhoneCore.parseIntOr(
                            settings.between(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(),
                            settings.logLevel);
                    settings.applyLogLevel();
                }
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=")>=0) {
                    PhoneCore.handleExceptions = PhoneCore.parseIntOr(
                            settings.between(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(),
                            PhoneCore.handleExceptions);
                }
                // This matches only when the value is exactly "true" and is followed by a CRLF.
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
                        // Preliminary config entries survive the reset by moving into session
                        // settings. Entries with an empty key or value are dropped.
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
            String fn = "", pf = "";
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
                String pc = settings.readFile(pf);
                String od = settings.loadValue("oldserverdetails", "");
                // parseConfig returns server details. If they differ from those stored by a
                // previous run, stored settings are reset and the file is parsed again. The
                // command line is still unconsumed at this point, which the check below relies on.
                String sdi = settings.parseConfig(pc, 1);
                if (sdi.length() > 0 && od.length() > 0 && (!sdi.equalsIgnoreCase(od))) {
                    if (QuariVia.commandline.length() < 1) { // reset only if commandline config not detected
                        settings.resetSettings(true, true, 19);
                        settings.parseConfig(pc, 1011);
                    }
                 }
                // An empty result never overwrites the stored server details.
                if (sdi.length() > 0)
                    settings.storeValue("oldserverdetails", sdi);
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.fileparams", e);
        }
        try {
            String fn = "", pf = "";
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
                String od = settings.loadValue("oldserverdetails", "");
                String sdi = settings.parseConfig(pc, 111);
                if (sdi.length() > 0 && od.length() > 0 && (!sdi.equalsIgnoreCase(od))) {
                    if (QuariVia.commandline.length() < 1) { // reset only if commandline config not detected
                        settings.resetSettings(true, true, 19);
                        settings.parseConfig(pc, 1012);
                    }
                }
                if (sdi.length() > 0)
                    settings.storeValue("oldserverdetails", sdi);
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
                int iii = 0;
                String pname = "", value = "", cnflines = "", pv="";
                if (settings.debugLevel >= 5) settings.log(5, "EVENT,read commandline parameters");
                for(int ii=0; ii < 2000; ii++) {
                    if (QuariVia.commandline.length() < 1) break;
                    String cl = settings.before(QuariVia.commandline, "\r\n", false); // first element
                    QuariVia.commandline = settings.after(QuariVia.commandline, "\r\n", false); // rest elements
                    // Lines shorter than 3 characters cannot hold a name, a separator and a value.
                    if (cl.length()<3) continue;
                    pname = "";
                    pv = "";
                    // '=' takes precedence over ':'. A separator at position 0 does not count, so
                    // such a line gets no name and is skipped.
                    if (cl.indexOf('=')>0) {
                        pname = settings.before(cl, "=", false);
                        pv = settings.after(cl, "=", false);
                    } else if (cl.indexOf(':')>0) {
                        pname = settings.before(cl, ":", false);
                        pv = settings.after(cl, ":", false);
                    }
                    pname = pname.trim();
                    pv = pv.trim();
                    // Names starting with '#', '/' or '-' are treated as comments. Both name and
                    // value must be non-empty after trimming.
                    if (pname.length() >= 1 && pv.length() >= 1 &&
                            pname.charAt(0)!='#' && pname.charAt(0)!='/' && pname.charAt(0)!='-') {
                        // A value already set through the API wins over the command line.
                        String pvv1 = settings.getApiParameter(pname);
                        if (pvv1.length()>0) {
                            if (settings.logLevel>5)
                                phone.PutToDebugLog(6,"EVENT,keep parameter for "+pname+" set by API ("
                                    +pvv1+") instead of cmdline ("+pv+")");
                        } else {
                            // Quotes are removed only when both ends are quoted, for example
                            // "\"abc\"" becomes "abc".
                            if (pv.length()>1) if (pv.charAt(0)=='\"' && pv.charAt(pv.length()-1)=='\"')
                                pv = pv.substring(1, pv.length()-1).trim(); // strip string quotes if quoted
                            if (pname.length()>1) if (pname.charAt(0)=='\"' && pname.charAt(pname.length()-1)=='\"')
                                pname = pname.substring(1, pname.length()-1).trim(); // also if param name is quoted remove quotes
                            String pvv2 = settings.resolveValue(pv);
                            boolean fromdef = false;
                            // DEF takes the built-in default and skips the parameter if none
                            // exists. NULL stores an empty value. Both are flagged as fromdef.
                            // "undefined" is ignored.
                            if (pvv2.length() == 3 && pvv2.equals("DEF")) {
                                pvv2 = settings.lookupDefault(settings.defaults, pname);
                                if (pvv2 == null) {
                                    continue;
                                }
                                fromdef = true;
                            } else if (pvv2.length() == 4 && pvv2.equals("NULL")) {
                                pvv2 = "";
                                fromdef = true;
                            } else if (pvv2.length() == 9 && pvv2.equals("undefined")) {
                                continue;
                            }
                            settings.rememberParameter(pname, pvv2);
                            // configFound is set only when applyParameter reports that the value
                            // was used.
                            if (settings.applyParameter(pname, pvv2, false, 777, fromdef)) {
                                settings.configFound = true; // config found
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.commandlineparams", e);
        }
        // Document parameters are read here unless they are deferred. Everything after the first
        // '?' is passed on, for example "page.html?a=1&b=2" gives "a=1&b=2".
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
                // Failures are logged only when not in quiet or embedded mode.
                if (! PhoneCore.quietMode && ! PhoneCore.embedded)
                    settings.logException(5, "phone.loadurlparams", e);
            }
        }
        // This is set even if some reading steps failed, because each step catches its own errors.
        settings.settingsLoaded = true;
    }

}
