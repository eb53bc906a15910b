package tasks;

/** Stand-in for the holder of a task-library job (library code in app.dispatch.DispatchTask kind 3). */
public class Holder {
    public Job job;
}
