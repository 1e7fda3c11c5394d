package quarivia;
import java.awt.Component;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies startup parameters into PhoneCore statics, the settings object and the phone window's
 * controls.
 */
public class ConfigLoader {
    
    /**
     * loadConfig dereferences settings and phone before its first try block, so both must be
     * assigned before it is called.
     */
    PhoneWindow phone = null;
    PhoneCore settings = null;
    
  /**
   * Each group of keys sits in its own try block, so a failure only skips the rest of that group.
   * Keys read via a chain of aliases take the last present value, since each read passes the
   * previous result as its default.
   */
  private void loadConfig() {
    // Log levels above 4 force at least debug mode 1 and show the debug button in place of label7.
    if (settings.logLevel > 4) {
      if (settings.debugMode < 1) {
        settings.debugMode = 1;
      }
      phone.jButton29.setEnabled(true);
      phone.jButton29.setVisible(true);
      phone.label7.setVisible(false);
    }
    try {
      // Label errors are ignored so that a bad label text cannot stop the loading. An empty text
      // hides the label.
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
      // Boolean.valueOf is true only for "true" in any case, so "1" or "yes" counts as false. Auto
      // call follows compact mode except in service mode.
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
      // The preconfigServerAddress used as the default here is the value from before
      // preconfig_serveraddress is read further down. A preconfig key given in the same load does
      // not affect serverAddress.
      PhoneCore.serverAddress = settings.getParam("serveraddress", PhoneCore.preconfigServerAddress).trim();
      settings.displaySipUsername = settings.getBoolParam("displaysipusername", settings.displaySipUsername);
      settings.displayDisplayName = settings.getBoolParam("displaydisplayname", settings.displayDisplayName);
      settings.fastEncrypt = settings.getBoolParam("fastencrypt", settings.fastEncrypt);
      // The key must be read before it is parsed into fastEncryptKeyData, otherwise the data would
      // come from the old key.
      PhoneCore.fastEncryptKey = settings.getParam("fastencryptkey", PhoneCore.fastEncryptKey);
      settings.fastEncryptKeyData = PhoneCore.parseEncryptKey(PhoneCore.fastEncryptKey);
      // Hiding the label and field together keeps the form aligned; the same applies to the
      // display name pair below.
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
      // A failure here is reported at level 3, and the later blocks still run.
      settings.reportError(3, "cannot load displayauthname", t);
    }
    try {
      PhoneCore.debug = settings.getBoolParam("debug", PhoneCore.debug);
      settings.allowHttpUserInteraction = settings.getBoolParam("allowhttpuserinteraction", settings.allowHttpUserInteraction);
    } 
    catch (Throwable t) {
    }
    try {
      settings.startSipStack = settings.getIntParam("startsipstack", settings.startSipStack);
      String savedpassddata = settings.getParam("register", "");
      if (settings.toBoolean(savedpassddata, false)) {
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
      // The literal values also control mustConnect: "false" and "0" clear it, "2" sets it and
      // "true" leaves it alone. A later mustconnect key still overrides this.
      if ((savedpassddata.equals("false")) || (savedpassddata.equals("0"))) {
        phone.auto_register = 0;
        settings.registerMode = 0;
        settings.mustConnect = false;
      } else if ((savedpassddata.equals("true")) || (savedpassddata.equals("2"))) {
        if (phone.auto_register < 1) {
          phone.auto_register = 1;
        }
        if (settings.registerMode < 1) {
          settings.registerMode = 1;
        }
        if (savedpassddata.equals("2")) {
          settings.mustConnect = true;
        }
      } else {
        // no explicit register setting: register only when credentials are present
        settings.registerStatus = 0;
        // Username lookup order is the username field, the auth username field, then the keys
        // username, t47r41, sipusername, authusername, sipuser, user, usr and callerid. Each step
        // runs only while the result is still empty, so the first non-empty source wins. The user
        // and usr values are taken without decodeValue.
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
        // passwordState is set to -1 before the password lookup starts.
        settings.passwordState = -1;
        // Password lookup order is password (falling back to defaultPassword), sippassword, pwd,
        // f83bgg63sp and md5. The pwd and md5 values are taken without decodeValue, and each step
        // only runs while the result is still empty.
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
        // In service mode, registration is switched off unless auto_register or registerMode is
        // already 2 or more, whatever credentials were found.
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
          if (phone.auto_register < 1) {
            phone.auto_register = 1;
          }
          if (settings.registerMode < 1) {
            settings.registerMode = 1;
          }  
        }
      }
      // registerMode always ends up equal to auto_register here, whichever branch ran above, so
      // the registerMode assignments in the branches do not decide its final value.
      settings.registerMode = phone.auto_register;
      // These flags also use Boolean.valueOf, so only "true" in any case enables them.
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
      // Rewrite rules start from the built-in default, then filters, numpxrewrite and
      // numrewriterules are read in turn. Each read uses the previous result as its default, so
      // the last key present wins.
      settings.numRewriteRules = settings.getDefaultNumRewriteRules();
      settings.numRewriteRules = settings.getParam("filters", settings.numRewriteRules).trim();
      settings.numRewriteRules = settings.getParam("numpxrewrite", settings.numRewriteRules).trim();
      settings.numRewriteRules = settings.getParam("numrewriterules", settings.numRewriteRules).trim();
      settings.numRewriteRulesAdv = settings.getParam("numrewriterulesadv", settings.numRewriteRulesAdv).trim();
      // The rules are only logged at level 5 or higher, and only when at least one rule string is
      // non-empty.
      if ((settings.logLevel >= 5) && ((settings.numRewriteRules.length() > 0) || (settings.numRewriteRulesAdv.length() > 0))) {
        phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numRewriteRules + " / " + settings.numRewriteRulesAdv);
      }
      settings.blacklist = settings.getParam("blacklist", settings.blacklist).trim();
      settings.whitelist = settings.getParam("whitelist", settings.whitelist).trim();
      settings.blockMode = settings.getIntParam("blockmode", settings.blockMode);
      settings.mediaEncHext = settings.getParam("mediaenchext", settings.mediaEncHext).trim();
      // applyBrandId runs after brandid is read, and every key read after it is applied on top of
      // what it sets.
      PhoneCore.brandId = settings.getIntParam("brandid", PhoneCore.brandId);
      settings.applyBrandId();
      // enablePresence and enableBlf values of 3 or more cannot be changed by parameters. A
      // presence value of -1 is turned into 1.
      if (PhoneCore.enablePresence < 3) {
        PhoneCore.enablePresence = settings.getIntParam("enablepresence", PhoneCore.enablePresence);
      }
      if (PhoneCore.enablePresence == -1) {
        PhoneCore.enablePresence = 1;
      }
      settings.enablePresenceSip = settings.getIntParam("enablepresencesip", settings.enablePresenceSip);
      // When presence is on, a suffixed enablepresencesip key overrides the plain
      // enablepresencesip key read just above.
      if (PhoneCore.enablePresence == 1 || PhoneCore.enablePresence == -1) {
        settings.enablePresenceSip = settings.getIntParam("enablepresencesip" + "_" + settings.toKeySuffix(settings.valueById(75149)), settings.enablePresenceSip);
      }
      if (PhoneCore.enableBlf < 3) {
        PhoneCore.enableBlf = settings.getIntParam("enableblf", PhoneCore.enableBlf);
      }
      // systemusername is persisted only when it is non-empty, differs from the current value and
      // is not the placeholder "USERNAME". This avoids a save on every load.
      String siserret = settings.getParam("systemusername", "").trim();
      if ((siserret.length() > 0) && (!PhoneCore.systemUsername.equals(siserret)) && (!siserret.equals("USERNAME"))) {
        PhoneCore.systemUsername = siserret;
        settings.saveSetting("systemusername", PhoneCore.systemUsername);
      }
      settings.jTime = settings.getParam("jtime", settings.jTime);
      // jhour and jmin default to -1 on every load rather than to their current values, so
      // omitting jmin disables scheduling.
      settings.jHour = settings.getIntParam("jhour", -1);
      settings.jMin = settings.getIntParam("jmin", -1);
      if (settings.jMin >= 0) {
        settings.scheduleJob();
      }
      PhoneCore.packageName = settings.getParam("packagename", PhoneCore.packageName).trim();
      PhoneCore.fcmClientId = settings.getParam("fcmclientid", PhoneCore.fcmClientId).trim();
      PhoneCore.fcmGateway = settings.getParam("fcmgateway", PhoneCore.fcmGateway).trim();
      // lasthasfcm is only read while lastHasFcm still holds -5; any other value is kept as it is.
      if (PhoneCore.lastHasFcm == -5) {
        PhoneCore.lastHasFcm = settings.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);
      }
      // Push mode is applied when push is allowed or not yet configured. Otherwise the configured
      // push mode is left alone.
      if ((settings.pushAllowed == true) || (settings.pushConfigured == false)) {
        settings.setPushMode(settings.getIntParam("pushnotifications", PhoneCore.pushNotifications), 7);
      }
      // brandname is read last, so it wins over brandnamestr.
      PhoneCore.brandName = settings.getParam("brandnamestr", PhoneCore.brandName).trim();
      PhoneCore.brandName = settings.getParam("brandname", PhoneCore.brandName).trim();
      PhoneCore.licenseId = settings.getParam("licenseid", PhoneCore.licenseId).trim();
      PhoneCore.tunnelServerAddress = settings.getParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
      PhoneCore.preconfigServerAddress = settings.getParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();
      settings.opusExt = settings.getParam("opusext", settings.opusExt).trim();
      settings.dropDuplicatePackets = settings.getIntParam("dropduplicatepackets", settings.dropDuplicatePackets);
      // An empty lastpresence leaves both the presence and invisibleSince unchanged. Any other
      // value restarts invisibleSince at now or clears it to 0.
      String spss = settings.getParam("lastpresence", settings.lastPresence);
      if (spss.length() > 0) {
        settings.lastPresence = spss;
        if (settings.lastPresence.equalsIgnoreCase("invisible")) {
          settings.invisibleSince = PhoneCore.now();
        } else {
          settings.invisibleSince = 0L;
        }
      }
      settings.proxyUsername = settings.getParam("proxyusername", settings.proxyUsername).trim();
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
      // A positive opusallpayload overrides all four Opus payload types. Example: 101 sets all
      // four to 101. Zero or a negative value leaves them as read.
      int abc = settings.getIntParam("opusallpayload", 0);
      if (abc > 0) {
        settings.opusPayload = abc;
        settings.opusWbPayload = abc;
        settings.opusUwbPayload = abc;
        settings.opusSwbPayload = abc;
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
      // Protocol prefixes are normalised to end with a colon. Example: "sips" becomes "sips:". An
      // empty value stays empty.
      if ((PhoneCore.sipProto.length() > 0) && (PhoneCore.sipProto.charAt(PhoneCore.sipProto.length() - 1) != ':')) {
        PhoneCore.sipProto = PhoneCore.sipProto + ":";
      }
      // ims3gpp is read and applied only when one of its two spellings is present. The ims3gpp
      // spelling is read last and overrides ims3gp.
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
      // With IMS SMS on, unset (negative) composing and offline-chat values default to 0. The
      // sendchatiscomposing and offlinechat keys read later still override them.
      if ((PhoneCore.ims3gppSms > 0) && (PhoneCore.sendChatIsComposing < 0)) {
        PhoneCore.sendChatIsComposing = 0;
      }
      if ((PhoneCore.ims3gppSms > 0) && (PhoneCore.offlineChat < 0)) {
        PhoneCore.offlineChat = 0;
      }
      PhoneCore.sendChatIsComposing = settings.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);
      PhoneCore.enable3pcc = settings.getIntParam("3pcc", PhoneCore.enable3pcc);
      PhoneCore.enable3pcc = settings.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
      // 3PCC values above 1 need licenseLevel 40 or higher and are lowered to 1 otherwise. The
      // warning is shown only when the 3pcc key is set, not when only enable_3pcc is.
      if ((PhoneCore.enable3pcc > 1) && (PhoneCore.licenseLevel < 40)) {
        PhoneCore.enable3pcc = 1;
        if (settings.getParam("3pcc", "").length() > 0) {
          settings.showWarning("WARNING, 3PCC " + settings.licenseNotice);
        }
      }
      settings.tlsVersion = settings.getParam("tlsversion", settings.tlsVersion).trim();
      // The transport key overrides itransport. transportSetting keeps the raw result, even when
      // negative. A negative value then falls back to transportDefault, then the current
      // transport, then 0. Example: transport=-1, transportDefault=-1 and a current transport of 1
      // give 1.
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
      // Transport 2 needs licenseLevel 40 or higher. Below that it is lowered to 1 and a warning
      // is shown.
      if ((settings.transport == 2) && (PhoneCore.licenseLevel < 40)) {
        settings.transport = 1;
        settings.showWarning("WARNING, TLS " + settings.licenseNotice);
      }
      // The textual forms udp, tcp and tls set both transportSetting and transport directly to 0,
      // 1 or 2.
      String transpstr = settings.getParam("transport", "");
      if (transpstr.equalsIgnoreCase("udp")) {
        this.settings.transportSetting = this.settings.transport = 0;
      } else if (transpstr.equalsIgnoreCase("tcp")) {
        this.settings.transportSetting = this.settings.transport = 1;
      } else if (transpstr.equalsIgnoreCase("tls")) {
        this.settings.transportSetting = this.settings.transport = 2;
      }
      settings.mediaEncryption = settings.getIntParam("mediaenc", settings.mediaEncryption);
      settings.mediaEncryption = settings.getIntParam("mediaencryption", settings.mediaEncryption);
      // mediaEncryptionOriginal snapshots the result of both encryption keys for later comparison.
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
      // showServerInput 1 resolves to 0 when a fixed server address exists and to 2 otherwise.
      // Other values are kept.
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
      // ssidMatched is only ever set to 1 here, on a case-insensitive match, and is never reset on
      // a mismatch.
      if (PhoneCore.ssidCode.length() > 0) {
        String crss = settings.getParam("ssidcode", "").trim();
        if (crss.equalsIgnoreCase(PhoneCore.ssidCode)) {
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
      // serveraddressfirst is only a fallback used while no directserveraddress is set.
      if (PhoneCore.directServerAddress.length() < 1) {
        PhoneCore.directServerAddress = settings.getParam("serveraddressfirst", "").trim();
      }
      settings.audioDeviceIn = settings.getParam("audiodevicein", settings.audioDeviceIn).trim();
      settings.audioDeviceOut = settings.getParam("audiodeviceout", settings.audioDeviceOut).trim();
      settings.audioDeviceRing = settings.getParam("audiodevicering", settings.audioDeviceRing).trim();
      settings.profileStatusText = settings.getParam("profilestatustext", settings.profileStatusText).trim();
      settings.changeCodecForConf = settings.getIntParam("changecodecforconf", settings.changeCodecForConf);
      settings.allowRuntimeCodecChange = settings.getIntParam("allowruntimecodecchange", settings.allowRuntimeCodecChange);
      // Connection types 3, 4 and 5 without a direct server address force connectionMode 2 and
      // clear useStun unless it is 5 or more. The stun keys read right after can still set useStun
      // again.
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
      // useStun is read through four aliases in turn, the last present one winning, and any result
      // above 5 is lowered to 2. Example: fast_stun=9 gives 2.
      if (PhoneCore.useStun > 5) {
        PhoneCore.useStun = 2;
      }
      
      // the stun parameters of the window can also turn off rtp stun
      String varName="usestun";
      // Each window parameter uses the previous result as its default, starting from 1, so the
      // last one present decides. A result below 1 sets rtpStun to 0, but rtpstun or use_rtpstun
      // read next can still turn it back on.
      int stunBd = 1;
      stunBd = phone.getParameter(varName, stunBd);
      varName="use_stun";
      stunBd = phone.getParameter(varName, stunBd);
      varName="use_fast_stun";
      stunBd = phone.getParameter(varName, stunBd);
      varName="fast_stun";
      stunBd = phone.getParameter(varName, stunBd);
      if (stunBd < 1) { PhoneCore.rtpStun = 0;}

      PhoneCore.rtpStun = settings.getIntParam("rtpstun", PhoneCore.rtpStun);
      PhoneCore.rtpStun = settings.getIntParam("use_rtpstun", PhoneCore.rtpStun);
      if ((PhoneCore.rtpStun == 0) && (PhoneCore.p2pRtp < 2)) {
      }
      // An rtpStun of 1 is automatically switched to -1 when the address is on the LAN or in the
      // same subnet as its resolved form. Values other than 1 are never changed here.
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
      PhoneCore.p2pSignaling = settings.getIntParam("p2psignaling", PhoneCore.p2pSignaling);
      PhoneCore.p2pRtp = settings.getIntParam("p2prtp", PhoneCore.p2pRtp);
      PhoneCore.p2pRtp = settings.getIntParam("fast_ice", PhoneCore.p2pRtp);
      PhoneCore.p2pRtp = settings.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
      PhoneCore.p2pRtpEncrypt = settings.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);
      if (PhoneCore.p2pRtp < 1) {
        settings.log(5, "EVENT, not using p2prtp");
      }
      settings.aqTest = settings.getIntParam("aqtest", settings.aqTest);
      // Read after the p2p and stun keys, so aqtest above 0 overrides both p2pRtp and useStun with
      // 0.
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
      settings.detectLanPeers = settings.getIntParam("detectlanpeers", settings.disableWbForPstn);
      settings.disableWbOnMac = settings.getIntParam("disablewbonmac", settings.disableWbOnMac);
      settings.releaseAfterWidebandCheck = settings.getBoolParam("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
      settings.reopenWithDifferentSampleRate = settings.getIntParam("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
      settings.callRetryOnReject = settings.getIntParam("callretryonreject", settings.callRetryOnReject);
      settings.canLoadG729 = settings.getIntParam("canloadg729", settings.canLoadG729);
      settings.canLoadGsm = settings.getIntParam("canloadgsm", settings.canLoadGsm);
      PhoneCore.alwaysAllowLowCodec = settings.getIntParam("alwaysallowlowcodec", PhoneCore.alwaysAllowLowCodec);
      // Explicitly setting any of the listed codec keys turns off the automatic low-codec
      // allowance, so the user's codec choice is not widened.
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
      // redialonfail defaults to 2, which leaves allowRecall untouched. 0 caps allowRecall at 1
      // and 1 raises it to at least 3. The allowrecall key read next overrides both.
      abc = settings.getIntParam("redialonfail", 2);
      if (abc == 0) {
        if (settings.allowRecall > 1) {
          settings.allowRecall = 1;
        }
      } else if (abc == 1) {
        if (settings.allowRecall < 3) {
          settings.allowRecall = 3;
        }
      }
      settings.allowRecall = settings.getIntParam("allowrecall", settings.allowRecall);
      settings.jitterSize = settings.getIntParam("jittersize", settings.jitterSize);
      // jitterSize must lie in 0..6; anything outside, including the configured default, is
      // replaced by 3.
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
      // Streaming keys need streamingLevel 1 or higher. Without it the keys are ignored, and a
      // warning is shown only if one of them was actually given.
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
      // Extra register accounts and old FCM accounts are only read above licenseLevel 30.
      if (PhoneCore.licenseLevel > 30) {
        settings.extraRegisterAccounts = settings.getParam("extraregisteraccounts", settings.extraRegisterAccounts);
        settings.oldFcmAccounts = settings.getParam("oldfcmaccounts", settings.oldFcmAccounts);
      }
      settings.acceptSrvExpire = settings.getIntParam("acceptsrvexpire", settings.acceptSrvExpire);
      settings.registerInterval = settings.getLongParam("registerinterval", settings.registerInterval);
      settings.actualRegisterExpiresVal = settings.getLongParam("actualregisterexpires_val", settings.actualRegisterExpiresVal);
      // The divisor is parsed as a float only when the key is present, and falls back to 2.0 if it
      // does not parse.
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
      // useCommDevice 0 and 1 map focusAudio to 1 and 2. The focusaudio key read later overrides
      // this mapping.
      if (PhoneCore.useCommDevice == 0) {
        settings.focusAudio = 1;
      } else if (PhoneCore.useCommDevice == 1) {
        settings.focusAudio = 2;
      }
      // A negative disableSameCall is resolved by platform: web and SDK first, then server,
      // service and gateway builds, then mobile and tablet. Desktop keeps the negative value. The
      // disablesamecall key read next overrides all of these.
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
      // Voice recording needs licenseLevel 30 or higher and a voiceRecordLicense of at least 1.
      // Otherwise it is cleared and a warning is shown.
      if (settings.voiceRecording > 0 && (PhoneCore.licenseLevel < 30 || PhoneCore.voiceRecordLicense < 1)) {
        settings.voiceRecording = 0; 
        settings.showWarning("WARNING,voice record " + settings.licenseNotice);
      }
      // With an explicit voicerecording key the result is saved as lastepvoicerecording whenever
      // it differs. Without the key the saved value is only updated while it is below 1. Example:
      // saved 0 and current 1 saves 1, while saved 1 and current 0 keeps 1.
      if (settings.getParam("voicerecording", "").length() > 0) {
        if (settings.lastEpVoiceRecording != settings.voiceRecording) {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      } else {
        settings.lastEpVoiceRecording = settings.getIntParam("lastepvoicerecording", settings.lastEpVoiceRecording);
        if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording) {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      }
      
      settings.keepRecFiles = settings.getIntParam("keeprecfiles", settings.keepRecFiles);
      
      // On Android an explicit androidvoicerecording key replaces voiceRecording with 1 or 0; an
      // absent key leaves it unchanged.
      if (PhoneCore.isAndroid == true) {
        String abcs = settings.getParam("androidvoicerecording", "");
        if (abcs.length() > 0) {
          if (settings.getBoolParam("androidvoicerecording", false)) {
            settings.voiceRecording = 1;
          } else {
            settings.voiceRecording = 0;
          }
        }
      }
      String recortt;
      recortt = settings.getParam("voicerecupload", "").trim();
      if (recortt.length() > 0) {
        settings.setVoiceRecUpload(recortt);
      }
      settings.voiceRecFormat = settings.getIntParam("voicerecformat", settings.voiceRecFormat);
      settings.syncVoiceRec = settings.getIntParam("syncvoicerec", settings.syncVoiceRec);
      settings.maxVoiceRecDiff = settings.getIntParam("maxvoicerecdiff", settings.maxVoiceRecDiff);
      // Synchronised voice recording is cleared when enableAudioStreams is below 3.
      if (settings.enableAudioStreams < 3) {
        settings.syncVoiceRec = 0;
      }
      settings.voiceRecordingBuff = settings.getIntParam("voicerecordingbuff", settings.voiceRecordingBuff);
      settings.voiceRecFilename = settings.getIntParam("voicerecfilename", settings.voiceRecFilename);
      settings.voiceRecordingUploadSec = settings.getIntParam("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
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
      // timer and timer3 below 1 fall back to 10. timer2 must lie in 1..1000, otherwise it becomes
      // 10.
      if (settings.timer < 1) {
        settings.timer = 10;
      }
      if (settings.timer3 < 1) {
        settings.timer3 = 10;
      }
      if (settings.timer2 < 1 || settings.timer2>1000) {
      
        settings.timer2 = 10;
      }
      // Only a timer2 other than 10 changes idleTimeout. Example: timer2=5 gives 5 * 12000 =
      // 60000. The idletimeut key read later still overrides this.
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
      // An unsupported charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself was the
      // unsupported name. If the fallback is unsupported too, the value becomes empty.
      // Charset.isSupported throws on an illegal name; that is caught, logged, and the value is
      // kept.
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
      // Only the values 741 and 914 trigger an API call; any other value, including the default 0,
      // does nothing.
      abc = settings.getIntParam("adbtlc", 0);
      if (abc == 741) {
        phone.API_SetBChange();
      } else if (abc == 914) {
        phone.API_SetAChange();
      }
      // Voicemail needs licenseLevel 30 or higher; below that it is cleared after being read.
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
      // checkMicrophone 2 turns device recording on and -1 turns it off. Other values leave
      // useAudioDeviceRecord as it was before useaudiodevicerecord is examined.
      if (settings.checkMicrophone == 2) {
        settings.useAudioDeviceRecord = true;
      } else if (settings.checkMicrophone == -1) {
        settings.useAudioDeviceRecord = false;
      }
      audir = settings.getParam("useaudiodevicerecord", "");
      if (audir.length() > 0) {
        settings.useAudioDeviceRecord = settings.getBoolParam("useaudiodevicerecord", settings.useAudioDeviceRecord);
        audir = settings.getParam("useaudiodevicerecord", "");
        // A boolean text keeps checkMicrophone consistent with the flag: recording on lifts -1 to
        // 0, and recording off lowers 2 to 1.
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
      // nextcallid is consumed once: after it is read, the stored value is cleared so the next
      // load does not reuse it.
      settings.nextCallId = settings.getParam("nextcallid", settings.nextCallId);
      if (settings.nextCallId.length() > 0) {
        settings.saveSetting("nextcallid", "");
      }
      settings.ringCode = settings.getIntParam("ringcode", settings.ringCode);
      PhoneCore.sendSessionProgress = settings.getIntParam("sendsessionprogress", PhoneCore.sendSessionProgress);
      settings.discCode = settings.getIntParam("disccode", settings.discCode);
      settings.disableLocalhostQuery = settings.getIntParam("disablelocalhostquery", settings.disableLocalhostQuery);
      settings.userRejectDiscCode = settings.getIntParam("userrejectdisccode", settings.userRejectDiscCode);
      settings.blockRejectCode = settings.getIntParam("blockrejectcode", settings.blockRejectCode);
      settings.keepAliveInterval = settings.getLongParam("keepaliveival", settings.keepAliveInterval);
      // sipkeepalive defaults to true, and only an explicit false zeroes the keep-alive interval.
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
      // A call timeout below 1 selects the fixed maximum call duration; otherwise the timeout
      // itself becomes the maximum.
      if (settings.callTimeout < 1) {
        settings.maxCallDuration = 64800000L;
      } else {
        settings.maxCallDuration = settings.callTimeout;
      }
      settings.idleTimeout = settings.getLongParam("idletimeut", settings.idleTimeout);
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
      String nak = settings.getParam("messagedlg", "");
      // showConfirmDialog is modal, so loading stops until the message is dismissed. Option type
      // -1 is JOptionPane.DEFAULT_OPTION.
      if (nak.length() > 0) {
        JOptionPane.showConfirmDialog((Component) null, nak, "Quarivia -Message", -1);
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
      // vadStat 1 is raised to 2 on a network delay above 1500. Any vadStat above 1 then raises
      // vad to 4 unless vad is 1 or already 4 or more. The vad keys read next still override this.
      if (settings.vadStat == 1 && settings.getNetworkDelay() > 1500) {
        settings.vadStat = 2;
      }
      // vad 1 is left alone here so that it is never raised to 4.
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
      // aec2 defaults to 1. Below 1 turns fast AEC off. Above 1 selects mode 2, and above 2 also
      // sets aecVolume to 2. Exactly 1 selects mode 2 only when aec is above 2, otherwise aecFast
      // is left as it was.
      int gds = settings.getIntParam("aec2", 1);

      if (gds < 1) {
        settings.aecFast = 0;
      } else if (gds > 1) {
        settings.aecFast = 2;
        if (gds > 2) {
          settings.aecVolume = 2;
        }
      } else if (settings.aec > 2) {
        settings.aecFast = 2;
      }
      
      // Fast mode 1 with AEC on but no AEC library is moved to mode 2 before the explicit aec_fast
      // key gets a chance to override it.
      if (settings.aecFast == 1 && settings.aec > 0 && settings.hasAecLibrary() == false) {
        settings.aecFast = 2;
      }
      
      settings.aecFast = settings.getIntParam("aec_fast", settings.aecFast);
      settings.aecVolume = settings.getIntParam("aec_volume", settings.aecVolume);
      settings.aecVolumeChange = settings.getIntParam("aecvolumechange", settings.aecVolumeChange);
      // Runs after the explicit keys, so aec_fast=1 is still cleared to 0 whenever aec is below 1.
      if (settings.aec < 1 && settings.aecFast == 1) {
        settings.aecFast = 0;
      }

      settings.denoise = settings.getIntParam("denoise", settings.denoise);
      
      settings.silenceSuppress = settings.getIntParam("silencesupress", settings.silenceSuppress);
      
      // A value of -1 means automatic and becomes 0 unless the network delay is above 1000,
      // quality is below 1 and force is not 0. The force value tested here is the one from before
      // silencesupressforce is read.
      if (settings.silenceSuppress == -1) {
         settings.silenceSuppress = 0;
         if (settings.getNetworkDelay() > 1000 && settings.getConnectionQuality() < 1 && settings.silenceSuppressForce != 0) {
           phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
           settings.silenceSuppress = 1;
         }
      }
      settings.silenceSuppressForce = settings.getIntParam("silencesupressforce", settings.silenceSuppressForce);
      // Force 0 or 1 overrides both the explicit silencesupress key and the automatic choice;
      // other force values leave silenceSuppress as resolved above.
      if (settings.silenceSuppressForce == 0) {
        settings.silenceSuppress = 0;
      } else if (settings.silenceSuppressForce == 1) {
        settings.silenceSuppress = 1;
      }

      if (PhoneCore.lowBandwidthLevel < 3 && settings.getNetworkDelay() > 2000) {
        PhoneCore.lowBandwidthLevel = 3;
      } 
      
      settings.agc = settings.getIntParam("agc", settings.agc);
      settings.denoise = settings.getIntParam("denoise", settings.denoise);
      // The default is the resolved silenceSuppress, not silenceSuppressFast, so without the key
      // the fast setting copies the normal one.
      settings.silenceSuppressFast = settings.getIntParam("silencesupress_fast", settings.silenceSuppress);
      settings.agc = settings.getIntParam("agc", settings.agc);
      settings.agcFast = settings.getIntParam("agc_fast", settings.agcFast);
      // Without an AEC library and with aec below 3, aec, denoise, silence suppression and agc are
      // all cleared, overriding the keys read above. agcFast is left as read.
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
      // displayvolumecontrols "false" hides volume controls. "true" raises hasVolume to 1 only
      // when it is below 1, keeping higher values.
      String aaas = settings.getParam("displayvolumecontrols", "");
      if (aaas.equalsIgnoreCase("false")) {
        settings.hasVolume = 0;
      } else if ((aaas.equalsIgnoreCase("true")) && (settings.hasVolume < 1)) {
        settings.hasVolume = 1;
      }
      int hasc, tms;
      // Both keys default to -2 as an absent marker. Any textmessaging of -1 or more wins
      // outright. Otherwise haschat maps 0→0, 1→3, 2→5, 3→6 and 4→-1, and other haschat values
      // leave textMessaging unchanged.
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
      // A negative displayChat is resolved here: chat clients get 1, clients without a GUI,
      // embedded ones and Android get 0, and all others keep the negative value.
      PhoneCore.displayChat = settings.getIntParam("displaychat", PhoneCore.displayChat);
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
      // Encryption series settings are applied only for series above 1.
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
      // When automatic config saving is off, the checkbox controlling it is hidden.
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
      // The legacy autoaccept flag is honoured only when enableautoaccept is absent: true maps to
      // 3 and false to 1.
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
      // Header names are lowercased with PhoneCore.locale, and autoacceptheader overrides
      // autoacceptsipheader.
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
      int iru;
      // rejectonvoipbusy is only applied when present. A value of 3, also used when the value does
      // not parse, picks 0 below a network delay of 770 and 1 otherwise. 0 turns rejectOnBusy on
      // and any other value turns it off. The rejectonbusy key read later overrides this.
      if (settings.getParam("rejectonvoipbusy", "").length() > 0) {
        iru = settings.getIntParam("rejectonvoipbusy", 3);
        // 3 means automatic: decided by the network delay
        if (iru == 3) {
          if (settings.getNetworkDelay() < 770) {
            iru = 0;
          } else {
            iru = 1;
          }
        }
        if (iru == 0) {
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
      int graa;
      // autoanswer_forward defaults to -1, and that or any value above 5 leaves every forwarding
      // setting as read. Modes: 0 is plain ringing, 1 is auto answer, 2 is forward always, 3 is
      // auto forward, 4 is ignore, 5 is the second ignore mode. Each mode clears the settings of
      // the other modes.
      graa = settings.getIntParam("autoanswer_forward", -1);
      if (graa >= 0) {
        if (graa == 0) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.callForwardOnNoAnswer = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 1;
        } else if (graa == 1) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.callForwardOnNoAnswer = "";
          settings.autoIgnore = 0;
          settings.autoAnswer = true;
          settings.enableAutoAccept = 3;
        } else if (graa == 2) {
          // Forward-always target falls back to the on-busy target, then the auto-forward target,
          // then the no-answer target, taking the first non-empty one.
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
        } else if (graa == 3) {
          // Auto-forward target falls back to the forward-always target, then the on-busy target.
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
        } else if (graa == 4) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.autoIgnore = 1;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        } else if (graa == 5) {
          settings.callForwardAlways = "";
          settings.autoForwardTarget = "";
          settings.autoIgnore = 2;
          settings.autoAnswer = false;
          settings.enableAutoAccept = 0;
        }
      }
      PhoneCore.xdidChange = settings.getIntParam("xdidchange", PhoneCore.xdidChange);
      // xdidchange counts down by one per load and is saved, so a stored 3 becomes 2, then 1, then
      // 0 and then stays at 0.
      if (PhoneCore.xdidChange > 0) {
        PhoneCore.xdidChange--;
        settings.saveIntSetting("xdidchange", PhoneCore.xdidChange);
      }
      settings.recAudioBuffers = settings.getIntParam("recaudiobuffers", settings.recAudioBuffers);
      settings.recAudioMode = settings.getIntParam("recaudiomode", settings.recAudioMode);
      settings.polling = settings.getIntParam("polling", settings.polling);
      settings.polling = settings.getIntParam("jsscriptpoll", settings.polling);
      settings.polling = settings.getIntParam("notificationevents", settings.polling);
      // pollingOriginal snapshots polling after all three aliases, before anything at runtime
      // changes polling.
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
      // backgroundcalls is read after callreceiver and overrides it: -1 maps to -1, 1 to 2, and 0
      // to 1 unless callReceiver is already 0. The absent default -2 and any other value leave it
      // unchanged.
      abc = settings.getIntParam("backgroundcalls", -2);
      switch (abc) {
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
      settings.infoContentType = settings.getParam("contenttype", settings.infoContentType);
      settings.infoContentType = settings.getParam("customcontenttype", settings.infoContentType);
      settings.sendEarlyDtmf = settings.getIntParam("sendearlydtmf", settings.sendEarlyDtmf);
      settings.pcmaEncMode = settings.getIntParam("pcmaencmode", settings.pcmaEncMode);
      settings.mediaTimeout = settings.getLongParam("mediatimeout", settings.mediaTimeout);
      // Without a media timeout the notify value defaults to 0 instead of the stored one, so a
      // stale notify setting is dropped when no mediatimeoutnotify key is given.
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
      settings.tlsClientCertType = settings.getParam("tlsclientcerttype", settings.tlsClientCertType);
      settings.tlsClientCertFile = settings.getParam("tlsclientcertfile", settings.tlsClientCertFile);
      settings.tlsClientCertPass = settings.getParam("tlsclientcertpass", settings.tlsClientCertPass);
      settings.tlsContext = settings.getParam("tlscontext", settings.tlsContext);
      settings.sipDomain = settings.getParam("sipdomain", settings.sipDomain);
      PhoneCore.ssidValue = settings.getParam("ssidval", PhoneCore.ssidValue);
      settings.increasePriority = settings.getBoolParam("increasepriority", settings.increasePriority);
      PhoneCore.offlineChat = settings.getIntParam("offlinechat", PhoneCore.offlineChat);
      // The offlinechat key is read twice, once as an int and once as text, so a single value
      // feeds both fields.
      PhoneCore.offlineChatText = settings.getParam("offlinechat", PhoneCore.offlineChatText).trim();
      PhoneCore.chatAcceptAsOk = settings.getIntParam("chatacceptasok", PhoneCore.chatAcceptAsOk);
      PhoneCore.base64Chat = settings.getIntParam("base64chat", PhoneCore.base64Chat);

      settings.useNativeAudioTurnedOffAt = settings.getIntParam("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);

      settings.sendEarlyAck = settings.getIntParam("sendearlyack", settings.sendEarlyAck);
      // The text "true" maps to 5 and "false" to 2. A numeric value above 0 is shifted by 3, so 1
      // becomes 4 and 2 becomes 5, while 0 stays 0. earlymedia is only read in this numeric
      // branch, so it cannot override the text forms.
      String cacar = settings.getParam("sendearlymedia", "");
      if (cacar.equals("true")) {
        settings.earlyMedia = 5;
      } else if (cacar.equals("false")) {
        settings.earlyMedia = 2;
      } else {
        abc = settings.getIntParam("sendearlymedia", -1);
        if (abc >= 0) {
          // numeric values above 0 are shifted by 3
          if (abc > 0) {
            abc += 3;
          }
          settings.earlyMedia = abc;
        }
        settings.earlyMedia = settings.getIntParam("earlymedia", settings.earlyMedia);
      }     
    } catch (Throwable t) {
      settings.initState = 3;
      settings.reportError(3, "init 0", t);
    }

  }
}
