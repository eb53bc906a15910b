/*
 * Shares either a screenshot of a view or a map link through an Android chooser, across the three
 * AsyncTask phases. onPreExecute runs on the UI thread: it draws the view into a bitmap, or builds
 * the link and reads two search flags, and then shows a spinner. doInBackground writes the bitmap
 * as a PNG, or fills recipient with a reverse-geocoded place and message with a rounded altitude.
 * onPostExecute dismisses the spinner and starts a chooser with a view or send intent. Every phase
 * reads and writes the shared ShareDialog.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;

public final class ShareImageTask extends AsyncTask<Void, Void, Void> {
    public final ShareDialog state;
    /**
     * Both flags are set in onPreExecute and read in doInBackground; bitmap is drawn in the former
     * and saved in the latter.
     */
    public boolean includeGpsSearch;
    public boolean includeMapSearch;
    public Bitmap bitmap;

    public ShareImageTask(ShareDialog state) {
        this.state = state;
    }

    @Override
    public Void doInBackground(Void... params) {
        File fileShare = AppUtil.getExportFile(state.activity, false);
        if (state.shareScreenView != null) {
            BookmarkStorage.saveBitmapPng(bitmap, fileShare);
            state.shareFile = fileShare;
        } else {
            // Starting from empty strings keeps the length checks in onPostExecute valid when a
            // search is off or fails.
            state.recipient = "";
            state.message = "";
            if (includeGpsSearch) {
                try {
                    // Longitude is passed before latitude here; an IOException leaves recipient
                    // empty.
                    state.recipient = LocationSearcher.reverseGeocode(state.activity, (float) state.layerSettings.lon, (float) state.layerSettings.lat);
                } catch (IOException e) {
                }
            }
            if (includeMapSearch) {
                try {
                    PoiData result = ImageLoader2.queryAltitude((float) state.layerSettings.lat, (float) state.layerSettings.lon);
                    // Adding 0.5 and then casting rounds the value: 123.6 gives 124, and 123.4
                    // gives 123.
                    state.message = String.valueOf((int) (result.amount + 0.5));
                } catch (Exception e2) {
                    GeoUtil.logGeo(e2.toString());
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (state.progressDialog != null) {
            state.progressDialog.dismiss();
        }
        Intent intent = null;
        if (state.shareScreenView != null) {
            if (state.shareFile != null) {
                // closeWhenDone chooses between sharing the file directly and building a view
                // intent for the PNG, which goes through the chooser below.
                if (!state.closeWhenDone) {
                    AppUtil.shareImage(state.activity, state.shareFile, false);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/png");
                    AppUtils.setFileDataUri(state.activity, intent, state.shareFile);
                }
            } else {
                Toast.makeText(state.activity, R.string.gu_imgshere_loaderror, 0).show();
            }
        } else {
            if (state.recipient.length() > 0) {
                // With recipient "Place", title "URL" and message "124", the text becomes
                // "Place\nURL,124".
                state.shareTitle = state.recipient + "\n" + state.shareTitle;
            }
            if (state.message.length() > 0) {
                state.shareTitle += "," + state.message;
            }
            if (state.shareTitle != null && state.shareTitle.length() > 0) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", state.shareTitle);
            }
        }
        if (intent != null) {
            try {
                // If no activity handles the intent, the exception is ignored and showShareDialog
                // is not called.
                state.activity.startActivity(Intent.createChooser(intent, null));
                if (state.closeWhenDone) {
                    state.showShareDialog();
                }
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String msg;
        if (state.shareScreenView != null) {
            msg = state.activity.getString(R.string.gu_imgshare_screen);
            // getOrder and getLayer serve as the bitmap's width and height.
            int imgX = state.shareScreenView.getOrder();
            int imgY = state.shareScreenView.getLayer();
            Canvas canvas = new Canvas();
            bitmap = Bitmap.createBitmap(imgX, imgY, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            state.shareScreenView.drawOn(canvas);
        } else {
            state.shareTitle = GeoUtil.buildMapUrl(state.layerSettings.lat, state.layerSettings.lon, state.shareType);
            // Flag 0 turns on the reverse geocoding and flag 1 the altitude query.
            boolean[] psidoKei = SettingsStore.getPsidoKeiFlags(state.activity);
            includeGpsSearch = psidoKei[0];
            includeMapSearch = psidoKei[1];
            if (includeGpsSearch && includeMapSearch) {
                msg = state.activity.getString(R.string.gu_imgshare_search2);
            } else if (includeGpsSearch) {
                msg = state.activity.getString(R.string.gu_imgshare_search);
            } else if (includeMapSearch) {
                msg = state.activity.getString(R.string.gu_imgshare_search3);
            } else {
                msg = "";
            }
        }
        state.progressDialog = new ProgressDialog(state.activity);
        state.progressDialog.setTitle("");
        state.progressDialog.setMessage(msg);
        state.progressDialog.setIndeterminate(false);
        state.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        state.progressDialog.show();
    }
}
