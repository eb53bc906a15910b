/*
 * Holds a one-element attribute array naming the platform gallery item background.
 */
package app.ui;

public abstract class GalleryAttrs {

    public static final int galleryAttrs[] = new int[]{
            android.R.attr.galleryItemBackground
    };
}
