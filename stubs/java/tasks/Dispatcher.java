package tasks;

/** Stand-in for the task library's dispatcher (library code in app.dispatch.DispatchTask kind 3): a cancelled job is finished. */
public class Dispatcher {
    public void finish(Job job) {
        synchronized (job.lock) {
            job.done = true;
        }
    }
}
