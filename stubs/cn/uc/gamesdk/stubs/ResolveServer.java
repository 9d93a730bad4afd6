package cn.uc.gamesdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the resolve server, which can't be had here: an HTTP server on 127.0.0.1, on a free
 * port, that answers a posted request "code|entry|entry|…|" (each entry a domain or
 * "domain_badIp") with "domain_ip|domain_ip|…". For each entry it gives one IP of that domain, from
 * the table handed in, that this answer has not given yet and that is not the entry's bad IP. An
 * unknown domain gets nothing. The table may be changed while the server runs.
 */
public class ResolveServer {

    private final HttpServer server;

    private final Map<String, List<String>> table;

    private final AtomicInteger requestCount = new AtomicInteger();

    public ResolveServer(Map<String, List<String>> table) throws IOException {
        this.table = table;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestCount.incrementAndGet();
                byte[] body = answer(read(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** @return "127.0.0.1:port", as DomainConfig.serverHosts takes it */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String request) {
        String[] entries = request.split("\\|");
        Set<String> given = new HashSet<String>();
        StringBuilder answer = new StringBuilder();
        // entries[0] is the request code
        for (int i = 1; i < entries.length; i++) {
            String[] entry = entries[i].split("_", 2);
            List<String> ips = table.get(entry[0]);
            if (ips == null) {
                continue;
            }
            for (String ip : ips) {
                String pair = entry[0] + "_" + ip;
                if (!given.contains(pair) && !(entry.length == 2 && ip.equals(entry[1]))) {
                    given.add(pair);
                    answer.append(answer.length() == 0 ? "" : "|").append(pair);
                    break;
                }
            }
        }
        return answer.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

}
