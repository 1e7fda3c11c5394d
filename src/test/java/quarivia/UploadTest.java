package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * P5: recordings reach the FTP server and the HTTP stand-in under their token-replaced names and
 * report it as VREC notifications; a failed upload stays queued once and its retry removes exactly
 * that entry; the FTP downloads the settings name are handed on. Needs stubs/servers.sh start (ftp, http).
 */
class UploadTest {

    static final Path SERVERS = Paths.get(System.getenv().getOrDefault("QV_SERVERS_DIR", "/tmp/quarivia-servers"));
    static final String FTP = "ftp://quarivia:quarivia@127.0.0.1:2121";
    static final String HTTP = "http://127.0.0.1:8088";

    @TempDir
    Path dir;
    String oldDir;
    PhoneCore core;
    Path wav;
    /** Keeps the names of this run apart from earlier runs' files on the servers. */
    String tag = Long.toString(System.nanoTime(), 36);

    @BeforeEach
    void setUp() throws Exception {
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        core = new PhoneCore();
        wav = dir.resolve("rec.wav");
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav.toFile());
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", oldDir);
    }

    /** A local port nothing listens on: an upload there fails as with the server stopped. */
    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    String lastNotification(String prefix) {
        synchronized (core.notifications) {
            for (int i = core.notifications.size() - 1; i >= 0; i--)
                if (core.notifications.get(i).startsWith(prefix))
                    return core.notifications.get(i);
        }
        return null;
    }

    static void run(Thread t) throws Exception {
        t.start();
        t.join(60000);
        assertFalse(t.isAlive(), "upload thread still running");
    }

    @Test
    void ftpUploadArrivesUnderItsTokenNameAndIsReported() throws Exception {
        core.defaultName = FTP + "/THEFILE.wav";
        run(new FtpUploadThread(wav.toString(), "ut_" + tag + "_DATE_COUNTER", core, 3));
        String name = "ut_" + tag + "_" + PhoneCore.formatDate() + "_" + PhoneCore.counter + ".wav";
        Path arrived = SERVERS.resolve("ftp").resolve(name);
        assertTrue(Files.isRegularFile(arrived), "missing on the ftp server: " + name);
        assertArrayEquals(Files.readAllBytes(wav), Files.readAllBytes(arrived));
        assertEquals("VREC,-1,3,2,@127.0.0.1:2121/" + name + ";type=i,uploaded " + Files.size(wav) + " bytes,AUTO",
                lastNotification("VREC,"));
    }

    /** Mode 2 sends a fixed Content-Length, which must count the multipart headers too. */
    @ParameterizedTest
    @ValueSource(ints = { 0, 2 })
    void httpUploadArrivesAtTheStandIn(int mode) throws Exception {
        core.httpUploadMode = mode;
        core.serverUrl = HTTP + "/ut/THEFILE.wav";
        run(new HttpUploader(wav.toString(), "h_" + tag + "_COUNTER", core, 3, false));
        String name = "h_" + tag + "_" + PhoneCore.uploadCounter + ".wav";
        Path arrived = SERVERS.resolve("http/ut").resolve(name);
        assertTrue(Files.isRegularFile(arrived), "missing at the http stand-in: " + name);
        assertArrayEquals(Files.readAllBytes(wav), Files.readAllBytes(arrived));
        assertEquals("VREC,-1,3,3," + HTTP + "/ut/" + name + ",uploaded " + Files.size(wav) + " bytes,AUTO", lastNotification("VREC,"));
    }

    /** A server that takes the upload but closes without an answer: no success, the file stays. */
    @Test
    void httpUploadWithoutAnAnswerFailsAndKeepsTheFile() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { try { while (true) s.accept().close(); } catch (Exception e) { } }).start();
            core.keepFilesOnFail = 1;
            core.serverUrl = "http://127.0.0.1:" + s.getLocalPort() + "/ut/FILENAME";
            run(new HttpUploader(wav.toString(), "n_" + tag + ".wav", core, 2, false));
        }
        assertTrue(lastNotification("VREC,").startsWith("VREC,-1,4,3,"), lastNotification("VREC,"));
        assertTrue(Files.isRegularFile(wav));
    }

    @Test
    void failedFtpUploadIsQueuedOnceAndItsRetryRemovesExactlyIt() throws Exception {
        core.uploadMode = 1;
        core.uploadQueue = "other.wav,/x/other.wav,";
        core.defaultName = "ftp://quarivia:quarivia@127.0.0.1:" + closedPort() + "/THEFILE.wav";
        run(new FtpUploadThread(wav.toString(), "q_" + tag + "_COUNTER", core, 3));
        String entry = "q_" + tag + "_COUNTER," + wav + ",";
        assertEquals("other.wav,/x/other.wav," + entry, core.uploadQueue);
        assertTrue(lastNotification("VREC,").startsWith("VREC,-1,4,2,"));

        core.defaultName = FTP + "/THEFILE.wav";
        run(new FtpUploadThread(wav.toString(), "q_" + tag + "_COUNTER", core, 3, false, true));
        assertEquals("other.wav,/x/other.wav,", core.uploadQueue);
        assertTrue(Files.isRegularFile(SERVERS.resolve("ftp/q_" + tag + "_" + PhoneCore.counter + ".wav")));
    }

    @Test
    void failedHttpUploadIsQueuedOnceAndItsRetryRemovesExactlyIt() throws Exception {
        core.keepFilesOnFail = 1;
        core.pendingUploads = "other.wav,/x/other.wav,";
        int port = closedPort();
        core.serverUrl = "http://127.0.0.1:" + port + "/ut/FILENAME";
        run(new HttpUploader(wav.toString(), "p_" + tag + "_COUNTER.wav", core, 3, false));
        String entry = "p_" + tag + "_COUNTER.wav," + wav + ",";
        assertEquals("other.wav,/x/other.wav," + entry, core.pendingUploads);
        assertTrue(lastNotification("VREC,").startsWith("VREC,-1,4,3,http://127.0.0.1:" + port + "/ut"),
                "the error names the address used: " + lastNotification("VREC,"));

        core.serverUrl = HTTP + "/ut/FILENAME";
        run(new HttpUploader(wav.toString(), "p_" + tag + "_COUNTER.wav", core, 3, true));
        assertEquals("other.wav,/x/other.wav,", core.pendingUploads);
        assertTrue(Files.isRegularFile(SERVERS.resolve("http/ut/p_" + tag + "_" + PhoneCore.uploadCounter + ".wav")));
    }

    @Test
    void ftpDownloadsNamedByTheSettingsAreHandedOn() throws Exception {
        Files.writeString(SERVERS.resolve("ftp").resolve("p_" + tag + ".ini"), "# provisioning\r\ndisplayname=Provisioned\r\n");
        Files.writeString(SERVERS.resolve("ftp").resolve("c_" + tag + ".txt"), "1002,Bob");
        core.fAutoProvisioning = 3;
        core.ftpAutoProvisioning = FTP + "/p_" + tag + ".ini";
        core.loadContacts = 4;
        core.ftpContacts = FTP + "/c_" + tag + ".txt";
        core.runFtpDownloads();
        assertEquals("Provisioned", core.getParam("displayname", ""));
        assertEquals("1002,Bob", core.readSetting("contacts"));
    }

    @Test
    void ftpDownloadOfAUrlWithoutASeparateNameFetchesThatFile() throws Exception {
        Files.writeString(SERVERS.resolve("ftp").resolve("d_" + tag + ".txt"), "data");
        core.downloadToMemory = 1;
        new FtpDownloadThread(core, FTP + "/d_" + tag + ".txt", "", "", FtpDownloadThread.MODE_SAVE).run();
        assertEquals("data", core.downloadedContent);
    }
}
