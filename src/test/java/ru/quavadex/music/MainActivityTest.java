package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
