/*
 * Drives MainActivity's WebViewClient with made-up main-frame taps and checks where each link ends
 * up: kept in the WebView, sent to another app by package, or rewritten into the family scheme for
 * the main app. Each routing test starts the app through AppTest.start and reads the next started
 * activity from Robolectric's shadow application, so null means no intent was fired. The route,
 * zone and canShow checks call AppLinks statically and need no running activity.
 */
package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Links inside the page, and the rules they are routed by. */
public class AppLinksTest extends AppTest {

    /** A main-frame navigation that the user started in the page. */
    private boolean navigate(String url) {
        // The request reports a user gesture on a main-frame GET that is not a redirect. The
        // client therefore sees it as a tap in the page, not as a script or server redirect.
        WebResourceRequest r = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // True means the client took the URL away from the WebView. False lets the WebView load it
        // itself.
        return client().shouldOverrideUrlLoading(web, r);
    }

    private WebViewClient client() {
        // Read from the shadow on each call, so this is the client MainActivity installed during
        // setup.
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void shortsLinkGoesToTheShortsApp() {
        start();
        // The shorts link leaves the WebView for another package, with the untouched URL as its
        // data.
        assertTrue(navigate("https://shorts.example/?v=abc123"));
        Intent shorts = startedActivity();
        assertEquals("ru.granatok.app", shorts.getPackage());
        assertEquals("https://shorts.example/?v=abc123", shorts.getDataString());
    }

    @Test
    public void routeThisAppShowsStays() {
        start();
        // A channel route is one this app shows, so the WebView keeps it and no activity starts.
        assertFalse(navigate("https://portal.example/channel/c1"));
        assertNull(startedActivity());
    }

    @Test
    public void routeThisAppCannotShowGoesToTheMainAppOnceIn1500ms() {
        start();
        // A video route this app cannot show goes to the main app. The whole URL is
        // percent-encoded into the u parameter of the family scheme.
        assertTrue(navigate("https://portal.example/video/p-nav"));
        Intent main = startedActivity();
        assertEquals("ru.quavadex.app", main.getPackage());
        assertEquals("quavadex://app/open?u=https%3A%2F%2Fportal.example%2Fvideo%2Fp-nav", main.getDataString());

        // A second identical tap within 1500 ms is still consumed (true) but starts nothing. Only
        // after the main looper advances 1500 ms does the same link start the main app again.
        assertTrue(navigate("https://portal.example/video/p-nav"));
        assertNull(startedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(navigate("https://portal.example/video/p-nav"));
        assertEquals("ru.quavadex.app", startedActivity().getPackage());
    }

    @Test
    public void historyEntryThatLeftRemovesTheOutLinksAfter400ms() {
        start();
        // A history update to a route this app cannot show also hands it off. After that, a script
        // removes the page's elements marked data-app-out.
        client().doUpdateVisitedHistory(web, "https://portal.example/video/p-history", false);
        assertEquals("ru.quavadex.app", startedActivity().getPackage());
        String close = "document.querySelectorAll('[data-app-out]').forEach(function(e){e.remove();});";
        // Idling 399 ms and then 1 ms pins the delay to exactly 400 ms: the close script has not
        // run at 399 and has run at 400.
        ShadowLooper.idleMainLooper(399, TimeUnit.MILLISECONDS);
        assertNotEquals(close, lastScript());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(close, lastScript());
    }

    private static String route(String url) {
        return AppLinks.route(Uri.parse(url));
    }

    @Test
    public void routesOfTheRootPage() {
        // An existing hash route wins. Otherwise the app query picks one (games → #/games,
        // messenger → #/messages). A bare root gives the empty route, and plain http or another
        // host gives null.
        assertEquals("#/music?track=t1", route("https://portal.example/#/music?track=t1"));
        assertEquals("#/games", route("https://portal.example/?app=games#/"));
        assertEquals("#/music", route("https://www.portal.example/index.html?app=music"));
        assertEquals("#/messages", route("https://portal.example/?app=messenger"));
        assertEquals("", route("https://portal.example/"));
        assertNull(route("http://portal.example/"));
        assertNull(route("https://elsewhere.example/"));
    }

    @Test
    public void routesOfCanonicalPaths() {
        // Canonical paths become hash routes, and a trailing slash is accepted. /article maps to
        // #/post, /track to a music query and /skop to #/shorts?v=.
        assertEquals("#/post/p-1", route("https://portal.example/article/p-1/"));
        assertEquals("#/game/g1", route("https://portal.example/game/g1"));
        assertEquals("#/channel/a.b", route("https://portal.example/channel/a.b"));
        assertEquals("#/music?track=t1", route("https://portal.example/track/t1"));
        assertEquals("#/shorts?v=abcdef", route("https://portal.example/skop/abcdef"));
        // Id length decides: a six-character skop id and an eight-character m id pass, and
        // three-character ones give null.
        assertNull(route("https://portal.example/skop/abc"));
        assertEquals("#/m/abcd1234", route("https://portal.example/m/abcd1234"));
        assertNull(route("https://portal.example/m/abc"));
        assertEquals("#/videos", route("https://portal.example/videos"));
        assertEquals("#/djs", route("https://portal.example/dj"));
        assertEquals("", route("https://portal.example/articles"));
        assertEquals("#/apps", route("https://portal.example/download/"));
        assertNull(route("https://portal.example/nowhere"));
        // Extra segments after a known path give null, the same as an unknown path.
        assertNull(route("https://portal.example/game/g1/more"));
    }

    @Test
    public void zonesAndWhatThisAppShows() {
        // The zone comes from the route's first segment, matched whole. #/musical is not music and
        // falls to the default dzyak, as the empty route does.
        assertEquals("games", AppLinks.zone("#/game/g1"));
        assertEquals("music", AppLinks.zone("#/music?track=t1"));
        assertEquals("messenger", AppLinks.zone("#/friends"));
        assertEquals("skop", AppLinks.zone("#/shorts?v=abcdef"));
        assertEquals("dzyak", AppLinks.zone("#/post/p-1"));
        assertEquals("dzyak", AppLinks.zone(""));
        assertEquals("dzyak", AppLinks.zone("#/musical"));

        // canShow accepts the empty route and the music, dj and messages routes. It rejects games
        // and anything that only starts with "music".
        assertTrue(AppLinks.canShow(""));
        assertTrue(AppLinks.canShow("#/music?track=t1"));
        assertTrue(AppLinks.canShow("#/dj/x"));
        assertTrue(AppLinks.canShow("#/messages"));
        assertFalse(AppLinks.canShow("#/games"));
        assertFalse(AppLinks.canShow("#/musical"));
    }
}
