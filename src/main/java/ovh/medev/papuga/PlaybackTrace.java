/*
 * Records playback sessions as text lines appended to a private file under the app's files
 * directory, gated by an on/off flag stored in shared preferences. Until init supplies a context,
 * file and preference access does nothing and the flag comes only from setEnabled. A session runs
 * beginSession, then any cue, loopWrap and event calls, then end; each writes one line of the form
 * "<ISO time> +<ms since session start>ms <message>", syncs it to disk and trims the file past the
 * size cap. Static mirror fields hold the latest session values, and exportReport, lastReason and
 * lastDurationMs refill blank ones from the last session-start block in the file, so a later
 * process can report an earlier session. One lock guards every field and all file access.
 */
package ovh.medev.papuga;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gated, structured trace of playback sessions, kept in a bounded file.
 *
 * <p>The trace records a session start, index-based cue events, loop wraps,
 * generic events and the final reason with timing.
 *
 * <p>The enabled flag is persisted in shared preferences. When it is off nothing is
 * written. The file is authoritative; a few recent fields are mirrored only as
 * reporting convenience.
 */
final class PlaybackTrace {

    private static final String PREFS_NAME = "playback_trace";
    private static final String PREF_ENABLED = "enabled";
    private static final String FILE_NAME = "playback-trace.txt";
    /**
     * Cap of 204800 bytes, checked after each append; crossing it makes trimIfNeededLocked drop
     * the older half.
     */
    private static final long MAX_BYTES = 200L * 1024L; // bounded

    /**
     * Each public method holds this lock for its whole body, and the *Locked helpers assume it is
     * already held.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until init runs with a context; while null, appends, reads and preference writes return
     * early.
     */
    private static Context appContext;
    private static boolean enabled;
    /**
     * Once true, loadPrefsLocked stops reading preferences, so a setEnabled call made before init
     * is not overwritten by the stored flag.
     */
    private static boolean prefsLoaded;

    // In-memory mirrors (reporting convenience only; the file is authoritative).
    private static long sessionStartedAt;
    private static int sessionId;
    private static boolean loop;
    private static float rate = 1.0f;
    private static int cueCount;
    private static int loopPass;
    /**
     * -1 means no cue is known; recovery looks for the last cue line in the file only while it
     * stays negative.
     */
    private static int lastCueIndex = -1;
    private static String lastCueType = "";
    private static String lastReason = "";
    /**
     * Wall-clock time of the newest recorded event; durationMsLocked subtracts sessionStartedAt
     * from it.
     */
    private static long lastEventAt;
    /** Set by beginSession; recovery from the file fills sessionStartedAt but not this. */
    private static boolean sessionBegunHere;

    private PlaybackTrace() {}

