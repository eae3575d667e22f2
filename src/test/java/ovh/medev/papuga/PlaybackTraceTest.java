/*
 * Tests PlaybackTrace against its file. It checks reading back the latest session's start, end
 * reason and length, building a report from them, and trimming the file once it grows past its
 * cap. Setup initialises the trace, turns it on and clears the file, so each test starts from an
 * empty file.
 */
package ovh.medev.papuga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the trace rebuilds a session from its file, and how it keeps the file bounded. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTraceTest {
    private File file;

    @Before
    public void enable() {
        Context app = RuntimeEnvironment.getApplication();
        PlaybackTrace.init(app);
        PlaybackTrace.setEnabled(true);
        PlaybackTrace.clear();
        file = new File(app.getFilesDir(), "playback-trace.txt");
    }

    @Test
    public void recoveryTakesTheLatestSessionAndItsEndFromTheFile() throws Exception {
        // Two sessions are written, and only the later one, session 4, may feed the results.
        Files.write(file.toPath(), List.of(
            "2026-03-01T09:00:00.000Z +0ms session-start session=3 loop=false rate=1.0 cues=2",
            "2026-03-01T09:00:05.000Z +5000ms session-end reason=playlist-ended elapsedMs=5000 pass=0 lastCue=1/speak",
            "2026-03-01T10:00:00.000Z +0ms session-start session=4 loop=true rate=0.8 cues=3",
            "2026-03-01T10:00:01.000Z +1000ms cue index=0 type=speak",
            "2026-03-01T10:00:04.000Z +4000ms loop-wrap pass=2",
            "2026-03-01T10:00:04.000Z +9000ms session-end reason=loop-time elapsedMs=9000 pass=2 lastCue=2/pause"),
            StandardCharsets.UTF_8);

        // The reason comes from the end line of that session, not the first session's
        // playlist-ended.
        assertEquals("loop-time", PlaybackTrace.lastReason());
        // The last line's session clock runs past its wall clock, and wins.
        assertEquals(9000, PlaybackTrace.lastDurationMs());
        String report = PlaybackTrace.exportReport("2.0");
        // Each field stands on its own key=value line; loopPass matches the pass on the end line.
        for (String field : new String[] {"session=4\n", "loop=true\n", "rate=0.8\n", "cues=3\n", "loopPass=2\n",
                "lastCue=2/pause\n", "reason=loop-time\n", "durationMs=9000\n"}) {
            assertTrue(field, report.contains(field));
        }
    }

    @Test
    public void theFileIsHalvedOnceItPassesItsCap() throws Exception {
        String detail = "x".repeat(1000);
        // Each line carries 1000 bytes of detail, so the file passes the 200 × 1024 = 204,800-byte
        // cap near the 200th event.
        for (int i = 0; i < 210; i++) {
            PlaybackTrace.event("e" + i, detail);
        }

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(file.length() <= 200 * 1024);
        // After trimming, a marker line comes first and the newest event stays last. More than 100
        // lines are kept, so the file is cut to about half rather than emptied.
        assertEquals("--- trimmed ---", lines.get(0));
        assertTrue(lines.get(lines.size() - 1).contains("ms e209 x"));
        assertTrue(lines.size() > 100);
    }
}
