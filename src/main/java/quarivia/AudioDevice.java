package quarivia;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The sound device through javax.sound.sampled: finds the mixers once, lists those that can
 * capture or play, and opens a call's capture and playback lines on the mixer the settings name
 * (audiodevicein, audiodeviceout), or on the system's default when none is named or found.
 */
public class AudioDevice {

    /** The format of a call's audio: 8000 Hz, 16-bit, mono, signed, little endian. */
    static final AudioFormat callFormat = new AudioFormat(8000f, 16, 1, true, false);

    /** The mixers found by initDevice; null until then. */
    static Mixer.Info[] mixers = null;

    /** Finds the mixers once and logs each with the kinds of line it has. */
    static synchronized void initDevice() {
        if (mixers != null)
            return;
        PhoneCore core = PhoneCore.activeInstance;
        try {
            mixers = AudioSystem.getMixerInfo();
        } catch (Throwable e) {
            mixers = new Mixer.Info[0];
            if (core != null)
                core.logException(2, "AudioDevice init", e);
        }
        if (core == null)
            return;
        if (mixers.length < 1)
            core.log(2, "WARNING, no sound device found");
        for (Mixer.Info info : mixers) {
            core.log(4, "EVENT, sound device found: " + info.getName() + " (" + info.getDescription() + ")"
                    + (hasLine(info, true) ? ", capture" : "") + (hasLine(info, false) ? ", playback" : ""));
        }
    }

    /** True when the mixer has capture lines (capture) or playback lines (!capture). */
    static boolean hasLine(Mixer.Info info, boolean capture) {
        try {
            Mixer mixer = AudioSystem.getMixer(info);
            if (capture)
                return mixer.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length > 0;
            return mixer.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The names of the mixers that have capture lines (capture) or playback lines (!capture). */
    static String[] listDevices(boolean capture) {
        initDevice();
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : mixers) {
            if (hasLine(info, capture) && !names.contains(info.getName()))
                names.add(info.getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The mixer of that name that has the kind of line asked for: an exact match (any case)
     * first, else the first whose name contains it; null when the name is empty or none fits.
     */
    static Mixer.Info findMixer(String name, boolean capture) {
        initDevice();
        if (name == null || name.trim().length() < 1)
            return null;
        String n = name.trim().toLowerCase();
        for (Mixer.Info info : mixers) {
            if (info.getName().toLowerCase().equals(n) && hasLine(info, capture))
                return info;
        }
        for (Mixer.Info info : mixers) {
            if (info.getName().toLowerCase().contains(n) && hasLine(info, capture))
                return info;
        }
        return null;
    }

    /**
     * Opens a capture line in the call format on the mixer the setting audiodevicein names, else
     * on the default one; bufferBytes is the line's buffer size.
     */
    static TargetDataLine openCapture(PhoneCore core, int bufferBytes) throws LineUnavailableException {
        Mixer.Info mixer = chooseMixer(core, "audiodevicein", true);
        TargetDataLine line = mixer != null ? AudioSystem.getTargetDataLine(callFormat, mixer) : AudioSystem.getTargetDataLine(callFormat);
        line.open(callFormat, bufferBytes);
        core.log(4, "EVENT, audio capture opened on " + (mixer != null ? mixer.getName() : "the default device"));
        return line;
    }

    /**
     * Opens a playback line in the call format on the mixer the setting audiodeviceout names,
     * else on the default one; bufferBytes is the line's buffer size.
     */
    static SourceDataLine openPlayback(PhoneCore core, int bufferBytes) throws LineUnavailableException {
        Mixer.Info mixer = chooseMixer(core, "audiodeviceout", false);
        SourceDataLine line = mixer != null ? AudioSystem.getSourceDataLine(callFormat, mixer) : AudioSystem.getSourceDataLine(callFormat);
        line.open(callFormat, bufferBytes);
        core.log(4, "EVENT, audio playback opened on " + (mixer != null ? mixer.getName() : "the default device"));
        return line;
    }

    /** The mixer the setting names, or null (the default) with a warning when none fits. */
    private static Mixer.Info chooseMixer(PhoneCore core, String setting, boolean capture) {
        String name = core.getParam(setting, "");
        Mixer.Info mixer = findMixer(name, capture);
        if (mixer == null && name.trim().length() > 0)
            core.log(2, "WARNING, sound device not found: " + setting + "=" + name + ", using the default");
        return mixer;
    }
}
