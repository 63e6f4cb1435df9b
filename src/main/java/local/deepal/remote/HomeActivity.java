/*
 * The agent's screen: imports the server binding, starts and stops AgentService through the
 * "enabled" flag of the "remote" preferences, and shows the agent's state with the debug-access
 * report, refreshed every second while the screen is in front.
 */
package local.deepal.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HomeActivity extends Activity {
    private EditText binding;
    private TextView imported,status;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final Runnable refresh=new Runnable(){@Override public void run(){show();handler.postDelayed(this,1000);}};
    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(32,32,32,32);
        binding=new EditText(this);binding.setHint("Строка привязки с сервера");root.addView(binding);
        imported=new TextView(this);
        root.addView(button("Импортировать привязку",v->{try{Config.importBinding(this,binding.getText().toString());imported.setText("Привязка сохранена");}catch(Exception e){imported.setText(e.getMessage());}}));
        root.addView(imported);
        root.addView(button("Запустить",v->{enable(true);startForegroundService(new Intent(this,AgentService.class));}));
        root.addView(button("Остановить",v->{enable(false);stopService(new Intent(this,AgentService.class));}));
        status=new TextView(this);root.addView(status);
        ScrollView scroll=new ScrollView(this);scroll.addView(root);setContentView(scroll);
    }
    private Button button(String text,View.OnClickListener action){Button b=new Button(this);b.setText(text);b.setOnClickListener(v->{action.onClick(v);show();});return b;}
    private void enable(boolean on){getSharedPreferences("remote",MODE_PRIVATE).edit().putBoolean("enabled",on).commit();}
    private void show(){
        SharedPreferences p=getSharedPreferences("remote",MODE_PRIVATE);long at=p.getLong("stateAt",0);
        status.setText(p.getString("state","Агент ещё не запускался")+(at==0?"":" · "+new SimpleDateFormat("dd.MM HH:mm:ss",Locale.ROOT).format(new Date(at)))+"\n\n"+AdbSetup.status(this));
    }
    @Override protected void onResume(){super.onResume();refresh.run();}
    @Override protected void onPause(){handler.removeCallbacks(refresh);super.onPause();}
}
