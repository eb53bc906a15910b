/*
 * Builds a natural cubic spline through integer samples taken at unit spacing and evaluates it at
 * fractional positions. Separately, it runs a sorted batch move behind a progress dialog when a
 * result callback fires. The int[] constructor solves for every segment's coefficients once, and
 * interpolate only reads them back. The five-argument constructor just stores the job's parts so
 * that onResult can cast them back to their real types.
 */
package torvetro;

import android.app.Activity;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.ActionRunnable2;
import app.ui.BookmarkStorage;
import app.ui.DetachSafeProgressDialog;
import app.ui.GnoMoveTask;
import app.ui.ResultCallback4;
import app.ui.SortComparator;

/**
 * Fields mean different things depending on how the object was built: spline coefficients (int[]
 * constructor), photo data from TorvetroApi.readRecord, or a batch-move job (five-argument
 * constructor).
 */
public final class SplineBatchMover implements ResultCallback4 {

    public Object items;
    public Object activity;
    public Object owner;
    public int count;
    public Object listener;

    public SplineBatchMover() {
    }

    /**
     * Coefficients for segment i are items=a (value), activity=b (linear), listener=c (quadratic)
     * and owner=d (cubic). For samples [0,10,0] the solve gives c[1]=-15, b=[15,0] and d=[-5,5].
     */
    public SplineBatchMover(int [] anArray) {
        int n = anArray.length;
        double [] anArray2 = new double[n];
        int n3 = 0;
        while (n3 < anArray.length) {
            anArray2[n3] = (double)anArray[n3];
            n3 += 1;
        }
        double [] items = new double[n + 1];
        double [] activity = new double[n + 1];
        double [] listener = new double[n + 1];
        double [] owner = new double[n + 1];
        this.items = items;
        this.activity = activity;
        this.listener = listener;
        this.owner = owner;
        double [] anArray3 = new double[n + 1];
        // count is the index of the last sample, so there are count segments, from 0 to count-1.
        this.count = n - 1;
        n3 = 0;
        while (n3 <= this.count) {
            items[n3] = anArray2[n3];
            n3 += 1;
        }
        listener[this.count] = 0.0;
        listener[0] = 0.0;
        n3 = 1;
        while (n3 < this.count) {
            // Right-hand side of c[i-1]+4c[i]+c[i+1] = 3(y[i-1]-2y[i]+y[i+1]), the spline equation
            // for unit spacing. Both end values of c stay 0, which makes the spline natural.
            listener[n3] = (items[n3 - 1] - items[n3] * 2.0 + items[n3 + 1]) * 3.0;
            ++n3;
        }
        // forward elimination of the tridiagonal system
        anArray3[0] = 0.0;
        n3 = 1;
        while (n3 < this.count) {
            // This is the Thomas algorithm with 1 on both off-diagonals. anArray3 keeps each row's
            // normalized upper entry for the back substitution below.
            double d = 4.0 - anArray3[n3 - 1];
            listener[n3] = (listener[n3] - listener[n3 - 1]) / d;
            anArray3[n3] = 1.0 / d;
            n3 += 1;
        }
        // back substitution
        n3 = this.count - 1;
        while (n3 > 0) {
            listener[n3] -= listener[n3 + 1] * anArray3[n3];
            n3 += -1;
        }
        owner[this.count] = 0.0;
        activity[this.count] = 0.0;
        n3 = 0;
        while (n3 < this.count) {
            owner[n3] = (listener[n3 + 1] - listener[n3]) / 3.0;
            // b comes from making each segment end on the next sample: y[i+1] = a+b+c+d at t=1.
            activity[n3] = items[n3 + 1] - items[n3] - listener[n3] - owner[n3];
            ++n3;
        }
    }

    public SplineBatchMover(int n, Activity activity, GpxManageAct act, List list, ActionRunnable2 callback) {
        this.owner = act;
        this.items = list;
        this.activity = activity;
        this.count = n;
        this.listener = callback;
    }

    /**
     * Only valid on instances built from int[], because the fields are cast to double[]. The whole
     * part of x picks the segment and is clamped to the first or last one, so positions outside
     * the samples extrapolate. For [0,10,0], x=0.5 gives 0.5*(15+0.5*(0+0.5*-5)) = 6.875.
     */
    public double interpolate(double x) {
        int n = (int)x;
        if (n < 0) {
            n = 0;
        } else if (n >= this.count) {
            n = this.count - 1;
        }
        double t = (double)n;
        t = x - t;
        double base = ((double[]) this.items)[n];
        return base + t * (((double[]) this.activity)[n] + t * (((double[]) this.listener)[n] + t * ((double[]) this.owner)[n]));
    }

    @Override
    public void onResult(final int n, final int n2, final String s) {
        // Sort a copy
        final ArrayList copy = new ArrayList<>((List) this.items);
        // Sorting a copy leaves the caller's list order untouched. This needs an instance from the
        // five-argument constructor, since items, owner and activity are cast to its types.
        Collections.sort(copy, new SortComparator(19));
        final int count = copy.size();
        final String message = ((GpxManageAct) this.owner).getString(R.string.ba_batchedit_move_d1);
        final DetachSafeProgressDialog progressDialog = BookmarkStorage.createProgressDialog((Activity)this.activity, message);
        progressDialog.show();
        // The task moves the sorted copy using n2 and receives the dialog, already shown, along
        // with the copy's size.
        new GnoMoveTask(this, copy, n2, progressDialog, count).start();
    }
}
