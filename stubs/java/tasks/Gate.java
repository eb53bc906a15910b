package tasks;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the task library's queue of waiting jobs (library code in app.dispatch.DispatchTask kind 4). */
public class Gate {
    public final Object lock = new Object();
    public final List<Job> queue = new ArrayList<Job>();
}
