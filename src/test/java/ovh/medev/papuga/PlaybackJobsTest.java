/*
 * Exercises each playback job from the web side. Each test sends plugin calls through AppHarness
 * and delivers the service intents the plugin sends. It then advances Robolectric's clock and
 * reads progress, ended and stopped events and the trace file. Setup turns tracing on and takes a
 * new session number, so trace lines and session checks concern only the current test.
 */
package ovh.medev.papuga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The playback jobs, each called through the Bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * The list holds one cue of each kind. The audio URL is not a file, so the harness gives it
     * 1000 ms. The pause has no sentenceId, so it adds no entry to sentenceIds.
     */
    static final String LIST = "\"items\":["
        + "{\"type\":\"speak\",\"text\":\"Dzien dobry\",\"lang\":\"pl-PL\",\"sentenceId\":\"s1\"},"
        + "{\"type\":\"audio\",\"url\":\"https://clips.invalid/s2.mp3\",\"text\":\"Czesc\",\"sentenceId\":\"s2\"},"
        + "{\"type\":\"pause\",\"ms\":500},"
        + "{\"type\":\"speak\",\"text\":\"Do widzenia\",\"sentenceId\":\"s3\"}]";

    private AppHarness harness;
    private int session;

    @Before
    public void launch() throws Exception {
        harness = new AppHarness();
        // Listeners must be added before the calls whose events are read, since events are matched
        // by the callback id each addListener call took.
        harness.listen("progress", "ended", "stopped");
        harness.call("setTraceEnabled", "{\"enabled\":true}");
        // A number no earlier test used keeps a session stopped there from making this test's
        // start stale.
        session = AppHarness.newSession();
    }

    /**
     * Pauses built here carry a sentenceId, so each one reports progress; PlaybackRulesTest reuses
     * this helper.
     */
    static String pause(String sentenceId, int ms) {
        return "{\"type\":\"pause\",\"ms\":" + ms + ",\"sentenceId\":\"" + sentenceId + "\"}";
    }

    @Test
    public void startPlaysEachCueInOrderAndEndsWithTheList() throws Exception {
        PlaybackService service = harness.start(session, LIST);
        // By the time start returns, the notification already shows the audio cue's text.
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(4101);
        assertEquals("Czesc", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        harness.run(2000);

        assertEquals(List.of("s1", "s2", "s3"), harness.sentenceIds());
        assertEquals(session, harness.events("progress").get(2).getInt("session"));
        assertEquals("playlist-ended", harness.events("ended").get(0).getString("reason"));
        assertFalse(PlaybackService.isRunning());
    }

    @Test
    public void loopRepeatsWithLoopItemsAfterTheFirstPass() throws Exception {
        harness.start(session, "\"loop\":true,\"items\":[" + pause("a", 200) + "],"
            + "\"loopItems\":[" + pause("b", 200) + "," + pause("c", 200) + "]");

        // Each pause lasts 200 ms, so cues start near 0, 200, 400, 600, 800 and 1000. That is a
        // once, then b and c in turn, and the b at 1000 is the last before 1100. A looping list
        // sends no ended event.
        harness.run(1100);

        assertEquals(List.of("a", "b", "c", "b", "c", "b"), harness.sentenceIds());
        assertTrue(harness.events("ended").isEmpty());
    }

    @Test
    public void loopMinutesChimesThreeSecondsBeforeTheLimitThenEndsBetweenCues() throws Exception {
        harness.start(session, "\"loop\":true,\"loopMinutes\":1,\"items\":[" + pause("a", 2000) + "]");

        // The limit is 60,000 ms and the chime is due 3,000 ms before it, at 57,000. So there is
        // no chime by 56,900, and it is traced by 57,100.
        harness.run(56_900);
        assertFalse(harness.trace().contains("loop-warn-chime"));
        harness.run(200);
        assertTrue(harness.trace().contains("ms loop-warn-chime\n"));
        assertTrue(harness.events("ended").isEmpty());
        harness.run(5000);

        assertEquals("loop-time", harness.events("ended").get(0).getString("reason"));
        // Cues start every 2,000 ms, at 0 through 58,000, which makes 30. The cue due at 60,000 is
        // not played, and the session ends as loop-time.
        assertEquals(30, harness.sentenceIds().size());
    }

    @Test
    public void stopEndsTheSessionAndALateStartForItIsIgnored() throws Exception {
        harness.start(session, LIST);

        // The stop call only sends an intent; deliver hands it to the running service.
        harness.call("stop", "{\"session\":" + session + "}");
        harness.deliver();
        harness.run(2000);
        assertEquals(List.of("s1", "s2"), harness.sentenceIds());
        assertTrue(harness.trace().contains("session-end reason=user-stop"));
        assertFalse(PlaybackService.isRunning());

        // A late start for the session just stopped must not play again, so the two progress
        // entries stay two.
        harness.call("start", "{\"session\":" + session + "," + LIST + "}");
        harness.deliver();
        harness.run(2000);
        assertTrue(harness.trace().contains("start-ignored session=" + session));
        assertEquals(2, harness.sentenceIds().size());
        assertFalse(PlaybackService.isRunning());

        // Another late start reaches that instance before it is destroyed, and it still stops.
        PlaybackService lingering = harness.service.get();
        // Called directly with start id 9, as if it arrived before destroy. The instance must stop
        // itself with that newest id, since an older id would leave it running.
        lingering.onStartCommand(new Intent(harness.app, PlaybackService.class)
            .setAction(PlaybackService.ACTION_START).putExtra(PlaybackService.EXTRA_SESSION, session), 0, 9);
        assertFalse(PlaybackService.isRunning());
        assertEquals(9, shadowOf(lingering).getStopSelfId());
    }

    @Test
    public void notificationStopEndsPlaybackAndItsTapOpensTheApp() throws Exception {
        PlaybackService service = harness.start(session, LIST);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent is an activity PendingIntent naming MainActivity, so tapping the
        // notification opens the app.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The first action is the stop button. It reaches the service as an intent, which is why
        // deliver follows.
        notification.actions[0].actionIntent.send();
        harness.deliver();
        harness.run(2000);

        assertEquals(session, harness.events("stopped").get(0).getInt("session"));
        assertEquals(2, harness.sentenceIds().size());
        assertFalse(PlaybackService.isRunning());

        // A second tap that reaches the instance before it is destroyed stops it with its own id.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 9);
        assertEquals(9, shadowOf(service).getStopSelfId());
        // The repeated stop sends no second stopped event.
        assertEquals(1, harness.events("stopped").size());
    }

    @Test
    public void taskRemovalAndARestartWithoutIntentEndAsServiceKilled() throws Exception {
        PlaybackService service = harness.start(session, LIST);

        // Android calls onTaskRemoved when the app's task is removed; the session must end as
        // service-killed.
        service.onTaskRemoved(new Intent());
        harness.run(2000);
        assertEquals(2, harness.sentenceIds().size());
        assertTrue(harness.trace().contains("session-end reason=service-killed"));
        assertFalse(PlaybackService.isRunning());

        // Clearing the trace first means the restart's lines are checked on their own.
        harness.call("clearTrace", "{}");
        PlaybackService restarted = Robolectric.buildService(PlaybackService.class).create().get();
        // A null intent is what Android passes when it restarts a killed service. With no session
        // to resume, the new instance traces the restart, ends as service-killed and stops itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(harness.trace().contains("service-restart intent=null"));
        assertTrue(harness.trace().contains("session-end reason=service-killed"));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
