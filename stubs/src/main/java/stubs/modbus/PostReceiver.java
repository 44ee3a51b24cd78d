// Stand-in for the telemetry server the program posts to: prints each posted body, on the JDK's HttpServer.
package stubs.modbus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PostReceiver {
    // each post as "<path> <body>"
    public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    public final HttpServer server;

    public PostReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String post = ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes());
            System.out.println(post);
            posts.add(post);
            byte[] b = "OK".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    // PostReceiver <port>
    public static void main(String[] args) throws IOException {
        new PostReceiver(Integer.parseInt(args[0]));
        System.out.println("receiver on 127.0.0.1:" + args[0]);
    }
}
