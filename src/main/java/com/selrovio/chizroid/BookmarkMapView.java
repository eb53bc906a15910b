/*
 * Makes a map view that never paints itself on screen: redrawBitmap renders a horizontal band
 * around the view's vertical center into an offscreen bitmap, which the owning activity's mapImage
 * displays. On attach it saves the satellite mode, zoom and center, then switches to street mode
 * at zoom 13. restoreMapState puts the saved values back. Each size change recenters on the
 * activity's static coordinates and reallocates the bitmap.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class BookmarkMapView extends MapView {

    public BookmarkAct bookmarkAct;

	private boolean savedSatellite;
	private int savedZoom;
	private GeoPoint savedCenter;

	private int vw, vh, vcy;
	private Bitmap bmOffscreen;
	private int bh;
	boolean showingOverlay;
	private Bitmap bmAlt;

    private static void log(String msg) {
    	if (MainAct.debugMode)  Log.d("**chiz BookmarkMapView", msg);
    }

	/**
	 * Relies on onAttachedToWindow having filled the saved fields first.
	 */
	public final void restoreMapState() {
		log("cleanup");

		setSatellite(savedSatellite);
		getController().setCenter(savedCenter);
		getController().setZoom(savedZoom);
	}

	public BookmarkMapView(Context context, AttributeSet attrs) {
		super(context, AppUtil.usePrimaryMapKey(context)? "YOUR_MAPS_API_KEY_1": "YOUR_MAPS_API_KEY_2");
		log("new BookmarkMapView");
	}

    @Override
    public void draw(Canvas c) {
        // drawing is done into the offscreen bitmap by redrawBitmap()
    }

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		log("onAttachedToWindow");

		// The hosting context must be a BookmarkAct, or this cast throws ClassCastException.
		bookmarkAct = (BookmarkAct) this.getContext();
		bookmarkAct.mapView = this;

		// The band is 100 density-independent pixels tall, so density 2.0 gives 200 px.
		bh = (int) (100 * AppUtil.getDisplayMetrics(bookmarkAct).density);
    	vw = getWidth(); 
    	vh = getHeight();
    	vcy= vh /2;
        savedSatellite = isSatellite();
        setSatellite(false);
        MapController mapCtrl = getController();
        savedZoom = getZoomLevel();
        mapCtrl.setZoom(13);
        savedCenter = getMapCenter();
	}

    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
    	log("onSizeChanged");
    	vw = newW; 
    	vh = newH;
    	vcy= vh /2;
    	centerOnPoint(BookmarkAct.centerLng, BookmarkAct.centerLat);

    	// Frees the old bitmap's pixel memory before the new one replaces it.
    	if (bmOffscreen != null) bmOffscreen.recycle();
    	bmOffscreen = Bitmap.createBitmap(vw, bh, Bitmap.Config.ARGB_8888);

    	if (showingOverlay) bookmarkAct.mapImage.setImageBitmap(bmAlt);
    	else                bookmarkAct.mapImage.setImageBitmap(bmOffscreen);
    	super.onSizeChanged(newW, newH, oldW, oldH);
    }

	public final void centerOnPoint(float mlng, float mlat) {
		showingOverlay = false;
    	bookmarkAct.mapImage.setImageBitmap(bmOffscreen);
		// GeoPoint takes microdegrees, so 35.5 degrees becomes 35500000, truncated.
		getController().setCenter(new GeoPoint((int)(mlat * 1E6), (int)(mlng * 1E6)));
	}

	public final void redrawBitmap() {
		// call MapView-draw() simply...
		if (showingOverlay) {
			bookmarkAct.mapImage.invalidate();
			return;
		}

    	Canvas bc = new Canvas();

    	// render a horizontal band around the vertical center into the offscreen bitmap
    	bc.setBitmap(bmOffscreen);
    	// Shifts the canvas up so the band's top row lands at bitmap row 0; with vh=800 and bh=200
    	// the shift is 300.
    	bc.translate(0f, -(vcy - bh/2));

		bc.clipRect(0, vcy - bh/2, vw, vcy + bh/2 + 40);
		super.draw(bc);
		bookmarkAct.mapImage.invalidate();
	}
}
