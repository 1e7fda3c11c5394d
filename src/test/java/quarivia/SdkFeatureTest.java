package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipPhoneCallTest.got;
import static quarivia.WindowTest.uri;
import static quarivia.WindowTest.waitFor;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * S8–S16 through the SDK (SipPhone, user 1001) with a second engine (UserAgent, 1002)
 * at the registrar of stubs/servers.sh, its FTP server and HTTP stand-in, and the sound stand-in;
 * and the rules of the presence, dialog-info and message-summary bodies.
 */
class SdkFeatureTest extends SdkPeers {

    static final Path SERVERS = Path.of(System.getenv().getOrDefault("QV_SERVERS_DIR", "/tmp/quarivia-servers"));

    String me() {
        return uri(phone.stack.mainthread);
    }

    static String last(PhoneCore core, String prefix) {
        synchronized (core.notifications) {
            return core.notifications.stream().filter(l -> l.startsWith(prefix)).reduce("", (a, b) -> b);
        }
    }

    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Path wav(String name, double secs) throws Exception {
        Path p = dir.resolve(name);
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            byte[] b = MediaTest.pcm(1000, secs);
            AudioDevice.writeWavHeader(f, b.length);
            f.seek(44);
            f.write(b);
        }
        return p;
    }

    @Test
    void s8VolumesDevicesPlaySoundAndRtpStat() throws Exception {
        int line = connect();
        Endpoint ep = ep(line);
        waitFor("audio", () -> ep.audio != null);
        assertTrue(phone.setVolumeOut(80));
        assertEquals(80, ep.audio.volumeOut, "the running call takes it");
        assertEquals(80, phone.getVolume(1));
        assertTrue(phone.setVolumeEx(0, 30, line));
        assertEquals(30, ep.audio.volumeIn);
        assertEquals(30, phone.getVolumeEx(0, line));
        assertFalse(phone.setVolumeOut(101));
        assertTrue(Arrays.asList(phone.getAudioDeviceList(1).split("\r\n")).contains("QuariVia file device"));

        String file = wav("play.wav", 0.5).toString();
        assertTrue(phone.playSound(line, file, false, true, 1));
        waitFor("PLAYREADY", () -> got(phone.common, "PLAYREADY," + line + "," + file));
        String[] st = phone.getRtpStat(line).split(",");
        assertEquals("PCMU", st[0]);
        assertTrue(Integer.parseInt(st[1]) > 10 && Integer.parseInt(st[2]) > 10, "sent and received: " + String.join(",", st));
        assertTrue(got(phone.common, "RTPSTAT," + line + ",PCMU,"));
    }

    @Test
    void s9RecordingIsUploadedOrQueuedUntilRecFilesUpload() throws Exception {
        int level = PhoneCore.licenseLevel, licence = PhoneCore.voiceRecordLicense;
        PhoneCore.licenseLevel = 30; // what the licence gate would have allowed
        PhoneCore.voiceRecordLicense = 1;
        try {
            String ftp = "ftp://quarivia:quarivia@127.0.0.1:", name = "sdk_" + System.nanoTime();
            phone.setParameter("voicerecupload", "1");
            phone.setParameter("uploadretry", "1");
            phone.setParameter("voicerecftp_addr", ftp + "2121/FILENAME");
            int line = connect();
            assertTrue(phone.voiceRecord(line, 1, name + "a.wav"));
            assertEquals(dir.resolve(name + "a.wav").toString(), phone.getLastRecFileName());
            PhoneCore.sleepMillis(500);
            assertTrue(phone.hangup(line));
            waitFor("uploaded at call end", () -> got(phone.common, "VREC,-1,3,2,"));
            Path arrived = SERVERS.resolve("ftp/" + name + "a.wav");
            waitFor("half a second of audio at the server", () -> arrived.toFile().length() > 44 + 4000);
            waitFor("the local file goes once uploaded", () -> !Files.exists(dir.resolve(name + "a.wav")));
            waitFor("line free", () -> ep(line) == null);

            phone.setParameter("voicerecftp_addr", ftp + closedPort() + "/FILENAME");
            int line2 = connect();
            assertTrue(phone.voiceRecord(line2, 1, name + "b.wav"));
            PhoneCore.sleepMillis(300);
            assertTrue(phone.hangup(line2));
            waitFor("the upload fails", () -> got(phone.common, "VREC,-1,4,2,"));
            assertTrue(phone.common.uploadQueue.contains(name + "b.wav"), phone.common.uploadQueue);
            assertTrue(Files.exists(dir.resolve(name + "b.wav")), "kept for the retry");
            phone.setParameter("voicerecftp_addr", ftp + "2121/FILENAME");
            assertTrue(phone.recFilesUpload());
            waitFor("sent from the queue", () -> Files.exists(SERVERS.resolve("ftp/" + name + "b.wav")) && phone.common.uploadQueue.isEmpty());
            assertFalse(phone.recFilesUpload(), "nothing waits");
        } finally {
            PhoneCore.licenseLevel = level;
            PhoneCore.voiceRecordLicense = licence;
        }
    }

    @Test
    void s9SiprecSendsBothDirectionsToTheRecordingServer() {
        UserAgent server = WindowTest.startPeer("1003");
        List<SIPNotification.SRS> srs = new CopyOnWriteArrayList<>();
        phone.setNotificationListener(new SIPNotificationListener() {
            @Override
            public void onSRS(SIPNotification.SRS n) {
                srs.add(n);
            }
        });
        try {
            phone.setParameter("siprec_src", "1");
            phone.setParameter("siprec_srs_uri", uri(server));
            int refused = connect();
            waitFor("the recording session rings at the server", () -> WindowTest.state(server, 1) == Endpoint.INCOMING);
            assertTrue(server.reject(1, 603));
            waitFor("failed", () -> srs.size() == 2 && srs.get(1).status == 2 && srs.get(1).text.equals("603 Decline"));
            assertTrue(phone.hangup(refused));
            waitFor("line free", () -> ep(refused) == null);
            srs.clear();

            int line = connect();
            waitFor("the recording session rings at the server", () -> WindowTest.state(server, 1) == Endpoint.INCOMING);
            Endpoint rec = server.getLine(1);
            String offer = rec.remoteOffer;
            assertTrue(offer.split("m=audio").length == 3 && offer.contains("a=sendonly\r\na=label:1") && offer.contains("a=sendonly\r\na=label:2"),
                    "two send-only streams: " + offer);
            assertTrue(server.accept(1));
            waitFor("recording", () -> srs.size() == 2 && srs.get(1).status == 1);
            SrsLeg leg = ep(line).srs;
            waitFor("both directions at the server", () -> rec.rxPackets > 100);
            assertTrue(phone.hangup(line));
            waitFor("stopped", () -> srs.size() == 3 && srs.get(2).status == 3 && srs.get(2).line == line);
            waitFor("the server's line ends", () -> rec.state == Endpoint.FINISHED);
            assertEquals(0, srs.get(0).status);
            assertTrue(rec.rxPackets > Math.max(leg.txPackets, leg.second.txPackets) + 10 && leg.second.txPackets > 25,
                    rec.rxPackets + " from " + leg.txPackets + " and " + leg.second.txPackets);
        } finally {
            server.stopAgent(true);
        }
    }

    @Test
    void s10PresenceAndBlfReachTheWatcher() {
        String me = me();
        peer.subscribe("presence", me, 600);
        peer.subscribe("dialog", me, 600);
        waitFor("first NOTIFYs", () -> got(peer.core, "PRESENCE," + me + ",Online,") && got(peer.core, "BLF," + me + ",idle,"));
        assertTrue(phone.setPresenceStatus("Away"));
        assertEquals("Away", phone.getPresenceStatus());
        waitFor("Away at the watcher", () -> got(peer.core, "PRESENCE," + me + ",Away,"));
        int line = connect();
        waitFor("our call in the lamp", () -> got(peer.core, "BLF," + me + ",confirmed,outgoing"));
        assertTrue(phone.hangup(line));
        waitFor("idle again", () -> last(peer.core, "BLF,").equals("BLF," + me + ",idle,"));
    }

    /** Feeds the peer a NOTIFY from user of that event and body; gives the line it emitted. */
    String notify(DatagramSocket from, String user, String event, String type, String body) {
        String n = "NOTIFY sip:1002@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + from.getLocalPort() + ";branch=z9hG4bK"
                + System.nanoTime() + "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=f1\r\nTo: <sip:1002@127.0.0.1>\r\nCall-ID: n"
                + System.nanoTime() + "\r\nCSeq: 1 NOTIFY\r\nEvent: " + event + "\r\nSubscription-State: active\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        byte[] b = n.getBytes(StandardCharsets.UTF_8);
        synchronized (peer.core.notifications) {
            peer.core.notifications.clear();
        }
        assertTrue(peer.receive("127.0.0.1", from.getLocalPort(), b, b.length, peer.localPort, 0, null, peer.udp, null));
        waitFor("the notification", () -> !last(peer.core, "").isEmpty());
        return last(peer.core, "");
    }

    @Test
    void presenceDialogInfoAndMessageSummaryBodies() throws Exception {
        try (DatagramSocket from = new DatagramSocket(0)) {
            String pidf = "<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='sip:alice@h'><tuple id='t'><status><basic>%s</basic>"
                    + "</status>%s</tuple></presence>", p = "application/pidf+xml";
            assertEquals("PRESENCE,alice,Busy & away,in a meeting", notify(from, "alice", "presence", p,
                    String.format(pidf, "open", "<note xml:lang='en'>Busy &amp; away</note><note>in a meeting</note>")));
            assertEquals("PRESENCE,alice,Online,", notify(from, "alice", "presence", p, String.format(pidf, "open", "")));
            assertEquals("PRESENCE,alice,Offline,", notify(from, "alice", "presence", p, String.format(pidf, "closed", "<note>Away</note>")));
            assertEquals("PRESENCE,alice,Lunch,", notify(from, "alice", "presence", p, "<p:presence xmlns:p='urn:ietf:params:xml:ns:pidf'>"
                    + "<p:tuple id='t'><p:status><p:basic>open</p:basic></p:status><p:note>Lunch</p:note></p:tuple></p:presence>"));

            String info = "<dialog-info xmlns='urn:ietf:params:xml:ns:dialog-info' version='1' state='full' entity='sip:bob@h'>%s</dialog-info>",
                    d = "application/dialog-info+xml";
            assertEquals("BLF,bob,idle,", notify(from, "bob", "dialog", d, String.format(info, "")));
            assertEquals("BLF,bob,early,incoming", notify(from, "bob", "dialog", d,
                    String.format(info, "<dialog id='1' direction='recipient'><state>early</state></dialog>")));
            assertEquals("BLF,bob,confirmed,outgoing", notify(from, "bob", "dialog", d, String.format(info,
                    "<dialog id='1' direction='recipient'><state event='remote-bye'>terminated</state></dialog>"
                            + "<dialog id=\"2\" direction=\"initiator\"><state>confirmed</state></dialog>")), "a live dialog after an ended one");
            assertEquals("BLF,bob,idle,", notify(from, "bob", "dialog", d,
                    String.format(info, "<dialog id='1' direction='initiator'><state>terminated</state></dialog>")));

            assertEquals("MWI,-1,1,2,8,sip:*97@h", notify(from, "vm", "message-summary", "application/simple-message-summary",
                    "Messages-Waiting: yes\r\nMessage-Account: sip:*97@h\r\nVoice-Message: 2/8 (0/2)\r\n"));
        }
    }

    @Test
    void s11RawSipInACall() {
        assertTrue(phone.setSipHeader(0, "X-Sdk-Test: raw one"));
        int line = connect();
        String id = phone.lineToCallId(line);
        assertEquals(id, phone.getSipHeader(line, "Call-ID"));
        assertEquals("raw one", peer.lastReceivedInvite.get("X-Sdk-Test"), "the peer got our header");
        waitFor("the peer speaking", () -> peer.findLine(id).state == Endpoint.SPEAKING);
        assertTrue(peer.hold(peer.findLine(id).line, true));
        waitFor("the peer's re-INVITE", () -> phone.getLastRecInvite().contains("a=sendonly"));
        assertNotNull(peer.sendOptions(me(), 5000));
        assertTrue(phone.getLastRecSipMessage("OPTIONS").startsWith("OPTIONS "), "the OPTIONS we answered");
        String sent = phone.getLastSentInvite();
        assertTrue(sent.startsWith("INVITE " + uri(peer) + " SIP/2.0\r\n") && sent.contains("Call-ID: " + id), sent);
        assertTrue(phone.setSipHeader(0, ""));

        assertTrue(phone.sendSip("MESSAGE " + uri(peer) + " SIP/2.0\nTo: <" + uri(peer) + ">\nContent-Type: text/plain\n\nwritten by hand"));
        waitFor("the raw MESSAGE", () -> got(peer.core, "CHAT,-1,1001,1002,written by hand"));
        assertFalse(phone.sendSip("no SIP at all"));
        assertTrue(phone.hangup(line));

        peer.call(0, me());
        waitFor("the peer's INVITE", () -> phone.getLastRecInvite().startsWith("INVITE " + me() + " SIP/2.0\r\n"));
        assertTrue(phone.getLastRecInvite().contains("sip:1002@"));
    }

    /** What the listener's onAnswer, onLog, onRTPT, onRTPE and onVideo got. */
    final List<SIPNotification> heard = new CopyOnWriteArrayList<>();

    void listen() {
        phone.setNotificationListener(new SIPNotificationListener() {
            @Override public void onAnswer(SIPNotification.Answer n) { heard.add(n); }
            @Override public void onLog(SIPNotification.Log n) { heard.add(n); }
            @Override public void onRTPT(SIPNotification.RTPT n) { heard.add(n); }
            @Override public void onRTPE(SIPNotification.RTPE n) { heard.add(n); }
            @Override public void onVideo(SIPNotification.Video n) { heard.add(n); }
        });
    }

    <T extends SIPNotification> boolean heard(Class<T> type, Predicate<T> p) {
        return heard.stream().anyMatch(n -> type.isInstance(n) && p.test(type.cast(n)));
    }

    @Test
    void s12AnswerBothWaysAndLogLines() {
        int level = PhoneCore.logLevel;
        listen();
        phone.setParameter("loglevel", "5");
        try {
            int line = connect();
            waitFor("our call answered", () -> heard(SIPNotification.Answer.class, n -> n.line == line && n.peer.equals("1002")));
            assertTrue(phone.hangup(line));
            waitFor("line free", () -> ep(line) == null);
            peer.call(0, me());
            waitFor("ringing here", () -> ep(1) != null && ep(1).state == Endpoint.INCOMING);
            assertTrue(phone.accept(1));
            waitFor("the peer's call answered", () -> heard(SIPNotification.Answer.class, n -> n.line == 1 && n.peer.equals("1002")));
            waitFor("log lines", () -> heard(SIPNotification.Log.class, n -> n.level == 5 && n.text.startsWith("EVENT,apicall API_Call -1 " + uri(peer))));
            assertFalse(heard(SIPNotification.Log.class, n -> n.text.startsWith("EVENT,notification")), "the notifications' own logging stays out");
        } finally {
            phone.setParameterInt("loglevel", level);
        }
    }

    @Test
    void s12MediaTimeoutNotifiesOrEndsTheCall() {
        listen();
        phone.setParameter("mediatimeout", "1");
        phone.setParameter("mediatimeoutnotify", "1");
        int line = connect();
        peer.findLine(phone.lineToCallId(line)).rtp.close();
        waitFor("RTPT", () -> heard(SIPNotification.RTPT.class, n -> n.line == line && n.seconds == 1));
        assertEquals(Endpoint.SPEAKING, ep(line).state, "notify only: the call goes on");
        assertTrue(phone.hangup(line));
        waitFor("line free", () -> ep(line) == null);

        phone.setParameter("mediatimeoutnotify", "0");
        heard.clear();
        int line2 = connect();
        peer.findLine(phone.lineToCallId(line2)).rtp.close();
        waitFor("the call ends", () -> ep(line2) == null && got(phone.common, "CDR," + line2 + ","));
        assertTrue(heard(SIPNotification.RTPT.class, n -> n.line == line2));
    }

    @Test
    void s12VideoAndReceivedHeaderExtension() {
        listen();
        phone.setParameter("rtpextraheadernotify", "1");
        int line = connect();
        peer.findLine(phone.lineToCallId(line)).setPtt(true, 5);
        waitFor("the peer's PTT", () -> heard(SIPNotification.RTPE.class, n -> n.line == line && n.code == 1 && n.text.equals("0167:21400000")));
        assertTrue(phone.addVideo(line, 1, 0));
        waitFor("video started", () -> heard(SIPNotification.Video.class, n -> n.line == line && n.status == 1));
        waitFor("re-INVITE done", () -> !ep(line).reinviting);
        assertTrue(phone.addVideo(line, 0, 0));
        waitFor("video stopped", () -> heard(SIPNotification.Video.class, n -> n.line == line && n.status == 0));
    }

    @Test
    void s13LineStatusAndLastCallDetails() {
        int line = connect();
        assertEquals("Speaking", phone.getLineStatusText(line));
        PhoneCore.sleepMillis(1100);
        assertTrue(phone.hangup(line));
        waitFor("the call's record", () -> phone.getLastCallDetails().startsWith("CDR," + line + ",1001,1002,"));
        String[] cdr = phone.getLastCallDetails().split(",");
        assertTrue(Long.parseLong(cdr[4]) > 0 && Long.parseLong(cdr[5]) >= 1, "connected at, seconds: " + phone.getLastCallDetails());
        assertEquals("Idle", phone.getLineStatusText(line));
    }

    @Test
    void s14FilesAndHttp() throws Exception {
        assertTrue(phone.saveFile("notes/n.txt", "grüße\r\nline 2"));
        assertEquals("grüße\r\nline 2", phone.loadFile("notes/n.txt"));
        assertEquals("", phone.loadFile("notes/none.txt"));

        String name = "sdk_" + System.nanoTime() + ".txt";
        phone.setParameter("http_addr", "http://127.0.0.1:8088/sdk");
        assertTrue(phone.saveFileRemote(name, "remote text"));
        assertEquals("remote text", Files.readString(SERVERS.resolve("http/sdk/" + name)));
        assertEquals("remote text", phone.loadFileRemoteSync(name));
        assertEquals("remote text", phone.httpGet("http://127.0.0.1:8088/sdk/" + name));
        assertEquals("", phone.httpGet("http://127.0.0.1:8088/sdk/missing_" + name));
        assertTrue(phone.loadFileRemote("missing_" + name));
        waitFor("not found", () -> got(phone.common, "EVENT,-1,FILEERROR,missing_" + name + ": HTTP 404"));

        String dead = "http://127.0.0.1:" + closedPort() + "/x";
        assertEquals("", phone.httpGet(dead));
        assertTrue(phone.httpRequestAsync(dead, ""));
        waitFor("no answer", () -> got(phone.common, "EVENT,-1,HTTPERROR," + dead + ": java.net.ConnectException"));
    }

    @Test
    void s15VideoBothWays() {
        int line = connect();
        Endpoint ours = ep(line), theirs = peer.findLine(phone.lineToCallId(line));
        assertFalse(phone.isIncomingVideo());
        assertTrue(phone.addVideo(line, 1, 0));
        waitFor("video both ways", () -> !ours.reinviting && theirs.incomingVideo && phone.isIncomingVideo());
        assertTrue(theirs.getSdpField("m=video").contains(" RTP/AVP "), "an m=video stream at the peer");
        byte[] payload = { 0x65, 9, 8, 7 };
        assertTrue(theirs.sendVideo(payload, payload.length));
        waitFor("the peer's payload", () -> Arrays.equals(payload, phone.getMedia(line)));
    }

    /** The push token (pn-prid, "" none) of each binding of this phone that the registrar's last 200 OK lists. */
    List<String> bindings() {
        String ok = phone.getLastRecSipMessage("REGISTER");
        Matcher m = Pattern.compile("<sip:1001@127.0.0.1:" + phone.stack.mainthread.localPort + "([^>]*)>").matcher(ok.startsWith("SIP/2.0 200 ") ? ok : "");
        List<String> out = new ArrayList<>();
        while (m.find()) {
            int i = m.group(1).indexOf(";pn-prid=");
            out.add(i < 0 ? "" : m.group(1).substring(i + 9).replaceAll(";.*", ""));
        }
        return out;
    }

    @Test
    void s16PushParametersGoIntoTheRegistration() {
        try {
            assertEquals(0, phone.getPushNotifications());
            assertTrue(phone.setPushNotifications(1, "sdk-client-token", "com.example.phone", "https://127.0.0.1:8443/push"));
            waitFor("registered with push", () -> phone.getPushNotifications() == 3);
            String ok = phone.getLastRecSipMessage("REGISTER");
            assertTrue(ok.startsWith("SIP/2.0 200 ") && ok.contains(";pn-provider=127.0.0.1;pn-prid=sdk-client-token;pn-param=com.example.phone"),
                    "the registrar keeps them: " + ok);
            // each new Contact takes back the one before
            assertTrue(phone.setPushNotifications(1, "new-token", "com.example.phone", "https://127.0.0.1:8443/push"));
            assertTrue(phone.registerDefault());
            waitFor("one binding, with the new token", () -> bindings().equals(List.of("new-token")));
            assertTrue(phone.setPushNotifications(0, "", "", ""));
            assertTrue(phone.registerDefault());
            waitFor("one binding, without push", () -> bindings().equals(List.of("")));
        } finally {
            phone.unregister();
            phone.setPushNotifications(0, "", "", "");
            PhoneCore.clientId = PhoneCore.fcmClientId = PhoneCore.gatewayUrl = PhoneCore.fcmGateway = PhoneCore.packageName = "";
        }
    }
}
