/*
 * Lets the MediaStore query hand over each photo as it is found. PhotoLoaderThread implements it
 * to fill the photo list.
 */
package com.selrovio.chizroid;

/**
 * Receives the photos that PickedPhotoSelectAct.queryMediaStore finds, newest first: the time in
 * milliseconds and the photo's content uri.
 */
public interface PhotoCallback {
    void onPhoto(long timeMs, String uri);
}
