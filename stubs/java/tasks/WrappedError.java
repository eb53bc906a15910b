package tasks;

/** Stand-in for the task library's wrapper of a failure (library code in app.dispatch.DispatchTask kind 3). */
public class WrappedError extends RuntimeException {
    public WrappedError(Throwable cause) {
        super(cause);
    }
}
