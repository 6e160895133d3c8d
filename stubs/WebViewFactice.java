/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: the installed WebView
 * package that Capacitor checks before it loads the app.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewFactice extends ShadowWebView {

    /**
     * Always reports this fixed package, whereas Android reports the installed WebView provider.
     */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = "com.android.webview";
        paquet.versionName = "131.0.6778.200";
        return paquet;
    }
}
