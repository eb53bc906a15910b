/*
 * routeUrl, imageUrl and gpxUrl join HOST, a fixed path and the raw id. search builds a query URL
 * with param, downloads it through fetch and turns each usable line into a RoutelabItem. Lines
 * that cannot be used are dropped.
 */
package com.selrovio.chizroid.routelab;

import app.ui.GeoJsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * RouteLab's route search, over the app's OkHttp client. HOST is a placeholder host; a search
 * answers one route a line: id, title, author, date (yyyyMMdd), tags, summary, tab-separated,
 * PAGE_SIZE a page.
 */
public final class RoutelabApi {
    public static final String HOST = "routelab.example";
    public static final int PAGE_SIZE = 20;

    /**
     * The id is appended as given, without URL encoding.
     */
    public static String routeUrl(String id) {
        return "https://" + HOST + "/route/watch?id=" + id;
    }

    public static String imageUrl(String id) {
        return "https://" + HOST + "/route/image?id=" + id;
    }

    public static String gpxUrl(String id) {
        return "https://" + HOST + "/route/gpx?id=" + id;
    }

    /** Page page (from 1) of the routes matching every condition given; a null or empty one is left out. */
    public static List<RoutelabItem> search(int page, String keyword, String authors, String tags, String geohash) throws IOException {
        // For page 2 with only tags "x", the URL ends "/route/search?page=2&tag=x"; the conditions
        // always follow in this fixed order.
        String url = "https://" + HOST + "/route/search?page=" + page + param("keyword", keyword)
                + param("author", authors) + param("tag", tags) + param("geohash", geohash);
        List<RoutelabItem> list = new ArrayList<>();
        for (String line : new String(fetch(url), "UTF-8").split("\n")) {
            // The limit -1 keeps trailing empty columns, so a route with an empty summary still
            // has six fields; a blank line has one field and is skipped.
            String[] cs = line.split("\t", -1);
            if (cs.length < 6) continue;
            RoutelabItem ri = new RoutelabItem();
            ri.id = cs[0];
            ri.title = cs[1];
            ri.author = cs[2];
            ri.date = Calendar.getInstance();
            ri.date.clear();
            // Characters 0-3 are the year, 4-5 the month minus one (Calendar counts months from
            // 0), and 6-7 the day. clear() first drops the current time, so the date stands at
            // midnight. A short or non-numeric date throws an unchecked exception out of search.
            ri.date.set(Integer.parseInt(cs[3].substring(0, 4)), Integer.parseInt(cs[3].substring(4, 6)) - 1, Integer.parseInt(cs[3].substring(6, 8)));
            ri.tags = cs[4];
            ri.summary = cs[5];
            list.add(ri);
        }
        return list;
    }

    public static byte[] fetch(String url) throws IOException {
        // try-with-resources closes the response whether the bytes are read or an exception is
        // thrown.
        try (Response res = GeoJsonUtil.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!res.isSuccessful()) throw new IOException("res code=" + res.code());
            return res.body().bytes();
        }
    }

    private static String param(String name, String value) throws IOException {
        // URLEncoder uses form encoding, so a keyword "a b" becomes "&keyword=a+b".
        return value == null || value.isEmpty() ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
    }
}
