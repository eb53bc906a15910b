/*
 * parse reads nine comma-separated floats into a to i in order, so "1,2,3,4,5,6,7,8,9" gives a = 1
 * and i = 9. Extra values are ignored, while fewer than nine values or a non-number throws.
 */
package com.selrovio.chizroid.smart;

/**
 * The frame of a rendered map as ImageProvider's RenderInfo text gives it: a width, b minX,
 * c spanX, d offsetX, e height, f minY, g spanY, h offsetY, i scale.
 */
public final class MapTransform {
    public float a, b, c, d, e, f, g, h, i;

    public static MapTransform parse(String text) {
        String[] v = text.split(",");
        MapTransform t = new MapTransform();
        t.a = Float.parseFloat(v[0]);
        t.b = Float.parseFloat(v[1]);
        t.c = Float.parseFloat(v[2]);
        t.d = Float.parseFloat(v[3]);
        t.e = Float.parseFloat(v[4]);
        t.f = Float.parseFloat(v[5]);
        t.g = Float.parseFloat(v[6]);
        t.h = Float.parseFloat(v[7]);
        t.i = Float.parseFloat(v[8]);
        return t;
    }
}
