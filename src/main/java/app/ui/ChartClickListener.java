/*
 * Click handler for the chart screen's buttons. Mode 0 and mode 1 switch ChartAct to chart 0 or
 * chart 1, and any other mode opens a list of chart functions titled with the track name.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.chizroid.ChartAct;
import com.selrovio.chizroid.R;

public final class ChartClickListener implements View.OnClickListener
{
    public final int mode;
    public final ChartAct act;

    public ChartClickListener(ChartAct act, int mode)
    {
        this.mode = mode;
        this.act = act;
    }

    @Override
    public final void onClick(final View view)
    {
        ChartAct act = this.act;
        switch (this.mode) {
            case 0: {
                final ChartUtil chartData = ChartAct.chartData;
                act.switchChart(0, true);
                break;
            }
            case 1: {
                final ChartUtil chartData2 = ChartAct.chartData;
                act.switchChart(1, false);
                break;
            }
            default: {
                final String[] stringArray = act.getResources().getStringArray(R.array.chart_func);
                // The chosen row is handled by DialogClickListener with code 12, which also
                // receives this listener.
                new AlertDialog.Builder(act).setTitle(act.trackName).setItems(stringArray, new DialogClickListener(12, this)).show();
                break;
            }
        }
    }
}
