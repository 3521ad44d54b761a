// Stand-in for Acelera's servers (REST, chat, payment page), written for this project from the app's calls.
package cl.melnevex.acelera.server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's servers: starts the REST + payment-page stand-in (Api) and the chat
 * stand-in (Chat) on 127.0.0.1. Arguments: [HTTPPORT [CHATPORT]], by default 8080 and 8081.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String host = "127.0.0.1";
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        Store.load();

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", new Api());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        new Chat().start(host, chatPort);

        System.out.println("Acelera stand-in: REST http://" + host + ":" + httpPort + "/  chat http://" + host + ":" + chatPort);
    }
}
