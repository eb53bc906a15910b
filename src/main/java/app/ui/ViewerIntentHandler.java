/*
 * Receives the result of a Google Play services call made for a panorama and opens the viewer it
 * returns. The result is cast to ViewerResult. A status code above zero is logged as an error and
 * stops there. Otherwise the viewer intent is logged and started only when it is not null.
 */
package app.ui;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.selrovio.chizroid.PanoramaViewAct;
import panorama.ViewerResult;

public final class ViewerIntentHandler implements ResultCallback<Result> {
    public final PanoramaViewAct activity;

    public ViewerIntentHandler(PanoramaViewAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Result result) {
        onViewerResult(result);
    }

    public final void onViewerResult(Result result) {
        ViewerResult operation = (ViewerResult) result;
        // Play services success codes are zero or negative, so only positive codes count as
        // failures.
        if (operation.status.code > 0) {
            PanoramaViewAct.debugLog("error: " + operation);
            return;
        }
        Intent intent = operation.viewerIntent;
        PanoramaViewAct.debugLog("found viewerIntent: " + intent);
        if (intent != null) {
            this.activity.startActivity(intent);
        }
    }
}
