/*
 * Keeps one client TLS connection to a server, either direct, through a Java Proxy or through an
 * HTTP CONNECT tunnel, writes packets on it and reads replies on its own thread. connectLoop makes
 * up to thirty attempts. Each attempt picks a route (connectVia, connectDefault or connectTo), and
 * every route builds the SSLSocket in initSocket; a successful attempt sets connected, localPort
 * and the streams that sendBytes writes to. run first performs the send that queueSend stored,
 * then loops until stopped. Each pass either reconnects or reads one chunk and passes it to
 * parseStream/parseFrame or to parseReceived/relayPacket, chosen by context.transport. The parsers
 * share recvBuffer and recvLen as carry-over between reads, and only stopped is volatile among the
 * fields read by both the thread and callers.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Runs as a thread only when queueSend starts it; otherwise its methods are called directly by the
 * owner.
 */
public class TlsConnectionThread extends Thread {
    /**
     * Local port of the connected socket. It is 0 while disconnected, -1 after a domain-validation
     * or session failure in connectLoop, and 8888 when the socket reports a port below 1.
     * isConnected and sendBytes treat any value below 1 as no connection.
     */
    public int localPort = 0;
    URL url = null;
    /**
     * Replaced by each initSocket call, which closes the previous one, and set to null by
     * disconnect and closeStreams.
     */
    SSLSocket socket = null;
    SSLSocketFactory socketFactory = null;
    InetAddress inetAddress = null;
    /**
     * Cached result of context.addressType for the address last connected or written to; 0 means
     * not yet known. resolveAddressType returns it directly only when it is 1 or 2.
     */
    int addressType = 0;

    /**
     * Endpoint from the latest rememberEndpoint call with a non-null argument.
     */
    Endpoint lastEndpoint = null;
    /**
     * Endpoint that receives media packets in relayPacket and parseFrame. After it is first set,
     * rememberEndpoint only replaces it with an endpoint whose state is from EARLY up to, but not
     * including, FINISHED.
     */
    Endpoint lastRtpEndpoint = null;

    UserAgent owner = null;
    PhoneCore config = null;
    /**
     * True only after a connectLoop attempt has fully succeeded; disconnect clears it,
     * closeStreams does not.
     */
    boolean connected = false;
    /**
     * Volatile because requestStop is public and can run on another thread while run and
     * connectLoop poll this flag to leave their loops.
     */
    volatile boolean stopped = false;
    boolean threaded = false;
    PhoneCore context = null;
    InputStream input = null;
    OutputStream output = null;
    /**
     * Byte that sendBytes XORs over every outgoing byte in transports 4 and 5; a value below 1
     * means it has not yet been taken from context.sendKey. connectLoop resets it so each
     * connection takes the key again.
     */
    byte xorKey = 0;
    /**
     * Byte XORed over each incoming chunk in transports 4 and 5 once a key packet has set it.
     * Because it is a signed byte, a computed value of 128 or more is stored as a negative number
     * and so counts as unset in the < 1 and <= 0 tests.
     */
    byte recvKey = 0;
    /**
     * While true, the next sendBytes in transport 4 or 5 with PhoneCore.keyLevel of at least 1
     * writes a key packet ahead of the data; connectLoop sets it back to true for each connection.
     */
    boolean firstPacket = true;

    /**
     * Set once any bytes have been written or read. While it is false, send and read errors mark
     * the server address failed, and connectLoop swaps in alternate addresses on even retries.
     * disconnect does not reset it.
     */
    boolean sentData = false;

    /**
     * Current or last server address. connectLoop overwrites this and serverPort at its start, and
     * run compares targetAddr and targetPort against them to decide on a reconnect.
     */
    String serverAddr = "";
    int serverPort = 1;
    /**
     * Fallback address and port for connectLoop when neither the arguments nor serverAddr supply
     * one. They are recorded only while lastPort is still below 9, so the first call with a port
     * of 9 or more fixes them.
     */
    String lastAddr = "";
    int lastPort = 1;
    /**
     * Set to connectLoop's starting step, which is 0 there, and passed by run as the timeout
     * argument of connectWithTimeout.
     */
    int attempt = 0;

    /**
     * Largest packet in bytes that sendBytes and the parsers accept; the receive buffers are sized
     * 350 bytes above it.
     */
    int maxPacket = 10000;

    static int instanceCount = 0;

    /**
     * Destination run should reconnect to. sendBytes sets it when there is no connection or the
     * destination differs from the server, and connectLoop clears targetPort to 0, which means no
     * reconnect is requested.
     */
    String targetAddr = "";
    int targetPort = 0;

    /**
     * localPort, or context.reconnectPort, at the moment a send was refused or failed.
     */
    int errorPort = 0;

    /**
     * Filled by loadSettings when a proxy distinct from the server is configured.
     */
    String domainAddr = "";

    /**
     * Route used by the current connectLoop attempt: 0 for connectVia(NO_PROXY), 1 for
     * connectDefault, 2 for connectTo. It stays -1 when the attempt went through context.proxy or
     * made no socket.
     */
    int proxyMode = -1;
    /**
     * Route that once succeeded. When it is 0, 1 or 2, every later connectLoop attempt uses that
     * route instead of the retry schedule.
     */
    int connectMode = -1;

    /**
     * Set when an attempt throws. The next successful attempt may then send the owner a reconnect
     * notice, and clears it.
     */
    boolean reconnecting = false;

    /**
     * SSLContext protocol name last used. Retries toggle it between TLS and TLSv1.2, and the new
     * value persists into later initSocket calls.
     */
    String protocol = "";
    /**
     * Protocol of the last successful connection. Once it is set, initSocket starts with it and
     * connectLoop stops toggling protocol.
     */
    String preferredProtocol = "";

    /**
     * Server name set by connectWithSni. It is kept for later connects, and in domain-validation
     * mode initSocket validates an IP target against it.
     */
    String sni = "";

    /**
     * Time of the last logged refusal in sendBytes. It limits those warnings, and the growth of
     * proxyFailures, to one per five seconds.
     */
    long lastConnectAttempt = 0;
    /**
     * Counts refusals of sends to a different destination; once it reaches 5, that refusal outside
     * transport 3 no longer applies.
     */
    int proxyFailures = 0;

    /**
     * Destination and data copy stored by queueSend, which initInThread connects to and sends when
     * the thread starts.
     */
    String pendingHost = "";
    int pendingPort = 0;
    byte pendingData[] = null;
    int pendingLength = 0;

    Endpoint pendingEndpoint = null;
    boolean pendingTls = false;
    int pendingTimeout = 0;
    boolean pendingInit = false;
    /**
     * Set when a send succeeds or a frame reaches the owner. run clears it on entering idle mode
     * and needs it set to leave idle or to enter low-power mode.
     */
    boolean sent = false;

    /**
     * A positive value makes run reconnect: 1 after end of stream, 2 after more than five read
     * timeouts in a row, 3 after any other read error. connectLoop resets it to 0.
     */
    int reconnectReason = -1;
    int readTimeouts = 0;

    /**
     * Carry-over buffer of received bytes not yet consumed, shared by parseReceived, parseStream
     * and parseFrame; recvLen is its fill level.
     */
    byte recvBuffer[] = new byte[maxPacket + 350];
    int recvLen = 0;

    /**
     * Holds the one frame that parseFrame cut out, decodedLen bytes long.
     */
    byte decodeBuffer[] = new byte[maxPacket + 350];
    int decodedLen = 0;

    /**
     * Holds one delimited packet from parseReceived, whose under-3000-byte limit keeps packets
     * within these 3200 bytes.
     */
    byte packetBuffer[] = new byte[3200];

    int recvErrors = 0;

    /**
     * Time of the last parse; a gap of over 8 seconds discards partial data left in recvBuffer.
     */
    long lastRecvTime = 0;

    /**
     * Scratch output for context.decode in relayPacket and parseFrame before the result is copied
     * back.
     */
    byte tmpBuffer[] = new byte[maxPacket + 350];

    /**
     * Builds an instance tied to one call endpoint: the user agent and core come from it, and it
     * is registered through rememberEndpoint, so media can be delivered before any send names an
     * endpoint.
     */
    public TlsConnectionThread(Endpoint endpoint) {
        setName("TTLSep");
        localPort = 0;
        rememberEndpoint(endpoint);
        owner = endpoint.userAgent;
        connected = false;
        stopped = false;
        threaded = true;
        context = endpoint.core;
        config = context.settings;
        loadSettings();
    }

    /**
     * Builds the instance for the user agent's main connection; no endpoint is remembered until a
     * send supplies one.
     */
    public TlsConnectionThread(UserAgent ua) {
        setName("TTLSmain");
        localPort = 0;
        owner = ua;
        connected = false;
        stopped = false;
        threaded = false;
        context = ua.core;
        config = context.settings;
        loadSettings();
    }

    /**
     * Copies serverdomainandport into domainAddr only when domain, server and proxy are all set
     * and the proxy differs from the server in address (ignoring case) or in port; otherwise
     * domainAddr keeps its value. An error is logged, not thrown.
     */
    public void loadSettings() {
        try {
            if (config.serverdomainandport.length() > 0 && config.serveraddr.length() > 0
                    && config.proxyaddr.length() > 0 && (!config.serveraddr.equalsIgnoreCase(config.proxyaddr)
                            || config.serverport != config.proxyport)) {
                domainAddr = config.serverdomainandport;
            }
        } catch (Throwable t) {
            context.logError(3, "tls Init0", t);
        }

    }

    /**
     * Sets stopped before closing, so run and connectLoop leave their loops instead of
     * reconnecting; closing the socket also makes a blocked read in run fail at once.
     */
    public void requestStop() {
        stopped = true;
        disconnect();
    }

    /**
     * Closes streams and socket, ignoring errors from each close, and clears localPort and
     * connected. After this isConnected returns false and sendBytes refuses until a new connect
     * succeeds.
     */
    public void disconnect() {
        try {
            localPort = 0;
            // try to close streams
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable t) {
                }
            }

            connected = false;

            url = null;
            socket = null;
            socketFactory = null;
            input = null;
            output = null;