    /** Initialize (idempotent). Reads the persisted enabled flag. */
    static void init(@Nullable Context context) {
        // A null context leaves all state unchanged.
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            // Only the application context is kept in the static field, not the caller's context.
            appContext = context.getApplicationContext();
            // Repeated calls do not reread the flag, because prefsLoaded is already true after the
            // first load.
            loadPrefsLocked();
        }
    }

    static void setEnabled(boolean value) {
        synchronized (LOCK) {
            enabled = value;
            // Marks the flag as loaded so a later loadPrefsLocked keeps this value instead of the
            // stored one.
            prefsLoaded = true;
            // Without a context the new value holds only in memory for this process.
            if (appContext == null) {
                return;
            }
            try {
                // apply writes asynchronously; any exception is swallowed.
                prefsLocked().edit().putBoolean(PREF_ENABLED, value).apply();
            } catch (Exception ignored) {
                // best effort
            }
        }
    }

    static boolean isEnabled() {
        synchronized (LOCK) {
            // Returns false when neither init with a context nor setEnabled has run.
            loadPrefsLocked();
            return enabled;
        }
    }

    /** Clear the trace (used to arm a fresh capture). */
    static boolean clear() {
        synchronized (LOCK) {
            // Runs even when tracing is off; resetting sessionBegunHere makes later reports treat
            // this process as cold again.
            sessionStartedAt = 0L;
            sessionBegunHere = false;
            sessionId = 0;
            loop = false;
            rate = 1.0f;
            cueCount = 0;
            loopPass = 0;
            lastCueIndex = -1;
            lastCueType = "";
            lastReason = "";
            lastEventAt = 0L;
            // With no context there is no file to delete, so the reset counts as success.
            if (appContext == null) {
                return true;
            }
            try {
                File file = fileLocked();
                if (file.exists()) {
                    // The result of delete is returned; an exception gives false.
                    return file.delete();
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /** Start of a playback session. */
    static void beginSession(int sessionId, float rate, boolean loop, int cueCount) {
        synchronized (LOCK) {
            loadPrefsLocked();
            // When disabled the mirrors keep their previous values and nothing is written.
            if (!enabled) {
                return;
            }
            PlaybackTrace.sessionId = sessionId;
            // Set before the append so the start line gets an offset near zero and later lines are
            // measured from it.
            sessionStartedAt = System.currentTimeMillis();
            sessionBegunHere = true;
            lastEventAt = sessionStartedAt;
            PlaybackTrace.loop = loop;
            // Zero or negative rates become 1.0, e.g. -2 is stored and logged as 1.0.
            PlaybackTrace.rate = rate <= 0f ? 1.0f : rate;
            // Negative cue counts clamp to 0.
            PlaybackTrace.cueCount = Math.max(0, cueCount);
            loopPass = 0;
            lastCueIndex = -1;
            lastCueType = "";
            lastReason = "";
            // The session, loop, rate and cues keys written here are parsed back by
            // recoverFromLinesLocked.
            appendLocked("session-start session=" + sessionId
                    + " loop=" + loop
                    + " rate=" + PlaybackTrace.rate
                    + " cues=" + PlaybackTrace.cueCount);
            flushLocked();
        }
    }

    /** Generic compact event with an optional detail. */
    static void event(@NonNull String kind, @Nullable String detail) {
        synchronized (LOCK) {
            loadPrefsLocked();
            if (!enabled) {
                return;
            }
            lastEventAt = System.currentTimeMillis();
            StringBuilder line = new StringBuilder(kind);
            // A null or empty detail leaves just the kind on the line.
            if (detail != null && !detail.isEmpty()) {
                // Only the detail is sanitized; the kind is written as given.
                line.append(' ').append(sanitize(detail));
            }
            appendLocked(line.toString());
        }
    }

    /** A single cue marker. */
    static void cue(int index, @Nullable String cueType, @Nullable String sentenceId,
            @Nullable String textSnippet) {
        synchronized (LOCK) {
            loadPrefsLocked();
            if (!enabled) {
                return;
            }
            lastEventAt = System.currentTimeMillis();
            lastCueIndex = index;
            // A null type is stored and written as empty, giving "type=" with nothing after it.
            lastCueType = cueType == null ? "" : cueType;
            StringBuilder line = new StringBuilder();
            line.append("index=").append(index);
            line.append(" type=").append(lastCueType);
            if (sentenceId != null && !sentenceId.isEmpty()) {
                line.append(" sentence=").append(sanitize(sentenceId));
            }
            if (textSnippet != null && !textSnippet.isEmpty()) {
                // Snippets longer than 40 characters keep 39 of them plus a replacement character.
                line.append(" text=").append(truncate(sanitize(textSnippet), 40));
            }
            // The "cue " prefix is what recovery matches when looking for the last cue.
            appendLocked("cue " + line);
        }
    }

    /** A loop wrap with its pass number. */
    static void loopWrap(int pass) {
        synchronized (LOCK) {
            loadPrefsLocked();
            if (!enabled) {
                return;
            }
            lastEventAt = System.currentTimeMillis();
            // The pass number is stored as given, without checks.
            loopPass = pass;
            appendLocked("loop-wrap pass=" + pass);
            flushLocked();
        }
    }

    /**
     * Record the end of the session with its reason and the time elapsed since
     * session start.
     */
    static void end(@NonNull String reason) {
        synchronized (LOCK) {
            loadPrefsLocked();
            if (!enabled) {
                return;
            }
            lastEventAt = System.currentTimeMillis();
            // A null reason becomes the empty string, which reads as no terminal marker.
            lastReason = reason == null ? "" : reason;
            // Without a known start time elapsed is 0; a start at 1000 and an end at 4500 gives
            // elapsedMs=3500.
            long duration = sessionStartedAt > 0L
                    ? (lastEventAt - sessionStartedAt) : 0L;
            // recoverFromLinesLocked reads reason, pass and the index/type pair back from this
            // line.
            appendLocked("session-end reason=" + lastReason + " elapsedMs=" + duration
                    + " pass=" + loopPass
                    + " lastCue=" + lastCueIndex + "/" + lastCueType);
            flushLocked();
        }
    }

    /** Explicit flush boundary; appends are already persisted eagerly. */
    static void flush() {
        synchronized (LOCK) {
            flushLocked();
        }
    }

    /**
     * Build a report of the device, the app version, the recovered session fields
     * and the raw trace lines.
     */
    static String exportReport(@NonNull String appVersion) {
        synchronized (LOCK) {
            // No session was started in this process, so the state comes from the file only.
            boolean cold = !sessionBegunHere;
            // Reconstruct the state from the file first (mirrors lastReason()/lastDurationMs()).
            List<String> fileLines = readAllLocked();
            // Recovery fills only blank fields, so values from a session begun in this process
            // take precedence over the file.
            recoverFromLinesLocked(fileLines);

            StringBuilder out = new StringBuilder();
            out.append("=== playback-trace ===\n");
            // Device and SDK lines come straight from the Build constants.
            out.append("device=").append(Build.MANUFACTURER).append(' ')
                    .append(Build.MODEL).append('\n');
            out.append("androidSdk=").append(Build.VERSION.SDK_INT).append('\n');
            out.append("appVersion=").append(appVersion == null ? "" : appVersion).append('\n');
            // The session block is printed when any session value is known or the file has lines;
            // otherwise only the header and separator appear.
            if (sessionId > 0 || sessionStartedAt > 0L || !fileLines.isEmpty()) {
                out.append("session=").append(sessionId).append('\n');
                out.append("loop=").append(loop).append('\n');
                out.append("rate=").append(rate).append('\n');
                out.append("cues=").append(cueCount).append('\n');
                out.append("loopPass=").append(loopPass).append('\n');
                out.append("lastCue=").append(lastCueIndex).append('/').append(lastCueType).append('\n');
                String reason = lastReason;
                if (reason.isEmpty() && cold && hasAbruptStopLocked(fileLines)) {
                    // A session on disk with no terminal marker, seen from a process that
                    // did not run it, points to an abrupt stop.
                    reason = "abrupt-stop";
                }
                out.append("reason=").append(reason).append('\n');
                // Prints 0 unless both the start time and the last event time are positive.
                out.append("durationMs=").append(durationMsLocked()).append('\n');
                // iso returns an empty string for 0, so unknown times print as blank values.
                out.append("startedAt=").append(iso(sessionStartedAt)).append('\n');
                out.append("lastEventAt=").append(iso(lastEventAt)).append('\n');
            }
            out.append("---\n");
            // Raw lines, including any "--- trimmed ---" marker, follow the separator unchanged.
            for (String line : fileLines) {
                out.append(line).append('\n');
            }
            return out.toString();
        }
    }

    /** Reason last recorded (may be empty for an unfinished or abnormal end). */
    static String lastReason() {
        synchronized (LOCK) {
            // Only a process that never started a session may report an abrupt stop.
            boolean cold = !sessionBegunHere;
            // The file is read on every call.
            List<String> fileLines = readAllLocked();
            recoverFromLinesLocked(fileLines);
            // A reason from end() in this process, or one recovered from a session-end line, wins
            // over the abrupt-stop guess.
            if (!lastReason.isEmpty()) {
                return lastReason;
            }
            return cold && hasAbruptStopLocked(fileLines) ? "abrupt-stop" : "";
        }
    }

    /** Whether a terminal marker was recorded. */
    static boolean hasEndReason() {
        synchronized (LOCK) {
            // Looks only at the in-memory mirror without reading the file, so it reflects end() in
            // this process or a recovery already done by exportReport or lastReason.
            return !lastReason.isEmpty();
        }
    }

    /** Duration of the last session (0 if unknown). */
    static long lastDurationMs() {
        synchronized (LOCK) {
            // The file is read only when no start time is known in memory.
            if (sessionStartedAt <= 0L) {
                recoverFromLinesLocked(readAllLocked());
            }
            return durationMsLocked();
        }
    }

    /**
     * True only when the file has a session-start line and no session-end line at or after the
     * last one; start, cue, end, start, cue gives true, while start, cue, end gives false.
     */
    private static boolean hasAbruptStopLocked(@NonNull List<String> lines) {
        if (lines.isEmpty()) {
            return false;
        }
        int sessionStart = -1;
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (messageOf(lines.get(i)).startsWith("session-start ")) {
                sessionStart = i;
                break;
            }
        }
        if (sessionStart < 0) {
            return false;
        }
        for (int i = lines.size() - 1; i >= sessionStart; i--) {
            if (messageOf(lines.get(i)).startsWith("session-end ")) {
                return false;
            }
        }
        return true;
    }

    private static long durationMsLocked() {
        // Negative differences clamp to 0.
        return sessionStartedAt > 0L && lastEventAt > 0L
                ? Math.max(0L, lastEventAt - sessionStartedAt) : 0L;
    }

    /**
     * Fills mirrors from the last session block; loop, rate and cues always come from its start
     * line, the other fields only while still unset.
     */
    private static void recoverFromLinesLocked(@NonNull List<String> lines) {
        // Nothing to do when the file is empty or memory already holds both a start time and a
        // reason.
        if (lines.isEmpty() || (sessionStartedAt > 0L && !lastReason.isEmpty())) {
            return;
        }
        int sessionStart = -1;
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (messageOf(lines.get(i)).startsWith("session-start ")) {
                sessionStart = i;
                break;
            }
        }
        if (sessionStart < 0) {
            return;
        }

        String startLine = lines.get(sessionStart);
        String startMessage = messageOf(startLine);
        // A positive session id already in memory is kept.
        if (sessionId <= 0) {
            sessionId = intField(startMessage, "session=", sessionId);
        }
        if (sessionStartedAt <= 0L) {
            // The start time comes from the ISO stamp at the front of the start line.
            sessionStartedAt = parseIsoPrefix(startLine);
        }
        loop = boolField(startMessage, "loop=", loop);
        rate = floatField(startMessage, "rate=", rate);
        cueCount = intField(startMessage, "cues=", cueCount);

        // The backward search stops at the start line so an end marker from an earlier session is
        // not used.
        String endMessage = null;
        for (int i = lines.size() - 1; i >= sessionStart; i--) {
            String candidate = messageOf(lines.get(i));
            if (candidate.startsWith("session-end ")) {
                endMessage = candidate;
                break;
            }
        }

        // The newest line of the file, of any kind, gives the last event time.
        String lastLine = lines.get(lines.size() - 1);
        if (lastEventAt <= 0L) {
            lastEventAt = parseIsoPrefix(lastLine);
        }
        // -1 when the line has no "+<n>ms " part.
        long lastPlus = plusMsOf(lastLine);
        // Each line carries an ISO wall-clock plus session-relative milliseconds; use
        // the session-relative clock to recover the last event time or to correct a
        // late wall-clock line.
        if (sessionStartedAt > 0L && lastEventAt <= 0L && lastPlus >= 0L) {
            lastEventAt = sessionStartedAt + lastPlus;
        }
        // E.g. stamps one second apart but +5000ms on the last line moves lastEventAt to start
        // plus 5000.
        if (sessionStartedAt > 0L && lastEventAt > 0L
                && lastPlus > lastEventAt - sessionStartedAt) {
            lastEventAt = sessionStartedAt + lastPlus;
        }

        // The end line is used only if no reason is known yet.
        if (lastReason.isEmpty() && endMessage != null) {
            lastReason = stringField(endMessage, "reason=", "");
            loopPass = intField(endMessage, "pass=", loopPass);
            String lastCue = stringField(endMessage, "lastCue=", "");
            // A value like "7/x" splits at the first slash; an unparseable index keeps the old one
            // while the type is still replaced.
            int slash = lastCue.indexOf('/');
            if (slash >= 0) {
                try {
                    lastCueIndex = Integer.parseInt(lastCue.substring(0, slash));
                } catch (NumberFormatException ignored) {
                    // Keep the previous cue index.
                }
                lastCueType = lastCue.substring(slash + 1);
            }
        }

        // Falls back to the newest loop-wrap line in the block when no end line gave a pass above
        // 0.
        if (loopPass <= 0) {
            for (int i = lines.size() - 1; i >= sessionStart; i--) {
                String candidate = messageOf(lines.get(i));
                if (candidate.startsWith("loop-wrap ")) {
                    loopPass = intField(candidate, "pass=", loopPass);
                    break;
                }
            }
        }

        // Falls back to the newest cue line in the block when no cue index is known.
        if (lastCueIndex < 0) {
            for (int i = lines.size() - 1; i >= sessionStart; i--) {
                String candidate = messageOf(lines.get(i));
                if (candidate.startsWith("cue ")) {
                    lastCueIndex = intField(candidate, "index=", lastCueIndex);
                    lastCueType = stringField(candidate, "type=", lastCueType);
                    break;
                }
            }
        }
    }

    /** Strip a single appended `<ISO> +<ms>ms ` prefix without truncating a note. */
    @NonNull
    private static String messageOf(@NonNull String line) {
        // Given "<stamp> +250ms cue index=3" this returns "cue index=3"; lines without that
        // prefix, such as the trim marker, come back whole.
        int plus = line.indexOf(" +");
        if (plus < 0) {
            return line;
        }
        int unit = line.indexOf("ms ", plus);
        if (unit < 0) {
            return line;
        }
        return line.substring(unit + 3);
    }

    private static long plusMsOf(@NonNull String line) {
        int plus = line.indexOf(" +");
        if (plus < 0) {
            return -1L;
        }
        int unit = line.indexOf("ms ", plus);
        if (unit < 0) {
            return -1L;
        }
        try {
            // Digits between " +" and "ms " are parsed, so "+250ms " gives 250; anything
            // non-numeric gives -1.
            return Long.parseLong(line.substring(plus + 2, unit));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private static long parseIsoPrefix(@NonNull String line) {
        // The stamp is the text before the first space; a line that starts with a space or has
        // none gives 0.
        int separator = line.indexOf(' ');
        if (separator <= 0) {
            return 0L;
        }
        String stamp = line.substring(0, separator);
        try {
            // Same pattern as iso, and the offset in the stamp fixes the instant whatever the
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            Date date = sdf.parse(stamp);
            return date != null ? date.getTime() : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    @NonNull
    private static String stringField(@NonNull String message, @NonNull String key,
            @NonNull String fallback) {
        // Matches the first occurrence of key anywhere in the message; the value runs to the next
        // space or the end, so "session=4 loop=true" with "loop=" gives "true".
        int index = message.indexOf(key);
        if (index < 0) {
            return fallback;
        }
        int start = index + key.length();
        int end = message.indexOf(' ', start);
        return message.substring(start, end < 0 ? message.length() : end);
    }

    private static int intField(@NonNull String message, @NonNull String key, int fallback) {
        try {
            // A missing key parses the fallback's own text, so it returns the fallback.
            return Integer.parseInt(stringField(message, key, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float floatField(@NonNull String message, @NonNull String key,
            float fallback) {
        try {
            return Float.parseFloat(stringField(message, key, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean boolField(@NonNull String message, @NonNull String key,
            boolean fallback) {
        String value = stringField(message, key, "");
        // A missing value keeps the fallback; any other value except "true" in any case gives
        // false.
        return value.isEmpty() ? fallback : Boolean.parseBoolean(value);
    }

    private static void appendLocked(@NonNull String message) {
        // Checked again here because the helper can be reached with tracing off or no context.
        if (!enabled || appContext == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The offset is 0 before any session start or after clear.
        long plus = sessionStartedAt > 0L ? Math.max(0L, now - sessionStartedAt) : 0L;
        String line = iso(now) + " +" + plus + "ms " + message;
        try {
            File file = fileLocked();
            // The file is opened in append mode and closed on every call.
            try (FileOutputStream fos = new FileOutputStream(file, true);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                writer.write(line);
                writer.write('\n');
                writer.flush();
                // Sync every line so the last marker survives a process death.
                fos.getFD().sync();
            }
            // Trimming runs after every successful write, so the file exceeds the cap by at most
            // one line before it shrinks.
            trimIfNeededLocked();
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    private static void flushLocked() {
        // Kept as an explicit boundary for callers; appendLocked persists eagerly.
    }

    private static void loadPrefsLocked() {
        if (prefsLoaded || appContext == null) {
            return;
        }
        try {
            // A missing key defaults to off, and a read error also turns tracing off.
            enabled = prefsLocked().getBoolean(PREF_ENABLED, false);
        } catch (Exception ignored) {
            enabled = false;
        }
        prefsLoaded = true;
    }

    @NonNull
    private static SharedPreferences prefsLocked() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private static File fileLocked() {
        return new File(appContext.getFilesDir(), FILE_NAME);
    }

    /** Keep the trace bounded: drop the oldest half once it crosses the cap. */
    private static void trimIfNeededLocked() {
        try {
            File file = fileLocked();
            if (!file.exists() || file.length() <= MAX_BYTES) {
                return;
            }
            List<String> lines = readAllLocked();
            if (lines.isEmpty()) {
                return;
            }
            // With 3001 lines the rewrite keeps indices 1500 to 3000, the newest 1501, after a
            // marker line.
            int from = lines.size() / 2;
            try (FileOutputStream fos = new FileOutputStream(file, false);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                writer.write("--- trimmed ---\n");
                for (int i = from; i < lines.size(); i++) {
                    writer.write(lines.get(i));
                    writer.write('\n');
                }
                writer.flush();
                fos.getFD().sync();
            }
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    @NonNull
    private static List<String> readAllLocked() {
        List<String> lines = new ArrayList<>();
        if (appContext == null) {
            return lines;
        }
        File file = fileLocked();
        if (!file.exists()) {
            return lines;
        }
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception ignored) {
            // Best effort only.
        }
        return lines;
    }

    @NonNull
    private static String iso(long epochMs) {
        // Zero or negative times format as an empty string.
        if (epochMs <= 0L) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        // The default zone is used, but the offset written into the stamp keeps it parseable by
        // parseIsoPrefix.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(epochMs));
    }

    @NonNull
    private static String sanitize(@NonNull String value) {
        // trim also strips leading and trailing whitespace.
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    @NonNull
    private static String truncate(@NonNull String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        // With max 40 a 41-character value becomes 39 characters plus a replacement character, 40
        // in all; max - 1 is floored at 0.
        return value.substring(0, Math.max(0, max - 1)) + "\ufffd";
    }
}
