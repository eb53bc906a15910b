/*
 * Checks the Start helpers against the real app. The launcher intent must open MainAct on map type
 * 0, with a CyberJpMapView as R.id.surface, the common panel and menu button shown, and describe
 * listing that view with its id name. A named component with a p1 extra must load that URL in a
 * WebView, and screenshot must write a non-empty file.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensMainActOnTheGsiMapWithCommonPanelAndDrawerButton() throws Exception {
        Activity act = Start.launch(Start.intentFor(null, null, null));
        assertTrue(act instanceof MainAct);
        assertEquals(0, ((MainAct) act).mapType);
        assertTrue(act.findViewById(R.id.surface) instanceof CyberJpMapView);
        assertTrue(act.findViewById(R.id.llMainCommon).isShown());
        assertTrue(act.findViewById(R.id.btnMainMenu).isShown());
        // describe prints the simple class name, then " #" and the id's entry name, so this text
        // appears only when the id resolves.
        assertTrue(Start.describe(act.getWindow().getDecorView()).contains("CyberJpMapView #surface"));
    }

    @Test
    public void startCommandRunsNamedComponentWithExtrasAndSavesScreen() throws Exception {
        // The ".WebViewAct" shorthand and the p1 value both go through intentFor; the URL matches
        // no number pattern, so it stays a String extra.
        Activity act = Start.launch(Start.intentFor(".WebViewAct", "p1=http://127.0.0.1:1/page.html", null));
        File png = Start.screenshot(act, new File("target/start-test.png"));
        assertTrue(png.length() > 0);
        assertTrue(Start.describe(act.getWindow().getDecorView()).contains("WebView"));
        // The WebView is taken as the first child of the content frame.
        WebView wv = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/page.html", Shadows.shadowOf(wv).getLastLoadedUrl());
    }
}
