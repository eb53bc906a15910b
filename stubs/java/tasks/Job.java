package tasks;

/**
 * Stand-in for a task-library job (library code in app.dispatch.DispatchTask kinds 3 and 4):
 * done once, with a result or failed, under its lock.
 */
public class Job {
    public final Object lock = new Object();
    public boolean done;
    public boolean cancelled;
    public Dispatcher dispatcher;
    public Object result;

    public void complete(Object value) {
        synchronized (lock) {
            done = true;
            result = value;
        }
    }

    public void fail(Exception e) {
        synchronized (lock) {
            done = true;
        }
    }
}
