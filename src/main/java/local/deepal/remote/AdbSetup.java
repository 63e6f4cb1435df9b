/*
 * Builds a Russian-language text report on how to reach the device for debugging and whether the
 * agent can keep running. It covers the Wi-Fi ADB and USB debugging flags from global settings,
 * each active IPv4 address, the battery-optimisation exemption and the autostart preference.
 * status assembles these lines in a fixed order and calls flag for both settings.
 */
package local.deepal.remote;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

final class AdbSetup {
    /**
     * The read defaults to -1, so an absent key gives the "firmware does not report" text. A value
     * of 1 means on, any other non-negative value means off, and any exception gives the no-access
     * text.
     */
    static String flag(Context c,String name){try{int v=Settings.Global.getInt(c.getContentResolver(),name,-1);return v<0?"прошивка не сообщает":(v==1?"включена":"выключена");}catch(Exception e){return "нет доступа к статусу";}}
    static String status(Context c){
        StringBuilder b=new StringBuilder("Wi-Fi ADB: ").append(flag(c,"adb_wifi_enabled")).append("\nUSB-отладка: ").append(flag(c,"adb_enabled"));
        // Adds one "interface: address" line per IPv4 address on interfaces that are up and not
        // loopback. An exception ends the listing silently but keeps the lines already appended.
        try{Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();while(interfaces.hasMoreElements()){NetworkInterface iface=interfaces.nextElement();if(!iface.isUp()||iface.isLoopback())continue;Enumeration<InetAddress> addresses=iface.getInetAddresses();while(addresses.hasMoreElements()){InetAddress a=addresses.nextElement();if(a instanceof Inet4Address&&!a.isLoopbackAddress())b.append("\n").append(iface.getName()).append(": ").append(a.getHostAddress());}}}catch(Exception ignored){}
        PowerManager power=(PowerManager)c.getSystemService(Context.POWER_SERVICE);b.append("\nЭкономия батареи для агента: ").append(power.isIgnoringBatteryOptimizations(c.getPackageName())?"без ограничений":"оптимизация включена");
        // This is the same "enabled" flag in the "remote" preferences that AgentService checks
        // before it starts.
        b.append("\nАвтозапуск агента: ").append(c.getSharedPreferences("remote",Context.MODE_PRIVATE).getBoolean("enabled",false)?"включён":"выключен");
        return b.toString();
    }
}
