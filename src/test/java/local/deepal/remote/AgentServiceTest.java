package local.deepal.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** AgentService's loop and commands against the stand-in server, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    private final Application app=RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> lines=new LinkedBlockingQueue<>();
    private Process server;
    private ServiceController<AgentService> agent;

    private static int freePort()throws Exception{try(ServerSocket socket=new ServerSocket(0)){return socket.getLocalPort();}}
    /** Starts stubs/CommandServer.java as the README does and imports the binding that it prints. */
    private void serve()throws Exception{
        server=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/CommandServer.java",""+freePort()).redirectErrorStream(true).start();
        BufferedReader out=new BufferedReader(new InputStreamReader(server.getInputStream(),StandardCharsets.UTF_8));
        Thread reader=new Thread(()->{try{for(String line;(line=out.readLine())!=null;)lines.add(line);}catch(Exception ignored){}});reader.setDaemon(true);reader.start();
        Config.importBinding(app,next("{"));
    }
    private String next(String prefix)throws Exception{
        for(String line;(line=lines.poll(30,TimeUnit.SECONDS))!=null;)if(line.startsWith(prefix))return line.substring(prefix.equals("{")?0:prefix.length());
        throw new AssertionError("the server printed no "+prefix);
    }
    /** Queues a command, written with ' for ", and returns the result that the agent reports for it. */
    private JSONObject run(String command)throws Exception{server.getOutputStream().write((command.replace('\'','"')+"\n").getBytes(StandardCharsets.UTF_8));server.getOutputStream().flush();return new JSONObject(next("report ")).getJSONObject("result");}
    private String message(String command)throws Exception{return run(command).getString("message");}
    private void start(){app.getSharedPreferences("remote",0).edit().putBoolean("enabled",true).commit();agent=Robolectric.buildService(AgentService.class).create().startCommand(0,1);}
    private static void await(BooleanSupplier done)throws Exception{for(int i=0;i<600&&!done.getAsBoolean();i++)Thread.sleep(50);assertTrue(done.getAsBoolean());}
    private String state(){return app.getSharedPreferences("remote",0).getString("state","");}
    @After public void stop()throws Exception{if(agent!=null)agent.destroy();if(server!=null)server.destroyForcibly().waitFor();Thread.sleep(100);}

    @Test public void runsEachCommandOnceAndReportsItOnTheNextPass()throws Exception{
        serve();start();
        JSONObject status=run("{'id':'a','action':'status'}");
        assertTrue(status.getBoolean("ok"));assertEquals(Build.MODEL,status.getString("model"));assertEquals(15,status.getInt("volumeMax"));
        assertTrue(message("{'id':'a','action':'status'}").startsWith("Команда уже получена"));
        assertTrue(message("{'id':'b','action':'status','expiresAt':1}").startsWith("Команда просрочена"));
        // The expired one is not marked seen: the same ID runs once it is sent in time.
        assertTrue(run("{'id':'b','action':'status'}").getBoolean("ok"));
    }

    @Test public void reportLostByTheServerIsDroppedAndShown()throws Exception{
        serve();
        SharedPreferences scope=app.getSharedPreferences(Config.load(app).scope(),0);
        scope.edit().putString("pending","{\"id\":\"gone\",\"result\":{\"ok\":true}}").commit();
        start();
        await(()->!scope.contains("pending"));
        // Still shown a second later, when the screen refreshes.
        Thread.sleep(1000);assertTrue(state(),state().startsWith("Сервер перезапущен"));
    }

    @Test public void statesWithoutBindingOrServer()throws Exception{
        start();
        await(()->state().equals("Связь не установлена: Сначала импортируйте привязку"));
        Config.importBinding(app,"{\"server\":\"http://127.0.0.1:"+freePort()+"\",\"token\":\"t\"}");
        await(()->state().startsWith("Связь не установлена: ")&&!state().contains("привязку"));
    }

    @Test public void stopsItselfWhenAutostartIsOff(){
        assertTrue(shadowOf(Robolectric.buildService(AgentService.class).create().startCommand(0,1).get()).isStoppedBySelf());
    }

    @Test public void heartbeatCarriesTelemetry()throws Exception{
        serve();start();
        JSONObject telemetry=new JSONObject(next("heartbeat "));
        for(String key:new String[]{"model","android","volume","freeStorageMB","brightness","network","features","operations"})assertTrue(key,telemetry.has(key));
    }

    @Test public void listsAndLaunchesApps()throws Exception{
        HeadUnit.prepare();serve();start();
        // A second launcher activity must not list its app twice.
        HeadUnit.launcher(new ComponentName(HeadUnit.APPS[1],HeadUnit.APPS[1]+".Second"));
        JSONArray apps=run("{'action':'apps'}").getJSONArray("apps");Map<String,Boolean> removable=new HashMap<>();
        for(int i=0;i<apps.length();i++)assertNull(removable.put(apps.getJSONObject(i).getString("package"),apps.getJSONObject(i).getBoolean("canUninstall")));
        assertEquals(Map.of(HeadUnit.APPS[0],true,HeadUnit.APPS[1],true,HeadUnit.APPS[2],false,app.getPackageName(),false),removable);
        assertTrue(run("{'action':'launch','args':{'package':'"+HeadUnit.APPS[0]+"'}}").getBoolean("ok"));
        Intent launched=shadowOf(app).getNextStartedActivity();
        assertEquals(HeadUnit.APPS[0],launched.getComponent().getPackageName());assertTrue((launched.getFlags()&Intent.FLAG_ACTIVITY_NEW_TASK)!=0);
        assertEquals("Неверный пакет",message("{'action':'launch','args':{'package':'navigator'}}"));
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(message("{'action':'launch','args':{'package':'"+HeadUnit.APPS[0]+"'}}").contains("Поверх других приложений"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void controlsTheDeviceAndRefusesBadInput()throws Exception{
        HeadUnit.prepare();serve();start();
        JSONObject volume=run("{'action':'volume','args':{'percent':50}}");
        assertTrue(volume.getBoolean("ok"));assertEquals(8,volume.getInt("volume"));
        assertEquals("Громкость должна быть 0–100",message("{'action':'volume','args':{'percent':101}}"));
        assertTrue(run("{'action':'media','args':{'key':'play_pause'}}").getBoolean("ok"));
        List<KeyEvent> keys=shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        assertEquals(2,keys.size());assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,keys.get(1).getKeyCode());assertEquals(KeyEvent.ACTION_UP,keys.get(1).getAction());
        assertEquals("Неверная команда плеера",message("{'action':'media','args':{'key':'eject'}}"));
        JSONObject brightness=run("{'action':'brightness','args':{'percent':50}}");
        assertTrue(brightness.getBoolean("ok"));assertEquals(128,brightness.getInt("brightness"));
        assertEquals("Яркость должна быть 0–100",message("{'action':'brightness','args':{'percent':101}}"));
        assertTrue(run("{'action':'settings','args':{'screen':'wifi'}}").getBoolean("ok"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS,shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Неизвестный экран",message("{'action':'settings','args':{'screen':'garage'}}"));
        assertEquals("Эта функция ещё не подключена",message("{'action':'climate'}"));
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(message("{'action':'settings','args':{'screen':'wifi'}}").contains("Поверх других приложений"));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,app.getApplicationInfo().uid,app.getPackageName(),AppOpsManager.MODE_ERRORED);
        assertTrue(message("{'action':'brightness','args':{'percent':50}}").contains("изменение системных настроек"));
    }

    @Test public void installsAndUninstallsPackages()throws Exception{
        HeadUnit.prepare();serve();start();
        File apk=File.createTempFile("app",".apk");Files.write(apk.toPath(),new byte[]{'P','K',3,4});
        assertFalse(run("{'id':'i1','action':'install','args':{'url':'"+apk.toURI()+"'}}").getBoolean("installConfirmed"));
        // Robolectric's installer reports success at once; the telemetry's list then shows it.
        shadowOf(Looper.getMainLooper()).idle();
        String telemetry="";for(int i=0;i<3&&!telemetry.contains("\"status\":\"Выполнено\"");i++)telemetry=next("heartbeat ");
        JSONObject operation=new JSONObject(telemetry).getJSONArray("operations").getJSONObject(0);
        assertEquals("Выполнено",operation.getString("status"));assertEquals(apk.toURI().toString(),operation.getString("url"));
        // Android asks the user: its confirmation screen is opened from the background.
        Intent confirm=new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app,PackageActions.Result.class).putExtra("id","i1").putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT,confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("package-operations",0).getString("items","").contains("Ждёт подтверждения"));
        Intent opened=shadowOf(app).getNextStartedActivity();assertEquals(confirm.getAction(),opened.getAction());assertTrue((opened.getFlags()&Intent.FLAG_ACTIVITY_NEW_TASK)!=0);
        app.sendBroadcast(new Intent(app,PackageActions.Result.class).putExtra("id","i1").putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,"нет места"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("package-operations",0).getString("items","").contains("Ошибка: нет места"));
        assertEquals("Не указан адрес APK",message("{'action':'install','args':{}}"));
        for(String pkg:new String[]{HeadUnit.APPS[2],"com.example.unknown",app.getPackageName()})assertTrue(message("{'action':'uninstall','args':{'package':'"+pkg+"'}}").endsWith("удалить нельзя"));
        assertTrue(run("{'action':'uninstall','args':{'package':'"+HeadUnit.APPS[0]+"'}}").getBoolean("ok"));
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(HeadUnit.APPS[0]));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(message("{'action':'install','args':{'url':'"+apk.toURI()+"'}}").contains("установку неизвестных приложений"));
    }
}
