/*
 * Runs remote commands on the Android head unit and reports device state as JSON. execute selects
 * a branch by command type: media keys go to the active player, brightness is written to system
 * settings, and settings opens a system screen or the home launcher. enrich adds storage,
 * brightness, network and permission data to a status object supplied by the caller. Its
 * "features" list matches the permission checks that execute enforces, so a client can see which
 * commands will be accepted.
 */
package local.deepal.remote;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.StatFs;
import android.provider.Settings;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidControls {
    /**
     * Any missing or non-string "key", "percent" or "screen" field makes the JSONObject getter
     * throw, so every failure reaches the caller as an exception, never as an ok=false result.
     */
    static JSONObject execute(Context c, String type, JSONObject p) throws Exception {
        if ("media".equals(type)) {
            int key;
            switch (p.getString("key")) {
                case "play_pause": key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
                case "pause": key = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
                case "next": key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
                case "previous": key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
                default: throw new Exception("Неверная команда плеера");
            }
            AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // A down event followed by an up event makes one complete key press; the player may
            // ignore a down event on its own.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // dispatchMediaKeyEvent returns nothing, so the reply can only say the key was sent,
            // not that playback changed.
            return new JSONObject().put("ok", true).put("message", "Команда передана активному Android-плееру. Изменение воспроизведения не подтверждено").put("playbackConfirmed", false);
        }
        if ("brightness".equals(type)) {
            if (!Settings.System.canWrite(c)) throw new Exception("На машине разрешите агенту изменение системных настроек");
            int percent = p.getInt("percent");
            if (percent < 0 || percent > 100) throw new Exception("Яркость должна быть 0–100");
            // scale percent to the 0–255 system range, never below 10
            int value = Math.max(10, Math.round(255f * percent / 100));
            boolean mode = Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            boolean set = Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            int actual = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            // ok is true only if both writes succeed and reading the setting back returns the
            // requested value; a read failure gives -1, which never matches.
            return new JSONObject().put("ok", mode && set && actual == value)
                    .put("brightness", actual)
                    .put("message", "Яркость записана в Android. Физическую яркость экрана проверьте на машине");
        }
        if (!"settings".equals(type)) throw new Exception("Неизвестная функция Android");
        // The permission is checked before the screen name, so a device without it rejects even
        // valid screen names.
        if (!Settings.canDrawOverlays(c)) throw new Exception("На машине разрешите агенту «Поверх других приложений»");
        String s = p.getString("screen");
        String action;
        switch (s) {
            case "wifi": action = Settings.ACTION_WIFI_SETTINGS; break;
            case "bluetooth": action = Settings.ACTION_BLUETOOTH_SETTINGS; break;
            case "display": action = Settings.ACTION_DISPLAY_SETTINGS; break;
            case "sound": action = Settings.ACTION_SOUND_SETTINGS; break;
            case "apps": action = Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS; break;
            case "home": action = Intent.ACTION_MAIN; break;
            default: throw new Exception("Неизвестный экран");
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_MAIN on its own does not select the launcher; CATEGORY_HOME makes it open the
        // home screen.
        if ("home".equals(s)) intent.addCategory(Intent.CATEGORY_HOME);
        c.startActivity(intent);
        return new JSONObject().put("ok", true).put("message", "Android получил запрос открытия экрана. Появление экрана не подтверждено").put("screenConfirmed", false);
    }

    /**
     * Changes the status object passed in and returns that same object.
     */
    static JSONObject enrich(Context c, JSONObject status) throws Exception {
        StatFs fs = new StatFs(c.getFilesDir().getPath());
        // Integer division truncates to whole MiB, so 1,572,864 free bytes are reported as 1.
        status.put("freeStorageMB", fs.getAvailableBytes() / (1024 * 1024));
        status.put("totalStorageMB", fs.getTotalBytes() / (1024 * 1024));
        status.put("brightness", Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        status.put("canWriteSettings", Settings.System.canWrite(c));
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // When there is no active network the capabilities are null, which is shown as "offline";
        // otherwise Wi-Fi is checked first, then cellular, then Ethernet, and any other transport
        // is shown as a generic connected label.
        status.put("network", nc == null ? "offline" : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Мобильная сеть" : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : "Подключено");
        // media is always listed because its branch in execute checks no permission.
        JSONArray f = new JSONArray().put("media");
        if (Settings.System.canWrite(c)) f.put("brightness");
        if (Settings.canDrawOverlays(c)) f.put("settings");
        status.put("features", f).put("vehicleControls", false);
        return status;
    }
}
