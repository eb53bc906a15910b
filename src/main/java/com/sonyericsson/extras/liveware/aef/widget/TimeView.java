package com.sonyericsson.extras.liveware.aef.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.fragment.app.l1_2;

import styleable.StyleableAttrs;
import unit.UnitType;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * TimeView displays a text taken from an array or generated. TimeView can also
 * use a custom font and automatically adjust the text size so that the text
 * fits within the available width.
 */
public class TimeView extends TextView {

    private String fontFamily;
    /**
     * Static, so all TimeViews share one loader.
     */
    private static FontLoader fontLoader = new FontLoader();
    private int unitType;
    private String datePattern;
    /**
     * -1 means no explicit size, and only then does onMeasure auto-fit the text.
     */
    private int explicitTextSize = -1;
    private CharSequence[] entries;
    /**
     * A separate paint, so trial sizes in onMeasure never touch the paint used for drawing.
     */
    private final TextPaint measurePaint;


    /**
     * Creates a new TimeView from a given context, optionally with an
     * {@link AttributeSet}.
     *
     * @param context Context the view is running in, through which it can
     *                access the theme, resources, etc.
     * @param attrs Attribute set to apply to this view
     */
    public TimeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().
                obtainStyledAttributes(attrs, StyleableAttrs.TIME_VIEW, 0, 0);
        try {

            TypedValue tv = new TypedValue();

            // Only a dimension value counts as an explicit size; any other type leaves auto-fit
            // on.
            if (a.getValue(3, tv) && tv.type == TypedValue.TYPE_DIMENSION) {
                explicitTextSize = a.getDimensionPixelSize(3, -1);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, explicitTextSize);
            }

            // Attribute 4 indexes the UnitType values; an index out of range throws.
            unitType = UnitType._values()[a.getInt(4, 0)];
            datePattern = a.getString(1);

            fontFamily = a.getString(0);


