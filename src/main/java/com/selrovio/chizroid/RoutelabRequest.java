/*
 * Copies the list's page and search fields at construction, so the request thread reads fixed
 * values even if the activity changes them while the fetch runs.
 */
package com.selrovio.chizroid;

/** One page of RoutelabListAct's search: the page and conditions as the list holds them now. */
final class RoutelabRequest {
    final int page;
    final String keyword, authors, tags, geohash;

    RoutelabRequest(RoutelabListAct act) {
        page = act.page;
        // extra1 holds the keyword, extra2 the authors and extra3 the tags.
        keyword = act.extra1;
        authors = act.extra2;
        tags = act.extra3;
        geohash = act.geohash;
    }
}
