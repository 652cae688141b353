package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** GranaMedia in the page, MediaPlaybackService behind it. */
public class MediaTest extends AppTest {

    /** The service started with the intent that GranaMedia.update sent. */
    private MediaPlaybackService serve(Intent sent) {
        return Robolectric.buildService(MediaPlaybackService.class, sent).create().startCommand(0, 1).get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void endedTrackDismissesThePlayerAndAPausedOneStays() {
        start();
        granaMedia("update", "{\"title\":\"A\",\"playing\":false,\"ended\":false}");
        MediaPlaybackService paused = serve(startedService());
        assertEquals(1, shadowOf(notifications()).size());
        assertFalse(shadowOf(paused).isStoppedBySelf());

        granaMedia("update", "{\"title\":\"A\",\"playing\":false,\"ended\":true}");
        MediaPlaybackService ended = serve(startedService());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(ended).isStoppedBySelf());
    }
}
