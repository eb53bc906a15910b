package worker;

import java.util.ArrayDeque;

/** Stand-in for a serial task queue (library code in app.dispatch.DispatchTask kind 2): tasks run one after another. */
public class TaskQueue {
    public final scheduling.Scheduler scheduler;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

    public TaskQueue(scheduling.Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized void add(Runnable r) {
        tasks.add(r);
    }

    public synchronized Runnable poll() {
        return tasks.poll();
    }
}
