/*
 * A stand-in for a sound device, for machines without a sound card. This MixerProvider offers one
 * mixer, "QuariVia file device" (FileMixer): its capture lines read a WAV file and its playback
 * lines write one, both in real time, so a program's audio path runs on real samples.
 */
package quarivia.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider: with the jar on the
 * class path, AudioSystem lists the file device among its mixers.
 */
public class FileMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { FileMixer.INFO };
    }

    /** The file device for its own info, or for null (this provider's default). */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || FileMixer.INFO.equals(info))
            return FileMixer.instance();
        throw new IllegalArgumentException("not a mixer of this provider: " + info);
    }
}
