package quarivia;

// Applies the loaded configuration settings to the phone during initialization.
public class ConfigLoader {

    PhoneWindow phone = null;
    PhoneCore settings = null;

    /**
     * Almost every read passes the current field value as its default, so a missing key keeps the
     * existing setting. When two keys are read in a row, the later key wins.
     */
    private void applyConfiguration() {
            settings.handleExceptions = settings.getInt("handleexceptions", settings.handleExceptions);
            settings.changeSystemSettings = settings.getInt("changesystemsettings", settings.changeSystemSettings);
            if (settings.changeSystemSettings == 0)
                    settings.disableSystemSettingsChanges();
            // A negative handleexceptions value is treated as 1.
            if (settings.handleExceptions < 0)
                    settings.handleExceptions = 1;

            settings.singleInstance = settings.getBool("singleinstance", settings.singleInstance);

            settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
            boolean reset = settings.toBoolean(settings.getString("resetsettings", ""), false);
            settings.configVersion = settings.getInt("configversion", settings.configVersion);
            settings.prevConfigVersion = settings.getInt("prevconfigversion", settings.prevConfigVersion);
            // A config version that differs from the stored previous one forces a reset, but only
            // when the new version is positive. The new version is saved right away, so the reset
            // happens once per version change rather than on every start.
            if (settings.prevConfigVersion != settings.configVersion) {
                    if (settings.configVersion > 0)
                            reset = true;
                    settings.saveInt("prevconfigversion", settings.configVersion);
            }
            // Both a requested reset and a version-triggered reset are ignored unless autocfgsave
            // is above 0.
            if (reset) {
                    if ((settings.autoCfgSave > 0)) {
                            settings.resetConfiguration(true, true, 20);
                    }
            }

            // config location
            String fname = settings.normalizePath(settings.getString("configfilename", ""));
            // An empty configfilename keeps the current file names. When only configfilename is
            // given, the extended name is derived from it.
            if (fname.length() > 0) {
                    settings.configFileName = fname;
                    settings.configFileNameEx = settings.normalizePath(settings.getString("configfilenameex", settings.extendedConfigFileName(fname)));
            }
            // Passphrase
            settings.passPhrase = settings.getString("passPhrase", settings.passPhrase);
            String tfname = settings.normalizePath(settings.expandPath(settings.getString("userdirectory",
                            settings.userDirectory)));
            // An empty userdirectory keeps the current one. When it is set, the current directory
            // follows it.
            if (tfname.length() > 0) {
                    settings.userDirectory = tfname;
                    settings.currentDirectory = settings.userDirectory;
            }
            settings.shortUserDirectory = settings.normalizePath(settings.expandPath(settings.getString("shortuserdirectory",
                            settings.shortUserDirectory)));
            settings.storageDir = settings.normalizePath(settings.expandPath(settings.getString("storagedir",
                            settings.storageDir)));
            // Directories are created only for non-empty paths.
            if (settings.storageDir.length() > 0)
                    settings.ensureDirectory(settings.storageDir);
            settings.logPath = settings.normalizePath(settings.expandPath(settings.getString("logpath",
                            settings.logPath)));
            if (settings.logPath.length() > 0)
                    settings.ensureDirectory(settings.logPath);

            // Any failure in this block is logged, and the rest of the block is skipped. Later
            // steps still run.
            try {
                    settings.logView = settings.getInt("canopenlogview",
                                    settings.logView);
                    // logview overrides canopenlogview because it reads the earlier result as its
                    // default.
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

                    settings.applySettings();
                    settings.extClockDiff = settings.getLong("extclockdiff",
                                    settings.extClockDiff);

                    settings.fromExe = settings.getBool("fromexe",
                                    settings.fromExe);
                    String tmps = settings.getString("platform", "").toLowerCase(settings.defaultLocale).trim();
                    // An empty platform keeps the existing flags. A non-empty one clears them
                    // first, so an unlisted name leaves isWeb, isDesktop and isService as
                    // resetPlatformFlags sets them.
                    if (tmps.length() > 0) {
                            settings.resetPlatformFlags();
                            settings.platform = tmps;
                            if (tmps.equals("web")) {
                                    settings.isWeb = true;
                                    settings.isDesktop = false;
                            } else if (tmps.equals("desktop") || tmps.equals("windesktop") || tmps.equals("winservice") || tmps.equals("winsdk") || tmps.equals("linmacservice") || tmps.equals("macservice") || tmps.equals("linservice") || tmps.equals("linwinservice")) {
                                    settings.isWeb = false;
                                    settings.isDesktop = true;
                            } 
                            if (tmps.equals("winservice"))
                                    settings.isService = true;
                            if (tmps.equals("linmacservice") || tmps.equals("macservice") || tmps.equals("linservice") || tmps.equals("linwinservice")) {
                                    settings.isService = true;
                                    settings.isLinMacService = true;
                            }
                            if (tmps.equals("winsdk")) {
                                    settings.isService = true;
                                    settings.isSdk = true;
                            }
                    }

                    // choose the API ports for the platform
                    if (settings.isLinMacService) {
                            settings.isService = true;
                            settings.setServicePorts();
                            // The short tags in these log lines (i1, m1, m2, na, nba, nbb, o, p)
                            // record which branch chose the connect port. In every pair set here,
                            // the connect port is one below the server port, for example
                            // 18522/18521.
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + settings.numToString(settings.apiConnectPort));
                    } else if (settings.useWebPorts) {
                            settings.apiListenPort = 0;
                            settings.apiServerPort = 19422;
                            settings.apiConnectPort = 19421;
                            if (tmps.equals("linmacservice") || tmps.equals("macservice") || tmps.equals("linservice") || tmps.equals("winlinservice") || tmps.equals("linwinservice")) {
                                    settings.isService = true;
                                    settings.isLinMacService = true;
                                    settings.setServicePorts();
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + settings.numToString(settings.apiConnectPort));
                            } else {
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + settings.numToString(settings.apiConnectPort));
                            }
                    } else if (settings.isSdk) {
                            settings.apiListenPort = 18622;
                            settings.apiServerPort = 18622;
                            settings.apiConnectPort = 18621;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + settings.numToString(settings.apiConnectPort));
                            settings.guiLevel = 0;
                    } else if (settings.isService) {
                            settings.apiListenPort = 18522;
                            settings.apiServerPort = 18522;
                            settings.apiConnectPort = 18521;
                            if (tmps.equals("linmacservice") || tmps.equals("macservice") || tmps.equals("linservice") || tmps.equals("winlinservice") || tmps.equals("linwinservice")) {
                                    settings.isLinMacService = true;
                                    settings.setServicePorts();
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + settings.numToString(settings.apiConnectPort));
                            } else {
                                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + settings.numToString(settings.apiConnectPort));
                            }
                    } else if (settings.isDesktop
                                    && (settings.apiListenPort == 19422
                                    || settings.apiServerPort == 0
                                    || settings.apiServerPort == 19422)) {
                            settings.apiListenPort = 18422;
                            settings.apiServerPort = 18422;
                            settings.apiConnectPort = 18421;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + settings.numToString(settings.apiConnectPort));
                    } else if (settings.isWeb && settings.apiListenPort == 18422) {
                            settings.apiListenPort = 19422;
                            settings.apiServerPort = 0;
                            settings.apiConnectPort = 19421;
                            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + settings.numToString(settings.apiConnectPort));
                    }

                    settings.encV2ProxyMode = settings
                                    .getInt("encv2_proxymode", settings.encV2ProxyMode);
                    settings.encV2TMode = settings.getInt(
                                    "encv2_tmode", settings.encV2TMode);

                    // Above level 9 this also turns on the JSSE and HttpURLConnection debug output
                    // of the Java runtime.
                    if (settings.logLevel > 9) {
                            settings.setSystemProperty("javax.net.debug", "all");
                            settings.setSystemProperty(
                                            "sun.net.www.protocol.http.HttpURLConnection.level",
                                            "ALL");
                    }
                    if (settings.logLevel > 7) {
                            settings.verboseLogging = true;
                    }
                    // Log level 0-1 turns file logging off, 5 and up turns it on, and 2-4 leaves
                    // it unchanged. An explicit canlogtofile value read below still overrides
                    // these defaults.
                    if (settings.logLevel < 2) {
                            if (settings.canLogToFile > 0)
                                    settings.canLogToFile = 0;
                    } else if (settings.logLevel > 4) {
                            if (settings.canLogToFile < 1)
                                    settings.canLogToFile = 1;
                    }

                    phone.generatedhkeys = settings.toInt(
                                    settings.getString("generatedhkeys", ""), 0);

                    settings.canLogToFile = settings.getInt("canlogtofile",
                                    settings.canLogToFile);

                    // The log window is created for logview above 2. At logview 2 it is created
                    // only when log and trace levels are both above 2 and the phone is not
                    // embedded, web, SDK, library or service. For example, logview 2 on web skips
                    // the window but still shows the button in the next branch.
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
                            // This branch only sets button visibility. A negative logview always
                            // hides the button.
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

                    phone.LogEnvironment();
            } catch (Throwable ex) {
                    settings.logException(1,
                                    "phone.wp.logframe", ex);
            }
            try {
                    settings.setLocale(
                                    settings.getString("locale", ""));
                    settings.setLanguage(
                                    settings.getString("language", ""));
                    // With neither a language id nor a language code set, the id becomes -1.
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

            // autocfgsave is read again here, after the reset above.
            settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

            phone.PutToDebugLog(3, "EVENT," + settings.appName + " init (from  "
                            + settings.numToString(phone.sipstackstartfrom) + " loglevel is "
                            + settings.numToString(settings.logLevel) + ")");

            // The server address comes from serveraddress_orig (or the built-in default), then
            // serveraddress_user, then serveraddress. An empty result leaves the server field
            // untouched.
            String localip = settings.getString("serveraddress_orig", settings.defaultServerAddress);
            if (localip.length() < 1) {
                    localip = settings.getString("serveraddress_user", "");
            }
            if (localip.length() < 1) {
                    localip = settings.getString("serveraddress", "");
            }
            if (localip.length() > 0) {
                    phone.SetFieldServer(localip, true, 1);
                    settings.serverAddressChanged();
            }

            settings.upperServer = settings.getString("upperserveraddress",
                            settings.upperServer).toLowerCase(settings.defaultLocale).trim();
            // upperserver overrides upperserveraddress.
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
            // Empty upper fields fill each other: the server falls back to the domain and then to
            // the IP, and an empty domain copies the server. For example, with only upperserverip
            // set, both server and domain take the IP.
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

            settings.favLocalIp = settings.getString("fawlocalip",
                            settings.favLocalIp).trim();
            // favlocalip overrides fawlocalip.
            settings.favLocalIp = settings.getString("favlocalip",
                            settings.favLocalIp).trim();

            settings.localSdpIp = settings.getString("localsdpip",
                            settings.localSdpIp);
            settings.localSdpPort = settings.getInt("localsdpport",
                            settings.localSdpPort);
            settings.localIp = settings.getString("localip", settings.localIp)
                            .trim();
            settings.setLocalIp(settings.localIp);

            settings
                            .bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
            settings
                            .bindIp = settings.getString("bindip", settings.bindIp);
            settings.handleSipAlg = settings
                            .getInt("handlesipalg", settings.handleSipAlg);

            // The JVM properties only seed these flags. The config keys below override them, and
            // hasipv6 overrides enableipv6.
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
            settings.hasIpv6 = settings.getBool(
                            "enableipv6", settings.hasIpv6);
            settings.hasIpv6 = settings.getBool(
                            "hasipv6", settings.hasIpv6);
            settings.hasIpv4 = settings.getBool(
                            "hasipv4", settings.hasIpv4);
            settings.preferIpv = settings.getInt("preferipv",
                            settings.preferIpv);
            settings.listenOnIpv6 = settings.getBool("listenonipv6",
                            settings.listenOnIpv6);
            settings.ipvDualStack = settings.getBool("ipvdualstack",
                            settings.ipvDualStack);
            settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid",
                            settings.cropIpv6ScopeId);

            // The check flags are cleared here before setupIpStack runs.
            settings.ipv6Checked = false;
            settings.ipv4Checked = false;
            settings.ipCheckState = 2;

            // Absent keys reach setupIpStack as empty strings. inet defaults to the current mode,
            // and serveraddress defaults to the server field set above.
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
                                    + settings.inetModeToString(settings.inetMode) + ", ipv4: " + settings.boolToString(settings.hasIpv4)
                                    + ", ipv6: " + settings.boolToString(settings.ipv6Supported && settings.hasIpv6)
                                    + ", preferipv: " + settings.intToString(settings.preferIpv)
                                    + ", listenipv6: " + settings.boolToString(settings.listenOnIpv6)
                                    + ", cropscope: " + settings.boolToString(settings.cropIpv6ScopeId)
                                    + ", bindip: " + settings.bindIp);
            }
            // The ApiTask is created without keeping a reference.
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
            // Provisioning is normalized to 0 or 3. It becomes 3 when the value is above 3, above
            // 1 with ftp_addr set, or above 0 with ftp_autoprovisioning set. For example, 2 with
            // no ftp_addr and no ftp_autoprovisioning becomes 0.
            if (!((settings.fAutoProvisioning > 3)
                            || ((settings.fAutoProvisioning > 1) && (settings.ftpAddr.length() > 0)) || ((settings.fAutoProvisioning > 0) && (settings.ftpAutoProvisioning.length() > 0)))) {
                    settings.fAutoProvisioning = 0;
            } else {
                    settings.fAutoProvisioning = 3;
            }
            // Contact loading becomes 4 when the value is above 4, above 2 with ftp_addr, or above
            // 1 with ftp_contacts. Otherwise values above 1 are capped at 1, so 3 with neither
            // address set becomes 1. Values of 0 and below are kept.
            if (!((settings.loadContacts > 4)
                            || ((settings.loadContacts > 2) && (settings.ftpAddr.length() > 0)) || ((settings.loadContacts > 1) && (settings.ftpContacts.length() > 0)))) {
                    if (settings.loadContacts > 1)
                            settings.loadContacts = 1;
            } else {
                    settings.loadContacts = 4;
            }

            // applySettings runs before LoadSettings here, as it did after the log settings were
            // read.
            settings.applySettings();
            phone.LoadSettings();

            settings.ed137 = settings
                            .getInt("ed137", settings.ed137);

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
            // A saved config is reset only when this option is above 1 and the loaded file version
            // lies in 10..100 and differs from the current one. Versions below 10 are upgraded
            // instead, except in library mode. Versions above 100 get neither.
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
                    // startCounter grows by one per initialization. The subscription counters are
                    // cleared on every start where it is a multiple of 101, or once failures
                    // exceed 30.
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
                            // The manager is reset only while subscriptions are active and a
                            // manager exists.
                            if (settings.subscriptionsActive) {
                                    if (settings.subscriptionManager != null) {
                                            settings.subscriptionManager.reset();
                                    }
                            }
                            phone.asynccfgsave = settings.startAsyncConfigSave();
                    }
                    // jbInit shares this try block, so an exception while clearing the counters
                    // skips it.
                    phone.jbInit();
            } catch (Throwable e) {
                    settings.logException(1, "jbinit", e);
            }

    }
}
