package app.ui;

public final class DeferredRunner implements Runnable {

    public final int kind;
    public final SearchTimeoutRunnable target;

    public DeferredRunner(SearchTimeoutRunnable target, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every kind asks the owner to request the stored provider again, so kind does not change the
        // behaviour.
        switch (this.kind) {
            case 0:
                this.target.owner.startRequest(this.target.provider);
                break;
            default:
                this.target.owner.startRequest(this.target.provider);
                break;
        }
    }
}
