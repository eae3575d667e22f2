/*
 * Launches MainActivity under Robolectric and checks two things: the PlaybackKeepAlive plugin is
 * registered, and a call posted through the Bridge comes back as a successful reply that carries
 * its method name and an enabled field.
 */
package ovh.medev.papuga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersThePluginAndAnswersThroughTheBridge() throws Exception {
        AppHarness harness = new AppHarness();
        assertNotNull(harness.activity.get().getBridge().getPlugin("PlaybackKeepAlive"));

        // isTraceEnabled takes no options, so it is the plainest round trip through the Bridge.
        JSONObject reply = harness.call("isTraceEnabled", "{}");

        assertTrue(reply.getBoolean("success"));
        assertEquals("isTraceEnabled", reply.getString("methodName"));
        assertTrue(reply.getJSONObject("data").has("enabled"));
    }
}
