/*
 * Adapts PickedPhotoSelectAct's photoList, a list of (time in ms, uri) pairs, to rows built in
 * code. Every read of the list locks the list itself, because PhotoLoaderThread adds to it from
 * another thread. getView gets each row's thumbnail from thumbnail(). That method first checks the
 * activity's bitmapCache. On a miss it reads the image size, picks a power-of-two sample size and
 * decodes a reduced bitmap. Decoding runs on the UI thread inside getView.
 */
package com.selrovio.chizroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import app.ui.Pair;

/**
 * Rows of PickedPhotoSelectAct's photoList: a thumbnail and the photo's date. Thumbnails are
 * decoded on first show, about THUMB_PX wide, and kept in the activity's bitmapCache by uri.
 */
public final class PhotoListAdapter extends BaseAdapter {
    static final int THUMB_PX = 160;
    public final PickedPhotoSelectAct activity;

    public PhotoListAdapter(PickedPhotoSelectAct activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Locks the same list that PhotoLoaderThread.onPhoto adds to.
        synchronized (activity.photoList) {
            return activity.photoList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (activity.photoList) {
            return activity.photoList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable when the list changes.
        return position;
    }

    /** The content uri of the photo in the given row. */
    public String getUri(int position) {
        // In each pair, second is the content uri and first is the time.
        return (String) ((Pair) getItem(position)).second;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        // A row is built only when none is recycled. Its children are the image at index 0 and the
        // text at index 1, the order the code below relies on.
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The thumbnail is a THUMB_PX square, and CENTER_CROP fills it without distortion.
            row.addView(image, new LinearLayout.LayoutParams(THUMB_PX, THUMB_PX));
            TextView text = new TextView(activity);
            text.setPadding(16, 0, 16, 0);
            row.addView(text);
        }
        // item.first is the photo time in milliseconds, as a Long.
        Pair item = (Pair) getItem(position);
        ((TextView) row.getChildAt(1)).setText(DateFormat.format("yyyy/MM/dd kk:mm", (Long) item.first));
        ((ImageView) row.getChildAt(0)).setImageBitmap(thumbnail((String) item.second));
        return row;
    }

    /**
     * Returns the cached bitmap when there is one; otherwise it decodes a new one and caches it.
     * It returns null when the uri cannot be opened or decoded, which leaves the row's image
     * empty.
     */
    Bitmap thumbnail(String uri) {
        Bitmap cached = (Bitmap) activity.bitmapCache.get(uri);
        if (cached != null) {
            return cached;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            // This first pass reads only the image's width and height, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);
        } catch (Exception e) {
            // Nothing is cached on failure, so the next time the row is shown the decode is tried
            // again.
            return null;
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        // The sample size doubles while both sides would still be at least THUMB_PX. For a
        // 4000x3000 photo it reaches 16, decoding about 250x187. At 32 the width would be 125,
        // which is below 160.
        while (opt.outWidth / (opt.inSampleSize * 2) >= THUMB_PX && opt.outHeight / (opt.inSampleSize * 2) >= THUMB_PX) {
            opt.inSampleSize *= 2;
        }
        // The stream is opened again because the bounds pass has already consumed the first one.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
            // A failed decode is not cached.
            if (bitmap != null) {
                activity.bitmapCache.put(uri, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
