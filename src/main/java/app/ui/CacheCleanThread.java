/*
 * Runs as a background thread that deletes files from one directory. Kind 0 deletes only files
 * whose name ends in .$$$ and logs how many it removed. Any other kind deletes every listed file
 * and logs each path along with the result of its delete call.
 */
package app.ui;

import java.io.File;

public final class CacheCleanThread extends Thread {
    public final int kind;
    public final File dir;

    public CacheCleanThread(int kind, File dir) {
        super();
        this.kind = kind;
        this.dir = dir;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                File[] files = BookmarkStorage.listFilesSafe(dir, null);
                int count = 0;
                for (File f : files) {
                    String name = f.getName();
                    if (name.endsWith(".$$$")) {
                        f.delete();
                        // The count goes up even when delete returns false, so it counts matching
                        // names rather than confirmed deletions.
                        count++;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("delC finish:");
                String s = sb.append(count).toString();
                BookmarkStorage.logFileDebug(s);
                break;
            }
            default: {
                File[] files = BookmarkStorage.listFilesSafe(dir, null);
                for (File f : files) {
                    // The boolean from delete is logged but otherwise ignored, so a failed delete
                    // does not stop the loop.
                    boolean deleted = f.delete();
                    StringBuilder sb = new StringBuilder();
                    sb.append("DACFile delete:")
                            .append(f.getAbsolutePath())
                            .append(":")
                            .append(deleted);
                    String s = sb.toString();
                    TrackStore.logDebug(s);
                }
            }
        }
    }
}
