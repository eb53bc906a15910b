/*
 * A plain holder filled by RoutelabApi.search; every field is set from one tab-separated line.
 */
package com.selrovio.chizroid.routelab;

import java.util.Calendar;

/** One route of a RouteLab search answer. */
public final class RoutelabItem {
    public String id;
    public String title;
    public String author;
    public Calendar date;
    public String tags;
    public String summary;
}
