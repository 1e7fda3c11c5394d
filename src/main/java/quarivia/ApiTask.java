package quarivia;

/**
 * Runs one command off the caller's thread: the thread starts itself in the constructor.
 * Codes: 9 start-up work of the init (the network checks), 46 the work after the init (the FTP
 * downloads the settings name, then the settings are saved); the SDK's (SipPhone) 10 terminate,
 * 11 exit, 12 dispose, 13 release.
 */
public class ApiTask extends Thread {

    PhoneCore core = null;
    int code = 0;
    /** The SDK phone of codes 10 to 13. */
    SipPhone phone = null;

    public ApiTask(PhoneCore core, int code) {
        this.core = core;
        this.code = code;
        setName("ApiTask" + code);
        setDaemon(true);
        // Every field is assigned before start(), so run() sees the code and core it was built
        // with.
        start();
    }

    /**
     * A task of the SDK phone (codes 10 to 13). It is no daemon, so the stack's unregistration
     * ends even when the application's main thread returns at once.
     */
    public ApiTask(PhoneCore core, int code, SipPhone phone) {
        // Without a core given, the stack's own core is used, so run() and stopSdk() can still
        // log; it stays null when there is no phone or stack.
        this.core = core != null ? core : phone != null && phone.stack != null ? phone.stack.common : null;
        this.code = code;
        this.phone = phone;
        setName("ApiTask" + code);
        start();
    }

    @Override
    public void run() {
        try {
            switch (code) {
                case 9:
                    // the local address is not fixed here: the agent chooses it at each bind and register
                    core.startNetworkChecks();
                    break;
                case 46:
                    core.runFtpDownloads();
                    core.saveStoredSettings();
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    stopSdk();
                    break;
                default:
                    core.log(3, "WARNING,unknown api task " + PhoneCore.intToStr(code));
            }
        } catch (Throwable e) {
            // Only a task of the SDK phone can come here without a core; its errors then go
            // unlogged.
            if (core != null)
                core.logException(3, "ApiTask " + PhoneCore.intToStr(code), e);
        }
    }

    /**
     * Stops the SDK's stack (unregistering unless noUnregister was asked), then: 10 terminate
     * keeps stack and core, so the phone can be started again; 11 exit saves the settings; 12
     * dispose also drops the listener, the queued notifications and the log lines; 13 release
     * drops them too and the contacts in memory, and the core stops being the active one. 11 to
     * 13 detach stack and core from the phone. The JVM is never ended here.
     */
    void stopSdk() {
        SipStack stack = phone == null ? null : phone.stack;
        if (stack == null)
            return;
        // The core is taken before codes 11 to 13 detach it from the phone, so it can still be
        // cleared and used for the last log line.
        PhoneCore c = stack.common;
        // The stack is stopped first, so nothing is left running to add notifications, log lines
        // or contacts after they are cleared.
        stack.API_Stop(true);
        if (code == 11)
            stack.SaveAllSettings();
        if (code >= 12 && c != null) {
            c.notificationListener = null;
            synchronized (c.notifications) {
                c.notifications.clear();
            }
            synchronized (c.logList) {
                c.logList.clear();
                c.logCount = 0;
            }
        }
        if (code == 13 && c != null) {
            synchronized (c.contacts) {
                c.contacts.clear();
            }
            // The active core is cleared only while it is still this one; a core that became
            // active since is kept.
            if (PhoneCore.activeInstance == c)
                PhoneCore.activeInstance = null;
        }
        // Code 10 keeps the stack attached, which is what lets the phone be started again.
        if (code >= 11) {
            stack.mainthread = null;
            phone.stack = null;
            phone.common = null;
        }
        if (c != null)
            c.log(3, "EVENT,sdk " + (code == 10 ? "terminated" : code == 11 ? "exited" : code == 12 ? "disposed" : "released"));
    }
}
