package ovh.medev.papuga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as its web layer and Android do: plugin calls through the Bridge that MainActivity
 * builds, the PlaybackService that the plugin starts, and every looper under Robolectric's clock.
 */
final class AppHarness {
    /** PlaybackService keeps the highest stopped session across tests, so each test takes new ones. */
    private static int lastSession = 0;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    ServiceController<PlaybackService> service;
    private final MessageHandler bridge;
    private final Map<String, String> listeners = new HashMap<>();
    private int callbackId = 0;
    private int startId = 0;

    AppHarness() {
        WebViewShadows.RecordingWebView.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A WAV file plays for the length of its 16-bit samples at 8000 Hz; a clip URL for 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(file.isFile() ? (int) (file.length() - 44) / 16 : 1000, 0);
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
    }

    static int newSession() {
        return ++lastSession;
    }

    /** Sends a call as the web layer does and returns the message that answers it. */
    JSONObject call(String method, String options) throws JSONException {
        String id = String.valueOf(++callbackId);
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"PlaybackKeepAlive\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        List<JSONObject> replies = messages(id);
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    void listen(String... events) throws JSONException {
        for (String event : events) {
            listeners.put(event, String.valueOf(callbackId + 1));
            call("addListener", "{\"eventName\":\"" + event + "\"}");
        }
    }

    /** The data of each event sent to JS so far, in order. */
    List<JSONObject> events(String event) throws JSONException {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject message : messages(listeners.get(event))) {
            data.add(message.getJSONObject("data"));
        }
        return data;
    }

    private List<JSONObject> messages(String callbackId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String script : new ArrayList<>(WebViewShadows.RecordingWebView.scripts)) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (message.getString("callbackId").equals(callbackId)) found.add(message);
        }
        return found;
    }

    /**
     * Delivers the service intent that the app sent last, as Android would: a service that
     * stopped itself with its newest start id is destroyed first, and a new one is created.
     */
    PlaybackService deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service != null && shadowOf(service.get()).getStopSelfId() == startId) {
            service.destroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService(PlaybackService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        settle();
        return service.get();
    }

    /** Starts a list through the plugin and its service, with the speech engine ready. */
    PlaybackService start(int session, String options) throws JSONException {
        call("start", "{\"session\":" + session + "," + options + "}");
        deliver();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        return service.get();
    }

    List<String> sentenceIds() throws JSONException {
        List<String> ids = new ArrayList<>();
        for (JSONObject progress : events("progress")) {
            ids.add(progress.getString("sentenceId"));
        }
        return ids;
    }

    String trace() throws IOException {
        File file = new File(app.getFilesDir(), "playback-trace.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Lets ms pass on Robolectric's clock, running what falls due on every thread. */
    void run(long ms) {
        for (long passed = 0; passed < ms; passed += 50) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            settle();
        }
    }

    void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
