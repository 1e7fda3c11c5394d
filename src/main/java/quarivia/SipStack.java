package quarivia;

/**
 * The engine behind the SDK (SipPhone): its PhoneCore and its user agent thread. Every API_*
 * method does its work through those two.
 */
public class SipStack {

    public PhoneCore common = null;
    public UserAgent mainthread = null;
}
