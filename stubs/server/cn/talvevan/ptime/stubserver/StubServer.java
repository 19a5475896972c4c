/*
 * Stand-in for the app's backend, which can't be had: a small server on the JDK's own HTTP and HTTPS server
 * that answers the endpoints the app calls, computed from its state in memory (Store), seeded from
 * stubs/server/seed/*.json. It binds 127.0.0.1 on ports 80, 88, 92 (http) and 443 (https, with the keystore the
 * build makes in target/); stubs/hosts points every host the app names at this machine. Routes match by method
 * and path, and by the Host header where the app sets one. Started once per JVM by the tests and the start
 * command (StubServer.start()), or on its own with main().
 */
package cn.talvevan.ptime.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One request as a route sees it. */
    public static class Request {
        public String method;
        public String path;
        public String host;
        public Map<String, String> headers = new HashMap<String, String>();
        public Map<String, String> params = new HashMap<String, String>();
        /** Files of a multipart body, by field name. */
        public Map<String, byte[]> files = new HashMap<String, byte[]>();
        /** The path's groups, as the route's pattern caught them. */
        public List<String> groups = new ArrayList<String>();
        /** The signed-in user the ptimeauth token names, or null. */
        public JSONObject user;

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name) {
            String value = params.get(name);
            return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
        }

        public int group(int i) {
            return Integer.parseInt(groups.get(i - 1));
        }
    }

    /** What a route answers: a status and a body. */
    public static class Response {
        public int status;
        public String type;
        public byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        String method;
        String host;
        Pattern path;
        boolean auth;
        Handler handler;
    }

    public static final int[] HTTP_PORTS = {80, 88, 92};
    public static final int HTTPS_PORT = 443;

    private static final List<Route> routes = new ArrayList<Route>();
    private static boolean started = false;

    /** Starts the server once per JVM, with the state seeded afresh. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Store.load();
        Accounts.register();
        Apps.register();
        Schools.register();
        Informs.register();
        Teams.register();
        Schedules.register();
        Comments.register();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int port : HTTP_PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 0);
            serve(server);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        serve(https);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1, ports 80, 88, 92 and 443");
    }

    /** A route that needs a signed-in user (ptimeauth); a missing or unknown token gets 401. */
    public static void route(String method, String path, Handler handler) {
        add(method, null, path, true, handler);
    }

    /** A route that anyone may call. */
    public static void open(String method, String path, Handler handler) {
        add(method, null, path, false, handler);
    }

    /** A route reached only with the given Host header (the app sets it on some calls). */
    public static void hosted(String method, String host, String path, Handler handler) {
        add(method, host, path, true, handler);
    }

    private static void add(String method, String host, String path, boolean auth, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.host = host;
        route.path = Pattern.compile(path);
        route.auth = auth;
        route.handler = handler;
        routes.add(route);
    }

    /** The app's usual reply: {error:false, message:"", result}. */
    public static JSONObject ok(Object result) {
        return reply(false, "", result);
    }

    /** The app's usual refusal: {error:true, message}. */
    public static JSONObject fail(String message) {
        return reply(true, message, null);
    }

    private static JSONObject reply(boolean error, String message, Object result) {
        try {
            return new JSONObject().put("error", error).put("message", message).put("result", result == null ? JSONObject.NULL : result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Exchanges being answered, and when the last one ended. */
    private static final AtomicInteger answering = new AtomicInteger();
    private static volatile long lastAnswered;

    /** Waits, at most five seconds, until no exchange has been open for the given time. */
    public static void awaitQuiet(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end
                && (answering.get() > 0 || System.currentTimeMillis() - lastAnswered < millis)) {
            Thread.sleep(10);
        }
    }

    private static void exchange(HttpExchange exchange) {
        answering.incrementAndGet();
        try {
            Request request = read(exchange);
            Response response = dispatch(request);
            exchange.getResponseHeaders().set("Content-Type", response.type);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(response.body);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
            lastAnswered = System.currentTimeMillis();
            answering.decrementAndGet();
        }
    }

    static Response dispatch(Request request) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(request.path);
            if (!matcher.matches() || (route.host != null && !route.host.equals(request.host))) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            for (int i = 1; i <= matcher.groupCount(); i++) {
                request.groups.add(matcher.group(i));
            }
            synchronized (Store.class) {
                request.user = Store.userByToken(request.headers.get("ptimeauth"));
                if (route.auth && request.user == null) {
                    return json(401, fail("unauthorized"));
                }
                try {
                    Object result = route.handler.handle(request);
                    if (result instanceof Response) {
                        return (Response) result;
                    }
                    return json(200, result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return json(500, "{\"error\":true,\"message\":\"" + e + "\"}");
                }
            }
        }
        return json(pathKnown ? 405 : 404, "{\"error\":true,\"message\":\"not found\"}");
    }

    public static Response json(int status, Object body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String host = request.headers.get("host");
        request.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = request.headers.get("content-type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> params) throws Exception {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                request.files.put(name.group(1), bytes);
            } else {
                request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "ptimestub");
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stub-server.jks");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(new File(path));
        keyStore.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** A JSON array of the given objects, for answers built from the store. */
    public static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }
}
