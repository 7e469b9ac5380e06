// Stand-in for Xiaomi's push server: the SDK reaches it through the http proxy settings; it records each request and answers ok.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.xmpush.server.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;

public class XmPushServer {

    private static final Logger SDK_HOST_LOGGER = Logger.getLogger("com.xiaomi.xmpush.server.HttpBase");

    private final HttpServer server;

    private final List<Request> requests = new CopyOnWriteArrayList<>();

    @Data
    public static class Request {

        private final String host;

        private final String path;

        private final Map<String, String> params;
    }

    private XmPushServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
    }

    public static XmPushServer start() throws IOException {
        SDK_HOST_LOGGER.setLevel(Level.OFF);
        XmPushServer pushServer = new XmPushServer();
        pushServer.server.start();
        System.setProperty("http.proxyHost", pushServer.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(pushServer.server.getAddress().getPort()));
        Constants.useHttp();
        return pushServer;
    }

    public List<Request> requests() {
        return this.requests;
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
        while (body.hasNext()) {
            String[] pair = body.next().split("=", 2);
            params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        Request request = new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getPath(), params);
        this.requests.add(request);
        System.out.println("[xmpush-server] received " + request);

        // Each request gets this fixed success answer with a fresh random id, whatever the secret
        // or parameters; the real Xiaomi service checks the app secret and answers with an error
        // code when it is wrong.
        byte[] answer = ("{\"result\":\"ok\",\"code\":0,\"data\":{\"id\":\"" + UUID.randomUUID()
                + "\"},\"description\":\"success\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
