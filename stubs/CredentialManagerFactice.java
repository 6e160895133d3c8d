/*
 * Stand-in for Google's sign-in service behind Android's Credential Manager, which is not rebuilt:
 * it answers each request with a Google ID-token credential for the client id that the request
 * carries, unless a test has set the error of its next answer.
 */
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialManagerFactice {

    private static final String GOOGLEID = "com.google.android.libraries.identity.googleid.";
    private static GetCredentialException prochaineErreur;

    /** Makes the next answer this error instead of a credential. Only a test calls it. */
    public static void echouerProchaine(GetCredentialException erreur) {
        prochaineErreur = erreur;
    }

    /**
     * Ignores the context and the cancellation signal, reads only the first credential option and
     * shows no picker, whereas Android's CredentialManager presents an account selection and can
     * be cancelled through the signal.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest requete,
            CancellationSignal annulation, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> reponse) throws Exception {
        GetCredentialException erreur = prochaineErreur;
        prochaineErreur = null;
        if (erreur != null) {
            executor.execute(() -> reponse.onError(erreur));
            return;
        }
        String clientId = requete.getCredentialOptions().get(0).getCredentialRetrievalData()
            .getString(GOOGLEID + "siwg.BUNDLE_KEY_SERVER_CLIENT_ID");
        String compte = "terrain@example.com";
        // An unsigned ID token (JWT with "alg": "none") issued for the client that asked.
        String jeton = base64("{\"alg\":\"none\"}") + "." + base64(new JSONObject()
            .put("iss", "https://accounts.google.com").put("aud", clientId).put("sub", compte)
            .put("iat", System.currentTimeMillis() / 1000).toString()) + ".";
        Bundle donnees = new Bundle();
        donnees.putString(GOOGLEID + "BUNDLE_KEY_ID", compte);
        donnees.putString(GOOGLEID + "BUNDLE_KEY_ID_TOKEN", jeton);
        Credential credential = new Credential(GOOGLEID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", donnees);
        executor.execute(() -> reponse.onResult(new GetCredentialResponse(credential)));
    }

    private static String base64(String texte) {
        return Base64.encodeToString(texte.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
