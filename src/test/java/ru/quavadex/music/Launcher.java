/*
 * Manual runner rather than a check. It starts MainActivity through AppTest as the launcher would,
 * or with the link in the link system property, then prints the WebView URL, the last script, the
 * first started activity and whether the activity is finishing.
 */
package ru.quavadex.music;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/**
 * Starts the app with Robolectric as its Android host and prints what it did:
 * {@code mvn test -Dtest=Launcher [-Dlink=<uri>]}. Not a test: the default run leaves it out.
 */
public class Launcher extends AppTest {

    @Test
    public void launch() {
        String link = System.getProperty("link");
        // An empty property counts as absent and gives a launcher start.
        start(link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent started = startedActivity();
        System.out.println("WebView URL: " + web.getUrl());
        System.out.println("Last script: " + lastScript());
        // toUri(0) prints the intent with its package and extras, not just its data.
        System.out.println("Started activity: " + (started == null ? "none" : started.toUri(0)));
        System.out.println("Finished: " + app.isFinishing());
    }
}
