package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for the play-services task source that a location call completes (named
 * without its type): done with no value, or failed.
 */
public class TaskCompletion extends TaskCompletionSource<Void> {
}
