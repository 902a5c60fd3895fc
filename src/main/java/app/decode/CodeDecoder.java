package app.decode;

import barcode.BarcodeFormat;
import barcode.DecodeHintType;
import barcode.FormatException;
import barcode.NotFoundException;
import barcode.Reader;
import barcode.ResultMetadataType;
import barcode.ResultPoint;
import barcode.ResultPointCallback;
import barcode.ScanResult;

import common.DecodeResult;

import decoding.Decoder;

import java.util.List;
import java.util.Map;

import locator.Detector;

import scan.Detection;

public final class CodeDecoder implements Reader {
    @Override
    public final ScanResult decode(Detection image) throws NotFoundException, FormatException {
        return this.decode(image, null);
    }

    @Override
    public final ScanResult decode(Detection image, Map hints) throws NotFoundException, FormatException {
        // One detector serves both passes, so the retry looks at the same image.
        Detector detector = new Detector(image.getImage());
        DecodeResult decoded = null;
        ResultPoint[] points = null;
        NotFoundException notFound;
        FormatException formatError;

        try {
            DecodeAttempt attempt = detector.attempt(false);
            points = (ResultPoint[]) attempt.points;
            decoded = (new Decoder()).decode(attempt);
            notFound = null;
            formatError = null;
        } catch (NotFoundException e) {
            notFound = e;
            formatError = null;
        } catch (FormatException e) {
            formatError = e;
            notFound = null;
        }

        // Second attempt; if it fails too, the first attempt's error wins.
        if (decoded == null) {
            try {
                DecodeAttempt attempt = detector.attempt(true);
                points = (ResultPoint[]) attempt.points;
                decoded = (new Decoder()).decode(attempt);
            } catch (NotFoundException | FormatException e) {
                if (notFound != null) {
                    throw notFound;
                }

                if (formatError != null) {
                    throw formatError;
                }

                // Reached only when the first pass returned null without throwing, so no earlier
                // error exists to rethrow.
                throw e;
            }
        }

        // Hints are null when called through the one-argument overload.
        if (hints != null) {
            ResultPointCallback callback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                // Points come from whichever pass produced the decoded result, so the callback
                // sees the returned result's corners.
                int count = points.length;
                for (int index = 0; index < count; index++) {
                    callback.foundPossibleResultPoint(points[index]);
                }
            }
        }

        String text = decoded.text;
        byte[] raw = decoded.raw;
        System.currentTimeMillis();
        // The format is always reported as AZTEC, whichever pass succeeded.
        ScanResult result = new ScanResult(text, raw, points, BarcodeFormat.AZTEC, 0);
        List byteSegments = decoded.byteSegments;
        // Optional metadata is attached only when the decoder supplied it.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoded.ecLevel;
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

    /**
     * Keeps no state between calls, so there is nothing to reset.
     */
    @Override
    public final void reset() {
    }
}
