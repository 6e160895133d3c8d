package com.cymebex.terrain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a custom server origin in preferences "cymebex" under key "serveur". An absent key
 * means the bundled default.
 */
@CapacitorPlugin(name = "Serveur")
public class ServeurPlugin extends Plugin {

    private static final String PREFERENCES = "cymebex";
    private static final String CLE = "serveur";

    /** Configuration Capacitor remplacée par l'adresse mémorisée, si elle existe. */
    static CapConfig configuration(Context context) {
        String serveur = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(CLE, null);
        // A saved value that no longer normalises makes this return null, and the stored value
        // stays in place.
        if (serveur == null || normaliser(serveur) == null) return null;
        try {
            JSONObject configuration = new JSONObject(lireConfiguration(context));
            JSONObject server = configuration.optJSONObject("server");
            if (server == null) {
                server = new JSONObject();
                configuration.put("server", server);
            }
            Uri serveurUri = Uri.parse(serveur);
            String chemin = Uri.parse(server.optString("url", serveur + "/")).getPath();
            server.put("url", serveur + (chemin != null && !chemin.isEmpty() ? chemin : "/"));
            // hostname and allowNavigation are replaced so that they name only the saved host.
            server.put("hostname", serveurUri.getHost());
            server.put("allowNavigation", new JSONArray().put(serveurUri.getHost()));
            return new CapConfig(context.getAssets(), configuration);
        } catch (Exception erreur) {
            return null;
        }
    }

