/*
 * The start: Robolectric plays the head unit and its user, as the README tells; run with
 * mvn -q test -Dtest=HeadUnit -Dbinding='<the line that the server printed>' [-Dseconds=300].
 */
package local.deepal.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HeadUnit {
    /** Launcher apps besides the agent; the last is a system app. */
    static final String[] APPS={"com.example.navigator","com.example.music","com.android.car.radio"};
    static void prepare(){
        Application app=RuntimeEnvironment.getApplication();ShadowPackageManager pm=shadowOf(app.getPackageManager());
        for(String pkg:APPS){
            PackageInfo info=new PackageInfo();info.packageName=pkg;info.applicationInfo=new ApplicationInfo();info.applicationInfo.packageName=pkg;
            if(pkg.startsWith("com.android."))info.applicationInfo.flags=ApplicationInfo.FLAG_SYSTEM;
            pm.installPackage(info);launcher(new ComponentName(pkg,pkg+".Main"));
        }
        ShadowSettings.setCanDrawOverlays(true);pm.setCanRequestPackageInstalls(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,app.getApplicationInfo().uid,app.getPackageName(),AppOpsManager.MODE_ALLOWED);
    }
    /** Adds an activity that the launcher shows. */
    static void launcher(ComponentName activity){
        ShadowPackageManager pm=shadowOf(RuntimeEnvironment.getApplication().getPackageManager());pm.addActivityIfNotPresent(activity);
        IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);launcher.addCategory(Intent.CATEGORY_LAUNCHER);pm.addIntentFilterForActivity(activity,launcher);
    }
    static Activity open(){Application app=RuntimeEnvironment.getApplication();return Robolectric.buildActivity(HomeActivity.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();}
    /** Every text on the screen, buttons and fields included, in order. */
    static List<TextView> texts(View view,List<TextView> all){if(view instanceof TextView)all.add((TextView)view);else if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)texts(((ViewGroup)view).getChildAt(i),all);return all;}
    /** The first view of exactly this class whose text contains the given text. */
    static <T extends TextView> T find(Activity screen,Class<T> type,String text){for(TextView view:texts(screen.getWindow().getDecorView(),new ArrayList<>()))if(view.getClass()==type&&view.getText().toString().contains(text))return type.cast(view);return null;}
    static void tap(Activity screen,String button){find(screen,Button.class,button).performClick();}

    /** Plays Android too: Robolectric's installer completes the installs, this the uninstalls. */
    @Test public void run()throws Exception{
        prepare();Application app=RuntimeEnvironment.getApplication();Activity screen=open();
        find(screen,EditText.class,"").setText(System.getProperty("binding",""));tap(screen,"Импортировать привязку");tap(screen,"Запустить");
        for(TextView view:texts(screen.getWindow().getDecorView(),new ArrayList<>()))System.out.println(view.getText());
        ServiceController<AgentService> agent=null;String shown="";int start=0;
        for(long end=System.currentTimeMillis()+1000L*Integer.getInteger("seconds",300);System.currentTimeMillis()<end;Thread.sleep(200)){
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;)agent=(agent==null?Robolectric.buildService(AgentService.class,i).create():agent).startCommand(0,++start);
            if(shadowOf(app).getNextStoppedService()!=null&&agent!=null){agent.destroy();agent=null;}
            for(Intent i;(i=shadowOf(app).getNextStartedActivity())!=null;)System.out.println("activity: "+i);
            for(String pkg:APPS){
                IntentSender done=shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(pkg);
                if(done==null||!PackageActions.canRemove(app,pkg))continue;
                shadowOf(app.getPackageManager()).deletePackage(pkg);System.out.println("removed: "+pkg);
                done.sendIntent(app,0,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_SUCCESS),null,null);
            }
            String state=find(screen,TextView.class,"Wi-Fi ADB").getText().toString().split("\n")[0];
            if(!state.equals(shown))System.out.println("state: "+(shown=state));
        }
        if(agent!=null)agent.destroy();
    }
}
