/*
 * Describes one keypad tone as a pair of sine frequencies, one from a low group and one from a
 * high group, and turns it into signed integer samples. The shared constants hold all sixteen
 * keys, and the logging constructor picks the pair from a key string. sampleTone mixes the two
 * sines at half amplitude each; sampleAt, nextSample and generateSamples scale that to the
 * full-scale value of a sample width. nextSample keeps its place in sampleCounter, so one instance
 * yields a continuous stream. generateSamples builds a whole burst framed by silence.
 */
package quarivia;

public class DtmfTone {

  /**
   * Each key takes its low entry by row and its high entry by column, as the constants below pick
   * them; the fourth high entry serves only A to D.
   */
  private final static double LOW_FREQS[]= {697.0, 770.0, 852.0, 941.0};
  private final static double HIGH_FREQS[]={1209.0, 1336.0, 1477.0, 1633.0};

  public final static DtmfTone DIGIT_0 =new DtmfTone("0", LOW_FREQS[3], HIGH_FREQS[1]);
  public final static DtmfTone DIGIT_1 =new DtmfTone("1", LOW_FREQS[0], HIGH_FREQS[0]);
  public final static DtmfTone DIGIT_2 =new DtmfTone("2", LOW_FREQS[0], HIGH_FREQS[1]);
  public final static DtmfTone DIGIT_3 =new DtmfTone("3", LOW_FREQS[0], HIGH_FREQS[2]);
  public final static DtmfTone DIGIT_4 =new DtmfTone("4", LOW_FREQS[1], HIGH_FREQS[0]);
  public final static DtmfTone DIGIT_5 =new DtmfTone("5", LOW_FREQS[1], HIGH_FREQS[1]);
  public final static DtmfTone DIGIT_6 =new DtmfTone("6", LOW_FREQS[1], HIGH_FREQS[2]);
  public final static DtmfTone DIGIT_7 =new DtmfTone("7", LOW_FREQS[2], HIGH_FREQS[0]);
  public final static DtmfTone DIGIT_8 =new DtmfTone("8", LOW_FREQS[2], HIGH_FREQS[1]);
  public final static DtmfTone DIGIT_9 =new DtmfTone("9", LOW_FREQS[2], HIGH_FREQS[2]);
  public final static DtmfTone KEY_STAR=new DtmfTone("*", LOW_FREQS[3], HIGH_FREQS[0]);
  public final static DtmfTone KEY_HASH=new DtmfTone("#", LOW_FREQS[3], HIGH_FREQS[2]);
  public final static DtmfTone KEY_A   =new DtmfTone("A", LOW_FREQS[0], HIGH_FREQS[3]);
  public final static DtmfTone KEY_B   =new DtmfTone("B", LOW_FREQS[1], HIGH_FREQS[3]);
  public final static DtmfTone KEY_C   =new DtmfTone("C", LOW_FREQS[2], HIGH_FREQS[3]);
  public final static DtmfTone KEY_D   =new DtmfTone("D", LOW_FREQS[3], HIGH_FREQS[3]);

  /**
   * Both are multiplied by samples per millisecond, so they act as lengths in ms: a 150 ms tone
   * body and 45 ms on each side.
   */
  private final static int TONE_UNIT = 150;
  private final static int RAMP_UNIT = 45;

  private String digit;
  private double lowFreq;
  private double highFreq;

  PhoneCore logger=null;
  /**
   * -1 until the first nextSample call; after that, the sample number last produced.
   */
  int sampleCounter=-1;
  int lastIndex=-1;

