/*
 * Runs after the permission step: finds the MainAct through the owner chain, rebuilds the zip from
 * files, then shows the send confirmation on the UI thread.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares the chosen GeoJSON layers (TrackTaskRunnable kind 15): once the nearby-devices
 * permission (request 107) allows it, the data and style files are zipped into zipFile under
 * root and the send confirmation opens with the layer name as its title.
 */
public final class ExportShareTask implements Runnable {
    public final TrackTaskRunnable owner;
    public final String name;
    public final File zipFile;
    public final ArrayList files;
    public final String root;

    public ExportShareTask(TrackTaskRunnable owner, String name, File zipFile, ArrayList files, String root) {
        this.owner = owner;
        this.name = name;
        this.zipFile = zipFile;
        this.files = files;
        this.root = root;
    }

    @Override
    public void run() {
        final MainAct activity = ((MainActAction) ((DialogClickHandler3) owner.target).owner).activity;
        // Any earlier file at zipFile is removed before the new archive is written.
        zipFile.delete();
        // files must hold only File objects, or toArray throws ArrayStoreException.
        AppUtils.zipFiles(zipFile, root, (File[]) files.toArray(new File[0]), false, null);
        // The confirmation is posted to the UI thread, since run may execute off it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.selrovio.chizroid.BluetoothAct.showSendConfirm(activity, name, zipFile, 103);
            }
        });
    }
}
