/*
 * Maps one file's load percentage into a share of the whole load, refreshes the task's view, and
 * reports whether loading may go on.
 */
package geojson;

import app.ui.BookmarkConfirmTask;
import app.ui.GeoJsonParser;
import app.ui.IndexFilter;

/**
 * Progress of one file in a GeoJSON layer load: the file's percentage becomes the parser's overall
 * progress, the task's refresh runs, and a stop request ends the file.
 */
public final class LoadProgressCallback implements IndexFilter {
    public final BookmarkConfirmTask task;
    public final int percentPerItem;
    public final int index;

    public LoadProgressCallback(BookmarkConfirmTask task, int percentPerItem, int index) {
        this.task = task;
        this.percentPerItem = percentPerItem;
        this.index = index;
    }

    @Override
    public boolean accepts(int percent) {
        GeoJsonParser parser = (GeoJsonParser) task.owner;
        // Each file owns percentPerItem points; file 2 of 4, at 25 each and 40 %, gives 50 +
        // 1000/100 = 60, with integer division rounding down.
        parser.progress = index * percentPerItem + percent * percentPerItem / 100;
        ((Runnable) task.target).run();
        // Returning false once stopRequested is set tells the parser to stop reading this file.
        return !parser.stopRequested;
    }
}
