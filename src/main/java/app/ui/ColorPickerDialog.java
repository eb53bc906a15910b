/*
 * Dialog showing pin colors as square image buttons. It has a favorites grid, read from the "BCPD"
 * preferences under "p1" as comma-separated numbers, and a grid of every pin index from 0 below
 * CommonGraphics.pinCount. Taps on any color go to one shared DialogButtonListener with code 0,
 * which gets the color as the button's string tag; long presses go to one LongClickHandler2. The
 * favorites list is written back in onStop. The constructor that takes a size setting always
 * offers "none", while the other lets the caller decide.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ColorPickerDialog
extends Dialog {
    public final Activity activity;
    public final ShortCallback listener;
    /**
     * In-memory favorites, loaded in onCreate and saved as a comma-joined string in onStop.
     */
    public final ArrayList<Short> favorites;
    public final boolean allowNone;
    public final DialogButtonListener colorClickListener;
    public final LongClickHandler2 colorLongClickListener;
    public PinButtonBinder sizeSetting;
    /**
     * Pin size times ten, shown as n / 10. For example, 15 gives "(1.5)", and 0 adds no suffix.
     */
    public int sizeTenths;
    /**
     * These three sizes are computed in onCreate and must be set before addColorButtons runs.
     */
    public int cellSize;
    public int columnCount;
    public int margin;

    public ColorPickerDialog(Activity activity2, PinButtonBinder pinButtonBinder, int n, PinButtonBinder pinButtonBinder2) {
        super(activity2);
        this.favorites = new ArrayList<Short>();
        this.colorClickListener = new DialogButtonListener(this, 0);
        this.colorLongClickListener = new LongClickHandler2(0, this);
        this.listener = pinButtonBinder;
        this.allowNone = true;
        this.activity = activity2;
        this.sizeTenths = n;
        this.sizeSetting = pinButtonBinder2;
    }

    public ColorPickerDialog(Activity activity2, boolean bl, ShortCallback favoriteCallback) {
        super(activity2);
        this.favorites = new ArrayList<Short>();
        this.colorClickListener = new DialogButtonListener(this, 0);
        this.colorLongClickListener = new LongClickHandler2(0, this);
        this.listener = favoriteCallback;
        this.allowNone = bl;
        this.activity = activity2;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.bm_colorpicker);
        // Sizes come from the display density. For example, density 2.0 gives a 10 px margin and
        // 110 px cells.
        DisplayMetrics metrics = AppUtil.getDisplayMetrics(this.activity);
        float f = metrics.density;
        // Uses 7 columns when the screen is wider than tall, and 4 otherwise.
        this.columnCount = metrics.widthPixels > metrics.heightPixels ? 7 : 4;
        this.margin = (int)(5.0f * f);
        this.cellSize = (int)(55.0f * f);
        // An empty stored string splits into no elements, so the favorites start empty.
        String[] arrstring = TextUtils.split(this.activity.getSharedPreferences("BCPD", 0).getString("p1", ""), ",");
        List<Short> list;
        if (arrstring.length == 0) {
            list = Collections.EMPTY_LIST;
        } else {
            ArrayList<Short> parsed = new ArrayList<Short>();
            for (String s : arrstring) {
                try {
                    parsed.add(Short.valueOf(Short.parseShort(s)));
                }
                catch (NumberFormatException e) {
                    // 数値でない値は読み飛ばす
                }
            }
            list = parsed;
        }
        this.favorites.addAll(list);
        this.addColorButtons((RelativeLayout)this.findViewById(R.id.rlbmFavo), this.favorites);
        RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.rlbmcolors);
        ArrayList<Short> colors = new ArrayList<Short>();
        // Each pin index becomes a short, so the full grid tags run "0", "1", and so on up to
        // pinCount - 1.
        for (int n = 0; n < CommonGraphics.pinCount; ++n) {
            colors.add(Short.valueOf((short)n));
        }
        this.addColorButtons(layout, colors);
        this.findViewById(R.id.llbmcolornone).setVisibility(this.allowNone ? 0 : 8);
        View view = this.findViewById(R.id.bmcolorpickNone);
        // The "none" button's tag is "-1", which sets it apart from color tags of 0 and up.
        view.setTag(String.valueOf(-1));
        view.setOnClickListener(this.colorClickListener);
        this.findViewById(R.id.bmcolorpickCancel).setOnClickListener(new DialogButtonListener(this, 1));
        Button button = (Button)this.findViewById(R.id.bmcolorpickSize);
        // The size button appears only when a size setting was passed in.
        button.setVisibility(this.sizeSetting == null ? 8 : 0);
        StringBuilder builder = new StringBuilder().append(this.activity.getString(R.string.bcpd_size));
        int n = this.sizeTenths;
        button.setText(builder.append(n != 0 ? "(" + n / 10.0f + ")" : "").toString());
        button.setOnClickListener(new DialogButtonListener(this, 2));
        this.setTitle(R.string.bcpd_title);
    }

    @Override
    public final void onStop() {
        ArrayList<Short> arrayList = this.favorites;
        SharedPreferences.Editor editor = this.activity.getSharedPreferences("BCPD", 0).edit();
        // The list is joined with commas to match the split in onCreate. commit writes it
        // synchronously.
        editor.putString("p1", TextUtils.join(",", arrayList));
        editor.commit();
    }

    // 行頭のボタンは前の行の先頭ボタンの下へ、それ以外は左隣のボタンの右へ並べる
    public final void addColorButtons(RelativeLayout relativeLayout, ArrayList<Short> arrayList) {
        int n = 0;
        int n2 = 0;
        while (n < arrayList.size()) {
            short s = arrayList.get(n);
            ImageButton object = new ImageButton(this.activity);
            int n3 = n + 1;
            object.setId(n3);
            object.setTag(String.valueOf(s));
            object.setImageResource(CommonGraphics.pinDrawableIds[s]);
            object.setOnClickListener(this.colorClickListener);
            object.setOnLongClickListener(this.colorLongClickListener);
            ViewUtil.applyButtonStyle(object);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.cellSize, this.cellSize);
            if (n == 0) {
                layoutParams.topMargin = this.margin;
            } else if (n % this.columnCount == 0) {
                ++n2;
                layoutParams.addRule(3, n2);
                layoutParams.topMargin = this.margin;
                n2 = n;
            } else {
                layoutParams.addRule(1, n);
                layoutParams.addRule(6, n2 + 1);
            }
            relativeLayout.addView(object, layoutParams);
            n = n3;
        }
    }
}
