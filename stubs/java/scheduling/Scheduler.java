package scheduling;

import java.util.concurrent.Executor;

/**
 * Stand-in for the executor behind a serial task queue (library code in app.dispatch.DispatchTask
 * kind 2): a pass that ran its share of tasks is handed back to run the rest later.
 */
public class Scheduler {
    public final Executor executor;

    public Scheduler(Executor executor) {
        this.executor = executor;
    }

    public void reschedule(worker.TaskQueue queue, Runnable pass) {
        executor.execute(pass);
    }
}
