/*
 * Checks GranaSso's static rules without starting an activity. It covers which VIEW intents count
 * as sign-in codes, when the optional to route is kept or dropped, and which login, password and
 * name triples save accepts. State is kept against the application context, so ask reads what the
 * latest accepted takeIntent stored and the provider query reads what the latest accepted save
 * wrote.
 */
package ru.quavadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The patterns that sign-in codes and saved logins must match. */
@RunWith(RobolectricTestRunner.class)
public class GranaSsoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static boolean take(String action, String uri) {
        return GranaSso.takeIntent(new Intent(action, Uri.parse(uri)));
    }

    @Test
    public void signInCodesAndTheirRoutes() throws Exception {
        String code = "Ab0_-Ab0_-Ab0_-Ab0_-Ab0_"; // 24 characters, the fewest a code may have
        // Rejected: one character short, 65 characters, a disallowed character, another scheme,
        // another host, and an action other than VIEW.
        assertFalse(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + code.substring(1)));
        assertFalse(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + "a".repeat(65)));
        assertFalse(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + code + "!"));
        assertFalse(take(Intent.ACTION_VIEW, "https://sso?code=" + code));
        assertFalse(take(Intent.ACTION_VIEW, "quavadex://music/open?code=" + code));
        assertFalse(take(Intent.ACTION_MAIN, "quavadex://sso?code=" + code));

        // The code is taken, but "wallet" lacks the #/ prefix, so to comes back empty.
        assertTrue(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + code + "&to=wallet"));
        JSONObject asked = new JSONObject(GranaSso.ask(ctx));
        assertEquals(code, asked.getString("code"));
        assertEquals("", asked.getString("to"));

        // #/ plus 297 characters is 299 long and kept. One more character makes 300, and the route
        // is dropped while the code is still taken.
        String route = "#/" + "x".repeat(297);
        assertTrue(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + code + "&to=" + Uri.encode(route)));
        assertEquals(route, new JSONObject(GranaSso.ask(ctx)).getString("to"));
        assertTrue(take(Intent.ACTION_VIEW, "quavadex://sso?code=" + code + "&to=" + Uri.encode(route + "x")));
        assertEquals("", new JSONObject(GranaSso.ask(ctx)).getString("to"));
    }

    /** login|pass|name as the provider gives them, or "" when nothing is saved. */
    private String saved() {
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://ru.quavadex.music.sso/login"), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) : "";
        }
    }

    @Test
    public void savedLoginsFollowTheirPatterns() {
        // A null name is stored and read back as empty.
        GranaSso.save(ctx, "a", "ab", null);
        assertEquals("a|ab|", saved());
        // None of these three replaces the saved row: a 65-character login, a one-character
        // password, and the pass.word password with the mail login.
        GranaSso.save(ctx, "a".repeat(65), "ab", "");
        GranaSso.save(ctx, "user@mail.example", "a", "");
        GranaSso.save(ctx, "user@mail.example", "pass.word", "");
        assertEquals("a|ab|", saved());
        // A plus sign in the login and a 128-character password pass. A 90-character name is cut
        // to 80.
        GranaSso.save(ctx, "user+1@mail.example", "p".repeat(128), "N".repeat(90));
        assertEquals("user+1@mail.example|" + "p".repeat(128) + "|" + "N".repeat(80), saved());
        // A null password clears the saved login, so the provider returns no row and saved gives
        // "".
        GranaSso.save(ctx, "a", null, "");
        assertEquals("", saved());
    }
}
