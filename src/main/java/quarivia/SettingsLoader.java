package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

public class SettingsLoader {

  QuariVia phone = null;
  PhoneCore settings = null;
  
  /**
   * Copies loaded configuration into settings and the PhoneCore statics in four separate try
   * blocks. A Throwable ends only its own block, leaving the remaining fields of that block at
   * their previous values, and the later blocks still run. Several steps read values set by an
   * earlier block, so the order of the blocks matters.
   */
  private void applyConfig() {
    
    try {
      phone.PutToDebugLog(5, "EVENT, " + settings.eventSource + " trigger txr");

      settings.checkLicense();
      
      // State 1 shows an error whose text depends on licenseUserAbort, and state 2 shows a
      // confirmation; any other state shows nothing. These dialogs are modal and block this method
      // until they are dismissed.
      if (settings.licenseState == 1) {
        if (settings.licenseUserAbort == 1) {
          JOptionPane.showMessageDialog(null,"Switched to demo mode (on user abort)","Invalid license",JOptionPane.ERROR_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(null,"License verification failed","Invalid license",JOptionPane.ERROR_MESSAGE);
        }
      } else if (settings.licenseState == 2) {
        JOptionPane.showMessageDialog(null,"Thank you. Your license key appears to be valid at first glance.","License Activated Successfully",JOptionPane.INFORMATION_MESSAGE);
      }
      
      // This is the default for cfgusetunneling. It becomes 0 when tunneling is off, or when
      // currTunneledCall is above 102 and canTunnel() is false. It becomes 2 for any setting of 2
      // or more, and otherwise keeps the current value (for example 1).
      int loc_usetunneling = PhoneCore.useTunneling;


      // This check uses currTunneledCall as it was before this pass, because the value is reloaded
      // from config only further down.
      if (loc_usetunneling == 0 || (settings.currTunneledCall > 102 && !PhoneCore.canTunnel()))
        loc_usetunneling = 0;
      else if (PhoneCore.useTunneling >= 2)
        loc_usetunneling = 2;

      // With mode 1, the first non-empty value among four keys is used, and the current
      // useEncryption is passed as the fallback. Mode 0 forces encryption off and mode 2 forces it
      // on. Any other mode leaves it unchanged.
      if (settings.encryptionMode == 1) {
        String enc_str = settings.getConfigString("encrypt", "");
       
        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("encrypted", "");

        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("useencryption", "");

        if (enc_str.length() < 1)
          enc_str = settings.getConfigString("use_encryption", "");

        // The value is lower-cased with PhoneCore.locale and trimmed before parsing, so case and
        // surrounding spaces do not matter.
        PhoneCore.useEncryption = settings.parseBool(enc_str.toLowerCase(PhoneCore.locale).trim(), PhoneCore.useEncryption);
      } else if (settings.encryptionMode == 0) {
          PhoneCore.useEncryption = false;
      } else if (settings.encryptionMode == 2) {
          PhoneCore.useEncryption = true;
      }


      // Encryption without a key clears mediaSecurity only when it is below 5; values of 5 or more
      // are kept.
      if (PhoneCore.useEncryption && PhoneCore.encKey.length() < 1 && PhoneCore.mediaSecurity < 5)
        PhoneCore.mediaSecurity = 0;

      // Reloaded after the tunneling check above has used it, so a new value only affects the next
      // pass.
      settings.currTunneledCall = settings.getConfigInt("currtunneledcall", settings.currTunneledCall);

      // finally, set tunneling state
      PhoneCore.useTunneling = settings.getConfigInt("cfgusetunneling", loc_usetunneling);
      PhoneCore.allowSwitchToTunnel       = settings.getConfigInt("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
      // Read after cfgusetunneling, so usetunneling wins when both are set. With neither key
      // present, the derived default stands.
      PhoneCore.useTunneling       = settings.getConfigInt("usetunneling", PhoneCore.useTunneling);
      
      // Tunneling mode 1 is turned off only when all three hold: encKey is empty; the server is
      // empty or both user name fields are empty; and the setup is not the combination of
      // transportType 21, encryption on and a non-empty tunnelHost. For example, transportType 21
      // with encryption on and a tunnelHost set keeps tunneling on.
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
      // A server containing specialDomain raises transport values below 3 to 7, while values of 3
      // or more are kept. It also forces connectMode 2 and lifts featureLevel to at least 40. This
      // runs before the SIPREC licence check, which reads featureLevel.
      if (phone.GetFieldServer().indexOf(settings.specialDomain) >= 0) {
        if (PhoneCore.transport < 3)
          PhoneCore.transport = 7;

        PhoneCore.connectMode = 2;
        if (PhoneCore.featureLevel < 40)
          PhoneCore.featureLevel = 40;

        // The message is built only at log level 5 or above, which avoids the string work
        // otherwise.
        if (settings.logLevel >= 5)
          settings.log(5, "EVENT,set iswsptrt3 to " + PhoneCore.transportName(PhoneCore.transport));
      } else if (PhoneCore.transport == 7 && PhoneCore.savedTransport >= 0) {
        PhoneCore.transport = PhoneCore.savedTransport;
        if (settings.logLevel >= 5)
          settings.log(5, "EVENT,set iswsptrt4 to " + PhoneCore.transportName(PhoneCore.transport));
      }


      // Call modes 3, 4 and 5 set encryptionMode to 2 only after the encryption block has already
      // run. So the forced encryption takes effect on the next applyConfig pass, not this one. The
      // media security reset here also ignores the "below 5" guard used earlier.
      if (settings.getCallMode() == 3 || settings.getCallMode() == 4 || settings.getCallMode() == 5) {
        settings.encryptionMode = 2;
        PhoneCore.mediaSecurity = 0;
        settings.mediaSecurityLocal = 0;
      } else if (PhoneCore.useEncryption && PhoneCore.encKey.length() < 1) {
        settings.mediaSecurityLocal = 0;
        PhoneCore.mediaSecurity = 0;
      }
  
      // In each pair the cfg-prefixed key is read second and wins.
      settings.networkSpeed = settings.getConfigInt("networkspeed", settings.networkSpeed);
      settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed", settings.networkSpeed);
      settings.cpuSpeed = settings.getConfigInt("cpuspeed", settings.cpuSpeed);
      settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed", settings.cpuSpeed);
      settings.setQos = settings.getConfigInt("setqos", settings.setQos);
    } catch (Throwable e) {
    }

    
    // The inner try keeps a failure in the custom field merging from skipping the RTP, API and
    // later settings.
    try {
      try {

        settings.sipUui = settings.getConfigString("sip_uui", settings.sipUui);

        settings.keepOldCustomValues = settings.getConfigInt("keepoldcustomvalues", settings.keepOldCustomValues);              
        settings.lineSeparator = settings.getConfigString("lineseparator", settings.lineSeparator);              

        String txt_str = "";

        // A non-empty config value is merged into the existing headers rather than replacing them.
        // Otherwise the fallback is a system property when standalone, or the page parameter when
        // not. A literal "null" in any case counts as absent.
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

        // Same lookup order as the SIP header, but merged with true as the last argument.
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

        // Same lookup order and merge flag as the SDP field.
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

      // The extra RTP header is replaced only when the parameter is non-empty, so an empty
      // parameter keeps the previous header.
      String rtpeh_str = settings.getParam("rtpextraheader");
      if (rtpeh_str.length() > 0)
        settings.rtpExtraHeader = settings.parseRtpExtraHeader(rtpeh_str);

      settings.rtpExtraHeaderProfile = settings.getConfigInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);

      settings.rtpExtraHeaderNotify = settings.getConfigInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);

 
      settings.apiKey = settings.getConfigString("apikey", settings.apiKey).trim();
      settings.serverApiKey = settings.getConfigString("serverapikey", settings.serverApiKey).trim();
      settings.serverApiUrl = settings.getConfigString("serverapiurl", settings.serverApiUrl).trim();

      settings.archive = settings.getConfigString("archive", settings.archive).trim();

        
      // The later keys override the earlier ones: apiv2md5salt beats serverapisalt, which beats
      // serversalt.
      PhoneCore.serverSalt = settings.getConfigString("serversalt", PhoneCore.serverSalt);      
      PhoneCore.serverSalt = settings.getConfigString("serverapisalt", PhoneCore.serverSalt);
      PhoneCore.serverSalt = settings.getConfigString("apiv2md5salt", PhoneCore.serverSalt);
      
      // The default here is empty rather than the current value, so the address is cleared on
      // every pass that lacks the key.
      PhoneCore.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();
      
      settings.bargeInHeader = settings.getConfigString("bargeinheader", settings.bargeInHeader).trim();
      
      settings.siprecSrc = settings.getConfigInt("siprec_src", settings.siprecSrc);

      settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri", settings.siprecSrsUri);      
      settings.siprecSrcStart = settings.getConfigInt("siprec_src_start", settings.siprecSrcStart);
      settings.siprecSrs = settings.getConfigInt("siprec_srs", settings.siprecSrs);      
      settings.siprecSrsHide = settings.getConfigInt("siprec_srs_hide", settings.siprecSrsHide);

      // SIPREC values above 1 need featureLevel 50 or more, or featureLevel 40 to 49 together with
      // extraLicense of at least 1. Otherwise both are capped at 1 and a warning is logged. For
      // example, featureLevel 45 with extraLicense 0 caps siprecSrc 3 to 1.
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

      // Also defaults to empty, so it is cleared when the key is missing.
      settings.continuousCallTo = settings.getConfigString("continouscallto", "").trim();

      // Both STUN servers reset to empty when their keys are absent, unlike most fields, which
      // keep their current values.
      PhoneCore.stunServer = settings.getConfigString("stunserver", "").trim();
      PhoneCore.stunServer2 = settings.getConfigString("stunserver2", "").trim();

      PhoneCore.remoteHttpPort = settings.getConfigInt("remotehttpport", PhoneCore.remoteHttpPort);
      PhoneCore.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);

      // mediatos overrides udptos, and aec_fast_manual overrides doaec_fast_manual.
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

      settings.skipAudioDevFail = settings.getConfigFlag("skipaudiodevfail", settings.skipAudioDevFail);

      settings.remoteTcpTunnelingPort = settings.getConfigInt("remotetcptunnelingrport", settings.remoteTcpTunnelingPort);
      
      
      PhoneCore.fileTransferUrl = settings.getConfigString("filetransferurl", PhoneCore.fileTransferUrl);      
      PhoneCore.fileTransferWeb       = settings.getConfigString("filetransfer_web", PhoneCore.fileTransferWeb);      
      
      // When only one of the two file transfer locations is set, it is copied to the other. The
      // copy happens before the slash is appended below, so fileTransferUrl keeps its original
      // ending.
      if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1)
        PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
      else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1)
        PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;

