package location;

import android.os.Binder;
import android.os.Parcel;

import tasks.TaskCompletion;

/**
 * Stand-in for play-services' binder through which the location service reports the status of a
 * call (internal to the library): status 0 completes the task, any other fails it.
 */
public class StatusCallback extends Binder {
    public final Object result;
    public final TaskCompletion completion;

    public StatusCallback(Object result, TaskCompletion completion) {
        this.result = result;
        this.completion = completion;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        int status = data.readInt();
        if (status == 0) {
            completion.trySetResult(null);
        } else {
            completion.trySetException(new IllegalStateException("location service status " + status));
        }
        return true;
    }
}
