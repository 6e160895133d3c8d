/*
 * Runs under JUnit so that Robolectric supplies Android; an empty or absent lien property means no
 * link, so the app starts from a launcher intent.
 */
package com.cymebex.terrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, opened by the link given as -Dlien if any, and prints the URL
 * that its WebView opened. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void lancer() {
        String lien = System.getProperty("lien", "");
        System.out.println(Appli.webView(Appli.demarrer(lien.isEmpty() ? null : lien)).getLastLoadedUrl());
    }
}
