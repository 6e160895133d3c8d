/*
 * Tests the Serveur plugin through the bridge against two local HTTP servers: the Cymebex stub,
 * which serves a /connexion/ page, and another whose page names a different application. lire,
 * definir, reinitialiser, infos and ouvrirExterne are called as the page would call them; definir
 * and reinitialiser store or clear the serveur preference and restart the activity, so assertUrl
 * waits for the new origin to load. normaliser and locale are called directly to check URL
 * cleaning and the local-network ranges. Both servers live for the whole class.
 */
package com.cymebex.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ServeurCymebexFactice;

@RunWith(RobolectricTestRunner.class)
public class ServeurPluginTest {

    private static final String DEFAUT = "https://app.serveur.example";
    private static String cymebex;
    private static String autre;

    /** The Cymebex server's stand-in, and another server whose page does not name Cymebex. */
    @BeforeClass
    public static void demarrerServeurs() throws Exception {
        // The stub takes its port as an argument, so a free one is found first; the other server
        // binds port 0 and its real port is read back after start.
        int port = portLibre();
        ServeurCymebexFactice.main(new String[] {String.valueOf(port)});
        cymebex = "http://127.0.0.1:" + port;
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            // A length of 0 asks for a chunked body of any size; closing the exchange ends it.
            echange.sendResponseHeaders(200, 0);
            echange.getResponseBody().write("<title>Autre application</title>".getBytes());
            echange.close();
        });
        serveur.start();
        autre = "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return, leaving the
     * port free to bind or, for the closed-server case, with nothing listening.
     */
    private static int portLibre() throws Exception {
        try (ServerSocket libre = new ServerSocket(0)) {
            return libre.getLocalPort();
        }
    }

    /**
     * Fails with the whole answer as message unless success is true; an answer without data gives
     * null.
     */
    private static JSONObject donnees(JSONObject reponse) throws Exception {
        assertTrue(reponse.toString(), reponse.getBoolean("success"));
        return reponse.optJSONObject("data");
    }

    /** Waits for the WebView to load this URL: the plugins restart the activity from their own thread. */
    private static void assertUrl(String attendue, ActivityController<MainActivity> activite) throws Exception {
        // At most 500 rounds of a 10 ms sleep plus a looper drain, about five seconds, before the
        // final assertion reports the last loaded URL.
        for (int essai = 0; essai < 500 && !attendue.equals(Appli.webView(activite).getLastLoadedUrl()); essai++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(attendue, Appli.webView(activite).getLastLoadedUrl());
    }

    @Test
    public void lireDonneLeServeurActuelEtLeDefaut() throws Exception {
        JSONObject lu = donnees(Appli.appeler(Appli.demarrer(null), "Serveur", "lire", "{}"));
        assertEquals(DEFAUT, lu.getString("actuel"));
        assertEquals(DEFAUT, lu.getString("defaut"));
        assertFalse(lu.getBoolean("personnalise"));

        Appli.memoriser(cymebex);
        lu = donnees(Appli.appeler(Appli.demarrer(null), "Serveur", "lire", "{}"));
        assertEquals(cymebex, lu.getString("actuel"));
        assertTrue(lu.getBoolean("personnalise"));
    }

    @Test
    public void definirVerifieMemoriseEtRedemarreSurLeNouveauServeur() throws Exception {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        String options = "{\"url\":\" " + cymebex.substring(7) + "/connexion/?a=1 \"}";
        assertEquals(cymebex, donnees(Appli.appeler(activite, "Serveur", "definir", options)).getString("actuel"));
        assertEquals(cymebex, Appli.preferences().getString("serveur", null));
        assertUrl(cymebex + "/", activite);

        // The bundled default, forced without a probe, is forgotten rather than stored.
        donnees(Appli.appeler(activite, "Serveur", "definir", "{\"url\":\"" + DEFAUT + "/\",\"forcer\":true}"));
        assertNull(Appli.preferences().getString("serveur", null));
        assertUrl(DEFAUT + "/", activite);
    }

    @Test
    public void definirRefuseUneAdresseOuUnServeurQuiNeRepondPas() throws Exception {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        int ferme = portLibre();
        // Each is refused: an empty address, plain http on a public host, a server whose page does
        // not name Cymebex, and a local port with nothing listening.
        for (String url : new String[] {"", "http://cymebex.example", autre, "http://127.0.0.1:" + ferme}) {
            JSONObject reponse = Appli.appeler(activite, "Serveur", "definir", new JSONObject().put("url", url).toString());
            assertFalse(url, reponse.getBoolean("success"));
        }
        assertNull(Appli.preferences().getString("serveur", null));
    }

    @Test
    public void reinitialiserOublieLeServeurEtRedemarreSurLeDefaut() throws Exception {
        Appli.memoriser(cymebex);
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        assertUrl(cymebex + "/", activite);
        assertEquals(DEFAUT, donnees(Appli.appeler(activite, "Serveur", "reinitialiser", "{}")).getString("actuel"));
        assertNull(Appli.preferences().getString("serveur", null));
        assertUrl(DEFAUT + "/", activite);
    }

    @Test
    public void infosDonneLaVersionEtLaPlateforme() throws Exception {
        JSONObject infos = donnees(Appli.appeler(Appli.demarrer(null), "Serveur", "infos", "{}"));
        assertEquals("1.0", infos.getString("versionName"));
        assertEquals(1, infos.getInt("versionCode"));
        assertEquals("android", infos.getString("plateforme"));
        assertEquals(DEFAUT, infos.getString("defaut"));
    }

    @Test
    public void ouvrirExterneOuvreUneAdresseWebDansUneAutreApplication() throws Exception {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        donnees(Appli.appeler(activite, "Serveur", "ouvrirExterne", "{\"url\":\"https://cymebex.example/aide\"}"));
        Intent intention = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intention.getAction());
        assertEquals("https://cymebex.example/aide", intention.getDataString());
        assertTrue((intention.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Only web addresses are opened: a mailto URL fails with this exact message.
        JSONObject reponse = Appli.appeler(activite, "Serveur", "ouvrirExterne", "{\"url\":\"mailto:aide@cymebex.example\"}");
        assertEquals("Adresse invalide.", reponse.getJSONObject("error").getString("message"));
    }

    @Test
    public void normaliserGardeLOrigineEtNAccepteHttpQueSurLeReseauLocal() {
        // No scheme gives http on a private address and https on a public name; spaces, path,
        // query, fragment and trailing slashes are dropped and the scheme lowercased, while a port
        // is kept; http on a public host, other schemes, no host and null give null.
        assertEquals("http://192.168.1.10:8000", ServeurPlugin.normaliser(" 192.168.1.10:8000/ "));
        assertEquals("https://cymebex.example", ServeurPlugin.normaliser("cymebex.example//"));
        assertEquals("https://cymebex.example:8443", ServeurPlugin.normaliser("HTTPS://cymebex.example:8443/a/b?c=d#e"));
        assertEquals("http://recette.local", ServeurPlugin.normaliser("recette.local"));
        assertNull(ServeurPlugin.normaliser("http://cymebex.example"));
        assertNull(ServeurPlugin.normaliser("ftp://192.168.1.10"));
        assertNull(ServeurPlugin.normaliser(" / "));
        assertNull(ServeurPlugin.normaliser(null));
    }

    @Test
    public void localeReconnaitLesPlagesDuReseauLocal() {
        // The accepted hosts probe the edges of each range, such as 172.16 to 172.31 and 100.64 to
        // 100.127; each rejected one sits just past an edge, or has an octet above 255, negative
        // or not a number.
        for (String hote : new String[] {"localhost", "Poste.LOCAL", "10.0.0.1", "127.0.0.1", "172.16.0.1",
                "172.31.255.255", "192.168.0.1", "169.254.1.1", "100.64.0.1", "100.127.0.1"}) {
            assertTrue(hote, ServeurPlugin.locale(hote));
        }
        for (String hote : new String[] {null, "cymebex.example", "172.15.0.1", "172.32.0.1", "192.169.0.1",
                "169.253.1.1", "100.63.0.1", "100.128.0.1", "11.0.0.1", "10.0.0.256", "10.-1.0.1",
                "10.a.0.1"}) {
            assertFalse(hote, ServeurPlugin.locale(hote));
        }
    }
}
