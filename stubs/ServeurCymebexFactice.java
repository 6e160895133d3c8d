/*
 * Stand-in for the Cymebex server that Serveur.definir probes: on 127.0.0.1, at the port given on
 * the command line, a /connexion/ page naming Cymebex, and nothing else.
 * Start it with: java stubs/ServeurCymebexFactice.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServeurCymebexFactice {

    public static void main(String[] args) throws Exception {
        HttpServer serveur = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        serveur.createContext("/", echange -> {
            boolean connexion = echange.getRequestURI().getPath().equals("/connexion/");
            byte[] page = (connexion ? "<!doctype html><title>Connexion - Cymebex</title>"
                : "Introuvable").getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(connexion ? 200 : 404, page.length);
            echange.getResponseBody().write(page);
            echange.close();
        });
        serveur.start();
    }
}
