/*
 * Checks MainActivity's own behaviour after start: the page it loads and its user agent, how
 * incoming links become hash changes or hand-offs to other family apps, what the download listener
 * does, how back is routed through the page, and how a command from the media notification reaches
 * the player. Results are read from the WebView's shadow (loaded URL, last script, back calls) and
 * from the app's queue of started activities.
 */
package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheMusicPageWithBridgeAndTaggedUserAgent() {
        start();
        assertEquals(HOME, web.getUrl());
        assertNotNull(gdz());
        String ua = web.getSettings().getUserAgentString();
        // The tag is appended with the manifest version. Equal first and last positions show it
        // appears once.
        assertTrue(ua, ua.endsWith(" GranaMusic/1.2.3"));
        assertEquals(ua.indexOf("GranaMusic/"), ua.lastIndexOf("GranaMusic/"));
    }

    @Test
    public void ownLinkFromOutsideOnlySetsTheHashOfTheStartPage() {
        start("https://portal.example/track/t1");
        // An own link that this app shows keeps HOME loaded and only sets location.hash. The slash
        // in the hash comes escaped, as a JSON string encoder writes it.
        assertEquals(HOME, web.getUrl());
        assertEquals("location.hash=\"#\\/music?track=t1\";", lastScript());
        // The page stays on the own site, so the bridge serves it.
        gdz().copy("t1");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("t1", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The family's scheme while running: the same hash, no reload.
        newIntent("quavadex://music/open?u=https%3A%2F%2Fportal.example%2Ftrack%2Ft2");
        assertEquals("location.hash=\"#\\/music?track=t2\";", lastScript());
        // The last loaded URL is still HOME, so the scheme link caused no reload.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linkOfAnotherZoneGoesToItsAppAndAForeignOneIsNotTaken() {
        // A game link at start goes to the games app, wrapped in the family scheme.
        start("https://portal.example/game/g1");
        Intent games = startedActivity();
        assertEquals("ru.quavadex.games", games.getPackage());
        assertEquals("quavadex://games/open?u=https%3A%2F%2Fportal.example%2Fgame%2Fg1", games.getDataString());

        // A foreign host is ignored: no activity, no new load and no script.
        newIntent("https://elsewhere.example/track/t1");
        assertNull(startedActivity());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNull(lastScript());
    }

    @Test
    public void downloadsOwnApkViaBrowserOtherHttpsPlainlyAndNothingElse() {
        start();
        String apk = "https://portal.example/download/music.apk";
        // Arguments are URL, user agent, content disposition, MIME type and length. Here the MIME
        // type marks an Android package.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
        assertTrue(lastScript(), lastScript().contains("'gdz:apk',{detail:{state:\"browser\""));
        Intent view = startedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());

        // A marker script lets the next check see that no gdz:apk script followed.
        web.evaluateJavascript("/* seen */", null);
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/download/notes.pdf", "", "", "", 1);
        assertEquals("https://portal.example/download/notes.pdf", startedActivity().getDataString());
        assertEquals("/* seen */", lastScript()); // no gdz:apk for other files

        // Plain http, even for the own apk path, starts nothing.
        shadowOf(web).getDownloadListener().onDownloadStart("http://portal.example/download/music.apk", "", "", "", 1);
        assertNull(startedActivity());
    }

    /** Presses back; the page answers the app's script with {@code pageAnswer}. */
    private void back(String pageAnswer) {
        // Back first asks the page by script. The shadow WebView runs no JavaScript, so the page's
        // answer is fed to that script's callback by hand.
        app.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(pageAnswer);
    }

    @Test
    public void backGoesToThePageThenHistoryThenHome() {
        start();
        // true means the page handled back and the app does nothing more.
        back("true");
        assertFalse(shadowOf(app).isTaskMovedToBack());

        // false on the home route with no history moves the task back.
        back("false");
        assertTrue(shadowOf(app).isTaskMovedToBack());

        web.loadUrl(HOME + "#/channel/c1");
        shadowOf(web).setCanGoBack(true);
        // Off the home route with WebView history, false leads to one goBack.
        back("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // Off the home route without history, false resets the hash to #/music and does not call
        // goBack again.
        back("false");
        assertEquals("location.hash='#/music';", lastScript());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void commandFromTheShadeReachesThePlayer() {
        // Extras name a command and an id. About 400 ms later the page receives them as a guarded
        // GRANA_MEDIA_CMD call.
        start(new Intent(Intent.ACTION_MAIN).putExtra("granaMedia", "playId").putExtra("granaMediaId", "t1"));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("window.GRANA_MEDIA_CMD&&window.GRANA_MEDIA_CMD(\"playId\",\"t1\")", lastScript());
    }
}
