/*
 * Checks the rules the playback jobs rest on. These are which starts a stop makes stale, how start
 * checks its items and fills missing fields, when a silent speech engine is given up on, and how
 * long a pause lasts and which file it plays. Each test runs through AppHarness with tracing on
 * and reads progress and ended events and the trace.
 */
package ovh.medev.papuga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules that the playback jobs rest on, through the Bridge and the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private AppHarness harness;

    @Before
    public void launch() throws Exception {
        harness = new AppHarness();
        harness.listen("progress", "ended");
        harness.call("setTraceEnabled", "{\"enabled\":true}");
    }

    /**
     * Joins cue JSON strings into the items field that start takes.
     */
    private static String list(String... cues) {
        return "\"items\":[" + String.join(",", cues) + "]";
    }

    @Test
    public void aStopForAnotherSessionOnlyMakesItAndOlderStartsStale() throws Exception {
        int playing = AppHarness.newSession();
        int stopped = AppHarness.newSession();
        int next = AppHarness.newSession();
        // Session numbers rise in the order taken, so playing is below stopped and stopped is
        // below next.
        harness.start(playing, list(PlaybackJobsTest.pause("a", 500), PlaybackJobsTest.pause("b", 500)));

        // A stop for a session other than the one playing leaves it playing, so a and b both
        // report progress, at 0 and 500 ms.
        harness.call("stop", "{\"session\":" + stopped + "}");
        harness.deliver();
        harness.run(600);
        assertEquals(List.of("a", "b"), harness.sentenceIds());

        harness.call("start", "{\"session\":" + stopped + "," + list(PlaybackJobsTest.pause("c", 500)) + "}");
        harness.deliver();
        // The trace names the ignored session and the number that stops reach through; here they
        // are the same number.
        assertTrue(harness.trace().contains("start-ignored session=" + stopped + " stoppedThrough=" + stopped));
        // next is above the stopped number, so it plays d, and the first ended event belongs to
        // it.
        harness.start(next, list(PlaybackJobsTest.pause("d", 500)));
        harness.run(600);

        assertEquals(List.of("a", "b", "d"), harness.sentenceIds());
        assertEquals(next, harness.events("ended").get(0).getInt("session"));
    }

    @Test
    public void startRejectsANonObjectItemAndDefaultsMissingFields() throws Exception {
        int session = AppHarness.newSession();
        // The second item, 7, is not an object, so the whole call fails and no service intent is
        // sent.
        JSONObject rejected = harness.call("start", "{\"session\":" + session + ",\"items\":[{\"type\":\"pause\"},7]}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("Unable to keep playback running.", rejected.getJSONObject("error").getString("message"));
        assertNull(shadowOf(harness.app).getNextStartedService());

        // No type plays as a pause of 0 ms; no text speaks nothing and moves on.
        harness.start(session, list("{\"sentenceId\":\"x\"}", "{\"type\":\"speak\",\"sentenceId\":\"y\"}"));
        // 100 ms is enough, since neither cue waits on anything.
        harness.run(100);

        // A missing type is traced as an empty type.
        assertTrue(harness.trace().contains("cue index=0 type= sentence=x"));
        assertTrue(harness.trace().contains("pause-start ms=0"));
        assertTrue(harness.trace().contains("tts-skip"));
        assertEquals(List.of("x", "y"), harness.sentenceIds());
        assertEquals("playlist-ended", harness.events("ended").get(0).getString("reason"));
    }

    @Test
    public void speechMovesOnAtItsTimeoutWhenTheEngineNeverAnswers() throws Exception {
        harness.start(AppHarness.newSession(), list("{\"type\":\"pause\",\"ms\":100}",
            "{\"type\":\"speak\",\"text\":\"Dzien dobry\",\"sentenceId\":\"s1\"}",
            "{\"type\":\"speak\",\"text\":\"Czesc\",\"sentenceId\":\"s2\"}"));
        // With no progress listener, the engine's callbacks never reach the service, so only the
        // timeout moves playback on.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);

        harness.run(4000);
        // s1 starts after the 100 ms pause with a 4000 ms timeout, so s2 is due near 4,100: not by
        // 4,000, but by 4,200.
        assertEquals(List.of("s1"), harness.sentenceIds());
        harness.run(200);

        assertEquals(List.of("s1", "s2"), harness.sentenceIds());
        // A speak cue without lang is traced as en-US.
        assertTrue(harness.trace().contains("tts-speak lang=en-US timeoutMs=4000"));
        assertTrue(harness.trace().contains("tts-timeout"));
    }

    @Test
    public void aPauseLastsItsLengthThroughASilentWavOfThatLength() throws Exception {
        harness.start(AppHarness.newSession(), list(PlaybackJobsTest.pause("p", 1500),
            "{\"type\":\"speak\",\"text\":\"Czesc\",\"sentenceId\":\"s\"}"));

        // The harness plays a WAV for its data bytes divided by 16, which equals its ms. So this
        // pause ends at 1,500: the speech has not started by 1,400 but has by 1,600.
        harness.run(1400);
        assertEquals(List.of("p"), harness.sentenceIds());
        harness.run(200);

        assertEquals(List.of("p", "s"), harness.sentenceIds());
        String trace = harness.trace();
        assertTrue(trace.indexOf("pause-start ms=1500") < trace.indexOf("pause-done ms=1500"));
        assertTrue(trace.indexOf("pause-done ms=1500") < trace.indexOf("cue index=1 type=speak"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(harness.app.getCacheDir(), "silence-1500ms.wav")
            .toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 1500 ms at 8 samples per ms is 12,000 two-byte samples, or 24,000 data bytes after the
        // 44-byte header.
        assertEquals(44 + 24_000, wav.capacity());
        assertEquals(0x46464952, wav.getInt(0)); // "RIFF"
        // The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
        // plus the data.
        assertEquals(36 + 24_000, wav.getInt(4));
        assertEquals(1, wav.getShort(20)); // PCM
        assertEquals(8000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(0x61746164, wav.getInt(36)); // "data"
        assertEquals(24_000, wav.getInt(40));
    }
}
