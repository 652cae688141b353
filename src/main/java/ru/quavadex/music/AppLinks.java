package ru.quavadex.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Маршрутизация ссылок между веб‑зоной этого приложения и другими приложениями семейства.
 */
final class AppLinks {

  /** Идентификаторы приложений семейства. */
  static final String DZYAK = "dzyak";
  static final String SELF = "music";
  static final String SKOP = "skop";

  /** Канонические адреса сайтов. */
  static final String SITE = "https://portal.example/";
  static final String SKOP_SITE = "https://shorts.example/";

  static String pkg(String app) {
    switch (String.valueOf(app)) {
      case "music": return "ru.quavadex.music";
      case "messenger": return "ru.quavadex.messenger";
      case "games": return "ru.quavadex.games";
      case "skop": return "ru.granatok.app";
      case "dzyak": return "ru.quavadex.app";
      default: return null;
    }
  }
  private static String host(String app) { return DZYAK.equals(app) ? "app" : app; }

  private static boolean ours(String p) {
    return p != null && (p.startsWith("ru.quavadex.") || "ru.granatok.app".equals(p));
  }

  /** Ссылка на основной сайт (только https). */
  static boolean ownUrl(Uri u) {
    if (u == null || !"https".equals(u.getScheme())) return false;
    String h = u.getHost();
    return "portal.example".equals(h) || "www.portal.example".equals(h);
  }
  /** Ссылка на сайт «Скопа» (только https). */
  static boolean skopUrl(Uri u) {
    if (u == null || !"https".equals(u.getScheme())) return false;
    String h = u.getHost();
    return "shorts.example".equals(h) || "www.shorts.example".equals(h);
  }

  private static boolean root(Uri u) {
    String p = u.getPath();
    return p == null || p.isEmpty() || p.equals("/") || p.equals("/index.html");
  }

  /**
   * Ссылка основного сайта → внутренний hash-маршрут (#/…), "" для корня
   * или null, если ссылка не распознана.
   */
  static String route(Uri u) {
    if (!ownUrl(u)) return null;
    if (root(u)) {
      String f = u.getEncodedFragment();
      // The fragment counts only on the root page and only if it is longer than "/". A bare #/
      // falls through to the app parameter.
      if (f != null && f.startsWith("/") && f.length() > 1) return "#" + f;
      String app = u.getQueryParameter("app");
      if ("games".equals(app)) return "#/games";
      if ("music".equals(app)) return "#/music";
      if ("messenger".equals(app)) return "#/messages";
      // Root with no known app parameter gives the empty route, the start page.
      return "";
    }
    String path = u.getPath();
    Matcher m;
    if ((m = P_POST.matcher(path)).matches()) return "#/post/" + m.group(1);
    if ((m = P_GAME.matcher(path)).matches()) return "#/game/" + m.group(1);
    if ((m = P_CHANNEL.matcher(path)).matches()) return "#/channel/" + m.group(1);
    if ((m = P_TRACK.matcher(path)).matches()) return "#/music?track=" + m.group(1);
    if ((m = P_SKOP.matcher(path)).matches()) return "#/shorts?v=" + m.group(1);
    if ((m = P_INVITE.matcher(path)).matches()) return "#/" + m.group(1) + "/" + m.group(2);
    // Checked last, because any one-segment path matches it. The more specific patterns above take
    // precedence.
    if ((m = P_SECTION.matcher(path)).matches()) {
      switch (m.group(1)) {
        case "videos": case "shorts": case "lives":
        case "music": case "channels": case "games":
        case "friends":
          return "#/" + m.group(1);
        case "dj": return "#/djs";
        case "articles": return "";
        case "download": return "#/apps";
        // An unknown section is an unrecognized link.
        default: return null;
      }
    }
    return null;
  }

