/*
 * Launches WebViewAct through Start.launch with a page address in extra p1, takes the WebView that
 * is the first child of the activity's content frame, and checks through Robolectric's WebView
 * shadow that the last URL it was asked to load is exactly that address.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The web view shows the page it is given. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Test
    public void webViewShowsTheGivenPage() throws Exception {
        String page = "https://www.torvetro.com/modules/torvetro/detail-12.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAct.class).putExtra("p1", page);
        WebViewAct act = (WebViewAct) Start.launch(intent);
        WebView view = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page, Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
