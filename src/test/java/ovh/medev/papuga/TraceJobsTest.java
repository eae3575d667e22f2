/*
 * Tests the trace jobs through the Bridge: switching tracing on and off, adding a line from the
 * web layer, exporting a report and clearing the file. Checks read the switch from shared
 * preferences and the trace from the app's files folder, so they see what a later launch would
 * find.
 */
package ovh.medev.papuga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trace jobs, each called through the Bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class TraceJobsTest {
    private AppHarness harness;
    private File file;

    @Before
    public void launch() {
        harness = new AppHarness();
        file = new File(harness.app.getFilesDir(), "playback-trace.txt");
    }

    private JSONObject data(String method, String options) throws Exception {
        return harness.call(method, options).getJSONObject("data");
    }

    /**
     * The switch is kept in the playback_trace preferences under enabled, and reads false when
     * never set.
     */
    private boolean storedSwitch() {
        return harness.app.getSharedPreferences("playback_trace", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    @Test
    public void traceSwitchIsStoredForTheNextStart() throws Exception {
        // setTraceEnabled answers with the state it has just stored.
        assertTrue(data("setTraceEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        assertTrue(data("isTraceEnabled", "{}").getBoolean("enabled"));
        assertTrue(storedSwitch());

        assertFalse(data("setTraceEnabled", "{\"enabled\":false}").getBoolean("enabled"));
        assertFalse(data("isTraceEnabled", "{}").getBoolean("enabled"));
        assertFalse(storedSwitch());
    }

    @Test
    public void traceAddsALineOnlyWhileOnAndRejectsAMissingEvent() throws Exception {
        harness.call("setTraceEnabled", "{\"enabled\":true}");
        assertTrue(harness.call("trace", "{\"event\":\"web-tap\",\"detail\":\"play\\nnext\",\"flush\":true}")
            .getBoolean("success"));
        // The newline inside the detail is written as a space, so the event stays on one line.
        assertTrue(harness.trace().contains("ms web-tap play next\n"));

        // A trace call without an event is rejected with its own message.
        JSONObject missing = harness.call("trace", "{\"detail\":\"no event\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("Missing event", missing.getJSONObject("error").getString("message"));

        harness.call("setTraceEnabled", "{\"enabled\":false}");
        // While tracing is off, a trace call adds nothing to the file.
        harness.call("trace", "{\"event\":\"web-hidden\"}");
        assertFalse(harness.trace().contains("web-hidden"));
    }

    @Test
    public void exportReadsASessionLeftWithoutAnEndAsAnAbruptStop() throws Exception {
        harness.call("setTraceEnabled", "{\"enabled\":true}");
        // Clearing first leaves only the lines written below.
        harness.call("clearTrace", "{}");
        // What an earlier process left: a session that began and never ended.
        Files.write(file.toPath(), ("2026-03-01T10:00:00.000Z +0ms session-start session=7 loop=true rate=1.5 cues=4\n"
            + "2026-03-01T10:00:02.500Z +2500ms cue index=2 type=speak sentence=x\n").getBytes(StandardCharsets.UTF_8));

        // The session has a start line but no end line, so export reports abrupt-stop. It takes
        // the duration from the last line's +2500ms clock.
        JSONObject export = data("export", "{}");

        assertEquals("abrupt-stop", export.getString("reason"));
        assertEquals(2500, export.getLong("durationMs"));
        assertTrue(export.getBoolean("enabled"));
        String report = export.getString("report");
        // The report puts its fields first, then a --- line, then the raw trace lines.
        for (String field : new String[] {"appVersion=1.0\n", "session=7\n", "loop=true\n", "rate=1.5\n", "cues=4\n",
                "lastCue=2/speak\n", "reason=abrupt-stop\n", "durationMs=2500\n", "---\n2026-03-01T10:00:00.000Z"}) {
            assertTrue(field, report.contains(field));
        }
        // A second export reads the same file and gives the same reason.
        assertEquals("abrupt-stop", data("export", "{}").getString("reason"));
    }

    @Test
    public void clearTraceDeletesTheFileOrRejects() throws Exception {
        harness.call("setTraceEnabled", "{\"enabled\":true}");
        harness.call("trace", "{\"event\":\"web-tap\"}");
        assertTrue(file.exists());

        // clearTrace deletes the file and answers with cleared true.
        assertTrue(data("clearTrace", "{}").getBoolean("cleared"));
        assertFalse(file.exists());

        // A folder with content in the trace file's place cannot be deleted.
        assertTrue(new File(file, "held").mkdirs());
        // With a non-empty folder in the file's place, the delete fails and the call is rejected
        // rather than answered with cleared false.
        JSONObject refused = harness.call("clearTrace", "{}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Unable to clear playback logs.", refused.getJSONObject("error").getString("message"));
    }
}
