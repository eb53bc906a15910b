/*
 * Carries a recursive file count back as one object, with a flag for an incomplete count.
 */
package androidx.appcompat.app;

/**
 * A file count from FileLib.countFileRecursive (CacheCapacityHelper.countFiles): count is the
 * number of files, stoppedEarly is set when the native count came back negative, i.e. the count
 * stopped early.
 */
public final class FileCount {
    public long count;
    public boolean stoppedEarly;
}
