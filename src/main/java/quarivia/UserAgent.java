package quarivia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP user agent thread: signalling over UDP and TCP (TLS through TlsConnectionThread),
 * client and server transactions (RFC 3261 timers, digest authentication), registration,
 * subscriptions, messages and the lines (Endpoint). It reads its account and ports from the
 * settings of its PhoneCore and reports through core.sendEvent (see SIPNotification).
 * <p>
 * All SIP state is guarded by this object's lock: the transports' receive threads, the agent loop
 * (timers every 20 ms, queued commands) and the public methods below take it, so the methods may be
 * called from any thread. Line numbers are 1..maxLines; -1 means no line: the registration of the
 * main account reports on line -1.
 * <p>
 * Public API:
 * <ul>
 * <li>{@code UserAgent(PhoneCore)}, {@code start()} (binds the transports, starts the loop),
 * {@code stopAgent(boolean unregisterFirst)}, {@code requestStop()}</li>
 * <li>{@code register()}, {@code unregister()}, {@code isRegistered()}, fields {@code registered},
 * {@code registerStatus} (-1 never, 0 registering, 1 registered, 2 failed, 3 unregistered),
 * {@code regFailCode}, {@code regFailReason} ("403 Forbidden - wrong password")</li>
 * <li>{@code call(line, target)} (returns the line or -1; line ≤ 0 takes a free one),
 * {@code accept(line)}, {@code reject(line, code)}, {@code ignore(line)}, {@code hangup(line)},
 * {@code forward(line, target)}, {@code hold(line, on)}, {@code transfer(line, target)},
 * {@code sendDtmf(line, digits, mode)}, {@code mute(line, on)}; line ≤ 0 means the first line
 * that fits (the ringing one for accept, reject, ignore and forward)</li>
 * <li>{@code getLine(line)}, {@code findLine(callId)}, {@code hasCallInProgress()},
 * {@code hasCallInSpeaking()}, {@code getConnectedCallCount()}</li>
 * <li>{@code sendMessage(line, target, text, contentType)}, {@code sendComposing(line, target, on)},
 * {@code sendInfo(line, target, contentType, body)}, {@code sendOptions(target, waitMs)}</li>
 * <li>{@code subscribe(event, target, expires)}, {@code unsubscribe(event, target)},
 * {@code reset()} (restarts the subscriptions), {@code setPresence(status, note)}</li>
 * <li>{@code request(method, target, contentType, body, extraHeaders, handler)},
 * {@code requestAndWait(…, waitMs)}, {@code sendSip(text, handler)} (raw SIP text),
 * {@code customHeaders} (extra header lines of a line's requests; 0: of all),
 * {@code lastMessage(out, callId, what, skip)} (the message history), {@code sendUssd(line, target,
 * text)}, {@code sendKeepAlive(target)}</li>
 * <li>kept for the SDK: {@code serverAgent}, {@code peerAgents}, {@code lastCdr},
 * {@code lastRecFile}, {@code presence}; the md5 setting (HA1) authenticates when no password is
 * set; incoming calls on the blacklist (not on the whitelist) are refused with BLOCK; registration
 * sets PhoneCore.chatState 1, a MESSAGE refused with 405 or 501 sets 2; the REGISTER's Contact
 * carries the push parameters while push is on (registerContact)</li>
 * <li>{@code queueCommand(String)} and {@code queueCommand(int, Endpoint, int, String, String)} run
 * a command on the agent thread ({@code busy} while it runs); {@code notifyEvent(…)} and
 * {@code receive(…)} are the transports' entries</li>
 * </ul>
 */
public class UserAgent extends Thread {

    /** RFC 3261 timer values in ms. */
    static final int T1 = 500, T2 = 4000, T4 = 5000;
    /** Timer C: how long an INVITE with a provisional answer waits for its final one (ms). */
    static final int TIMER_C = 180000;
    /**
     * Sent in INVITEs and in the answers to INVITE and OPTIONS (2xx) and in 405.
     */
    static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, REFER, INFO";
    static final SecureRandom random = new SecureRandom();

    /**
     * Command names of queueCommand(int, …) by code; 34 (the push gateway's wake-up) registers
     * again.
     */
    static final String[] COMMANDS = { "", "REGISTER", "UNREGISTER", "CALL", "ACCEPT", "REJECT", "IGNORE", "HANGUP",
            "FORWARD", "HOLD", "TRANSFER", "DTMF", "MUTE", "CHAT", "SUBSCRIBE", "UNSUBSCRIBE", "RESET", "RECONNECT" };

    public final PhoneCore core;
    public volatile boolean active;
    /** True while a queued command runs. */
    public volatile boolean busy;

    DatagramSocket udp;
    ServerSocket tcpListener;
    final Map<String, TcpConn> tcpConns = new ConcurrentHashMap<>();
    /** The address and port our sockets are bound to, as Via and Contact show them. */
    String localHost = "127.0.0.1";
    int localPort;
    /** Our address as the registrar saw it (received/rport of the REGISTER answer), when it differs. */
    String publicHost = "";
    int publicPort;

    /** The account, read from the settings by readAccount(). */
    String server = "", proxy = "", domain = "", user = "", authUser = "", password = "", displayName = "";

    final Map<String, ClientTx> clientTxs = new HashMap<>();
    final Map<String, ServerTx> serverTxs = new HashMap<>();
    /**
     * Replaced in start() by maxLines + 1 slots; index 0 is never a line.
     */
    Endpoint[] lines = new Endpoint[5];
    final List<Subscription> subs = new ArrayList<>();
    final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();

    public volatile boolean registered;
    public volatile int registerStatus = -1;
    public volatile int regFailCode;
    public volatile String regFailReason = "";
    Dialog reg;
    String regAccount = "";
    long regRefreshAt, regRetryAt;
    int regExpires;

    /** What watchers of our presence are told. */
    String presenceStatus = "Online", presenceNote = "";
    int dialogInfoVersion;

    String lastNonce = "";
    int nonceCount;
    long nextKeepAlive;
    Msg lastSentInvite, lastReceivedInvite;
    final Map<String, Msg> lastReceived = new HashMap<>();
    /** The last messages sent and received, newest last: {"1" sent or "0" received, Call-ID, text}. */
    final ArrayDeque<String[]> history = new ArrayDeque<>();
    static final int HISTORY = 200;
    static final Pattern CALL_ID = Pattern.compile("(?im)^(?:call-id|i)[ \\t]*:[ \\t]*(\\S+)");
    /** The User-Agent (or Server) header the peer of a call sent, by Call-ID. */
    final Map<String, String> peerAgents = new ConcurrentHashMap<>();
    /** The Server header of the registrar's last answer. */
    volatile String serverAgent = "";
    /** Extra header lines ("Name: value", CRLF between) for the requests of a line; 0: of all requests. */
    final Map<Integer, String> customHeaders = new ConcurrentHashMap<>();
    /** The MD5 of user:realm:password (the md5 setting, 32 hex digits) used when no password is set. */
    String ha1 = "";
    /** The REGISTER in flight carries the push parameters. */
    boolean regPush;
    /** The Contact of our binding at the registrar ("": none). */
    String regContact = "";
    /** The last CDR line, the last recording's file, the number of calls that were connected, each peer's last presence {status, detail}. */
    volatile String lastCdr = "", lastRecFile = "";
    volatile int connectedCalls;
    final Map<String, String[]> presence = new ConcurrentHashMap<>();
    /** The AudioContext of each line that got the stored volumes. */
    final Map<Endpoint, AudioContext> volumesApplied = new HashMap<>();

    public UserAgent(PhoneCore core) {
        super("UserAgent");
        this.core = core;
        setDaemon(true);
        core.subscriptionManager = this;
    }

    // ---------------------------------------------------------------- messages

    /** One SIP message: its start line, its headers in order (full names), its body. */
    static class Msg {
        /**
         * Looked up only for one-letter names, so "i" becomes Call-ID while unknown long names
         * stay as given.
         */
        static final String[][] COMPACT = { { "i", "Call-ID" }, { "m", "Contact" }, { "f", "From" }, { "t", "To" },
                { "v", "Via" }, { "l", "Content-Length" }, { "c", "Content-Type" }, { "k", "Supported" },
                { "e", "Content-Encoding" }, { "s", "Subject" }, { "o", "Event" }, { "r", "Refer-To" },
                { "b", "Referred-By" }, { "u", "Allow-Events" }, { "x", "Session-Expires" } };
        /**
         * Runs on raw stream bytes before any parse, for framing.
         */
        static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:content-length|l)[ \\t]*:[ \\t]*(\\d+)");

        /** The method of a request; "" for a response. */
        String method = "";
        String uri = "";
        int status;
        String reason = "";
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];
        /** Where a received message came from, and the stream connection it came on. */
        String srcHost = "";
        int srcPort;
        int transport;
        Object conn;

        static String fullName(String n) {
            n = n.trim();
            if (n.length() == 1)
                for (String[] c : COMPACT)
                    if (c[0].equalsIgnoreCase(n))
                        return c[1];
            return n;
        }

        boolean isRequest() {
            return method.length() > 0;
        }

        /** The first value of a header, or "". */
        String get(String name) {
            String n = fullName(name);
            for (String[] h : headers)
                if (h[0].equalsIgnoreCase(n))
                    return h[1];
            return "";
        }

        /** Every value of a list header (Via, Route, Record-Route, Contact), also comma-joined ones. */
        List<String> getAll(String name) {
            List<String> out = new ArrayList<>();
            String n = fullName(name);
            for (String[] h : headers)
                if (h[0].equalsIgnoreCase(n))
                    out.addAll(splitList(h[1]));
            return out;
        }

        void add(String name, String value) {
            headers.add(new String[] { fullName(name), value });
        }

        /** Replaces the header's values by one, where the first was (or at the end). */
        void set(String name, String value) {
            String n = fullName(name);
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i)[0].equalsIgnoreCase(n)) {
                    headers.set(i, new String[] { n, value });
                    for (int j = headers.size() - 1; j > i; j--)
                        if (headers.get(j)[0].equalsIgnoreCase(n))
                            headers.remove(j);
                    return;
                }
            }
            add(n, value);
        }

        void remove(String name) {
            String n = fullName(name);
            headers.removeIf(h -> h[0].equalsIgnoreCase(n));
        }

        void setBody(String contentType, String text) {
            remove("Content-Type");
            // An empty or null body also drops Content-Type; a missing type becomes text/plain.
            body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            if (body.length > 0)
                add("Content-Type", contentType == null || contentType.isEmpty() ? "text/plain" : contentType);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        int cseq() {
            // A missing or broken CSeq reads as 0.
            return PhoneCore.parseIntOr(get("CSeq").trim().split("\\s+")[0], 0);
        }

        String cseqMethod() {
            String[] p = get("CSeq").trim().split("\\s+");
            return p.length > 1 ? p[1] : "";
        }

        /** The branch of the top Via, or a key from Call-ID and CSeq for an old-style request. */
        String branch() {
            List<String> v = getAll("Via");
            String b = v.isEmpty() ? null : param(v.get(0), "branch");
            // Only a branch with the magic cookie is unique; any other falls back to Call-ID/CSeq
            // as the transaction key.
            return b != null && b.startsWith("z9hG4bK") ? b : get("Call-ID") + "/" + cseq();
        }

        byte[] toBytes() {
            StringBuilder sb = new StringBuilder(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason);
            sb.append("\r\n");
            for (String[] h : headers)
                if (!h[0].equalsIgnoreCase("Content-Length"))
                    sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            // Content-Length is always recomputed from the body; any stored one is skipped above.
            sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, out, head.length, body.length);
            return out;
        }

        @Override
        public String toString() {
            return new String(toBytes(), StandardCharsets.UTF_8);
        }

        /**
         * Parses a message (leading CR/LF skipped, folded header lines joined, compact names made
         * full, the body cut to Content-Length); null when the bytes are no SIP message.
         */
        static Msg parse(byte[] data, int off, int len) {
            int end = off + len;
            // Leading CR/LF (keep-alives before a message) are skipped.
            while (off < end && (data[off] == '\r' || data[off] == '\n'))
                off++;
            // Fewer than 8 bytes cannot even hold "SIP/2.0 ".
            if (end - off < 8)
                return null;
            int he = headerEnd(data, off, end);
            // Without a blank line everything is read as headers and the body stays empty.
            String[] lines = new String(data, off, (he < 0 ? end : he) - off, StandardCharsets.UTF_8).split("\r?\n");
            Msg m = new Msg();
            String first = lines[0].trim();
            if (first.startsWith("SIP/2.0 ")) {
                String rest = first.substring(8).trim();
                int sp = rest.indexOf(' ');
                m.status = PhoneCore.parseIntOr(sp < 0 ? rest : rest.substring(0, sp), -1);
                m.reason = sp < 0 ? "" : rest.substring(sp + 1).trim();
                // An unparsable status is -1 and so rejected here with anything outside 100..699.
                if (m.status < 100 || m.status > 699)
                    return null;
            } else {
                String[] p = first.split(" ");
                // The request line must be exactly three space-separated tokens ending in SIP/2.0.
                if (p.length != 3 || !p[2].equals("SIP/2.0") || p[0].isEmpty())
                    return null;
                m.method = p[0];
                m.uri = p[1];
            }
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                if (l.trim().isEmpty())
                    continue;
                // A folded line is joined to the header before it with one space.
                if ((l.charAt(0) == ' ' || l.charAt(0) == '\t') && !m.headers.isEmpty()) {
                    String[] h = m.headers.get(m.headers.size() - 1);
                    h[1] = h[1] + " " + l.trim();
                } else if (l.indexOf(':') > 0) {
                    m.add(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
                }
            }
            if (he >= 0) {
                int cl = PhoneCore.parseIntOr(m.get("Content-Length"), -1);
                // No Content-Length: the rest of the data is the body; a larger one is cut to what
                // arrived (300 bytes left, length 500: 300).
                m.body = Arrays.copyOfRange(data, he, he + (cl < 0 ? end - he : Math.min(cl, end - he)));
            }
            return m;
        }

        /** The index after the blank line that ends the headers, or -1. */
        static int headerEnd(byte[] b, int off, int end) {
            // Accepts LF LF and LF CR LF, so bare-LF messages end their headers too.
            for (int i = off; i + 1 < end; i++) {
                if (b[i] != '\n')
                    continue;
                if (b[i + 1] == '\n')
                    return i + 2;
                if (b[i + 1] == '\r' && i + 2 < end && b[i + 2] == '\n')
                    return i + 3;
            }
            return -1;
        }

        /**
         * Stream framing: the length of the first whole message in b[0..len), leading CR/LF
         * keep-alives included (only CR/LF: all of them), or 0 while it is incomplete.
         */
        static int frameLength(byte[] b, int len) {
            int s = 0;
            while (s < len && (b[s] == '\r' || b[s] == '\n'))
                s++;
            // Only CR/LF bytes: all of them are consumed as keep-alives.
            if (s == len)
                return len;
            int he = headerEnd(b, s, len);
            if (he < 0)
                return 0;
            Matcher m = CONTENT_LENGTH.matcher(new String(b, s, he - s, StandardCharsets.ISO_8859_1));
            // The header end is an absolute index, so leading CR/LF count in the total: 2 CRLF
            // bytes, headers to 300, length 120 give 422.
            int total = he + (m.find() ? PhoneCore.parseIntOr(m.group(1), 0) : 0);
            // 0 until the whole body is in: with 400 bytes read a 422-byte message waits.
            return total <= len ? total : 0;
        }
    }

    /** Splits a header value at the commas outside quotes and angle brackets. */
    static List<String> splitList(String v) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int angle = 0, start = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // A backslash-escaped quote does not end a quoted part.
            if (c == '"' && (i == 0 || v.charAt(i - 1) != '\\'))
                quoted = !quoted;
            else if (!quoted && c == '<')
                angle++;
            else if (!quoted && c == '>')
                angle--;
            else if (!quoted && angle == 0 && c == ',') {
                if (!v.substring(start, i).trim().isEmpty())
                    out.add(v.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (!v.substring(start).trim().isEmpty())
            out.add(v.substring(start).trim());
        return out;
    }

    static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * A parameter of a header value (after the URI's '>' or, without brackets, after the first
     * ';'), or of a bare URI: null when absent, "" when it has no value.
     */
    static String param(String hv, String name) {
        if (hv == null)
            return null;
        // Parameters inside <...> belong to the URI and are skipped; without brackets gt is -1 and
        // the search starts at 0.
        int gt = hv.lastIndexOf('>');
        int sc = hv.indexOf(';', gt + 1);
        if (sc < 0)
            return null;
        for (String s : hv.substring(sc + 1).split(";")) {
            int eq = s.indexOf('=');
            if ((eq < 0 ? s : s.substring(0, eq)).trim().equalsIgnoreCase(name))
                return eq < 0 ? "" : unquote(s.substring(eq + 1));
        }
        return null;
    }

    static String tag(String hv) {
        String t = param(hv, "tag");
        return t == null ? "" : t;
    }

    /** The header value without its tag parameter. */
    static String stripTag(String hv) {
        return hv.replaceAll(";\\s*tag=[^;]*", "");
    }

    /** The URI of a From, To, Contact or Route value. */
    static String uriOf(String hv) {
        if (hv == null)
            return "";
        int lt = hv.indexOf('<'), gt = hv.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt)
            return hv.substring(lt + 1, gt).trim();
        int sc = hv.indexOf(';');
        return (sc < 0 ? hv : hv.substring(0, sc)).trim();
    }

    /** The display name of a From or To value, or "". */
    static String nameOf(String hv) {
        int lt = hv == null ? -1 : hv.indexOf('<');
        return lt > 0 ? unquote(hv.substring(0, lt)) : "";
    }

    /** The user part of a SIP URI, or its host when it has none. */
    static String userOf(String uri) {
        String u = uri.replaceFirst("^(?i)(sips?|tel):", "");
        int at = u.indexOf('@');
        String s = at >= 0 ? u.substring(0, at) : u;
        return s.replaceAll("[;?].*$", "");
    }

    /** Host, port and transport (0 UDP, 1 TCP, -1 not given) of a SIP URI or a "host[:port]". */
    static Object[] hostPort(String uri) {
        String u = uri.replaceFirst("^(?i)sips?:", "");
        // No '@' gives index 0, so the whole string is the host part.
        u = u.substring(u.indexOf('@') + 1);
        int t = -1;
        // Only the text from the first ';' is searched; any value but udp means a stream.
        String tp = param("x" + u.substring(Math.max(0, u.indexOf(';'))), "transport");
        if (tp != null)
            t = tp.equalsIgnoreCase("udp") ? 0 : 1;
        u = u.replaceAll("[;?].*$", "");
        int port = 5060, c = u.lastIndexOf(':');
        // A colon counts as the port separator only after a ']', so "[::1]" keeps port 5060 and
        // "[::1]:5080" gives 5080.
        if (c > u.lastIndexOf(']')) {
            port = PhoneCore.parseIntOr(u.substring(c + 1), 5060);
            u = u.substring(0, c);
        }
        return new Object[] { u.replace("[", "").replace("]", ""), port, t };
    }

    static String randomId() {
        // Masked to non-negative so the hex has no sign; up to 16 digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static final String REASONS = "100 Trying|180 Ringing|183 Session Progress|200 OK|202 Accepted|302 Moved Temporarily|"
            + "400 Bad Request|403 Forbidden|404 Not Found|405 Method Not Allowed|408 Request Timeout|480 Temporarily Unavailable|"
            + "481 Call/Transaction Does Not Exist|486 Busy Here|487 Request Terminated|488 Not Acceptable Here|489 Bad Event|"
            + "491 Request Pending|500 Server Internal Error|503 Service Unavailable|603 Decline|";

    static String reasonPhrase(int code) {
        int i = REASONS.indexOf(code + " ");
        // i + 4 skips the three digits and the space; unknown codes get a class phrase (any code
        // under 300 is "OK").
        return i >= 0 ? REASONS.substring(i + 4, REASONS.indexOf('|', i)) : code < 300 ? "OK" : code < 500 ? "Client Error" : "Server Error";
    }

    // ---------------------------------------------------------------- digest authentication

    static final Pattern AUTH_PARAM = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]+))");

    /** The parameters of a WWW-Authenticate or Proxy-Authenticate value; "scheme" is its scheme. */
    static Map<String, String> authParams(String hv) {
        Map<String, String> m = new HashMap<>();
        String s = hv == null ? "" : hv.trim();
        // A value without a space (a bare scheme) gives an empty map, so no scheme and no answer
        // to the challenge.
        int sp = s.indexOf(' ');
        if (sp < 0)
            return m;
        m.put("scheme", s.substring(0, sp));
        Matcher x = AUTH_PARAM.matcher(s.substring(sp + 1));
        while (x.find())
            m.put(x.group(1).toLowerCase(Locale.ROOT), x.group(2) != null ? x.group(2) : x.group(3));
        return m;
    }

    static String hash(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest response (RFC 2617, RFC 7616): algorithm MD5 (default), MD5-sess, SHA-256 or
     * SHA-256-sess; without qop the RFC 2069 form.
     */
    static String digest(String algorithm, String user, String realm, String password, String method, String uri,
            String nonce, String qop, String nc, String cnonce) {
        // Only SHA-256 and SHA-256-sess hash with SHA-256; any other algorithm name hashes with
        // MD5.
        String h = algorithm != null && algorithm.toUpperCase(Locale.ROOT).startsWith("SHA-256") ? "SHA-256" : "MD5";
        return digestHa1(algorithm, hash(h, user + ":" + realm + ":" + password), method, uri, nonce, qop, nc, cnonce);
    }

    /** The digest response from HA1, the hash of user:realm:password (given as such by the md5 setting). */
    static String digestHa1(String algorithm, String ha1, String method, String uri, String nonce, String qop, String nc,
            String cnonce) {
        String alg = algorithm == null || algorithm.isEmpty() ? "MD5" : algorithm.toUpperCase(Locale.ROOT);
        String h = alg.startsWith("SHA-256") ? "SHA-256" : "MD5";
        // The -sess forms rehash HA1 with nonce and cnonce for each response.
        if (alg.endsWith("-SESS"))
            ha1 = hash(h, ha1 + ":" + nonce + ":" + cnonce);
        String ha2 = hash(h, method + ":" + uri);
        // Without qop, nc and cnonce take no part.
        if (qop == null || qop.isEmpty())
            return hash(h, ha1 + ":" + nonce + ":" + ha2);
        return hash(h, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    /** The Authorization value answering a challenge for a request, with our credentials. */
    String credentials(Map<String, String> ch, String method, String uri) {
        String realm = ch.getOrDefault("realm", ""), nonce = ch.getOrDefault("nonce", "");
        String alg = ch.getOrDefault("algorithm", ""), opaque = ch.get("opaque"), qop = null;
        // Only "auth" is taken; a challenge offering just auth-int is answered without qop.
        for (String q : ch.getOrDefault("qop", "").split(","))
            if (q.trim().equalsIgnoreCase("auth"))
                qop = "auth";
        // The count restarts with each new nonce: the third use of one nonce sends nc=00000003.
        if (!nonce.equals(lastNonce)) {
            lastNonce = nonce;
            nonceCount = 0;
        }
        String nc = String.format("%08x", ++nonceCount), cnonce = randomId();
        // HA1 from the md5 setting is an MD5 value, so it serves only when no password is set and
        // the algorithm is not SHA.
        boolean useHa1 = password.isEmpty() && !ha1.isEmpty() && !alg.toUpperCase(Locale.ROOT).startsWith("SHA");
        StringBuilder sb = new StringBuilder("Digest username=\"" + authUser + "\", realm=\"" + realm + "\", nonce=\""
                + nonce + "\", uri=\"" + uri + "\", response=\""
                + (useHa1 ? digestHa1(alg, ha1, method, uri, nonce, qop, nc, cnonce)
                        : digest(alg, authUser, realm, password, method, uri, nonce, qop, nc, cnonce)) + "\"");
        if (!alg.isEmpty())
            sb.append(", algorithm=").append(alg);
        if (opaque != null)
            sb.append(", opaque=\"").append(opaque).append('"');
        if (qop != null)
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        return sb.toString();
    }

    // ---------------------------------------------------------------- dialogs and transactions

    /**
     * What the requests of one dialog share (also of a registration, a subscription, or a single
     * request outside a dialog): ids, URIs, route set and CSeq.
     */
    static class Dialog {
        String callId = "", localTag = "", remoteTag = "";
        /** From and To values without tags, and the Request-URI. */
        String localUri = "", remoteUri = "", remoteTarget = "";
        List<String> routes = new ArrayList<>();
        int localCseq, remoteCseq = -1;
        boolean confirmed;
    }

    /** Gets the responses of a client transaction: provisional ones and the final one. */
    interface ResponseHandler {
        /** A timeout comes as a made-up 408, a transport failure as a made-up 503. */
        void onResponse(ClientTx tx, Msg response);
    }

    /** A request we sent, retransmitted over UDP until answered (RFC 3261 17.1). */
    static class ClientTx {
        Msg req;
        Dialog dialog;
        ResponseHandler handler;
        String key = "", host = "";
        int port, transport, authTries;
        Object conn;
        byte[] data, ack;
        long start, next, interval;
        boolean provisional, done;
    }

    /** A request we got, with the last answer, sent again on a retransmission (RFC 3261 17.2). */
    static class ServerTx {
        Msg req;
        String key = "", toTag = randomId();
        byte[] last;
        int code;
        long next, interval, expire;
        boolean acked;
        /** The line of an INVITE, told when it is cancelled or its 2xx is never acknowledged. */
        Endpoint owner;
    }

    /**
     * A subscription we made (watching a peer's presence or dialogs, or our mailbox), or one made
     * to us (incoming: a watcher of our presence or dialogs).
     */
    static class Subscription {
        String event = "", target = "", lastBody;
        Dialog dialog;
        int expires;
        long refreshAt;
        boolean incoming;
    }

    /** A new dialog from our account to a URI, with fresh Call-ID and tag. */
    Dialog newDialog(String uri) {
        readAccount();
        Dialog d = new Dialog();
        // Call-ID and tag are fresh for each new dialog; nothing here checks them against dialogs
        // in use.
        d.callId = randomId() + "@" + localHost;
        d.localTag = randomId();
        // Quotes are removed from the display name so it cannot end the quoted string early.
        d.localUri = (displayName.isEmpty() ? "" : "\"" + displayName.replace("\"", "") + "\" ") + "<" + aor() + ">";
        d.remoteUri = "<" + uri + ">";
        d.remoteTarget = uri;
        return d;
    }

    /** The dialog a request creates on our side (UAS), with our tag. */
    Dialog uasDialog(Msg req, String toTag) {
        Dialog d = new Dialog();
        d.callId = req.get("Call-ID");
        d.localTag = toTag;
        d.remoteTag = tag(req.get("From"));
        d.localUri = stripTag(req.get("To"));
        d.remoteUri = stripTag(req.get("From"));
        // The target is the first Contact, else the From URI.
        d.remoteTarget = req.get("Contact").isEmpty() ? uriOf(req.get("From")) : uriOf(req.getAll("Contact").get(0));
        // As a UAS the route set is kept in Record-Route order; as a UAC (updateDialog) it is
        // reversed.
        d.routes = req.getAll("Record-Route");
        d.remoteCseq = req.cseq();
        d.confirmed = true;
        return d;
    }

    /** Takes the peer's tag, target and (until confirmed) route set from an answer (UAC). */
    void updateDialog(Dialog d, Msg r) {
        String t = tag(r.get("To"));
        // A 100, an answer without To tag and a failure leave the dialog as it was.
        if (t.isEmpty() || r.status < 101 || r.status >= 300)
            return;
        d.remoteTag = t;
        if (!r.getAll("Contact").isEmpty())
            d.remoteTarget = uriOf(r.getAll("Contact").get(0));
        // The route set is fixed once the dialog is confirmed; later answers may change only tag
        // and target.
        if (!d.confirmed) {
            d.routes = r.getAll("Record-Route");
            Collections.reverse(d.routes);
        }
        if (r.status >= 200)
            d.confirmed = true;
    }

    /** A request of a dialog; cseq ≥ 0 gives the number (ACK, CANCEL), else the next one is taken. */
    Msg buildRequest(Dialog d, String method, int cseq) {
        Msg m = new Msg();
        m.method = method;
        m.uri = d.remoteTarget;
        m.add("Max-Forwards", PhoneCore.intToStr(core.maxForwards > 0 ? core.maxForwards : 70));
        for (String r : d.routes)
            m.add("Route", r);
        m.add("From", d.localUri + ";tag=" + d.localTag);
        m.add("To", d.remoteUri + (d.remoteTag.isEmpty() ? "" : ";tag=" + d.remoteTag));
        m.add("Call-ID", d.callId);
        // A new dialog's first request gets CSeq 1, since localCseq starts at 0.
        m.add("CSeq", (cseq >= 0 ? cseq : ++d.localCseq) + " " + method);
        if (method.matches("INVITE|SUBSCRIBE|REFER|REGISTER|NOTIFY"))
            m.add("Contact", contact());
        if (method.equals("INVITE"))
            m.add("Allow", ALLOW);
        m.add("User-Agent", agentName());
        // An ACK carries no custom headers.
        if (!method.equals("ACK")) {
            addHeaders(m, customHeaders.get(0));
            Endpoint ep = findLine(d.callId);
            if (ep != null)
                addHeaders(m, customHeaders.get(ep.line));
        }
        return m;
    }

    /**
     * Sends a request in a new client transaction: to its first (loose) Route, else inside a
     * dialog to the Request-URI, else to the outbound proxy or the server when one is set.
     */
    synchronized ClientTx sendRequest(Msg req, Dialog d, ResponseHandler handler) {
        ClientTx tx = new ClientTx();
        tx.req = req;
        tx.dialog = d;
        tx.handler = handler;
        List<String> routes = req.getAll("Route");
        // A To tag means inside a dialog, so it goes to the peer's target unless a Route leads
        // elsewhere; the proxy wins over the server.
        String hop = !routes.isEmpty() ? uriOf(routes.get(0))
                : !tag(req.get("To")).isEmpty() || (proxy.isEmpty() && server.isEmpty()) ? req.uri
                : proxy.isEmpty() ? server : proxy;
        Object[] hp = hostPort(hop);
        tx.host = (String) hp[0];
        tx.port = (Integer) hp[1];
        // A transport parameter of the hop overrides the configured transport.
        tx.transport = (Integer) hp[2] >= 0 ? (Integer) hp[2] : transport();
        startTx(tx, null);
        return tx;
    }

    /** (Re)starts a client transaction: a new top Via (branch given for CANCEL), sent now. */
    void startTx(ClientTx tx, String branch) {
        // A CANCEL takes its INVITE's branch so the next hop matches them.
        String b = branch != null ? branch : "z9hG4bK" + randomId();
        tx.req.remove("Via");
        // rport asks the peer to answer to the port the request came from.
        tx.req.headers.add(0, new String[] { "Via", "SIP/2.0/" + (tx.transport == 0 ? "UDP " : streamName() + " ") + localHost + ":" + localPort
                + ";branch=" + b + ";rport" });
        // The key holds the method, so a CANCEL and its INVITE, sharing a branch, are separate
        // transactions.
        tx.key = b + " " + tx.req.method;
        tx.data = tx.req.toBytes();
        tx.start = PhoneCore.now();
        tx.interval = T1;
        tx.next = tx.start + T1;
        tx.done = tx.provisional = false;
        // An ACK expects no answer and is never kept.
        if (!tx.req.method.equals("ACK"))
            clientTxs.put(tx.key, tx);
        if (tx.req.method.equals("INVITE"))
            lastSentInvite = tx.req;
        // A transport failure ends the transaction at once, so the handler runs before sendRequest
        // returns.
        if (!transmit(tx.data, tx.host, tx.port, tx.transport, tx.conn) && !tx.req.method.equals("ACK"))
            fail(tx, core.proxyAuthFailed ? 407 : 503, core.proxyAuthFailed ? "Proxy Authentication Required" : "Service Unavailable");
    }

    /** Sends a transaction's request once more (a 2xx retransmitted, answered by the same ACK). */
    void retransmit(ClientTx tx) {
        transmit(tx.data, tx.host, tx.port, tx.transport, tx.conn);
    }

    /** Cancels an INVITE transaction that got a provisional answer (RFC 3261 9.1), with its line's custom headers. */
    synchronized void cancel(ClientTx invite) {
        Endpoint ep = findLine(invite.req.get("Call-ID"));
        cancel(invite, ep == null ? null : customHeaders.get(ep.line));
    }

    /**
     * The CANCEL of an INVITE transaction: its fixed headers, then the custom headers of all lines
     * and lineHeaders (those of its line, API_Hangup's Reason among them), as buildRequest adds them.
     */
    synchronized void cancel(ClientTx invite, String lineHeaders) {
        Msg c = new Msg();
        c.method = "CANCEL";
        c.uri = invite.req.uri;
        for (String[] h : invite.req.headers)
            if (h[0].matches("(?i)Max-Forwards|Route|From|To|Call-ID|User-Agent"))
                c.add(h[0], h[1]);
        c.add("CSeq", invite.req.cseq() + " CANCEL");
        addHeaders(c, customHeaders.get(0));
        addHeaders(c, lineHeaders);
        ClientTx tx = new ClientTx();
        tx.req = c;
        tx.host = invite.host;
        tx.port = invite.port;
        tx.transport = invite.transport;
        tx.conn = invite.conn;
        startTx(tx, param(invite.req.getAll("Via").get(0), "branch"));
    }

    /** Ends a transaction with a made-up final answer (timeout, transport failure). */
    void fail(ClientTx tx, int code, String reason) {
        Msg r = new Msg();
        r.status = code;
        r.reason = reason;
        for (String h : new String[] { "From", "To", "Call-ID", "CSeq" })
            r.add(h, tx.req.get(h));
        tx.done = true;
        clientTxs.remove(tx.key);
        log(3, "EVENT,SIP " + tx.req.method + " failed: " + code + " " + reason);
        deliver(tx, r);
    }

    void deliver(ClientTx tx, Msg r) {
        if (tx.handler == null)
            return;
        try {
            tx.handler.onResponse(tx, r);
        } catch (Throwable e) {
            core.logException(2, "UserAgent response " + tx.req.method, e);
        }
    }

    /** A response for the client transaction of its branch (or a 2xx repeated for a line). */
    void onResponse(Msg r) {
        // Answers are matched by top-Via branch and CSeq method.
        ClientTx tx = clientTxs.get(r.branch() + " " + r.cseqMethod());
        if (tx == null) {
            // A 2xx to INVITE whose transaction is gone is a retransmission; the line sends its
            // ACK again.
            Endpoint ep = r.status >= 200 && r.status < 300 && r.cseqMethod().equals("INVITE") ? findLine(r.get("Call-ID")) : null;
            if (ep != null)
                ep.resendAck();
            return;
        }
        boolean invite = tx.req.method.equals("INVITE");
        if (tx.done) {
            // A repeated failure answer to a finished INVITE gets the same ACK again; anything
            // else is dropped.
            if (invite && r.status >= 300 && tx.ack == null)
                tx.ack = failureAck(tx, r);
            if (tx.ack != null)
                transmit(tx.ack, tx.host, tx.port, tx.transport, tx.conn);
            return;
        }
        if (r.status < 200) {
            tx.provisional = true;
            // After a provisional answer a non-INVITE request is retransmitted every T2.
            if (!invite)
                tx.interval = T2;
            deliver(tx, r);
            return;
        }
        if (invite && r.status >= 300) {
            // The failure ACK goes before authorize, so a challenged INVITE is acknowledged in its
            // own transaction.
            tx.ack = failureAck(tx, r);
            transmit(tx.ack, tx.host, tx.port, tx.transport, tx.conn);
        }
        if ((r.status == 401 || r.status == 407) && authorize(tx, r))
            return;
        tx.done = true;
        // From now on start times the 32 s cleanup of a finished transaction.
        tx.start = PhoneCore.now();
        // An INVITE failure stays kept (it has an ACK) to answer repeats; other finished
        // transactions go now.
        if (tx.ack == null)
            clientTxs.remove(tx.key);
        deliver(tx, r);
    }

    /** The ACK of a failure answer to an INVITE, in its transaction (RFC 3261 17.1.1.3). */
    byte[] failureAck(ClientTx tx, Msg r) {
        Msg ack = new Msg();
        ack.method = "ACK";
        ack.uri = tx.req.uri;
        ack.add("Via", tx.req.getAll("Via").get(0));
        for (String[] h : tx.req.headers)
            if (h[0].matches("(?i)Max-Forwards|Route|From|Call-ID"))
                ack.add(h[0], h[1]);
        ack.add("To", r.get("To"));
        ack.add("CSeq", tx.req.cseq() + " ACK");
        return ack.toBytes();
    }

    /**
     * Answers a 401/407 challenge: the request again with credentials, the next CSeq and a new
     * branch. Once per challenge: a second one without stale=true is the failure it reports.
     */
    boolean authorize(ClientTx tx, Msg r) {
        String name = r.status == 401 ? "Authorization" : "Proxy-Authorization";
        Map<String, String> ch = authParams(r.get(r.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate"));
        boolean stale = "true".equalsIgnoreCase(ch.get("stale"));
        // One answer per challenge unless the server says stale=true, and never more than four.
        if (!"Digest".equalsIgnoreCase(ch.get("scheme")) || (tx.authTries > 0 && !stale) || tx.authTries > 3)
            return false;
        readAccount();
        tx.authTries++;
        // the challenged branch stays known until the cleanup: a repeated challenge is ACKed again
        ClientTx old = new ClientTx();
        old.req = tx.req;
        old.key = tx.key;
        old.host = tx.host;
        old.port = tx.port;
        old.transport = tx.transport;
        old.conn = tx.conn;
        old.ack = tx.ack;
        old.done = true;
        old.start = PhoneCore.now();
        clientTxs.put(old.key, old);
        Msg req = tx.req;
        // In a dialog the dialog's counter moves too, so its later requests never reuse this CSeq.
        req.set("CSeq", (tx.dialog != null ? ++tx.dialog.localCseq : req.cseq() + 1) + " " + req.method);
        // Only the newest credentials are sent.
        req.remove(name);
        req.add(name, credentials(ch, req.method, req.uri));
        // The new attempt builds its own failure ACK, for its own branch.
        tx.ack = null;
        startTx(tx, null);
        return true;
    }

    /** A response to a request; a To tag is added to answers above 100. */
    Msg response(Msg req, int code, String reason, String toTag) {
        Msg m = new Msg();
        m.status = code;
        m.reason = reason == null || reason.isEmpty() ? reasonPhrase(code) : reason;
        List<String> vias = req.getAll("Via");
        for (int i = 0; i < vias.size(); i++) {
            String v = vias.get(i);
            // Only over UDP with rport: the answer goes back to the address and port seen, named
            // in the Via.
            if (i == 0 && req.transport == 0 && param(v, "rport") != null)
                v = v.replaceAll(";\\s*rport(=[^;]*)?", "") + ";received=" + req.srcHost + ";rport=" + req.srcPort;
            m.add("Via", v);
        }
        // Only 101..299 answers to these methods create a dialog and carry Record-Route and
        // Contact.
        boolean dialogCreating = req.method.matches("INVITE|SUBSCRIBE|REFER|NOTIFY") && code > 100 && code < 300;
        if (dialogCreating)
            for (String rr : req.getAll("Record-Route"))
                m.add("Record-Route", rr);
        m.add("From", req.get("From"));
        String to = req.get("To");
        // A 100 never gets a To tag; a To that already has a tag keeps it.
        m.add("To", code > 100 && tag(to).isEmpty() && toTag != null ? to + ";tag=" + toTag : to);
        m.add("Call-ID", req.get("Call-ID"));
        m.add("CSeq", req.get("CSeq"));
        if (dialogCreating)
            m.add("Contact", contact());
        if (code == 405 || (code >= 200 && code < 300 && req.method.matches("INVITE|OPTIONS")))
            m.add("Allow", ALLOW);
        m.add("Server", agentName());
        return m;
    }

    /** Sends an answer of a server transaction (kept for retransmissions, timers set). */
    void sendResponse(ServerTx st, Msg resp) {
        st.last = resp.toBytes();
        st.code = resp.status;
        long now = PhoneCore.now();
        if (resp.status >= 200) {
            st.interval = T1;
            st.next = now + T1;
            // A final answer is kept 64*T1 = 32 s to answer repeats.
            st.expire = now + 64 * T1;
        }
        sendLast(st);
    }

    void sendLast(ServerTx st) {
        // Answers go to the request's source address and port, on the connection it came on.
        transmit(st.last, st.req.srcHost, st.req.srcPort, st.req.transport, st.req.conn);
    }

    /** Answers a request with a status code (and its usual reason phrase). */
    void reply(ServerTx st, int code, String reason) {
        sendResponse(st, response(st.req, code, reason, st.toTag));
    }

    // ---------------------------------------------------------------- transports

    /** A TCP connection (made by us or accepted) whose thread frames the stream into messages. */
    class TcpConn extends Thread {
        final Socket socket;
        final String key;
        final OutputStream out;

        TcpConn(Socket s) throws IOException {
            super("UserAgentTcp");
            socket = s;
            // The key has the form connection() uses (ip:port), so an accepted connection is
            // reused for sends to that ip:port.
            key = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            out = s.getOutputStream();
            setDaemon(true);
            tcpConns.put(key, this);
            start();
        }

        /**
         * Synchronized so two messages never interleave on the stream.
         */
        synchronized void write(byte[] b) throws IOException {
            out.write(b);
            out.flush();
        }

        @Override
        public void run() {
            byte[] buf = new byte[16384];
            int len = 0;
            try (InputStream in = socket.getInputStream()) {
                while (active && !socket.isClosed()) {
                    // The buffer doubles when full; past 1 MiB (below) the connection is dropped.
                    if (len == buf.length)
                        buf = Arrays.copyOf(buf, buf.length * 2);
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0)
                        break;
                    len += n;
                    int f;
                    // One read may hold several messages; each is handed on and the rest moved to
                    // the front.
                    while (len > 0 && (f = Msg.frameLength(buf, len)) > 0) {
                        receive(socket.getInetAddress().getHostAddress(), socket.getPort(), buf, f, socket.getLocalPort(), 1,
                                socket.getInetAddress(), null, this);
                        System.arraycopy(buf, f, buf, 0, len - f);
                        len -= f;
                    }
                    if (buf.length > 1 << 20)
                        break;
                }
            } catch (Throwable e) {
                if (active)
                    log(4, "EVENT,tcp connection " + key + " closed: " + e);
            } finally {
                // Removes the entry only while it is this connection, not a newer one under the
                // same key.
                tcpConns.remove(key, this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (Throwable e) {
            }
        }

        /** Whether writes can still go through this connection. */
        boolean usable() {
            return !socket.isClosed();
        }
    }

    /** 0 UDP or 1 a stream (TCP, or TLS and the tunnels through connection()) for the configured transport. */
    int transport() {
        return PhoneCore.transport <= 0 ? 0 : 1;
    }

    /** The Via and Contact name of the stream transport. */
    static String streamName() {
        return PhoneCore.transport >= 2 && PhoneCore.transport <= 5 ? "TLS" : "TCP";
    }

    /**
     * The stream connection to host:port, made when there is none. With transport 2 (TLS) and the
     * tunnels (3 to 5) it is the agent's one TlsConnectionThread: that connects (with its retries
     * and the HTTP proxy of transport 5), reads, frames and answers keys itself; the TcpConn around
     * its socket hands the writes to it and stops it on close.
     */
    TcpConn connection(String host, int port) throws IOException {
        boolean tls = PhoneCore.transport >= 2 && PhoneCore.transport <= 5;
        // TLS and the tunnels use a single connection for every destination, keyed "tls".
        String key = tls ? "tls" : InetAddress.getByName(host).getHostAddress() + ":" + port;
        TcpConn c = tcpConns.get(key);
        if (c != null && c.usable())
            return c;
        if (tls) {
            if (c != null)
                c.close();
            core.loadTrustedCerts();
            // the account as TlsConnectionThread reads it: the server, and the proxy it connects to
            core.serverdomainandport = core.getParam("serveraddress", host);
            core.serveraddr = core.stripPort(core.serverdomainandport);
            core.serverport = core.extractPort(core.serverdomainandport, 5060);
            core.proxyaddr = host;
            core.proxyport = port;
            TlsConnectionThread t = new TlsConnectionThread(this);
            // Fails below 1 or after 3 s.
            if (t.connectWithTimeout(host, port, 3000) < 1)
                throw new IOException("tls connection to " + host + ":" + port + " failed");
            // The TcpConn constructor also maps it under its socket's ip:port and starts it, so
            // run() below is the TLS thread's loop.
            c = new TcpConn(t.socket) {
                @Override
                synchronized void write(byte[] b) throws IOException {
                    // a copy: the tunnels scramble what they send in place
                    if (!t.sendBytes(host, port, b.clone(), b.length, null, true))
                        throw new IOException("tls send failed");
                }

                @Override
                public void run() {
                    t.run();
                    // Drops both map entries of this connection.
                    tcpConns.values().removeIf(v -> v == this);
                }

                @Override
                void close() {
                    t.requestStop();
                }

                @Override
                boolean usable() {
                    // the thread reconnects on its own: its first socket may be closed by now
                    return !t.stopped;
                }
            };
            tcpConns.put(key, c);
            return c;
        }
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        // A plain TCP connect waits at most 3 s.
        s.connect(new InetSocketAddress(host, port), 3000);
        log(4, "EVENT,tcp connected to " + key);
        return new TcpConn(s);
    }

    /** Sends bytes over UDP, or over the stream connection given (or one to host:port). */
    boolean transmit(byte[] data, String host, int port, int transport, Object conn) {
        try {
            // Traced and kept in the history before sending, so failed sends are listed too.
            trace(true, host + ":" + port, data, data.length);
            remember(true, null, data, data.length);
            if (transport == 0) {
                udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            } else {
                // A conn that is no usable TcpConn (a TlsConnectionThread among them) is replaced
                // by connection(), over TLS the one connection.
                TcpConn c = conn instanceof TcpConn && ((TcpConn) conn).usable() ? (TcpConn) conn : connection(host, port);
                c.write(data);
            }
            return true;
        } catch (Throwable e) {
            log(2, "ERROR,SIP send to " + host + ":" + port + " failed: " + e);
            // Any failure, name resolution included, gives false and a log line.
            return false;
        }
    }

    /**
     * Keeps a message in the history (keep-alives are left out); a received one is also the
     * peer's User-Agent (or Server) for its call.
     */
    void remember(boolean out, Msg m, byte[] data, int len) {
        String text = new String(data, 0, len, StandardCharsets.UTF_8);
        // Whitespace-only keep-alives stay out of the history.
        if (text.trim().isEmpty())
            return;
        Matcher c = CALL_ID.matcher(text);
        // A sent message is not parsed: its Call-ID comes from the text.
        String callId = m != null ? m.get("Call-ID") : c.find() ? c.group(1) : "";
        synchronized (history) {
            history.addLast(new String[] { out ? "1" : "0", callId, text });
            while (history.size() > HISTORY)
                history.removeFirst();
        }
        if (m != null) {
            String agent = m.isRequest() ? m.get("User-Agent") : m.get("Server");
            if (agent.isEmpty())
                agent = m.isRequest() ? m.get("Server") : m.get("User-Agent");
            // The peer's agent is kept only for calls on a line.
            if (!agent.isEmpty() && findLine(callId) != null)
                peerAgents.put(callId, agent);
        }
    }

    /**
     * The newest message of the history that fits: sent (out) or received, of the call (callId;
     * "" any), and its method, status code or CSeq method is what (""; any); skip: how many
     * fitting ones to pass over. "" when none.
     */
    public String lastMessage(boolean out, String callId, String what, int skip) {
        synchronized (history) {
            java.util.Iterator<String[]> it = history.descendingIterator();
            while (it.hasNext()) {
                String[] h = it.next();
                if (!h[0].equals(out ? "1" : "0") || (!callId.isEmpty() && !h[1].equals(callId)))
                    continue;
                if (!what.isEmpty()) {
                    String first = h[2].trim();
                    first = first.substring(0, Math.max(0, first.indexOf('\n') < 0 ? first.length() : first.indexOf('\n'))).trim();
                    Matcher cs = Pattern.compile("(?im)^CSeq[ \\t]*:[ \\t]*\\d+\\s+(\\S+)").matcher(h[2]);
                    // what matches a request's method, a response's code ("200") or a response's
                    // CSeq method ("INVITE" also finds "SIP/2.0 200 OK" of an INVITE).
                    boolean fits = first.toUpperCase(Locale.ROOT).startsWith(what.toUpperCase(Locale.ROOT) + " ")
                            || first.startsWith("SIP/2.0 " + what + " ") || first.equals("SIP/2.0 " + what)
                            || (first.startsWith("SIP/2.0") && cs.find() && cs.group(1).equalsIgnoreCase(what));
                    if (!fits)
                        continue;
                }
                // skip 0 returns the newest fitting message, 1 the one before it.
                if (skip-- <= 0)
                    return h[2];
            }
        }
        return "";
    }

    void trace(boolean out, String addr, byte[] data, int len) {
        if (PhoneCore.logLevel >= 5 || core.debugLevel >= 5 || core.sipMsgNotifications > 0) {
            String text = new String(data, 0, len, StandardCharsets.UTF_8);
            log(5, "EVENT,SIP " + (out ? "sending to " : "received from ") + addr + "\r\n" + text);
            if (core.sipMsgNotifications > 0)
                emit("SIP", -1, out ? 1 : 0, addr, text);
        }
    }

    /**
     * A packet from a transport: parsed and handled under the lock. fromAddr is the sender's
     * resolved address (null: fromHost is used); socket is the UDP socket it came on (null for a
     * stream); conn is the stream connection (our TcpConn, or TlsConnectionThread) answers go back
     * on. Returns false when the bytes were no SIP message (a keep-alive is taken as one).
     */
    public boolean receive(String fromHost, int fromPort, byte[] data, int len, int localPort, int transport,
            InetAddress fromAddr, DatagramSocket socket, Object conn) {
        try {
            Msg m = Msg.parse(data, 0, len);
            if (m == null)
                return new String(data, 0, Math.min(len, 8), StandardCharsets.ISO_8859_1).trim().isEmpty();
            trace(false, fromHost + ":" + fromPort, data, len);
            m.srcHost = fromAddr != null ? fromAddr.getHostAddress() : fromHost;
            m.srcPort = fromPort;
            m.transport = transport == 0 ? 0 : 1;
            m.conn = conn;
            core.lastReceiveTime = PhoneCore.now();
            remember(false, m, data, len);
            synchronized (this) {
                // After a stop messages are dropped but reported as handled.
                if (!active)
                    return true;
                if (m.isRequest())
                    onRequest(m);
                else
                    onResponse(m);
            }
            return true;
        } catch (Throwable e) {
            core.logException(2, "UserAgent receive", e);
            return false;
        }
    }

    /** Binds the UDP socket (core.signalingPort, else any) and a TCP listener on the same port. */
    boolean bind() {
        try {
            InetAddress bindAddr = core.bindIp.isEmpty() ? null : InetAddress.getByName(core.bindIp);
            try {
                // A negative signalingPort binds any port, as 0 does.
                udp = new DatagramSocket(new InetSocketAddress(bindAddr, Math.max(0, core.signalingPort)));
            } catch (IOException e) {
                log(2, "WARNING,SIP port " + core.signalingPort + " busy (" + e.getMessage() + "), any port is used");
                udp = new DatagramSocket(new InetSocketAddress(bindAddr, 0));
            }
            localPort = udp.getLocalPort();
            core.localPort = localPort;
            try {
                tcpListener = new ServerSocket();
                // TCP listens on the UDP port so one Via and Contact port fits both; without it
                // UDP still works.
                tcpListener.bind(new InetSocketAddress(bindAddr, localPort));
            } catch (IOException e) {
                log(3, "EVENT,no tcp listener on " + localPort + ": " + e.getMessage());
                tcpListener = null;
            }
            // The account is read first: the local address depends on proxy or server.
            readAccount();
            localHost = chooseLocalAddress();
            log(3, "EVENT,SIP bound to " + localHost + ":" + localPort);
            return true;
        } catch (Throwable e) {
            core.logException(1, "UserAgent bind", e);
            return false;
        }
    }

    /** The address Via, Contact and SDP show: localip, bindip, else the one that reaches the proxy or server. */
    String chooseLocalAddress() {
        return chooseLocalAddress(core, proxy.isEmpty() ? server : proxy);
    }

    /**
     * The one choice of the local address, for the agent and the core (PhoneCore.getLocalIp):
     * the localip setting, bindip, else the address that reaches target (host[:port]).
     */
    static String chooseLocalAddress(PhoneCore core, String target) {
        if (!core.localIp.isEmpty())
            return core.localIp;
        if (!core.bindIp.isEmpty())
            return core.bindIp;
        return routeAddress(target);
    }

    /**
     * The local IPv4 address the system would use to reach target (host[:port]; "" the loopback):
     * a UDP socket connected to it (no packet is sent) tells; 127.0.0.1 when none does.
     */
    static String routeAddress(String target) {
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket sends nothing; it only picks the route.
            Object[] hp = hostPort(target == null || target.trim().isEmpty() ? "127.0.0.1" : target.trim());
            s.connect(InetAddress.getByName((String) hp[0]), (Integer) hp[1]);
            String a = s.getLocalAddress().getHostAddress();
            if (!a.startsWith("0.") && !a.contains(":"))
                return a;
        } catch (Throwable e) {
        }
        return "127.0.0.1";
    }

    /** Binds the transports and starts their threads and the agent loop. */
    @Override
    public synchronized void start() {
        if (active)
            return;
        // maxLines ≤ 0 means 4 lines; slot 0 is left unused.
        int max = core.maxLines > 0 ? core.maxLines : 4;
        lines = new Endpoint[max + 1];
        // On a bind failure active stays false and no thread starts.
        if (!bind())
            return;
        // Set before the threads start, as their loops end once it is false.
        active = true;
        Thread u = new Thread(this::udpLoop, "UserAgentUdp");
        u.setDaemon(true);
        u.start();
        if (tcpListener != null) {
            Thread t = new Thread(this::acceptLoop, "UserAgentTcpListen");
            t.setDaemon(true);
            t.start();
        }
        super.start();
    }

    void udpLoop() {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (active) {
            try {
                // The length is reset each time, since receive shrinks it to the last packet.
                p.setLength(buf.length);
                udp.receive(p);
                receive(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), localPort, 0, p.getAddress(), udp, null);
            } catch (Throwable e) {
                if (active)
                    core.logException(3, "UserAgent udp receive", e);
            }
        }
    }

    void acceptLoop() {
        while (active) {
            try {
                Socket s = tcpListener.accept();
                s.setTcpNoDelay(true);
                new TcpConn(s);
            } catch (Throwable e) {
                if (active)
                    core.logException(3, "UserAgent tcp accept", e);
            }
        }
    }

    // ---------------------------------------------------------------- the agent loop

    @Override
    public void run() {
        try {
            core.setStage("UserAgent");
            emit("START", "sip");
            while (active) {
                // The 20 ms poll is also the timer tick.
                String cmd = commands.poll(20, TimeUnit.MILLISECONDS);
                if (cmd != null) {
                    busy = true;
                    try {
                        // The command runs before the tick takes the lock; runCommand takes it
                        // itself.
                        runCommand(cmd);
                    } catch (Throwable e) {
                        core.logException(2, "UserAgent command " + cmd, e);
                    } finally {
                        busy = false;
                    }
                }
                synchronized (this) {
                    if (active)
                        tick(PhoneCore.now());
                }
            }
        } catch (InterruptedException e) {
            // stopAgent
        } catch (Throwable e) {
            core.logException(1, "UserAgent run", e);
        }
    }

    /** Timers: retransmissions and timeouts, registration and subscription refresh, keep-alives. */
    void tick(long now) {
        if (core.asynccfgsave > 0 && PhoneCore.isSdk) {
            // the SDK has no window tick: a save asked for (e.g. by the uploaders' queue) runs here
            core.asynccfgsave = 0;
            core.saveStoredSettings();
        }
        for (ClientTx tx : new ArrayList<>(clientTxs.values())) {
            boolean invite = tx.req.method.equals("INVITE");
            if (tx.done) {
                // A finished transaction is kept 32 s for repeated answers, then dropped.
                if (now - tx.start > 32000)
                    clientTxs.remove(tx.key);
            } else if (now - tx.start >= 64 * T1 && !(invite && tx.provisional)) {
                fail(tx, 408, "Request Timeout");
            } else if (invite && tx.provisional && now - tx.start >= TIMER_C) {
                // no final answer: CANCEL, 408; kept (done) until the cleanup, so the 487 is ACKed
                cancel(tx);
                fail(tx, 408, "Request Timeout");
                // fail() removed it; it goes back as finished, with start now, for the cleanup.
                tx.start = now;
                clientTxs.put(tx.key, tx);
            } else if (tx.transport == 0 && now >= tx.next && !(invite && tx.provisional)) {
                retransmit(tx);
                // INVITE doubles unbounded (500, 1000, 2000 ms …); others stop at T2: 500, 1000,
                // 2000, 4000, 4000 …
                tx.interval = invite ? tx.interval * 2 : Math.min(tx.interval * 2, T2);
                tx.next = now + tx.interval;
            }
        }
        for (ServerTx st : new ArrayList<>(serverTxs.values())) {
            // Over UDP a final answer to INVITE is repeated until the ACK, at intervals up to T2.
            if (st.code >= 200 && st.req.method.equals("INVITE") && !st.acked && st.req.transport == 0 && now >= st.next) {
                sendLast(st);
                st.interval = Math.min(st.interval * 2, T2);
                st.next = now + st.interval;
            }
            // An INVITE lives TIMER_C until its final answer, then 32 s, or T4 after the ACK.
            if (now >= st.expire) {
                serverTxs.remove(st.key);
                // The line is told when its INVITE got no ACK.
                if (st.owner != null && !st.acked && st.req.method.equals("INVITE"))
                    st.owner.onServerTxTimeout(st);
            }
        }
        if ((registered && regRefreshAt > 0 && now >= regRefreshAt) || (regRetryAt > 0 && now >= regRetryAt)) {
            // Both cleared first; the answer to this REGISTER sets them again.
            regRefreshAt = regRetryAt = 0;
            sendRegister(regExpires);
        }
        for (Subscription s : new ArrayList<>(subs)) {
            if (s.refreshAt <= 0 || now < s.refreshAt)
                continue;
            s.refreshAt = 0;
            // A watcher that did not refresh is dropped without NOTIFY; ours are refreshed.
            if (s.incoming)
                subs.remove(s);
            else
                sendSubscribe(s, s.expires);
        }
        for (Endpoint ep : lines) {
            AudioContext a = ep == null ? null : ep.audio;
            // Volumes are applied once per AudioContext; a line that gets a new one gets them
            // again.
            if (a != null && volumesApplied.get(ep) != a) {
                volumesApplied.put(ep, a);
                a.setVolumeIn(core.loadVolume(false, a.volumeIn));
                a.setVolumeOut(core.loadVolume(true, a.volumeOut));
            }
        }
        // keepAliveInterval under 1000 is seconds, else ms: 30 gives 30000 ms, 25000 stays 25000;
        // 0 is off.
        long ka = core.keepAliveInterval < 1000 ? core.keepAliveInterval * 1000 : core.keepAliveInterval;
        if (ka > 0 && registered && now >= nextKeepAlive) {
            nextKeepAlive = now + ka;
            Object[] hp = hostPort(proxy.isEmpty() ? server : proxy);
            transmit("\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), (String) hp[0], (Integer) hp[1], transport(), null);
        }
    }

    /**
     * Queues a command for the agent thread: "NAME[,line[,a[,b]]]" where b takes the rest (commas
     * too). REGISTER, UNREGISTER, CALL,line,target, ACCEPT,line, REJECT,line[,code], IGNORE,line,
     * HANGUP,line, FORWARD,line,target, HOLD,line,1|0, TRANSFER,line,target, DTMF,line,digits[,mode],
     * MUTE,line,1|0, CHAT,line,target,text, SUBSCRIBE,line,event,target, UNSUBSCRIBE,line,event,target,
     * RESET, RECONNECT.
     */
    public void queueCommand(String command) {
        if (command != null && command.trim().length() > 0)
            commands.add(command.trim());
    }

    /** Queues command number code (COMMANDS) for a line with its two arguments. */
    public void queueCommand(int code, Endpoint ep, int line, String a, String b) {
        // Code 34 registers; codes outside the table become "CODE" plus the number and are refused
        // by runCommand.
        String name = code == 34 ? "REGISTER" : code > 0 && code < COMMANDS.length ? COMMANDS[code] : "CODE" + code;
        // Commas in a would shift the fields, so they become blanks; b is the last field and keeps
        // its commas.
        queueCommand(name + "," + (ep != null ? ep.line : line) + "," + (a == null ? "" : a.replace(",", " ")) + "," + (b == null ? "" : b));
    }

    /**
     * An event of a transport or a line for the agent: logged at level; a reconnect (a TLS
     * connection made again) registers and subscribes again.
     */
    public void notifyEvent(int level, Endpoint ep, int line, String peer, String text) {
        // Line -2 means no line in the log text.
        log(level, "EVENT," + text + (line != -2 ? " line " + line : "") + (peer == null || peer.isEmpty() ? "" : " " + peer));
        // Any text with "reconnect" in any case queues RECONNECT.
        if (text != null && text.toLowerCase(Locale.ROOT).contains("reconnect"))
            queueCommand("RECONNECT");
    }

    synchronized void runCommand(String cmd) {
        // Limit 4: the last field keeps its commas ("CHAT,2,bob,hi, there" sends "hi, there").
        String[] p = cmd.split(",", 4);
        String name = p[0].trim().toUpperCase(Locale.ROOT);
        // A missing or unreadable line is -1: the first line that fits.
        int line = p.length > 1 ? PhoneCore.parseIntOr(p[1], -1) : -1;
        String a = p.length > 2 ? p[2].trim() : "", b = p.length > 3 ? p[3] : "";
        log(4, "EVENT,command " + cmd);
        switch (name) {
            case "REGISTER": register(); break;
            case "UNREGISTER": unregister(); break;
            case "CALL": call(line, a); break;
            case "ACCEPT": accept(line); break;
            case "REJECT": reject(line, PhoneCore.parseIntOr(a, 486)); break;
            case "IGNORE": ignore(line); break;
            case "HANGUP": hangup(line); break;
            case "FORWARD": forward(line, a); break;
            case "HOLD": hold(line, core.parseBool(a, true)); break;
            case "TRANSFER": transfer(line, a); break;
            case "DTMF": sendDtmf(line, a, PhoneCore.parseIntOr(b, -1)); break;
            case "MUTE": mute(line, core.parseBool(a, true)); break;
            case "CHAT": sendMessage(line, a, b, null); break;
            // The line field is read but not used by SUBSCRIBE and UNSUBSCRIBE.
            case "SUBSCRIBE": subscribe(a, b.trim(), 3600); break;
            case "UNSUBSCRIBE": unsubscribe(a, b.trim()); break;
            case "RESET": reset(); break;
            case "RECONNECT":
                // The streams are closed so the next send connects again; only a registration in
                // use or under way is renewed.
                for (TcpConn c : tcpConns.values())
                    c.close();
                if (registered || registerStatus == 0)
                    register();
                reset();
                break;
            default: log(2, "WARNING,unknown command " + cmd);
        }
    }

    /**
     * Stops the agent: hangs up the calls, unregisters first when asked (waiting up to 2 s for
     * the answer), closes the sockets so the threads end.
     */
    public void stopAgent(boolean unregisterFirst) {
        if (!active)
            return;
        synchronized (this) {
            for (int i = 1; i < lines.length; i++)
                if (lines[i] != null)
                    lines[i].hangup();
            if (unregisterFirst && registered)
                unregister();
        }
        // Waits outside the lock: the REGISTER answer is handled under it by a receive thread.
        for (long end = PhoneCore.now() + 2000; registered && unregisterFirst && PhoneCore.now() < end;)
            PhoneCore.sleepMillis(20);
        synchronized (this) {
            // Cleared before the sockets close, so the receive threads' errors are not logged.
            active = false;
            udp.close();
            try {
                if (tcpListener != null)
                    tcpListener.close();
            } catch (IOException e) {
            }
            for (TcpConn c : tcpConns.values())
                c.close();
        }
        // Wakes the agent loop from its poll.
        interrupt();
        emit("STOP", "sip");
    }

    public void requestStop() {
        stopAgent(true);
    }

    // ---------------------------------------------------------------- the account and registration

    /** Reads the account from the settings (each time, so changed settings take effect). */
    void readAccount() {
        server = core.getParam("serveraddress", "").trim();
        proxy = core.getParam("proxyaddress", "").trim();
        user = core.getParam("username", "").trim();
        password = core.decodeValue(core.getParam("password", ""));
        String md5 = core.getParam("md5", "").trim();
        // Taken only as exactly 32 hex digits, lower-cased; anything else means none.
        ha1 = md5.matches("[0-9a-fA-F]{32}") ? md5.toLowerCase(Locale.ROOT) : "";
        // authusername, else sipusername, else username.
        authUser = core.getParam("authusername", core.getParam("sipusername", user)).trim();
        if (authUser.isEmpty())
            authUser = user;
        displayName = core.getParam("displayname", "").trim();
        String realm = core.getParam("realm", "").trim();
        // The realm setting wins, else the server as given, else our address.
        domain = !realm.isEmpty() ? realm : server.isEmpty() ? localHost : server;
    }

    /** Our address of record, sip:user@domain. */
    String aor() {
        return "sip:" + user + "@" + domain;
    }

    String contact() {
        // The public address serves only over UDP, where the registrar reported it.
        boolean pub = !publicHost.isEmpty() && transport() == 0;
        return "<sip:" + (user.isEmpty() ? "" : user + "@") + (pub ? publicHost : localHost) + ":" + (pub ? publicPort : localPort)
                + (transport() == 1 ? ";transport=" + streamName().toLowerCase(Locale.ROOT) : "") + ">";
    }

    /**
     * The Contact of our REGISTER: ours, with the push parameters (RFC 8599 style) while push can
     * reach us: pn-provider (fcm, or the gateway's host when only the gateway can), pn-prid (the
     * client id) and pn-param (the package name).
     */
    String registerContact() {
        String c = contact();
        int level = core.getPushLevel();
        if (level < 1)
            return c;
        // The gateway's host: scheme removed, cut at the first ':', '/' or '?'.
        String gw = PhoneCore.gatewayUrl.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[:/?].*$", "");
        String provider = level == 2 && !gw.isEmpty() ? gw : "fcm";
        // The parameters go inside the closing '>' of the Contact.
        return c.substring(0, c.length() - 1) + ";pn-provider=" + uriParam(provider) + ";pn-prid=" + uriParam(PhoneCore.clientId)
                + (core.getDefaultPackageName().isEmpty() ? "" : ";pn-param=" + uriParam(core.getDefaultPackageName())) + ">";
    }

    /** A URI parameter value: characters outside the unreserved ones and []/:&+$ as %XX. */
    static String uriParam(String v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xff);
            // Every other byte of the UTF-8 form becomes %XX.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.!~*'()[]/:&+$".indexOf(ch) >= 0)
                sb.append(ch);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    String agentName() {
        return PhoneCore.userAgent == null || PhoneCore.userAgent.isEmpty() ? "QuariVia" : PhoneCore.userAgent;
    }

    /** A number, user, user@host or SIP URI as a SIP URI (our domain when it has none). */
    String toUri(String target) {
        String t = target.trim();
        // A name-addr is reduced to its URI.
        if (t.contains("<"))
            t = uriOf(t);
        String l = t.toLowerCase(Locale.ROOT);
        if (l.startsWith("sip:") || l.startsWith("sips:"))
            return t;
        if (l.startsWith("tel:"))
            t = t.substring(4);
        readAccount();
        // A bare number or user gets our domain: "100" becomes sip:100@domain.
        return "sip:" + (t.contains("@") ? t : t + "@" + domain);
    }

    /**
     * Registers the account of the settings (serveraddress, username, password, authusername,
     * displayname, proxyaddress, realm) for registerinterval seconds (3600 when not set).
     * Returns false when no server or username is set.
     */
    public synchronized boolean register() {
        readAccount();
        if (server.isEmpty() || user.isEmpty()) {
            regFailReason = "no server or username";
            setRegState(2, regFailReason);
            return false;
        }
        if (active)
            localHost = chooseLocalAddress();
        // A changed account starts a new registration dialog (new Call-ID) and forgets the public
        // address; else Call-ID stays and CSeq grows.
        String account = aor() + "|" + server + "|" + proxy + "|" + authUser + "|" + transport();
        if (reg == null || !account.equals(regAccount)) {
            reg = newDialog(aor());
            // The Request-URI is the domain without a user part.
            reg.remoteTarget = "sip:" + domain;
            regAccount = account;
            publicHost = "";
            publicPort = 0;
        }
        regExpires = core.registerInterval > 0 ? (int) core.registerInterval : 3600;
        setRegState(0, "Registering...");
        sendRegister(regExpires);
        return true;
    }

    /** Removes our binding (expires 0); the answer reports Unregistered. */
    public synchronized void unregister() {
        regRefreshAt = regRetryAt = 0;
        // Without a registration dialog or while stopped there is nothing to send; the state is
        // just reported.
        if (reg == null || !active) {
            registered = false;
            setRegState(3, "Unregistered");
            return;
        }
        sendRegister(0);
    }

    void sendRegister(int expires) {
        Msg req = buildRequest(reg, "REGISTER", -1);
        String c = registerContact();
        // The Contact differs from the plain one only when push parameters were added.
        regPush = !c.equals(contact());
        req.set("Contact", c);
        // a changed Contact takes back the one registered before
        if (!regContact.isEmpty() && !regContact.equals(c))
            req.add("Contact", regContact + ";expires=0");
        // Remembered only while the binding is asked to last.
        regContact = expires > 0 ? c : "";
        req.add("Expires", String.valueOf(expires));
        // expires goes with the answer, which tells a removal (0) from a registration.
        sendRequest(req, reg, (tx, r) -> onRegisterAnswer(r, expires));
    }

    void onRegisterAnswer(Msg r, int expires) {
        if (r.status < 200)
            return;
        if (!r.get("Server").isEmpty())
            serverAgent = r.get("Server");
        long now = PhoneCore.now();
        // On 423 the server's Min-Expires is taken only when larger; otherwise it counts as
        // failure.
        if (r.status == 423 && expires > 0 && PhoneCore.parseIntOr(r.get("Min-Expires"), 0) > expires) {
            regExpires = PhoneCore.parseIntOr(r.get("Min-Expires"), 0);
            sendRegister(regExpires);
            return;
        }
        if (r.status >= 300) {
            registered = false;
            regFailCode = r.status;
            regFailReason = r.status + " " + r.reason;
            // 408 and 5xx try again after 30 s; other failures wait for a new register().
            regRetryAt = r.status == 408 || r.status >= 500 ? now + 30000 : 0;
            setRegState(2, regFailReason);
            return;
        }
        if (expires == 0) {
            registered = false;
            setRegState(3, "Unregistered");
            return;
        }
        List<String> vias = r.getAll("Via");
        String rec = vias.isEmpty() ? null : param(vias.get(0), "received"), rport = vias.isEmpty() ? null : param(vias.get(0), "rport");
        int pp = PhoneCore.parseIntOr(rport == null ? "" : rport, 0);
        // Over UDP the registrar saw another address or port than ours and than the known public
        // one: register again with it, once per change.
        if (transport() == 0 && pp > 0 && ((rec != null && !rec.isEmpty() && !rec.equals(localHost)) || pp != localPort)
                && !((rec == null ? localHost : rec).equals(publicHost) && pp == publicPort)) {
            publicHost = rec == null || rec.isEmpty() ? localHost : rec;
            publicPort = pp;
            core.publicAddress = publicHost;
            core.publicPort = publicPort;
            log(3, "EVENT,public address " + publicHost + ":" + publicPort + ", register again");
            sendRegister(expires);
            return;
        }
        int granted = -1;
        // The granted time: our Contact's expires, else the Expires header, else what was asked.
        for (String c : r.getAll("Contact"))
            if (uriOf(c).equals(uriOf(registerContact())) && param(c, "expires") != null)
                granted = PhoneCore.parseIntOr(param(c, "expires"), -1);
        if (granted < 0)
            granted = PhoneCore.parseIntOr(r.get("Expires"), expires);
        registered = true;
        regFailCode = 0;
        // Refresh at 80% of the granted time, at least 5 s: 3600 s gives 2880 s, 4 s gives 5 s.
        regRefreshAt = now + Math.max(5000L, granted * 800L);
        core.pushRegistered = regPush;
        setRegState(1, "Registered");
    }

    /** Keeps the registration state and reports a change (a failure each time) as REGISTER and STATUS. */
    void setRegState(int status, String text) {
        // A failure is reported each time; other states only when they change.
        boolean changed = status != registerStatus || status == 2;
        registerStatus = status;
        core.registered = registered;
        core.registerStatus = status;
        if (status == 1 && PhoneCore.chatState == 0)
            PhoneCore.chatState = 1;
        // Push is no longer registered after a failure or an unregistration.
        if (status >= 2)
            core.pushRegistered = false;
        if (!changed)
            return;
        log(3, "EVENT,register " + status + " " + text);
        emit("REGISTER", -1, status, 1, text);
        String st = status == 0 ? text : status == 1 ? "Registered" : status == 2 ? "Register failed" : "Unregistered";
        emit("STATUS", -1, st, "", "", user, 0, reg == null ? "" : reg.callId);
    }

    public boolean isRegistered() {
        return registered;
    }

    /** "code reason" of the last failed registration, or "". */
    public String getRegFailReason() {
        return registerStatus == 2 ? regFailReason : "";
    }

    // ---------------------------------------------------------------- requests we get

    void onRequest(Msg m) {
        String method = m.method;
        // A failure ACK has its INVITE's branch, so it is keyed with INVITE to find that
        // transaction.
        String key = m.branch() + " " + (method.equals("ACK") ? "INVITE" : method);
        ServerTx st = serverTxs.get(key);
        if (st != null) {
            if (method.equals("ACK")) {
                st.acked = true;
                // After the ACK the transaction stays only T4 more, for repeats.
                st.expire = Math.min(st.expire, PhoneCore.now() + T4);
            } else if (st.last != null) {
                // A repeated request gets the last answer again; one not yet answered gets
                // nothing.
                sendLast(st);
            }
            return;
        }
        // An ACK without transaction (of a 2xx) goes to the call's line.
        if (method.equals("ACK")) {
            Endpoint ep = findLine(m.get("Call-ID"));
            if (ep != null)
                ep.onAck(m);
            return;
        }
        st = new ServerTx();
        st.req = m;
        st.key = key;
        // An INVITE waits up to TIMER_C for its final answer; others stay 32 s.
        st.expire = PhoneCore.now() + (method.equals("INVITE") ? TIMER_C : 64 * T1);
        serverTxs.put(key, st);
        lastReceived.put(method, m);
        if (method.equals("INVITE"))
            lastReceivedInvite = m;
        if (method.equals("CANCEL")) {
            // A CANCEL shares its INVITE's branch; it gets 200, or 481 when the INVITE is unknown.
            ServerTx inv = serverTxs.get(m.branch() + " INVITE");
            reply(st, inv == null ? 481 : 200, null);
            // Only an INVITE not yet finally answered is ended; a line answers it itself.
            if (inv != null && inv.code < 200) {
                if (inv.owner != null)
                    inv.owner.onCancel();
                else
                    reply(inv, 487, null);
            }
            return;
        }
        if (method.equals("INVITE"))
            reply(st, 100, null);
        String toTag = tag(m.get("To"));
        // A To tag means inside a dialog: a line by Call-ID and our tag, else a subscription.
        if (!toTag.isEmpty()) {
            Endpoint ep = findLine(m.get("Call-ID"));
            Subscription s = findSubByDialog(m.get("Call-ID"), toTag);
            if (ep != null && ep.dialog.localTag.equals(toTag))
                ep.onRequest(st, m);
            else if (s != null && method.equals("NOTIFY"))
                onNotify(st, m, s);
            else if (s != null && method.equals("SUBSCRIBE"))
                onSubscribe(st, m, s);
            else if (method.equals("NOTIFY"))
                onNotify(st, m, null);
            else
                reply(st, 481, null);
            return;
        }
        switch (method) {
            case "INVITE": {
                String caller = userOf(uriOf(m.get("From")));
                if (isBlocked(caller)) {
                    // A blocked caller is declined before any line is taken.
                    reply(st, 603, null);
                    log(3, "EVENT,call from " + caller + " blocked");
                    emit("BLOCK", -1, caller, "blacklist");
                    return;
                }
                int line = freeLine();
                // No free line or do-not-disturb: busy.
                if (line < 0 || core.dndOn) {
                    reply(st, 486, null);
                    return;
                }
                lines[line] = new Endpoint(this, line);
                String agent = m.get("User-Agent");
                if (!agent.isEmpty())
                    peerAgents.put(m.get("Call-ID"), agent);
                lines[line].onIncoming(st, m);
                break;
            }
            case "MESSAGE": onMessage(st, m, -1); break;
            case "OPTIONS": reply(st, 200, null); break;
            case "SUBSCRIBE": onSubscribe(st, m, null); break;
            case "NOTIFY": onNotify(st, m, null); break;
            case "INFO":
                reply(st, 200, null);
                onInfo(-1, m);
                break;
            case "BYE": reply(st, 481, null); break;
            default: reply(st, 405, null);
        }
    }

    /** A MESSAGE: answered 200, emitted as CHAT (or CHATCOMPOSING for an isComposing body). */
    void onMessage(ServerTx st, Msg m, int line) {
        reply(st, 200, null);
        String from = userOf(uriOf(m.get("From"))), to = userOf(uriOf(m.get("To"))), text = m.bodyText();
        // USSD is checked before isComposing and plain chat.
        if (m.get("Content-Type").toLowerCase(Locale.ROOT).contains(USSD_TYPE))
            onUssd(line, text);
        else if (m.get("Content-Type").toLowerCase(Locale.ROOT).contains("im-iscomposing"))
            emit("CHATCOMPOSING", line, from, text.contains(">active<") ? 1 : 0);
        else
            emit("CHAT", line, from, to, text);
    }

    /** An INFO's body: DTMF relay as DTMF, anything else as INFO. */
    void onInfo(int line, Msg m) {
        String ct = m.get("Content-Type").toLowerCase(Locale.ROOT), body = m.bodyText();
        Matcher d = Pattern.compile("(?i)signal\\s*=\\s*([0-9A-D*#])").matcher(body);
        if (ct.contains(USSD_TYPE))
            onUssd(line, body);
        else if (ct.startsWith("application/dtmf-relay") && d.find())
            emit("DTMF", line, d.group(1).toUpperCase(Locale.ROOT));
        else if (ct.startsWith("application/dtmf") && body.trim().length() > 0)
            emit("DTMF", line, body.trim().substring(0, 1));
        else
            emit("INFO", line, m.get("Content-Type"), body);
    }

    /** A NOTIFY: answered 200, its body emitted as PRESENCE, BLF or MWI. */
    void onNotify(ServerTx st, Msg m, Subscription s) {
        reply(st, 200, null);
        String event = m.get("Event").replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT), body = m.bodyText();
        String peer = s != null ? s.target : userOf(uriOf(m.get("From")));
        // The first NOTIFY completes our subscription's dialog when its SUBSCRIBE answer did not.
        if (s != null && s.dialog.remoteTag.isEmpty()) {
            s.dialog.remoteTag = tag(m.get("From"));
            if (!m.getAll("Contact").isEmpty())
                s.dialog.remoteTarget = uriOf(m.getAll("Contact").get(0));
            s.dialog.routes = m.getAll("Record-Route");
            s.dialog.confirmed = true;
        }
        if (event.equals("presence") && body.length() > 0) {
            Matcher basic = Pattern.compile("<(?:\\w+:)?basic>\\s*(\\w+)").matcher(body);
            Matcher note = Pattern.compile("<(?:\\w+:)?note[^>]*>([^<]*)<").matcher(body);
            boolean open = basic.find() && basic.group(1).equalsIgnoreCase("open");
            String status = note.find() ? unxml(note.group(1).trim()) : "";
            // The second find() gives the second note: status is the first note, detail the
            // second, as pidf() writes them.
            String detail = note.find() ? unxml(note.group(1).trim()) : "";
            // Anything but basic open is Offline; open without note is Online.
            emit("PRESENCE", peer, !open ? "Offline" : status.isEmpty() ? "Online" : status, detail);
        } else if (event.equals("dialog") && body.length() > 0) {
            // the first dialog that is not terminated lights the lamp; with none it is idle
            Matcher dlg = Pattern.compile("(?s)<(?:\\w+:)?dialog\\s([^>]*)>(.*?)</(?:\\w+:)?dialog>").matcher(body);
            String lamp = "idle", d = "";
            while (lamp.equals("idle") && dlg.find()) {
                Matcher state = Pattern.compile("<(?:\\w+:)?state[^>]*>\\s*(\\w+)").matcher(dlg.group(2));
                Matcher dir = Pattern.compile("direction\\s*=\\s*[\"'](\\w+)").matcher(dlg.group(1));
                if (state.find() && !state.group(1).equals("terminated")) {
                    lamp = state.group(1);
                    // initiator means the peer placed the call: outgoing.
                    d = dir.find() ? (dir.group(1).equals("initiator") ? "outgoing" : "incoming") : "";
                }
            }
            emit("BLF", peer, lamp, d);
        } else if (event.equals("message-summary")) {
            Matcher vm = Pattern.compile("(?i)voice-message\\s*:\\s*(\\d+)\\s*/\\s*(\\d+)").matcher(body);
            boolean has = vm.find();
            Matcher acc = Pattern.compile("(?i)message-account\\s*:\\s*(\\S+)").matcher(body);
            // messages-waiting yes gives 1; voice-message new/old counts default to 0, the account
            // to ours.
            emit("MWI", -1, body.toLowerCase(Locale.ROOT).matches("(?s).*messages-waiting\\s*:\\s*yes.*") ? 1 : 0,
                    has ? vm.group(1) : "0", has ? vm.group(2) : "0", acc.find() ? acc.group(1) : aor());
        }
        // A terminated subscription state ends our subscription.
        if (s != null && m.get("Subscription-State").toLowerCase(Locale.ROOT).startsWith("terminated"))
            subs.remove(s);
    }

    /** A SUBSCRIBE to our presence or dialogs: answered 200 and NOTIFYed now and on changes. */
    void onSubscribe(ServerTx st, Msg m, Subscription s) {
        String event = m.get("Event").replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
        if (!event.equals("presence") && !event.equals("dialog")) {
            // Only presence and dialog can be watched: others get 489.
            reply(st, 489, null);
            return;
        }
        // At most 3600 s; a missing Expires means 3600, 0 ends it after the final NOTIFY.
        int expires = Math.min(3600, PhoneCore.parseIntOr(m.get("Expires"), 3600));
        if (s == null) {
            s = new Subscription();
            s.incoming = true;
            s.event = event;
            // The dialog uses the transaction's To tag, so the 200 and our later NOTIFYs agree.
            s.dialog = uasDialog(m, st.toTag);
            s.target = userOf(uriOf(m.get("From")));
            subs.add(s);
        }
        Msg r = response(m, 200, null, st.toTag);
        r.add("Expires", String.valueOf(expires));
        sendResponse(st, r);
        s.refreshAt = PhoneCore.now() + expires * 1000L;
        // A NOTIFY goes at once; expires 0 sends the terminated state.
        sendNotify(s, expires > 0 ? "active;expires=" + expires : "terminated;reason=timeout", true);
        if (expires == 0)
            subs.remove(s);
    }

    /** NOTIFYs a watcher; a dialog state that did not change is sent only when forced (a SUBSCRIBE came). */
    void sendNotify(Subscription s, String state, boolean force) {
        Msg n = buildRequest(s.dialog, "NOTIFY", -1);
        n.add("Event", s.event);
        n.add("Subscription-State", state);
        if (s.event.equals("presence")) {
            n.setBody("application/pidf+xml", pidf());
        } else {
            StringBuilder b = new StringBuilder();
            for (Endpoint ep : lines)
                if (ep != null && ep.state > Endpoint.IDLE && ep.state < Endpoint.FINISHED)
                    b.append("<dialog id=\"").append(xml(ep.dialog.callId)).append("\" direction=\"")
                            .append(ep.outgoing ? "initiator" : "recipient").append("\"><state>")
                            .append(ep.state < Endpoint.ANSWERED ? "early" : "confirmed").append("</state></dialog>\r\n");
            // The version grows only when a NOTIFY goes.
            if (b.toString().equals(s.lastBody) && !force)
                return;
            s.lastBody = b.toString();
            n.setBody("application/dialog-info+xml", "<?xml version=\"1.0\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\""
                    + (dialogInfoVersion++) + "\" state=\"full\" entity=\"" + aor() + "\">\r\n" + b + "</dialog-info>\r\n");
        }
        sendRequest(n, s.dialog, (tx, r) -> {
            // A watcher that answers 481 or 408 is dropped.
            if (r.status == 481 || r.status == 408)
                subs.remove(s);
        });
    }

    static String xml(String s) {
        // '&' first, so the entities added after are not escaped again; unxml undoes it last.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Our presence document (PIDF): open unless Offline, the status as first note, the detail as second. */
    String pidf() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + aor()
                + "\">\r\n<tuple id=\"t1\"><status><basic>" + (presenceStatus.equalsIgnoreCase("offline") ? "closed" : "open")
                + "</basic></status><note>" + xml(presenceStatus) + "</note>" + (presenceNote.isEmpty() ? "" : "<note>" + xml(presenceNote) + "</note>")
                + "</tuple>\r\n</presence>\r\n";
    }

    // ---------------------------------------------------------------- requests we make

    /**
     * Sends a request outside a dialog to target (number, user or SIP URI) with a body and extra
     * header lines ("Name: value" separated by CRLF); the handler gets the answers.
     */
    public synchronized ClientTx request(String method, String target, String contentType, String body, String extraHeaders,
            ResponseHandler handler) {
        Dialog d = newDialog(toUri(target));
        Msg req = buildRequest(d, method, -1);
        addHeaders(req, extraHeaders);
        req.setBody(contentType, body);
        return sendRequest(req, d, handler);
    }

    static void addHeaders(Msg m, String extra) {
        if (extra != null)
            for (String h : extra.split("\r?\n"))
                if (h.indexOf(':') > 0)
                    m.add(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
    }

    /**
     * request() that waits up to waitMs for the final answer and returns it (null on timeout);
     * not for the agent thread itself.
     */
    public Msg requestAndWait(String method, String target, String contentType, String body, String extraHeaders, long waitMs) {
        Msg[] answer = new Msg[1];
        request(method, target, contentType, body, extraHeaders, (tx, r) -> {
            // Only a final answer wakes the waiter.
            if (r.status >= 200)
                synchronized (answer) {
                    answer[0] = r;
                    answer.notifyAll();
                }
        });
        synchronized (answer) {
            for (long end = PhoneCore.now() + waitMs; answer[0] == null && PhoneCore.now() < end;) {
                try {
                    // At least 1 ms: wait(0) would wait without end. receive() handles the answer
                    // under the agent's lock, so a caller holding it waits the full waitMs.
                    answer.wait(Math.max(1, end - PhoneCore.now()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            return answer[0];
        }
    }

    /** A capability request (OPTIONS) to target, waiting up to waitMs: the answer, or null. */
    public Msg sendOptions(String target, long waitMs) {
        return requestAndWait("OPTIONS", target, null, null, "Accept: application/sdp", waitMs);
    }

    /**
     * Sends a chat message (text/plain unless contentType is given); reports CHATREPORT status 0
     * (sending) with the text, then 1 (delivered) with the text or 2 (failed) with "code reason".
     */
    public synchronized boolean sendMessage(int line, String target, String text, String contentType) {
        if (target == null || target.trim().isEmpty())
            return false;
        emit("CHATREPORT", line, target, 0, text);
        request("MESSAGE", target, contentType == null || contentType.isEmpty() ? "text/plain;charset=UTF-8" : contentType, text, null,
                (tx, r) -> {
                    if (r.status == 405 || r.status == 501)
                        PhoneCore.chatState = 2;
                    if (r.status >= 200)
                        emit("CHATREPORT", line, target, r.status < 300 ? 1 : 2, r.status < 300 ? text : r.status + " " + r.reason);
                });
        return true;
    }

    /** Tells target that we are typing (on) or stopped (RFC 3994 isComposing). */
    public synchronized boolean sendComposing(int line, String target, boolean on) {
        request("MESSAGE", target, "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>" + (on ? "active" : "idle")
                + "</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n", null, null);
        return true;
    }

    /** Sends INFO in the call on line, or else outside a dialog to target. */
    public synchronized boolean sendInfo(int line, String target, String contentType, String body) {
        Endpoint ep = getLine(line);
        // Inside the call only from EARLY until FINISHED; else outside a dialog.
        if (ep != null && ep.dialog != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED)
            return ep.sendInfo(contentType, body);
        if (target == null || target.trim().isEmpty())
            return false;
        request("INFO", target, contentType, body, null, null);
        return true;
    }

    static final String USSD_TYPE = "application/vnd.3gpp.ussd+xml";

    /**
     * Sends a USSD string (e.g. "*100#", 3GPP TS 24.390 body): INFO in the call on line, else
     * MESSAGE to target (our server when empty). A failure answer, or an answer with a USSD body,
     * and later USSD requests of the network come as USSD notifications.
     */
    public synchronized boolean sendUssd(int line, String target, String text) {
        if (text == null || text.trim().isEmpty())
            return false;
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>"
                + xml(text.trim()) + "</ussd-string>\r\n</ussd-data>\r\n";
        ResponseHandler h = (tx, r) -> {
            if (r.status >= 300)
                emit("USSD", line, 3, r.status + " " + r.reason);
            else if (r.status >= 200 && r.get("Content-Type").toLowerCase(Locale.ROOT).contains(USSD_TYPE))
                onUssd(line, r.bodyText());
        };
        Endpoint ep = getLine(line);
        if (ep != null && ep.dialog != null && ep.state >= Endpoint.EARLY && ep.state < Endpoint.FINISHED) {
            Msg req = buildRequest(ep.dialog, "INFO", -1);
            req.setBody(USSD_TYPE, body);
            sendRequest(req, ep.dialog, h);
            return true;
        }
        readAccount();
        // Without target the MESSAGE goes to our domain.
        request("MESSAGE", target == null || target.trim().isEmpty() ? "sip:" + domain : target, USSD_TYPE, body, null, h);
        return true;
    }

    /** A USSD body: USSD status 2 when the network waits for a reply, 3 for an error, else 1. */
    void onUssd(int line, String body) {
        Matcher t = Pattern.compile("(?s)<ussd-string>(.*?)</ussd-string>").matcher(body);
        String text = t.find() ? unxml(t.group(1).trim()) : "";
        // An error code wins; a request or notify of the network means it waits for a reply.
        int status = body.contains("<error-code") ? 3 : body.contains("UnstructuredSS-Request") || body.contains("UnstructuredSS-Notify") ? 2 : 1;
        Matcher e = Pattern.compile("(?s)<error-code>(.*?)</error-code>").matcher(body);
        emit("USSD", line, status, text.isEmpty() && e.find() ? "error " + e.group(1).trim() : text);
    }

    /** Sends a CRLF keep-alive (RFC 5626) to target (host[:port]), else to the outbound proxy or server. */
    public synchronized boolean sendKeepAlive(String target) {
        readAccount();
        String t = target == null || target.trim().isEmpty() ? (proxy.isEmpty() ? server : proxy) : target.trim();
        // False with no target at all or while stopped.
        if (t.isEmpty() || !active)
            return false;
        Object[] hp = hostPort(t);
        return transmit("\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), (String) hp[0], (Integer) hp[1],
                (Integer) hp[2] >= 0 ? (Integer) hp[2] : transport(), null);
    }

    /**
     * A caller that is refused: on the blacklist and not on the whitelist. The lists hold numbers,
     * users or SIP URIs separated by commas, semicolons or blanks; an entry ending in '*' is a
     * prefix, "*" alone everyone.
     */
    boolean isBlocked(String caller) {
        return listed(core.blacklist, caller) && !listed(core.whitelist, caller);
    }

    static boolean listed(String list, String who) {
        if (list == null || who == null || who.isEmpty())
            return false;
        for (String e : list.split("[,;\\s]+")) {
            String v = e.trim();
            // URI entries are compared by their user part.
            if (v.contains("@") || v.toLowerCase(Locale.ROOT).startsWith("sip"))
                v = userOf(uriOf(v));
            if (v.isEmpty())
                continue;
            // A '*' prefix compares case-sensitively, a whole entry case-insensitively; "*" alone
            // matches everyone.
            if (v.endsWith("*") ? who.startsWith(v.substring(0, v.length() - 1)) : who.equalsIgnoreCase(v))
                return true;
        }
        return false;
    }

    /**
     * Subscribes to event ("presence", "dialog" for BLF, "message-summary" for MWI) of target for
     * expires seconds, refreshed before it ends; the NOTIFYs come as PRESENCE, BLF and MWI.
     */
    public synchronized void subscribe(String event, String target, int expires) {
        // The same event and target reuse the subscription and its dialog; only the time changes.
        Subscription s = findSub(event, target);
        if (s == null) {
            s = new Subscription();
            s.event = event.toLowerCase(Locale.ROOT);
            s.target = target;
            s.dialog = newDialog(toUri(target));
            subs.add(s);
        }
        // expires ≤ 0 means 3600.
        s.expires = expires > 0 ? expires : 3600;
        sendSubscribe(s, s.expires);
    }

    public synchronized void unsubscribe(String event, String target) {
        Subscription s = findSub(event, target);
        if (s != null) {
            // Removed first; with expires 0 the answer schedules no refresh.
            subs.remove(s);
            sendSubscribe(s, 0);
        }
    }

    void sendSubscribe(Subscription s, int expires) {
        Msg req = buildRequest(s.dialog, "SUBSCRIBE", -1);
        req.add("Event", s.event);
        req.add("Accept", s.event.equals("presence") ? "application/pidf+xml"
                : s.event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary");
        req.add("Expires", String.valueOf(expires));
        sendRequest(req, s.dialog, (tx, r) -> {
            if (r.status < 200)
                return;
            if (r.status < 300) {
                updateDialog(s.dialog, r);
                int granted = PhoneCore.parseIntOr(r.get("Expires"), expires);
                // Refresh at 80% of the granted time, at least 5 s; none after unsubscribing or
                // when 0 was granted.
                s.refreshAt = expires > 0 && granted > 0 ? PhoneCore.now() + Math.max(5000L, granted * 800L) : 0;
            } else {
                core.subscribeFailures++;
                log(3, "EVENT,subscribe " + s.event + " " + s.target + " failed: " + r.status + " " + r.reason);
                // A failed subscription gets a new dialog; 408 and 5xx retry after 60 s, others
                // are dropped.
                s.dialog = newDialog(toUri(s.target));
                s.refreshAt = r.status == 408 || r.status >= 500 ? PhoneCore.now() + 60000 : 0;
                if (s.refreshAt == 0)
                    subs.remove(s);
            }
        });
    }

    /** Restarts our subscriptions in new dialogs. */
    public synchronized void reset() {
        for (Subscription s : new ArrayList<>(subs)) {
            if (s.incoming)
                continue;
            s.dialog = newDialog(toUri(s.target));
            sendSubscribe(s, s.expires);
        }
    }

    Subscription findSub(String event, String target) {
        for (Subscription s : subs)
            if (!s.incoming && s.event.equalsIgnoreCase(event) && s.target.equals(target))
                return s;
        return null;
    }

    Subscription findSubByDialog(String callId, String localTag) {
        for (Subscription s : subs)
            if (s.dialog.callId.equals(callId) && s.dialog.localTag.equals(localTag))
                return s;
        return null;
    }

    /** Our presence as watchers see it ("Online", "Away", "Busy", "Offline", …); they are told now. */
    public synchronized void setPresence(String status, String note) {
        // Empty status means Online.
        presenceStatus = status == null || status.isEmpty() ? "Online" : status;
        presenceNote = note == null ? "" : note;
        for (Subscription s : new ArrayList<>(subs))
            if (s.incoming && s.event.equals("presence"))
                sendNotify(s, "active", true);
    }

    /**
     * Sends raw SIP text: a request gets what it lacks (Via, Max-Forwards, From with tag, To,
     * Call-ID, CSeq, Contact, User-Agent; Content-Length always) and goes in a client transaction;
     * a response goes to the server. Returns the transaction, or null.
     */
    public synchronized ClientTx sendSip(String text, ResponseHandler handler) {
        // Line ends become CRLF before parsing.
        byte[] b = text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        Msg m = Msg.parse(b, 0, b.length);
        if (m == null)
            return null;
        readAccount();
        if (!m.isRequest()) {
            Object[] hp = hostPort(proxy.isEmpty() ? server : proxy);
            // A raw response goes to the proxy or server, not along its Via.
            transmit(m.toBytes(), (String) hp[0], (Integer) hp[1], transport(), null);
            return null;
        }
        Dialog d = newDialog(m.uri);
        // A template request with CSeq 1 fills only the headers the text lacks; startTx replaces
        // any Via of the text.
        for (String[] h : buildRequest(d, m.method, 1).headers)
            if (m.get(h[0]).isEmpty())
                m.add(h[0], h[1]);
        if (tag(m.get("From")).isEmpty())
            m.set("From", m.get("From") + ";tag=" + d.localTag);
        // The dialog follows the text's CSeq, so a retry after a challenge takes the next number.
        d.localCseq = m.cseq();
        return sendRequest(m, d, handler);
    }

    // ---------------------------------------------------------------- lines

    /** The Endpoint of line, or null. */
    public Endpoint getLine(int line) {
        // A local copy, as start() may replace the array.
        Endpoint[] l = lines;
        return line > 0 && line < l.length ? l[line] : null;
    }

    /** The line of a Call-ID (or the recording session of a line's call), or null. */
    public Endpoint findLine(String callId) {
        for (Endpoint ep : lines) {
            if (ep != null && ep.dialog != null && ep.dialog.callId.equals(callId))
                return ep;
            // A recording session is found by its own Call-ID, after the line's own dialog.
            SrsLeg s = ep == null ? null : ep.srs;
            if (s != null && s.dialog.callId.equals(callId))
                return s;
        }
        return null;
    }

    /** The Endpoint for line, or with line ≤ 0 the first (the ringing one when ringing is true). */
    Endpoint pick(int line, boolean ringing) {
        if (line > 0)
            return getLine(line);
        for (Endpoint ep : lines)
            if (ep != null && (!ringing || ep.state == Endpoint.INCOMING))
                return ep;
        return null;
    }

    int freeLine() {
        for (int i = 1; i < lines.length; i++)
            if (lines[i] == null)
                return i;
        return -1;
    }

    /** Starts a call to target on line (≤ 0: a free one); returns the line, or -1. */
    public synchronized int call(int line, String target) {
        if (!active || target == null || target.trim().isEmpty())
            return -1;
        // A line out of range takes a free one.
        if (line <= 0 || line >= lines.length)
            line = freeLine();
        // An occupied line is not taken over.
        if (line < 0 || lines[line] != null)
            return -1;
        Endpoint ep = new Endpoint(this, line);
        lines[line] = ep;
        if (!ep.call(target.trim())) {
            // A call that did not start leaves the line free.
            lines[line] = null;
            return -1;
        }
        return line;
    }

    public synchronized boolean accept(int line) {
        Endpoint ep = pick(line, true);
        return ep != null && ep.accept();
    }

    /** Rejects a ringing call with code (486 Busy Here, 603 Decline, …; ≤ 0: 486). */
    public synchronized boolean reject(int line, int code) {
        Endpoint ep = pick(line, true);
        // Codes under 300 become 486.
        return ep != null && ep.reject(code >= 300 ? code : 486);
    }

    public synchronized boolean ignore(int line) {
        Endpoint ep = pick(line, true);
        return ep != null && ep.ignore();
    }

    public synchronized boolean hangup(int line) {
        Endpoint ep = pick(line, false);
        if (ep == null)
            return false;
        ep.hangup();
        return true;
    }

    public synchronized boolean forward(int line, String target) {
        Endpoint ep = pick(line, true);
        return ep != null && ep.forward(target);
    }

    public synchronized boolean hold(int line, boolean on) {
        Endpoint ep = pick(line, false);
        return ep != null && ep.hold(on);
    }

    public synchronized boolean transfer(int line, String target) {
        Endpoint ep = pick(line, false);
        return ep != null && ep.transfer(target);
    }

    /** Sends DTMF digits; mode: -1 the dtmfmode setting, 0 RFC 2833 when the peer takes it else INFO, 1 RFC 2833, 2 INFO, 3 both. */
    public synchronized boolean sendDtmf(int line, String digits, int mode) {
        Endpoint ep = pick(line, false);
        return ep != null && ep.sendDtmf(digits, mode);
    }

    public synchronized boolean mute(int line, boolean on) {
        Endpoint ep = pick(line, false);
        if (ep == null)
            return false;
        ep.mute(on);
        return true;
    }

    public boolean hasCallInProgress() {
        for (Endpoint ep : lines)
            if (ep != null && ep.state > Endpoint.IDLE && ep.state < Endpoint.FINISHED)
                return true;
        return false;
    }

    public boolean hasCallInSpeaking() {
        return getConnectedCallCount() > 0;
    }

    public int getConnectedCallCount() {
        int n = 0;
        for (Endpoint ep : lines)
            if (ep != null && ep.state >= Endpoint.SPEAKING && ep.state < Endpoint.FINISHED)
                n++;
        return n;
    }

    /** A line changed state: the call count and the watchers of our dialogs follow. */
    void lineChanged(Endpoint ep) {
        int n = 0;
        for (Endpoint e : lines)
            if (e != null && e.state > Endpoint.IDLE && e.state < Endpoint.FINISHED)
                n++;
        core.activeCallCount = n;
        for (Subscription s : new ArrayList<>(subs))
            if (s.incoming && s.event.equals("dialog"))
                sendNotify(s, "active", false);
    }

    /** A line's call ended: the line is free again. */
    void lineFinished(Endpoint ep) {
        if (ep.line > 0 && ep.line < lines.length && lines[ep.line] == ep)
            lines[ep.line] = null;
        volumesApplied.remove(ep);
        if (ep.dialog != null)
            peerAgents.remove(ep.dialog.callId);
        lineChanged(ep);
    }

    // ---------------------------------------------------------------- helpers

    void log(int level, String s) {
        core.log(level, s);
    }

    /**
     * Hands the notification lines to the core one after another on one thread of its own (it
     * ends when idle), so the listener runs outside the agent's lock and may call the SDK.
     */
    final ExecutorService notifier = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "UserAgentNotify");
        t.setDaemon(true);
        return t;
    });

    /** Emits a notification line: the type and the fields, each with '\' and ',' escaped. */
    void emit(String type, Object... fields) {
        StringBuilder sb = new StringBuilder(type);
        for (Object f : fields)
            sb.append(',').append(PhoneCore.escapeField(f == null ? "" : String.valueOf(f)));
        if (type.equals("CDR")) {
            lastCdr = sb.toString();
            // Counted only when the fourth field is a Long above 0.
            if (fields.length > 3 && fields[3] instanceof Long && (Long) fields[3] > 0)
                connectedCalls++;
        } else if (type.equals("VREC") && fields.length > 3 && "1".equals(String.valueOf(fields[1]))) {
            // Only with second field "1" is the fourth kept as the last recording's file.
            lastRecFile = String.valueOf(fields[3]);
        } else if (type.equals("PRESENCE") && fields.length > 2) {
            presence.put(String.valueOf(fields[0]), new String[] { String.valueOf(fields[1]), String.valueOf(fields[2]) });
        }
        String line = sb.toString();
        // The text is built first; the core gets it later on the notifier thread.
        notifier.execute(() -> core.sendEvent(line));
    }
}
