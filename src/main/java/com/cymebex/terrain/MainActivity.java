/*
 * Hosts the Capacitor WebView, chooses at start-up which server it loads, routes the back button
 * through the web page, and opens sign-in links delivered by deep link. The saved server
 * configuration must be assigned before super.onCreate builds the bridge, while the back handler
 * and the link handling rely on that bridge afterwards. Links arrive either in the launching
 * intent or, for an activity that is already running, through onNewIntent, and both paths end in
 * ouvrirLienConnexion.
 */
package com.cymebex.terrain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enregistré AVANT super : le bridge charge alors le serveur mémorisé.
        registerPlugin(ServeurPlugin.class);
        registerPlugin(GooglePlugin.class);
        // ServeurPlugin.configuration returns null when no valid server is saved or when the
        // bundled configuration cannot be rewritten.
        config = ServeurPlugin.configuration(this);
        super.onCreate(savedInstanceState);

        // Bouton « retour » : la page web le traite d'abord (window.cymebexRetour),
        // sinon remonte dans l'historique du WebView ; l'app passe au second plan
        // seulement s'il n'y a plus rien à remonter.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView == null) {
                    moveTaskToBack(true);
                    return;
                }
                // The script result arrives JSON-encoded, so only a handler returning the boolean
                // true yields "true"; false, undefined or a truthy non-boolean such as a string
                // all fall through to history navigation.
                webView.evaluateJavascript("window.cymebexRetour ? window.cymebexRetour() : false",
                    reponse -> {
                        if ("true".equals(reponse)) return;
                        if (webView.canGoBack()) webView.goBack();
                        else moveTaskToBack(true);
                    });
            }
        });
        ouvrirLienConnexion(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ouvrirLienConnexion(intent);
    }

    private void ouvrirLienConnexion(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null ||
            !"cymebex-terrain".equals(uri.getScheme()) ||
            !"connexion".equals(uri.getHost())) return;
        String jeton = uri.getQueryParameter("jeton");
        // The token must be 10 to 4000 characters drawn from letters, digits, underscore, hyphen,
        // colon or dot, so a value containing slashes, spaces or query characters is dropped
        // without loading anything.
        if (jeton == null || !jeton.matches("[A-Za-z0-9_\\-:.]{10,4000}")) return;

        String origine = getBridge() != null && getBridge().getConfig() != null
            ? getBridge().getConfig().getServerUrl() : null;
        if (origine == null) origine = "https://app.serveur.example/";
        Uri serveur = Uri.parse(origine);
        String url = serveur.getScheme() + "://" + serveur.getEncodedAuthority()
            + "/connexion/app/" + Uri.encode(jeton) + "/";
        // Efface le lien pour qu'une recréation de l'activité ne le rouvre pas.
        setIntent(new Intent());
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        // Loading is posted to the WebView's message queue so it runs on the UI thread. With no
        // WebView the link is dropped, and because the intent was already cleared it is not
        // retried.
        if (webView != null) webView.post(() -> webView.loadUrl(url));
    }
}
