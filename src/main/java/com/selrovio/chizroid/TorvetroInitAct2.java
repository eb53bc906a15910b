/*
 * Shows sign-in inside an embedded WebView. It clears the WebView cache and all cookies so no
 * earlier session carries over. It turns off password saving and attaches the chrome and redirect
 * clients, then loads the URL from o_2.b().
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.emoji2.text.o_2;

import app.ui.AppUtil;
import app.ui.NoopWebChromeClient;
import app.ui.OAuthRedirectClient;
import app.ui.SettingApplier;
import app.ui.ViewUtil;

public class TorvetroInitAct2 extends Activity {

    public static boolean debug;
    public WebView webView;
    public final NoopWebChromeClient chromeClient = new NoopWebChromeClient();
    public final OAuthRedirectClient webViewClient = new OAuthRedirectClient(this);

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        debug = AppUtil.isDebuggable(this);
        if (debug) Log.d("**chiz YrecoIniAct2", "onCreate");
        
        this.setTitle(this.getString(R.string.gma_yreco_login) + "|" + this.getString(R.string.app_name));

        this.webView = new WebView(this);
        this.webView.clearCache(true);
        // clear stored cookies
        final SettingApplier immediateApplier = Build.VERSION.SDK_INT >= 21 ? new SettingApplier(25) : new SettingApplier(24);
        // Mode 24 is chosen only below API 21, where CookieManager has no
        // removeAllCookies(ValueCallback) or flush. There CookieSyncManager's sync pushes the
        // removal to storage; any other mode uses the newer calls.
        switch (immediateApplier.mode) {
            case 24: {
                CookieSyncManager manager = CookieSyncManager.createInstance(this);
                manager.startSync();
                CookieManager instance = CookieManager.getInstance();
                instance.removeAllCookie();
                instance.removeSessionCookie();
                manager.stopSync();
                manager.sync();
                break;
            }
            default:
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                break;
        }
        this.webView.getSettings().setSavePassword(false);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setWebViewClient(this.webViewClient);
        this.setContentView(this.webView);
        ViewUtil.prepareRoot(this.webView);
        
        // Loaded only after the cookies are cleared and both clients are set, so the first page
        // has no earlier session and its navigation passes through webViewClient.
        this.webView.loadUrl(o_2.b());
        
    }
    
}
