/*
 * Stand-in for the game's update server, which can't be had here. It serves one folder on 127.0.0.1:
 *   POST /version  -> {"version": <"version" of the folder's project.manifest>, "appVersion": <build>, "url": <base>}
 *   GET  /<path>   -> that file of the folder, or 404
 * Run: java stubs/UpdateServer.java <folder> <port> <newest app build>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(final File folder, int port, final int appVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                exchange.getRequestBody().readAllBytes();
                String path = exchange.getRequestURI().getPath();
                if (exchange.getRequestMethod().equals("POST") && path.equals("/version")) {
                    Matcher m = VERSION.matcher(read(new File(folder, "project.manifest")));
                    String version = m.find() ? m.group(1) : "";
                    send(exchange, 200, ("{\"version\":\"" + version + "\",\"appVersion\":" + appVersion
                            + ",\"url\":\"" + base + "\"}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File file = new File(folder, path).getCanonicalFile();
                if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println("update server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
