/*
 * Plays a practice queue of cues one after another: spoken text through the platform
 * text-to-speech engine, audio clips through MediaPlayer, and pauses rendered as silent WAV files.
 * Every state change runs on one HandlerThread, and the public methods only post work to it. pump
 * starts the current cue and arms a timeout through schedule; completions, utterance callbacks and
 * timeouts all converge on advance, which moves the index and pumps again. A rising step counter
 * tags each cue so that callbacks from an earlier cue or session are dropped. Looping wraps the
 * index, can swap the queue once, and ends when a minute limit runs out.
 */
package ovh.medev.papuga;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Practice-only local playback: plays a queue of speech, audio clip and pause cues one after another on a
 * dedicated background thread, reporting each cue and the end of the session to the {@link Host}.
 */
final class PracticePlaylistPlayer {

    /**
     * Both callbacks run on the playback thread. onCue fires only for cues with a non-empty
     * sentenceId, and the text is null for pause cues. onEnded fires only for a session id above
     * zero.
     */
    interface Host {
        void onCue(int session, String sentenceId, String sentenceText);

        void onEnded(int session, String reason);
    }

    /**
     * type selects the handling: "speak" uses text and lang, "audio" uses url, and "pause" uses
     * ms; any other type is played as a pause of ms.
     */
    static final class Cue {
        final String type;
        final String text;
        final String lang;
        final String url;
        final int ms;
        final String sentenceId;

        Cue(String type, String text, String lang, String url, int ms, String sentenceId) {
            this.type = type;
            this.text = text;
            this.lang = lang;
            this.url = url;
            this.ms = ms;
            this.sentenceId = sentenceId;
        }
    }

    /**
     * The session id must be nonzero, because pump does nothing while session is 0. The lists are
     * stored by reference and read later on the playback thread.
     */
    static final class Request {
        final int session;
        final float rate;
        final boolean loop;
        final int loopMinutes;
        final List<Cue> items;
        /** Optional replacement queue when looping after the first full pass. */
        final List<Cue> loopItems;

        Request(int session, float rate, boolean loop, int loopMinutes, List<Cue> items, List<Cue> loopItems) {
            this.session = session;
            this.rate = rate;
            this.loop = loop;
            // A negative minute count becomes 0, which means no time limit and no warning chime.
            this.loopMinutes = Math.max(0, loopMinutes);
            this.items = items;
            this.loopItems = loopItems;
        }
    }

    private final Context appContext;
    private final HandlerThread thread;
    private final Handler handler;
    private final Host host;

    private TextToSpeech tts;
    private MediaPlayer mediaPlayer;
    /** Warn ~3s before {@link #loopMinutes} expires; gentle chime in loop mode. */
    private MediaPlayer chimePlayer;

    /**
     * Set only by release; after that, startRequest and pump return at once.
     */
    private boolean released = false;
    private boolean ttsReady = false;
    /**
     * True while a request has arrived before the engine reported its init status; onEngineReady
     * then starts or ends it.
     */
    private boolean waitingForEngine = false;
    /**
     * 0 means idle, and pump and the loop-warn runnable both check it.
     */
    private int session = 0;
    private float rate = 1f;
    private boolean loop = false;
    private int loopMinutes = 0;
    private List<Cue> cues = new ArrayList<>();
    private int index = 0;
    /**
     * Token counter, raised for each cue and on every stop; a listener or runnable whose captured
     * token differs from step does nothing.
     */
    private int step = 0;
    private int loopPass = 0;
    /**
     * The single armed timeout or deferred advance; schedule and clearPending replace or cancel
     * it.
     */
    private Runnable pending;
    private Runnable loopWarnPending;
    /** Swap queue on first wrap after a full pass. */
    private List<Cue> loopCues;
    private String utteranceId;
    private boolean awaitingUtterance = false;
    /**
     * Caches the last language set on the engine so setLanguage runs only when a cue changes
     * language; each request resets it.
     */
    private String lastTtsLang = "";
    private long pauseStartedAtElapsed = 0L;
    private int pauseExpectedMs = 0;
    /** Elapsed realtime when the current session was started. */
    private long sessionStartedAtElapsed = 0L;
    /** True once at least one cue has started in this session; loop-time can only end the session after that. */
    private boolean sessionCueStarted = false;

