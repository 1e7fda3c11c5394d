package quarivia;

public class G711Codec {
  private final static byte maxSegment=15;
  private final static byte segmentShift=4;
  private final static short segmentEnds[] = { 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff };
  /** mu-law: the bias added to the magnitude, and the largest magnitude before the bias. */
  private final static int ulawBias = 0x84;
  private final static int ulawClip = 32635;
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
    int sample = linearValue;
    int encodeMask = 0x55;
    if (sample >= 0) {
      encodeMask = 0xD5;
    }
    else {
      // Negative samples use the magnitude -x-1: -1...-16 take the smallest negative code (-8)
      // as 0...15 take the smallest positive one (8), and -256/-257 fall either side of the
      // first segment end as 255/256 do.
      sample = -sample - 1;
    }
    byte segment = 8;
    for (byte i = 0; i < 8; i++) {
      if (sample <= segmentEnds[i]) {
        segment = i;
        break;
      }
    }
    // Magnitudes above 0x7fff clamp to the largest code in the sign's mask.
    if (segment >= 8) return (byte)((0x7F ^ encodeMask) & 0xFF);
    byte encoded = (byte) (segment << segmentShift);
    if (segment < 2) {
      encoded |= (sample >> 4) & 0xf;
    }
    else {
      // Segments 0 and 1 both keep bits 4..7; higher segments shift by segment+3, e.g. segment 3
      // takes bits 6..9.
      encoded |= (sample >> (segment + 3)) & 0xf;
    }
    encoded = (byte)((encoded ^ encodeMask) & 0xff);
    return encoded;
  }

  /**
   * Decodes one A-law byte to a 16-bit linear sample: the middle of the range the encoder maps to
   * that code, e.g. 0xD5 gives 8 and 0x55 gives -8.
   */
  private static short decodeSample(byte encodedValue) {
    int code = (encodedValue ^ 0x55) & 0xff;
    int segment = (code >> segmentShift) & 0x7;
    int magnitude = (code & 0xf) << 4;
    if (segment == 0) {
      magnitude += 8;
    }
    else {
      // The code keeps the 4 bits below the segment's leading 1; put that 1 back above them and
      // add half a step below, e.g. segment 1 spans 256..511 in steps of 16.
      magnitude = (0x21 + (magnitude >> 3)) << (segment + 2);
    }
    return (short)((code & 0x80) != 0 ? magnitude : -magnitude);
  }

  /**
   * Encodes one 16-bit linear sample to a mu-law byte: the magnitude is clipped, biased by 0x84 so
   * every segment starts at a power of two, and the sign and all bits are inverted at the end.
   */
  private static byte ulawEncodeSample(short linearValue) {
    int sample = linearValue;
    int sign = 0;
    if (sample < 0) {
      sample = -sample;
      sign = 0x80;
    }
    if (sample > ulawClip) sample = ulawClip;
    sample += ulawBias;
    // The biased magnitude is at most 0x7fff, so it always lands in one of the 8 segments.
    int segment = 7;
    for (int i = 0; i < 8; i++) {
      if (sample <= segmentEnds[i]) {
        segment = i;
        break;
      }
    }
    int encoded = sign | (segment << segmentShift) | ((sample >> (segment + 3)) & 0xf);
    return (byte)(~encoded & 0xff);
  }

  /**
   * Decodes one mu-law byte to a 16-bit linear sample, the middle of the code's range; 0xFF and
   * 0x7F both give 0.
   */
  private static short ulawDecodeSample(byte encodedValue) {
    int code = ~encodedValue & 0xff;
    int segment = (code >> segmentShift) & 0x7;
    int magnitude = ((((code & 0xf) << 3) + ulawBias) << segment) - ulawBias;
    return (short)((code & 0x80) != 0 ? -magnitude : magnitude);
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

  /** As encodeBuffer, to mu-law. */
  public static void ulawEncodeBuffer(byte [] sampleBuffer, int sampleOffset, byte [] encodedBuffer, int encodedOffset, int count, boolean bigEndian) {
    for (int i = sampleOffset, j = encodedOffset; count > 0; count--, i += 2) {
      encodedBuffer[j++] = ulawEncodeSample(bigEndian ? joinBytes(sampleBuffer[i], sampleBuffer[i + 1]) : joinBytes(sampleBuffer[i + 1], sampleBuffer[i]));
    }
  }

  /**
   * Reads count A-law bytes and writes one 16-bit sample (two bytes) per byte; neither array is
   * bounds-checked here.
   */
  public static void decodeBuffer(byte [] encodedBuffer, int encodedOffset, byte [] sampleBuffer, int sampleOffset, int count, boolean bigEndian) {
    decodeSamples(encodedBuffer, encodedOffset, sampleBuffer, sampleOffset, count, bigEndian, false);
  }

  /** As decodeBuffer, from mu-law. */
  public static void ulawDecodeBuffer(byte [] encodedBuffer, int encodedOffset, byte [] sampleBuffer, int sampleOffset, int count, boolean bigEndian) {
    decodeSamples(encodedBuffer, encodedOffset, sampleBuffer, sampleOffset, count, bigEndian, true);
  }

  private static void decodeSamples(byte [] encodedBuffer, int encodedOffset, byte [] sampleBuffer, int sampleOffset, int count, boolean bigEndian, boolean ulaw) {
    int i, j;
    i = encodedOffset;
    j = sampleOffset;
    for (; count > 0; count--) {
      short sample = ulaw ? ulawDecodeSample(encodedBuffer[i++]) : decodeSample(encodedBuffer[i++]);
      sampleBuffer[j + (bigEndian ? 0 : 1)] = highByte(sample);
      sampleBuffer[j + (bigEndian ? 1 : 0)] = lowByte(sample);
      j += 2;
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
    return (short)(i1 | i2);
  }

  /** The high byte of a 16-bit sample, e.g. 0x12 of 0x1234; joinBytes puts it back. */
  public static byte highByte(short value) {
    return (byte)(value >> 8);
  }

  /** The low byte of a 16-bit sample, e.g. 0x34 of 0x1234. */
  public static byte lowByte(short value) {
    return (byte)(value & 0xff);
  }

}
