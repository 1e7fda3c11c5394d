package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class ConfigLoader
{
    PhoneForm phone = null;
    PhoneCore settings = null;

    boolean initDone = false;

    /**
     * Copies parameters from settings onto the form and starts the main timer. Each stage has its
     * own try block, so a failure in one stage does not stop the later ones. Fixed values are
     * applied after the parameter-driven ones, so they take precedence.
     */
    private void applySettings()
    {
        try
        {
            PhoneCore.wphoneAppUrl = settings.getParamOrDefault("wphoneappurl",PhoneCore.wphoneAppUrl);
            settings.realm = settings.getParamOrDefault("realm",settings.realm);
            settings.privacy = settings.getParamOrDefault("privacy",settings.privacy);
            settings.pReferredIdentity = settings.getParamOrDefault("p_referred_identity",settings.pReferredIdentity);
            settings.pAssertedIdentity = settings.getParamOrDefault("p_asserted_identity",settings.pAssertedIdentity);
            settings.remotePartyId = settings.getParamOrDefault("remote_party_id",settings.remotePartyId);
            settings.md5 = settings.getParam("md5");
            // The value MD5AUTH counts as no md5 being given.
            if(settings.md5.equalsIgnoreCase("MD5AUTH"))settings.md5 = "";

            settings.jsCallbackName = settings.getParamOrDefault("webphonetojs","webphonetojs");

            // When an md5 value is present, the password field is emptied.
            if(settings.md5.length() > 0)
            {
                phone.SetFieldPwd("");
            }
            else
            {
                // Precedence, lowest first: defaultPassword, then "password", then "f83bgg63sp".
                String p = settings.getParamOrDefault("password",settings.defaultPassword);
                p = settings.getParamOrDefault("f83bgg63sp",p).trim();
                
                //placeholder password together with placeholder username means no password
                if(p != null && p.equals("PASSWORD") && settings.getParam("username").equals("USERNAME")) p = "";

                if(p != null)
                    p = p.trim();
                
                // The transform runs after the placeholder check, so the placeholder comparison
                // sees the raw parameter value.
                if(settings.passwordEncoding > 0)
                {
                    p = settings.transformPassword(false,p);               
                }
                // An empty result keeps whatever is already in the password field rather than
                // clearing it.
                if(p == null || p.length() < 1)p = phone.GetFieldPwd();
                phone.SetFieldPwd(p);             
            }            
        }
        catch(Throwable e)
        {            
        }
        try
        {
            // Mode 1 is resolved to 2 or 3 here because the volume block further down only handles
            // 0, 3 and everything else. This must stay ahead of that block.
            if(settings.volumeControlMode == 1)
            {
                if(settings.fullFeatures)settings.volumeControlMode=2;
                else settings.volumeControlMode=3;
            }
            
            //default callto
            String callto = phone.GetFieldCallto();
            // Later keys override earlier ones. For example, "to" beats "destination", which beats
            // "callto", and "nwn7a3plgt" beats all of them; defaultCallto only replaces the
            // current field text.
            if(settings.defaultCallto.length() > 0)callto = settings.defaultCallto;
            callto = settings.getParamOrDefault("callto",callto);
            callto = settings.getParamOrDefault("destination",callto);
            callto = settings.getParamOrDefault("to",callto);
            callto = settings.getParamOrDefault("nwn7a3plgt",callto);
            // The flag is only ever set here, never cleared.
            if(callto.length() > 0)phone.hascalltosetting = true;
            phone.SetFieldCallto(callto,true);
        }
        catch(Throwable e)
        {            
        }
        try
        {
            // These buttons are disabled but stay visible; the later blocks decide their
            // visibility.
            if(settings.serverConfigLocked) //disable servconfig/extensions
            {
                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }

            // Compact mode shows jButton14 and jButton15 and hides the login fields. Full mode
            // does the reverse and also ticks jCheckBox1.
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
            // Feature tiers: level 0, or no fullFeatures, hides jButton20, 21, 22 and 24. Level 1
            // shows 20, level 2 shows 20 and 21, level 3 shows 20 to 22, and level 4 or above
            // shows all four.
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
        // This comes after the layout block so the hiding overrides the visibility set there.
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
                 // Icons are loaded only at guiLevel 2 or above with the GUI enabled. If loading
                 // fails, the buttons are hidden instead.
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
            // Any chatMode other than -1 that is at most 4 takes the first branch, so the SMS text
            // is set only when chatMode is 5.
            if(PhoneCore.chatMode != -1 && PhoneCore.chatMode <= 4)
            {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            }
            else if(PhoneCore.chatMode == 4 || PhoneCore.chatMode == 5)
            {
                phone.jButton13.setText("SMS");
            }
            // This can hide jButton14 even after compact mode made it visible.
            if(settings.layoutLevel < 2)
            {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }

            if(settings.showLogo && PhoneCore.guiEnabled)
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
            // Each slider passes its own current value into loadVolume; true marks output and
            // false marks input.
            phone.jSlider1.setValue(settings.loadVolume(true, phone.jSlider1.getValue()));   //out
            phone.jSlider2.setValue(settings.loadVolume(false, phone.jSlider2.getValue()));  //in
            phone.jSlider3.setValue(settings.loadVolume(true, phone.jSlider3.getValue()));   //out
            phone.jSlider4.setValue(settings.loadVolume(false, phone.jSlider4.getValue()));  //in
        }
        catch(Throwable e)
        {
            settings.logError(2,"phone.setvol",e);
        }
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
            // A fixed server replaces the field unless allowServerOverride is set and the field
            // already holds a value. The field is locked only when the fixed server was written.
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
            // This runs after the fixed server, so defaultServer only fills a field that is still
            // empty.
            if(PhoneCore.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1)
                phone.SetFieldServer(PhoneCore.defaultServer,true,5);
        }
        catch(Throwable e)
        {
        }
        if(phone.logframe != null && PhoneCore.logLevel > 1)
        {
            // With logLevel 2 the frame opens only if console and file levels are both above 2 and
            // no trace or no-GUI test flag is set. Any logLevel above 2 opens it unconditionally.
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
            // runtimerdone is 1 before the timer exists and 2 once it has started.
            phone.runtimerdone = 1;
            // Runs one tick right away, unless the quarivia thread is already running.
            if(!phone.wpthreadrunning) phone.QuariviaTick();
            int timrdelay = settings.timerDelay;
            // A timerDelay below 1 means pick one: 40 ms for an applet in runMode 0, otherwise 100
            // ms. currentTimerDelay records the value actually used.
            if(timrdelay < 1)
            {
                if(settings.runMode == 0 && settings.applet != null)timrdelay = 40;
                else timrdelay = 100;
            }
            settings.currentTimerDelay = timrdelay;
            // The javax.swing Timer fires on the event dispatch thread.
            phone.maintimer = new Timer(timrdelay, new MainTimerListener(phone));
            phone.maintimer.start();
            phone.runtimerdone = 2;
            if(PhoneCore.guiEnabled)                
                phone.TranslateGUI();
        }
        catch(Throwable e){}

        try
        {
            new ApiTask(settings,46);
        }
        catch(Throwable e)
        {
           
        }
        try
        {
            phone.PutToDebugLog(3,"EVENT,"+PhoneCore.appName+" init finished2");
            // Only a status of 2, 3 or 4 is kept; any other value is reset to 2.
            if(phone.modulestatus < 2 || phone.modulestatus >= 5)
                phone.modulestatus = 2;
        }
        catch(Throwable e)
        {
            settings.logError(2,"phone.autoactions",e);
        }
    }
}
