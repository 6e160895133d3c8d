/*
 * Exposes a Capacitor method that asks the Android Credential Manager for a Sign in with Google
 * credential and returns the resulting ID token to the web page. The request is built from the
 * client ID sent by the page and launched over the current activity. The result comes back on the
 * main thread through a callback that settles the same PluginCall. Success resolves with idToken,
 * and failures reject with the code CONFIG, ANNULE or ECHEC, so the JavaScript side can branch on
 * the code.
 */
package com.cymebex.terrain;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Connexion native avec le sélecteur de comptes Google (Credential Manager).
 */
@CapacitorPlugin(name = "Google")
public class GooglePlugin extends Plugin {

    @PluginMethod
    public void connexion(PluginCall call) {
        // A missing clientId yields the empty default rather than null, so one isEmpty check
        // covers both absent and blank values.
        String clientId = call.getString("clientId", "");
        // Without an activity the account picker cannot be shown, so that case is reported with
        // the same CONFIG code as a missing client ID.
        if (clientId.isEmpty() || getActivity() == null) {
            call.reject("Connexion Google non configurée.", "CONFIG");
            return;
        }

        // The Sign in with Google option takes the client ID as the server client ID the returned
        // token is issued for.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                .Builder(clientId)
                .build();
        GetCredentialRequest requete = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        CredentialManager gestionnaire = CredentialManager.create(getContext());

        // The request runs asynchronously and its callbacks are delivered on the main executor, so
        // resolve and reject always run on the UI thread.
        gestionnaire.getCredentialAsync(
                getActivity(),
                requete,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a custom credential tagged with the Google ID token type is parsed;
                        // any other credential kind falls through to the ECHEC rejection below.
                        if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential
                                        .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                            try {
                                // createFrom parses the credential's data bundle; a malformed
                                // bundle throws and is reported as an unreadable reply rather than
                                // crashing the callback.
                                GoogleIdTokenCredential google =
                                        GoogleIdTokenCredential.createFrom(
                                                ((CustomCredential) credential).getData());
                                JSObject data = new JSObject();
                                data.put("idToken", google.getIdToken());
                                call.resolve(data);
                                // Returning here keeps the fallback rejection below from running
                                // after the call has already been resolved.
                                return;
                            } catch (Exception erreur) {
                                call.reject("Réponse Google illisible.", "ECHEC");
                                return;
                            }
                        }
                        call.reject("Réponse Google inattendue.", "ECHEC");
                    }

                    @Override
                    public void onError(GetCredentialException erreur) {
                        // String.valueOf turns a null message or type into the text "null", so the
                        // contains checks below never see null.
                        String message = String.valueOf(erreur.getMessage());
                        String type = String.valueOf(erreur.getType());
                        // Messages évoquant une erreur de configuration
                        // (16, 10:, developer, reauth) : signalés comme CONFIG.
                        boolean configuration = message.contains("16")
                                || message.toLowerCase().contains("reauth")
                                || message.toLowerCase().contains("developer")
                                || message.contains("10:");
                        JSObject details = new JSObject();
                        details.put("message", message);
                        details.put("type", type);
                        // A cancellation is reported as ANNULE only when its message does not look
                        // like a configuration error; a cancellation whose message contains
                        // "reauth", for example, is reported as CONFIG.
                        if (erreur instanceof GetCredentialCancellationException
                                && !configuration) {
                            call.reject("Connexion annulée.", "ANNULE", details);
                            return;
                        }
                        // Remaining errors reject with the raw message as text, CONFIG or ECHEC as
                        // the code, and the message and type attached as details for the page to
                        // inspect.
                        call.reject(
                                message,
                                configuration ? "CONFIG" : "ECHEC",
                                details);
                    }
                });
    }
}
