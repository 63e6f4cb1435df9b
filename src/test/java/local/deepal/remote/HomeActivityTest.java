package local.deepal.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen, opened as the launcher opens it, and BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app=RuntimeEnvironment.getApplication();
    private final SharedPreferences remote=app.getSharedPreferences("remote",0);

    @Test public void importsTheBindingAndStartsAndStopsTheAgent(){
        Activity screen=HeadUnit.open();
        HeadUnit.find(screen,EditText.class,"").setText("{\"server\":\"http://127.0.0.1:8080\",\"token\":\"t\"}");HeadUnit.tap(screen,"Импортировать привязку");
        assertNotNull(HeadUnit.find(screen,TextView.class,"Привязка сохранена"));assertEquals("http://127.0.0.1:8080",Config.load(app).server);
        HeadUnit.tap(screen,"Запустить");
        assertTrue(remote.getBoolean("enabled",false));assertEquals(AgentService.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());
        HeadUnit.tap(screen,"Остановить");
        assertFalse(remote.getBoolean("enabled",true));assertEquals(AgentService.class.getName(),shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void refusesABadBindingAndSavesNothing(){
        Activity screen=HeadUnit.open();
        HeadUnit.find(screen,EditText.class,"").setText("{\"server\":");HeadUnit.tap(screen,"Импортировать привязку");
        assertNotNull(HeadUnit.find(screen,TextView.class,"одной строкой JSON"));
        for(String text:new String[]{"  ","{\"server\":\"ftp://host\",\"token\":\"t\"}","{\"server\":\"https://host\"}"})assertThrows(text,Exception.class,()->Config.importBinding(app,text));
        assertNull(Config.load(app));
    }

    @Test public void showsTheStateAndTheDebugAccessReport(){
        remote.edit().putString("state","Ожидание команд").putLong("stateAt",1).commit();
        TextView shown=HeadUnit.find(HeadUnit.open(),TextView.class,"Wi-Fi ADB");
        String text=shown.getText().toString();
        assertTrue(text,text.startsWith("Ожидание команд · ")&&text.contains("\n\nWi-Fi ADB: прошивка не сообщает\n"));
        // Refreshed every second while in front.
        remote.edit().putString("state","Агент остановлен").commit();
        Settings.Global.putInt(app.getContentResolver(),"adb_wifi_enabled",0);Settings.Global.putInt(app.getContentResolver(),"adb_enabled",1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        text=shown.getText().toString();
        assertTrue(text,text.startsWith("Агент остановлен · ")&&text.contains("\n\nWi-Fi ADB: выключена\nUSB-отладка: включена\n"));
    }

    @Test public void bootStartsTheAgentOnlyWhenEnabled(){
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        remote.edit().putBoolean("enabled",true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AgentService.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());
        new BootReceiver().onReceive(new ContextWrapper(app){@Override public ComponentName startForegroundService(Intent service){throw new IllegalStateException();}},new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(remote.getString("state","").startsWith("Автозапуск запрещён прошивкой"));
    }
}
