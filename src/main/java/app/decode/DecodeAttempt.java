package app.decode;

import barcode.ResultPoint;

import common.BitMatrix;

import scan.Detection;

/**
 * Result of one detection pass; tryHarder records whether it came from the first pass (false) or
 * the retry (true).
 */
public final class DecodeAttempt extends Detection {
    public final boolean tryHarder;
    public final int width;
    public final int height;

    public DecodeAttempt(BitMatrix matrix, ResultPoint[] points, boolean tryHarder, int width, int height) {
        super(matrix, 20, points);
        this.tryHarder = tryHarder;
        this.width = width;
        this.height = height;
    }
}