  // Пути канонических ссылок.
  private static final Pattern P_POST = Pattern.compile("^/(?:video|article)/(p-[\\w-]+)/?$");
  private static final Pattern P_GAME = Pattern.compile("^/game/(g[0-9a-z]+)/?$");
  private static final Pattern P_CHANNEL = Pattern.compile("^/channel/([\\w.-]+)/?$");
  private static final Pattern P_TRACK = Pattern.compile("^/track/([\\w.-]+)/?$");
  /**
   * The id is 6 to 64 word characters or hyphens, the same range SKOP_V accepts.
   */
  private static final Pattern P_SKOP = Pattern.compile("^/skop/([\\w-]{6,64})/?$");
  /**
   * Example: /m/abc12345 gives #/m/abc12345. The code is 8 to 32 characters.
   */
  private static final Pattern P_INVITE = Pattern.compile("^/([mj])/([\\w-]{8,32})/?$");
  private static final Pattern P_SECTION = Pattern.compile("^/([a-z]+)/?$");

  // Hash-маршруты: что показывает само это приложение (HERE) и к какой зоне относится маршрут.
  private static final Pattern HERE = Pattern.compile("^#/(music|djs?|channel|id|wallet|cabinet|settings|apps|messages|bonuses|program|login|auth|reset|legal|support)(/|\\?|$)");
  private static final Pattern GAMES = Pattern.compile("^#/games?(/|\\?|$)");
  private static final Pattern MUSIC = Pattern.compile("^#/music(/|\\?|$)");
  private static final Pattern MESSENGER = Pattern.compile("^#/(messages|chats?|channels|calls|status|tgset|friends)(/|\\?|$)");
  private static final Pattern SHORTS = Pattern.compile("^#/(shorts|skop)(/|\\?|$)");
  private static final Pattern SKOP_V = Pattern.compile("[?&]v=([\\w-]{6,64})");

  /** К какому приложению относится маршрут. */
  static String zone(String route) {
    if (route != null && !route.isEmpty()) {
      if (GAMES.matcher(route).find()) return "games";
      if (MUSIC.matcher(route).find()) return "music";
      if (MESSENGER.matcher(route).find()) return "messenger";
      if (SHORTS.matcher(route).find()) return SKOP;
    }
    // Null, empty and unmatched routes belong to the main app.
    return DZYAK;
  }

  /** Может ли это приложение показать маршрут само. */
  static boolean canShow(String route) {
    // An empty route is the start page, which this app shows.
    if (route == null || route.isEmpty()) return true;
    return HERE.matcher(route).find();
  }

  /** Ссылка для приложения «Скоп» или null. */
  private static Uri skopUri(Uri u) {
    if (skopUrl(u)) return u;
    String r = route(u);
    // Only shorts routes map to the shorts app.
    if (r == null || !SHORTS.matcher(r).find()) return null;
    Matcher m = SKOP_V.matcher(r);
    return Uri.parse(SKOP_SITE + (m.find() ? "?v=" + m.group(1) : ""));
  }

  /**
   * Открыть ссылку в другом приложении семейства; true, если запуск удался.
   */
  static boolean open(Activity a, String app, String href) {
    String p = pkg(app);
    Uri u = href == null ? null : Uri.parse(href);
    // Unknown app names and this app's own package are refused, so a link is never re-sent to this
    // same app.
    if (p == null || p.equals(a.getPackageName()) || u == null) return false;
    final Intent i;
    if (SKOP.equals(app)) {
      Uri sk = skopUri(u);
      if (sk == null && "granaskop".equals(u.getScheme()) && "auth".equals(u.getHost())) sk = u;
      // SSO-вход передаём приложению «Скоп» по его собственной схеме.
      if (sk != null && "https".equals(sk.getScheme())) {
        String sp = sk.getPath() == null ? "" : sk.getPath();
        if (sp.startsWith("/auth/sso") || sp.startsWith("/auth/callback")) {
          String query = sk.getEncodedQuery();
          sk = Uri.parse("granaskop://auth" + sp.substring("/auth".length())
              + (query == null || query.isEmpty() ? "" : "?" + query));
        }
      }
      if (sk == null) return false;
      i = new Intent(Intent.ACTION_VIEW, sk).addCategory(Intent.CATEGORY_BROWSABLE);
    } else {
      if (!ownUrl(u)) return false;
      // Остальные приложения принимают ссылку через свою схему: /open?u=<ссылка>.
      i = new Intent(Intent.ACTION_VIEW,
          Uri.parse("quavadex://" + host(app) + "/open?u=" + Uri.encode(href)));
    }
    // Новая задача; уже открытый верхний экран переиспользуется.
    i.setPackage(p).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return fire(a, i);
  }

