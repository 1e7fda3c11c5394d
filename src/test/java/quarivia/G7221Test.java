package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P3: G.722.1 through G7221Codec over the native library that G7221 loads (here the JNI stand-in
 * that stubs/g7221/build.sh builds), and the loader's choice of library and its failure.
 */
class G7221Test {

    static final File STUB_DIR = new File("stubs/g7221/target").getAbsoluteFile();

    @TempDir
    Path empty;

    @AfterEach
    void tearDown() {
        PhoneCore.logLevel = 1;
        PhoneCore.quietMode = false;
    }

    /** A core whose program folder and download cache are dir; the native state starts afresh. */
    static PhoneCore core(String dir) {
        G7221.ginitok = 0;
        PhoneCore c = new PhoneCore();
        c.jarDir = dir;
        c.cacheDir = dir;
        return c;
    }

    @Test
    void codecLoadsTheLibraryAndCodesFramesOfItsBitRate() {
        assertTrue(new File(STUB_DIR, "g7221x64.so").isFile(), "build it with stubs/g7221/build.sh");
        PhoneCore c = core(STUB_DIR.getPath());
        G7221Codec enc = new G7221Codec(c);
        G7221Codec dec = new G7221Codec(c);
        assertTrue(enc.initCodec(1, 24000, 16000));
        assertTrue(dec.initCodec(0, 24000, 16000));
        byte[] pcm = new byte[640], packet = new byte[200], res = new byte[640];
        assertEquals(60, enc.encode(pcm, pcm.length, packet), "24 kbit/s is 60 bytes a 20 ms frame");
        assertEquals(640, dec.decode(packet, 60, res), "a 20 ms frame of 16 kHz samples");
        assertEquals(0, dec.encode(pcm, pcm.length, packet), "a decoder does not encode");
        assertTrue(enc.destroy());
        assertTrue(dec.destroy());
    }

    @Test
    void aTenthLiveCodecDoesNotTakeTheFirstOnesNativeState() {
        PhoneCore c = core(STUB_DIR.getPath());
        G7221Codec[] codecs = new G7221Codec[10];
        for (int i = 0; i < 10; i++)
            (codecs[i] = new G7221Codec(c)).initCodec(1, 24000, 16000);
        assertFalse(codecs[9].destroy(), "no handle was left for the tenth");
        assertEquals(60, codecs[0].encode(new byte[640], 640, new byte[200]), "the first codec still encodes");
        for (G7221Codec codec : codecs)
            codec.destroy();
        G7221Codec again = new G7221Codec(c);
        assertTrue(again.initCodec(0, 24000, 16000), "destroyed codecs give their handles back");
        again.destroy();
    }

    @Test
    void loaderAsksForThisJvmsLibraryAndReportsUnusableWithoutIt() {
        PhoneCore c = core(empty.toString());
        PhoneCore.logLevel = 5;
        PhoneCore.quietMode = true;
        c.debugLevel = 5;
        assertFalse(new G7221Codec(c).initCodec(1, 24000, 16000));
        assertEquals(4, G7221.ginitok, "load failed");
        assertFalse(G7221.IsUsable());
        String log = c.logBuffer.toString();
        assertTrue(log.contains("EVENT,G7221 load from system " + (PhoneCore.is64Bit() ? "g7221x64" : "g7221") + " "), log);
        assertTrue(log.contains("ERROR,G7221 load failed a -2"), log);
        assertEquals(0, new G7221Codec(c).encode(new byte[640], 640, new byte[80]), "no codec, no output");
    }
}
