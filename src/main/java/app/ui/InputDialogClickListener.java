/*
 * A click handler for two dialogs, chosen by which constructor is used. Mode 0 confirms a file
 * import: it sets GeoJsonUtil.importConfirmed, wraps each selected path in a StorageFile, and
 * passes the files to a ResultCallback3. With them it passes the index and name from the button's
 * Pair tag, or 0 and an empty name when not editing. Mode 1 parses a multi-line text of tile
 * sources, one per line, then saves them and reopens the list dialog. If a line fails to parse, it
 * reopens the editor with the same text instead. The input view is a Button in mode 0 and an
 * EditText in mode 1.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final TextView input;
    public final boolean editing;
    public final int mode;
    public final Object target;

    public InputDialogClickListener(EditText editText, Activity activity, boolean z, Runnable runnable) {
        this.mode = 1;
        this.input = editText;
        this.activity = activity;
        this.editing = z;
        this.target = runnable;
    }

    public InputDialogClickListener(Activity activity, boolean z, Button button, ResultCallback3 resultCallback3) {
        this.mode = 0;
        this.activity = activity;
        this.editing = z;
        this.input = button;
        this.target = resultCallback3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // These defaults are passed on when mode 0 is not editing.
        int selectedIndex = 0;
        String selectedName = "";
        Activity activity = this.activity;
        boolean editing = this.editing;
        Object target = this.target;
        TextView input = this.input;
        switch (this.mode) {
            case 0:
                GeoJsonUtil.importConfirmed = true;
                // Files are added in the iteration order of selectedTargets, and each path is also
                // written to the debug log.
                ArrayList files = new ArrayList(GeoJsonUtil.selectedTargets.size());
                Iterator it = GeoJsonUtil.selectedTargets.iterator();
                while (it.hasNext()) {
                    String path = (String) it.next();
                    files.add(new StorageFile(activity, path));
                    AltitudeWorker.logDebug("csv:".concat(path));
                }
                if (editing) {
                    // The button's tag must be a Pair holding an Integer index and a String name,
                    // or the casts fail.
                    Pair pair = (Pair) ((Button)input).getTag();
                    selectedIndex = (Integer) pair.first;
                    selectedName = (String) pair.second;
                }
                ResultCallback3 resultCallback3 = (ResultCallback3) target;
                resultCallback3.onResult(selectedIndex, selectedName, files);
                break;
            default:
                // The dialog is dismissed before parsing, so each outcome below opens a new dialog
                // rather than returning to this one.
                dialogInterface.dismiss();
                String text = ((EditText)input).getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    ArrayList sources = new ArrayList();
                    StringBuilder warnings = new StringBuilder();
                    // Each line is trimmed before use, so blank lines are skipped and a trailing
                    // carriage return is dropped.
                    String[] lines = text.split("\n");
                    // line numbers are 1-based for the error message
                    int lineNo = 1;
                    while (lineNo <= lines.length) {
                        String line = lines[lineNo - 1].trim();
                        if (!TextUtils.isEmpty(line)) {
                            StringBuilder message = new StringBuilder();
                            // A null result means the line failed to parse; a non-null result with
                            // a non-empty message parsed but carries warnings.
                            CellSourceParser cellSourceParser = CellSourceParser.parse(activity, line, message, true);
                            if (cellSourceParser == null) {
                                // On the first bad line nothing is saved. The editor reopens with
                                // the full text, and an error dialog shows the line number, the
                                // line and the parser's message; for example, a bad third line
                                // reports 3.
                                TileMapUtil.showEditLayerDialog(activity, text, editing, (Runnable) target);
                                TileMapUtil.showInfoDialog(activity, activity.getString(R.string.tmex_cerr, Integer.valueOf(lineNo)), TextBuilder.StringUtil.n(line, "\n").append(message.toString()).toString());
                                return;
                            }
                            if (message.length() > 0) {
                                warnings.append(line).append("\n");
                                warnings.append(message.toString()).append("\n");
                            }
                            sources.add(cellSourceParser);
                        }
                        lineNo++;
                    }
                    // This is reached only when every non-empty line parsed. Warnings are shown
                    // after the list dialog, with an empty title.
                    TileMapUtil.saveTileMapList(activity, sources);
                    Runnable runnable = (Runnable) target;
                    TileMapUtil.showTileMapListDialog(activity, editing, runnable);
                    if (warnings.length() > 0) {
                        TileMapUtil.showInfoDialog(activity, "", warnings.toString());
                        return;
                    }
                    return;
                }
                // Empty text reopens the editor rather than saving an empty list.
                TileMapUtil.showEditLayerDialog(activity, text, editing, (Runnable) target);
                break;
        }
    }
}
