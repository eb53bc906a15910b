/*
 * Holds the RouteLab search fields, each starting as an empty string rather than null.
 */
package com.selrovio.chizroid;

/** RouteLab search conditions, kept by RoutelabListAct.saveCondition/loadCondition. */
final class RouteCondition {
    String author1 = "", author2 = "", tag1 = "", tag2 = "", keyword = "";
    boolean useGeohash;
}
