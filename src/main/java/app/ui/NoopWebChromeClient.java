/*
 * A WebChromeClient that overrides nothing, so every callback keeps the platform's default
 * behaviour.
 */
package app.ui;

import android.webkit.WebChromeClient;

public final class NoopWebChromeClient extends WebChromeClient {

   public NoopWebChromeClient() {
   }
}
