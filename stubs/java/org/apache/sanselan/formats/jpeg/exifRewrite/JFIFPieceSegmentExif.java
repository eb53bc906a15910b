package org.apache.sanselan.formats.jpeg.exifRewrite;

/**
 * Stand-in for Sanselan 0.97's private ExifRewriter.JFIFPieceSegmentExif: an APP1 segment that
 * starts with the EXIF identifier (app.ui.RouteApi.readSegment keeps these apart).
 */
public class JFIFPieceSegmentExif extends JFIFPieceSegment {
    public JFIFPieceSegmentExif(int marker, byte[] markerBytes, byte[] markerLengthBytes, byte[] segmentData) {
        super(marker, markerBytes, markerLengthBytes, segmentData);
    }
}
