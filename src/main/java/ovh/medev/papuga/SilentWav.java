package ovh.medev.papuga;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.IntUnaryOperator;

/**
 * Silent PCM WAV files that let MediaPlayer play a pause cue for its length. One file per length
 * is kept in the app's cache folder, written once and reused; SoftChime writes its tone through
 * writeWav.
 */
final class SilentWav {
    /** 16-bit mono at 8000 Hz, so every whole millisecond is a whole number of samples. */
    static final int SAMPLE_RATE = 8000;
    /** The longest pause, one minute, keeps a file under 1 MB. */
    private static final int MAX_MS = 60_000;
    private static final int HEADER_BYTES = 44;

    private SilentWav() {}

    static int clampMs(int ms) {
        return Math.max(0, Math.min(MAX_MS, ms));
    }

    static File fileFor(Context context, int ms) throws IOException {
        int clamped = clampMs(ms);
        File file = new File(context.getCacheDir(), "silence-" + clamped + "ms.wav");
        return writeWav(file, clamped * (SAMPLE_RATE / 1000), i -> 0);
    }

    /**
     * Writes sampleCount 16-bit mono PCM samples at SAMPLE_RATE, sample i being sampleAt(i), as a
     * WAV file, unless the file already has that size; one of another size was left half written
     * and is written again. Samples are computed only when the file is written.
     */
    static File writeWav(File file, int sampleCount, IntUnaryOperator sampleAt) throws IOException {
        if (file.length() == HEADER_BYTES + 2L * sampleCount) {
            return file;
        }
        int dataBytes = sampleCount * 2;
        ByteBuffer wav = ByteBuffer.allocate(HEADER_BYTES + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1) // PCM
            .putShort((short) 1) // mono
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2) // bytes per second
            .putShort((short) 2) // bytes per frame
            .putShort((short) 16) // bits per sample
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        for (int i = 0; i < sampleCount; i++) {
            wav.putShort((short) sampleAt.applyAsInt(i));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }
}
