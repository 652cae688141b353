package ru.quavadex.music;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Мост страницы к приложению (JavascriptInterface).
 */
public class GdzBridge {
  private final Activity activity;
  private final WebView web;

  GdzBridge(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  /** Открыта ли в WebView страница нашего сайта. */
  private boolean own() {
    String u = web.getUrl();
    return u != null && "portal.example".equals(Uri.parse(u).getHost());
  }

  /** own(), проверенное на UI-потоке; из фонового потока ждём до 2 секунд. */
  private boolean ownFromAnyThread() {
    AtomicBoolean ok = new AtomicBoolean(false);
    CountDownLatch done = new CountDownLatch(1);
    // getUrl is read on the UI thread, while JavascriptInterface calls arrive on another thread.
    activity.runOnUiThread(() -> {
      ok.set(own());
      done.countDown();
    });
    try {
      // On timeout the result stays false.
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return ok.get();
  }

  /** Сообщить странице о состоянии обновления. */
  private void apkEvent(String state, int pct) {
    final String js = "window.dispatchEvent(new CustomEvent('gdz:apk',{detail:{state:"
        + JSONObject.quote(state) + ",percent:" + pct + "}}));";
    activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
  }

  /**
   * Открыть ссылку на APK во внешнем приложении (браузере).
   */
  void downloadUpdate(String url) {
    // The page is told the browser takes over. Percent is always 0 in these calls.
    apkEvent("browser", 0);
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Exception e) {
      apkEvent("error", 0);
    }
  }

  /** Версия приложения. */
  @JavascriptInterface
  public String version() {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /** Сохранить данные SSO-входа. */
  @JavascriptInterface
  public void ssoSave(String login, String pass, String name) {
    activity.runOnUiThread(() -> {
      // Saved only while our site is open. The check runs on the UI thread.
      if (own()) GranaSso.save(activity, login, pass, name);
    });
  }

  /**
   * Запросить состояние SSO; ответ приходит странице событием gdz:sso.
   */
  @JavascriptInterface
  public void ssoAsk() {
    activity.runOnUiThread(() -> {
      if (!own()) return;
      // GranaSso.ask() выполняется вне UI-потока.
      new Thread(() -> {
        final String detail = GranaSso.ask(activity);
        // detail is inserted unquoted, so ask has to return a JSON value.
        final String js = "window.dispatchEvent(new CustomEvent('gdz:sso',{detail:" + detail + "}));";
        activity.runOnUiThread(() -> {
          // Checked again, because the page may have changed while ask ran.
          if (own()) web.evaluateJavascript(js, null);
        });
      }).start();
    });
  }

  /** Скачать обновление — только по ссылке из раздела загрузок нашего сайта. */
  @JavascriptInterface
  public void update(String downloadUrl) {
    activity.runOnUiThread(() -> {
      if (!own() || downloadUrl == null) return;
      // Only the downloads section of the main site over https.
      if (!downloadUrl.startsWith("https://portal.example/download/")) return;
      downloadUpdate(downloadUrl);
    });
  }

  /**
   * Состояние runtime-разрешения камеры или микрофона: granted, denied или prompt.
   */
  @JavascriptInterface
  public String mediaState(String kind) {
    // Any value other than "camera" means the microphone.
    String perm = "camera".equals(kind) ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
    // When not granted, a rationale flag means an earlier refusal (denied); otherwise the request
    // can still be shown (prompt).
    return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED ? "granted"
        : (activity.shouldShowRequestPermissionRationale(perm) ? "denied" : "prompt");
  }

  /** Открыть системные настройки этого приложения. */
  @JavascriptInterface
  public void appSettings() {
    activity.runOnUiThread(() -> {
      if (!own()) return;
      try {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())));
      } catch (Exception e) {
        // экран настроек недоступен — ничего не делаем
      }
    });
  }

  /** Открыть http(s)-ссылку во внешнем приложении. */
  @JavascriptInterface
  public void openExternal(String href) {
    activity.runOnUiThread(() -> {
      if (!own() || href == null) return;
      Uri u = Uri.parse(href);
      String scheme = u.getScheme();
      if (!("https".equals(scheme) || "http".equals(scheme))) return;
      AppLinks.browse(activity, u);
    });
  }

  /**
   * Открыть ссылку в другом приложении семейства: "1" — открыто, "0" — нет.
   */
  @JavascriptInterface
  public String openApp(String app, String url) {
    // Waits for the UI-thread check, because the answer is returned to the page synchronously.
    if (!ownFromAnyThread()) return "0";
    return AppLinks.open(activity, app, url) ? "1" : "0";
  }

  /** Скопировать текст (не длиннее 100 000 символов) в буфер обмена. */
  @JavascriptInterface
  public void copy(String text) {
    activity.runOnUiThread(() -> {
      // Texts over 100,000 characters are ignored.
      if (!own() || text == null || text.length() > 100_000) return;
      ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Грана Музыка", text));
    });
  }

  /** Заглушка: ничего не делает. */
  @JavascriptInterface
  public void call(boolean video) {}
}
