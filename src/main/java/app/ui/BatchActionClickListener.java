/*
 * Handles taps on the batch-area screen's buttons, with one listener per button and the mode
 * chosen at construction selecting the action. Each branch reads or changes state held on the
 * owning BatchLoader: its items list, which may contain null slots, the set of selected indices,
 * the drawn polygon points, the refresh flag and the activity. Select-all, download and delete act
 * only on non-null items. The polygon branch checks shape and size before asking the loader to
 * build an area from the points.
 */
package app.ui;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;

public final class BatchActionClickListener implements View.OnClickListener {
    /**
     * Selects a branch of onClick: 0 select toggle, 1 download, 2 delete, 3 polygon check, 4
     * finish, 5 undo, 6 sort dialog, 7 refresh toggle; any other value toggles select mode.
     */
    public final int mode;
    public final BatchLoader owner;

    public BatchActionClickListener(BatchLoader owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        BatchLoader self = this.owner;
        switch (this.mode) {
            case 0:
                // Counts non-null items; the selection counts as full when its size equals this
                // number, e.g. items [A, null, B] give 2.
                int count = 0;
                int i = 0;
                while (i < self.items.size()) {
                    boolean notNull = self.items.get(i) != null;
                    if (notNull) {
                        count++;
                    }
                    i++;
                }
                // The button's current label decides the behaviour: while it reads the
                // bl_notfinished text, the tap only changes the selection of items whose visible
                // flag is false, then the label switches to ba_batchall.
                boolean isNotFinished = self.activity.getString(R.string.bl_notfinished).equals(((Button) v).getText());
                if (isNotFinished) {
                    int selectedSize = self.selectedIndices.size();
                    // If everything is already selected, the not-visible items are deselected;
                    // otherwise they are added, and visible items keep their state in both cases.
                    if (selectedSize == count) {
                        for (int k = 0; k < self.items.size(); k++) {
                            boolean notNull = self.items.get(k) != null;
                            if (notNull) {
                                boolean visible = ((BatchLoadArea) self.items.get(k)).visible;
                                if (!visible) {
                                    self.selectedIndices.remove(k);
                                }
                            }
                        }
                    } else {
                        for (int k = 0; k < self.items.size(); k++) {
                            boolean notNull = self.items.get(k) != null;
                            if (notNull) {
                                boolean visible = ((BatchLoadArea) self.items.get(k)).visible;
                                if (!visible) {
                                    self.selectedIndices.add(k);
                                }
                            }
                        }
                    }
                    ((Button) v).setText(R.string.ba_batchall);
                    self.updateRowViews();
                    return;
                }
                // In the other label state, a full selection is cleared and the label flips to
                // bl_notfinished, so the next tap enters the branch above. A partial or empty
                // selection becomes every non-null index.
                if (self.selectedIndices.size() == count) {
                    self.selectedIndices.clear();
                    ((Button) v).setText(R.string.bl_notfinished);
                } else {
                    for (int m = 0; m < self.items.size(); m++) {
                        if (self.items.get(m) != null) {
                            self.selectedIndices.add(m);
                        }
                    }
                }
                self.updateRowViews();
                return;
            case 1:
                // Nothing happens when no index is selected or every selected slot is null.
                boolean isEmpty = self.selectedIndices.isEmpty();
                if (!isEmpty) {
                    ArrayList selectedItems = new ArrayList();
                    for (int m = 0; m < self.items.size(); m++) {
                        boolean contains = self.selectedIndices.contains(m);
                        if (contains) {
                            BatchLoadArea item = (BatchLoadArea) self.items.get(m);
                            if (item != null) {
                                selectedItems.add(item);
                            }
                        }
                    }
                    boolean isEmpty2 = selectedItems.isEmpty();
                    if (!isEmpty2) {
                        MainAct activity = self.activity;
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.batchloadmulti_conf, null);
                        // The confirmation title embeds the number of items to load; the positive
                        // button hands the dialog view and the collected items to
                        // MultiActionClickListener2 in its mode 2.
                        String title = self.activity.getString(R.string.bl_multiload_dm, new Object[]{selectedItems.size()});
                        TextView titleLabel = (TextView) dialogView.findViewById(R.id.txtBloadMultiTitle);
                        titleLabel.setText(title);
                        new AlertDialog.Builder(self.activity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.bl_conf_dt)
                                .setView(dialogView)
                                .setPositiveButton(R.string.dialog_startdl, new MultiActionClickListener2(
                                        this, dialogView, selectedItems, 2))
                                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(9))
                                .show();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                boolean isEmptyDelete = self.selectedIndices.isEmpty();
                if (!isEmptyDelete) {
                    // Same collection as the download branch, but the list goes to
                    // BatchLoader.showDeleteConfirm, which shows the confirmation.
                    ArrayList deleteItems = new ArrayList();
                    for (int m = 0; m < self.items.size(); m++) {
                        boolean contains = self.selectedIndices.contains(m);
                        if (contains) {
                            BatchLoadArea item = (BatchLoadArea) self.items.get(m);
                            if (item != null) {
                                deleteItems.add(item);
                            }
                        }
                    }
                    boolean isEmpty3 = deleteItems.isEmpty();
                    if (!isEmpty3) {
                        BatchLoader.showDeleteConfirm(self, self.activity, deleteItems);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                ArrayList pointsX = self.pointsX;
                ArrayList pointsY = self.pointsY;
                int[] intervals = GeoUtil.powersOfTwo;
                int size = pointsX.size();
                // Crossing checks need at least four points, since a triangle cannot cross itself;
                // the integer point lists are copied into double arrays first.
                if (size > 3) {
                    size = pointsX.size();
                    double[] xs = new double[size];
                    double[] ys = new double[pointsX.size()];
                    for (int k = 0; k < pointsX.size(); k++) {
                        xs[k] = ((Integer) pointsX.get(k)).intValue();
                        ys[k] = ((Integer) pointsY.get(k)).intValue();
                    }
                    // reject polygons whose non-adjacent edges cross each other
                    for (int m = 0; m < size; m++) {
                        // For edge m to m+1, n runs from m+2 to m+size-2, so the edge itself and
                        // both neighbours sharing a vertex are skipped; with 4 points, edge 0-1 is
                        // tested only against edge 2-3. Indices wrap modulo size to close the
                        // polygon.
                        for (int n = m + 2; n <= m + size - 2; n++) {
                            int idx1 = n % size;
                            int idx2 = (n + 1) % size;
                            if (GeoUtil.segmentsIntersect(xs[m], ys[m], xs[(m + 1) % size], ys[(m + 1) % size], xs[idx1], ys[idx1], xs[idx2], ys[idx2])) {
                                // The first crossing found aborts with a toast, and no area is
                                // built.
                                Toast.makeText(self.activity, R.string.bl_t_invalid_areashape, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
                ArrayList pointsXAll = self.pointsX;
                int polySize = pointsXAll.size();
                double area = 0.0d;
                // Fewer than three points leave area at 0, which passes the size test below.
                if (polySize > 2) {
                    polySize = pointsXAll.size();
                    double[] xs2 = new double[polySize];
                    double[] ys2 = new double[pointsXAll.size()];
                    for (int k = 0; k < pointsXAll.size(); k++) {
                        xs2[k] = ((Integer) pointsXAll.get(k)).intValue();
                        ys2[k] = ((Integer) pointsY.get(k)).intValue();
                    }
                    // polygon area by fanning triangles from the first point
                    for (int m = 2; m < polySize; m++) {
                        int prev = m - 1;
                        // Adds half the cross product of the two edges from point 0. Square
                        // (0,0),(10,0),(10,10),(0,10): m=2 adds (10*10-0*10)/2=50, m=3 adds
                        // (10*10-10*0)/2=50, total 100.
                        area += (((xs2[prev] - xs2[0]) * (ys2[m] - ys2[0])) - ((ys2[prev] - ys2[0]) * (xs2[m] - xs2[0]))) / 2.0d;
                    }
                    // The absolute value makes the result the same whether the points were drawn
                    // clockwise or counter-clockwise.
                    area = Math.abs(area);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("degE6 area=");
                sb.append(area);
                sb.append(",max=");
                sb.append(90000.0d * 1000000.0d);
                String logMsg = sb.toString();
                BatchLoader.logDebug(logMsg);
                // The limit 9.0E10 equals the logged max of 90000 times 1000000. An area exactly
                // at the limit is accepted, and anything larger gets the invalid-size toast.
                if (!(area > 9.0E10d)) {
                    self.buildAreaFromPoints();
                    return;
                }
                Toast.makeText(self.activity, R.string.bl_t_invalid_areasize, Toast.LENGTH_SHORT).show();
                return;
            case 4:
                self.finishBatch();
                return;
            case 5:
                boolean undoResult = self.undoLastPoint();
                // refreshOverlay is reached through self.activity, so it must run before that
                // reference is set to null below.
                self.activity.refreshOverlay();
                if (undoResult) {
                    // A true result from undoLastPoint clears the activity's tileSourceSettings
                    // and then drops the loader's reference to the activity.
                    self.activity.tileSourceSettings = null;
                    self.activity = null;
                    return;
                }
                return;
            case 6:
                MainAct activity2 = self.activity;
                String[] labels = self.activity.getResources().getStringArray(R.array.bl_sortmode);
                String[] numbers = new String[]{"0", "1", "2", "3"};
                // The choice dialog stores its pick under F27 as one of the strings 0 to 3,
                // starting with the second entry selected; DispatchTask2 in mode 6 receives the
                // result.
                int currentSort = 1;
                DispSettingAct.showChoiceDialog(activity2, "F27", activity2.getString(R.string.ba_menu_listreverse), labels, numbers, currentSort, new DispatchTask2(6, this));
                return;
            case 7:
                ArrayList items = self.items;
                // Refresh is only toggled when the list exists and holds more than one entry.
                if (items != null && items.size() > 1) {
                    if (!self.refreshing) {
                        self.refreshing = true;
                        self.button.setText(R.string.bl_stop_refresh);
                        // Clears cacheMap, then calls onChanged on each observer registered with
                        // the adapter so views bound to it reload.
                        self.cacheMap.clear();
                        for (DataSetObserver observer1 : (HashSet<DataSetObserver>) self.adapter.observers) {
                            observer1.onChanged();
                        }
                        return;
                    }
                    // A second tap while refreshing only clears the flag and restores the label;
                    // the cache is left as is.
                    self.refreshing = false;
                    self.button.setText(R.string.bl_refresh);
                    return;
                }
                return;
            default:
                BatchLoader.toggleSelectMode(self);
                return;
        }
    }
}
