/*
 * Stand-in for the command server, which is not part of this project: a plain JDK HTTP server on
 * 127.0.0.1 that speaks the agent's protocol. Run: java stubs/CommandServer.java [port] (8080
 * unless given). It prints the binding line, then queues the commands typed on standard input,
 * one JSON object a line, each with an "id" and "expiresAt" (now + 60 s) unless the line gives
 * them, and prints each report and heartbeat.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandServer {
    static final String token=UUID.randomUUID().toString();
    static final BlockingQueue<String> queue=new LinkedBlockingQueue<>();
    /** IDs handed out by a poll and not yet reported. */
    static final Set<String> awaited=ConcurrentHashMap.newKeySet();

    public static void main(String[] args)throws Exception{
        int port=args.length>0?Integer.parseInt(args[0]):8080,next=0;
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/",CommandServer::handle);
        server.start();
        System.out.println("{\"server\":\"http://127.0.0.1:"+port+"\",\"token\":\""+token+"\"}");
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
        for(String line;(line=in.readLine())!=null;){
            line=line.trim();if(line.isEmpty())continue;
            if(!line.startsWith("{")||!line.endsWith("}")){System.out.println("error: one JSON object a line");continue;}
            String body=line.substring(1,line.length()-1).trim();
            if(value(line,"id")==null)body="\"id\":\"c"+(++next)+"\""+(body.isEmpty()?"":",")+body;
            if(value(line,"expiresAt")==null)body+=",\"expiresAt\":"+(System.currentTimeMillis()+60000);
            String command="{"+body+"}";
            queue.add(command);System.out.println("queued "+command);
        }
    }

    static void handle(HttpExchange exchange)throws IOException{
        try(exchange){
            String body=new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8),path=exchange.getRequestURI().getPath(),answer="{}";
            if(!"POST".equals(exchange.getRequestMethod())||!("Bearer "+token).equals(exchange.getRequestHeaders().getFirst("Authorization"))){exchange.sendResponseHeaders(401,-1);return;}
            switch(path){
                case "/v1/agent/poll":
                    // Held until a command is queued or 20 s pass.
                    String command=queue.poll(20,TimeUnit.SECONDS);
                    if(command!=null){awaited.add(value(command,"id"));answer="{\"command\":"+command+"}";}
                    break;
                case "/v1/agent/report":
                    if(!awaited.remove(String.valueOf(value(body,"id")))){exchange.sendResponseHeaders(404,-1);return;}
                    System.out.println("report "+body);
                    break;
                case "/v1/agent/heartbeat":System.out.println("heartbeat "+body);break;
                default:exchange.sendResponseHeaders(404,-1);return;
            }
            byte[] bytes=answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type","application/json; charset=utf-8");
            exchange.sendResponseHeaders(200,bytes.length);
            try(OutputStream out=exchange.getResponseBody()){out.write(bytes);}
        }catch(InterruptedException e){Thread.currentThread().interrupt();}
    }

    /** The value of a top-level key of a JSON object as text (a string without its quotes), or null. */
    static String value(String json,String key){
        Matcher token=Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(\\s*:\\s*)?|[{\\[]|[}\\]]").matcher(json);
        for(int depth=0;token.find();){
            if("{[".contains(token.group()))depth++;else if("}]".contains(token.group()))depth--;
            else if(depth==1&&token.group(2)!=null&&token.group(1).equals(key)){
                Matcher value=Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+").matcher(json).region(token.end(),json.length());
                return value.lookingAt()?(value.group(1)!=null?value.group(1):value.group()):null;
            }
        }
        return null;
    }
}
