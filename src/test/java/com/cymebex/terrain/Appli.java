/*
 * Drives MainActivity under Robolectric for the tests. demarrer builds and sets up the activity
 * from a launcher or view intent, then drains the main looper so that startup work posted there
 * has run. memoriser writes into the same preferences file that preferences reads back. appeler
 * plays the page's side of the Capacitor bridge: it posts a message to the androidBridge
 * JavaScript interface, then pumps the main looper until the WebView evaluates a fromNative call
 * with the same callbackId. The static counter gives each message a new id for the whole run.
 */
package com.cymebex.terrain;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as its host does, and calls its plugins as the page does. */
final class Appli {

    private static int appels;

    private Appli() {}

    /** Starts the app, opened by this link when one is given. */
    static ActivityController<MainActivity> demarrer(String lien) {
        // A null link gives the launcher's MAIN intent; any other link gives a VIEW intent
        // carrying it as data, as a deep link arrives.
        Intent intention = lien == null ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        ActivityController<MainActivity> activite =
            Robolectric.buildActivity(MainActivity.class, intention).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activite;
    }

    /** The preferences where ServeurPlugin keeps the stored server. */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cymebex", Context.MODE_PRIVATE);
    }

    /** Stores a server as definir would have done. */
    static void memoriser(String serveur) {
        preferences().edit().putString("serveur", serveur).commit();
    }

    static ShadowWebView webView(ActivityController<MainActivity> activite) {
        return shadowOf(activite.get().getBridge().getWebView());
    }

    /** Posts the page's message to the bridge and returns the answer that it sends to the page. */
    static JSONObject appeler(ActivityController<MainActivity> activite, String plugin,
            String methode, String options) throws Exception {
        ShadowWebView webView = webView(activite);
        String id = String.valueOf(++appels);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        String debut = "window.Capacitor.fromNative(";
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        // One task at a time: a restart queued after the answer runs other scripts on this WebView.
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; ) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(debut)) {
                // Strips the prefix and the closing parenthesis, so
                // window.Capacitor.fromNative({...}) leaves the object {...}; answers to other
                // callbackIds are passed over.
                JSONObject reponse = new JSONObject(script.substring(debut.length(), script.length() - 1));
                if (id.equals(reponse.getString("callbackId"))) return reponse;
            }
            // An idle looper may still be waiting on a plugin's own thread, so the loop sleeps
            // briefly rather than spinning, and gives up after 20 seconds.
            if (principal.isIdle()) Thread.sleep(10);
            else principal.runOneTask();
        }
        throw new AssertionError("Pas de réponse à " + plugin + "." + methode);
    }
}
