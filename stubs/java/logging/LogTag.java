package logging;

/** Stand-in for a library's log tag that app.dispatch.DispatchTask kind 2 (library code) reads. */
public final class LogTag {
    public static final String TAG = "SerialExecutor";
}
