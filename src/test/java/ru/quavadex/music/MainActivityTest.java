package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheMusicPageWithBridgeAndTaggedUserAgent() {
        start();
        assertEquals(HOME, web.getUrl());
        assertNotNull(gdz());
        String ua = web.getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" GranaMusic/1.2.3"));
        assertEquals(ua.indexOf("GranaMusic/"), ua.lastIndexOf("GranaMusic/"));
    }

    @Test
    public void ownLinkFromOutsideOnlySetsTheHashOfTheStartPage() {
        start("https://portal.example/track/t1");
        assertEquals(HOME, web.getUrl());
        assertEquals("location.hash=\"#\\/music?track=t1\";", lastScript());
        // The page stays on the own site, so the bridge serves it.
        gdz().copy("t1");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("t1", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownApkDownloadGoesToTheBrowserAndTellsThePage() {
        start();
        String apk = "https://portal.example/download/music.apk";
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
        assertTrue(lastScript(), lastScript().contains("'gdz:apk',{detail:{state:\"browser\""));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
    }
}
