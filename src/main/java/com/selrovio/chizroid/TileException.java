package com.selrovio.chizroid;

/**
 * A map image for the watch that could not be made; ImageProvider then answers with no image.
 */
public class TileException extends RuntimeException {
}
