/*
 * The binding to the command server: its address and token, pasted on the screen as one line of
 * JSON and kept in the "binding" preferences. request makes the authorised JSON calls of the
 * agent; any status other than 2xx is thrown as an IOException whose message starts with
 * "HTTP <code>".
 */
package local.deepal.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Config {
    final String server,token;
    private Config(String server,String token){this.server=server;this.token=token;}
    /** The saved binding, or null when none is saved. */
    static Config load(Context c){SharedPreferences p=c.getSharedPreferences("binding",Context.MODE_PRIVATE);String server=p.getString("server",null),token=p.getString("token",null);return server==null||token==null?null:new Config(server,token);}
    /**
     * Checks the pasted line and saves it only when it is valid; otherwise throws an Exception with
     * the reason.
     */
    static Config importBinding(Context c,String text)throws Exception{
        text=text==null?"":text.trim();
        if(text.isEmpty())throw new Exception("Вставьте строку привязки с сервера");
        JSONObject binding;try{binding=new JSONObject(text);}catch(JSONException e){throw new Exception("Привязка должна быть одной строкой JSON с сервера");}
        String server=binding.optString("server").replaceAll("/+$",""),token=binding.optString("token");
        if(!server.matches("https?://[^/\\s]+(/\\S*)?"))throw new Exception("В привязке нет адреса сервера http(s)");
        if(token.isEmpty())throw new Exception("В привязке нет токена");
        if(!c.getSharedPreferences("binding",Context.MODE_PRIVATE).edit().putString("server",server).putString("token",token).commit())throw new Exception("Не удалось сохранить привязку");
        return new Config(server,token);
    }
    /** The preferences file for this binding's "pending" report and "seen" IDs. */
    String scope(){return "agent-"+UUID.nameUUIDFromBytes((server+"\n"+token).getBytes(StandardCharsets.UTF_8));}
    /**
     * POSTs body ({} when null) to server+path. The read timeout outlasts the server's 20-second
     * poll hold.
     */
    JSONObject request(String path,JSONObject body)throws IOException{
        HttpURLConnection http=(HttpURLConnection)new URL(server+path).openConnection();
        try{
            http.setConnectTimeout(10000);http.setReadTimeout(35000);http.setRequestMethod("POST");http.setDoOutput(true);
            http.setRequestProperty("Authorization","Bearer "+token);http.setRequestProperty("Content-Type","application/json; charset=utf-8");
            try(OutputStream out=http.getOutputStream()){out.write((body==null?"{}":body.toString()).getBytes(StandardCharsets.UTF_8));}
            int code=http.getResponseCode();if(code<200||code>299)throw new IOException("HTTP "+code);
            ByteArrayOutputStream text=new ByteArrayOutputStream();
            try(InputStream in=http.getInputStream()){byte[] buffer=new byte[8192];for(int n;(n=in.read(buffer))>0;)text.write(buffer,0,n);}
            String answer=text.toString("UTF-8").trim();
            return answer.isEmpty()?new JSONObject():new JSONObject(answer);
        }catch(JSONException e){throw new IOException("Сервер ответил не JSON");}finally{http.disconnect();}
    }
}
