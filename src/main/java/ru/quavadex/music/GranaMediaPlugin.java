/*
 * Passes player state from the page to MediaPlaybackService through intents, and sends commands
 * from the notification back to the page as "action" events. A static instance is set in load and
 * cleared in handleOnDestroy, so the static emit can reach the live plugin. emit returns false
 * before load has run and after destroy. update builds an ACTION_UPDATE intent with track
 * metadata, replaces the service queue when one is given, then starts the service, while stop
 * sends ACTION_STOP.
 */
package ru.quavadex.music;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Плагин медиа-уведомления: передаёт состояние плеера в MediaPlaybackService
 * и пересылает странице команды из уведомления.
 */
@CapacitorPlugin(name = "GranaMedia")
public class GranaMediaPlugin extends Plugin {
  /** Элемент очереди воспроизведения. */
  static final class Item {
    final String id, title, artist;
    Item(String id, String title, String artist) {
      this.id = id; this.title = title; this.artist = artist;
    }
  }

  /**
   * Shared by load, handleOnDestroy and emit; only the most recently loaded plugin is reachable.
   */
  private static GranaMediaPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing only when the field holds this plugin keeps a newer instance that loaded before
    // this one was destroyed.
    if (instance == this) instance = null;
    super.handleOnDestroy();
  }

  /** Передать странице команду; false, если плагин не загружен. */
  static boolean emit(String action, String id, double position) {
    GranaMediaPlugin p = instance;
    if (p == null || p.getBridge() == null) return false;
    JSObject o = new JSObject();
    o.put("action", action);
    // id и position добавляются, только если действие их несёт.
    if (id != null) o.put("id", id);
    // A negative position means no position, so emit("pause", null, -1) sends just
    // {action:"pause"}.
    if (position >= 0) o.put("position", position);
    // The true argument asks Capacitor to keep the event until a listener consumes it.
    p.notifyListeners("action", o, true);
    return true;
  }

  @PluginMethod
  public void update(PluginCall call) {
    Intent i = new Intent(getContext(), MediaPlaybackService.class);
    i.setAction(MediaPlaybackService.ACTION_UPDATE);
    i.putExtra("title", call.getString("title", ""));
    i.putExtra("artist", call.getString("artist", ""));
    i.putExtra("cover", call.getString("cover", ""));
    // Boolean.TRUE.equals turns a null result into false.
    i.putExtra("playing", Boolean.TRUE.equals(call.getBoolean("playing", false)));
    i.putExtra("live", Boolean.TRUE.equals(call.getBoolean("live", false)));
    i.putExtra("ended", Boolean.TRUE.equals(call.getBoolean("ended", false)));
    i.putExtra("position", call.getDouble("position", 0.0));
    i.putExtra("duration", call.getDouble("duration", 0.0));
    i.putExtra("id", call.getString("id", ""));
    // Очередь обновляется, только если она передана (не больше 100 элементов).
    JSArray q = call.getArray("queue", null);
    if (q != null) {
      List<Item> out = new ArrayList<>();
      // A queue of 150 entries yields at most 100 items, and entries that are not objects or have
      // an empty id are skipped.
      for (int k = 0; k < q.length() && k < 100; k++) {
        JSONObject t = q.optJSONObject(k);
        if (t == null) continue;
        String id = t.optString("id", "");
        if (!id.isEmpty()) out.add(new Item(id, t.optString("title", ""), t.optString("artist", "")));
      }
      MediaPlaybackService.setQueue(out);
    }
    // Во время воспроизведения сервис запускается как foreground.
    boolean play = Boolean.TRUE.equals(call.getBoolean("playing", false));
    try {
      if (play && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
      else getContext().startService(i);
    } catch (Exception e) {
      // When the start fails, the page gets a rejection and the call is not resolved.
      call.reject("Не удалось запустить фоновое воспроизведение", e);
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent i = new Intent(getContext(), MediaPlaybackService.class);
    i.setAction(MediaPlaybackService.ACTION_STOP);
    // A failed stop is ignored, so this call always resolves.
    try { getContext().startService(i); } catch (Exception ignored) {}
    call.resolve();
  }
}