      // A trailing slash is added unless the value already ends in '/' or '\'. For example,
      // "files" becomes "files/", while "files\" stays unchanged.
      if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1) != '/' && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1) != '\\')
        PhoneCore.fileTransferWeb += '/';
      
      PhoneCore.fileTransferFtp        = settings.getConfigString("filetransfer_ftp", PhoneCore.fileTransferFtp);      

      PhoneCore.profilePicFtp     = settings.getConfigString("profilepic_ftp", PhoneCore.profilePicFtp);
      PhoneCore.profilePicDownloadUrl    = settings.getConfigString("profilepic_download_url", PhoneCore.profilePicDownloadUrl);
      
      PhoneCore.contactExportFtp  = settings.getConfigString("contactexport_ftp", PhoneCore.contactExportFtp);


      PhoneCore.quariviaForVideoUrl  = settings.getConfigString("webphoneforvideo_url", PhoneCore.quariviaForVideoUrl);
      
      // Only "true" or "false" (in any case) change the video state, and any other value keeps it.
      // The block still loads video settings when video is disabled, if ProcessCfgvideo(-1)
      // returns more than 2.
      if (PhoneCore.isVideoAvailable())
      {
        int pcv = 0;
        String temp_s=settings.getConfigString("has_video", "");
        if (temp_s.equalsIgnoreCase("true"))
          PhoneCore.setVideoEnabled(true);
        else if (temp_s.equalsIgnoreCase("false"))
          PhoneCore.setVideoEnabled(false);
        
        pcv = phone.ProcessCfgvideo(-1);

        if (PhoneCore.isVideoEnabled() || pcv > 2)
        {
          settings.videoPlatform     = settings.getConfigInt("video_platform", settings.videoPlatform);
          // video_module is read second and overrides video_platform.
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
          // In each payload pair the second key wins. That is h264_payload, video_h265_payload,
          // h263_payload, video_vp8_payload, video_vp9_payload and mpeg4_payload.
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
          // video_fwidth and video_fheight override video_width and video_height.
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

          // video_profilelevelid overrides profilelevelid.
          settings.profileLevelId = settings.getConfigString("profilelevelid", settings.profileLevelId);
          settings.profileLevelId = settings.getConfigString("video_profilelevelid", settings.profileLevelId);

          settings.packetizationMode = settings.getConfigString("video_packetizationmode", settings.packetizationMode);

          settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);

          settings.videoExtraParams = settings.getConfigString("video_extraparams", settings.videoExtraParams);

          // video_sprop overrides sprop, unless the platform 1 rules below replace it.
          settings.sprop = settings.getConfigString("sprop", settings.sprop);
          settings.sprop = settings.getConfigString("video_sprop", settings.sprop);

          settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);

          // With platform 1, fps of 3 or more overwrites both sprop and videoFfConfig with "d",
          // discarding the configured values. So this must stay after their reads.
          if (settings.videoFps >= 3 && settings.videoPlatform == 1)
            settings.sprop = settings.videoFfConfig = "d";

          // Same override when platform is 1 and any video level is configured.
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
          // Encoded as UTF-8 only after both device keys are read, so video_device wins over
          // video_webcamname.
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


    // Runs after the video settings so the final state decides the buttons. Video that is
    // unavailable is always forced off, even if has_video was "true".
    try {
      if (!PhoneCore.isVideoAvailable())
        PhoneCore.setVideoEnabled(false);


      // Both buttons are toggled in enabled and visible state together, so neither stays clickable
      // while hidden.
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

        // Enabled video always sends SDP at least once.
        if (settings.videoSendSdp < 1)
          settings.videoSendSdp = 1;
        // The defaults 5 and 1 apply only when both values are below 1. For example, 0 and 0
        // become 5 and 1, while 0 and 2 stay unchanged.
        if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1)
        {
          settings.videoAutoAccept = 5;
          settings.videoAutoSend = 1;
        }
      }
    } catch (Throwable e) {
    }

    
  } /* applyConfig() */


  boolean configLoaded = false;

}