    /**
     * Added to a pause's length to form its fallback timeout, for example 2000 ms becomes 2750 ms.
     */
    private static final long PAUSE_BACKUP_SLACK_MS = 750L;
    /**
     * A pause counts as late in the trace when it overruns its expected length by more than this.
     */
    private static final long PAUSE_LATE_SLACK_MS = 750L;
    /**
     * Speech calls at or above this duration are traced and flushed.
     */
    private static final long TTS_SLOW_MS = 200L;
    private static final long LOOP_WARN_LEAD_MS = 3_000L;

    /**
     * Engine creation is posted so that the engine and all fields are touched only from the
     * playback thread.
     */
    PracticePlaylistPlayer(Context context, Host host) {
        this.appContext = context.getApplicationContext();
        this.host = host;
        PlaybackTrace.init(appContext);
        this.thread = new HandlerThread("practice-playback");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
        handler.post(() -> createEngine(appContext));
    }

    void play(Request request) {
        handler.post(() -> startRequest(request));
    }

    void stop() {
        handler.post(this::stopOnThread);
    }

    /**
     * Because this is posted, play or stop calls queued earlier still run first. It tears down the
     * current cue, the chime, the engine and the clip player, then ends the thread.
     */
    void release() {
        handler.post(() -> {
            released = true;
            stopOnThread();
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
            releaseMediaPlayer();
            thread.quitSafely();
        });
    }

    private void createEngine(Context context) {
        // The init callback may arrive on another thread, so its status is posted back onto the
        // handler.
        tts = new TextToSpeech(context, status -> handler.post(() -> onEngineReady(status)));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                // Only traced; the cue's timeout keeps running until onDone or onError arrives.
                handler.post(() -> {
                    PlaybackTrace.event("tts-start", "id=" + id);
                });
            }

            @Override
            public void onDone(String id) {
                handler.post(() -> onUtteranceFinished(id, null));
            }

            @Override
            public void onError(String id) {
                // Both onError forms advance the same way and differ only in the detail string
                // that is traced.
                handler.post(() -> onUtteranceFinished(id, "code=unknown"));
            }