            connected = false;

        } catch (Throwable t) {
            context.logError(3, "tls destroy", t);
        }
    }

    /**
     * Closes and drops the streams and socket but leaves connected and localPort unchanged.
     * isConnected still returns false afterwards because socket is null, and run treats a null
     * socket as a reason to reconnect.
     */
    void closeStreams() {
        try {
            // try to close streams
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable t) {
                }
            }

            input = null;
            output = null;
            socket = null;
            socketFactory = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Sends one text request and collects the text reply. If there is no usable connection, it
     * first opens a fresh TLS socket and connects it to proxyAddr:proxyPort. It returns the whole
     * reply as text, or an empty string after any failure, which also reports a connection problem
     * to the core.
     */
    String exchange(String proxyAddr, int proxyPort, String reqst, int timeoutmsec) {
        String ret = "";
        try {
            byte bsend[] = PhoneCore.toBytes(reqst);

            boolean closeaftersend = false;
            try {
                if (context.logLevel > 3) {
                    context.log(4, "EVENT, tls tls req " + PhoneCore.intToStr(reqst.length()) + " bytes");
                }
                byte brecv[] = new byte[9000];
                int len = 0;

                if (socket == null || input == null || output == null || socket.isConnected() == false) {

                    // Ports 0 to 6 become 5061; this affects only the socket.connect target below,
                    // not initSocket.
                    if (proxyPort < 7) {
                        proxyPort = 5061;
                    }

                    // initSocket ignores proxyAddr here and uses serverAddr and serverPort. The
                    // socket comes back unconnected unless domain validation (tlsVerify 4 or more)
                    // made it connect there already, in which case the connect below is skipped.
                    connectVia(Proxy.NO_PROXY);

                    try {
                        // Limits the connect phase to timeoutmsec. Below it is replaced by 60000
                        // ms once the streams exist, so the reply loop relies on its own
                        // elapsed-time check.
                        socket.setSoTimeout(timeoutmsec);
                    } catch (Throwable tt) {
                    }

                    if (context.logLevel >= 5) {
                        context.log(5, "EVENT,tls connecting to " + context.addrPort(proxyAddr, proxyPort) + " " + sni
                                + " (allowmultiple: " + PhoneCore.intToStr(context.allowMultiple) + ")");
                    }

                    if (socket.isConnected() == false) {
                        // Performs the TCP connect on a socket from createSocket(); the TLS
                        // handshake then starts on the first read or write of its streams.
                        socket.connect(new InetSocketAddress(proxyAddr, proxyPort), timeoutmsec);
                    }
                    input = socket.getInputStream();
                    output = socket.getOutputStream();

                    if (context.logLevel >= 5) {
                        context.log(5, "EVENT,tls connected");
                    }

                    // integer 0 to 255
                    if (context.transport >= 3) {
                        {
                            // Traffic class 16 for transport 3 and above, skipped when
                            // randomTrafficClass is on and context.randomInt(0, 100) gives 15 or
                            // less. Otherwise trafficClass 1 maps to 4, and larger values are used
                            // as they are.
                            if (!context.randomTrafficClass || context.randomInt(0, 100) > 15) {
                                socket.setTrafficClass(16);
                            }
                        }
                    } else if (context.trafficClass == 1) {
                        socket.setTrafficClass(4);
                    } else if (context.trafficClass > 1) {
                        socket.setTrafficClass(context.trafficClass);
                    }

                    // Preferences are connection time, latency and bandwidth, so this ranks low
                    // latency first.
                    socket.setPerformancePreferences(1, 5, 1);

                    if (context.tcpNoDelay != 0) {
                        socket.setTcpNoDelay(true);
                    }
                    socket.setSoTimeout(60000);

                    // Both buffer sizes are set only when the receive size from socketBufferSize
                    // is positive.
                    if (context.socketBufferSize(false, 1, 1) > 0) {
                        socket.setReceiveBufferSize(context.socketBufferSize(false, 1, 1));
                        socket.setSendBufferSize(context.socketBufferSize(true, 1, 1));
                    }

                }

                // Reached when a socket existed but its streams were never opened; the socket is
                // closed and the empty result reports failure.
                if (input == null || output == null) {
                    context.log(4, "WARNING, tls tls no input/output");
                    context.onConnectionProblem();
                    closeStreams();
                    return "";
                }

                output.write(bsend, 0, bsend.length);
                sentData = true;

                if (addressType == 0) {
                    addressType = context.addressType(proxyAddr, addressType);
                }

                long start = PhoneCore.now();
                // Each pass sleeps 100 ms, so 100 passes take at least ten seconds. The
                // elapsed-time check against timeoutmsec and the available() test usually end the
                // loop earlier.
                for (int cc = 0; cc < 100; cc++) {
                    if (stopped) {
                        break;
                    }

                    // Leaves three bytes spare so the terminating zero written at brecv[len] stays
                    // inside the array.
                    len = input.read(brecv, 0, brecv.length - 3);

                    if (len == -1) {
                        context.log(4, "EVENT, tls tcp read eof j");
                        break;
                    }

                    if (len <= 0) {
                        // connection lost
                        if (ret.length() < 1) {
                            context.log(4, "EVENT, tls tls read eof");
                        }
                        break;
                    }
                    brecv[len] = 0;
                    context.lastReceiveTime = PhoneCore.now();
                    context.networkUnreachable = 0;
                    ret = ret + PhoneCore.bytesToText(brecv, 0, len);

                    // After a chunk shows Connection: close past position 0, one more read is
                    // taken, the loop ends, and the socket is closed after the loop.
                    if (closeaftersend) {
                        context.log(4, "EVENT, tls tls close request2");
                        break;
                    } else if (ret.indexOf("Connection: close") > 0) {
                        closeaftersend = true;
                    }
                    PhoneCore.sleepMillis(100);
                    // If nothing more is waiting 100 ms after a read, the reply is taken as
                    // complete.
                    if (input.available() < 1) {
                        context.log(4, "EVENT, tls tls close request1");
                        break;
                    }

                    if ((PhoneCore.now() - start) > timeoutmsec) {
                        if (ret.length() < 1) {
                            context.log(4, "EVENT, tls tls read timeout");
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                context.logException(4, "TTLSTLSRequest1", t);
            }

            // An empty result, whether from an exception, end of stream or timeout, is reported as
            // a connection problem.
            if (ret.length() < 1) {
                context.onConnectionProblem();
            }
            if (closeaftersend) {
                closeStreams();
            }

            if (context.logLevel > 3) {
                if (ret.length() < 1) {
                    context.log(4, "EVENT, tls tls nothing received");
                } else {
                    context.log(4, "EVENT, tls tls rec " + PhoneCore.intToStr(ret.length()) + " bytes\r\n" + ret);
                }
            }

        } catch (Throwable t) {
            context.logException(3, "TLSTLSRequest2", t);
        }
        return ret;
    }

    /**
     * Opens an HTTP CONNECT tunnel to serverAddr at context.forcedPort through the peer the socket
     * is already connected to, sending any stored context.proxyAuthHeader. A 200 or 202 status in
     * the first six characters counts as success. While the reply carries a Proxy-Authenticate or
     * WWW-Authenticate header, it may ask the UI for credentials and retries up to three times
     * with a Digest or Basic header. Returns true once the tunnel is up; on failure it closes the
     * streams and returns false.
     */
    boolean tryProxyConnect() {

        try {

            int proxyPort = 0;
            String proxyAddr = "";
            String notifypage = "";

            int timeoutmsec = 7000;

            // The CONNECT target uses context.forcedPort, not serverPort.
            String concStr = context.addrPort(serverAddr, context.forcedPort);

            // the proxy, where the socket is connected: a reconnect after a 407 goes there again
            proxyAddr = socket.getInetAddress().getHostAddress();
            proxyPort = socket.getPort();

            // Without a usable peer address or port there is nowhere to send the CONNECT, so it
            // fails before writing anything.
            if (proxyPort < 1 || proxyAddr.length() < 2) {
                context.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }
            int cc;

            String reqst = "";
            String auth = "";

            reqst = reqst + "CONNECT " + concStr + " HTTP/1.0\r\n";

            if (context.proxyAuthHeader.length() > 0) {
                reqst = reqst + context.proxyAuthHeader + "\r\n";
            }

            reqst = reqst + "User-agent: " + "httpswebphone" + "\r\n";
            reqst = reqst + "\r\n";

            boolean authok = false;

            String ss = exchange(proxyAddr, proxyPort, reqst, timeoutmsec);
            // A status only counts when found at index 0 to 5, so the same text later in the body
            // is ignored. Each further search runs only while the previous one failed that test.
            int gpage = ss.indexOf("HTTP/1.0 200");
            if (gpage < 0 || gpage > 5) {
                gpage = ss.indexOf("HTTP/1.1 200");
            }
            if (gpage < 0 || gpage > 5) {
                gpage = ss.indexOf("HTTP/1.0 202");
            }
            if (gpage < 0 || gpage > 5) {
                gpage = ss.indexOf("HTTP/1.1 202");
            }
            if (gpage < 0 || gpage > 5) {
                gpage = ss.indexOf("HTTP/1.0 200");
            }

            if (gpage >= 0 && gpage <= 5) {
                authok = true;
                // A successful CONNECT caps context.proxyBackoff at 10.
                if (context.proxyBackoff > 10) {
                    context.proxyBackoff = 10;
                }
                context.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }

            boolean askforcredentialiterated = false;
            // retry with credentials while the proxy requests authentication
            for (cc = 0; authok == false && cc < 3; cc++) {
                if (stopped) {
                    break;
                }
                // Searches a lowercased copy, so header case does not matter. The match includes
                // the newline before the name, and a match at index 0 is ignored.
                int gpproxyauth = ss.toLowerCase(PhoneCore.locale).indexOf("\nproxy-authenticate:");
                if (gpproxyauth < 1) {
                    gpproxyauth = ss.toLowerCase(PhoneCore.locale).indexOf("\nwww-authenticate:");
                }

                int allowFetchCred = 0;
                if (gpproxyauth >= 1) {
                    context.log(3, "WARNING,tls proxyconnect auth try");
                    // The UI is asked only when the stored user or password is empty, or a
                    // previous retry was refused, and context.canAskCredentials allows it.
                    if (askforcredentialiterated || context.proxyPassword.length() < 1
                            || context.proxyUser.length() < 1) {
                        if (context.canAskCredentials()) {
                            allowFetchCred = 1;
                        }
                    }
                    if (allowFetchCred == 1) {

                        int ii;

                        if (context.proxyBackoff > 18) {
                            context.proxyBackoff = 18;
                        }
                        // asyncneedproxyauthui is shared with the UI: 1 asks for credentials. The
                        // loop polls every 100 ms until it reads 0, 3 or 4, giving up after 2800
                        // polls, about 280 seconds.
                        config.asyncneedproxyauthui = 1;
                        for (ii = 0; ii < 2800; ii++) {
                            PhoneCore.sleepMillis(100);
                            if (config.asyncneedproxyauthui == 0) {
                                context.log(3, "WARNING,tls proxyconnect auth ui err");
                                break;
                            }
                            if (config.asyncneedproxyauthui == 3) {
                                context.log(3, "WARNING,tls proxyconnect auth done");
                                break;
                            }
                            if (config.asyncneedproxyauthui == 4) {
                                context.log(3, "WARNING,tls proxyconnect auth canceled");
                                break;
                            }

                        }
                    }

                    if (context.proxyPassword.length() > 0 && context.proxyUser.length() > 0) {

                        // The challenge runs from the header name to the first carriage return at
                        // least 10 characters after the newline. If no carriage return follows,
                        // substring throws and the outer catch returns false.
                        String authneed = ss.substring(gpproxyauth + 1, ss.indexOf(13, gpproxyauth + 10)).trim();

                        String algres = "";
                        // Digest is used when the challenge mentions it anywhere, ignoring case;
                        // any other challenge gets a Basic header.
                        if (authneed.toLowerCase(PhoneCore.locale).indexOf("digest") >= 0) {
                            algres = context.digestAuthHeader(authneed, "", "CONNECT", context.proxyUser,
                                    context.proxyPassword);
                        } else {
                            algres = context.basicAuthHeader(authneed, context.proxyUser, context.proxyPassword);
                        }

                        if (algres.length() <= 0) {
                            context.log(3, "WARNING,tls proxyconnect auth alg ret null");
                            break;
                        }

                        reqst = "";
                        reqst = reqst + "CONNECT " + concStr + " HTTP/1.0\r\n";

                        reqst = reqst + algres + "\r\n";
                        reqst = reqst + "User-agent: " + "httpswebphone" + "\r\n";
                        reqst = reqst + "\r\n";
                        ss = "";

                        // close old connection
                        closeStreams();

                        // The old connection was closed by closeStreams, so exchange opens a new
                        // one for the retried CONNECT.
                        ss = exchange(proxyAddr, proxyPort, reqst, timeoutmsec);

                        gpage = ss.indexOf("HTTP/1.0 200");
                        if (gpage < 0 || gpage > 5) {
                            gpage = ss.indexOf("HTTP/1.1 200");
                        }
                        if (gpage < 0 || gpage > 5) {
                            gpage = ss.indexOf("HTTP/1.0 202");
                        }
                        if (gpage < 0 || gpage > 5) {
                            gpage = ss.indexOf("HTTP/1.1 202");
                        }
                        if (gpage < 0 || gpage > 5) {
                            gpage = ss.indexOf("HTTP/1.0 200");
                        }

                        if (gpage >= 0 && gpage <= 5) {
                            // connect capability is ok with auth
                            context.proxyAuthHeader = algres;
                            if (context.proxyBackoff > 10) {
                                context.proxyBackoff = 10;
                            }
                            authok = true;
                            context.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                            break;
                        } else {
                            context.log(3, "WARNING,tls proxyconnect auth failed " + PhoneCore.intToStr(cc));
                            // Marks that the stored credentials were refused, so the next pass may
                            // ask the UI again.
                            askforcredentialiterated = true;
                        }
                    } else {
                        context.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }
                } else {
                    context.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                    break;
                }
            }

            // a wrong proxy password is told at log level 1, and fails the request whose send needed it (407)
            context.proxyAuthFailed = !authok && askforcredentialiterated;
            // On failure the socket is closed; connectLoop then marks the address failed and moves
            // to the next attempt.
            if (authok == false) {
                closeStreams();
                context.log(3, "WARNING,tls proxyconnect connect not connected");
                if (context.proxyAuthFailed)
                    context.log(1, "ERROR,tls proxy " + context.addrPort(proxyAddr, proxyPort) + " refused the credentials of " + context.proxyUser);
                return false;
            }

            context.log(3, "EVENT,tls proxyconnect connect succeed");
            return true;
        } catch (Throwable t) {
            context.logException(3, "TCPProxyConnectDetect", t);
            closeStreams();
        }

        return false;

    }

    /**
     * initSocket treats null and Proxy.NO_PROXY alike, so connectDefault and
     * connectVia(Proxy.NO_PROXY) build identical sockets. connectLoop tells them apart only by the
     * proxyMode it records.
     */
    boolean connectDefault() {
        return initSocket(null, "", 0);
    }

    /**
     * With a real Proxy, initSocket first connects a plain socket through it and then layers TLS
     * on top.
     */
    boolean connectVia(Proxy proxy) {
        return initSocket(proxy, "", 0);
    }

    /**
     * initSocket falls back to serverAddr and serverPort when the address is empty or the port is
     * below 1.
     */
    boolean connectTo(String ipOrAddr, int port) {
        return initSocket(null, ipOrAddr, port);
    }

    /**
     * Builds a new SSLSocket for ipOrAddr:port, or serverAddr:serverPort when either is missing.
     * The factory comes from the first source that works: context.trustContext, a context with the
     * platform trust managers and any client key, a context with null trust managers, then the
     * default factory. With a real proxy or tlsVerify of 4 or more, the socket is connected and
     * handshaken before returning; otherwise it is left unconnected. Returns false on any
     * exception or on failure to set domain validation.
     */
    boolean initSocket(Proxy proxy, String ipOrAddr, int port) {

        // Records the last step reached; it is read only by the log messages in the catch blocks.
        int oop = 0;
        try {

            oop = 1;
            // The previous socket is closed first, so each call starts from a fresh socket.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ty) {
                }
            }

            socket = null;

            socketFactory = null;

            oop = 2;
            // Strips brackets from an IPv6 literal, so [2001:db8::1] becomes 2001:db8::1.
            if (ipOrAddr != null && ipOrAddr.length() > 1 && ipOrAddr.charAt(0) == '[') {
                ipOrAddr = context.between(ipOrAddr, "[", "]");
            }

            // A missing address or a port below 1 replaces both with the stored server values.
            if (ipOrAddr.length() < 1 || port < 1) {
                oop = 3;
                ipOrAddr = serverAddr;
                port = serverPort;
            }

            if (context.logLevel >= 5) {
                context.log(5, "EVENT, TLS connect to " + context.addrPort(ipOrAddr, port) + " " + sni);
            }

            oop = 5;
            KeyManager kms[] = null;

            // The client certificate file is loaded into a keystore of context.keystoreType, which
            // defaults to the platform type or pkcs12. If loading fails it is logged and the
            // connection goes on without client keys.
            if (context.clientCertFile.length() > 0) {
                oop = 410;
                try {

                    // try to load input client cert for handshake

                    oop = 411;
                    if (context.keystoreType.length() < 1) {
                        oop = 4111;
                        context.keystoreType = KeyStore.getDefaultType();
                        if (context.keystoreType.length() < 1) {
                            context.keystoreType = "pkcs12";
                        }
                    }

                    oop = 4112;
                    KeyStore ks = KeyStore.getInstance(context.keystoreType);

                    oop = 412;
                    ks.load(new FileInputStream(context.clientCertFile), context.keystorePassword.toCharArray());

                    oop = 413;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                    oop = 414;
                    kmf.init(ks, context.keystorePassword.toCharArray());

                    oop = 415;
                    kms = kmf.getKeyManagers();

                } catch (Throwable ttssl) {
                    context.logException(5,
                            "Cannot load specified TLS client certificate (" + PhoneCore.intToStr(oop) + ")", ttssl);
                    socketFactory = null;
                }

            }

            oop = 416;
            // A prepared trust context is used first; trusted certificates are reloaded before it
            // when tlsVerify is below 2.
            if (context.trustContext != null) {

                try {
                    if (context.tlsVerify < 2) {
                        context.loadTrustedCerts();
                    }

                    oop = 417;
                    socketFactory = context.trustContext.getSocketFactory();

                } catch (Throwable o) {
                    context.logException(5, "SSLInstallTrustedCert0", o);
                    socketFactory = null;
                }
            }

            oop = 418;
            // connection over default network
            if (socketFactory == null && context.tlsVerify < 3) {

                oop = 419;

                SSLContext ctx = null;
                TrustManager[] trustManagers = null;

                try {

                    context.loadTrustedCerts();

                    try {

                        // validates the server certificate against the platform's default trust store
                        TrustManagerFactory tmf = TrustManagerFactory
                                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init((KeyStore) null);
                        trustManagers = tmf.getTrustManagers();

                    } catch (Throwable allcert) {
                        context.logException(5, "GettrustAllCerts", allcert);
                    }

                    oop = 420;

                    // When preferredProtocol and context.tlsProtocol are both empty, protocol
                    // keeps its previous value, so a toggle made by connectLoop reaches SSLContext
                    // here; it becomes TLS only if it was empty.
                    try {
                        // If the user hasn't expressly set the protocol to use,
                        // default to TLS.
                        if (preferredProtocol.length() > 0) {
                            protocol = preferredProtocol;
                        } else if (context.tlsProtocol.length() > 0) {
                            protocol = context.tlsProtocol;
                        } else if (protocol.length() < 1) {
                            protocol = "TLS";
                        }
                        // Create an SSLContext that uses our TrustManager
                        ctx = SSLContext.getInstance(protocol);
                        ctx.init(kms, trustManagers, new SecureRandom());
                        socketFactory = ctx.getSocketFactory();

                    } catch (Throwable alla) {
                        context.logException(5, "SSLInstallTrustedCert1", alla);
                        socketFactory = null;
                    }

                    // After a failure the other of TLS and TLSv1.2 is tried once: TLSv1.2 becomes
                    // TLS, and any other name becomes TLSv1.2. The new name stays in protocol for
                    // later calls.
                    if (socketFactory == null && (context.tlsVerify < 3 || context.tlsProtocol.length() < 1)) {
                        try {

                            if (protocol.equalsIgnoreCase("TLSv1.2")) {
                                protocol = "TLS";
                            } else {
                                protocol = "TLSv1.2";
                            }

                            // Create an SSLContext that uses our TrustManager
                            ctx = SSLContext.getInstance(protocol);
                            ctx.init(kms, trustManagers, null);
                            socketFactory = ctx.getSocketFactory();

                        } catch (Throwable alla) {
                            context.logException(5, "SSLInstallTrustedCert1b", alla);
                            socketFactory = null;
                        }
                    }

                } catch (Throwable mmali) {
                    context.logException(5, "SSLInstallTrustedCert2", mmali);
                }

            }

            oop = 10;

            // These fallbacks pass null trust managers, so SSLContext.init installs the default
            // ones; they run only when context.tlsProtocol is set and tlsVerify is below 3.
            if (socketFactory == null) {

                if (context.tlsProtocol.length() > 0 && context.tlsVerify < 3) {
                    try {
                        // If the user hasn't expressly set the protocol to use,
                        // default to TLS.
                        if (preferredProtocol.length() > 0) {
                            protocol = preferredProtocol;
                        } else if (context.tlsProtocol.length() > 0) {
                            protocol = context.tlsProtocol;
                        } else if (protocol.length() < 1) {
                            protocol = "TLS";
                        }
                        SSLContext ctx = SSLContext.getInstance(protocol);
                        ctx.init(kms, null, new SecureRandom());
                        socketFactory = ctx.getSocketFactory();
                    } catch (Throwable alla) {
                        socketFactory = null;
                        context.logException(5, "SSLInstallTrustedCert2x1", alla);
                    }

                    if (socketFactory == null) {
                        try {
                            if (protocol.equalsIgnoreCase("TLSv1.2")) {
                                protocol = "TLS";
                            } else {
                                protocol = "TLSv1.2";
                            }
                            SSLContext ctx = SSLContext.getInstance(protocol);
                            ctx.init(kms, null, null);
                            socketFactory = ctx.getSocketFactory();
                        } catch (Throwable alla) {
                            socketFactory = null;
                            context.logException(5, "SSLInstallTrustedCert2x2", alla);
                        }
                    }

                    // If client keys were loaded, a last try drops them and uses a plain TLS
                    // context.
                    if (socketFactory == null && kms != null && context.tlsVerify < 3) {
                        try {
                            SSLContext ctx = SSLContext.getInstance("TLS");
                            ctx.init(null, null, null);

                            socketFactory = ctx.getSocketFactory();
                        } catch (Throwable alla) {
                            socketFactory = null;
                            context.logException(5, "SSLInstallTrustedCert2x3", alla);
                        }
                    }

                }

                // Ensures createSocket below always has a factory.
                if (socketFactory == null) {
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }

            }

            oop = 11;
            Socket socket0 = null;
            // A real proxy or domain validation needs a connected plain socket first.
            // createSocket(socket, host, port, true) layers TLS over it and uses host as the peer
            // name for SNI and certificate checks.
            if (context.tlsVerify >= 4 || (proxy != null && proxy != Proxy.NO_PROXY)) {
                oop = 1112;
                String hostname = ipOrAddr;
                int hostport = port;

                if (proxy != null && proxy != Proxy.NO_PROXY) {

                    context.log(5, "EVENT, TLS using proxy for " + context.addrPort(ipOrAddr, port));

                    oop = 1113;
                    socket0 = new Socket(proxy);

                    oop = 1114;

                    InetSocketAddress addr = (InetSocketAddress) proxy.address();

                    oop = 1115;

                    if (addr != null) {
                        oop = 1116;

                        if (hostport < 1 || hostname.length() < 1) {
                            hostname = ipOrAddr;
                            hostport = port;
                        }
                    }

                } else {

                    context.log(5, "EVENT, TLS using domain validation for " + context.addrPort(ipOrAddr, port) + " ("
                            + sni + ")");
                    socket0 = new Socket();
                    if (context.isIpAddress(hostname)) {
                        String originalHostname = hostname;
                        if (sni.length() > 0) {
                            hostname = sni;
                        }
                        if (context.isIpAddress(hostname) && !context.isTrustedHost(hostname)) {
                            hostname = context.domainForPort(443);
                            if (context.isIpAddress(hostname)) {
                                hostname = originalHostname;
                            }
                        }
                    }

                }

                // The plain connect timeout is context.randomInt(6000, 25000) ms. It always
                // targets ipOrAddr:port, and with a proxy the Socket(proxy) routes that connect
                // through it.
                socket0.connect(new InetSocketAddress(ipOrAddr, port), context.randomInt(6000, 25000));
                // autoClose true makes closing the SSLSocket also close socket0.
                socket = (SSLSocket) socketFactory.createSocket(socket0, hostname, hostport, true);

            } else {
                oop = 1111;
                // Left unconnected; callers connect it, and the handshake starts on first use of
                // its streams.
                socket = (SSLSocket) socketFactory.createSocket();
            }

            // Sets HTTPS endpoint identification through reflection, so the handshake fails unless
            // the peer certificate matches hostname. If this cannot be set, the socket is closed
            // and false returned instead of connecting without the check.
            if (context.tlsVerify >= 4) {
                try {
                    context.log(5, "EVENT, domain validation init");

                    oop = 3410;

                    Class sslParamsClass = Class.forName("javax.net.ssl.SSLParameters");

                    oop = 3411;
                    Object sslParams = sslParamsClass.newInstance();

                    oop = 3412;
                    Class[] cc = { new String().getClass() };

                    oop = 3413;
                    Method setEndpointIdentificationAlgorithm = sslParamsClass
                            .getDeclaredMethod("setEndpointIdentificationAlgorithm", cc);

                    oop = 3414;
                    Object[] ccc = { "HTTPS" };

                    oop = 3415;
                    setEndpointIdentificationAlgorithm.invoke(sslParams, ccc);

                    oop = 3416;
                    Class sslSocketClass = Class.forName("javax.net.ssl.SSLSocket");

                    oop = 3417;
                    Class[] cc2 = { sslParamsClass };

                    oop = 3418;
                    Method setSSLParameters = sslSocketClass.getDeclaredMethod("setSSLParameters", cc2);

                    oop = 3419;
                    Object[] ccc2 = { sslParams };

                    oop = 3420;
                    setSSLParameters.invoke(socket, ccc2);

                    oop = 3421;
                    context.log(5, "EVENT, domain validation successfully set");

                } catch (Throwable kk) {
                    oop = 3427;
                    context.logException(3, "tlssetdomainverify (" + PhoneCore.intToStr(oop) + ")", kk);
                    oop = 3428;
                    try {
                        socket.close();
                    } catch (Throwable ii) {
                    }

                    try {
                        if (socket0 != null) {
                            socket0.close();
                        }

                        return false;

                    } catch (Throwable iii) {
                    }

                    return false;
                }
            }

            try {
                oop = 51141;

                // Client-side settings. An error here is logged and the socket is still returned.
                socket.setUseClientMode(true);

                oop = 51142;

                socket.setNeedClientAuth(false);

                oop = 51143;

                socket.setWantClientAuth(false);

                oop = 51144;
                socket.setEnableSessionCreation(true);

                oop = 51145;
                if (context.transport >= 3) {
                    oop = 51146;
                    if (!context.randomTrafficClass || context.randomInt(0, 100) > 15) {
                        socket.setTrafficClass(16);
                    }
                } else if (context.trafficClass == 1) {
                    socket.setTrafficClass(4);
                } else if (context.trafficClass > 1) {
                    socket.setTrafficClass(context.trafficClass);
                }

                oop = 51147;
                socket.setPerformancePreferences(1, 5, 1);

                oop = 51148;
                if (context.tcpNoDelay != 0) {
                    oop = 51149;
                    socket.setTcpNoDelay(true);
                }

                oop = 51150;
                // Reads wait up to 60 seconds; run counts each SocketTimeoutException and
                // reconnects after more than five in a row.
                socket.setSoTimeout(60000);

                oop = 51151;

                if (context.socketBufferSize(false, 1, 1) > 0) {
                    socket.setReceiveBufferSize(context.socketBufferSize(false, 1, 1));
                    socket.setSendBufferSize(context.socketBufferSize(true, 1, 1));
                }

                oop = 51153;
            } catch (Throwable kk) {
                context.logException(3, "tlssetparams (" + PhoneCore.intToStr(oop) + ")", kk);
            }
            {
                oop = 51190;

                // Only a socket already connected here, by the proxy or domain-validation path, is
                // handshaken now, so certificate errors surface inside initSocket.
                if (socket.isConnected()) {
                    oop = 51191;
                    socket.startHandshake();
                    oop = 51192;

                }
            }

            oop = 12;

            addressType = context.addressType(ipOrAddr, addressType);

            return true;

        } catch (Throwable t) {
            context.logException(3, "InitTLSSocket (" + PhoneCore.intToStr(oop) + ")", t);

            return false;
        }
    }

    /**
     * Connects with whatever sni an earlier connectWithSni call left.
     */
    public int connectWithTimeout(String ipOrAddr, int aport, int timeoutmsec) {
        return connectLoop(ipOrAddr, aport, timeoutmsec, 0);
    }

    /**
     * The server name stays in sni, so later connects, including run's reconnects, use it too.
     */
    public int connectWithSni(String ipOrAddr, int aport, int timeoutmsec, String servername) {
        sni = servername;
        return connectLoop(ipOrAddr, aport, timeoutmsec, 0);
    }

    /**
     * Disconnects, resolves the target (arguments, then serverAddr/serverPort, then
     * lastAddr/lastPort), stores it as the server and makes up to 30 attempts. Each attempt closes
     * the previous socket, picks a route from connectMode or from a schedule keyed on retryNo,
     * connects, checks the session when tlsVerify exceeds 1, and opens a CONNECT tunnel in
     * transport 5. Returns the local port on success. Returns -1 when every attempt fails, when
     * stopped, or at once on a domain-validation or session failure.
     */
    public int connectLoop(String ipOrAddr, int aport, int timeoutmsec, int proxy) {
        // Starts from a closed state, so connected stays false until an attempt succeeds.
        disconnect();
        int cc = 0;
        int startcc = 0;
        int oop = 0;
        cc = 100;

        // In transports 4 and 5 a configured forcedPort replaces the requested port.
        if (context.forcedPort > 0 && (context.transport == 4 || context.transport == 5)) {
            aport = context.forcedPort;
        }

        // Recorded only if unset; relayPacket and parseFrame set it to 1 once data reaches the
        // owner.
        if (context.connectStartTime == 0L) {
            context.connectStartTime = PhoneCore.now();
        }

        int port = aport;

        {
            startcc = 0;
            if (ipOrAddr != null && ipOrAddr.length() > 1 && ipOrAddr.charAt(0) == '[') {
                ipOrAddr = context.between(ipOrAddr, "[", "]");
            }

        }

        if (port < 1) {
            port = serverPort;
        }

        if (ipOrAddr.length() < 1) {
            ipOrAddr = serverAddr;
        }

        if (port < 1) {
            port = lastPort;
        }

        if (ipOrAddr.length() < 1) {
            ipOrAddr = lastAddr;
        }

        serverAddr = ipOrAddr;
        serverPort = port;

        if (!sentData && connected == true) {
            // try to replace ip address with dns ip address
            String ip2 = context.alternateAddress(ipOrAddr);
            if (ip2.length() > 0) {
                context.log(3, "EVENT,change connect ip from " + ipOrAddr + " to " + ip2);
                ipOrAddr = ip2;
            }
        }

        if (lastPort < 9) {
            lastAddr = ipOrAddr;
            lastPort = port;
        }
        attempt = startcc;
        targetPort = 0;

        int retryNo = 0;

        // A new connection starts without keys, so the first send and the first incoming key
        // packet set them again.
        xorKey = 0;
        recvKey = 0;
        firstPacket = true;

        reconnectReason = 0;

        // origIpOrAddr and origPort are where attempts actually connect. In transport 5 they are
        // the default proxy host and port, taken from serverAddr only when those are missing.
        String origIpOrAddr = serverAddr;
        int origPort = serverPort;

        cc = 101;

        if (context.transport == 5) {
            cc = 102;
            origIpOrAddr = context.hostPart(context.defaultProxyHost, serverAddr);
            origPort = context.portPart(context.defaultProxyPort, serverAddr);
            if (origPort < 1 || origIpOrAddr.length() < 1) {
                origIpOrAddr = serverAddr;
                origPort = serverPort;
            }
        }

        cc = 103;
        int initmode = 0;

        // step runs 0, 2, ... 58, giving 30 passes; retryNo counts them from 1.
        for (int step = startcc; step < startcc + 60; step += 2) {

            try {
                cc = 104;
                retryNo++;
                if (stopped) {
                    break;
                }

                // Before any traffic has flowed, every even retry from 2 on may replace the target
                // with an alternate address.
                if (sentData == false && retryNo > 1 && (retryNo % 2) == 0) {
                    String ip2 = context.alternateAddress(origIpOrAddr);
                    if (ip2.length() > 0) {
                        origIpOrAddr = ip2;
                    }
                }

                // without a preferred protocol, alternate between TLS and TLSv1.2 on every third retry
                if (preferredProtocol.length() < 1) {
                    // Starting from TLS, retries 3, 6 and 9 give TLSv1.2, TLS and TLSv1.2. The
                    // value takes effect in initSocket only while preferredProtocol and
                    // context.tlsProtocol are empty.
                    if (retryNo > 1 && ((retryNo % 3) == 0)) {
                        if (context.tlsVerify < 3 || context.tlsProtocol.length() < 1) {

                            if (protocol.equalsIgnoreCase("TLSv1.2")) {
                                protocol = "TLS";
                            } else {
                                protocol = "TLSv1.2";
                            }

                        }
                    }

                }

                // From the third retry on, transport 5 is switched to 4 for the whole core and
                // attempts go straight to the server without a tunnel.
                if (context.transport == 5) {
                    if (retryNo == 3) {
                        cc = 105;
                        context.log(3, "EVENT,tls proxy switch to direct tls");
                        context.transport = 4;
                        origIpOrAddr = serverAddr;
                        origPort = serverPort;
                    }
                }

                cc = 106;

                // close in every retry
                closeStreams();

                // Ports 0 to 6 are replaced by 5061.
                if (origPort < 7) {
                    if (context.logLevel >= 5) {
                        context.log(5, "EVENT,auto set tls port to 5061");
                    }
                    origPort = 5061;
                }

                if (context.logLevel >= 5) {
                    context.log(3, "EVENT,tls connecting to " + context.addrPort(origIpOrAddr, origPort) + " " + sni
                            + " from " + PhoneCore.intToStr(startcc) + " (retry: " + PhoneCore.intToStr(retryNo)
                            + ", allowmultiple: " + PhoneCore.intToStr(context.allowMultiple) + ")");
                }

                cc = 107;

                // reset proxy mode
                proxyMode = -1;

                boolean initOk = false;

                // A route that once succeeded is reused on every retry instead of the schedule
                // below.
                if (connectMode == 0) {
                    initmode = 51;
                    initOk = connectVia(Proxy.NO_PROXY);
                } else if (connectMode == 1) {
                    initmode = 52;
                    initOk = connectDefault();
                } else if (connectMode == 2) {
                    initmode = 53;
                    initOk = connectTo(origIpOrAddr, origPort);
                }

                else if (context.transport == 5 && ((retryNo % 2) == 0)) {
                    // In transport 5, even retries use connectVia(NO_PROXY); odd ones fall through
                    // to the schedules below.
                    initmode = 1;
                    initOk = connectVia(Proxy.NO_PROXY);
                    proxyMode = 0;
                } else if (startcc > 0) {
                    if (context.skipDirectFirst == false && retryNo < 2) {
                        initmode = 2;
                        initOk = connectVia(Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if (retryNo == 3) {
                        initmode = 3;
                        initOk = connectVia(Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if ((retryNo >= 5 && retryNo <= 10) || retryNo >= 13) {
                        if (retryNo > 13 && retryNo < 16) {
                            initmode = 5;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else if (retryNo > 30 && retryNo % 7 == 0) {
                            initmode = 27;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else {
                            if (retryNo > 20 && retryNo % 5 == 0) {
                                initmode = 25;
                                initOk = connectVia(Proxy.NO_PROXY);
                                proxyMode = 0;
                            } else if (retryNo > 20 && retryNo % 4 == 0) {
                                initmode = 26;
                                initOk = connectDefault();
                                proxyMode = 1;
                            } else {

                                initmode = 6;
                                initOk = connectDefault();
                                proxyMode = 1;
                            }
                        }
                    } else {
                        initmode = 4;
                        initOk = connectTo(origIpOrAddr, origPort);
                        proxyMode = 2;
                    }

                } else if (context.useProxy || context.proxyHost.length() > 0 || context.proxy != null) {
                    // With a proxy configured, retry 1 uses context.proxy if set, otherwise
                    // connectDefault. When neither is set, initmode 9 makes no socket and the
                    // attempt passes without result. Then retries 2 and 4 use connectDefault, 3
                    // goes direct, 5 to 10 and 13 to 20 use connectTo, and 11 to 12 use
                    // connectDefault. Beyond 20, multiples of 4 use connectDefault and multiples
                    // of 5 go direct, except 30, which uses connectTo.
                    if (retryNo < 2) {

                        if (context.proxy != null) {
                            initmode = 7;
                            initOk = connectVia(context.proxy);
                        } else if (context.proxyHost.length() > 0) {
                            initmode = 8;
                            initOk = connectDefault();
                            proxyMode = 1;
                        } else {
                            initmode = 9;
                        }

                    } else if (retryNo == 3) {
                        initmode = 10;
                        initOk = connectVia(Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if ((retryNo >= 5 && retryNo <= 10) || retryNo >= 13) {
                        if (retryNo > 13 && retryNo < 16) {
                            initmode = 12;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else if (retryNo > 25 && retryNo % 5 == 0) {
                            initmode = 30;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else {
                            if (retryNo > 20 && retryNo % 5 == 0) {
                                initmode = 23;
                                initOk = connectVia(Proxy.NO_PROXY);
                                proxyMode = 0;
                            } else if (retryNo > 20 && retryNo % 4 == 0) {
                                initmode = 24;
                                initOk = connectDefault();
                                proxyMode = 1;
                            } else {
                                initmode = 13;
                                initOk = connectTo(origIpOrAddr, origPort);
                                proxyMode = 2;
                            }
                        }
                    } else {
                        initmode = 11;
                        initOk = connectDefault();
                        proxyMode = 1;
                    }

                } else {

                    // Without a proxy, retry 1 goes direct unless skipDirectFirst is set, and
                    // retry 3 always does. Retries 2, 4, 11 and 12 use connectDefault, and 5 to 10
                    // and 13 to 20 use connectTo. Beyond 20, multiples of 5 go direct, other
                    // multiples of 3 use connectDefault, and the rest use connectTo.
                    if (context.skipDirectFirst == false && retryNo < 2) {
                        initmode = 14;
                        initOk = connectVia(Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if (retryNo == 3) {
                        initmode = 15;
                        initOk = connectVia(Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if ((retryNo >= 5 && retryNo <= 10) || retryNo >= 13) {
                        if (retryNo > 14 && retryNo < 17) {
                            initmode = 17;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else if (retryNo > 30 && retryNo % 7 == 0) {
                            initmode = 41;
                            initOk = connectTo(origIpOrAddr, origPort);
                            proxyMode = 2;
                        } else {
                            if (retryNo > 20 && retryNo % 5 == 0) {
                                initmode = 21;
                                initOk = connectVia(Proxy.NO_PROXY);
                                proxyMode = 0;
                            } else if (retryNo > 20 && retryNo % 3 == 0) {
                                initmode = 20;
                                initOk = connectDefault();
                                proxyMode = 1;
                            } else {
                                initmode = 18;
                                initOk = connectTo(origIpOrAddr, origPort);
                                proxyMode = 2;
                            }
                        }
                    } else {
                        initmode = 16;
                        initOk = connectDefault();
                        proxyMode = 1;
                    }
                }

                cc = 108;
                // socket is null when initSocket failed before creating one or no route was tried;
                // the attempt then passes without logging.
                if (socket != null) {
                    // With domain validation, a failed init ends the whole loop with -1 and marks
                    // the address failed instead of retrying.
                    if (initOk == false && context.tlsVerify >= 4) {
                        context.log(1, "ERROR,tls failed to init with domain validation to "
                                + context.addrPort(origIpOrAddr, origPort) + " (" + PhoneCore.intToStr(connectMode) + " "
                                + PhoneCore.intToStr(initmode) + ")");

                        localPort = -1;
                        context.markAddressFailed(origIpOrAddr);
                        return -1;

                    }

                    // connection
                    if (socket.isConnected()) {
                        // A connected socket whose init reported failure is only logged; the
                        // attempt continues with it.
                        if (initOk == false) {
                            context.log(4, "EVENT,tls socket connected with noinit to "
                                    + context.addrPort(origIpOrAddr, origPort) + " (" + PhoneCore.intToStr(connectMode)
                                    + ")");
                        }
                    } else {
                        if (context.tlsVerify >= 4) {
                            context.log(1, "ERROR,tls failed to connect with domain validation to "
                                    + context.addrPort(origIpOrAddr, origPort) + " (" + PhoneCore.intToStr(connectMode)
                                    + " " + PhoneCore.intToStr(initmode) + ")");

                            localPort = -1;
                            context.markAddressFailed(origIpOrAddr);
                            return -1;
                        }

                        // 12 seconds normally, 4.5 seconds on a limited network to an address
                        // outside the LAN.
                        int connectTimeout = 12000;

                        cc = 109;
                        if (context.isLimitedNetwork()
                                && !context.isLanAddress(context.addrPort(origIpOrAddr, origPort))) {
                            connectTimeout = 4500;
                        }

                        context.log(4, "EVENT,tls socket connecting to " + context.addrPort(origIpOrAddr, origPort)
                                + " " + PhoneCore.boolToStr(initOk) + " " + PhoneCore.intToStr(connectTimeout) + "...");

                        // connect throws on timeout or refusal; the catch below then marks the
                        // address failed and may sleep before the next attempt.
                        socket.connect(new InetSocketAddress(origIpOrAddr, origPort), connectTimeout);

                        cc = 110;

                        if (!socket.isConnected()) {
                            context.log(5, "WARNING,tls failed to connect to "
                                    + context.addrPort(origIpOrAddr, origPort) + " (" + PhoneCore.intToStr(connectMode)
                                    + " " + PhoneCore.intToStr(initmode) + ")");
                            context.onConnectionProblem();

                            continue;
                        }
                    }

                    cc = 104520;

                    context.log(4, "EVENT,tls socket connected to " + context.addrPort(origIpOrAddr, origPort)
                            + " (proxy: " + PhoneCore.intToStr(initmode) + " " + PhoneCore.intToStr(connectMode) + " "
                            + PhoneCore.intToStr(proxyMode) + " " + PhoneCore.intToStr(context.transport) + ")");

                    // getSession runs the handshake if it has not happened yet and returns an
                    // invalid session if the handshake fails. Because tlsVerify is at least 2
                    // inside this block, an invalid session ends the loop with -1.
                    if (context.tlsVerify > 1) {

                        cc = 104521;
                        SSLSession session = socket.getSession();
                        cc = 104522;
                        if (!session.isValid()) {
                            if (context.tlsVerify >= 2) {
                                context.log(2, "ERROR,TLS session securing failed");
                                cc = 104523;

                                localPort = -1;
                                socket.close();
                                context.markAddressFailed(origIpOrAddr);
                                return -1;

                            } else {
                                context.log(4, "WARNING,TLS session securing failed");
                            }
                        }

                        else {
                            context.log(4, "EVENT,tls session is secured");
                        }
                    }

                    // Set up the streams
                    cc = 111;
                    input = socket.getInputStream();

                    cc = 1111;
                    output = socket.getOutputStream();

                    cc = 112;

                    // CONNECT request through the HTTP proxy
                    if (context.transport == 5) {

                        cc = 113;

                        // tryProxyConnect sends the CONNECT over the streams just opened. A retry
                        // with credentials replaces the socket and streams, so socket is checked
                        // again after it.
                        if (tryProxyConnect() == false) {
                            context.markAddressFailed(origIpOrAddr);
                            continue;
                        }

                        if (socket == null) {
                            context.markAddressFailed(origIpOrAddr);
                            continue;
                        }
                    }

                    if (input == null || output == null) {
                        context.markAddressFailed(origIpOrAddr);
                        continue;
                    }

                    cc = 114;

                    // A local port below 1 is replaced by 8888, so isConnected and sendBytes still
                    // see a positive value.
                    localPort = socket.getLocalPort();

                    if (localPort < 1) {
                        localPort = 8888;
                    }

                    addressType = context.addressType(ipOrAddr, addressType);

                    xorKey = 0;
                    recvKey = 0;

                    // The protocol that worked becomes preferred, so later initSocket calls start
                    // with it and connectLoop stops alternating.
                    if (protocol.length() > 0) {
                        preferredProtocol = protocol;
                    }

                    firstPacket = true;

                    connected = true;

                    targetPort = 0;

                    cc = 11435;

                    // Remembers the successful route; initmode 7 leaves proxyMode at -1 and so
                    // does not fix a route.
                    if (proxyMode >= 0) {
                        connectMode = proxyMode;
                    }

                    cc = 11436;

                    // The owner hears of a reconnect only after an earlier attempt threw, when
                    // notification is enabled, the core has run over 6 seconds,
                    // context.canNotifyReconnect agrees, the owner is active and no call is
                    // active.
                    if (reconnecting && owner != null
                            && context.notifyReconnect && (PhoneCore.now() - context.startTime) > 6000) {
                        if (context.canNotifyReconnect() && owner.active == true && context.activeCallCount < 1) {
                            cc = 11437;
                            owner.notifyEvent(5, null, -2, "", "tls reconnect");
                        }
                    }

                    reconnecting = false;

                    cc = 115;

                    if (context.logLevel >= 5) {
                        context.log(5, "EVENT,tls connected and initialized ok");
                    }
                    return localPort;

                }

            } catch (Throwable t) {
                context.logException(3, "tls init (proxy: " + PhoneCore.intToStr(initmode) + " "
                        + PhoneCore.intToStr(connectMode) + " " + PhoneCore.intToStr(proxyMode) + " "
                        + PhoneCore.intToStr(context.transport) + " oop: " + PhoneCore.intToStr(cc) + " rtry: "
                        + PhoneCore.intToStr(retryNo) + ")", t);

                // Any exception in an attempt marks the target address failed and sets
                // reconnecting for the next success.
                context.markAddressFailed(origIpOrAddr);

                reconnecting = true;

                try {
                    // quit, don't sleep
                    cc = 116;
                    if (stopped == true) {
                        break;
                    }

                    // A connection problem is reported on retry 1 and on every fifth retry.
                    if (retryNo < 2 || (retryNo % 5) == 0) {
                        context.onConnectionProblem();
                    }

                    // Back-off before the next attempt: none through retry 7, a sleep of 0 ms and
                    // 1 ns for 8 to 15, then retryNo × 100 ms, for example 2 seconds at retry 20.
                    if (retryNo > 30) {
                        sleep(12 * 1000);
                    } else if (retryNo > 15) {
                        PhoneCore.sleepMillis(retryNo * 100);
                    } else if (retryNo > 7) {
                        sleep(0, 1);
                    }

                } catch (Throwable t2) {
                    context.logException(3, "tls init sleep (" + PhoneCore.intToStr(cc) + ")", t2);
                }
            }

        }

        context.log(1, "ERROR,tls cannot connect to " + context.addrPort(ipOrAddr, port) + " from "
                + PhoneCore.intToStr(startcc));

        // Clears the requested target so run's reconnect test falls back to the other reasons.
        targetPort = 0;

        return -1;
    }

    /**
     * Converts the text with PhoneCore.toBytes when tls is true and PhoneCore.stringToBytes
     * otherwise, then passes it to sendBytes. On success it sets sent; on failure it moves
     * context.sendFailState from 1 to 2.
     */
    public boolean sendString(String ipOrAddr, int port, String buff, Endpoint relep, boolean tls) {
        try {

            boolean off = false;

            if (context.forcedPort > 0 && (context.transport == 4 || context.transport == 5)) {
                port = context.forcedPort;
            }

            byte bbuff[];

            if (tls) {
                bbuff = PhoneCore.toBytes(buff);
            } else {
                bbuff = PhoneCore.stringToBytes(buff);
            }

            off = sendBytes(ipOrAddr, port, bbuff, bbuff.length, relep, tls);
            if (off == false) {
                if (context.logLevel > 4) {
                    context.log(5, "WARNING,tls send failed");
                }
            }

            if (off == true) {
                sent = true;
            } else if (context.sendFailState == 1) {
                context.sendFailState = 2;
            }

            return off;
        } catch (Throwable t) {
            context.logError(3, "tls send string", t);
        }

        return false;
    }

    /**
     * Records the endpoint of each send. The media endpoint is taken from the first endpoint seen,
     * then replaced only by one whose state lies from EARLY up to FINISHED exclusive, so an ended
     * endpoint cannot take media away from the current one.
     */
    void rememberEndpoint(Endpoint relep) {
        if (relep == null) {
            return;
        }

        if (lastEndpoint != relep) {
            lastEndpoint = relep;
        }

        if (lastRtpEndpoint == null) {
            lastRtpEndpoint = relep;
        } else if (lastRtpEndpoint != relep) {

            if ((relep.state >= Endpoint.EARLY && relep.state < Endpoint.FINISHED)) {
                lastRtpEndpoint = relep;
            }
        }
    }

    /**
     * Stores the destination and a copy of the data, then starts the thread, whose run connects
     * and sends them through initInThread. start throws if the thread was already started, which
     * is logged and returns false. With bblen 0 nothing is copied and the thread only connects,
     * since pendingLength stays as it was.
     */
    public boolean queueSend(String ipOrAddr, int port, byte bbuff[], int bblen, Endpoint relep, boolean tls,
            int timeoutmsec) {

        try {

            pendingHost = ipOrAddr;
            pendingPort = port;

            if (bblen > 0) {
                pendingData = new byte[bblen + 256];
                System.arraycopy(bbuff, 0, pendingData, 0, bblen);
                pendingLength = bblen;
            }

            pendingEndpoint = relep;
            pendingTls = tls;
            pendingTimeout = timeoutmsec;

            start();
            return true;
        } catch (Throwable t) {
            context.logError(2, "tls InitStartAndSend", t);
        }

        return false;
    }

    /**
     * Performs the stored connect and send from run. context.tlsFailScore rises by 1 for a failed
     * connect or send, falls by 1 for a connect with no data, and falls by 3 for a connect
     * followed by a successful send.
     */
    boolean initInThread() {
        try {
            if (stopped) {
                return false;
            }

            if (context.logLevel > 5) {
                context.log(5, "EVENT, tls init from thread");
            }

            // Nothing was queued when the port is 0 or less and the host is empty.
            if (pendingPort <= 0 && pendingHost.length() <= 0) {
                return false;
            }

            if (connectWithTimeout(pendingHost, pendingPort, pendingTimeout) <= 0) {
                context.tlsFailScore++;
                return false;
            }

            if (stopped) {
                return false;
            }
            if (pendingLength < 1) {
                context.tlsFailScore--;
                return true;
            }

            if (sendBytes(pendingHost, pendingPort, pendingData, pendingLength, pendingEndpoint,
                    pendingTls) == false) {
                context.tlsFailScore++;
                return false;
            }

            context.tlsFailScore -= 3;
            return true;

        } catch (Throwable t) {
            context.logError(2, "tls CheckThreadedInit", t);
        }
        return false;
    }

    /**
     * Needs a positive localPort, a socket, the connected flag and a connected socket; after
     * closeStreams the null socket alone makes this false.
     */
    public boolean isConnected() {
        if (localPort <= 0 || socket == null) {
            return false;
        }

        if (connected == true && socket.isConnected()) {
            return true; // already connected
        }
        return false;
    }

    /**
     * Writes one packet on the current connection and never connects by itself. With no
     * connection, or outside transport 5 a destination other than the server, it records
     * targetAddr and targetPort so run reconnects there, and returns false. In transports 4 and 5
     * with PhoneCore.keyLevel of at least 1, it writes a key packet before the first data and XORs
     * bbuff in place with xorKey. On a write error it records failure state for the core and
     * points targetAddr and targetPort back at the server.
     */
    public boolean sendBytes(String ipOrAddr, int port, byte bbuff[], int bblen, Endpoint relep, boolean tls) {
        int oop = 0;
        try {
            oop = 1;
            if (context.forcedPort > 0 && (context.transport == 4 || context.transport == 5)) {
                port = context.forcedPort;
            }

            // Packets must be 1 to maxPacket bytes with a port of at least 1.
            if (bblen < 1 || bblen > maxPacket || bbuff == null || port < 1) {
                context.log(3, "WARNING,invalid tls packet on send");
                return false;
            }

            if (ipOrAddr != null && ipOrAddr.length() > 1 && ipOrAddr.charAt(0) == '[') {
                ipOrAddr = context.between(ipOrAddr, "[", "]");
            }

            if (localPort < 1 || connected == false || socket == null) {
                oop = 2888;

                if (lastConnectAttempt == 0
                        || (PhoneCore.now() - lastConnectAttempt) > 5 * 1000) {
                    lastConnectAttempt = PhoneCore.now();
                    context.log(3,
                            "WARNING,tls need first connect from " + context.addrPort(serverAddr, serverPort) + " to "
                                    + context.addrPort(ipOrAddr, port) + " because " + PhoneCore.intToStr(localPort)
                                    + " " + PhoneCore.boolToStr(connected));

                }
                // For a non-tls send, ports 0 to 6 become 5061 in the recorded target.
                if (port < 7 && tls == false) {
                    port = 5061;
                }

                if (port > 0 && ipOrAddr != null && ipOrAddr.length() > 0) {
                    targetAddr = ipOrAddr;
                    targetPort = port;
                }

                errorPort = localPort;
                return false;
            }

            if (context.transport != 5 && port > 0 && ipOrAddr != null && ipOrAddr.length() > 0) {
                if (proxyFailures < 5 && !context.multiServer
                        && (port != serverPort || !ipOrAddr.equals(serverAddr)) && context.transport != 3
                        || !ipOrAddr.equals(serverAddr) && context.transport == 3 && !tls) {
                    oop = 2;

                    if (lastConnectAttempt == 0
                            || (PhoneCore.now() - lastConnectAttempt) > 5 * 1000) {
                        proxyFailures++;
                        lastConnectAttempt = PhoneCore.now();
                        context.log(3,
                                "WARNING,tls need to connect from " + context.addrPort(serverAddr, serverPort) + " to "
                                        + context.addrPort(ipOrAddr, port) + " old addr: " + ipOrAddr + ", old port: "
                                        + PhoneCore.intToStr(port));
                    }

                    targetAddr = ipOrAddr;
                    targetPort = port;
                    errorPort = localPort;

                    return false;

                }

                if (context.logLevel >= 5 && context.transport != 3 && !tls
                        && (port != serverPort || !ipOrAddr.equals(serverAddr))) {
                    context.log(5,
                            "EVENT,(warn) tls should connect from " + context.addrPort(serverAddr, serverPort) + " to "
                                    + context.addrPort(ipOrAddr, port) + " old addr: " + ipOrAddr + ", old port: "
                                    + PhoneCore.intToStr(port) + " " + PhoneCore.intToStr(proxyFailures) + " "
                                    + PhoneCore.boolToStr(context.multiServer));
                }
            }

            // endpoint can be changed
            oop = 3;

            rememberEndpoint(relep);

            // The key packet goes out before the first payload of each connection, since
            // connectLoop sets firstPacket again.
            if ((context.transport == 4 || context.transport == 5) && PhoneCore.keyLevel >= 1) {

                if (xorKey < 1) {
                    xorKey = context.sendKey;
                    context.log(5, "EVENT,sendk0 " + PhoneCore.intToStr(xorKey));
                }

                if (firstPacket) {

                    firstPacket = false;

                    byte b[] = new byte[1024];
                    // buildKeyPacket fills b and returns the number of bytes to write.
                    int keyLen = context.buildKeyPacket(b, context.sendKey, false, false, true);

                    context.log(5, "EVENT,tls send first packet " + PhoneCore.intToStr(keyLen));
                    output.write(b, 0, keyLen);

                    sentData = true;

                    output.flush();

                    PhoneCore.sleepMillis(0);
                    PhoneCore.sleepMillis(1);
                }

                // XOR is applied to the caller's array, so the same array sent again would be
                // XORed a second time.
                for (int cc = 0; cc < bblen; cc++) {
                    bbuff[cc] = (byte) (bbuff[cc] ^ xorKey);
                }
            }

            oop = 14;
            output.write(bbuff, 0, bblen);

            oop = 15;

            sentData = true;

            if (addressType == 0) {
                addressType = context.addressType(ipOrAddr, addressType);
            }

            if (context.logLevel > 7) {
                context.log(8, "EVENT,tls write " + PhoneCore.intToStr(bblen));
            }
            return true;

        } catch (Throwable t) {
            context.logError(2, "tls send buff (" + PhoneCore.intToStr(bblen) + ") to "
                    + context.addrPort(ipOrAddr, port) + "  " + PhoneCore.intToStr(oop), t);

            context.lastSendError = PhoneCore.now();

            // The server address is marked failed only when nothing has flowed yet and the failed
            // destination is the server.
            if (sentData == false && ipOrAddr.equalsIgnoreCase(serverAddr)) {
                context.markAddressFailed(serverAddr);
            }

            if (context.sendFailState == 1) {
                context.sendFailState = 2;
            }

            String message = "";
            if (t != null && t.getMessage() != null) {
                message = t.getMessage();
            }

            // Matching without the first letter accepts the message whether it starts with a
            // capital or not.
            if (message.contains("etwork is unreachable") || message.contains("ENETUNREACH")) {
                if (context.networkUnreachable < 1) {
                    context.networkUnreachable = 1;
                }

            }

            else if (!PhoneCore.permissionDenied && PhoneCore.sdkVersion >= 26
                    && (message.contains("peration not permitte") || message.contains("EPERM"))) {
                // permissionDenied is set only on SDK 26 and later, when the connection type is
                // not 2 and network checks are enabled.
                if (context.getConnectionType() != 2 && !context.isNetworkCheckDisabled()) {
                    PhoneCore.permissionDenied = true;
                }
            }

            try {
                context.log(4, "WARNING, tls need reconnect because cannot send");
                context.onConnectionProblem();
                // Points the reconnect target back at the current server and records
                // context.reconnectPort.
                targetAddr = serverAddr;
                targetPort = serverPort;
                errorPort = context.reconnectPort;

            } catch (Throwable s) {
                context.logError(2, "tls reconnect", s);
            }

            return false;
        }
    }

    /**
     * Thread body started by queueSend. It performs the stored connect and send, then loops until
     * stopped, each pass either reconnecting or reading one chunk. It reconnects when the
     * connection was never made, a read set reconnectReason, another target was requested, or the
     * socket is gone. Otherwise it reads up to maxPacket bytes, answers key packets and probes,
     * XOR-decodes with recvKey and hands the rest to the parsers. On exit it calls requestStop,
     * closing the socket.
     */
    @Override
    public void run() {
        try {
            if (stopped) {
                return;
            }

            context.setStage("TTLS");

            byte buff[] = new byte[maxPacket + 350];
            // Counts consecutive reconnect passes to set the back-off; a successful read resets
            // it.
            int cc = 0;

            // Last state reported to the core, 1 idle, 2 active again after idle, 3 low power, so
            // each notice fires once per change.
            int normalmode = 0;

            context.onNetworkActive("tcp333");

            if (!initInThread()) {
            }

            while (stopped == false) {
                try {

                    // reconnect ?
                    if (connected == false || (reconnectReason > 0) || ((targetPort > 0)
                            && (targetPort != serverPort || !targetAddr.equals(serverAddr)))
                            || (socket == null || socket.isConnected() == false)) {

                        String reason = "";

                        if (connected == false) {
                            reason = "not initialized";
                        } else if (reconnectReason > 0) {
                            reason = "reconnect required " + PhoneCore.intToStr(reconnectReason);
                        } else if ((targetPort > 0)
                                && (targetPort != serverPort || !targetAddr.equals(serverAddr))) {
                            reason = "reconnect requested";
                        } else if (socket == null || socket.isConnected() == false) {
                            reason = "no socket";
                        } else {
                            reason = "unknown reason";
                        }

                        context.log(4,
                                "WARNING, tls need (re)reconnect to " + context.addrPort(targetAddr, targetPort)
                                        + " from " + context.addrPort(serverAddr, serverPort) + " ("
                                        + PhoneCore.intToStr(cc) + ") because " + reason);

                        // resetReconnectCount lets the core restart the back-off from zero.
                        if (context.resetReconnectCount == true) {
                            context.resetReconnectCount = false;
                            cc = 0;
                        }

                        // The first pass reconnects at once; later passes sleep cc × 100 ms,
                        // capped at 5 seconds when cc reaches 50. For example the third
                        // consecutive pass waits 300 ms.
                        if (++cc > 1) {
                            if (cc > 50) {
                                cc = 50;
                            }
                            sleep(cc * 100);
                        }

                        if (stopped == true) {
                            break;
                        }
                        // With targetPort 0 and targetAddr empty, connectLoop falls back to
                        // serverAddr and serverPort, so a lost connection is rebuilt to the same
                        // server.
                        if (connectWithTimeout(targetAddr, targetPort, this.attempt) < 1) {
                            sleep(100);
                        }

                        continue;
                    }

                    // else normal treatment

                    if (normalmode != 1 && context.isNetworkIdle() == true) {
                        // Entering idle clears sent, so the switch back to mode 2 waits for a new
                        // send or delivery.
                        normalmode = 1;
                        context.onNetworkIdle("tcp1");
                        sent = false;
                    } else if (normalmode != 3 && context.isLowPowerMode() == true && sent == true
                            && context.multiServer == true
                            && (context.transport == 3 || context.transport == 4 || context.transport == 5)) {
                        normalmode = 3;
                        context.onLowPower("tcp2");
                    } else if (normalmode == 1 && sent == true && context.isNetworkIdle() == false) {

                        normalmode = 2;
                        context.onNetworkActive("tcp3");
                    }

                    // Blocks up to the 60-second socket timeout; a timeout goes to the
                    // SocketTimeoutException handler below.
                    int len = input.read(buff, 0, maxPacket);

                    // End of stream sets reconnectReason 1, so the next pass reconnects.
                    if (len == -1) {
                        // connection lost
                        reconnectReason = 1;
                        context.log(4, "EVENT, tls tcp read eof c");
                        continue;
                    }

                    if (len < 1) {
                        sleep(0, 1);
                        continue;
                    }

                    sentData = true;
                    context.lastReceiveTime = PhoneCore.now();
                    context.networkUnreachable = 0;

                    if (len > maxPacket && len < maxPacket + 400) {
                        len = maxPacket - 20;
                    }

                    if (len > maxPacket) {
                        sleep(0, 1);
                        continue;
                    }

                    readTimeouts = 0;

                    // key exchange packet
                    if (len > 6 && recvKey < 1 && context.keyPacketType(buff, len) > 0) {

                        // A key packet seen before recvKey is set. In transports 4 and 5, recvKey
                        // is its first byte, plus PhoneCore.keyOffset for type 3 or plus 7 when
                        // that offset is 1 or less. For example, a type-3 packet starting with 20
                        // and keyOffset 0 gives recvKey 27.
                        if (context.transport == 4 || context.transport == 5) {
                            if (context.keyPacketType(buff, len) == 3) {
                                if (PhoneCore.keyOffset <= 1) {
                                    recvKey = (byte) (buff[0] + 7);
                                } else {
                                    recvKey = (byte) (buff[0] + PhoneCore.keyOffset);
                                }
                            } else {
                                recvKey = buff[0];
                            }
                            context.log(5, "EVENT,reckk = " + PhoneCore.intToStr(recvKey));
                        }

                        if (xorKey < 1) {
                            xorKey = context.sendKey;
                            context.log(5, "EVENT,sendk2 " + PhoneCore.intToStr(xorKey));
                        }

                        // buildKeyPacket overwrites buff with this side's key packet as the reply;
                        // the received packet is not needed once recvKey is set.
                        int keyLen = context.buildKeyPacket(buff, context.sendKey, false, false, true);
                        output.write(buff, 0, keyLen);

                        continue;
                    }

                    // Chunks are XOR-decoded only once recvKey is positive; before that they are
                    // used as received.
                    if (recvKey > 0 && (context.transport == 4 || context.transport == 5)) {
                        for (int j = 0; j < len; j++) {
                            buff[j] = (byte) (buff[j] ^ recvKey);
                        }
                    }

                    // A chunk is ignored when each of its first bytes, up to three, is zero.
                    if (buff[0] != 0 || len > 1 && buff[1] != 0 || len > 2 && buff[2] != 0) {
                        if (len > 6 && recvKey <= 0 && context.keyPacketType(buff, len) > 0) {

                            if (context.transport == 4 || context.transport == 5) {
                                if (context.keyPacketType(buff, len) == 3) {
                                    if (PhoneCore.keyOffset <= 1) {
                                        recvKey = (byte) (buff[0] + 7);
                                    } else {
                                        recvKey = (byte) (buff[0] + PhoneCore.keyOffset);
                                    }
                                } else {
                                    recvKey = buff[0];
                                }

                                context.log(5, "EVENT,reckk2 = " + PhoneCore.intToStr(recvKey));
                            }

                            if (xorKey < 1) {
                                xorKey = context.sendKey;
                                context.log(5, "EVENT,sendk3 " + PhoneCore.intToStr(xorKey));
                            }

                            int keyLen = context.buildKeyPacket(buff, context.sendKey, false, false, true);
                            output.write(buff, 0, keyLen);
                        }

                        else if (len == 11 && buff[4] == 32 && buff[5] == 13 && buff[6] == 10 && buff[0] == 68
                                && buff[1] == 97 && buff[2] == 54 && buff[3] == 65 && buff[7] == 68 && buff[8] == 97
                                && buff[9] == 54 && buff[10] == 65) {

                            // ping Da6A Da6A
                            String reply = "  \r\n";
                            // Answers the eleven-byte probe named in the comment above with a
                            // two-space, CR, LF reply.
                            byte replyBytes[] = PhoneCore.toBytes(reply);

                            output.write(replyBytes, 0, replyBytes.length);
                        }

                        else if (len == 3 && (context.transport == 4 || context.transport == 5) && buff[0] == 32
                                && buff[1] == 13 && buff[2] == 10) {

                            // A three-byte probe in transports 4 and 5 gets the same four-byte
                            // reply.
                            String reply = "  \r\n";
                            byte replyBytes[] = PhoneCore.toBytes(reply);

                            output.write(replyBytes, 0, replyBytes.length);
                        }

                        else if (len == 4 && (context.transport == 4 || context.transport == 5) && buff[0] == 13
                                && buff[1] == 10 && buff[2] == 13 && buff[3] == 10) {
                            // A four-byte probe in transports 4 and 5 gets a bare CR LF reply.
                            String reply = "\r\n";
                            byte replyBytes[] = PhoneCore.toBytes(reply);

                            output.write(replyBytes, 0, replyBytes.length);
                        } else if (len > 0) {

                            // Transports below 3 use header-framed parsing in parseStream; 3 and
                            // above use the delimiter-framed parseReceived.
                            if (context.transport < 3) {
                                parseStream(buff, len);
                            } else {
                                parseReceived(buff, len);
                            }

                        }
                    }

                    // A successful read resets the reconnect back-off.
                    cc = 0;

                } catch (SocketTimeoutException eofe) {
                    // many timeout messages
                    if (++readTimeouts > 5) {
                        // The sixth timeout in a row, about six minutes of silence at the
                        // 60-second timeout, forces a reconnect.
                        context.log(5, "WARNING, tls read timeout");
                        reconnectReason = 2;
                        readTimeouts = 0;
                    }
                }

                catch (Throwable t) {
                    // Any other read error forces a reconnect. Before any traffic, it also marks
                    // the server address failed unless the message reports an unreachable network.
                    reconnectReason = 3;

                    context.lastSendError = PhoneCore.now();
                    if (!context.quietErrors) {
                        context.logExceptionBrief(5, "tls rec ", t);
                    }
                    if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (context.networkUnreachable < 1) {
                            context.networkUnreachable = 1;
                        }
                    }

                    else if (sentData == false) {
                        context.markAddressFailed(serverAddr);
                    }

                }

                try {
                    if (!stopped) {
                        // Yields briefly between passes unless stopping.
                        sleep(0, 1);
                    }

                } catch (Throwable bb) {
                    context.logError(2, "tls sleep", bb);
                }
            }

            requestStop();

        } catch (Throwable et2) {
            PhoneCore.reportFatal("FATALCATCH: jredffdsd");
        }

        try {
            if (context != null) {
                context.log(3, "EVENT, tls terminated");
            }

        } catch (Throwable ji) {

        }
    }

    /**
     * Adds each decoded chunk to recvBuffer and splits the buffer into packets at delimiters. A
     * delimiter is either the four characters Da6A, or six bytes whose first is '.' or
     * context.markerByte and whose bytes 2 to 5 equal byte 1 XORed with the four context marker
     * keys. Each packet between delimiters goes to relayPacket, as media when it starts with 'g',
     * which is removed. Bytes after the last delimiter stay for the next chunk.
     */
    public boolean parseReceived(byte buff[], int blen) {
        int oop = 0;
        try {

            oop = 1;

            // A chunk that is just 'T' is accepted without parsing.
            if (blen == 1 && buff[0] == 'T') {
                return true;
            }

            if (context.logLevel > 5) {

                String ss = PhoneCore.bytesToText(buff, 0, blen);

                context.log(6, "EVENT, tls rec " + PhoneCore.intToStr(blen) + " (" + PhoneCore.intToStr(recvLen)
                        + ") bytes\r\n" + ss);
            }

            if (blen < 1 || blen >= maxPacket) {
                context.log(4, "WARNING, tls dropping 10 " + PhoneCore.intToStr(blen));
                return false;
            }

            // A gap of over 8 seconds since the last chunk discards any partial packet.
            if ((PhoneCore.now() - lastRecvTime) > 8000 && lastRecvTime != 0) {
                recvLen = 0;
            }

            lastRecvTime = PhoneCore.now();

            // If the new chunk would overflow, the buffered partial data is dropped, not the
            // chunk.
            if ((blen + recvLen) >= maxPacket) {
                context.log(4, "WARNING, tls dropping 110 " + PhoneCore.intToStr(blen) + " "
                        + PhoneCore.intToStr(recvLen));
                recvLen = 0;
            }

            // context.decode appends the decoded chunk at recvLen and returns the new fill level;
            // below 1 means nothing usable.
            recvLen = context.decode(recvBuffer, recvLen, buff, blen);

            if (recvLen < 1) {
                return false;
            }

            int rettype = 1;
            int endpos = 0;
            int dpos = 0;
            int type = 0;

            // c + 4 <= recvLen keeps the four-byte test in range, and the six-byte test checks c +
            // 6 itself. For example, gxyzDa6A has the delimiter at c = 4: bytes 1 to 3 go out as a
            // media packet and dpos becomes 8.
            for (int c = 0; c + 4 <= recvLen; c++) {
                if (recvBuffer[c] == 'D' && recvBuffer[c + 1] == 'a' && recvBuffer[c + 2] == '6'
                        && recvBuffer[c + 3] == 'A' ||

                        (c + 6 <= recvLen && (recvBuffer[c + 0] == '.' || recvBuffer[c + 0] == context.markerByte)
                                && recvBuffer[c + 2] == (recvBuffer[c + 1] ^ context.markerKey1)
                                && recvBuffer[c + 3] == (recvBuffer[c + 1] ^ context.markerKey2)
                                && recvBuffer[c + 4] == (recvBuffer[c + 1] ^ context.markerKey3)
                                && recvBuffer[c + 5] == (recvBuffer[c + 1] ^ context.markerKey4))

                ) {
                    if (recvBuffer[c] == 'D') {
                        type = 0;
                    } else {
                        type = 1;
                    }

                    endpos = c;

                    // A packet of one byte or less, or of 3000 bytes or more, is skipped but still
                    // consumed.
                    if (c - dpos < 3000 && c - dpos > 1) {
                        // a leading 'g' marks a media packet
                        if (recvBuffer[dpos] == 'g') {
                            System.arraycopy(recvBuffer, dpos + 1, packetBuffer, 0, endpos - dpos - 1);
                            relayPacket(packetBuffer, endpos - dpos - 1, true);
                        } else {
                            System.arraycopy(recvBuffer, dpos, packetBuffer, 0, endpos - dpos);
                            relayPacket(packetBuffer, endpos - dpos, false);
                        }
                    }

                    // The next packet starts right after the delimiter, 6 bytes for a marker and 4
                    // for Da6A, and c skips the delimiter's remaining bytes.
                    if (type != 0) {
                        dpos = c + 6;
                        c += 5;
                    } else {
                        dpos = c + 4;
                        c += 3;
                    }
                }
            }

            // Moves the unfinished tail to the front; when no delimiter was found, dpos stays 0
            // and all bytes are kept.
            if (dpos > 0 && recvLen >= dpos) {
                System.arraycopy(recvBuffer, dpos, recvBuffer, 0, recvLen - dpos);
                recvLen -= dpos;
            }

            return true;

        } catch (Throwable t) {
            context.logError(2, "tls parse received " + PhoneCore.intToStr(oop), t);
            return false;
        }
    }

    /**
     * Decodes one packet and delivers it: media goes to lastRtpEndpoint and other packets to the
     * owner, both as received from serverAddr:serverPort. Returns 1 when incoming traffic is
     * blocked, 2 when decoding yields nothing or the receiver did not accept it, 3 when it was
     * accepted or consumed on purpose, and 0 after an exception.
     */
    public int relayPacket(byte bbuff[], int bblen, boolean mediaPacket) {
        int oop = 0;
        try {
            oop = 13;

            boolean sent = false;

            if (context.blockIncoming == true) {
                if (context.logLevel >= 5) {
                    context.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) "
                            + PhoneCore.intToStr(bblen));
                }
                return 1;
            }

            // Decoding goes to tmpBuffer and is copied back, so the rest of the method works on
            // bbuff.
            int decodedCount = context.decode(tmpBuffer, 0, bbuff, bblen);
            System.arraycopy(tmpBuffer, 0, bbuff, 0, decodedCount);
            bblen = decodedCount;

            if (bblen < 1) {
                return 2;
            }

            if (mediaPacket) {
                oop = 14;

                if (lastRtpEndpoint != null) {

                    // Media starting with CC: is consumed without delivery.
                    if (bbuff[0] == 'C' && bbuff[1] == 'C' && bbuff[2] == ':') {
                        return 3;
                    } else if (bbuff[0] == 'J' && bbuff[1] == 'U') {
                        // A JU packet carries a second encoded payload after the first comma. That
                        // tail is decoded again into bbuff and delivered unless it too starts with
                        // CC:. A JU packet without a comma is consumed.
                        for (int cs = 2; cs < bblen; cs++) {
                            if (bbuff[cs] == ',') {
                                if (context.logLevel > 5) {
                                    context.log(6, "EVENT, tls rtp rec8 " + PhoneCore.intToStr(bblen) + " bytes");
                                }
                                int xlen = bblen - cs - 1;
                                System.arraycopy(bbuff, cs + 1, tmpBuffer, 0, xlen);

                                int payloadLen = context.decode(bbuff, 0, tmpBuffer, xlen);

                                if (bbuff[0] == 'C' && bbuff[1] == 'C' && bbuff[2] == ':') {
                                    return 3;
                                } else if (lastRtpEndpoint.receive(serverAddr, serverPort, bbuff, payloadLen, -1, null,
                                        false)) {
                                    return 3;
                                }

                                return 2;
                            }
                        }
                        return 3;
                    } else {
                        oop = 15;
                        if (context.logLevel > 5) {
                            context.log(6, "EVENT, tls rtp rec3 " + PhoneCore.intToStr(bblen) + " bytes");
                        }

                        sent = lastRtpEndpoint.receive(serverAddr, serverPort, bbuff, bblen, -1, null, false);
                    }

                } else {
                    oop = 16;
                    if (context.logLevel >= 4) {
                        context.log(4, "ERROR, no lastrtpep found5");
                    }
                }

            } else if (owner != null) {
                oop = 17;
                // Marks that data has reached the owner, as parseFrame also does.
                context.connectStartTime = 1L;

                sent = owner.receive(serverAddr, serverPort, bbuff, bblen, localPort, 2, null, null, this);
                // this.sent, unlike the local sent, drives run's idle and low-power decisions.
                this.sent = true;
            }

            if (sent == false) {
                return 2;
            }

            return 3;

        } catch (Throwable t) {
            context.logError(2, "tls parse received innerseconf " + PhoneCore.intToStr(oop), t);
        }
        return 0;
    }

    /**
     * Collects raw bytes for transports below 3 and calls parseFrame repeatedly to cut complete
     * frames from recvBuffer. It returns true only while fewer than 20 bytes are buffered and
     * false otherwise, so callers cannot use the result to learn whether a frame was delivered.
     */
    public boolean parseStream(byte buff[], int blen) {
        int oop = 0;
        try {

            oop = 1;

            if (blen < 1 || blen >= maxPacket) {
                return false;
            }

            // More than 8 seconds since the last chunk discards any partial frame.
            if ((PhoneCore.now() - lastRecvTime) > 8000) {
                recvLen = 0;
            }

            lastRecvTime = PhoneCore.now();

            // A chunk that would overflow the buffer clears the buffered data first.
            if ((blen + recvLen) >= maxPacket) {
                recvLen = 0;
            }

            System.arraycopy(buff, 0, recvBuffer, recvLen, blen);
            recvLen += blen;
            // The zero after the data stays in range because the buffer has 350 spare bytes beyond
            // maxPacket.
            recvBuffer[recvLen] = 0;

            if (recvLen < 20) {
                return true;
            }

            int xx = 0;
            long start = 0;

            if (context.logLevel > 4) {
                start = PhoneCore.now();
            }

            xx = 2;

            int loopc = 0;

            int reti = 0;

            oop = 6;
            int cc = 0;
            // Up to 60 frames per call. A result of 0 clears the buffer, 0 or 1 stops the loop,
            // and 2 or 3 tries for another frame in the remaining bytes.
            for (cc = 0; cc < 60; cc++) {

                loopc++;
                if (loopc > 80) {
                    break;
                }

                reti = parseFrame();

                if (reti == 0) {
                    recvLen = 0;
                }

                if (reti < 2) {

                    break;
                }
            }

            // More than 50 passes is taken as a runaway, and the buffer is dropped.
            if (loopc > 50) {
                context.log(4, "WARNING, (tls) recv too many loops");
                recvLen = 0;
            }

            if (context.logLevel > 4) {
                if ((PhoneCore.now() - start) > 180) {
                    context.log(4,
                            "WARNING, (tls) parsing time was " + PhoneCore.intToStr(PhoneCore.now() - start)
                                    + " msec for " + PhoneCore.intToStr(blen) + " bytes in "
                                    + PhoneCore.intToStr(loopc) + " loops, ret: " + PhoneCore.intToStr(reti));
                }
            }
            return false;

        } catch (Throwable t) {
            context.logError(2, "tls parse received" + PhoneCore.intToStr(oop), t);
        }

        return false;
    }

    // return 0: nothing
    // return 1: need more data
    // return 2: parsed but still could not use data
    // return 3: parsed and used data

    public int parseFrame() {
        // Finds a Content-Length header, or a short l: header at a line start, and reads its
        // value. Once the blank line and that many body bytes have arrived, it moves one frame
        // into decodeBuffer: only the body in transport 3, headers and body otherwise. The
        // remaining bytes shift to the front of recvBuffer. The frame, decoded again in transport
        // 3, goes to lastRtpEndpoint when it starts with 'g' and to the owner otherwise. Returns 0
        // to 3 as listed above.
        int oop = 0;
        try {
            decodedLen = 0;
            oop = 1;

            // Transports 0, 4 and 5 are switched to 3 for the whole core the first time a frame is
            // parsed, so the checks below then follow transport-3 rules.
            if (context.transport == 0 || context.transport == 4 || context.transport == 5) {
                context.log(3, "EVENT,tls transport set to http");
                context.transport = 3;
            }

            if (context.blockIncoming == true) {
                if (context.logLevel >= 5) {
                    context.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
                }
                return 1;
            }

            oop = 3;

            int conPos = -1;
            int conCrlf = -1;

            // Content-Length is matched case-insensitively and needs 17 bytes of room after cc.
            // The short form needs a line feed just before it, which is why cc starts at 1.
            for (int cc = 1; cc < recvLen - 4; cc++) {
                if (recvBuffer[cc] == 'l' && recvBuffer[cc - 1] == '\n' && recvBuffer[cc + 1] == ':'
                        || cc < recvLen - 17
                                && (recvBuffer[cc] == 'c' || recvBuffer[cc] == 'C')
                                && (recvBuffer[cc + 1] == 'o' || recvBuffer[cc + 1] == 'O')
                                && (recvBuffer[cc + 2] == 'n' || recvBuffer[cc + 2] == 'N')
                                && (recvBuffer[cc + 3] == 't' || recvBuffer[cc + 3] == 'T')
                                && (recvBuffer[cc + 4] == 'e' || recvBuffer[cc + 4] == 'E')
                                && (recvBuffer[cc + 5] == 'n' || recvBuffer[cc + 5] == 'N')
                                && (recvBuffer[cc + 6] == 't' || recvBuffer[cc + 6] == 'T')
                                && recvBuffer[cc + 7] == '-' && (recvBuffer[cc + 8] == 'l' || recvBuffer[cc + 8] == 'L')
                                && (recvBuffer[cc + 9] == 'e' || recvBuffer[cc + 9] == 'E')
                                && (recvBuffer[cc + 10] == 'n' || recvBuffer[cc + 10] == 'N')
                                && (recvBuffer[cc + 11] == 'g' || recvBuffer[cc + 11] == 'G')
                                && (recvBuffer[cc + 12] == 't' || recvBuffer[cc + 12] == 'T')
                                && (recvBuffer[cc + 13] == 'h' || recvBuffer[cc + 13] == 'H')
                                && recvBuffer[cc + 14] == ':') {

                    int conLen = 0;

                    oop = 4;

                    // The value starts after the 15 characters of Content-Length: or the 2 of l:.
                    int valueOffset = 15;

                    if (recvBuffer[cc] == 'l') {
                        valueOffset = 2;
                    }

                    // The value ends at CR or LF, and at most six characters, a leading space
                    // included, are read. For example, Content-Length: 120 followed by CR yields "
                    // 120", trimmed to 120.
                    for (int co = cc + valueOffset; co < recvLen; co++) {
                        conLen++;

                        if (recvBuffer[co] == 13 || recvBuffer[co] == 10 || conLen > 6) {

                            oop = 5;

                            String slen = PhoneCore
                                    .bytesToText(recvBuffer, cc + valueOffset, co - (cc + valueOffset)).trim();

                            if (slen.length() > 0) {
                                conPos = PhoneCore.parseIntOr(slen, -1);
                            }

                            // An unparsable, negative or too large length clears the buffer and
                            // skips the frame.
                            if (conPos < 0 || conPos >= maxPacket) {
                                recvLen = 0;
                                conPos = -1;
                            }

                            conCrlf = co;
                            break;
                        }
                    }

                    break;
                }
            }

            // A zero-length body is accepted only below transport 3.
            if (conPos > 0 || (conPos == 0 && context.transport < 3)) {

                oop = 6;

                if (conCrlf < 0) {
                    conCrlf = 0;
                }

                int kcc = 0;

                // Looks for the blank line after the header, scanning at most 1500 bytes.
                for (int c = conCrlf; c < recvLen - 3; c++) {

                    kcc++;
                    if (kcc > 1500) {
                        break;
                    }

                    if (recvBuffer[c] == 13 && recvBuffer[c + 1] == 10 && recvBuffer[c + 2] == 13
                            && recvBuffer[c + 3] == 10) {

                        oop = 7;
                        int usedpos = c + 4;
                        int usedlen = recvLen - usedpos;
                        // Waits until the whole body has arrived. For example, with length 120 and
                        // the blank line ending at offset 300, recvLen must reach 420.
                        if (usedlen < conPos) {
                            // not enough data yet
                            break;
                        } else {

                            if (context.transport == 3) {
                                System.arraycopy(recvBuffer, usedpos, decodeBuffer, 0, conPos);
                                decodedLen = conPos;
                            }

                            else {
                                System.arraycopy(recvBuffer, 0, decodeBuffer, 0, conPos + usedpos);
                                decodedLen = conPos + usedpos;
                            }

                            // Bytes after this frame, which may start the next one, are moved to
                            // the front.
                            int packrem = recvLen - (usedpos + conPos);

                            if (packrem < 0) {
                                context.log(3, "ERROR, tls minus remainings (" + PhoneCore.intToStr(packrem) + ")");
                                packrem = 0;
                            }
                            if (packrem > 0) {
                                System.arraycopy(recvBuffer, usedpos + conPos, recvBuffer, 0, packrem);
                            }
                            recvLen = packrem;

                            break;
                        }
                    }
                }

            }

            // With no frame yet, more than 1500 buffered bytes are discarded as unusable;
            // otherwise the caller is told to wait for more.
            if (decodedLen < 1) {
                if (recvLen > 1500) {
                    if (context.logLevel >= 3) {
                        context.log(3, "ERROR, tls no valid packet found (" + PhoneCore.intToStr(recvLen)
                                + " " + PhoneCore.intToStr(decodedLen) + " " + PhoneCore.intToStr(conPos) + " "
                                + PhoneCore.intToStr(context.transport) + ")");
                    }
                    recvLen = 0;
                    return 0;
                }

                if (context.logLevel >= 9) {
                    context.log(9, "EVENT,tls wait for more data (" + PhoneCore.intToStr(recvLen) + " "
                            + PhoneCore.intToStr(decodedLen) + " " + PhoneCore.intToStr(conPos) + " "
                            + PhoneCore.intToStr(context.transport) + ")");
                }
                return 1;
            }

            if (context.transport == 3) {

                oop = 9;
                // Transport-3 bodies are decoded again before delivery; an empty result is
                // reported as unusable.
                decodedLen = context.decode(tmpBuffer, 0, decodeBuffer, decodedLen);
                System.arraycopy(tmpBuffer, 0, decodeBuffer, 0, decodedLen);

                if (decodedLen < 1) {
                    return 2;
                }

            }

            oop = 11;

            if (decodedLen < 1) {
                recvLen = 0;
                context.log(3, "ERROR, tls no currbufflen");
                return 0;

            }

            boolean sent = false;
            boolean mediaPacket = false;

            // In transport 3 a leading 'g' marks media, and that byte is removed before delivery.
            if (context.transport == 3 && decodeBuffer[0] == 'g') {
                oop = 12;

                mediaPacket = true;

                // create new packet without first byte 'g'

                System.arraycopy(decodeBuffer, 1, decodeBuffer, 0, decodedLen - 1);
                decodedLen--;
            }

            oop = 13;

            if (mediaPacket) {

                if (lastRtpEndpoint != null) {
                    // Media with no endpoint remembered is not delivered and yields 2.
                    sent = lastRtpEndpoint.receive(serverAddr, serverPort, decodeBuffer, decodedLen, -1, null, false);
                }

            } else if (owner != null) {
                // Marks that data has reached the owner, as relayPacket also does.
                context.connectStartTime = 1L;

                sent = owner.receive(serverAddr, serverPort, decodeBuffer, decodedLen,
                        localPort, 2, null, null, this);
                this.sent = true;

            }

            if (sent) {
                return 3;
            }

            return 2;

        } catch (Throwable t) {
            context.logError(2, "tls parse received inner" + PhoneCore.intToStr(oop), t);
        }

        return 0;
    }

    /**
     * Same as resolveAddressType(0, false).
     */
    int getAddressType() {
        return resolveAddressType(0, false);
    }

    /**
     * Returns the cached addressType when it is 1 or 2. Otherwise it asks context.addressType
     * about the first non-empty of targetAddr, serverAddr and, unless skipLastAddr is set,
     * lastAddr, and returns base when all are empty. Unlike the other callers, it does not store
     * the result.
     */
    int resolveAddressType(int base, boolean skipLastAddr) {

        if (addressType == 1 || addressType == 2) {
            return addressType;
        } else if (targetAddr.length() > 0) {
            return context.addressType(targetAddr, base);
        } else if (serverAddr.length() > 0) {
            return context.addressType(serverAddr, base);
        }

        else if (skipLastAddr != true && lastAddr.length() > 0) {
            return context.addressType(lastAddr, base);
        }

        return base;

    }

}
