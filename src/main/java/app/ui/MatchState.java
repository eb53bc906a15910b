package app.ui;

/**
 * Holds the cheapest candidate seen. A bestCost of -1 means none has been offered yet.
 */
public final class MatchState {
    public int bestCost = -1;
    public int matchA;
    public int matchB;
    public int matchD;
    public int matchE = -1;
    public boolean found;
    public int matchG;
    public int matchH;

    public final void reset() {
        matchD = 0;
        matchE = -1;
        found = false;
        matchA = 0;
        matchH = 0;
        matchG = 0;
        matchB = 0;
        bestCost = -1;
    }

    // keeps the candidate only if it is cheaper than the current best (or none is set yet)
    public final void offerCandidate(int cost, int indexA, int indexB, int indexD, int indexE) {
        // An equal cost does not replace the current match, so the first of equally cheap
        // candidates is kept.
        if (cost >= bestCost && bestCost >= 0) {
            return;
        } else {
            matchA = indexA;
            matchD = indexD;
            matchB = indexB;
            matchE = indexE;
            bestCost = cost;
        }
    }
}
