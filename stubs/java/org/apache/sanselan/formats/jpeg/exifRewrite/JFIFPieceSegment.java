package org.apache.sanselan.formats.jpeg.exifRewrite;

/**
 * Stand-in for Sanselan 0.97's ExifRewriter.JFIFPieceSegment, which the library keeps private:
 * one JPEG segment kept as read (marker, its two marker bytes, the two length bytes and the data),
 * collected by app.ui.RouteApi.readSegment.
 */
public class JFIFPieceSegment {
    public final int marker;
    public final byte[] markerBytes;
    public final byte[] markerLengthBytes;
    public final byte[] segmentData;

    public JFIFPieceSegment(int marker, byte[] markerBytes, byte[] markerLengthBytes, byte[] segmentData) {
        this.marker = marker;
        this.markerBytes = markerBytes;
        this.markerLengthBytes = markerLengthBytes;
        this.segmentData = segmentData;
    }
}
