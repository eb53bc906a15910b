/*
 * List adapter showing image thumbnails for a list of file paths. Thumbnails are decoded lazily in
 * getView as thumbSize squares and kept per position in bitmaps, while positions whose decode
 * returned null go into failedIndices so they are not retried. With showAngleText, a caption is
 * built from the photo's EXIF direction, rounded and named by a compass label, and cached by path.
 * The three constructors differ in source and settings: a given path list at 220 with fitting, an
 * Activity's list with captions at a chosen size, or the paths listed for a parent id at 100
 * without fitting.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class PhotoGalleryAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public Bitmap[] bitmaps;
    public ArrayList paths;
    public final HashSet failedIndices = new HashSet();
    public int thumbSize;
    public int bgResId;
    public boolean fitBitmap;
    /**
     * Synchronized map from path to finished caption; an empty string marks a photo with no
     * readable direction, so EXIF is read at most once per path.
     */
    public final Map angleCache = Collections.synchronizedMap(new HashMap());
    public boolean showAngleText;

    public final void setup(Context ctx, List paths, int thumbsize, boolean fitbitmap) {
        this.context = ctx;
        this.thumbSize = thumbsize;
        this.fitBitmap = fitbitmap;
        this.inflater = (LayoutInflater) ctx.getSystemService("layout_inflater");
        TypedArray ta = ctx.obtainStyledAttributes(GalleryAttrs.galleryAttrs);
        // The first styled attribute's resource id becomes every thumbnail's background, or 0 if
        // the theme does not set it.
        this.bgResId = ta.getResourceId(0, 0);
        ta.recycle();
        // The paths are copied and bitmaps sized to match, so a position in getView indexes both;
        // later changes to the caller's list are not seen.
        this.paths = new ArrayList(paths);
        this.bitmaps = new Bitmap[this.paths.size()];
    }

    public PhotoGalleryAdapter(Context ctx, ArrayList paths) {
        setup(ctx, paths, 220, true);
    }

    public PhotoGalleryAdapter(Activity act, List paths, int thumbsize) {
        this.showAngleText = true;
        setup(act, paths, thumbsize, true);
    }

    public PhotoGalleryAdapter(Context ctx, long parentId) {
        List paths = MyLocDialog.listPhotoPaths(ctx, parentId);
        setup(ctx, paths, 100, false);
    }

    public final int getCount() {
        return paths.size();
    }

    public final Object getItem(int i) {
        return paths.get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View otherView, ViewGroup viewGroup) {
        View view;
        if (otherView == null) {
            view = inflater.inflate(R.layout.photogal_item, null);
        } else {
            view = otherView;
        }
        ImageView iv = (ImageView) view.findViewById(R.id.imgPhotoGal);

        // Each position is decoded at most once: a success stays in bitmaps and a failure in
        // failedIndices.
        if (bitmaps[i] == null && !failedIndices.contains(i)) {
            bitmaps[i] = CommonGraphics.decodeScaledBitmap(thumbSize, thumbSize, (String) paths.get(i), fitBitmap);
            if (bitmaps[i] == null) {
                failedIndices.add(i);
            }
        }
        iv.setImageBitmap(bitmaps[i]);
        iv.setBackgroundResource(bgResId);

        TextView tv = (TextView) view.findViewById(R.id.txtPhotoGalB);
        tv.setVisibility(showAngleText ? View.VISIBLE : View.GONE);

        if (showAngleText) {
            String key = (String) paths.get(i);
            String angleStr = (String) angleCache.get(key);
            if (angleStr == null) {
                Float f = GeoJsonUtil.readExifDirection(key);
                if (f != null) {
                    // Adding 0.5 before the int cast rounds positive angles to the nearest degree:
                    // 44.6 becomes 45.
                    int angle = (int) (f.floatValue() + 0.5f);
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.gu_angle));
                    sb.append(String.valueOf(angle));
                    sb.append("\u00b0 ");
                    Context ctx = context;
                    // The names array is loaded once into the shared GeoUtil.tmpNames and reused
                    // after that.
                    if (GeoUtil.tmpNames == null) {
                        GeoUtil.tmpNames = ctx.getResources().getStringArray(R.array.angle_desc);
                    }
                    // Names come from angle_desc in 22.5-degree sectors, with j counting from 1
                    // for (11.25, 33.75]; 45 stops at j 2 after one step. Angles of 11.25 or less
                    // run step past 360 and take entry 0, and (348.75, 371.25] reaches j 16, which
                    // wraps to entry 0 when the array has 16 names.
                    int j = 1;
                    float step = 11.25f;
                    while (true) {
                        if (step >= 360.0f) {
                            sb.append(GeoUtil.tmpNames[0]);
                            break;
                        } else if (angle > step && angle <= 22.5f + step) {
                            sb.append(GeoUtil.tmpNames[j == GeoUtil.tmpNames.length ? 0 : j]);
                            break;
                        } else {
                            j++;
                            step += 22.5f;
                        }
                    }
                    angleStr = sb.toString();
                } else {
                    angleStr = "";
                }
                angleCache.put(key, angleStr);
            }
            tv.setText(angleStr);
        }
        return view;
    }
}
