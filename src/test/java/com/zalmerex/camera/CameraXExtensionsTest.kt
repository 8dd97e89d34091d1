/*
 * Tests two camera helpers: converting a YUV_420_888 ImageProxy into an NV21 byte array, and
 * sizing PreviewSurfaceView to a frame's aspect ratio. The first test builds a fake ImageProxy
 * whose planes wrap hand-laid byte arrays. The second measures the view against an exact 1080 by
 * 1080 spec after each call to setAspectRatio.
 */
package com.zalmerex.camera

import android.graphics.ImageFormat
import android.view.View.MeasureSpec
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.core.app.ApplicationProvider
import com.zalmerex.camera.util.extensions.yuv_420_888toNv21
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraXExtensionsTest {
    /**
     * This is a minimal PlaneProxy over a heap ByteBuffer, with strides passed in so padding and
     * interleaving can be laid out by hand.
     */
    private class Plane(override val rowStride: Int, override val pixelStride: Int, bytes: ByteArray) : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
    }

    @Test
    fun yuvWithPaddedRowsAndInterleavedChromaBecomesNv21() {
        // 4x2 frame, Y rows padded to 6 bytes (the last row without padding, as devices give it),
        // U and V views of one interleaved UVUV row padded to 6 bytes.
        val y = byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8)
        // U and V are overlapping views of this row, each read every second byte: U is bytes 0 to
        // 2, giving 10 and 11, and V is bytes 1 to 3, giving 20 and 21.
        val uv = byteArrayOf(10, 20, 11, 21, 0, 0)
        val image = object : ImageProxy {
            override val format = ImageFormat.YUV_420_888
            override val width = 4
            override val height = 2
            override val planes = arrayOf<ImageProxy.PlaneProxy>(Plane(6, 1, y), Plane(6, 2, uv.copyOfRange(0, 3)), Plane(6, 2, uv.copyOfRange(1, 4)))
            override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
            override fun close() {}
        }
        val nv21 = image.yuv_420_888toNv21()
        // NV21 is the 8 luma bytes without padding, followed by V and U alternating (20, 10, 21,
        // 11). A 4x2 frame needs 8 + 4 = 12 bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11), nv21.copyOf(12))
    }

    @Test
    fun setAspectRatioSwapsSidewaysFramesAndIgnoresOtherAngles() {
        val view = PreviewSurfaceView(ApplicationProvider.getApplicationContext())
        fun measured(): Pair<Int, Int> {
            val spec = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY)
            view.measure(spec, spec)
            return view.measuredWidth to view.measuredHeight
        }
        view.setAspectRatio(1920, 1080, 0)
        // At rotation 0 the frame stays landscape, so a width of 1080 gives a height of about 1080
        // * 1080 / 1920 = 607.5, which is measured as 608.
        assertEquals(1080 to 608, measured())
        view.setAspectRatio(1920, 1080, 90)
        assertEquals(608 to 1080, measured())
        // An angle of 45 leaves the previous sideways ratio in place instead of resetting it.
        view.setAspectRatio(1920, 1080, 45)
        assertEquals(608 to 1080, measured())
        // With aspectFill the view covers the spec instead of fitting inside it, so the portrait
        // frame measures 1080 by 1920, taller than the spec.
        view.aspectFill = true
        view.setAspectRatio(1920, 1080, 270)
        assertEquals(1080 to 1920, measured())
    }
}
