/*
 * Hosts the web app in a Capacitor BridgeActivity and wires native behaviour around its WebView.
 * It passes sign-in intents to GranaSso, exposes a JavaScript interface named GDZAndroid, and
 * routes downloads and the back button. It also forwards media commands carried as intent extras
 * to page script. onCreate handles the launch intent, onNewIntent handles later intents and wakes
 * the page when a code arrives, and onResume re-checks the current intent; takeIntent and
 * playFromShade strip what they consume, so the repeated calls act once per delivery.
 */
package ru.quavadex.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/** Оболочка Capacitor над веб-частью приложения. */
public class MainActivity extends BridgeActivity {

    private static final String HOME_URL = "https://portal.example/?app=music";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Принимаем код SSO из стартового интента.
        GranaSso.takeIntent(getIntent());

        // Плагин регистрируется до super.onCreate.
        registerPlugin(GranaMediaPlugin.class);
        // takeIntent only stores the code in GranaSso, so it can run before this call; getBridge
        // and its WebView are used only after it.
        super.onCreate(savedInstanceState);

        // JS-мост «GDZAndroid» для веб-части.
        WebView web = getBridge().getWebView();
        GdzBridge gdzBridge = new GdzBridge(this, web);
        // The same gdzBridge instance is captured by the download listener below, which hands
        // update APKs to it.
        web.addJavascriptInterface(gdzBridge, "GDZAndroid");
        // Метка приложения и версии в User-Agent для веб-логики.
        try {
            String baseUa = web.getSettings().getUserAgentString();
            if (baseUa == null) baseUa = "";
            // The contains check keeps the tag from being appended twice if the agent string
            // already carries it.
            if (!baseUa.contains("GranaMusic/")) {
                web.getSettings().setUserAgentString(baseUa + " GranaMusic/1.2.3");
            }
        } catch (Exception ignored) {}
        // APK обновления с нашего сервера качаем сами, прочие https-ссылки — во внешнее приложение.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            if (url == null) return;
            // Downloads that are not https are dropped silently.
            if (!url.startsWith("https://")) return;
            // The suffix check uses the URI path, so .../x.apk?v=2 still matches, while .apk
            // appearing only in the query does not.
            if (url.startsWith("https://portal.example/download/")
                    && Uri.parse(url).getPath().endsWith(".apk")) {
                gdzBridge.downloadUpdate(url);
                return;
            }
            try {
                // Other https downloads open in an external app; the swallowed exception covers
                // the case where no app handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        });
        // Плеер: разрешаем воспроизведение без жеста пользователя.
        try {
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        } catch (Exception ignored) {}

        // «Назад»: сначала веб-обработчик, затем история WebView, на главной — сворачиваемся.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Сначала web-обработчик (gdzAndroidBack/gdzStepBack). «true» —
                // страница сама обработала «назад».
                web.evaluateJavascript(
                    "(function(){try{if(typeof gdzAndroidBack==='function'){var r=gdzAndroidBack();if(r===true||r==='true')return true;}if(typeof gdzStepBack==='function'){gdzStepBack();return true;}}catch(e){}return false;})()",
                    value -> {
                        // evaluateJavascript reports the result as JSON text, so a returned true
                        // arrives as the string true.
                        if ("true".equals(value)) return;   // страница обработала сама
                        String url = web.getUrl();
                        String frag = url == null ? null : Uri.parse(url).getFragment();
                        // Home means an empty fragment, /, /music, or /music followed by a query:
                        // #/music?tab=1 counts as home, while #/music/album/5 does not.
                        boolean atHome = frag == null || frag.isEmpty()
                            || "/".equals(frag) || "/music".equals(frag)
                            || frag.startsWith("/music?");
                        if (atHome) {
                            // На главной — сворачиваем приложение
                            moveTaskToBack(true);
                        } else if (web.canGoBack()) {
                            web.goBack();
                        } else {
                            // Истории нет (например, пришли по deep-link) —
                            // уводим на главную, а не выходим
                            web.evaluateJavascript("location.hash='#/music';", null);
                        }
                    });
            }
        });

        // Ссылки приложения: при старте загружаем полученный URL.
        AppLinks.attach(this, getBridge());
        // The last argument is true here and false in onNewIntent; a non-null result replaces the
        // page the bridge loaded.
        String grantedUrl = AppLinks.take(this, getIntent(), HOME_URL, true);
        if (grantedUrl != null) {
            web.loadUrl(grantedUrl);
        }
        playFromShade(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs first so the sso URI is already removed from the intent before setIntent stores it;
        // the result decides whether to send the wake event.
        boolean ssoTaken = GranaSso.takeIntent(intent);
        super.onNewIntent(intent);
        setIntent(intent);
        if (getBridge() != null) {
            String next = AppLinks.take(this, intent, HOME_URL, false);
            AppLinks.show(getBridge().getWebView(), next);
        }
        // Пришёл код SSO — будим веб-часть, она заберёт его через мост.
        if (ssoTaken && getBridge() != null) {
            // The page is only notified here; the code stays in GranaSso until ask clears it.
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('gdz:sso-wake'));", null);
        }
        playFromShade(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getIntent returns the launch intent or the one stored by setIntent; because
        // playFromShade removes the extra, resuming again does not repeat a command.
        playFromShade(getIntent());
    }

    // Команда из медиа-шторки передаётся веб-плееру; повторяем несколько раз,
    // так как страница может быть ещё не готова.
    private void playFromShade(Intent intent) {
        if (intent == null || getBridge() == null
                || getBridge().getWebView() == null) return;
        String cmd = intent.getStringExtra("granaMedia");
        if (cmd == null || cmd.isEmpty()) return;
        // The extra is removed before scheduling, so later onResume calls with the same intent
        // return at the empty-command check.
        intent.removeExtra("granaMedia"); // повторно не разбирать
        String id = intent.getStringExtra("granaMediaId");
        // JSONObject.quote turns both values into JavaScript string literals, and a missing id
        // becomes null; the && guard makes the call do nothing if the page has not defined
        // GRANA_MEDIA_CMD yet.
        String js = "window.GRANA_MEDIA_CMD&&window.GRANA_MEDIA_CMD("
                + org.json.JSONObject.quote(cmd) + ","
                + (id == null ? "null" : org.json.JSONObject.quote(id)) + ")";
        WebView wv = getBridge().getWebView();
        // The same script runs at 400, 1200, 2500 and 4500 ms, so a command reaches a ready page
        // up to four times.
        long[] waits = {400, 1200, 2500, 4500};
        for (long w : waits) {
            wv.postDelayed(() -> {
                // Checked again when the delayed task runs, because the bridge or WebView may be
                // gone by then.
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().evaluateJavascript(js, null);
                }
            }, w);
        }
    }
}
