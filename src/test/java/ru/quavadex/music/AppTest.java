/*
 * Base for the app's Robolectric tests. Before each test it registers a system WebView package,
 * then builds MainActivity through its full lifecycle and keeps the controller, the activity and
 * its Capacitor WebView in fields that subclasses read. The helpers reach the page's side of that
 * WebView (its JavaScript interfaces and last evaluated script) and the shadow application's
 * queues of started activities and services. Every start, new intent and plugin call is followed
 * by idle, so queued work has run before anything is asserted.
 */
package ru.quavadex.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started as the system starts it, and the page's side of its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The URL a launcher start is expected to leave in the WebView.
     */
    static final String HOME = "https://portal.example/?app=music";

    ActivityController<? extends MainActivity> controller;
    MainActivity app;
    WebView web;

    @Before
    public void installWebView() {
        // A current WebView package with a version name is registered before any activity is
        // built, so the activity's WebView setup finds a provider.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Launcher start. */
    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Start with a VIEW link. */
    MainActivity start(String link) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    MainActivity start(Intent intent) {
        return start(MainActivity.class, intent);
    }

    <T extends MainActivity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start, resume and visible. The fields are filled only afterwards, so
        // they always hold the most recently started activity.
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        controller = c;
        app = c.get();
        // Every helper below shadows this WebView, the one the Capacitor bridge owns.
        web = app.getBridge().getWebView();
        idle();
        return c.get();
    }

    /** A VIEW link that reaches the running app. */
    void newIntent(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle();
    }

    /** The next activity that the app started, or null. */
    static Intent startedActivity() {
        // getNextStartedActivity removes the intent it returns, so after one start a second call
        // gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The GDZAndroid object that the page calls. */
    GdzBridge gdz() {
        return (GdzBridge) shadowOf(web).getJavascriptInterface("GDZAndroid");
    }

    /** A call of the page's GranaMedia plugin, as Capacitor's JS sends it through androidBridge. */
    void granaMedia(String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        // The method name is used as both callbackId and methodName. options must already be JSON
        // text, because it is spliced in unquoted.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"GranaMedia\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
    }

    /** Runs what the main thread and Capacitor's plugin thread have queued. */
    static void idle() {
        // Three rounds, because work run on one looper can post to another, for example from the
        // plugin thread back to main. A single pass over all loopers could leave such a hop
        // queued.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /** The last service intent the app started, or null. */
    static Intent startedService() {
        // Like startedActivity, this removes the intent it returns from the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The last script the app ran in the page, after the queues are done. */
    String lastScript() {
        // Idles first so that scripts posted by queued work are counted. The result is null when
        // the page has run no script.
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
