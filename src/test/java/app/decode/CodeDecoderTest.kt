/*
 * Checks CodeDecoder on Aztec images made with zxing's writer: a plain symbol, a mirrored one and
 * a blank one. The image helper turns the writer's bit matrix into ARGB pixels and binarizes them
 * with HybridBinarizer. A result-point callback passed in the hints collects the corner points the
 * decoder reports.
 */
package app.decode

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.ResultPoint
import com.google.zxing.ResultPointCallback
import com.google.zxing.aztec.AztecWriter
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CodeDecoderTest {
    /** An image of an Aztec symbol made by zxing's writer, mirrored left to right when asked. */
    private fun image(text: String?, mirror: Boolean = false): BinaryBitmap {
        // A null text still encodes "x", only so the blank image gets a real size.
        val m = AztecWriter().encode(text ?: "x", BarcodeFormat.AZTEC, 120, 120)
        // Pixels are row-major: index it gives column it % width and row it / width. Mirroring
        // reads column width - 1 - x instead.
        val px = IntArray(m.width * m.height) {
            val x = it % m.width
            val black = text != null && m.get(if (mirror) m.width - 1 - x else x, it / m.width)
            // Set modules become opaque black. Everything else is -1, which is opaque white. A
            // null text leaves every pixel white.
            if (black) 0xFF000000.toInt() else -1
        }
        return BinaryBitmap(HybridBinarizer(RGBLuminanceSource(m.width, m.height, px)))
    }

    @Test
    fun decodesTextBytesAndCornersAndHandsTheCornersToTheCallback() {
        val seen = mutableListOf<ResultPoint>()
        val hints = mapOf(DecodeHintType.NEED_RESULT_POINT_CALLBACK to ResultPointCallback { seen += it })
        val result = CodeDecoder().decode(image("RIDER-42 ok"), hints)
        assertEquals("RIDER-42 ok", result.text)
        assertEquals(BarcodeFormat.AZTEC, result.barcodeFormat)
        assertTrue(result.rawBytes.isNotEmpty())
        assertEquals(4, result.resultPoints.size)
        // The callback must have received the same corners, in the same order, as the result
        // holds.
        assertArrayEquals(result.resultPoints, seen.toTypedArray())
        assertTrue(result.resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] is String)
    }

    @Test
    fun mirroredSymbolDecodesOnTheSecondPass() {
        assertEquals("RIDER-42 ok", CodeDecoder().decode(image("RIDER-42 ok", mirror = true)).text)
    }

    @Test(expected = NotFoundException::class)
    fun imageWithoutCodeThrowsNotFound() {
        CodeDecoder().decode(image(null))
    }
}
