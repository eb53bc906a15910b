/*
 * Keeps one alignment-pattern centre with its module size, matching and averaging sightings as
 * ZXing's class does.
 */
package alignment;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for ZXing's QR alignment pattern (com.google.zxing:core keeps its constructor
 * package-private): a centre with the module size it was measured at.
 */
public final class AlignmentPattern extends ResultPoint {
    public final float estimatedModuleSize;

    public AlignmentPattern(float posX, float posY, float estimatedModuleSize) {
        super(posX, posY);
        this.estimatedModuleSize = estimatedModuleSize;
    }

    /** Same place (within one module) and a module size that agrees. */
    public boolean aboutEquals(float moduleSize, float i, float j) {
        if (Math.abs(i - getY()) <= moduleSize && Math.abs(j - getX()) <= moduleSize) {
            float diff = Math.abs(moduleSize - estimatedModuleSize);
            return diff <= 1.0f || diff <= estimatedModuleSize;
        }
        return false;
    }

    /** The average of this centre and a new sighting of it. */
    public AlignmentPattern combineEstimate(float i, float j, float newModuleSize) {
        return new AlignmentPattern((getX() + j) / 2.0f, (getY() + i) / 2.0f, (estimatedModuleSize + newModuleSize) / 2.0f);
    }
}
