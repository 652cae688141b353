/*
 * Mirrors the web player's state into a media session and a media-style notification, and sends
 * transport commands from the notification, the headset, Android Auto and other media clients back
 * to the JS side. ACTION_UPDATE intents carry title, artist, play state, live flag, position,
 * duration and cover URL into fields, which applyMeta, applyState and showNotification turn into
 * session metadata, playback state and the notification. Every command goes through send, which
 * emits to GranaMediaPlugin and, for commands that start playback, also launches MainActivity. A
 * static queue guarded by QUEUE_LOCK is set through setQueue, saved to SharedPreferences, reloaded
 * on cold start and served as a browse tree by onGetRoot and onLoadChildren. The foreground flag
 * tracks foreground state, and a pause starts a timer that later dismisses the player and stops
 * the service.
 */
package ru.quavadex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Media-сессия Граны Музыки: уведомление в шторке, Android Auto, гарнитура.
 * <p>
 * Сервис:
 * <ol>
 *   <li>держит процесс в foreground, пока играет музыка;</li>
 *   <li>прокидывает кнопки шторки/гарнитуры в JS ({@link #send}) через плагин,
 *       а для команд запуска ещё и поднимает {@link MainActivity} с extra
 *       {@code granaMedia};</li>
 *   <li>строит меню радио и очереди для Android Auto.</li>
 * </ol>
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {

    /**
     * Intent action read in onStartCommand with extras title, artist, playing, live, ended,
     * position and duration in seconds, and cover URL.
     */
    static final String ACTION_UPDATE = "ru.quavadex.music.UPDATE";
    /**
     * Action of the notification buttons built in action(); the long extra "what" holds a
     * PlaybackStateCompat action constant.
     */
    static final String ACTION_CMD = "ru.quavadex.music.CMD";
    /** Закрыть плеер и остановить сервис. */
    static final String ACTION_STOP = "ru.quavadex.music.STOP";
    /**
     * One id is used for startForeground, notify and cancel, so all three address the same
     * notification.
     */
    private static final int NOTE_ID = 7301;
    private static final String CHANNEL = "playback";
    private static final String PREFS = "grana_media";
    /**
     * Holds the queue as a JSON array of objects with id, title and artist.
     */
    private static final String PREF_QUEUE = "queue_json";
    /**
     * Media ids of the browse tree; RADIO_ID and QUEUE_ID are also checked in onPlayFromMediaId so
     * they are never sent as track ids.
     */
    private static final String ROOT = "root";
    private static final String QUEUE_ID = "queue";
    private static final String RADIO_ID = "radio";

    /** Общий список очереди для Авто и системных клиентов. */
    private static final Object QUEUE_LOCK = new Object();
    /**
     * Static so setQueue can fill it before any service instance exists; it is replaced wholesale
     * rather than mutated, and both reads and writes hold QUEUE_LOCK.
     */
    private static List<GranaMediaPlugin.Item> queue = new ArrayList<>();

    /** Сколько держать сервис на паузе, прежде чем убрать уведомление. */
    private static final long PAUSE_KEEP_MS = 10 * 60 * 1000L;

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, setQueue keeps the queue only in
     * memory.
     */
    private static MediaPlaybackService running;
    /**
     * Cover results and the pause timer run on the main thread, the same thread as onStartCommand
     * and the session callbacks, so the fields below are touched from one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so cover downloads run one at a time in the order they were requested.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private MediaSessionCompat session;

    private boolean playing;
    /**
     * Kept as empty strings rather than null; nz enforces this for intent extras.
     */
    private String title = "", artist = "", coverUrl = "";
    private android.graphics.Bitmap cover;
    /**
     * Last duration in milliseconds sent to metadata, or -1 for live; kept so a refresh with
     * applyMeta(-1) after a cover load can reuse it.
     */
    private long lastDur;
    /**
     * Live radio: no seek or skip actions, unknown position and a single notification button.
     */
    private boolean live;
    /** Сервис сейчас в foreground. */
    private boolean foreground;

    /**
     * Runs PAUSE_KEEP_MS after the last pause (10 × 60 × 1000 = 600000 ms); it checks playing at
     * run time so a resumed player is left alone.
     */
    private final Runnable dropForeground = () -> {
        if (playing) return; // снова играет — не трогаем
        dismissPlayback();
        stopSelf();
    };

    /**
     * Copies items, so later changes to the caller's list do not reach the shared queue; the
     * browse notifications are posted to the main handler, so setQueue may be called from any
     * thread.
     */
    static void setQueue(List<GranaMediaPlugin.Item> items) {
        synchronized (QUEUE_LOCK) {
            queue = new ArrayList<>(items);
        }
        MediaPlaybackService s = running;
        if (s != null) {
            // Saving needs a Context, so the disk copy is written only while a service instance
            // exists.
            s.persistQueue(items);
            s.main.post(() -> {
                s.notifyChildrenChanged(ROOT);
                s.notifyChildrenChanged(QUEUE_ID);
            });
        }
    }

    /** То же самое — на диск, чтобы холодный старт тоже видел очередь. */
    private void persistQueue(List<GranaMediaPlugin.Item> items) {
        // Only id, title and artist are stored; apply() writes in the background, and any JSON
        // failure leaves the previous saved copy.
        try {
            JSONArray arr = new JSONArray();
            for (GranaMediaPlugin.Item it : items) {
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("title", it.title);
                o.put("artist", it.artist);
                arr.put(o);
            }
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(PREF_QUEUE, arr.toString()).apply();
        } catch (Exception ignored) {
            // очередь — удобство, не критично
        }
    }

    /** Подгрузить сохранённую очередь на холодном старте. */
    private void loadQueue() {
        // Fresh data from setQueue wins over the disk copy, so a non-empty queue is left
        // untouched.
        synchronized (QUEUE_LOCK) {
            if (!queue.isEmpty()) return; // уже прилетела свежая — не трогаем
        }
        try {
            String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_QUEUE, "[]");
            JSONArray arr = new JSONArray(raw);
            List<GranaMediaPlugin.Item> out = new ArrayList<>();
            // Reads at most 100 entries; entries that are not objects or have an empty id are
            // skipped, and the default "[]" yields an empty list.
            for (int i = 0; i < arr.length() && i < 100; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                if (id.isEmpty()) continue;
                out.add(new GranaMediaPlugin.Item(
                    id,
                    o.optString("title", ""),
                    o.optString("artist", "")
                ));
            }
            synchronized (QUEUE_LOCK) {
                // Checked again under the lock because setQueue may have run during parsing; in
                // that case the disk copy is discarded.
                if (queue.isEmpty()) queue = out;
            }
        } catch (Exception ignored) {
            // повреждённые данные — остаёмся без очереди
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
        loadQueue();

        session = new MediaSessionCompat(this, "GranaMusic");
        // Tapping the session opens MainActivity without stacking a copy; request code 0 keeps
        // this PendingIntent separate from the one with code 3 in showNotification.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        session.setSessionActivity(PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );
        // Each callback maps to a command string for send; the callbacks that can start playback
        // call wake first, so a service raised by a headset button goes foreground.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() {
                wake();
                send("play", null, -1);
            }

            // Pausing does not need foreground, so there is no wake here.
            @Override public void onPause() {
                send("pause", null, -1);
            }

            @Override public void onSkipToNext() {
                wake();
                send("next", null, -1);
            }

            @Override public void onSkipToPrevious() {
                wake();
                send("prev", null, -1);
            }

            // Tells JS to pause, then removes the notification and stops the service.
            @Override public void onStop() {
                wake();
                send("pause", null, -1);
                dismissPlayback();
                stopSelf();
            }

            @Override public void onSeekTo(long pos) {
                // The session passes milliseconds and the plugin takes seconds: 90500 ms becomes
                // 90.5.
                send("seek", null, pos / 1000.0);
            }

            // The radio id sends "radio"; the queue folder id is browsable only and is ignored;
            // any other id is a track id sent as playId.
            @Override public void onPlayFromMediaId(String id, Bundle extras) {
                wake();
                if (RADIO_ID.equals(id)) {
                    send("radio", id, -1);
                } else if (!QUEUE_ID.equals(id)) {
                    send("playId", id, -1);
                }
            }
        });
        session.setActive(true);
        // Publishing the token lets browser clients such as Android Auto connect to this session.
        setSessionToken(session.getSessionToken());

        createChannel();
        // Starts in a paused state at position 0, so the session exposes actions before the first
        // update arrives.
        applyState(0, 0);
    }

    /**
     * Передать команду в {@link GranaMediaPlugin}.
     * <p>
     * Все команды сразу уходят в плагин. Команды запуска (play/next/prev/radio/playId)
     * дополнительно поднимают {@link MainActivity} с extra, чтобы команда дошла,
     * даже если окно закрыто.
     */
    private void send(String cmd, String id, double pos) {
        // Emitting first means the plugin gets the command even if the activity launch below
        // fails.
        GranaMediaPlugin.emit(cmd, id, pos);

        // Pause and seek only emit; play, next, prev, radio and playId also bring MainActivity up
        // so the command reaches a closed window.
        boolean wakeUi = "play".equals(cmd) || "next".equals(cmd) || "prev".equals(cmd)
            || "radio".equals(cmd) || "playId".equals(cmd);
        if (!wakeUi) return;

        Intent i = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("granaMedia", cmd);
        if (id != null) i.putExtra("granaMediaId", id);
        // A negative pos means no position, and no extra is added.
        if (pos >= 0) i.putExtra("granaMediaPos", pos);
        try {
            startActivity(i);
        } catch (Exception ignored) {
            // запуск активити не разрешён — emit уже ушёл выше
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first so media-button intents, including the notification's delete intent with
        // ACTION_STOP, reach the session callback.
        MediaButtonReceiver.handleIntent(session, intent);
        // A null intent comes from a system restart; START_NOT_STICKY on every path means the
        // service is not recreated after being killed.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (ACTION_CMD.equals(action)) {
            // Foreground is entered before anything else because on Oreo and later the button
            // PendingIntent starts the service through getForegroundService, which requires
            // startForeground to follow.
            goForeground(buildNotification());
            // Кнопки самого уведомления.
            long what = intent.getLongExtra("what", 0);
            // The default 0 matches none of the branches, so an unknown value sends no command.
            if (what == PlaybackStateCompat.ACTION_PLAY) {
                send("play", null, -1);
            } else if (what == PlaybackStateCompat.ACTION_PAUSE) {
                send("pause", null, -1);
            } else if (what == PlaybackStateCompat.ACTION_SKIP_TO_NEXT) {
                send("next", null, -1);
            } else if (what == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) {
                send("prev", null, -1);
            }
            // На паузе держим сервис ограниченное время.
            if (!playing) keepWhilePaused();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            dismissPlayback();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_UPDATE.equals(action)) {
            // A missing extra becomes "", and playing and live default to false.
            title = nz(intent.getStringExtra("title"));
            artist = nz(intent.getStringExtra("artist"));
            playing = intent.getBooleanExtra("playing", false);
            live = intent.getBooleanExtra("live", false);

            // A track that ended while not playing removes the player completely and leaves no
            // notification.
            if (!playing && intent.getBooleanExtra("ended", false)) {
                dismissPlayback();
                stopSelf();
                return START_NOT_STICKY;
            }

            double position = intent.getDoubleExtra("position", 0);
            double duration = intent.getDoubleExtra("duration", 0);

            String nextCover = nz(intent.getStringExtra("cover"));
            // The cover is fetched only when its URL changes, and the old bitmap is cleared so the
            // previous track's art is not shown meanwhile.
            if (!nextCover.equals(coverUrl)) {
                coverUrl = nextCover;
                cover = null; // убираем прошлую обложку
                loadCover(nextCover);
            }

            // Metadata and state go to the session before the notification is built, because the
            // notification reads the same fields and the session activity.
            applyMeta(duration);
            applyState(position, duration);
            showNotification();
        }
        return START_NOT_STICKY;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private void loadCover(String url) {
        // Only https URLs are fetched; an empty URL or any other scheme leaves the cover null.
        if (!url.startsWith("https://")) return;
        io.execute(() -> {
            android.graphics.Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read each time out after 8000 ms; any failure leaves bmp null.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                try (InputStream in = conn.getInputStream()) {
                    bmp = android.graphics.BitmapFactory.decodeStream(in);
                }
            } catch (Exception ignored) {
                // без обложки тоже нормально — уведомление не должно умирать
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Effectively final copy of bmp so the main-thread lambda can capture it.
            android.graphics.Bitmap result = bmp;
            main.post(() -> {
                // пока качали — юзер мог уже перейти на следующий трек
                if (!url.equals(coverUrl) || result == null) return;
                // Assigned on the main thread, the same thread that reads cover when building
                // metadata and the notification.
                cover = result;
                // A negative duration keeps lastDur, so only the art changes.
                applyMeta(-1);
                showNotification();
            });
        });
    }

    private void applyMeta(double durationSec) {
        if (durationSec >= 0) {
            // Seconds to milliseconds: 245.4 s becomes 245400; live forces -1 whatever duration
            // was sent.
            lastDur = live ? -1 : Math.round(durationSec * 1000);
        }
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder()
            .putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                title.isEmpty() ? "Грана Музыка" : title
            )
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM,
                live ? "Радио Грана" : "Грана Музыка"
            )
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, lastDur);
        // When there is no bitmap, art is left out of the metadata.
        if (cover != null) {
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        }
        session.setMetadata(b.build());
    }

    private void applyState(double positionSec, double durationSec) {
        // Реактивируем сессию до setPlaybackState.
        try {
            session.setActive(true);
        } catch (Exception ignored) {
        }
        // Actions every client always gets; live leaves out seek and skip so clients hide those
        // controls.
        long actions =
            PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (!live) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        // Speed is 1 while playing and 0 while paused; the position is in milliseconds, or unknown
        // for live.
        session.setPlaybackState(
            new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(
                    playing
                        ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED,
                    live ? PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
                        : Math.round(positionSec * 1000),
                    playing ? 1 : 0
                )
                .build()
        );
    }

    private void createChannel() {
        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL,
            "Музыка",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Кнопки плеера, пока играет музыка");
        ch.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @SuppressWarnings("deprecation")
    private NotificationCompat.Action action(int icon, String title, long what) {
        Intent i = new Intent(this, MediaPlaybackService.class)
            .setAction(ACTION_CMD)
            .putExtra("what", what);
        PendingIntent pi;
        // На Oreo+ кнопка запускает сервис как foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pi = PendingIntent.getForegroundService(
                this,
                (int) what,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pi = PendingIntent.getService(
                this,
                (int) what,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        return new NotificationCompat.Action(icon, title, pi);
    }

    /**
     * On Android Q and later the media-playback service type is passed; if the system refuses,
     * foreground stays false so a later wake tries again.
     */
    private void goForeground(Notification n) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startForeground(NOTE_ID, n);
            } else {
                startForeground(
                    NOTE_ID,
                    n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            }
            foreground = true;
        } catch (Exception e) {
            // система может не разрешить foreground из фона
        }
    }

    /** Сервис поднят извне (кнопка гарнитуры) — тоже переводим в foreground. */
    private void wake() {
        // Raises the service to foreground once when an external command arrives; it does nothing
        // if already foreground, and arms the pause timer when nothing is playing.
        if (foreground) return;
        goForeground(buildNotification());
        if (!playing) keepWhilePaused();
    }

    /** Снять foreground после паузы — один таймер, без дублей. */
    private void keepWhilePaused() {
        // Removing before posting keeps a single timer, so repeated pauses restart the full 10
        // minutes instead of stacking timers.
        main.removeCallbacks(dropForeground);
        main.postDelayed(dropForeground, PAUSE_KEEP_MS);
    }

    private void showNotification() {
        // На паузе тап по уведомлению открывает приложение с командой play.
        Intent open = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // When paused, the tap carries granaMedia=play; with FLAG_UPDATE_CURRENT and request code
        // 3, each call replaces the extras, so the extra disappears once playback resumes.
        if (!playing) {
            open.putExtra("granaMedia", "play");
        }
        session.setSessionActivity(PendingIntent.getActivity(
            this, 3, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));

        Notification n = buildNotification();
        // Playing cancels the pause timer and holds foreground; a pause detaches foreground,
        // reposts the notification through NotificationManager and arms the timer.
        if (playing) {
            // снова играет — отменяем таймер и остаёмся в foreground
            main.removeCallbacks(dropForeground);
            goForeground(n);
        } else {
            // Пауза: снимаем foreground, но оставляем уведомление.
            stopForegroundCompat(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTE_ID, n);
            keepWhilePaused();
        }
    }

    /**
     * Reads title, artist, cover, playing and live at call time, so it must be rebuilt after each
     * state change.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(
            this,
            CHANNEL
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.isEmpty() ? "Грана Музыка" : title)
            .setContentText(artist)
            .setLargeIcon(cover)
            // Тап по уведомлению открывает ту же активити, что и сессия.
            .setContentIntent(session.getController().getSessionActivity())
            // Смахнули вручную — останавливаем воспроизведение.
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(playing);

        // Holds indexes into the actions added below for the collapsed view; they must match the
        // number of addAction calls: 1 for live, 3 otherwise.
        int[] compact;
        if (live) {
            // У эфира нет переключения треков — одна кнопка.
            b.addAction(
                playing
                    ? action(
                        android.R.drawable.ic_media_pause,
                        "Пауза",
                        PlaybackStateCompat.ACTION_PAUSE
                    )
                    : action(
                        android.R.drawable.ic_media_play,
                        "Слушать",
                        PlaybackStateCompat.ACTION_PLAY
                    )
            );
            compact = new int[] { 0 };
        } else {
            b.addAction(
                action(
                    android.R.drawable.ic_media_previous,
                    "Предыдущий",
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
            );
            b.addAction(
                playing
                    ? action(
                        android.R.drawable.ic_media_pause,
                        "Пауза",
                        PlaybackStateCompat.ACTION_PAUSE
                    )
                    : action(
                        android.R.drawable.ic_media_play,
                        "Слушать",
                        PlaybackStateCompat.ACTION_PLAY
                    )
            );
            b.addAction(
                action(
                    android.R.drawable.ic_media_next,
                    "Следующий",
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
            );
            // Indexes follow the add order: previous, play or pause, next.
            compact = new int[] { 0, 1, 2 };
        }
        b.setStyle(
            new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(compact)
        );
        return b.build();
    }

    /**
     * Убрать плеер до следующего старта: сессия в STATE_STOPPED, foreground
     * снят, уведомление отменено.
     */
    private void dismissPlayback() {
        // playing is cleared first so a later dropForeground or onTaskRemoved treats the player as
        // paused.
        playing = false;
        main.removeCallbacks(dropForeground);
        try {
            // The stopped state keeps play actions and the session stays active, so a headset or
            // Android Auto can start playback again.
            session.setPlaybackState(
                new PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0)
                    .build()
            );
            session.setActive(true);
        } catch (Exception ignored) {
        }

        // Removes the notification along with foreground.
        stopForegroundCompat(true);

        // На случай, если уведомление было показано без foreground.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            try {
                nm.cancel(NOTE_ID);
            } catch (Exception ignored) {
            }
        }
    }

    private void stopForegroundCompat(boolean removeNotification) {
        // Skips only a detach while not in foreground; a remove request always runs, and
        // afterwards foreground is false either way.
        if (!foreground && !removeNotification) return;
        stopForeground(
            removeNotification
                ? STOP_FOREGROUND_REMOVE
                : STOP_FOREGROUND_DETACH
        );
        foreground = false;
    }

    // ---- Android Auto / системные медиа-клиенты ------------------------

    @Override public BrowserRoot onGetRoot(
        String pkg,
        int uid,
        Bundle hints
    ) {
        // Every caller gets the same root id.
        return new BrowserRoot(ROOT, null);
    }

    @Override public void onLoadChildren(
        String parentId,
        Result<List<MediaBrowserCompat.MediaItem>> result
    ) {
        // A client browsing before any setQueue call gets the saved disk copy.
        loadQueue();

        List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
        // The root lists the playable radio item followed by the browsable queue folder.
        if (ROOT.equals(parentId)) {
            out.add(
                new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                        .setMediaId(RADIO_ID)
                        .setTitle("Радио Грана")
                        .setSubtitle("Прямой эфир")
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            );
            // The size is read under the lock; a count of 0 gives the placeholder subtitle instead
            // of a track count.
            int count;
            synchronized (QUEUE_LOCK) {
                count = queue.size();
            }
            // Russian plural forms: 1 and 21 take "трек", 3 and 22 "трека", 7 and 11 "треков".
            String sub = count > 0
                ? count + " трек" + (count % 10 == 1 && count % 100 / 10 != 1 ? ""
                    : count % 10 > 1 && count % 10 < 5 && count % 100 / 10 != 1 ? "а" : "ов")
                : "Последние треки с телефона";
            out.add(
                new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                        .setMediaId(QUEUE_ID)
                        .setTitle("Очередь")
                        .setSubtitle(sub)
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                )
            );
        } else if (QUEUE_ID.equals(parentId)) {
            // Each queued track is playable by its own id, which comes back through
            // onPlayFromMediaId as playId; an empty title is shown as "Трек".
            synchronized (QUEUE_LOCK) {
                for (GranaMediaPlugin.Item q : queue) {
                    out.add(
                        new MediaBrowserCompat.MediaItem(
                            new MediaDescriptionCompat.Builder()
                                .setMediaId(q.id)
                                .setTitle(q.title.isEmpty() ? "Трек" : q.title)
                                .setSubtitle(q.artist)
                                .build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        )
                    );
                }
            }
        }
        // Any parent id other than ROOT and QUEUE_ID gets an empty list.
        result.sendResult(out);
    }

    /**
     * When the app's task is removed while paused, the notification is removed and the service
     * stops; while playing it keeps running.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        // задачу убрали — на паузе сервису незачем оставаться
        if (!playing) {
            stopForegroundCompat(true);
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Cancels the pause timer, clears running only if it still points here, releases the
        // session and interrupts any cover download.
        main.removeCallbacks(dropForeground);
        if (running == this) running = null;
        session.setActive(false);
        session.release();
        io.shutdownNow();
        super.onDestroy();
    }
}
