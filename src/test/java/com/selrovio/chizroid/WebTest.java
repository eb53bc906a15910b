package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import app.ui.GeoHash;
import app.ui.GeoHashArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs of the web area: the web view, and the geohash cells the nearby-points cache is kept by. */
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

    @Test
    public void geohashCells() {
        // the reference point of the geohash format's description
        assertEquals("u4pruydqqvj", GeoHash.encode(57.64911, 10.40744).substring(0, 11));
        // a 7-character cell (the POI cache's file name) holds the point it was made from
        GeoHashArea cell = GeoHash.decode(GeoHash.encode(35.681236, 139.767125).substring(0, 7));
        assertTrue(cell.minLat <= 35.681236 && 35.681236 < cell.maxLat);
        assertTrue(cell.minLon <= 139.767125 && 139.767125 < cell.maxLon);
    }
}
