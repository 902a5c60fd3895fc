/*
 * ZXing Reader that decodes Aztec symbols only. It binarizes the image, first tries to detect and
 * decode an unmirrored symbol, and retries with a mirrored one if that fails. It then builds a
 * Result from the points, text, raw bytes and optional metadata of whichever attempt succeeded. No
 * state is kept between calls, so reset does nothing.
 */
package app.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class CodeDecoder implements Reader {
    @Override
    public final Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return this.decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException {
        // getBlackMatrix can throw NotFoundException before either attempt runs; the same detector
        // serves both attempts.
        Detector detector = new Detector(image.getBlackMatrix());
        DecoderResult decoded = null;
        ResultPoint[] points = null;
        NotFoundException notFound;
        FormatException formatError;

        try {
            // false asks for an unmirrored symbol; the points are saved before decoding so the
            // point callback can receive them later.
            AztecDetectorResult attempt = detector.detect(false);
            points = attempt.getPoints();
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
                AztecDetectorResult attempt = detector.detect(true);
                points = attempt.getPoints();
                decoded = (new Decoder()).decode(attempt);
            } catch (NotFoundException | FormatException e) {
                // The first attempt's error wins, so a not-found or format error from the
                // unmirrored try is reported in place of the mirrored one.
                if (notFound != null) {
                    throw notFound;
                }

                if (formatError != null) {
                    throw formatError;
                }

                throw e;
            }
        }

        if (hints != null) {
            // If a callback is supplied in the hints, it receives every result point of the
            // successful attempt, in order.
            ResultPointCallback callback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                int count = points.length;
                for (int index = 0; index < count; index++) {
                    callback.foundPossibleResultPoint(points[index]);
                }
            }
        }

        String text = decoded.getText();
        byte[] raw = decoded.getRawBytes();
        // The timestamp passed to Result is fixed at 0.
        Result result = new Result(text, raw, points, BarcodeFormat.AZTEC, 0);
        List byteSegments = decoded.getByteSegments();
        // Metadata entries are added only when the decoder supplied them.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoded.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

    /**
     * Nothing to clear, because each decode builds its own detector and decoder.
     */
    @Override
    public final void reset() {
    }
}
