/*
 * Handles a dialog button by reading an integer from the input field, turning it into a scale
 * factor, and passing that factor with the stored track arrays and start/end range to
 * owner.exportSegment. The which argument is not checked, so every button of the dialog behaves
 * the same.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ValueInputClickListener implements DialogInterface.OnClickListener {

    public final EditText input;
    public final int inputVal, totalTime;
    public final int[] trackFileIds, trackFileTimestamps;
    public final long[] trackFileLengths;
    public final int startTime, endTime;
    public final boolean reversed;
    public final GeoMeasure owner;

    public ValueInputClickListener(GeoMeasure owner, EditText input, int inputVal, int totalTime, int[] trackFileIds, int[] trackFileTimestamps, long[] trackFileLengths, int startTime, int endTime, boolean reversed) {
        this.owner = owner;
        this.input = input;
        this.inputVal = inputVal;
        this.totalTime = totalTime;
        this.trackFileIds = trackFileIds;
        this.trackFileTimestamps = trackFileTimestamps;
        this.trackFileLengths = trackFileLengths;
        this.startTime = startTime;
        this.endTime = endTime;
        this.reversed = reversed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        double param1 = 1.0;
        // Empty or non-numeric text is rejected without exporting.
        int val;
        try {
            // Text outside int range also throws NumberFormatException, so it returns here as
            // well.
            val = Integer.parseInt(this.input.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // An unchanged value keeps the factor at 1.0; otherwise it is val * 60 / totalTime, e.g.
        // 45 with totalTime 1800 gives 2700 / 1800 = 1.5.
        if (val != inputVal) {
            double numerator = val * 60.0;
            double denominator = this.totalTime;
            param1 = numerator / denominator;
        }

        this.owner.exportSegment(this.trackFileIds, this.trackFileTimestamps, this.trackFileLengths, this.startTime, this.endTime, this.reversed, param1);
    }
}