  /**
   * The comparison is case-sensitive and aDigit must not be null; any string other than the
   * sixteen keys gets the # pair and a warning, which needs a non-null logger.
   */
  public DtmfTone(PhoneCore aLogger, String aDigit) {
    logger=aLogger;
    if (aDigit.equals("0"))
      init(aDigit, LOW_FREQS[3], HIGH_FREQS[1]);
    else
      if (aDigit.equals("1"))
        init(aDigit, LOW_FREQS[0], HIGH_FREQS[0]);
      else
        if (aDigit.equals("2"))
          init(aDigit, LOW_FREQS[0], HIGH_FREQS[1]);
        else
          if (aDigit.equals("3"))
             init(aDigit, LOW_FREQS[0], HIGH_FREQS[2]);
          else
            if (aDigit.equals("4"))
              init(aDigit, LOW_FREQS[1], HIGH_FREQS[0]);
            else
              if (aDigit.equals("5"))
                init(aDigit, LOW_FREQS[1], HIGH_FREQS[1]);
              else
                if (aDigit.equals("6"))
                  init(aDigit, LOW_FREQS[1], HIGH_FREQS[2]);
                else
                  if (aDigit.equals("7"))
                    init(aDigit, LOW_FREQS[2], HIGH_FREQS[0]);
                  else
                    if (aDigit.equals("8"))
                      init(aDigit, LOW_FREQS[2], HIGH_FREQS[1]);
                    else
                      if (aDigit.equals("9"))
                        init(aDigit, LOW_FREQS[2], HIGH_FREQS[2]);
                      else
                        if (aDigit.equals("*"))
                           init(aDigit, LOW_FREQS[3], HIGH_FREQS[0]);
                        else
                          if (aDigit.equals("#"))
                            init(aDigit, LOW_FREQS[3], HIGH_FREQS[2]);
                          else
                            if (aDigit.equals("A"))
                              init(aDigit, LOW_FREQS[0], HIGH_FREQS[3]);
                            else
                              if (aDigit.equals("B"))
                                 init(aDigit, LOW_FREQS[1], HIGH_FREQS[3]);
                              else
                                if (aDigit.equals("C"))
                                  init(aDigit, LOW_FREQS[2], HIGH_FREQS[3]);
                                else
                                  if (aDigit.equals("D"))
                                    init(aDigit, LOW_FREQS[3], HIGH_FREQS[3]);
                                  else {
                                    // digit keeps the unknown string as given; only the
                                    // frequencies are those of #.
                                    init(aDigit, LOW_FREQS[3], HIGH_FREQS[2]); // #
                                    logger.log(3,"WARNING,"+"invalid dtmf: "+aDigit);
                                  }
  }

  /**
   * Builds a tone from an explicit pair without a logger, as the constants above do.
   */
  public DtmfTone(String aDigit, double aLowFreq, double aHighFreq) {
    init(aDigit, aLowFreq, aHighFreq);
  }

  private void init(String aDigit, double aLowFreq, double aHighFreq) {
    digit=aDigit;
    lowFreq=aLowFreq;
    highFreq=aHighFreq;
  }

  public String getDigit() { return digit; }
  public double getLowFreq() { return lowFreq; }
  public double getHighFreq() { return highFreq; }

  public double sampleTone(double samplingFreqency, int sampleNumber) {
    // Phase step per sample is 2πf/fs; at 8000 Hz the 697 Hz sine advances about 0.547 rad per
    // sample.
    double r1 = 2 * Math.PI * lowFreq / samplingFreqency;
    double r2 = 2 * Math.PI * highFreq / samplingFreqency;
    double s1 = Math.sin(r1 * sampleNumber);
    double s2 = Math.sin(r2 * sampleNumber);
    // Each sine is halved so the sum stays within -1..1.
    return s1 * 0.5 + s2 * 0.5;
  }

  public int nextSample(double samplingFreqency, int sampleBits) {
    if (sampleCounter<0) {
      // The first call starts where the tone body of generateSamples begins, e.g. sample 8 × 45 =
      // 360 at 8000 Hz; later calls advance by one.
      sampleCounter=((int)(samplingFreqency / 1000.0))*RAMP_UNIT;
    }
    else sampleCounter++;
    // Full-scale value for signed samples of that width: 32767 for 16 bits, 127 for 8.
    long maxSample = (1L << (sampleBits - 1)) - 1L;
    return (int) (sampleTone(samplingFreqency, sampleCounter) * maxSample);
  }

  public int sampleAt(double samplingFreqency, int sampleNumber, int sampleBits) {
    long maxSample = (1L << (sampleBits - 1)) - 1L;
    return (int) (sampleTone(samplingFreqency, sampleNumber) * maxSample);
  }

  public short[] generateSamples(double samplingFreqency, int sampleBits) {
    int sampleAmount = (int)(samplingFreqency / 1000.0);
    int toneAmount  = sampleAmount * TONE_UNIT;
    int rampAmount  = sampleAmount * RAMP_UNIT;
    // Layout is rampAmount zeros, toneAmount tone samples, rampAmount zeros; at 8000 Hz that is
    // 360 + 1200 + 360 = 1920 samples, and the ramp regions stay at zero.
    short[] samples = new short[toneAmount + 2 * rampAmount];
    int startIndex = rampAmount;
    int stopIndex = rampAmount + toneAmount;
    // Tone samples use their array index as the sample number, so the sine phase starts at
    // rampAmount, not at zero.
    for(int i = startIndex; i < stopIndex; i++)
      samples[i] = (short)sampleAt(samplingFreqency, i, sampleBits);

    return samples;
  }

}
