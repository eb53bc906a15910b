package app.ui;

/**
 * The action AsyncLoadTask keeps in SHARED_ACTION: only its kind is set; nothing reads it yet.
 */
public final class IndexedAction {
    public final int kind;

    public IndexedAction(int kind) {
        this.kind = kind;
    }
}
