// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning): its model is native code
// that cannot load here, so the scanner decodes the frame's luminance with ZXing, looking only for the
// formats set in the options, and reports each code's value, format and bounding box.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : Closeable {
    private val executor = Executors.newSingleThreadExecutor()
    // Given with each decode: ZXing's reader drops hints set beforehand when it decodes without them.
    private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats.map { format -> FORMATS.getValue(format) }, DecodeHintType.TRY_HARDER to true)
    private val reader = GenericMultipleBarcodeReader(MultiFormatReader())

    /** Decodes the frame as it lies: the codes' bounds are in the frame's coordinates. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
        val source = PlanarYUVLuminanceSource(image.bytes, image.width, image.height, 0, 0, image.width, image.height, false)
        val results = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        results.map { result ->
            val xs = result.resultPoints.map { it.x.toInt() }
            val ys = result.resultPoints.map { it.y.toInt() }
            val format = FORMATS.entries.first { it.value == result.barcodeFormat }.key
            Barcode(result.text, format, Rect(xs.min(), ys.min(), xs.max(), ys.max()))
        }
    }

    override fun close() {
        executor.shutdown()
    }

    private companion object {
        val FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
