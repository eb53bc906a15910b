/*
 * Delegates run to the Runnable fixed at construction and adds no behaviour of its own.
 */
package prefs;

/** A link's click handed on to the task that set the link (app.dispatch.UiTask's default case). */
public final class PrefEditListener implements Runnable {
    private final Runnable task;

    public PrefEditListener(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A null task is accepted by the constructor and only throws NullPointerException here.
        task.run();
    }
}
