/*
 * Tests MainActivity's startup, back button and deep links through Appli. Startup must register
 * the Serveur and Google plugins and load the bundled server unless a valid stored one exists.
 * Back first asks the page, then walks the WebView history, then moves the task to the back.
 * Connexion links must turn into the server's login page.
 */
package com.cymebex.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String DEFAUT = "https://app.serveur.example/";

    @Test
    public void demarrageOuvreLeServeurEmbarqueOuLeServeurMemoriseValide() {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        assertNotNull(activite.get().getBridge().getPlugin("Serveur"));
        assertNotNull(activite.get().getBridge().getPlugin("Google"));
        assertEquals(DEFAUT, Appli.webView(activite).getLastLoadedUrl());

        // A stored HTTPS origin with a port is loaded with a trailing slash and becomes the
        // bridge's host: launchIntent gives false for a page on it and true for the bundled
        // default.
        Appli.memoriser("https://recette.example:8443");
        activite = Appli.demarrer(null);
        assertEquals("https://recette.example:8443/", Appli.webView(activite).getLastLoadedUrl());
        Bridge bridge = activite.get().getBridge();
        assertFalse(bridge.launchIntent(Uri.parse("https://recette.example:8443/accueil")));
        assertTrue(bridge.launchIntent(Uri.parse(DEFAUT)));

        // Plain http on a public host is not accepted as a stored server, so startup falls back to
        // the bundled default.
        Appli.memoriser("http://recette.example");
        assertEquals(DEFAUT, Appli.webView(Appli.demarrer(null)).getLastLoadedUrl());
    }

    @Test
    public void retourDemandeALaPagePuisRemonteLHistoriquePuisPasseAuSecondPlan() {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        ShadowWebView webView = Appli.webView(activite);
        webView.pushEntryToHistory(DEFAUT);
        webView.pushEntryToHistory(DEFAUT + "chantiers/");

        // The script yields false when the page defines no cymebexRetour; the test feeds each
        // answer to the callback by hand: "true" means the page handled it, any other answer goes
        // back in history while there is some, and then the task is sent to the back.
        activite.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.cymebexRetour ? window.cymebexRetour() : false",
            webView.getLastEvaluatedJavascript());
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, webView.getGoBackInvocations());

        activite.get().getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activite.get()).isTaskMovedToBack());

        activite.get().getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(shadowOf(activite.get()).isTaskMovedToBack());
    }

    @Test
    public void lienDeConnexionOuvreLaPageDeConnexionDuServeur() {
        // A twelve-character token becomes a path segment under /connexion/app/ on the bundled
        // server.
        String page = DEFAUT + "connexion/app/Abcdefghij12/";
        ActivityController<MainActivity> activite =
            Appli.demarrer("cymebex-terrain://connexion?jeton=Abcdefghij12");
        assertEquals(page, Appli.webView(activite).getLastLoadedUrl());

        activite = Appli.demarrer(null);
        // The first link carries a short token and the second has another host; both leave the
        // page as it was.
        for (String lien : new String[] {"cymebex-terrain://connexion?jeton=court",
                "cymebex-terrain://autre?jeton=Abcdefghij12", "cymebex-terrain://connexion?jeton=Abcdefghij12"}) {
            activite.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the last link, the valid one, is followed.
        assertEquals(page, Appli.webView(activite).getLastLoadedUrl());
    }
}
