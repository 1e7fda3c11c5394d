package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * G711Codec: A-law and mu-law of every 16-bit value decode to within half the quantisation step
 * of their segment, in both byte orders; small negative samples and samples next to a segment end
 * land where they should.
 */
class G711CodecTest {

    /** Every 16-bit value, -32768 .. 32767, as samples in the given byte order. */
    static byte[] allSamples(boolean bigEndian) {
        // 65536 samples of 2 bytes each.
        byte[] b = new byte[65536 * 2];
        for (int i = 0; i < 65536; i++) {
            // i = 0 gives -32768, and i = 65535 gives 32767.
            short s = (short) (i - 32768);
            b[2 * i + (bigEndian ? 0 : 1)] = G711Codec.highByte(s);
            b[2 * i + (bigEndian ? 1 : 0)] = G711Codec.lowByte(s);
        }
        return b;
    }

    static short sample(byte[] b, int i, boolean bigEndian) {
        return bigEndian ? G711Codec.joinBytes(b[2 * i], b[2 * i + 1]) : G711Codec.joinBytes(b[2 * i + 1], b[2 * i]);
    }

    static byte alaw(int x) {
        byte[] enc = new byte[1];
        // Low byte first, matching bigEndian = false.
        G711Codec.encodeBuffer(new byte[] { G711Codec.lowByte((short) x), G711Codec.highByte((short) x) }, 0, enc, 0, 1, false);
        return enc[0];
    }

    static short alawDecoded(byte code) {
        byte[] pcm = new byte[2];
        G711Codec.decodeBuffer(new byte[] { code }, 0, pcm, 0, 1, false);
        return sample(pcm, 0, false);
    }

    /** A-law step: 16 in segments 0 and 1 (magnitude below 512), doubling with each segment above. */
    static int alawStep(int x) {
        // Negatives map to -x-1: -1 gives 0 and -256 gives 255, so -256 stays in segment 0 and
        // -257 moves to segment 1.
        int m = x >= 0 ? x : -x - 1;
        // For example, m = 600 has 10 significant bits, so the segment is 10 - 8 = 2 and the step
        // is 16 << 1 = 32.
        int segment = m < 256 ? 0 : 32 - Integer.numberOfLeadingZeros(m) - 8;
        return 16 << Math.max(segment - 1, 0);
    }

    /** mu-law step: 8 << segment of the biased magnitude; beyond the clip level the clipped part adds to it. */
    static int ulawMaxError(int x) {
        int m = Math.abs(x);
        // 32635 is the mu-law clip level and 0x84 (132) is its bias. For example, m = 1000 becomes
        // 1132, which is segment 3, so the error may be up to (8 << 3) / 2 = 32.
        int clipped = Math.min(m, 32635);
        int segment = 32 - Integer.numberOfLeadingZeros(clipped + 0x84) - 8;
        return (8 << segment) / 2 + (m - clipped);
    }

    @Test
    void everyValueDecodesWithinTheStep() {
        for (boolean bigEndian : new boolean[] { false, true }) {
            byte[] pcm = allSamples(bigEndian);
            byte[] a = new byte[65536];
            byte[] u = new byte[65536];
            byte[] aOut = new byte[65536 * 2];
            byte[] uOut = new byte[65536 * 2];
            G711Codec.encodeBuffer(pcm, 0, a, 0, 65536, bigEndian);
            G711Codec.decodeBuffer(a, 0, aOut, 0, 65536, bigEndian);
            G711Codec.ulawEncodeBuffer(pcm, 0, u, 0, 65536, bigEndian);
            G711Codec.ulawDecodeBuffer(u, 0, uOut, 0, 65536, bigEndian);
            for (int i = 0; i < 65536; i++) {
                int x = i - 32768;
                int aErr = Math.abs(sample(aOut, i, bigEndian) - x);
                int uErr = Math.abs(sample(uOut, i, bigEndian) - x);
                assertTrue(aErr <= alawStep(x) / 2, "A-law " + x + " decodes " + aErr + " away");
                assertTrue(uErr <= ulawMaxError(x), "mu-law " + x + " decodes " + uErr + " away");
            }
        }
    }

    @Test
    void smallNegativeSamplesStayNearZero() {
        for (int x = -1; x >= -7; x--) {
            // -1 to -7 all share the code of the first negative step and decode to -8.
            assertEquals((byte) 0x55, alaw(x), "A-law code of " + x);
            assertTrue(Math.abs(alawDecoded(alaw(x))) <= 8, "A-law " + x + " decodes to " + alawDecoded(alaw(x)));
        }
        assertEquals(8, alawDecoded(alaw(1)));
        assertEquals(-8, alawDecoded(alaw(-1)));
    }

    @Test
    void samplesNextToASegmentEndLandOnTheirSide() {
        // segment = bits 4..6 of the code once the 0x55 or 0xD5 mask is taken off
        assertEquals(0, ((alaw(-256) ^ 0x55) >> 4) & 7);
        assertEquals(1, ((alaw(-257) ^ 0x55) >> 4) & 7);
        // -256 decodes to the middle of its top segment-0 step (-248); -257 decodes to the middle
        // of the first segment-1 step (-264).
        assertEquals(-248, alawDecoded(alaw(-256)));
        assertEquals(-264, alawDecoded(alaw(-257)));
        assertEquals(248, alawDecoded(alaw(255)));
        assertEquals(264, alawDecoded(alaw(256)));
        // -513 falls in segment 2, whose first step has its middle at -528; -512 stays in segment
        // 1, where the middle is -504.
        assertEquals(-528, alawDecoded(alaw(-513)));
        assertEquals(-504, alawDecoded(alaw(-512)));
    }
}
