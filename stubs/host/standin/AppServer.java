/*
 * STAND-IN for the app server (YYS .../mobile/action.do), HTTP on 127.0.0.1. Command 109 compares
 * the app's versionCode with the latest version the server was started with; 106 and 107 keep the
 * share-map flag per device; anything else gets a returnCode below 200. The dealer password list is
 * a licence check and stays in force: this server always refuses it (404), as every other path.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

    private static final String ACTION = "/YYS/mobile/action.do";

    private final HttpServer server;
    private final int latestVersionCode;
    private final String updateLog;
    private final String downloadUrl;
    private final Map<String, Boolean> shareMap = new ConcurrentHashMap<>();

    public AppServer(int latestVersionCode, String updateLog, String downloadUrl) throws IOException {
        this.latestVersionCode = latestVersionCode;
        this.updateLog = updateLog;
        this.downloadUrl = downloadUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The action address, for AppConfig.KEY_SERVER_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ACTION;
    }

    public Boolean shareMap(String device) {
        return shareMap.get(device);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!ACTION.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
            return;
        }
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int command = request.getIntValue("commandId");
        JSONObject object = JSON.parseObject(request.getString("object"));
        JSONObject reply = new JSONObject();
        reply.put("cmd", command);
        reply.put("returnCode", 200);
        if (command == 109) {
            JSONObject version = new JSONObject();
            boolean newer = latestVersionCode > object.getIntValue("versionCode");
            version.put("updateLog", newer ? updateLog : "");
            version.put("downloadurl", newer ? downloadUrl : "");
            reply.put("data", version.toJSONString());
        } else if (command == 106 || command == 107) {
            shareMap.put(object.getString("drvice"), command == 106);
            reply.put("data", "");
        } else {
            reply.put("returnCode", 100);
        }
        JSONObject envelope = new JSONObject();
        envelope.put("response", reply);
        send(exchange, 200, envelope.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
