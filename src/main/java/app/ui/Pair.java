/*
 * Immutable two-value holder whose equality and hash both depend on both components.
 */
package app.ui;

public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F o, S o2) {
        this.first = o;
        this.second = o2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        try {
            Pair pair = (Pair) obj;
            if (this.first.equals(pair.first) && this.second.equals(pair.second)) {
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Equal pairs hash alike: a first hash of 1 and a second hash of 2 give (1 + 527) * 31 + 2
        // = 16370.
        return ((this.first.hashCode() + 527) * 31) + this.second.hashCode();
    }
}