  /**
   * Запустить Intent на UI-потоке и вернуть, удался ли запуск.
   * Из фонового потока ждём результата до 2 секунд.
   */
  private static boolean fire(Activity a, Intent i) {
    AtomicBoolean ok = new AtomicBoolean(false);
    CountDownLatch done = new CountDownLatch(1);
    Runnable go = () -> {
      try {
        a.startActivity(i);
        ok.set(true);
      } catch (Exception ignored) {
        // нет приёмника — запуск не удался
      }
      done.countDown();
    };
    // Ждать UI-поток из самого UI-потока нельзя — запускаем напрямую.
    if (Looper.myLooper() == Looper.getMainLooper()) go.run();
    else {
      a.runOnUiThread(go);
      try {
        // After 2 s the wait ends and the current result is returned, false if the launch has not
        // run yet.
        done.await(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller.
        Thread.currentThread().interrupt();
      }
    }
    return ok.get();
  }

  /**
   * Уйти в приложение зоны маршрута, иначе — в дзяк, если этот маршрут
   * здесь не показывается.
   */
  private static boolean away(Activity a, String href, String route) {
    String zone = zone(route);
    // The zone's own app is tried first, unless the zone is this app. If that launch fails, the
    // fallback below applies.
    if (!SELF.equals(zone) && open(a, zone, href)) return true;
    // SELF differs from DZYAK, so the first check always holds and the main app is tried only for
    // routes this app cannot show.
    return !SELF.equals(DZYAK) && !canShow(route) && open(a, DZYAK, href);
  }

  // Последний переход наружу: повтор того же URL в течение 1,5 с считается уже обработанным.
  private static String lastUrl = "";
  private static long lastAt = 0L;

  /** true, если ссылка ушла в другое приложение и здесь её грузить не надо. */
  static boolean leave(Activity a, String href, boolean push) {
    Uri u = Uri.parse(href);
    // Shorts-site links go straight to the shorts app only on real navigations. With push false,
    // route() returns null for them and they stay here.
    if (push && skopUrl(u)) return open(a, SKOP, href);
    String g = route(u);
    if (g == null) return false;
    // In this app SELF differs from DZYAK, so only canShow(g) decides: routes this app shows
    // itself are loaded here and false is returned.
    if (DZYAK.equals(SELF) ? (!push || root(u) || DZYAK.equals(zone(g))) : canShow(g)) return false;
    long now = SystemClock.uptimeMillis();
    // The same URL again within 1.5 s counts as already handled and is not launched again. The
    // navigation hook and the history hook can both call leave for one transition.
    if (href.equals(lastUrl) && now - lastAt < 1500) return true;
    if (!away(a, href, g)) return false;
    // The timestamp is set only after a successful launch, so a failed attempt can be retried at
    // once.
    lastUrl = href; lastAt = now;
    return true;
  }

  /** Перехват переходов WebView шелла. */
  static void attach(Activity a, Bridge bridge) {
    if (bridge == null) return;
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Только переходы главного фрейма, без редиректов.
        if (u != null && r.isForMainFrame() && !r.isRedirect()
            && leave(a, u.toString(), true)) return true;
        return super.shouldOverrideUrlLoading(v, r);
      }

      @Override
      public void doUpdateVisitedHistory(WebView v, String u, boolean isReload) {
        // With push false, shorts-site links are never launched from here and root routes always
        // stay.
        super.doUpdateVisitedHistory(v, u, isReload);
        // Новая запись истории (не reload): если ушли в другое приложение,
        // с задержкой убираем со страницы элементы [data-app-out].
        if (!isReload && u != null && leave(a, u, false))
          v.postDelayed(() -> v.evaluateJavascript(CLOSE_OUT, null), 400);
      }
    });
  }

  private static final String CLOSE_OUT =
      "document.querySelectorAll('[data-app-out]').forEach(function(e){e.remove();});";

  /**
   * Принять внешнюю ссылку из Intent: вернуть URL для загрузки или null
   * (ссылка не наша или уже передана другому приложению).
   */
  static String take(Activity a, Intent intent, String base, boolean finishWhenAway) {
    Uri d = intent == null ? null : intent.getData();
    // Only VIEW intents with data are taken.
    if (d == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    String target;
    if ("quavadex".equals(d.getScheme()) && "/open".equals(d.getPath()))
      target = d.getQueryParameter("u");
    else if (ownUrl(d)) target = d.toString();
    else return null;
    // The data is cleared before routing, so a second call with the same Intent returns null.
    intent.setData(null);
    Uri tu = target == null ? null : Uri.parse(target);
    String g = route(tu);
    // SELF differs from DZYAK, so an unrecognized link or a missing u parameter gives null.
    if (g == null && !(DZYAK.equals(SELF) && ownUrl(tu))) return null;
    if (g != null && away(a, target, g)) {
      if (finishWhenAway) a.finish();
      return null;
    }
    if (DZYAK.equals(SELF) && !root(tu))
      return (SITE.substring(0, SITE.length() - 1))
          + tu.getPath()
          + (tu.getEncodedQuery() == null ? "" : "?" + tu.getEncodedQuery())
          + (tu.getEncodedFragment() == null ? "" : "#" + tu.getEncodedFragment());
    // Example: base plus #/music?track=t1 appends that route. For the root, g is "" and base alone
    // is loaded.
    return base + g;
  }

  /**
   * Если меняется только фрагмент — присваиваем location.hash без перезагрузки
   * страницы, иначе loadUrl.
   */
  static void show(WebView w, String url) {
    if (w == null || url == null) return;
    String cur = w.getUrl();
    int h = url.indexOf('#');
    // A URL without '#' or starting with it is always loaded with loadUrl.
    if (cur != null && h > 0) {
      int ch = cur.indexOf('#');
      String base = ch >= 0 ? cur.substring(0, ch) : cur;
      // Same document, so only the hash changes and the page is not reloaded. JSONObject.quote
      // makes the hash a JS string literal.
      if (base.equals(url.substring(0, h))) {
        w.evaluateJavascript("location.hash=" + JSONObject.quote(url.substring(h)) + ";", null);
        return;
      }
    }
    w.loadUrl(url);
  }

  /**
   * Открыть ссылку во внешнем приложении. Ссылки наших сайтов — в браузере,
   * а не в наших же приложениях.
   */
  static void browse(Activity a, Uri u) {
    Intent i = new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Own-site links are pinned to a browser so they do not open in one of the family apps.
    if (ownUrl(u) || skopUrl(u)) {
      String b = browser(a);
      if (b != null) i.setPackage(b);
    }
    try {
      a.startActivity(i);
    } catch (Exception e) {
      // If the pinned browser fails, retry without a package. A second failure is ignored.
      try { a.startActivity(i.setPackage(null)); } catch (Exception ignored) {}
    }
  }

  /** Пакет браузера (сначала по умолчанию), не из наших приложений, или null. */
  private static String browser(Context c) {
    PackageManager pm = c.getPackageManager();
    // Any https address works as a probe; only the resolved handlers matter.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo d = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
    String pkg = d != null && d.activityInfo != null ? d.activityInfo.packageName : null;
    // "android" is the system chooser when no default browser is set, so it is skipped.
    if (pkg != null && !"android".equals(pkg) && !ours(pkg)) return pkg;
    // Otherwise the first handler in the list that is not a family app.
    for (ResolveInfo r : pm.queryIntentActivities(probe, 0))
      if (r.activityInfo != null && !ours(r.activityInfo.packageName))
        return r.activityInfo.packageName;
    return null;
  }

  private AppLinks() {}
}