            // Entries are built only for multi-valued units whose background is not a
            // LevelListDrawable; otherwise the text stays as set by the XML.
            if (getEntryCount() > 1 &&
             !(getBackground() instanceof LevelListDrawable)) {

                // Each item of this integer array is a text resource id. The entry count then
                // comes from the array, not from getEntryCount().
                int arrayResId = a.getResourceId(2, 0);

                if (arrayResId != 0) {
                    int[] array = getResources().getIntArray(arrayResId);
                    CharSequence[] newEntries = new CharSequence[array.length];
                    for (int entryIndex = 0; entryIndex < array.length;
                     entryIndex++) {
                        newEntries[entryIndex] = getResources().getText(
                                array[entryIndex]);
                    }

                    entries = newEntries;
                } else {
                    entries = createEntries();
                }

                if (entries != null && entries.length > 0) {
                    // The view starts out showing the first entry.
                    setText(entries[0]);
                }
            }
        } finally {
            a.recycle();
        }

        if (fontFamily != null) {
            try {
                setTypeface(fontLoader.getTypeface(context, fontFamily));
            } catch (RuntimeException e) {
                if (isInEditMode()) {
                    System.out.println("Custom fonts are not visible in the " +
                                       "layout editor.");
                }
            }
        }

        // Must come after setTextSize and setTypeface so the measuring paint copies the final size
        // and font.
        measurePaint = new TextPaint(getPaint());
    }

    /**
     * Generates entries based on the time unit of this TimeView. Date units
     * use a default pattern if none is given; other units get zero-padded
     * numbers.
     *
     * @return An array containing preformatted entry values.
     */
    private CharSequence[] createEntries() {
        // This formatting only works on the values used during 1970.
        // This is used to correctly handle different amounts of day in months.

        switch (l1_2.a(unitType)) {
            case 11: { // DAY_OF_MONTH
                DateFormat format = new SimpleDateFormat(
                        datePattern != null ? datePattern : "d");
                CharSequence[] newEntries = new CharSequence[
                                                             getEntryCount()];
                Date date = new Date(0);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(0);

                for (int i = 0; i < newEntries.length; i++) {
                    // Entries are January 1 to 31 of 1970.
                    calendar.set(1970, 0, i + 1);
                    newEntries[i] = format.format(calendar.getTime());
                }

                return newEntries;
            }
            case 18: { // MONTH
                DateFormat format = new SimpleDateFormat(
                        datePattern != null ? datePattern : "MMM");
                CharSequence[] newEntries = new CharSequence[getEntryCount()];
                Date date = new Date(0);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(0);

                for (int i = 0; i < newEntries.length; i++) {
                    // Day 0 of month i + 1 rolls back to the last day of month i, so entry i is
                    // month i. For example, i = 0 gives set(1970, 1, 0), which is January 31.
                    calendar.set(1970, i + 1, 0);
                    newEntries[i] = format.format(calendar.getTime());
                }

                return newEntries;
            }
            case 10: { // DAY_OF_WEEK
                DateFormat format = new SimpleDateFormat(
                        datePattern != null ? datePattern : "EEE");
                CharSequence[] newEntries = new CharSequence[getEntryCount()];
                Date date = new Date(0);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(0);

                // The first Sunday of 1970 is January 4, so day 5 is a Monday.
                for (int i = 0; i < newEntries.length; i++) {
                    // Entry 0 is Monday, January 5.
                    calendar.set(1970, 0, i + 5);
                    newEntries[i] = format.format(calendar.getTime());
                }

                return newEntries;
            }
            default: {
                int numEntries = getEntryCount();
                CharSequence[] newEntries = new CharSequence[numEntries];
                StringBuilder zeroesBuilder = new StringBuilder();
                zeroesBuilder.append('0');
                // Pad width follows the entry count: 10 entries give "0", 60 give "00" and 366
                // give "000".
                if (numEntries >= 11) {
                    zeroesBuilder.append('0');
                }
                if (numEntries >= 101) {
                    zeroesBuilder.append('0');
                }
                if (numEntries >= 1001) {
                    zeroesBuilder.append('0');
                }
                String zeroes = zeroesBuilder.toString();

                // Generic numeric
                for (int i = 0; i < newEntries.length; i++) {
                    String entryString = String.valueOf(i);
                    // Drops one zero per digit. With "00", 7 becomes "07" and 42 stays "42".
                    newEntries[i] = zeroes.substring(entryString.length()) +
                            entryString;
                }

                return newEntries;
            }
        }
    }

    /**
     * Number of distinct values for the unit; unlisted units return 1.
     */
    public final int getEntryCount() {
        switch (l1_2.a(unitType)) {
            case 1:
            case 4:
            case 26:
                return 60;
            case 2:
            case 5:
                return 6;
            case 7:
                return 24;
            case 8:
                return 3;
            case 10: // DAY_OF_WEEK
                return 7;
            case 3:
            case 6:
            case 9:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                return 10;
            case 11: // DAY_OF_MONTH
                return 31;
            case 14:
                return 366;
            case 18:
            case 19:
                return 12;
            case 25:
                return 2;
            case 0:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 27:
            case 28:
            default:
                return 1;
        }
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {

        // If explicitTextSize is -1, the text size is unspecified and the view
        // picks the largest text size, starting from the height, whose text
        // fits in the width minus the padding. If something else, just let
        // the system handle it.
        if (explicitTextSize == -1) {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int paddingWidth = getPaddingLeft() + getPaddingRight();

            // Tries sizes from the height down, one pixel at a time, and keeps the first that fits
            // strictly inside the padded width. If none fits, the text size is left unchanged.
            for (;heightSize > 0; heightSize--) {
                measurePaint.setTextSize((float) heightSize);
                float textWidth = measurePaint.measureText(
                        getText().toString());
                if (textWidth < widthSize - paddingWidth) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, heightSize);
                    break;
                }
            }
        }

        // Runs after any size change so the measurement uses the chosen size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
