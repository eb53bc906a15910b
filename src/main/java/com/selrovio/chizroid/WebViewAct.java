/*
 * Shows the page whose URL arrives in the p1 string extra, in a WebView that fills the screen and
 * keeps default settings.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewAct extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String url = intent.getStringExtra("p1");

        WebView wv = new WebView(this);
        this.setContentView(wv);
        
        wv.loadUrl(url);

    }
    
}
