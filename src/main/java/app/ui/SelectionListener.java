/*
 * Handles spinner selections in one of two ways, fixed by the constructor. In mode 0 a checkbox is
 * shown only while the spinner's first item is selected and is removed from the layout otherwise.
 * In mode 1 the selected position picks a mode for the figure editor held in MapOverlay.navState,
 * which is then refreshed with its draw state reset. Next, the mode of the editor given at
 * construction decides the follow-up: the track import style dialog, the bookmark import
 * confirmation, or an overlay redraw.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final KeyEvent.Callback view;
    public final Object source;
    public final int mode;

    private void onNothingSelectedVisibility(AdapterView parent) {
    }
    private void onNothingSelectedFigureMode(AdapterView parent) {
    }

    public SelectionListener(CheckBox checkBox, Spinner spinner) {
        this.mode        = 0;
        this.view    = (KeyEvent.Callback) checkBox;
        this.source = spinner;
    }

    public SelectionListener(GeoJsonFigureEditor editor, MainAct act){
        this.mode = 1;
        this.source = editor;
        this.view = act;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long l) {
        switch(this.mode){
            case 0:
                // For example, position 0 gives VISIBLE, while position 2 gives GONE, so the
                // checkbox takes no space.
                int visibility = ((Spinner)this.source).getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE;
                ((CheckBox)this.view).setVisibility(visibility);
                break;
            default:
                // Acts on the editor held in MapOverlay.navState and does nothing while it is null.
                GeoJsonFigureEditor editor1 = MapOverlay.navState;
                if (editor1 != null) {
                    // The position indexes modeOrder directly, so the spinner must not have more
                    // items than modeOrder has entries.
                    editor1.mode = GeoJsonFigureEditor.modeOrder[position];
                    editor1.refreshUi();
                    editor1.drawState = 0;
                    // The branch below reads the mode of the editor passed to the constructor, not
                    // the mode of the editor in navState.
                    GeoJsonFigureEditor editor = (GeoJsonFigureEditor) this.source;
                    int editMode = editor.mode;
                    ArrayList actionHistory = editor.actionHistory;
                    if (editMode == 4) {
                        // Variant 0 or 1 of MainActRunnable, wrapping this listener, is handed to
                        // the dialog as the step to run afterwards.
                        MainActRunnable afterMode = new MainActRunnable(this, 0);
                        MainAct act = editor.activity;
                        float density = editor.density;
                        GeoJsonParser figureStore = editor.figureStore;
                        int layerId = editor.layerId;
                        GeoJsonFigureEditor.showTrackImportStyleDialog(act, density, figureStore, layerId, actionHistory, afterMode);
                        // The fit spinner is reset to its first item without animation once the
                        // dialog has been started.
                        editor.fitSpinner.setSelection(0, false);
                    } else if (editMode == 5) {
                        MainActRunnable afterMode = new MainActRunnable(this, 1);
                        Activity act = editor.activity;
                        float density = editor.density;
                        GeoJsonParser figureStore = editor.figureStore;
                        int layerId = editor.layerId;
                        GeoJsonFigureEditor.confirmImportBookmarks(act, density, figureStore, layerId, actionHistory, afterMode);
                        editor.fitSpinner.setSelection(0, false);
                    } else if (editMode != 6 && editMode != 3) {
                        break;
                    } else {
                        editor.activity.refreshOverlay();
                    }
                }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Clearing the selection has no effect in either mode.
        int mode = this.mode;
    }
}
