/*
 * Checks the Google plugin's connexion call through the bridge, with the CredentialManager stub
 * standing in for the sign-in service. A success must carry an ID token whose payload names the
 * requested client as its audience; failures must come back as error codes, with the stub set to
 * fail once before each call.
 */
package com.cymebex.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.credentials.GetCredentialException;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.CredentialManagerFactice;

@RunWith(RobolectricTestRunner.class)
public class GooglePluginTest {

    private static final String CLIENT = "{\"clientId\":\"123-terrain.apps.googleusercontent.com\"}";

    /**
     * Reads the error code of a call that is expected to fail; an answer without an error object
     * makes getJSONObject throw.
     */
    private static String code(ActivityController<MainActivity> activite, String options) throws Exception {
        JSONObject reponse = Appli.appeler(activite, "Google", "connexion", options);
        return reponse.getJSONObject("error").getString("code");
    }

    @Test
    public void connexionDonneLeJetonGoogleDuClient() throws Exception {
        JSONObject reponse = Appli.appeler(Appli.demarrer(null), "Google", "connexion", CLIENT);
        assertTrue(reponse.toString(), reponse.getBoolean("success"));
        String jeton = reponse.getJSONObject("data").getString("idToken");
        // Splits header.payload.signature and decodes the middle part, URL-safe Base64 JSON, to
        // read its aud claim.
        JSONObject contenu = new JSONObject(new String(Base64.decode(jeton.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("123-terrain.apps.googleusercontent.com", contenu.getString("aud"));
    }

    @Test
    public void connexionRejetteSansClientAnnuleeOuEnEchec() throws Exception {
        ActivityController<MainActivity> activite = Appli.demarrer(null);
        assertEquals("CONFIG", code(activite, "{}"));

        CredentialManagerFactice.echouerProchaine(
            new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Sélection fermée"));
        assertEquals("ANNULE", code(activite, CLIENT));

        // Same cancel type as before, but this message yields CONFIG instead of ANNULE, so the
        // plugin also looks at the text.
        CredentialManagerFactice.echouerProchaine(
            new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "developer console is not set up correctly"));
        assertEquals("CONFIG", code(activite, CLIENT));

        CredentialManagerFactice.echouerProchaine(
            new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Aucun compte"));
        assertEquals("ECHEC", code(activite, CLIENT));
    }
}
