package ru.quavadex.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app with Robolectric as its Android host and prints what it did:
 * {@code mvn test -Dtest=Launcher [-Dlink=<uri>]}. Not a test: the default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // The device's installed WebView, which Capacitor's Bridge asks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);

        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        WebView web = app.getBridge().getWebView();
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("WebView URL: " + web.getUrl());
        System.out.println("Last script: " + shadowOf(web).getLastEvaluatedJavascript());
        System.out.println("Started activity: " + (started == null ? "none" : started.toUri(0)));
        System.out.println("Finished: " + app.isFinishing());
    }
}
