package quarivia;

public class ConfigLoader {

    QuariVia phone = null;
    PhoneCore settings = null;


    private void applyConfig2() {
        // iss records how far the first block got, so the exception log shows which step threw: 1
        // before the null check, 3 before InitJSObj, 4 during volume loading.
        int iss = 0;
        try {

            iss = 1;
            if (phone == null) {
                iss = 2;
                // Returning here ends the whole method, so none of the later blocks run and no
                // settings are applied when phone is null.
                settings.log(1, "ERROR, wp is null on init");
                return;
            }

            iss = 3;

            phone.InitJSObj();

            iss = 4;

            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);
        } catch (Throwable t) {

            // Only the first block logs its failure. The two blocks below swallow every Throwable
            // silently.
            settings.logException(3, "init 43434 (" + PhoneCore.intToString(iss) + ")", t);
        }

        try {

            // autoCallLevel picks the default: above 1 means true, exactly 1 means false, 0 or
            // less keeps the current auto_call. A non-empty "call" param always takes precedence
            // over "autocall".
            if (settings.autoCallLevel > 0) {
                if (settings.autoCallLevel > 1) {
                    if (settings.getParam("call", "").length() > 0) {
                        phone.auto_call = settings.getParamBool("call", true);
                    } else
                        phone.auto_call = settings.getParamBool("autocall", true);
                } else {
                    if (settings.getParam("call", "").length() > 0) {
                        phone.auto_call = settings.getParamBool("call", false);
                    } else
                        phone.auto_call = settings.getParamBool("autocall", false);
                }
            } else {
                if (settings.getParam("call", "").length() > 0) {
                    phone.auto_call = settings.getParamBool("call", phone.auto_call);
                } else
                    phone.auto_call = settings.getParamBool("autocall", phone.auto_call);
            }
        } catch (Throwable t) {
        }

