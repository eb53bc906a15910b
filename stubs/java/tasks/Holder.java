package tasks;

/** Stand-in for the holder of a task-library job (library code in app.dispatch.DispatchTask kind 3). */
public class Holder {
    public Job job;
    /** The continuation run on the finished job; its result completes job. */
    public Task task;

    public interface Task {
        Object then(Job antecedent) throws Exception;
    }
}
