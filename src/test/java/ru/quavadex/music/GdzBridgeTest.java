/*
 * Calls the GDZAndroid JavaScript interface the way the page does. It covers handing sign-in codes
 * to the page and sharing them with sister apps through the sso content provider, update
 * downloads, permission state, app settings, external links, opening family apps and copying to
 * the clipboard. Results show up as scripts evaluated in the WebView, started activities, rows in
 * the provider or the clipboard contents. ssoAsk answers from its own thread, so its answer is
 * awaited by polling lastScript. A page from a foreign host must get no effect from any call.
 */
package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** The page's GDZAndroid calls. */
public class GdzBridgeTest extends AppTest {
    /**
     * 24 characters, the shortest code that GranaSsoTest shows being accepted.
     */
    private static final String CODE = "abcdefghijklmnopqrstuvwx";

    /** Waits for the script that a call sends from its own thread, one that differs from {@code before}. */
    private String awaitScript(String before) throws InterruptedException {
        // Polls 500 times with 10 ms sleeps, about five seconds. ssoAsk answers from its own
        // thread, and lastScript only drains loopers.
        for (int i = 0; i < 500; i++) {
            String js = lastScript();
            // Comparing with the previous script keeps a stale answer from an earlier ask from
            // being returned.
            if (js != null && !js.equals(before)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no new script");
    }

    /** ssoAsk's answer to the page: the detail of its gdz:sso event. */
    private JSONObject ssoAsk() throws Exception {
        String before = lastScript();
        gdz().ssoAsk();
        String js = awaitScript(before);
        String head = "window.dispatchEvent(new CustomEvent('gdz:sso',{detail:";
        assertTrue(js, js.startsWith(head));
        // Cuts the fixed head and the closing "}));" to leave the detail object as JSON text.
        return new JSONObject(js.substring(head.length(), js.length() - "}));".length()));
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null when the clipboard holds nothing, so tests can tell "never copied" from an empty
        // copy.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** What this app's GranaSso.Provider gives a sister. */
    private String[] savedLogin() {
        // Queries this app's authority through the content resolver, as a sister would. The first
        // row holds login, password and name in that order.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://ru.quavadex.music.sso/login"), null, null, null, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    private ShadowPackageManager packages() {
        return shadowOf(app.getPackageManager());
    }

    @Test
    public void signInCodeIsHandedToThePageOnce() throws Exception {
        start("quavadex://sso?code=" + CODE + "&to=%23%2Fwallet");
        JSONObject sso = ssoAsk();
        assertEquals("music", sso.getString("app"));
        assertEquals(CODE, sso.getString("code"));
        assertEquals("#/wallet", sso.getString("to"));
        // A second ask returns an empty code, so a code is handed over once and then cleared.
        assertEquals("", ssoAsk().getString("code"));
    }

    @Test
    public void codeArrivingWhileRunningWakesThePage() throws Exception {
        start();
        // A code that arrives while the app runs does not reload the page. The page gets a
        // gdz:sso-wake event and fetches the code with ssoAsk.
        newIntent("quavadex://sso?code=" + CODE + "Z");
        assertEquals("window.dispatchEvent(new Event('gdz:sso-wake'));", lastScript());
        assertEquals(CODE + "Z", ssoAsk().getString("code"));
    }

    @Test
    public void savedSignInIsGivenToSisters() {
        start();
        gdz().ssoSave("user_1", "secret-1", "Имя");
        assertEquals(Arrays.asList("user_1", "secret-1", "Имя"), Arrays.asList(savedLogin()));
    }

    private void installSister(String pkg, String signature) {
        PackageInfo sister = new PackageInfo();
        sister.packageName = pkg;
        sister.signatures = new Signature[] {new Signature(signature)};
        // Makes the sister known to the package manager with only a name and one signature.
        packages().installPackage(sister);
        // The sister runs the same provider under its own authority.
        Robolectric.setupContentProvider(GranaSso.Provider.class, pkg + ".sso");
    }

    @Test
    public void peersAreSistersWithTheSameSignature() throws Exception {
        start();
        // This app's own signature is set to match the first sister. The second sister's signature
        // differs, so it must be left out of peers.
        packages().getInternalMutablePackageInfo("ru.quavadex.music").signatures = new Signature[] {new Signature("0a0b")};
        installSister("ru.quavadex.games", "0a0b");
        installSister("ru.quavadex.board", "0c0d");
        gdz().ssoSave("user_1", "secret-1", "Имя");

        // Only the sister with the matching signature appears. Its entry carries its app key and
        // display name, and the login saved through ssoSave is read back through the sister's
        // authority.
        JSONArray peers = ssoAsk().getJSONArray("peers");
        assertEquals(1, peers.length());
        JSONObject games = peers.getJSONObject(0);
        assertEquals("games", games.getString("app"));
        assertEquals("Грана Игры", games.getString("appName"));
        assertEquals("user_1", games.getString("login"));
        assertEquals("secret-1", games.getString("pass"));
    }

    @Test
    public void foreignPageGetsNothing() throws Exception {
        start();
        // Moves the WebView to another host. Every bridge call after this must do nothing.
        web.loadUrl("https://elsewhere.example/");
        GdzBridge gdz = gdz();
        gdz.ssoSave("user_1", "secret-1", "");
        gdz.ssoAsk();
        gdz.update("https://portal.example/download/music.apk");
        gdz.appSettings();
        gdz.openExternal("https://portal.example/");
        gdz.copy("text");
        // openApp still answers, with "0", meaning nothing was opened.
        assertEquals("0", gdz.openApp("games", "https://portal.example/game/g1"));
        // The sleep gives any worker-thread answer time to arrive, so a null script shows that
        // none was sent, not just that none had arrived yet.
        Thread.sleep(100);
        assertNull(lastScript());
        assertNull(startedActivity());
        assertNull(savedLogin());
        assertNull(clip());
    }

    @Test
    public void versionIsTheManifests() {
        start();
        assertEquals("1.2.3", gdz().version());
    }

    @Test
    public void updateTakesOnlyOwnDownloads() {
        start();
        // A foreign host and null are both ignored, so nothing starts and no script runs before
        // the own-host URL is tried.
        gdz().update("https://elsewhere.example/download/music.apk");
        gdz().update(null);
        assertNull(startedActivity());
        assertNull(lastScript());

        gdz().update("https://portal.example/download/music.apk");
        // The own apk is opened in a browser by a VIEW intent, and the page is told with a gdz:apk
        // event in the browser state.
        assertTrue(lastScript(), lastScript().contains("'gdz:apk',{detail:{state:\"browser\""));
        assertEquals("https://portal.example/download/music.apk", startedActivity().getDataString());
    }

    @Test
    public void mediaStateTellsGrantedPromptAndDenied() {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // granted comes from a held permission. prompt means not held and no rationale flag.
        // denied means not held while the system says a rationale should be shown.
        assertEquals("granted", gdz().mediaState("camera"));
        assertEquals("prompt", gdz().mediaState("microphone"));
        packages().setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertEquals("denied", gdz().mediaState("microphone"));
    }

    @Test
    public void appSettingsOpensThisAppsDetails() {
        start();
        gdz().appSettings();
        Intent settings = startedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app, named by a package: URI of its own package.
        assertEquals("package:ru.quavadex.music", settings.getDataString());
    }

    private static ResolveInfo handler(String pkg) {
        // A resolver entry with only a package and an activity name, enough for the bridge to tell
        // handlers apart.
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        return r;
    }

    @Test
    public void openExternalPinsOwnLinksToABrowserOutsideTheFamily() {
        start();
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // Two handlers for a generic browsable https link: a family app and a browser. For
        // own-site links, openExternal must pin the one outside the family.
        packages().addResolveInfoForIntent(probe, Arrays.asList(handler("ru.quavadex.app"), handler("org.browser")));

        gdz().openExternal("https://portal.example/video/p-1");
        Intent own = startedActivity();
        assertEquals("org.browser", own.getPackage());
        assertEquals("https://portal.example/video/p-1", own.getDataString());

        gdz().openExternal("https://elsewhere.example/");
        Intent other = startedActivity();
        // A foreign link is sent with no package, so the system picks the handler.
        assertNull(other.getPackage());
        assertEquals("https://elsewhere.example/", other.getDataString());

        // An intent: URI and null both start nothing, so the queue is empty after the two earlier
        // pops.
        gdz().openExternal("intent://x#Intent;end");
        gdz().openExternal(null);
        assertNull(startedActivity());
    }

    @Test
    public void openAppOpensFamilyAppsButNotItselfOrUnknown() {
        start();
        // A known family zone returns "1" and starts that app by package, with the link
        // percent-encoded into its scheme URL.
        assertEquals("1", gdz().openApp("games", "https://portal.example/game/g1"));
        Intent games = startedActivity();
        assertEquals("ru.quavadex.games", games.getPackage());
        assertEquals("quavadex://games/open?u=https%3A%2F%2Fportal.example%2Fgame%2Fg1", games.getDataString());

        // An unknown zone and this app's own zone both return "0" and start nothing.
        assertEquals("0", gdz().openApp("radio", "https://portal.example/game/g1"));
        assertEquals("0", gdz().openApp("music", "https://portal.example/track/t1"));
        assertNull(startedActivity());
    }

    @Test
    public void copyPutsTextOnTheClipboardUpTo100000Characters() {
        start();
        gdz().copy("short");
        // 100 001 characters is over the limit and leaves "short" on the clipboard. Exactly 100
        // 000 is copied in full.
        gdz().copy("x".repeat(100_001));
        assertEquals("short", clip());
        gdz().copy("y".repeat(100_000));
        assertEquals(100_000, clip().length());
    }
}
