/*
 * Detector result that also carries a try-harder flag, a width and a height, all fixed at
 * construction alongside the matrix and points held by DetectorResult.
 */
package app.decode;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

public final class DecodeAttempt extends DetectorResult {
    public final boolean tryHarder;
    public final int width;
    public final int height;

    public DecodeAttempt(BitMatrix matrix, ResultPoint[] points, boolean tryHarder, int width, int height) {
        super(matrix, points);
        this.tryHarder = tryHarder;
        this.width = width;
        this.height = height;
    }
}
