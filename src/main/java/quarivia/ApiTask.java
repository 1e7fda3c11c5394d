package quarivia;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Runs one command off the caller's thread: the thread starts itself in the constructor.
 * Codes: 9 start-up work of the init (the local address), 46 the work after the init (the
 * settings are saved).
 */
public class ApiTask extends Thread {

    PhoneCore core = null;
    int code = 0;

    public ApiTask(PhoneCore core, int code) {
        this.core = core;
        this.code = code;
        setName("ApiTask" + code);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            switch (code) {
                case 9:
                    if (core.localIp.length() < 1)
                        core.setLocalIp(findLocalIp(core.getParam("serveraddress", "")));
                    core.startNetworkChecks();
                    break;
                case 46:
                    core.saveStoredSettings();
                    break;
                default:
                    core.log(3, "WARNING,unknown api task " + PhoneCore.intToStr(code));
            }
        } catch (Throwable e) {
            if (core != null)
                core.logException(3, "ApiTask " + PhoneCore.intToStr(code), e);
        }
    }

    /**
     * The local address that routes to the server: a UDP socket connected to it (no packet is
     * sent) tells which interface the system would use; without a server, the loopback address.
     */
    static String findLocalIp(String server) {
        try (DatagramSocket s = new DatagramSocket()) {
            String host = server.replace("[", "").replace("]", "");
            if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':'))
                host = host.substring(0, host.indexOf(':'));
            s.connect(InetAddress.getByName(host.length() > 0 ? host : "127.0.0.1"), 5060);
            return s.getLocalAddress().getHostAddress();
        } catch (Throwable e) {
            return "127.0.0.1";
        }
    }
}
