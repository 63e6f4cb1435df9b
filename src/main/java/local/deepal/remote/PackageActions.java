/*
 * Runs the "install" and "uninstall" commands through PackageInstaller. Each operation is kept
 * in the "items" JSON array of the "package-operations" preferences, which the telemetry sends,
 * and Result updates its status when the installer reports.
 */
package local.deepal.remote;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PackageActions {
    static JSONObject execute(Context c,JSONObject command)throws Exception{
        String id=command.getString("id"),action=command.getString("action");
        JSONObject args=command.optJSONObject("args");if(args==null)args=new JSONObject();
        PackageInstaller installer=c.getPackageManager().getPackageInstaller();
        if("install".equals(action)){
            String url=args.optString("url");if(url.isEmpty())throw new Exception("Не указан адрес APK");
            if(!c.getPackageManager().canRequestPackageInstalls())throw new Exception("На машине разрешите агенту установку неизвестных приложений");
            int session=installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            // The APK is streamed into the session; any failure abandons the session.
            try(PackageInstaller.Session s=installer.openSession(session)){
                URLConnection http=new URL(url).openConnection();http.setConnectTimeout(15000);http.setReadTimeout(60000);
                try(InputStream in=http.getInputStream();OutputStream out=s.openWrite("base.apk",0,http.getContentLengthLong())){byte[] buffer=new byte[65536];for(int n;(n=in.read(buffer))>0;)out.write(buffer,0,n);s.fsync(out);}
                // The operation is recorded before commit, so the installer's report finds it.
                record(c,id,new JSONObject().put("action",action).put("url",url).put("status","Передано установщику"));
                s.commit(receiver(c,id));
            }catch(Exception e){installer.abandonSession(session);throw e;}
            // Android may still ask the user or fail, so installConfirmed is always false.
            return new JSONObject().put("ok",true).put("message","Android получил пакет. Установка не подтверждена").put("installConfirmed",false);
        }
        String pkg=args.getString("package");
        if(!canRemove(c,pkg))throw new Exception("Приложение "+pkg+" удалить нельзя");
        record(c,id,new JSONObject().put("action",action).put("package",pkg).put("status","Передано установщику"));
        installer.uninstall(pkg,receiver(c,id));
        return new JSONObject().put("ok",true).put("message","Android получил запрос удаления "+pkg+". Удаление не подтверждено").put("uninstallConfirmed",false);
    }
    /** An installed app that is neither a system app nor the agent itself. */
    static boolean canRemove(Context c,String pkg){
        if(pkg.equals(c.getPackageName()))return false;
        try{return (c.getPackageManager().getApplicationInfo(pkg,0).flags&ApplicationInfo.FLAG_SYSTEM)==0;}catch(PackageManager.NameNotFoundException e){return false;}
    }
    /** The installer reports to Result with the command's ID; the intent is mutable so it can add its extras. */
    private static IntentSender receiver(Context c,String id){return PendingIntent.getBroadcast(c,id.hashCode(),new Intent(c,Result.class).putExtra("id",id),PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();}
    /**
     * Merges fields into the item of this command ID, adding it when missing, and stamps the time;
     * only the newest 20 items are kept.
     */
    static synchronized void record(Context c,String id,JSONObject fields)throws JSONException{
        SharedPreferences p=c.getSharedPreferences("package-operations",Context.MODE_PRIVATE);
        JSONArray items=new JSONArray(p.getString("items","[]"));JSONObject item=null;
        for(int i=0;i<items.length();i++)if(id.equals(items.getJSONObject(i).optString("id")))item=items.getJSONObject(i);
        if(item==null){items.put(item=new JSONObject().put("id",id));while(items.length()>20)items.remove(0);}
        for(Iterator<String> keys=fields.keys();keys.hasNext();){String key=keys.next();item.put(key,fields.get(key));}
        item.put("at",System.currentTimeMillis());
        p.edit().putString("items",items.toString()).commit();
    }
    /** Receives the installer's status for one operation. */
    public static final class Result extends BroadcastReceiver {
        @Override public void onReceive(Context c,Intent intent){
            // A report without a status counts as success.
            int code=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_SUCCESS);String status;
            if(code==PackageInstaller.STATUS_PENDING_USER_ACTION){
                // Android asks the user to confirm; its screen is opened from the background.
                Intent confirm=intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if(confirm!=null)c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                status="Ждёт подтверждения на экране машины";
            }else status=code==PackageInstaller.STATUS_SUCCESS?"Выполнено":"Ошибка: "+intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            try{record(c,intent.getStringExtra("id"),new JSONObject().put("status",status));}catch(JSONException ignored){}
        }
    }
}
