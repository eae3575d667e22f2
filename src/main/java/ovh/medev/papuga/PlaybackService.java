/*
 * Keeps a practice playlist playing as a foreground service after the app leaves the screen. A
 * request reaches the service through a static pending slot filled by submit and claimed in
 * onStartCommand by matching session. stoppedThrough holds the highest stopped session, so late or
 * stale starts are ignored. While a session plays, the service holds a foreground notification, a
 * partial wake lock and audio focus; shutdown gives them up and stops the service. Player
 * callbacks are posted to the main thread, where they are dropped unless their session is still
 * active. Otherwise they update the notification caption and reach the static Listener.
 */
package ovh.medev.papuga;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicInteger;

public class PlaybackService extends Service {
    public static final String ACTION_START = "ovh.medev.papuga.action.START_PLAYBACK";
    public static final String ACTION_STOP = "ovh.medev.papuga.action.STOP_PLAYBACK";
    public static final String EXTRA_SESSION = "session";
    /**
     * Only the notification's stop action sets this extra; it routes the stop to the active
     * session rather than to an intent session.
     */
    public static final String EXTRA_FROM_USER = "fromUser";

    private static final String CHANNEL_ID = "practice_playback";
    /**
     * startForeground and showCaption both use this id, so a caption update replaces the one
     * ongoing notification.
     */
    private static final int NOTIFICATION_ID = 4101;
    // Upper bound on the CPU wake lock; it is also released on every shutdown.
    private static final long WAKE_LOCK_TIMEOUT_MS = 6 * 60L * 60L * 1000L;

    /**
     * onProgress and onEnded arrive on the main thread through mainHandler; onStopped is called
     * from shutdown.
     */
    public interface Listener {
        void onStopped(int session);
        void onProgress(int session, String sentenceId);
        void onEnded(int session, String reason);
    }

    private static Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by submit and cleared by takePending, both synchronized on the class.
     */
    private static volatile PracticePlaylistPlayer.Request pending;
    /**
     * Only ever raised, to the maximum session passed to markStopped.
     */
    private static final AtomicInteger stoppedThrough = new AtomicInteger(0);
    /**
     * Set by beginForeground and cleared by shutdown and onDestroy; the plugin reads it to decide
     * whether a stop intent is needed.
     */
    private static volatile boolean running = false;
    private PracticePlaylistPlayer player;
    /**
     * 0 means no session is playing. Player callbacks and web stops compare against it.
     */
    private int activeSession = 0;
    /**
     * shutdown calls from callbacks and onTaskRemoved pass this id. stopSelf(int) stops the
     * service only when the id is the most recent one.
     */
    private int latestStartId = 0;
    private boolean foregroundStarted = false;
    /**
     * Set by shutdown and cleared only by a new start; callbacks check it to ignore work after
     * shutdown.
     */
    private boolean stopping = false;
    private String caption = "";
    private String endReason = "";
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;

    public static void setListener(Listener nextListener) {
        listener = nextListener;
    }

