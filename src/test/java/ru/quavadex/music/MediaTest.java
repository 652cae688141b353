/*
 * Follows playback from the page to the system. The page calls the GranaMedia Capacitor plugin
 * through androidBridge, the plugin starts MediaPlaybackService with an UPDATE or STOP intent, and
 * the tests build the service with that same intent. From there they check the media session's
 * metadata and playback state, the notification and its actions, how long a paused player stays,
 * and how commands from the notification, the system and headsets return to the page as action
 * events and bring MainActivity forward. Browsing tests bind a MediaBrowserCompat to the service
 * to read its root and queue lists, including a queue restored after the in-memory copy is
 * cleared.
 */
package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** GranaMedia in the page, MediaPlaybackService behind it, and the system's media clients. */
public class MediaTest extends AppTest {
    /**
     * Position and duration are in seconds. The session reports milliseconds, so 12.5 becomes 12
     * 500 and 200 becomes 200 000.
     */
    private static final String TRACK = "{\"title\":\"A\",\"artist\":\"B\",\"playing\":true,\"position\":12.5,\"duration\":200}";

    /** The service started with the intent that GranaMedia sent. */
    private static MediaPlaybackService serve(Intent sent) {
        // create and then onStartCommand with flags 0 and start id 1, delivering the intent the
        // way the system would.
        return Robolectric.buildService(MediaPlaybackService.class, sent).create().startCommand(0, 1).get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static MediaControllerCompat controller(MediaPlaybackService service) {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken());
    }

