package app.ui;

import java.util.ArrayList;

/**
 * Receives the files chosen in a file list: mode and name come from the list's group chooser.
 */
public interface FileListCallback {
    void onResult(int mode, String name, ArrayList files);

    void onFinished();
}
