package com.google.zxing.datamatrix.detector;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for the Data Matrix detector's private ResultPointsAndTransitions of ZXing (not public in
 * the served core 3.5.4): two points and the black/white transitions counted between them, as
 * app.ui.RouteApi.countTransitions returns it.
 */
public final class ResultPointsAndTransitions {
    public final ResultPoint from;
    public final ResultPoint to;
    public final int transitions;

    public ResultPointsAndTransitions(ResultPoint from, ResultPoint to, int transitions) {
        this.from = from;
        this.to = to;
        this.transitions = transitions;
    }
}