    public static synchronized void submit(PracticePlaylistPlayer.Request request) {
        pending = request;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * For example, markStopped(5) followed by markStopped(3) leaves 5, so a later start for
     * session 4 is ignored.
     */
    public static void markStopped(int session) {
        // WebView and Android service callbacks can complete out of order. A stale Start from an
        // older session must not revive playback after a later stop has already ended it.
        stoppedThrough.accumulateAndGet(session, Math::max);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlaybackTrace.init(this);
        PlaybackTrace.event("service-create", null);
        PlaybackTrace.flush();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        PlaybackTrace.init(this);
        // A null intent is treated as a restart after the process was killed. The service enters
        // the foreground first, as required after startForegroundService, and then shuts down
        // straight away.
        if (intent == null) {
            PlaybackTrace.event("service-restart", "intent=null");
            PlaybackTrace.end("service-killed");
            beginForeground();
            shutdown(false, 0, startId, "service-killed");
            return START_NOT_STICKY;
        }
        int session = intent.getIntExtra(EXTRA_SESSION, 0);
        String action = intent.getAction();
        // A notification stop carries no session, so it ends activeSession and notifies the web.
        // When activeSession is 0, shutdown skips onStopped.
        if (ACTION_STOP.equals(action) && intent.getBooleanExtra(EXTRA_FROM_USER, false)) {
            int endingSession = activeSession;
            PlaybackTrace.event("user-stop", "notification session=" + endingSession);
            markStopped(endingSession);
            shutdown(true, endingSession, startId, "user-stop");
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            PlaybackTrace.event("stop", "session=" + session);
            markStopped(session);
            // The stop arrived before any start, so the service enters the foreground just to meet
            // the requirement and then shuts down.
            if (!foregroundStarted) {
                beginForeground();
                shutdown(false, 0, startId, "user-stop");
                return START_NOT_STICKY;
            }
            // A stop for another session is only recorded. For example, with session 7 active, a
            // stop for 6 leaves 7 playing.
            if (session == activeSession && activeSession != 0) {
                shutdown(false, 0, startId, "user-stop");
            }
            return START_NOT_STICKY;
        }
        // This covers a stop that was recorded before its start was delivered, as in stop 4
        // followed by start 4. If another session is already in the foreground, it is left
        // untouched.
        if (session <= stoppedThrough.get()) {
            PlaybackTrace.event("start-ignored", "session=" + session + " stoppedThrough=" + stoppedThrough.get());
            if (!foregroundStarted) {
                beginForeground();
                shutdown(false, 0, startId, "user-stop");
            }
            return START_NOT_STICKY;
        }
        // Per-session state is reset before the foreground starts, so shutdown's guard applies to
        // the new session.
        stopping = false;
        endReason = "";
        activeSession = session;
        beginForeground();
        acquireWakeLock();
        requestAudioFocus();
        // If the pending request belongs to another session, nothing plays, even though the
        // foreground, wake lock and focus stay held; the trace records start-missing-request.
        PracticePlaylistPlayer.Request request = takePending(session);
        if (request != null) {
            ensurePlayer();
            player.play(request);
        } else {
            PlaybackTrace.event("start-missing-request", "session=" + session);
            PlaybackTrace.flush();
        }
        return START_NOT_STICKY;
    }

    /**
     * A request for another session stays pending. For example, with pending session 5,
     * takePending(4) returns null and 5 remains.
     */
    private static synchronized PracticePlaylistPlayer.Request takePending(int session) {
        PracticePlaylistPlayer.Request request = pending;
        if (request != null && request.session == session) {
            pending = null;
            return request;
        }
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PlaybackTrace.event("task-removed", "session=" + activeSession);
        // App removed from Recents: end playback instead of letting it continue unseen.
        markStopped(activeSession);
        // There is no intent here, so latestStartId is what lets stopSelf take effect.
        shutdown(false, 0, latestStartId, "service-killed");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // stopping is false when the service ends without shutdown. That case is traced as
        // service-killed, unless an end reason was already recorded.
        if (!stopping) {
            PlaybackTrace.event("service-destroy", "session=" + activeSession);
            if (!PlaybackTrace.hasEndReason()) {
                PlaybackTrace.end("service-killed");
            }
        }
        running = false;
        foregroundStarted = false;
        // The player is released only here; shutdown merely stops it.
        if (player != null) {
            player.release();
            player = null;
        }
        abandonAudioFocus();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Runs once per session: stopping blocks repeat calls, unless a stale start or a stop has
     * entered the foreground again, and is reset only by a new start. A blocked call still stops
     * the service with its start id. notify sends onStopped, and only for positive sessions.
     */
    private void shutdown(boolean notify, int session, int startId, String reason) {
        if (stopping && !foregroundStarted) {
            stopSelf(startId);
            return;
        }
        stopping = true;
        // Captured before the flag is cleared, so stopForeground runs only if the foreground was
        // actually entered.
        boolean wasForeground = foregroundStarted;
        // Zeroing the session makes player callbacks still queued on mainHandler drop out.
        activeSession = 0;
        // Publish the stopped state before the player is stopped.
        running = false;
        foregroundStarted = false;
        endReason = reason == null ? "" : reason;
        if (player != null) player.stop();
        // Record the end reason before audio focus is abandoned.
        if (!endReason.isEmpty() && !PlaybackTrace.hasEndReason()) {
            PlaybackTrace.end(endReason);
        }
        // Only the notification stop passes notify; a playlist end already sent onEnded.
        if (notify && session > 0) {
            Listener current = listener;
            if (current != null) {
                current.onStopped(session);
            }
        }
        abandonAudioFocus();
        releaseWakeLock();
        if (wasForeground) stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    /**
     * Also sets running to true in the branches that shut down right after, until shutdown clears
     * it. On Q and later the media-playback type is declared.
     */
    private void beginForeground() {
        ensureChannel();
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
        running = true;
    }

    private void ensureChannel() {
        // Channels exist only on O and later. Creating an existing channel id again does not
        // duplicate it, so this can run on every beginForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.playback_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.playback_channel_description));
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        // Distinct request codes, 1 and 2, keep the open and stop PendingIntents separate. The
        // stop action sets EXTRA_FROM_USER, so it reaches the user-stop branch of onStartCommand.
        PendingIntent content = PendingIntent.getActivity(
            this,
            1,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stop = PendingIntent.getService(
            this,
            2,
            new Intent(this, PlaybackService.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_FROM_USER, true),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.playback_notification_title))
            .setContentText(caption.isEmpty() ? getString(R.string.playback_notification_text) : caption)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                getString(R.string.playback_stop),
                stop
            ).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later the notification is shown at once instead of being deferred.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private void ensurePlayer() {
        if (player != null) return;
        // Each host callback posts to mainHandler, so service state is touched only on the main
        // thread. A callback from a stopped or replaced session is dropped, for example an end for
        // session 3 while 4 is active.
        player = new PracticePlaylistPlayer(this, new PracticePlaylistPlayer.Host() {
            @Override
            public void onCue(int session, String sentenceId, String cueCaption) {
                mainHandler.post(() -> {
                    if (stopping || session != activeSession) return;
                    showCaption(cueCaption);
                    Listener current = PlaybackService.listener;
                    if (current != null && sentenceId != null && !sentenceId.isEmpty()) {
                        current.onProgress(session, sentenceId);
                    }
                });
            }

            @Override
            public void onEnded(int session, String reason) {
                mainHandler.post(() -> {
                    if (stopping || session != activeSession) return;
                    // A null reason becomes playlist-ended. onEnded is sent before shutdown, which
                    // runs without notify, so the web gets no stopped event as well.
                    endReason = reason == null ? "playlist-ended" : reason;
                    Listener current = PlaybackService.listener;
                    if (current != null) current.onEnded(session, endReason);
                    shutdown(false, 0, latestStartId, endReason);
                });
            }
        });
    }

    /**
     * Null or blank captions are ignored. Longer than 80 characters is cut to 77 plus "...", so a
     * 100-character line becomes 80. The caption is stored even when no notification is updated,
     * and the next build uses it.
     */
    private void showCaption(String nextCaption) {
        if (nextCaption == null) return;
        String normalized = nextCaption.trim();
        if (normalized.isEmpty()) return;
        caption = normalized.length() > 80
            ? normalized.substring(0, 77) + "..."
            : normalized;
        if (!foregroundStarted || stopping) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void onAudioFocusChange(int focusChange) {
        String label;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                label = "gain";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                label = "loss";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                label = "loss-transient";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                label = "loss-transient-can-duck";
                break;
            default:
                label = "change-" + focusChange;
                break;
        }
        // Focus changes are only traced; playback is neither paused nor stopped here.
        PlaybackTrace.event("audio-focus", label);
        PlaybackTrace.flush();
    }

    /**
     * The result is only traced; playback starts whether or not focus is granted. On O and later
     * the request is kept for abandonAudioFocus, and the listener runs on mainHandler.
     */
    private void requestAudioFocus() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build();
            int result = manager.requestAudioFocus(focusRequest);
            PlaybackTrace.event("audio-focus-request", "result=" + result);
        } else {
            int result = manager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            );
            PlaybackTrace.event("audio-focus-request", "result=" + result);
        }
    }

    private void abandonAudioFocus() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null) return;
        // Uses the stored request when there is one; otherwise it falls back to abandoning by
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            manager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            manager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * The lock is created once and is not reference-counted, so a single release frees it. A held
     * lock is released and acquired again, so each new session restarts the six-hour timeout
     * (21,600,000 ms).
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            if (manager == null) return;
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "papuga:playback");
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock.isHeld()) wakeLock.release();
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        PlaybackTrace.event("wake-lock", "acquired timeoutMs=" + WAKE_LOCK_TIMEOUT_MS);
    }

    private void releaseWakeLock() {
        // Only a held lock is released, and a runtime exception from release is swallowed.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                PlaybackTrace.event("wake-lock", "released");
            } catch (RuntimeException ignored) {
                // Already released; nothing more to do.
            }
        }
    }
}
