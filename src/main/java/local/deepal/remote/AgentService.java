/*
 * Runs a foreground service that long-polls a server for commands, executes them and reports
 * results, with a second thread posting telemetry. Each command is checked for expiry and for a
 * repeated ID before execute dispatches it, either to PackageActions, to AndroidControls or to a
 * built-in handler. The report is saved as "pending" before it is sent, and the next loop pass
 * delivers it, so a crash or failed request cannot drop it. Both threads share the volatile
 * running flag, and onDestroy clears it and interrupts them.
 */
package local.deepal.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentService extends Service {
    /**
     * This notification channel ID must exist before startForeground, so onCreate creates it
     * first.
     */
    static final String CHANNEL="remote-agent";
    /**
     * This flag guards against duplicate threads on repeated start commands and is the stop signal
     * for both loops.
     */
    private volatile boolean running;
    private Thread worker;
    private Thread heartbeatWorker;
    static void channel(Context context){
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,"Связь с телефоном",NotificationManager.IMPORTANCE_LOW));
    }
    @Override public void onCreate(){super.onCreate();channel(this);}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // If the user has disabled autostart, the service stops at once and asks not to be
        // recreated.
        if(!getSharedPreferences("remote",MODE_PRIVATE).getBoolean("enabled",false)){stopSelf();return START_NOT_STICKY;}
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,HomeActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("Deepal Remote").setContentText("Агент принимает команды через интернет").setContentIntent(open).setOngoing(true).build();
        // The service enters the foreground before any threads start, and this happens on every
        // start command, even when the threads already run.
        startForeground(11,notification);
        if(!running){
            running=true;
            worker=new Thread(this::loop,"DeepalInternetAgent");
            worker.start();
            // Sends telemetry to the server every 5 seconds while the agent runs.
            heartbeatWorker=new Thread(()->{while(running){try{Config config=Config.load(this);if(config!=null)config.request("/v1/agent/heartbeat",telemetry());}catch(Exception ignored){}try{Thread.sleep(5000);}catch(InterruptedException e){break;}}},"DeepalTelemetry");
            heartbeatWorker.start();
        }
        // Asks the system to recreate the service after it is killed, which passes through the
        // enabled check again.
        return START_STICKY;
    }
    /**
     * Records a status text with a timestamp that other screens can read from the "remote"
     * preferences.
     */
    private void state(String value){getSharedPreferences("remote",MODE_PRIVATE).edit().putString("state",value).putLong("stateAt",System.currentTimeMillis()).apply();}
    /**
     * The attempt counter drives exponential backoff and is reset only after a poll succeeds.
     */
    private void loop(){int attempt=0;
        while(running){
            try{
                Config config=Config.load(this);
                if(config==null)throw new Exception("Сначала импортируйте привязку");
                // The preferences file is named by config.scope(), so the pending report and seen
                // IDs are kept separately for each binding.
                SharedPreferences prefs=getSharedPreferences(config.scope(),MODE_PRIVATE);
                String pendingText=prefs.getString("pending",null);
                // Delivers the previous result before polling again. An HTTP 404 is accepted as
                // server-side loss, while any other IOException leaves "pending" stored so it is
                // retried after backoff. The commit is synchronous, so a failed removal aborts
                // this pass instead of silently resending later.
                if(pendingText!=null){try{config.request("/v1/agent/report",new JSONObject(pendingText));}catch(IOException e){if(!e.getMessage().startsWith("HTTP 404"))throw e;state("Сервер перезапущен: предыдущий результат утрачен на сервере");}if(!prefs.edit().remove("pending").commit())throw new Exception("Не удалось сохранить квитанцию");}
                // Waiting is shown only on a pass with nothing to deliver, so the last result or
                // loss stays shown while the poll is held.
                else state("Ожидание команд · "+new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date()));
                JSONObject response=config.request("/v1/agent/poll",null);attempt=0;
                // If the service stopped during the poll, the loop exits before any command is
                // marked seen or executed.
                if(!running)break;
                JSONObject command=response.optJSONObject("command");
                if(command==null)continue;
                String id=command.getString("id");
                // The set is copied because the stored set must not be modified in place before
                // being written back.
                Set<String> seen=new HashSet<>(prefs.getStringSet("seen",Collections.emptySet()));
                JSONObject result;
                // An expired command is rejected without entering the seen set, and a repeated ID
                // is reported as refused rather than run twice.
                if(command.getLong("expiresAt")<System.currentTimeMillis())result=new JSONObject().put("ok",false).put("message","Команда просрочена; проверьте часы устройств");
                else if(seen.contains(id))result=new JSONObject().put("ok",false).put("message","Команда уже получена; повторное исполнение запрещено, прежний результат неизвестен");
                else{
                    // At 2000 stored IDs the whole set is cleared, so older duplicates are no
                    // longer detected after that point.
                    if(seen.size()>=2000)seen.clear();
                    seen.add(id);
                    // The ID is persisted before execution, so a crash mid-command leads to a
                    // refusal on redelivery rather than a second run.
                    if(!prefs.edit().putStringSet("seen",seen).commit())throw new Exception("Нельзя сохранить ID команды");
                    // A command failure becomes an error result, falling back to the exception
                    // class name when the message is null, and it is still reported.
                    try{result=execute(command);}catch(Exception e){result=new JSONObject().put("ok",false).put("message",e.getMessage()==null?e.getClass().getSimpleName():e.getMessage());}
                }
                JSONObject report=new JSONObject().put("id",id).put("result",result);
                // The result is saved as "pending" and is sent at the top of the next iteration.
                if(!prefs.edit().putString("pending",report.toString()).commit())throw new Exception("Не удалось сохранить результат; команда повторяться не будет");
                state(result.optString("message",result.optBoolean("ok")?"Команда обработана":"Ошибка команды"));
            }catch(Exception e){
                if(!running)break;
                state("Связь не установлена: "+(e.getMessage()==null?e.getClass().getSimpleName():e.getMessage()));
                // The delay is min(30000, 1000·2^attempt) ms: 2 s, 4 s, 8 s, 16 s, then 32 s
                // capped to 30 s. An interrupt only cuts the sleep short, and the while condition
                // then sees running.
                attempt=Math.min(attempt+1,5);
                try{Thread.sleep(Math.min(30000L,1000L*(1<<attempt)));}catch(InterruptedException interrupted){}
            }
        }
    }
    private JSONObject execute(JSONObject command)throws Exception{
        String action=command.getString("action"),packageName;
        JSONObject args=command.optJSONObject("args");if(args==null)args=new JSONObject();
        // Package, media, brightness and settings actions are handed off before the audio service
        // is fetched for the built-in actions.
        if("install".equals(action)||"uninstall".equals(action))return PackageActions.execute(this,command);
        if("media".equals(action)||"brightness".equals(action)||"settings".equals(action))return AndroidControls.execute(this,action,args);
        AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if("status".equals(action))return new JSONObject().put("ok",true).put("model",Build.MODEL).put("android",Build.VERSION.RELEASE).put("uptimeMs",SystemClock.elapsedRealtime()).put("canLaunch",Settings.canDrawOverlays(this)).put("volume",audio.getStreamVolume(AudioManager.STREAM_MUSIC)).put("volumeMax",audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).put("vehicleFunctions","not_connected");
        // Packages with several launcher activities appear once, and the list stops at 200
        // entries; the response reports that limit.
        if("apps".equals(action)){JSONArray apps=new JSONArray();HashSet<String> seen=new HashSet<>();Intent launcher=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);List<ResolveInfo> activities=getPackageManager().queryIntentActivities(launcher,0);for(ResolveInfo activity:activities){String pkg=activity.activityInfo.packageName;if(!seen.add(pkg))continue;apps.put(new JSONObject().put("package",pkg).put("label",activity.loadLabel(getPackageManager()).toString()).put("canUninstall",PackageActions.canRemove(this,pkg)));if(apps.length()>=200)break;}return new JSONObject().put("ok",true).put("apps",apps).put("limit",200);}
        if("launch".equals(action)){
            // A package name must have at least two dot-separated segments, each starting with a
            // letter.
            packageName=args.getString("package");if(!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))throw new Exception("Неверный пакет");
            // Without the overlay permission, a launch from the background is refused before any
            // lookup is made.
            if(!Settings.canDrawOverlays(this))throw new Exception("На мультимедиа разрешите агенту «Поверх других приложений» для фонового запуска");
            Intent launch=getPackageManager().getLaunchIntentForPackage(packageName);if(launch==null)throw new Exception("У приложения нет доступного экрана запуска");
            // NEW_TASK is required because the start comes from a service context, not an
            // activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(launch);
            // Success here only means the intent was sent, so screenConfirmed is always false.
            return new JSONObject().put("ok",true).put("message","Android получил запрос запуска "+packageName+". Появление экрана не подтверждено").put("screenConfirmed",false);
        }
        if("volume".equals(action)){
            int percent=args.getInt("percent");if(percent<0||percent>100)throw new Exception("Громкость должна быть 0–100");
            // Percent is scaled to the stream's range; for example, with max 15 and 50 %,
            // round(7.5) gives 8.
            int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),wanted=Math.round(max*percent/100f);audio.setStreamVolume(AudioManager.STREAM_MUSIC,wanted,0);int actual=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // ok is true only if reading the volume back returns exactly the requested level.
            return new JSONObject().put("ok",actual==wanted).put("volume",actual).put("volumeMax",max).put("message","Уровень Android: "+actual+" / "+max+". Звук штатного усилителя проверяется отдельно");
        }
        // Any action not matched above returns this failure instead of throwing.
        return new JSONObject().put("ok",false).put("message","Эта функция ещё не подключена");
    }
    /**
     * Clearing running before interrupting lets both loops exit: the poll loop rechecks the flag,
     * and the heartbeat breaks on interrupt.
     */
    @Override public void onDestroy(){running=false;if(worker!=null)worker.interrupt();if(heartbeatWorker!=null)heartbeatWorker.interrupt();state("Агент остановлен");super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
    /**
     * Stored package operations are included as a JSON array, empty when none are saved, and
     * AndroidControls.enrich adds further fields before the heartbeat sends the object.
     */
    private JSONObject telemetry() throws Exception {AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);JSONObject status=new JSONObject().put("model",Build.MODEL).put("android",Build.VERSION.RELEASE).put("agentVersion","0.3.3").put("uptimeMs",SystemClock.elapsedRealtime()).put("volume",audio.getStreamVolume(AudioManager.STREAM_MUSIC)).put("volumeMax",audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).put("canLaunch",Settings.canDrawOverlays(this)).put("canInstall",getPackageManager().canRequestPackageInstalls()).put("operations",new JSONArray(getSharedPreferences("package-operations",MODE_PRIVATE).getString("items","[]")));return AndroidControls.enrich(this,status);}
}