        // Any Throwable from here to the end skips all remaining server, proxy and username setup
        // without a log entry.
        try {

            if (settings.upperServer.length() > 0 && PhoneCore.upperServerFilter.length() > 0) {
                // A server is appended only when the filter already holds the "uppersrv" token and
                // does not yet contain it. Entries are lowercased and comma-delimited.
                if ((PhoneCore.upperServerFilter.indexOf(settings.upperServer) < 0) && (PhoneCore.upperServerFilter.indexOf("uppersrv") >= 0)) {
                    PhoneCore.upperServerFilter += "," + (settings.upperServer.toLowerCase(PhoneCore.locale)) + ",";
                }
            }
            if (PhoneCore.cfgUpperServer.length() > 0 && PhoneCore.upperServerFilter.length() > 0) {
                if ((PhoneCore.upperServerFilter.indexOf(PhoneCore.cfgUpperServer) < 0) && (PhoneCore.upperServerFilter.indexOf("uppersrv") >= 0)) {
                    PhoneCore.upperServerFilter += "," + (PhoneCore.cfgUpperServer.toLowerCase(PhoneCore.locale)) + ",";
                }
            }

            // Fallback chain for the base address: "serveraddress_orig", then "serveraddress",
            // then the user value. The "s63g45" param overrides the result when present.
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
            // Placeholder values are cleared and flagged. "ENTER " and "SERVERADDRESS" count only
            // as a case-sensitive prefix.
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
            // The first source holding a bare name (no dot, no colon) gives the opcode and sets
            // srcOfServer. Upper-server sources count only when upperServerMode > 0. The plain
            // fallbacks below set the opcode but leave srcOfServer at 0.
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


            // Resolution order after the opcode: user address if the current one is invalid, then
            // the override, then the default address.
            if (!settings.isValidAddress(serveraddress) && (settings.isValidAddress(serveraddress_user))) {

                serveraddress = serveraddress_user;
            }


            // The override wins unless preferUserServer is set and an address is already present.
            if (PhoneCore.overrideServerAddress.length() > 0 && (!settings.preferUserServer || serveraddress.length() < 1)) {

                serveraddress = PhoneCore.overrideServerAddress;

            }


            if (!settings.isValidAddress(serveraddress) && (settings.isValidAddress(PhoneCore.defaultServerAddress))) {

                serveraddress = PhoneCore.defaultServerAddress;
            }


            // With a provisioning key, an invalid upper server is filled from cfgUpperServer. The
            // secondary server is used only when upperServerMode > 1.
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


            // A bare server name paired with a dotted or ported proxy is treated as routable.
            // srcOfServer becomes -1, so autoprovisioning then runs only at autoProvLevel >= 2. A
            // leading dot or colon in the proxy does not count (index must be > 0).
            if (srcOfServer > 0 && serveraddress.length() > 0 && serveraddress.indexOf(".") < 0 && serveraddress.indexOf(":") < 0
                    && proxyaddress.length() > 0 && (proxyaddress.indexOf(".") > 0
                    || proxyaddress.indexOf(":") > 0)) {

                srcOfServer = -1;
            }


            // State values used below: 0 off, 1 normal check, 2 forced but a key is present, 3
            // forced, 4 no valid server or proxy. States 3 and 4 take the first
            // runAutoProvisioning call, and states 1 and 2 take the second.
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
                            // A stored opcode that differs from the current one forces
                            // provisioning. An empty stored value never does.
                            settings.lastOpCode = settings.readSetting("lastopcode");

                            if (settings.lastOpCode.length() > 0 && !settings.opCode.equals(settings.lastOpCode))
                                settings.autoProvState = 3;
                        }
                    }
                }


                // A provisioning key downgrades a forced run (3) to state 2, so it goes through
                // the second call instead.
                if (settings.autoProvState == 3 && settings.provisioningKey.length() > 0)
                    settings.autoProvState = 2;


                settings.log(5, "EVENT, autoprovisioning check " + PhoneCore.intToString(PhoneCore.autoProvLevel) + " " + PhoneCore.intToString(settings.autoProvState) + " " + PhoneCore.intToString(srcOfServer) + " " + serveraddress + " " + settings.upperServer);


                if (settings.autoProvState >= 3) {
                    settings.runAutoProvisioning(settings.opCode, true, false, 1);

                    // On success the provisioned server replaces serveraddress and the state drops
                    // back to 1. On failure the address keeps its earlier value.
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


            // Checked again because the override, default or provisioned address may itself be
            // empty or a placeholder. An empty result sets the flag without a status text.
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


            // Addresses under the vendor domain force wsTransport 7 when it is below 3, set
            // tunnelMode 2 and raise keepAliveMin to at least 40. Otherwise a leftover 7 is reset
            // to the default, but only when the default is >= 0.
            if (serveraddress.indexOf(settings.vendorDomain) >= 0) {


                if (PhoneCore.wsTransport < 3)
                    PhoneCore.wsTransport = 7;

                PhoneCore.tunnelMode = 2;

                if (PhoneCore.keepAliveMin < 40)
                    PhoneCore.keepAliveMin = 40;

                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt1 to " + PhoneCore.intToString(PhoneCore.wsTransport));
            }


            else if (PhoneCore.wsTransport == 7 && PhoneCore.wsTransportDefault >= 0) {

                PhoneCore.wsTransport = PhoneCore.wsTransportDefault;

                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt2 to " + PhoneCore.intToString(PhoneCore.wsTransport));
            }


            // Each second key overrides the first, and a missing key keeps the previous value.
            PhoneCore.gateway = settings.getParam("gateway", PhoneCore.gateway).trim();
            PhoneCore.gateway = settings.getParam("trough_serverdomainandport", PhoneCore.gateway).trim();
            PhoneCore.gatewayAddress = settings.getParam("gatewayaddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.gatewayAddress = settings.getParam("trough_serveraddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.proxyAddress = settings.getParam("proxyaddress", PhoneCore.proxyAddress).trim();


            // Proxy precedence: "proxyaddress", then "sipproxy", then the global proxyAddress.
            phone.cfgproxyaddress = settings.getParam("proxyaddress", "").trim();
            if (phone.cfgproxyaddress.length() < 1)
                phone.cfgproxyaddress = settings.getParam("sipproxy", "").trim();
            if (phone.cfgproxyaddress.length() < 1)
                phone.cfgproxyaddress = PhoneCore.proxyAddress;


            // callTo only fills an empty callto field and never overwrites user input.
            if (PhoneCore.callTo.length() > 0 && phone.GetFieldCallto().length() < 1)
                phone.SetFieldCallto(PhoneCore.callTo, true);


            // When an override server exists, the configured proxy is adopted only if it equals
            // the global proxyAddress.
            if (phone.cfgproxyaddress.length() > 0 && (PhoneCore.overrideServerAddress.length() < 1 || phone.cfgproxyaddress.equalsIgnoreCase(PhoneCore.proxyAddress))) {
                phone.usr_proxydomainandport = phone.cfgproxyaddress;
                phone.origproxyaddress = phone.usr_proxydomainandport;
            }


            // TLS transport: default to port 5061 where no port is given
            if (settings.transport == 2) {
                if (phone.cfgproxyaddress.length() > 0 && !settings.hasPort(phone.cfgproxyaddress))
                    phone.cfgproxyaddress = settings.addPort(phone.cfgproxyaddress, 5061);
                if (phone.usr_proxydomainandport.length() > 0 && !settings.hasPort(phone.usr_proxydomainandport))
                    phone.usr_proxydomainandport = settings.addPort(phone.usr_proxydomainandport, 5061);
                if (serveraddress.length() > 0 && !settings.hasPort(serveraddress) && phone.cfgproxyaddress.length() < 1)
                    serveraddress = settings.addPort(serveraddress, 5061);
            }


            if (serveraddress.length() > 0)
                phone.SetFieldServer(serveraddress, true, 2);


            if (settings.presetUsername.length() > 0)
                phone.SetFieldUsername(settings.presetUsername);


            String usr_sipusername = settings.cleanUsername(settings.getParam("sipusername", ""));
            String usr_username = settings.cleanUsername(settings.getParam("username", ""));
            String tmpun = settings.getParam("oldusername", "");
            String tmpsun = settings.getParam("oldsipusername", "");
            // If the two names differ and the stored old values match each other, whichever name
            // still equals that old value is cleared. Username is checked first. Clearing the
            // params matters because tun and sun are re-read from them below.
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


            // Precedence, lowest to highest: current field, "callerid", "username", "t47r41". A
            // USERNAME/PASSWORD placeholder pair with no cfgPassword clears the name.
            String tun = settings.cleanUsername(settings.getParam("callerid", usr_username2));
            tun = settings.cleanUsername(settings.getParam("username", tun));
            tun = settings.getParam("t47r41", tun).trim();
            if (tun.equals("USERNAME") && settings.readSetting("password")
                    .equals("PASSWORD") && settings.cfgPassword.length() < 1)
                tun = "";
            phone.SetFieldUsername(tun);


            String sun = phone.GetFieldAuthusername();
            // Precedence, lowest to highest: current field, "sipusername", "authusername".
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


            // If no separate auth name exists and "callerid" differs, callerid becomes the shown
            // username and the previous username becomes the auth name.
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

            // authState is reset only after both name fields are final.
            settings.authState = -1;

            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + sun);
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + tun);
            phone.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.callTo + " " + phone.GetFieldCallto());


            // The "displayname" param replaces the field. Otherwise the current field value is
            // kept.
            phone.SetFieldDisplayname(settings.getParam("displayname", phone.GetFieldDisplayname()));
        } catch (Throwable t) {
        }

    }

}
