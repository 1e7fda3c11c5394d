package quarivia;

/**
 * The wrapper of the native media-enhancement and UPnP library. That library is not shipped, so a
 * Mediaench shows it unavailable: its init state is failed and no UPnP mapping is made.
 */
public class Mediaench {

    /** 0 not loaded, 1 loading, 2 failed, 5 and above loaded and initialised. */
    int initState = 0;
    /** The UPnP port mapping state: 0 none. */
    static int upnpStatus = 0;

    public Mediaench(PhoneCore core, int mode, boolean upnp) {
        // Set to 2 (failed) from construction on, so PhoneCore.canUseMediaench reports the library
        // as not usable and callers stop trying it.
        initState = 2;
        core.log(4, "EVENT,mediaench library not available");
    }
}