            @Override
            public void onError(String id, int errorCode) {
                handler.post(() -> onUtteranceFinished(id, "code=" + errorCode));
            }
        });
    }

    private void onEngineReady(int status) {
        // The null check covers release having shut down and cleared the engine before this
        // callback ran.
        ttsReady = status == TextToSpeech.SUCCESS && tts != null;
        PlaybackTrace.event("tts-engine", "status=" + status + " ready=" + ttsReady);
        PlaybackTrace.flush();
        if (ttsReady) {
            tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
        }
        // With no request waiting, readiness is only recorded. Otherwise a failed engine ends the
        // waiting session as "playlist-ended", even when its queue has only clips and pauses.
        if (!waitingForEngine) {
            return;
        }
        waitingForEngine = false;
        if (ttsReady) {
            pump();
        } else {
            finish("playlist-ended");
        }
    }

    private void startRequest(Request request) {
        if (released) {
            return;
        }
        // Ends any earlier session first and raises step, so its in-flight callbacks are ignored.
        stopOnThread();
        session = request.session;
        // A rate of 0 or below becomes 1.
        rate = request.rate <= 0f ? 1f : request.rate;
        loop = request.loop;
        loopMinutes = request.loopMinutes;
        cues = request.items == null ? new ArrayList<>() : request.items;
        loopCues = request.loopItems;
        index = 0;
        loopPass = 0;
        awaitingUtterance = false;
        lastTtsLang = "";
        pauseStartedAtElapsed = 0L;
        pauseExpectedMs = 0;
        // Taken before any wait for the engine, so engine start-up counts toward the loop limit.
        sessionStartedAtElapsed = SystemClock.elapsedRealtime();
        sessionCueStarted = false;
        PlaybackTrace.beginSession(session, rate, loop, cues.size());
        scheduleLoopWarn();
        if (!ttsReady) {
            waitingForEngine = true;
            PlaybackTrace.event("waiting-engine", null);
            return;
        }
        pump();
    }

    /**
     * Stops without calling host.onEnded; only finish reports an end. A zero session makes pump a
     * no-op, and a zero loopMinutes disables the time limit.
     */
    private void stopOnThread() {
        session = 0;
        waitingForEngine = false;
        awaitingUtterance = false;
        pauseStartedAtElapsed = 0L;
        pauseExpectedMs = 0;
        sessionStartedAtElapsed = 0L;
        sessionCueStarted = false;
        loopMinutes = 0;
        // Invalidates the token captured by every listener and runnable of the current cue.
        step += 1;
        clearPending();
        clearLoopWarn();
        utteranceId = null;
        releaseMediaPlayer();
        if (tts == null) {
            return;
        }
        try {
            tts.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: loopMinutes 10 gives a limit of 600000 ms measured from startRequest. Returns false
     * when there is no limit or when no session is running.
     */
    private boolean loopTimeExpired() {
        if (loopMinutes <= 0 || sessionStartedAtElapsed <= 0L) {
            return false;
        }
        long limitMs = loopMinutes * 60_000L;
        return SystemClock.elapsedRealtime() - sessionStartedAtElapsed >= limitMs;
    }

    private void clearLoopWarn() {
        if (loopWarnPending != null) {
            handler.removeCallbacks(loopWarnPending);
            loopWarnPending = null;
        }
        releaseChimePlayer();
    }

    /**
     * The chime is due 3 s before the limit, for example 57000 ms after the start when loopMinutes
     * is 1. It depends only on loopMinutes, not on the loop flag.
     */
    private void scheduleLoopWarn() {
        clearLoopWarn();
        if (loopMinutes <= 0) {
            return;
        }
        long dueMs = loopMinutes * 60_000L - LOOP_WARN_LEAD_MS;
        if (dueMs < 0L) {
            return;
        }
        // Captured so that a chime armed for one session stays silent if a different session, or
        // none, is active when it fires.
        int warnSession = session;
        loopWarnPending = () -> {
            loopWarnPending = null;
            if (released || session != warnSession) {
                return;
            }
            playSoftChime();
        };
        handler.postDelayed(loopWarnPending, dueMs);
    }

    private void releaseChimePlayer() {
        if (chimePlayer == null) {
            return;
        }
        try {
            chimePlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            chimePlayer.release();
        } catch (Exception ignored) {
        }
        chimePlayer = null;
    }

    /**
     * prepare is synchronous, so the playback thread waits until the chime file is ready before it
     * handles other messages.
     */
    private void playSoftChime() {
        releaseChimePlayer();
        try {
            File wav = SoftChime.file(appContext);
            MediaPlayer player = new MediaPlayer();
            chimePlayer = player;
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            player.setDataSource(wav.getAbsolutePath());
            player.setOnCompletionListener(mp -> releaseChimePlayer());
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            player.setOnErrorListener(
                    (mp, what, extra) -> {
                        releaseChimePlayer();
                        return true;
                    });
            player.prepare();
            player.start();
            PlaybackTrace.event("loop-warn-chime", null);
        } catch (Exception ex) {
            releaseChimePlayer();
            PlaybackTrace.event("loop-warn-chime-error", "ex=" + ex.getClass().getSimpleName());
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
    }

    /**
     * Central dispatcher: it clears the pending runnable and the previous player so that only one
     * cue is active, then picks and starts the cue at index.
     */
    private void pump() {
        clearPending();
        releaseMediaPlayer();
        if (released || session == 0) {
            return;
        }
        // The time limit is checked only between cues, so the running cue always finishes.
        // Requiring a started cue keeps a session whose engine start-up outlasted the limit from
        // ending before it plays anything.
        if (sessionCueStarted && loopTimeExpired()) {
            finish("loop-time");
            return;
        }
        // Example: 3 items and 5 loopItems. After the third cue, index 3 reaches the size, the
        // queue becomes the 5 loop cues, loopPass becomes 1 and index becomes 0; later wraps
        // repeat those 5. An empty loopItems list is discarded and the original queue repeats.
        if (index >= cues.size()) {
            if (!loop) {
                finish("playlist-ended");
                return;
            }
            if (loopCues != null) {
                if (!loopCues.isEmpty()) {
                    cues = loopCues;
                }
                loopCues = null;
            }
            // An empty queue with loop on ends the session rather than wrapping forever.
            if (cues.isEmpty()) {
                finish("playlist-ended");
                return;
            }
            loopPass += 1;
            PlaybackTrace.loopWrap(loopPass);
            index = 0;
        }
        Cue cue = cues.get(index);
        sessionCueStarted = true;
        // Pre-incremented, so this cue's token equals step until the next cue or a stop.
        final int token = ++step;
        String caption = null;
        if ("speak".equals(cue.type) || "audio".equals(cue.type)) {
            caption = cue.text;
        }
        PlaybackTrace.cue(index, cue.type, cue.sentenceId, cue.text);
        // The host hears about the cue before playback of it starts.
        if (cue.sentenceId != null && !cue.sentenceId.isEmpty()) {
            host.onCue(session, cue.sentenceId, caption);
        }
        if ("pause".equals(cue.type)) {
            playPause(cue, token);
            return;
        }
        if ("audio".equals(cue.type)) {
            playClip(cue, token);
            return;
        }
        if (!"speak".equals(cue.type)) {
            playPause(cue, token);
            return;
        }
        String text = cue.text == null ? "" : cue.text.trim();
        // A zero delay advances on the next message instead of recursing into pump.
        if (text.isEmpty() || tts == null) {
            PlaybackTrace.event("tts-skip", "empty-or-null");
            schedule(token, 0L, null);
            return;
        }
        String lang = cue.lang == null || cue.lang.isEmpty() ? "en-US" : cue.lang;
        // The id joins session and token, for example "7:42", so callbacks for an earlier
        // utterance never match.
        utteranceId = session + ":" + token;
        awaitingUtterance = true;
        if (!lang.equals(lastTtsLang)) {
            long langStarted = SystemClock.elapsedRealtime();
            tts.setLanguage(Locale.forLanguageTag(lang));
            long langMs = SystemClock.elapsedRealtime() - langStarted;
            lastTtsLang = lang;
            if (langMs >= TTS_SLOW_MS) {
                PlaybackTrace.event("tts-set-language-slow", "lang=" + lang + " ms=" + langMs);
                PlaybackTrace.flush();
            }
        }
        // Speech rate has a floor of 0.5, so a rate of 0.3 is spoken at 0.5.
        tts.setSpeechRate(Math.max(0.5f, rate));
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        long speakStarted = SystemClock.elapsedRealtime();
        // QUEUE_FLUSH discards anything the engine still holds, so at most one utterance is in
        // flight.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        long speakCallMs = SystemClock.elapsedRealtime() - speakStarted;
        // Allows 120 ms per character divided by rate, plus 2 s, with at least 4 s. Example: 50
        // characters at rate 1 gives 8000 ms; 10 characters gives 3200 ms, raised to 4000 ms.
        int timeoutMs = Math.max(4000, (int) Math.ceil(text.length() / Math.max(0.5f, rate) * 120.0f)
                + 2000);
        // The engine refused the request outright, so the cue is skipped without waiting.
        if (result == TextToSpeech.ERROR) {
            awaitingUtterance = false;
            PlaybackTrace.event("tts-speak-error", "lang=" + lang);
            PlaybackTrace.flush();
            schedule(token, 0L, null);
            return;
        }
        String speakFields = "lang=" + lang + " timeoutMs=" + timeoutMs;
        if (speakCallMs >= TTS_SLOW_MS) {
            speakFields = speakFields + " callMs=" + speakCallMs;
        }
        PlaybackTrace.event("tts-speak", speakFields);
        if (speakCallMs >= TTS_SLOW_MS) {
            PlaybackTrace.flush();
        }
        // If onDone comes first, advance cancels this timeout. If the timeout comes first, advance
        // clears utteranceId, so a late onDone is ignored.
        schedule(token, timeoutMs, "tts-timeout");
    }

    private void playPause(Cue cue, final int token) {
        int ms = SilentWav.clampMs(cue.ms);
        pauseExpectedMs = ms;
        pauseStartedAtElapsed = SystemClock.elapsedRealtime();
        PlaybackTrace.event("pause-start", "ms=" + ms);
        // Armed before the player is built, so the pause still ends on time if the WAV fails to
        // load or play.
        schedule(token, ms + PAUSE_BACKUP_SLACK_MS, "pause-timeout");
        try {
            File wav = SilentWav.fileFor(appContext, ms);
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            player.setDataSource(wav.getAbsolutePath());
            player.setOnPreparedListener(
                    prepared -> {
                        // A preparation that finishes after the cue was replaced or stopped only
                        // frees the player.
                        if (token != step || session == 0) {
                            releaseMediaPlayer();
                            return;
                        }
                        prepared.start();
                    });
            player.setOnCompletionListener(
                    completed -> handler.post(() -> {
                        if (token != step) {
                            return;
                        }
                        finishPause(token);
                    }));
            player.setOnErrorListener(
                    (mp, what, extra) -> {
                        handler.post(() -> {
                            if (token != step) {
                                return;
                            }
                            PlaybackTrace.event("pause-error", "what=" + what + " extra=" + extra);
                            PlaybackTrace.flush();
                            releaseMediaPlayer();
                            // The armed pause-timeout still finishes the cue at its scheduled time.
                        });
                        return true;
                    });
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            releaseMediaPlayer();
            PlaybackTrace.event("pause-error", "ex=" + ex.getClass().getSimpleName());
            PlaybackTrace.flush();
        }
    }

    /**
     * Reached from the WAV's completion or from the pause-timeout; whichever runs first advances
     * and raises step, so the other is ignored. Example: an expected 2000 ms with 2800 ms elapsed
     * is over 2750 ms and is traced as late.
     */
    private void finishPause(final int token) {
        if (token != step) {
            return;
        }
        long elapsed = pauseStartedAtElapsed > 0L ? SystemClock.elapsedRealtime() - pauseStartedAtElapsed : 0L;
        if (pauseExpectedMs > 0 && elapsed > pauseExpectedMs + PAUSE_LATE_SLACK_MS) {
            PlaybackTrace.event(
                    "pause-late", "expectedMs=" + pauseExpectedMs + " actualMs=" + elapsed);
            PlaybackTrace.flush();
        } else {
            PlaybackTrace.event("pause-done", "ms=" + elapsed);
        }
        pauseStartedAtElapsed = 0L;
        pauseExpectedMs = 0;
        advance();
    }

    private void playClip(Cue cue, final int token) {
        // The trimmed value is passed to setDataSource unchanged, as a path or a URL.
        String url = cue.url == null ? "" : cue.url.trim();
        if (url.isEmpty()) {
            PlaybackTrace.event("clip-skip", "empty-url");
            schedule(token, 0L, null);
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            player.setDataSource(url);
            player.setOnPreparedListener(
                    prepared -> {
                        if (token != step || session == 0) {
                            releaseMediaPlayer();
                            return;
                        }
                        // Speed is clamped to 0.5–2; if the player rejects it, the clip plays at
                        // normal speed.
                        try {
                            prepared.setPlaybackParams(
                                    prepared.getPlaybackParams().setSpeed(Math.max(0.5f, Math.min(2f, rate))));
                        } catch (Exception ignored) {
                        }
                        int durationMs = prepared.getDuration();
                        // Example: a 6000 ms clip at rate 1.5 gives 4000 + 1500 = 5500 ms. An
                        // unknown duration falls back to 15 s.
                        int timeoutMs = durationMs > 0
                                ? (int) Math.ceil(durationMs / Math.max(0.5f, rate)) + 1500
                                : 15000;
                        prepared.start();
                        PlaybackTrace.event("clip-start", "durationMs=" + durationMs + " timeoutMs=" + timeoutMs);
                        // The clip's timeout is armed only once preparation succeeds.
                        schedule(token, timeoutMs, "clip-timeout");
                    });
            player.setOnCompletionListener(
                    completed -> handler.post(() -> {
                        if (token != step) {
                            return;
                        }
                        advance();
                    }));
            player.setOnErrorListener(
                    (mp, what, extra) -> {
                        // A failed clip is traced and skipped, and the queue moves on to the next
                        // cue.
                        handler.post(() -> {
                            if (token != step) {
                                return;
                            }
                            PlaybackTrace.event("clip-error", "what=" + what + " extra=" + extra);
                            PlaybackTrace.flush();
                            advance();
                        });
                        return true;
                    });
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            releaseMediaPlayer();
            PlaybackTrace.event("clip-error", "ex=" + ex.getClass().getSimpleName());
            PlaybackTrace.flush();
            // A source that cannot be set skips the clip on the next message.
            schedule(token, 0L, null);
        }
    }

    /**
     * Only one runnable is pending at a time. A null reason means a plain deferred advance, and a
     * negative delay runs at once. A pause-timeout goes through finishPause so its lateness is
     * traced. A speech timeout is traced only if no utterance callback has arrived yet.
     */
    private void schedule(final int token, long delayMs, final String timeoutReason) {
        clearPending();
        pending = () -> {
            if (token != step) {
                return;
            }
            if ("pause-timeout".equals(timeoutReason)) {
                PlaybackTrace.event(timeoutReason, "token=" + token);
                PlaybackTrace.flush();
                finishPause(token);
                return;
            }
            if (timeoutReason != null && awaitingUtterance) {
                PlaybackTrace.event(timeoutReason, "token=" + token);
                PlaybackTrace.flush();
                awaitingUtterance = false;
            } else if ("clip-timeout".equals(timeoutReason)) {
                PlaybackTrace.event(timeoutReason, "token=" + token);
                PlaybackTrace.flush();
            }
            advance();
        };
        handler.postDelayed(pending, Math.max(0L, delayMs));
    }

    /**
     * Ids that don't match the current utterance, including any from a stopped session where
     * utteranceId was cleared, are dropped.
     */
    private void onUtteranceFinished(String id, String errorDetail) {
        if (id == null || !id.equals(utteranceId)) {
            return;
        }
        awaitingUtterance = false;
        if (errorDetail != null) {
            PlaybackTrace.event("tts-error", errorDetail);
            PlaybackTrace.flush();
        }
        advance();
    }

    /**
     * Clears per-cue state before moving on; pump then decides whether to play, wrap or end.
     */
    private void advance() {
        clearPending();
        utteranceId = null;
        awaitingUtterance = false;
        releaseMediaPlayer();
        index += 1;
        pump();
    }

    /**
     * session is zeroed first, so a second finish reports nothing, and the ended id is reported
     * only when it is above 0. Unlike stopOnThread, it does not raise step or stop the engine.
     */
    private void finish(String reason) {
        int ended = session;
        session = 0;
        waitingForEngine = false;
        awaitingUtterance = false;
        pauseStartedAtElapsed = 0L;
        pauseExpectedMs = 0;
        clearPending();
        clearLoopWarn();
        utteranceId = null;
        releaseMediaPlayer();
        if (ended > 0) {
            PlaybackTrace.end(reason);
            host.onEnded(ended, reason);
        }
    }

    private void clearPending() {
        if (pending == null) {
            return;
        }
        handler.removeCallbacks(pending);
        pending = null;
    }
}
