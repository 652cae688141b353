package ru.quavadex.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Общий Single Sign-On для приложений семейства.
 * 1) Сохранение учётки текущего аккаунта.
 * 2) Раздача своей учётки сёстрам через ContentProvider с проверкой подписи.
 * 3) Опрос установленных сестёр с той же подписью.
 * 4) Приём кода одноразового входа из quavadex://sso и справочник приложений.
 */
public final class GranaSso {

    /**
     * Preferences file read by both save and Provider.query; peers only see what save wrote under
     * this name.
     */
    private static final String PREFS = "gdz-sso";

    // Справочник приложений: {applicationId, код приложения, отображаемое имя}
    static final String[][] PEERS = {
        {"ru.quavadex.app",        "dzyak",      "ГранаДзяк"},
        {"ru.quavadex.messenger",  "messenger",  "ТелеГрана"},
        {"ru.quavadex.music",      "music",      "Грана Музыка"},
        {"ru.quavadex.games",      "games",      "Грана Игры"},
        {"ru.quavadex.board",      "board",      "Грана Объявления"},
        {"ru.quavadex.optorg",     "optorg",     "ОПТТОРГ"},
    };

    /**
     * Login allows letters, digits and _ . @ + - up to 64 chars; passwords allow only letters,
     * digits, _ and -, from 2 to 128 chars; a sign-in code needs 24 to 64 such chars, so a 20-char
     * code makes takeIntent return false.
     */
    private static final Pattern LOGIN = Pattern.compile("^[A-Za-z0-9_.@+-]{1,64}$");
    private static final Pattern PASS  = Pattern.compile("^[A-Za-z0-9_-]{2,128}$");
    private static final Pattern CODE  = Pattern.compile("^[A-Za-z0-9_-]{24,64}$");

    // Ожидающие данные входа по коду: отдаются веб-части один раз в ask().
    private static volatile String pendingCode = "";
    /**
     * An empty string means nothing is pending; volatile makes a value written by takeIntent
     * visible to ask on another thread.
     */
    private static volatile String pendingTo = "";

    private GranaSso() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Код этого приложения из PEERS по имени пакета; пустая строка, если не найден. */
    static String appId(Context ctx) {
        // Linear scan by package name: the package ru.quavadex.music yields music, and an unlisted
        // package yields an empty string, which ask passes on unchanged.
        for (String[] peer : PEERS) {
            if (peer[0].equals(ctx.getPackageName())) return peer[1];
        }
        return "";
    }

    static void save(Context ctx, String login, String pass, String name) {
        // A missing login or password counts as sign-out: the whole file is cleared, so
        // Provider.query then returns a cursor with no rows.
        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            prefs(ctx).edit().clear().apply();
            return;
        }
        // Input failing either pattern is dropped silently and any earlier record stays; the name
        // is cut to 80 chars, and at stores the save time in milliseconds.
        if (LOGIN.matcher(login).matches() && PASS.matcher(pass).matches()) {
            if (name == null) name = "";
            if (name.length() > 80) name = name.substring(0, 80);
            prefs(ctx).edit()
                .putString("login", login)
                .putString("pass", pass)
                .putString("name", name)
                .putLong("at", System.currentTimeMillis())
                .apply();
        }
    }

    /** Разбирает quavadex://sso?code=&to=, складывает в ожидание (web заберёт
     *  по своей готовности) и сообщает, пришёл ли корректный код. */
    static boolean takeIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri uri = intent.getData();
        if (uri == null || !"quavadex".equals(uri.getScheme())) return false;
        if (!"sso".equals(uri.getHost())) return false;
        String code = uri.getQueryParameter("code");
        String to = uri.getQueryParameter("to");
        // The data is cleared before validation, so a later call with the same intent, even one
        // holding a rejected code, stops at the null-uri check.
        intent.setData(null); // не разбирать повторно
        if (code == null || !CODE.matcher(code).matches()) return false;
        pendingCode = code;
        // to is kept only as a route starting with #/ and shorter than 300 chars; otherwise it
        // becomes empty while the code is still accepted.
        pendingTo = (to != null && to.startsWith("#/") && to.length() < 300) ? to : "";
        return true;
    }

    /** Достаёт учётки у сестёр с той же подписью через их ContentProvider. */
    private static JSONArray peers(Context ctx) {
        JSONArray out = new JSONArray();
        PackageManager pm = ctx.getPackageManager();
        // Skips this app itself, packages that are not installed and packages without a matching
        // signature, then queries the authority <package>.sso on each remaining peer.
        for (String[] peer : PEERS) {
            String id = peer[0];
            if (id.equals(ctx.getPackageName())) continue;
            try {
                pm.getPackageInfo(id, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue; // не установлено — пропускаем молча
            }
            if (pm.checkSignatures(ctx.getPackageName(), id) != PackageManager.SIGNATURE_MATCH) continue;

            Uri uri = Uri.parse("content://" + id + ".sso/login");
            try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
                // Only the first row is read, by column position in the order Provider.query
                // builds it: login, pass, name, at; a null or empty cursor means the peer has no
                // record.
                if (c == null || !c.moveToFirst()) continue;
                JSONObject o = new JSONObject();
                o.put("app", peer[1]);
                o.put("appName", peer[2]);
                o.put("login", c.getString(0));
                o.put("pass", c.getString(1));
                o.put("name", c.getString(2));
                o.put("at", c.getLong(3));
                out.put(o);
            } catch (Exception ignored) {
                // ошибки запроса к сестре — тихо пропускаем
            }
        }
        return out;
    }

    /** Главная точка для Bridge: сёстры + ожидающий код входа (код гаснет здесь). */
    static String ask(Context ctx) {
        // The pending pair is copied into out and cleared before peers are queried, so a failure
        // while querying still consumes the code; the catch returns whatever fields were already
        // set.
        JSONObject out = new JSONObject();
        try {
            out.put("app", appId(ctx));
            out.put("code", pendingCode);
            out.put("to", pendingTo);
            pendingCode = "";
            pendingTo = "";
            out.put("peers", peers(ctx));
        } catch (Exception e) {
            // отдаём то, что успели собрать
        }
        return out.toString();
    }

    /** ContentProvider отдаёт нашу учётку только приложениям с той же подписью. */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String ord) {
            // Callers with a different signature get null, which peers treats the same as having
            // no record.
            if (!trusted()) return null;
            SharedPreferences sp = prefs(getContext());
            String login = sp.getString("login", "");
            String pass  = sp.getString("pass",  "");
            MatrixCursor c = new MatrixCursor(new String[]{"login", "pass", "name", "at"});
            // A row is added only when both login and password are present, matching save's
            // clearing rule.
            if (!login.isEmpty() && !pass.isEmpty()) {
                c.addRow(new Object[]{ login, pass, sp.getString("name", ""),
                                       sp.getLong("at", 0L) });
            }
            return c;
        }

        /**
         * Read-only: every write is ignored and reports that nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String sel, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] a) { return 0; }

        /** Вызывающий — мы сами или приложение с той же подписью. */
        private boolean trusted() {
            Context ctx = getContext();
            // getContext can be null before onCreate; access is denied then.
            if (ctx == null) return false;
            int caller = Binder.getCallingUid();
            // The same UID covers calls from this app; any other caller's UID must have a
            // signature that matches exactly.
            if (caller == android.os.Process.myUid()) return true;
            PackageManager pm = ctx.getPackageManager();
            return pm.checkSignatures(caller, android.os.Process.myUid())
                    == PackageManager.SIGNATURE_MATCH;
        }
    }
}
