/*
 * Registers an account with the SDK phone, calls one number, prints every notification it
 * receives, then hangs up and shuts the phone down. Parameters are set after initSipStack and
 * before startSipStack, and registration is requested only once the stack has started.
 */
import quarivia.SIPNotification;
import quarivia.SIPNotificationListener;
import quarivia.SipPhone;

/**
 * Uses the QuariVia SDK: registers an account, calls a number, prints the notifications that
 * arrive and hangs up.
 *
 *   java -cp target/quarivia.jar examples/SdkExample.java SERVER USER PASSWORD NUMBER
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        // Each missing argument falls back to its default, so running with two arguments uses the
        // given server and user.
        String server = args.length > 0 ? args[0] : "127.0.0.1";
        String user = args.length > 1 ? args[1] : "1001";
        String password = args.length > 2 ? args[2] : "pass1001";
        String number = args.length > 3 ? args[3] : "1002";

        SipPhone phone = SipPhone.getInstance();
        phone.initSipStack();
        phone.setNotificationListener(new SIPNotificationListener() {
            @Override
            public void onAll(SIPNotification notice) {
                System.out.println("notification: " + notice);
            }
        });
        phone.setParameter("serveraddress", server);
        phone.setParameter("username", user);
        phone.setParameter("password", password);
        phone.startSipStack();
        phone.registerDefault();

        // Polls for at most 50 × 100 ms = 5 s; the program continues either way and calls only if
        // registered.
        for (int i = 0; i < 50 && !phone.isRegistered(); i++)
            Thread.sleep(100);
        System.out.println("registered: " + phone.isRegistered() + " " + phone.getRegFailReason(false));

        if (phone.isRegistered()) {
            phone.call(-1, number);
            // The call is kept for about 8 s before hanging up.
            Thread.sleep(8000);
            phone.hangup();
            Thread.sleep(1000);
        }
        phone.unregister();
        phone.stop(true);
    }
}
