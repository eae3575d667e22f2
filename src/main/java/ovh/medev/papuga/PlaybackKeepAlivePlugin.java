/*
 * Bridges web code to a background playback service and to the PlaybackTrace diagnostic log. start
 * builds a PracticePlaylistPlayer.Request from the call options and places it in the service's
 * static pending slot. It then sends a start intent carrying the same session number, which the
 * service uses to claim that request. load registers the service's single static listener, which
 * turns stopped, ended and progress callbacks into web events, and handleOnDestroy clears it
 * again. The trace methods call PlaybackTrace.init with the context before each use.
 */
package ovh.medev.papuga;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "PlaybackKeepAlive")
public class PlaybackKeepAlivePlugin extends Plugin {
    @Override
    public void load() {
        PlaybackTrace.init(getContext());
        // The service keeps one static listener, so this replaces any listener set earlier;
        // callbacks reach the web only through emit.
        PlaybackService.setListener(new PlaybackService.Listener() {
            @Override
            public void onStopped(int session) {
                emit("stopped", session, null, null);
            }

            @Override
            public void onEnded(int session, String reason) {
                emit("ended", session, null, reason);
            }

            @Override
            public void onProgress(int session, String sentenceId) {
                emit("progress", session, sentenceId, null);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the static slot stops service callbacks from being forwarded to this plugin
        // after it is destroyed.
        PlaybackService.setListener(null);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // The session defaults to 0, and the service ignores such a start: stoppedThrough starts
        // at 0, and 0 <= 0 takes its start-ignored branch.
        int session = call.getInt("session", 0);
        Float rateValue = call.getFloat("rate", 1f);
        // If the call returns null, the rate falls back to 1.
        float rate = rateValue != null ? rateValue : 1f;
        // Boolean.TRUE.equals turns a missing or null value into false.
        boolean loop = Boolean.TRUE.equals(call.getBoolean("loop", false));
        // A negative value is clamped, for example -5 becomes 0.
        int loopMinutes = Math.max(0, call.getInt("loopMinutes", 0));
        Context context = getContext();

        try {
            // The request must be submitted before the intent is sent, because onStartCommand
            // claims the pending request whose session matches. A later submit overwrites a
            // request that was never claimed. A non-object element in items makes readCues throw,
            // and the call is rejected below.
            PlaybackService.submit(new PracticePlaylistPlayer.Request(
                session,
                rate,
                loop,
                loopMinutes,
                readCues(call.getArray("items")),
                readCues(call.getArray("loopItems"))
            ));
            Intent intent = new Intent(context, PlaybackService.class)
                .setAction(PlaybackService.ACTION_START)
                .putExtra(PlaybackService.EXTRA_SESSION, session);
            // On O and later the service must call startForeground soon after being started this
            // way; its start handling does so in beginForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            call.resolve();
        } catch (Exception ex) {
            call.reject("Unable to keep playback running.", ex);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        int session = call.getInt("session", 0);
        PlaybackTrace.event("web-stop", "session=" + session);
        // The stop is recorded before the running check, so a start intent for this session or a
        // lower one that arrives later is still ignored.
        PlaybackService.markStopped(session);
        // When nothing is running, no intent is sent, so the service is not launched only to be
        // stopped.
        if (!PlaybackService.isRunning()) {
            call.resolve();
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, PlaybackService.class)
            .setAction(PlaybackService.ACTION_STOP)
            .putExtra(PlaybackService.EXTRA_SESSION, session);
        try {
            context.startService(intent);
            call.resolve();
        } catch (Exception ex) {
            call.reject("Unable to stop playback keep-alive.", ex);
        }
    }

    @PluginMethod
    public void trace(PluginCall call) {
        String event = call.getString("event", "");
        String detail = call.getString("detail", "");
        // The default is an empty string, so a missing event and an empty event are both rejected.
        if (event == null || event.isEmpty()) {
            call.reject("Missing event");
            return;
        }
        PlaybackTrace.init(getContext());
        PlaybackTrace.event(event, detail);
        if (Boolean.TRUE.equals(call.getBoolean("flush", false))) {
            PlaybackTrace.flush();
        }
        call.resolve();
    }

    @PluginMethod
    public void export(PluginCall call) {
        PlaybackTrace.init(getContext());
        // The version string is empty when it cannot be read.
        String report = PlaybackTrace.exportReport(readAppVersion());
        JSObject result = new JSObject();
        result.put("report", report);
        result.put("reason", PlaybackTrace.lastReason());
        result.put("durationMs", PlaybackTrace.lastDurationMs());
        result.put("enabled", PlaybackTrace.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void setTraceEnabled(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        PlaybackTrace.init(getContext());
        PlaybackTrace.setEnabled(enabled);
        JSObject result = new JSObject();
        result.put("enabled", PlaybackTrace.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void isTraceEnabled(PluginCall call) {
        PlaybackTrace.init(getContext());
        JSObject result = new JSObject();
        result.put("enabled", PlaybackTrace.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void clearTrace(PluginCall call) {
        PlaybackTrace.init(getContext());
        boolean cleared = PlaybackTrace.clear();
        JSObject result = new JSObject();
        result.put("cleared", cleared);
        if (cleared) {
            call.resolve(result);
        } else {
            // When clear reports failure, the call is rejected and the built result is not sent.
            call.reject("Unable to clear playback logs.");
        }
    }

    /**
     * Uses the PackageInfoFlags overload on Tiramisu and later. Any exception, or a null
     * versionName, yields "".
     */
    private String readAppVersion() {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(0)
                );
            } else {
                info = pm.getPackageInfo(context.getPackageName(), 0);
            }
            return info.versionName != null ? info.versionName : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null array gives an empty list, and missing fields default to "" or 0. getJSONObject
     * throws JSONException for an element that is not an object.
     */
    private List<PracticePlaylistPlayer.Cue> readCues(JSArray array) throws JSONException {
        List<PracticePlaylistPlayer.Cue> cues = new ArrayList<>();
        if (array == null) return cues;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            cues.add(new PracticePlaylistPlayer.Cue(
                obj.optString("type", ""),
                obj.optString("text", ""),
                obj.optString("lang", ""),
                obj.optString("url", ""),
                obj.optInt("ms", 0),
                obj.optString("sentenceId", "")
            ));
        }
        return cues;
    }

    /**
     * Events for session 0 or below are dropped, and null fields are left out of the payload. For
     * example, onStopped(3) sends "stopped" with {session: 3} and nothing else.
     */
    private void emit(String event, int session, String sentenceId, String reason) {
        if (session <= 0) return;
        JSObject data = new JSObject();
        data.put("session", session);
        if (sentenceId != null) data.put("sentenceId", sentenceId);
        if (reason != null) data.put("reason", reason);
        notifyListeners(event, data);
    }
}
