package quarivia;

public class G711Codec {
  private final static byte maxSegment=(byte)15;
  private final static byte segmentShift=(byte)4;
  private final static short segmentEnds[] = { 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff };
  private int bitsPerSample=16;
  private boolean flag=false;

  private int scaleForBits(int sample) {
    if (bitsPerSample == 16) return sample/2;
    return sample;
  }

  /**
   * Encodes one 16-bit linear sample to an A-law style byte; the final XOR with 0xD5 or 0x55
   * carries the sign and inverts alternate bits.
   */
  private static byte encodeSample(short linearValue) {
    int value1 = linearValue;
    int encodeMask = 0x55;
    if (value1 >= 0) {
      encodeMask = 0xD5;
    }
    else {
      value1 = -value1;
      // Negative magnitudes are reduced by 8 before the segment search, so -8 maps to magnitude 0.
      value1 -= 0x8;
    }
    byte segment = 8;
    for (byte i = 0; i < 8; i++) {
      if (value1 <= segmentEnds[i]) {
        segment = i;
        break;
      }
    }
    // Magnitudes above 0x7fff clamp to the largest code in the sign's mask.
    if (segment >= 8) return (byte)((0x7F ^ encodeMask) & 0xFF);
    byte encoded = (byte) (segment << segmentShift);
    if (segment < 2) {
      encoded |= (value1 >> 4) & (byte)0xf;
    }
    else {
      // Segments 0 and 1 both keep bits 4..7; higher segments shift by segment+3, e.g. segment 3
      // takes bits 6..9.
      encoded |= (value1 >> (segment + 3)) & (byte)0xf;
    }
    encoded = (byte)((encoded ^ encodeMask) & 0xff);
    return encoded;
  }

  /**
   * Reads count 16-bit samples (two bytes each) and writes one byte per sample; neither array is
   * bounds-checked here.
   */
  public static void encodeBuffer(byte [] sampleBuffer, int sampleOffset, byte [] encodedBuffer, int encodedOffset, int count, boolean bigEndian) {
    int i, j;
    i = sampleOffset;
    j = encodedOffset;
    if (bigEndian) {
      for (; count > 0; count--) {
        encodedBuffer[j++] = encodeSample(joinBytes(sampleBuffer[i++], sampleBuffer[i++]));
      }
    }
    else {
      for (; count > 0; count--) {
        encodedBuffer[j++] = encodeSample(joinBytes(sampleBuffer[i + 1],sampleBuffer[i + 0]));
        i += 2;
      }
    }
  }

  /**
   * Combines b1 as the high byte and b2 as the unsigned low byte, e.g. 0x12,0x34 gives 0x1234.
   */
  public static short joinBytes(byte b1, byte b2) {
    int i1 = b1;
    int i2 = b2;
    i2 &= 0xff;
    i1 = i1 << 8;
    int i3 = i1 | i2;
    return (short)i3;
  }

}
