/*
 * STAND-IN for the app server (YYS .../mobile/action.do), HTTP on 127.0.0.1. Command 109 compares
 * the app's versionCode with the latest version the server was started with; 106 and 107 keep the
 * share-map flag per device; anything else gets a returnCode below 200. Beside the action address it
 * serves dealer.xls, the dealers' sign-in: a workbook whose first sheet holds the passwords the server
 * was started with, one per row; started with none, it refuses the file (404), as every other path.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class AppServer {

    private static final String ACTION = "/YYS/mobile/action.do";
    private static final String DEALER_LIST = "/YYS/mobile/dealer.xls";

    private final HttpServer server;
    private final int latestVersionCode;
    private final String updateLog;
    private final String downloadUrl;
    private final String[] dealerPasswords;
    private final Map<String, Boolean> shareMap = new ConcurrentHashMap<>();

    public AppServer(int latestVersionCode, String updateLog, String downloadUrl, String... dealerPasswords)
            throws IOException {
        this.latestVersionCode = latestVersionCode;
        this.updateLog = updateLog;
        this.downloadUrl = downloadUrl;
        this.dealerPasswords = dealerPasswords;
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
        if (DEALER_LIST.equals(exchange.getRequestURI().getPath()) && dealerPasswords.length > 0) {
            sendDealerList(exchange);
            return;
        }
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

    private void sendDealerList(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("dealer", 0);
        try {
            for (int row = 0; row < dealerPasswords.length; row++) {
                sheet.addCell(new Label(0, row, dealerPasswords[row]));
            }
            workbook.write();
            workbook.close();
        } catch (WriteException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.ms-excel");
        exchange.sendResponseHeaders(200, xls.size());
        try (OutputStream out = exchange.getResponseBody()) {
            xls.writeTo(out);
        }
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
