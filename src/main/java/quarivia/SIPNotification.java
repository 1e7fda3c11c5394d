package quarivia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One notification line from the engine core, "TYPE,field1,field2,...". {@link #parse(String)}
 * returns the nested class named after the type token, or a plain SIPNotification for an unknown
 * type. Each nested class documents its line format above it.
 * <p>
 * Line rules:
 * <ul>
 * <li>Fields are separated by commas. Inside a field "\," is a comma and "\\" a backslash; any
 * other backslash is kept as it is.</li>
 * <li>One field per type is free text (the last one unless its class says otherwise) and takes
 * any extra unescaped commas, so it needs no escaping.</li>
 * <li>Missing fields read as "" (text), -1 (numbers) or false (flags); a number that does not
 * parse also reads as -1. Flags are true for "1", "true", "yes" or "on" in any case.</li>
 * <li>{@code line} is the line (channel) number; -1 means no particular line.</li>
 * </ul>
 */
public class SIPNotification {

    /** The type token in upper case, e.g. "STATUS". */
    public String type = "";
    /** The whole line as received. */
    public String raw = "";
    /** The unescaped fields after the type token; for a known type, in its documented order. */
    public String[] fields = new String[0];

    /** Number of fields of the type, 0 for an unknown type, and the index of the free-text one. */
    private final int count;
    private final int free;

    /**
     * A count of 0 keeps every token as its own field. The free index has no effect then, because
     * layout never sees a surplus.
     */
    SIPNotification() {
        this(0, 0);
    }

    SIPNotification(final int count) {
        // By default the last field is the free text.
        this(count, count - 1);
    }

    SIPNotification(final int count, final int free) {
        this.count = count;
        this.free = free;
    }

    /**
     * Parses one notification line. Null or a blank line gives null; an unknown type gives a plain
     * SIPNotification with type, raw and all fields split on commas.
     */
    public static SIPNotification parse(final String line) {
        // A line of only whitespace counts as blank and gives null, like a null line.
        if (line == null || line.trim().isEmpty()) {
            return null;
        }
        final List<String> tokens = split(line);
        // remove(0) cannot fail because split always returns at least one token. Only the type is
        // trimmed and upper-cased; other fields keep their surrounding spaces. Locale.ROOT keeps
        // the case mapping independent of the default locale, so "line" always becomes "LINE" and
        // matches a key in create.
        final String type = unescape(tokens.remove(0)).trim().toUpperCase(Locale.ROOT);
        SIPNotification n = create(type);
        if (n == null) {
            n = new SIPNotification();
        }
        n.type = type;
        n.raw = line;
        // The fields must be laid out before fill, which reads only this array.
        n.fields = n.layout(tokens);
        n.fill(n.fields);
        return n;
    }

    /** Calls {@code l.onAll(this)}, then the listener method of this notification's type. */
    public void notifyListener(final SIPNotificationListener l) {
        // A null listener is ignored without calling anything.
        if (l == null) {
            return;
        }
        // onAll runs for every notification, before the typed method. An unknown type gets only
        // onAll, because the base dispatch does nothing.
        l.onAll(this);
        this.dispatch(l);
    }

    @Override
    public String toString() {
        return this.raw;
    }

    /** Copies the fields into the typed members. */
    void fill(final String[] f) {}

    /** Calls the listener method of the type. */
    void dispatch(final SIPNotificationListener l) {}

    /**
     * Keys must be upper case because the type token is upper-cased before the lookup. Null means
     * the type is unknown.
     */
    private static SIPNotification create(final String type) {
        switch (type) {
            case "LOG": return new Log();
            case "LINE": return new Line();
            case "STATUS": return new Status();
            case "REGISTER": return new Register();
            case "PRESENCE": return new Presence();
            case "BLF": return new BLF();
            case "DTMF": return new DTMF();
            case "INFO": return new INFO();
            case "USSD": return new USSD();
            case "CHAT": return new Chat();
            case "CHATREPORT": return new ChatReport();
            case "CHATCOMPOSING": return new ChatComposing();
            case "CDR": return new CDR();
            case "START": return new Start();
            case "STOP": return new Stop();
            case "SHOULDRESET": return new ShouldReset();
            case "POPUP": return new Popup();
            case "EVENT": return new Event();
            case "GROUP": return new Group();
            case "VREC": return new Vrec();
            case "PLAYREADY": return new PlayReady();
            case "SRS": return new SRS();
            case "SIP": return new SIP();
            case "BLOCK": return new Block();
            case "VAD": return new VAD();
            case "RTPE": return new RTPE();
            case "RTPT": return new RTPT();
            case "RTPSTAT": return new RTPStat();
            case "CREDIT": return new Credit();
            case "RATING": return new Rating();
            case "SERVERCONTACTS": return new ServerContacts();
            case "MWI": return new MWI();
            case "NEWCONTACT": return new NewContact();
            case "ANSWER": return new Answer();
            case "VIDEO": return new Video();
            default: return null;
        }
    }

    /** Splits on unescaped commas, leaving the escapes in place. */
    private static List<String> split(final String s) {
        final List<String> out = new ArrayList<>();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // An escape pair is copied whole, backslash included, so the comma inside it does not
            // split the line. Keeping the escape lets layout rejoin tokens before a single
            // unescape. The i + 1 check keeps a backslash at the very end as a plain character.
            if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == ',' || s.charAt(i + 1) == '\\')) {
                // Skipping the escaped character makes "\\," read as an escaped backslash followed
                // by a real separator. It is not read as a backslash followed by an escaped comma.
                sb.append(c).append(s.charAt(++i));
            }
            else if (c == ',') {
                out.add(sb.toString());
                sb.setLength(0);
            }
            else {
                sb.append(c);
            }
        }
        // The last token is always added, so the result is never empty. A trailing comma yields a
        // final "" token.
        out.add(sb.toString());
        return out;
    }

    private static String unescape(final String s) {
        // With no backslash there is nothing to unescape, so the same string is returned.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // This follows the same escape rule as split: only "\," and "\\" collapse, and a
            // backslash before any other character is kept.
            if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == ',' || s.charAt(i + 1) == '\\')) {
                i++;
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Maps the raw tokens onto the type's fields: surplus tokens are joined back, with their commas,
     * into the free-text field; missing ones become "". Unknown types keep every token.
     */
    private String[] layout(final List<String> t) {
        // A count of 0 marks an unknown type, whose array is sized to the tokens. For known types
        // the array is always exactly count long, so fill can read f[0] to f[count-1] without
        // going out of range.
        final int n = this.count == 0 ? t.size() : this.count;
        // Never negative. With fewer tokens than fields it is 0, and every field maps directly.
        final int extra = Math.max(0, t.size() - n);
        final String[] f = new String[n];
        for (int i = 0; i < n; i++) {
            // Fields before the free one map one to one, and so does every field when there is no
            // surplus. With too few tokens, the missing fields are the trailing ones, not the free
            // one. A Status line with 6 tokens keeps status at t[1] and gets callId "".
            if (i < this.free || extra == 0) {
                f[i] = i < t.size() ? unescape(t.get(i)) : "";
            }
            else if (i == this.free) {
                // The free-text field takes its own token plus every surplus one. They are
                // rejoined with the commas they were split on and unescaped only after the join.
                // Example: Status has 7 fields with free text at 1. Given 8 tokens, extra is 1 and
                // f[1] joins t[1] and t[2], so "On" and " hold" give "On, hold".
                f[i] = unescape(String.join(",", t.subList(i, i + extra + 1)));
            }
            else {
                // Fields after the free one shift by the surplus, so the last field always takes
                // the last token. In the same example f[2] is t[3] and f[6] is t[7].
                f[i] = unescape(t.get(i + extra));
            }
        }
        return f;
    }

    private static int num(final String s) {
        try {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e) {
            return -1;
        }
    }

    private static long lnum(final String s) {
        try {
            return Long.parseLong(s.trim());
        }
        catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean flag(final String s) {
        // Anything other than the four listed words is false, including "" from a missing field.
        final String v = s.trim().toLowerCase(Locale.ROOT);
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

    /** {@code LOG,<level>,<text>}: a log message; level 1 = error, higher = more detailed. */
    public static class Log extends SIPNotification {
        public int level;
        public String text;
        Log() { super(2); }
        /**
         * A missing or non-numeric level reads as -1, which is not one of the documented levels.
         */
        @Override void fill(final String[] f) { level = num(f[0]); text = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onLog(this); }
    }

    /** {@code LINE,<line>}: the selected line changed. */
    public static class Line extends SIPNotification {
        public int line;
        Line() { super(1); }
        /**
         * Line -1 here means the field was missing or not a number.
         */
        @Override void fill(final String[] f) { line = num(f[0]); }
        @Override void dispatch(final SIPNotificationListener l) { l.onLine(this); }
    }

    /** {@code STATUS,<line>,<status>,<peer>,<peername>,<localname>,<endpointtype>,<callid>}; free text: status. */
    public static class Status extends SIPNotification {
        public int line;
        /** Call or line state text, e.g. "Ringing", "Speaking", "Finished". */
        public String status;
        public String peer;
        public String peerName;
        public String localName;
        /** 1 = we are the caller (outgoing), 2 = we are called (incoming). */
        public int endpointType;
        public String callId;
        /**
         * The free text is at index 1, so commas in the status text push peer and all later fields
         * onto later tokens.
         */
        Status() { super(7, 1); }
        @Override void fill(final String[] f) {
            line = num(f[0]); status = f[1]; peer = f[2]; peerName = f[3]; localName = f[4];
            endpointType = num(f[5]); callId = f[6];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onStatus(this); }
    }

    /** {@code REGISTER,<line>,<status>,<main>,<text>}: registration state of an account. */
    public static class Register extends SIPNotification {
        public int line;
        /** 0 = registering, 1 = registered, 2 = failed, 3 = unregistered. */
        public int status;
        /** True for the main account, false for an extra one. */
        public boolean isMain;
        public String text;
        Register() { super(4); }
        @Override void fill(final String[] f) {
            line = num(f[0]); status = num(f[1]); isMain = flag(f[2]); text = f[3];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onRegister(this); }
    }

    /** {@code PRESENCE,<peer>,<status>,<detail>}: a contact's presence, e.g. "Online", "Away", "Offline". */
    public static class Presence extends SIPNotification {
        public String peer;
        public String status;
        public String detail;
        Presence() { super(3); }
        @Override void fill(final String[] f) { peer = f[0]; status = f[1]; detail = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onPresence(this); }
    }

    /** {@code BLF,<peer>,<state>,<direction>}: busy lamp field; direction "incoming", "outgoing" or "". */
    public static class BLF extends SIPNotification {
        public String peer;
        /** Dialog state, e.g. "idle", "early", "confirmed", "terminated". */
        public String state;
        public String direction;
        BLF() { super(3); }
        @Override void fill(final String[] f) { peer = f[0]; state = f[1]; direction = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onBLF(this); }
    }

    /** {@code DTMF,<line>,<digit>}: a DTMF digit (0-9, *, #, A-D) received. */
    public static class DTMF extends SIPNotification {
        public int line;
        public String digit;
        DTMF() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); digit = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onDTMF(this); }
    }

    /** {@code INFO,<line>,<contenttype>,<body>}: a SIP INFO request received. */
    public static class INFO extends SIPNotification {
        public int line;
        public String contentType;
        public String body;
        INFO() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); contentType = f[1]; body = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onINFO(this); }
    }

    /** {@code USSD,<line>,<status>,<text>}: a USSD answer. */
    public static class USSD extends SIPNotification {
        public int line;
        /** 1 = final answer, 2 = answer expecting a reply, 3 = failed. */
        public int status;
        public String text;
        USSD() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); status = num(f[1]); text = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onUSSD(this); }
    }

    /** {@code CHAT,<line>,<from>,<to>,<text>}: an instant message received. */
    public static class Chat extends SIPNotification {
        public int line;
        public String from;
        public String to;
        public String text;
        Chat() { super(4); }
        @Override void fill(final String[] f) { line = num(f[0]); from = f[1]; to = f[2]; text = f[3]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onChat(this); }
    }

    /** {@code CHATREPORT,<line>,<to>,<status>,<text>}: delivery report of a sent message. */
    public static class ChatReport extends SIPNotification {
        public int line;
        public String to;
        /** 0 = sending, 1 = delivered, 2 = failed. */
        public int status;
        public String text;
        ChatReport() { super(4); }
        @Override void fill(final String[] f) {
            line = num(f[0]); to = f[1]; status = num(f[2]); text = f[3];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onChatReport(this); }
    }

    /** {@code CHATCOMPOSING,<line>,<from>,<composing>}: the peer started (flag true) or stopped typing. */
    public static class ChatComposing extends SIPNotification {
        public int line;
        public String from;
        public boolean composing;
        ChatComposing() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); from = f[1]; composing = flag(f[2]); }
        @Override void dispatch(final SIPNotificationListener l) { l.onChatComposing(this); }
    }

    /** {@code CDR,<line>,<caller>,<called>,<connecttime>,<duration>,<reason>}: record of a finished call. */
    public static class CDR extends SIPNotification {
        public int line;
        public String caller;
        public String called;
        /** Milliseconds since the epoch when the call connected; -1 if it never did. */
        public long connectTime;
        /** Connected time in seconds. */
        public int duration;
        public String reason;
        CDR() { super(6); }
        @Override void fill(final String[] f) {
            // connectTime uses lnum because a millisecond timestamp exceeds the int range, where
            // num would return -1.
            line = num(f[0]); caller = f[1]; called = f[2]; connectTime = lnum(f[3]); duration = num(f[4]);
            reason = f[5];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onCDR(this); }
    }

    /** {@code START,<what>}: a part of the engine started, e.g. "sip", "media". */
    public static class Start extends SIPNotification {
        public String what;
        Start() { super(1); }
        @Override void fill(final String[] f) { what = f[0]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onStart(this); }
    }

    /** {@code STOP,<what>}: a part of the engine stopped. */
    public static class Stop extends SIPNotification {
        public String what;
        Stop() { super(1); }
        @Override void fill(final String[] f) { what = f[0]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onStop(this); }
    }

    /** {@code SHOULDRESET,<reason>}: settings changed in a way that needs the engine restarted. */
    public static class ShouldReset extends SIPNotification {
        public String reason;
        ShouldReset() { super(1); }
        @Override void fill(final String[] f) { reason = f[0]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onShouldReset(this); }
    }

    /** {@code POPUP,<text>}: a message to show to the user. */
    public static class Popup extends SIPNotification {
        public String text;
        Popup() { super(1); }
        @Override void fill(final String[] f) { text = f[0]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onPopup(this); }
    }

    /** {@code EVENT,<line>,<kind>,<text>}: a general event; kind is a short name, e.g. "WARNING". */
    public static class Event extends SIPNotification {
        public int line;
        public String kind;
        public String text;
        Event() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); kind = f[1]; text = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onEvent(this); }
    }

    /** {@code GROUP,<line>,<group>,<members>}: members of a group call; members is a comma list. */
    public static class Group extends SIPNotification {
        public int line;
        public String group;
        public String members;
        Group() { super(3); }
        /**
         * members is the free text, so its commas need no escaping and stay in the string.
         */
        @Override void fill(final String[] f) { line = num(f[0]); group = f[1]; members = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onGroup(this); }
    }

    /** {@code VREC,<line>,<status>,<type>,<url>,<text>,<origin>}; free text: text. Voice recording. */
    public static class Vrec extends SIPNotification {
        public int line;
        /** 1 = started, 2 = stopped, 3 = uploaded, 4 = failed. */
        public int status;
        /** 1 = local file, 2 = FTP, 3 = HTTP. */
        public int recType;
        public String url;
        public String text;
        /** "AUTO" for automatic recording, "USER" for one the user asked for. */
        public String origin;
        /**
         * The free text sits at index 4, so commas in it still leave origin on the last token.
         */
        Vrec() { super(6, 4); }
        @Override void fill(final String[] f) {
            line = num(f[0]); status = num(f[1]); recType = num(f[2]); url = f[3]; text = f[4]; origin = f[5];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onVrec(this); }
    }

    /** {@code PLAYREADY,<line>,<file>}: playback of a sound file finished. */
    public static class PlayReady extends SIPNotification {
        public int line;
        public String file;
        PlayReady() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); file = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onPlayReady(this); }
    }

    /** {@code SRS,<line>,<status>,<text>}: state of a call's recording on a recording server. */
    public static class SRS extends SIPNotification {
        public int line;
        /** 0 = connecting, 1 = recording, 2 = failed, 3 = stopped. */
        public int status;
        public String text;
        SRS() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); status = num(f[1]); text = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onSRS(this); }
    }

    /** {@code SIP,<line>,<outgoing>,<address>,<message>}: a SIP message sent (flag true) or received. */
    public static class SIP extends SIPNotification {
        public int line;
        public boolean outgoing;
        /** Remote address, "host:port". */
        public String address;
        public String message;
        SIP() { super(4); }
        @Override void fill(final String[] f) {
            line = num(f[0]); outgoing = flag(f[1]); address = f[2]; message = f[3];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onSIP(this); }
    }

    /** {@code BLOCK,<line>,<peer>,<reason>}: an incoming call or message was blocked. */
    public static class Block extends SIPNotification {
        public int line;
        public String peer;
        public String reason;
        Block() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); peer = f[1]; reason = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onBlock(this); }
    }

    /** {@code VAD,<line>,<local>,<remote>}: voice activity; each flag is true while that side speaks. */
    public static class VAD extends SIPNotification {
        public int line;
        public boolean localSpeech;
        public boolean remoteSpeech;
        VAD() { super(3); }
        @Override void fill(final String[] f) {
            line = num(f[0]); localSpeech = flag(f[1]); remoteSpeech = flag(f[2]);
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onVAD(this); }
    }

    /** {@code RTPE,<line>,<code>,<text>}: a media (RTP) error or event on a call. */
    public static class RTPE extends SIPNotification {
        public int line;
        /** 1 = a received RTP header extension changed, text "profile:data" in hex; 2 = a media error. */
        public int code;
        public String text;
        RTPE() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); code = num(f[1]); text = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onRTPE(this); }
    }

    /** {@code RTPT,<line>,<seconds>}: media timeout, no RTP received for that many seconds. */
    public static class RTPT extends SIPNotification {
        public int line;
        public int seconds;
        RTPT() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); seconds = num(f[1]); }
        @Override void dispatch(final SIPNotificationListener l) { l.onRTPT(this); }
    }

    /** {@code RTPSTAT,<line>,<codec>,<sent>,<received>,<lost>,<jitter>}: packet counts; jitter in ms. */
    public static class RTPStat extends SIPNotification {
        public int line;
        public String codec;
        public int sent;
        public int received;
        public int lost;
        public int jitter;
        RTPStat() { super(6); }
        @Override void fill(final String[] f) {
            line = num(f[0]); codec = f[1]; sent = num(f[2]); received = num(f[3]); lost = num(f[4]); jitter = num(f[5]);
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onRTPStat(this); }
    }

    /** {@code CREDIT,<line>,<credit>}: account balance as the server states it. */
    public static class Credit extends SIPNotification {
        public int line;
        public String credit;
        Credit() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); credit = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onCredit(this); }
    }

    /** {@code RATING,<line>,<rating>}: price of the current call as the server states it. */
    public static class Rating extends SIPNotification {
        public int line;
        public String rating;
        Rating() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); rating = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onRating(this); }
    }

    /** {@code SERVERCONTACTS,<contacts>}: the contact list stored on the server. */
    public static class ServerContacts extends SIPNotification {
        public String contacts;
        ServerContacts() { super(1); }
        @Override void fill(final String[] f) { contacts = f[0]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onServerContacts(this); }
    }

    /** {@code MWI,<line>,<waiting>,<new>,<old>,<account>}: message waiting indication. */
    public static class MWI extends SIPNotification {
        public int line;
        public boolean waiting;
        public int newMessages;
        public int oldMessages;
        public String account;
        MWI() { super(5); }
        @Override void fill(final String[] f) {
            line = num(f[0]); waiting = flag(f[1]); newMessages = num(f[2]); oldMessages = num(f[3]); account = f[4];
        }
        @Override void dispatch(final SIPNotificationListener l) { l.onMWI(this); }
    }

    /** {@code NEWCONTACT,<peer>,<name>}: a contact not yet in the contact list. */
    public static class NewContact extends SIPNotification {
        public String peer;
        public String name;
        NewContact() { super(2); }
        @Override void fill(final String[] f) { peer = f[0]; name = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onNewContact(this); }
    }

    /** {@code ANSWER,<line>,<peer>}: the call on the line was answered. */
    public static class Answer extends SIPNotification {
        public int line;
        public String peer;
        Answer() { super(2); }
        @Override void fill(final String[] f) { line = num(f[0]); peer = f[1]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onAnswer(this); }
    }

    /** {@code VIDEO,<line>,<status>,<text>}: video state of a call. */
    public static class Video extends SIPNotification {
        public int line;
        /** 0 = stopped, 1 = started, 2 = failed. */
        public int status;
        public String text;
        Video() { super(3); }
        @Override void fill(final String[] f) { line = num(f[0]); status = num(f[1]); text = f[2]; }
        @Override void dispatch(final SIPNotificationListener l) { l.onVideo(this); }
    }
}
