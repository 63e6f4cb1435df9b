/*
 * Restarts AgentService as a foreground service after the device boots or this app is updated, but
 * only when the "enabled" preference is true.
 */
package local.deepal.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences p = c.getSharedPreferences("remote", Context.MODE_PRIVATE);
        if (!p.getBoolean("enabled", false)) return;
        try {
            c.startForegroundService(new Intent(c, AgentService.class));
        } catch (RuntimeException error) {
            c.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("state", "Автозапуск запрещён прошивкой; откройте агент и нажмите «Запустить»").apply();
        }
    }
}
