/*
 * Stand-in for the local monitoring agent, which these machines lack: it listens on
 * 127.0.0.1:1988, accepts POST /v1/push, prints each received body as one line and answers
 * 200 "success". JDK only; start it with: java stubs/PushAgent.java
 */

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PushAgent {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 1988), 0);
        server.createContext("/v1/push", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            try (InputStream in = exchange.getRequestBody()) {
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "success".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("push agent stand-in listening on 127.0.0.1:1988");
    }
}
