package androidx.appcompat.app;

/**
 * A file count from FileLib.countFileRecursive (CacheCapacityHelper.countFiles): a is the number of
 * files, b is set when the native count came back negative, i.e. the count stopped early.
 */
public final class FileCount {
    public long a;
    public boolean b;
}