    private static String lireConfiguration(Context context) throws Exception {
        try (InputStream flux = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream resultat = new ByteArrayOutputStream();
            byte[] tampon = new byte[4096];
            // Copies the asset in 4 KB chunks until read reports the end of the stream.
            for (int lu; (lu = flux.read(tampon)) > 0; ) resultat.write(tampon, 0, lu);
            return resultat.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Origine du serveur de production, lue dans la configuration embarquée. */
    private static String serveurParDefaut(Context context) {
        try {
            Uri serveur = Uri.parse(new JSONObject(lireConfiguration(context))
                .optJSONObject("server").getString("url"));
            // Only the scheme and authority are kept, with no trailing slash, so the result has
            // the same shape as normaliser's output for the equalsIgnoreCase check in definir. A
            // missing server object throws and falls back to the literal below.
            return serveur.getScheme() + "://" + serveur.getEncodedAuthority();
        } catch (Exception erreur) {
            return "https://app.serveur.example";
        }
    }

    /** Seules les adresses du réseau local (ou .local) peuvent rester en http. */
    static boolean locale(String hote) {
        if (hote == null) return false;
        hote = hote.toLowerCase(Locale.ROOT);
        // localhost and any name ending in .local count as local without any address check.
        if (hote.equals("localhost") || hote.endsWith(".local")) return true;
        // Anything other than four dot-separated decimal parts, such as other host names, is not
        // treated as local.
        String[] morceaux = hote.split("\\.");
        if (morceaux.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                octets[i] = Integer.parseInt(morceaux[i]);
            } catch (NumberFormatException erreur) {
                return false;
            }
            // parseInt accepts a sign, so a part like "-1" parses and needs the lower bound.
            if (octets[i] < 0 || octets[i] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 127
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 192 && octets[1] == 168)
            || (octets[0] == 169 && octets[1] == 254)
            || (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127); // CGNAT
    }

    /** Renvoie l'origine normalisée (schéma://hôte[:port]) ou null si refusée. */
    static String normaliser(String brut) {
        if (brut == null) return null;
        String url = brut.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.isEmpty()) return null;
        if (!url.contains("://")) {
            // Adresse nue saisie à la main : http si elle pointe sur le réseau
            // local, https sinon (un nom comme recette.local reste http).
            String sansSchema = Uri.parse("http://" + url).getHost();
            url = (locale(sansSchema) ? "http://" : "https://") + url;
        }
        Uri uri = Uri.parse(url);
        String schema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String hote = uri.getHost();
        if (hote == null || hote.isEmpty()) return null;
        if (schema.equals("https") || (schema.equals("http") && locale(hote))) {
            return schema + "://" + uri.getEncodedAuthority();
        }
        return null;
    }

    /**
     * Vérifie qu'un vrai serveur Cymebex répond à cette adresse.
     * Bloquant : doit être appelé hors du thread d'interface.
     */
    private static boolean repond(String serveur) {
        HttpURLConnection connexion = null;
        try {
            // The probe fetches /connexion/ and requires HTTP 200 after redirects; any exception,
            // timeout or other status counts as a failure.
            connexion = (HttpURLConnection) new URL(serveur + "/connexion/").openConnection();
            connexion.setConnectTimeout(8000);
            connexion.setReadTimeout(8000);
            connexion.setInstanceFollowRedirects(true);
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream flux = connexion.getInputStream()) {
                // At most the first 64 KB of the body are read and searched for the word cymebex,
                // without regard to case.
                byte[] tampon = new byte[65536];
                int recu = 0;
                while (recu < tampon.length) {
                    int lu = flux.read(tampon, recu, tampon.length - recu);
                    if (lu <= 0) break;
                    recu += lu;
                }
                String debut = new String(tampon, 0, recu, StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT);
                return debut.contains("cymebex");
            }
        } catch (Exception erreur) {
            return false;
        } finally {
            // Disconnecting in finally releases the connection on every return path, including the
            // early status return.
            if (connexion != null) connexion.disconnect();
        }
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void lire(PluginCall call) {
        String personnalise = preferences().getString(CLE, null);
        String defaut = serveurParDefaut(getContext());
        JSObject resultat = new JSObject();
        // actuel falls back to the default origin when nothing is saved, and personnalise tells
        // the page which of the two cases applies.
        resultat.put("actuel", personnalise != null ? personnalise : defaut);
        resultat.put("defaut", defaut);
        resultat.put("personnalise", personnalise != null);
        call.resolve(resultat);
    }

    @PluginMethod
    public void definir(PluginCall call) {
        String serveur = normaliser(call.getString("url"));
        if (serveur == null) {
            call.reject("Adresse refusée : https obligatoire, http seulement pour une adresse du réseau local (ex. http://192.168.1.10:8000).");
            return;
        }
        // forcer skips the network probe, so an origin that cannot be reached can still be saved.
        boolean forcer = Boolean.TRUE.equals(call.getBoolean("forcer", false));
        // The probe can block for several seconds, so it runs on a new thread, and the call is
        // settled from that thread.
        new Thread(() -> {
            if (!forcer && !repond(serveur)) {
                call.reject("Le serveur " + serveur + " ne répond pas comme un serveur Cymebex. Vérifiez l'adresse et le réseau (Wi-Fi de l'entreprise pour un serveur local).");
                return;
            }
            // L'adresse de production redevient le réglage par défaut.
            if (serveur.equalsIgnoreCase(serveurParDefaut(getContext()))) {
                preferences().edit().remove(CLE).apply();
            } else {
                preferences().edit().putString(CLE, serveur).apply();
            }
            JSObject resultat = new JSObject();
            resultat.put("actuel", serveur);
            call.resolve(resultat);
            // The call is resolved before the restart is queued on the UI thread.
            redemarrer();
        }).start();
    }

    @PluginMethod
    public void infos(PluginCall call) {
        JSObject resultat = new JSObject();
        try {
            PackageInfo paquet = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            resultat.put("versionName", paquet.versionName);
            // From Android 9 the long version code is used; earlier versions read the int field.
            resultat.put("versionCode",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? paquet.getLongVersionCode() : paquet.versionCode);
        } catch (Exception erreur) {
            // If the package info cannot be read, the page still receives both keys, with empty
            // values.
            resultat.put("versionName", "");
            resultat.put("versionCode", 0);
        }
        resultat.put("plateforme", "android");
        resultat.put("defaut", serveurParDefaut(getContext()));
        call.resolve(resultat);
    }

    // Ouvre une adresse http(s) dans une application externe.
    @PluginMethod
    public void ouvrirExterne(PluginCall call) {
        String url = call.getString("url", "");
        if (!(url.startsWith("https://") || url.startsWith("http://"))) {
            call.reject("Adresse invalide.");
            return;
        }
        Intent intention = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the external viewer start in its own task.
        intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intention);
        call.resolve();
    }

    @PluginMethod
    public void reinitialiser(PluginCall call) {
        // Removing the key restores the bundled default without any network check.
        preferences().edit().remove(CLE).apply();
        JSObject resultat = new JSObject();
        resultat.put("actuel", serveurParDefaut(getContext()));
        call.resolve(resultat);
        redemarrer();
    }

    private void redemarrer() {
        Activity activity = getActivity();
        if (activity == null) return;
        // recreate must run on the UI thread, and definir calls this method from a worker thread.
        // Without an activity nothing restarts.
        activity.runOnUiThread(activity::recreate);
    }
}