    // Robolectric's media sessions carry nothing between the app and the system, so the tests
    // reach the two ends of the service's session themselves.
    private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
        // Reads a private field by name. It depends on the declared names in the service and the
        // session classes.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static MediaSessionCompat session(MediaPlaybackService s) throws ReflectiveOperationException {
        return (MediaSessionCompat) field(s, MediaPlaybackService.class, "session");
    }

    /** What the system calls on the session for a controller's (Android Auto, the shade) or a headset's command. */
    private static ISessionCallback system(MediaPlaybackService s) throws ReflectiveOperationException {
        // mCbStub is the binder the platform MediaSession receives system calls on. Calling it
        // acts as the system would.
        return (ISessionCallback) field(session(s).getMediaSession(), MediaSession.class, "mCbStub");
    }

    /** The metadata the session gave the system. */
    private static MediaMetadataCompat metadata(MediaPlaybackService s) throws ReflectiveOperationException {
        Object impl = field(session(s), MediaSessionCompat.class, "mImpl");
        // MediaSessionImplApi21 is the support library's implementation from Lollipop on, and its
        // mMetadata holds what was last set.
        return (MediaMetadataCompat) field(impl, Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21"), "mMetadata");
    }

    /** The page listens to GranaMedia's "action" events. */
    private void listen() {
        // Registers a listener as Capacitor's JavaScript does, so action events the plugin emits
        // appear in lastScript.
        granaMedia("addListener", "{\"eventName\":\"action\"}");
    }

    @Test
    public void updateHandsThePlayerAndItsQueueToTheService() {
        start();
        // The middle queue item has no id, to check that such items are dropped.
        granaMedia("update", "{\"title\":\"A\",\"artist\":\"B\",\"cover\":\"https://portal.example/a.jpg\","
            + "\"playing\":true,\"live\":false,\"position\":12.5,\"duration\":200,"
            + "\"queue\":[{\"id\":\"t1\",\"title\":\"A\"},{\"title\":\"no id\"},{\"id\":\"t2\",\"artist\":\"C\"}]}");
        Intent sent = startedService();
        assertEquals(new ComponentName(app, MediaPlaybackService.class), sent.getComponent());
        assertEquals("ru.quavadex.music.UPDATE", sent.getAction());
        assertEquals("A", sent.getStringExtra("title"));
        assertEquals("B", sent.getStringExtra("artist"));
        assertEquals("https://portal.example/a.jpg", sent.getStringExtra("cover"));
        assertTrue(sent.getBooleanExtra("playing", false));
        assertEquals(12.5, sent.getDoubleExtra("position", 0), 0);
        assertEquals(200, sent.getDoubleExtra("duration", 0), 0);
        // The plugin resolves the call with success true once the service intent is sent.
        assertTrue(lastScript(), lastScript().contains("\"success\":true"));

        granaMedia("stop", "{}");
        assertEquals("ru.quavadex.music.STOP", startedService().getAction());
        // A fresh service with no start intent still lists the queue. The item without an id is
        // gone, a missing title becomes Трек and a missing artist is empty.
        MediaPlaybackService browsed = Robolectric.buildService(MediaPlaybackService.class).create().get();
        assertEquals("[t1|A|, t2|Трек|C]", browse(browsed, "queue").toString());
    }

    /** MainActivity on a system that refuses to start a foreground service, as Android 12 does from the background. */
    public static class RefusingActivity extends MainActivity {
        /**
         * Throws as a system does when it refuses a foreground start, so the plugin's failure path
         * can be reached.
         */
        @Override
        public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("startForegroundService() not allowed");
        }
    }

    @Test
    public void playingStartsTheServiceInTheForegroundAndAFailedStartRejects() {
        start(RefusingActivity.class, new Intent(Intent.ACTION_MAIN));
        // A paused update does not need a foreground start, so it succeeds and queues the UPDATE
        // intent.
        granaMedia("update", "{\"title\":\"A\",\"playing\":false}");
        assertTrue(lastScript(), lastScript().contains("\"success\":true"));
        assertEquals("ru.quavadex.music.UPDATE", startedService().getAction());

        // A playing update must start in the foreground. The throw makes the call resolve with
        // success false and queue no service intent.
        granaMedia("update", "{\"title\":\"A\",\"playing\":true}");
        assertTrue(lastScript(), lastScript().contains("\"success\":false"));
        assertNull(startedService());
    }

    @Test
    public void trackPlaysInTheForegroundWithSeekAndSkip() throws Exception {
        MediaPlaybackService service = serve(update(TRACK));
        MediaControllerCompat c = controller(service);
        MediaMetadataCompat meta = metadata(service);
        assertEquals("A", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("B", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Грана Музыка", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // 200 seconds become 200 000 ms.
        assertEquals(200_000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        PlaybackStateCompat state = c.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(12_500, state.getPosition());
        // A track with a duration advertises seek and skip-to-next in its action bits.
        assertTrue((state.getActions() & PlaybackStateCompat.ACTION_SEEK_TO) != 0);
        assertTrue((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("A", n.extras.getString(Notification.EXTRA_TITLE));
        // Three actions, with the middle one showing pause while playing.
        assertEquals(3, n.actions.length);
        assertEquals("Пауза", n.actions[1].title.toString());
    }

    @Test
    public void liveStreamHasOneActionAndNoSeek() throws Exception {
        MediaPlaybackService service = serve(update("{\"title\":\"Эфир\",\"playing\":true,\"live\":true,\"duration\":0}"));
        // A live stream reports duration -1 and the radio album name, with no seek bit and one
        // notification action.
        assertEquals(-1, metadata(service).getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals("Радио Грана", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(0, controller(service).getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SEEK_TO);
        assertEquals(1, shadowOf(service).getLastForegroundNotification().actions.length);
    }

    @Test
    public void pausedKeepsTheNotificationForTenMinutes() {
        // A paused player posts a notification without stopping. After ten minutes on the main
        // looper it removes the notification and stops itself.
        MediaPlaybackService service = serve(update("{\"title\":\"A\",\"playing\":false}"));
        assertEquals(1, shadowOf(notifications()).size());
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endedTrackDismissesThePlayer() {
        serve(update("{\"title\":\"A\",\"playing\":false}"));
        assertEquals(1, shadowOf(notifications()).size());
        // An update marked ended removes the notification and stops the service at once, without
        // the ten-minute wait.
        MediaPlaybackService ended = serve(update("{\"title\":\"A\",\"playing\":false,\"ended\":true}"));
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(ended).isStoppedBySelf());
    }

    @Test
    public void swipingThePausedNotificationAwayStopsTheServiceAfterGoingForeground() throws Exception {
        MediaPlaybackService service = serve(update("{\"title\":\"A\",\"playing\":false}"));
        // The delete intent reaches MediaButtonReceiver, which starts the service in the foreground
        // and hands the stop key to the session.
        Intent swipe = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).deleteIntent).getSavedIntent();
        // Hands the notification's saved delete intent to the session as a media button from the
        // system UI.
        system(service).onMediaButton("com.android.systemui", 1, 1000, swipe, 0, null);
        idle();
        // The service called startForeground before stopping, which Android requires after a
        // foreground-service start.
        assertEquals(7301, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The update intent that GranaMedia.update sends for {@code options}. */
    private Intent update(String options) {
        // Starts the app only once, so several updates in one test share one activity. Returns the
        // service intent, removed from the queue.
        if (app == null) start();
        granaMedia("update", options);
        return startedService();
    }

    @Test
    public void notificationPlayReachesThePageAndBringsTheApp() {
        MediaPlaybackService service = serve(update("{\"title\":\"A\",\"playing\":false}"));
        listen();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // While paused, the middle action is play.
        Intent play = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // Delivers the play intent by hand with start id 2, as a second start of the running
        // service.
        service.onStartCommand(play, 0, 2);
        // Play reaches the page as an action event and also starts MainActivity with the
        // granaMedia extra.
        assertTrue(lastScript(), lastScript().contains("\"action\":\"play\""));
        Intent open = startedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        assertEquals("play", open.getStringExtra("granaMedia"));
    }

    @Test
    public void sessionCommandsReachThePage() throws Exception {
        MediaPlaybackService service = serve(update(TRACK));
        listen();
        ISessionCallback system = system(service);

        // A pause from the system UI reaches the page but does not bring the app forward.
        system.onPause("com.android.systemui", 1, 1000);
        assertTrue(lastScript(), lastScript().contains("\"action\":\"pause\""));
        assertNull(startedActivity());

        // A seek of 90 500 ms reaches the page as 90.5 seconds.
        system.onSeekTo("com.android.systemui", 1, 1000, 90_500);
        assertTrue(lastScript(), lastScript().contains("\"action\":\"seek\",\"position\":90.5"));

        // The radio id becomes a radio action. Playing by id also starts MainActivity carrying the
        // id.
        system.onPlayFromMediaId("com.google.android.projection.gearhead", 1, 1000, "radio", null);
        assertTrue(lastScript(), lastScript().contains("\"action\":\"radio\",\"id\":\"radio\""));
        assertEquals("radio", startedActivity().getStringExtra("granaMediaId"));

        // Any other id becomes a playId action with that id.
        system.onPlayFromMediaId("com.google.android.projection.gearhead", 1, 1000, "t7", null);
        assertTrue(lastScript(), lastScript().contains("\"action\":\"playId\",\"id\":\"t7\""));
        assertEquals("t7", startedActivity().getStringExtra("granaMediaId"));
    }

    @Test
    public void headsetPlayReachesThePage() throws Exception {
        MediaPlaybackService service = serve(update("{\"title\":\"A\",\"playing\":false}"));
        listen();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // A headset play key follows the same path as the notification's play button.
        system(service).onMediaButton("com.android.bluetooth", 1, 1002, button, 0, null);
        assertTrue(lastScript(), lastScript().contains("\"action\":\"play\""));
        assertEquals("play", startedActivity().getStringExtra("granaMedia"));
    }

    /** What Android Auto lists under {@code parentId}: id|title|subtitle. */
    private static List<String> browse(MediaPlaybackService service, String parentId) {
        Context ctx = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(ctx, MediaPlaybackService.class);
        // Robolectric binds by component name only to a registered binder, here the one the
        // service itself returns for the browser interface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(ctx, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Idling lets the connection finish before subscribing.
        idle();
        List<String> out = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem i : children) {
                    out.add(i.getMediaId() + "|" + i.getDescription().getTitle() + "|" + i.getDescription().getSubtitle());
                }
            }
        });
        // Idling delivers the children to the callback before the list is returned.
        idle();
        browser.disconnect();
        return out;
    }

    @Test
    public void autoBrowsesRadioAndTheQueueRestoredOnColdStart() {
        start();
        // The first list has three items.
        granaMedia("update", "{\"title\":\"A\",\"playing\":false,\"queue\":[{\"id\":\"t1\",\"title\":\"A\",\"artist\":\"B\"},{\"id\":\"t2\"},{\"id\":\"t3\"}]}");
        ServiceController<MediaPlaybackService> running =
            Robolectric.buildService(MediaPlaybackService.class, startedService()).create().startCommand(0, 1);
        // A later list reaches the running service, which saves it.
        granaMedia("update", "{\"title\":\"A\",\"playing\":false,\"queue\":[{\"id\":\"t1\",\"title\":\"A\",\"artist\":\"B\"},{\"id\":\"t2\"}]}");
        // Destroying the service and clearing the static list leaves only what was saved. The cold
        // service's browse results come from that.
        running.destroy();
        MediaPlaybackService.setQueue(new ArrayList<>()); // a new process has no list in memory

        MediaPlaybackService cold = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The root lists radio and the queue. Its count shows the later two-item list was the one
        // saved.
        assertEquals("[radio|Радио Грана|Прямой эфир, queue|Очередь|2 трека]", browse(cold, "root").toString());
        assertEquals("[t1|A|B, t2|Трек|]", browse(cold, "queue").toString());
    }

    @Test
    public void taskRemovedWhilePausedStopsTheService() {
        ServiceController<MediaPlaybackService> paused =
            Robolectric.buildService(MediaPlaybackService.class, update("{\"title\":\"A\",\"playing\":false}")).create().startCommand(0, 1);
        // Removing the task stops a paused service.
        paused.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(paused.get()).isStoppedBySelf());

        MediaPlaybackService playing = serve(update(TRACK));
        // A playing service keeps running after its task is removed.
        playing.onTaskRemoved(new Intent());
        assertFalse(shadowOf(playing).isStoppedBySelf());
    }
}
