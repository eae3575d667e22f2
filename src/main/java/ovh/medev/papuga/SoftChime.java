package ovh.medev.papuga;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The gentle chime played shortly before a loop's time limit: a quiet tone that fades out,
 * written once as a WAV file in the app's cache folder.
 */
final class SoftChime {
    private static final String FILE_NAME = "soft-chime.wav";
    private static final int DURATION_MS = 600;
    private static final double FREQUENCY_HZ = 880.0;
    /** A quarter of full scale keeps the chime soft. */
    private static final double PEAK = 0.25 * Short.MAX_VALUE;

    private SoftChime() {}

    static File file(Context context) throws IOException {
        int sampleCount = DURATION_MS * SilentWav.SAMPLE_RATE / 1000;
        return SilentWav.writeWav(new File(context.getCacheDir(), FILE_NAME), sampleCount, i -> {
            double t = (double) i / SilentWav.SAMPLE_RATE;
            double remaining = 1.0 - (double) i / sampleCount;
            // A 10 ms rise avoids a click; the rest fades out to silence.
            double envelope = Math.min(1.0, t / 0.01) * remaining * remaining;
            return (int) Math.round(PEAK * envelope * Math.sin(2 * Math.PI * FREQUENCY_HZ * t));
        });
    }
}
