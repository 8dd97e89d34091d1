/*
 * Drives BarcodeScanActivity through its ActivityResult contract. launch builds the intent from a
 * configuration, sets the activity up and consumes the first result. Each test then feeds
 * detections straight to onBarcodesDetected and reads the finished result back through
 * parseResult. output may only be called once the activity is expected to have finished, because
 * it idles the main looper and asserts isFinishing before parsing. The tests cover single mode,
 * batch mode with its bottom sheet, cancelling, and how the contract maps a cancelled or malformed
 * result.
 */
package com.zalmerex.barcodeflow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalmerex.R
import com.zalmerex.camera.SpatialBarcode
import com.zalmerex.camera.toBarcode
import com.zalmerex.scanflow.FlowOutput
import com.zalmerex.scanflow.ScanFlowErrorCode
import com.zalmerex.structureddata.Barcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * BarcodeScanActivity launched through its Contract finishes with the LICENSING error; the tests go
 * on behind that check, handing it detections as ScanFragment does.
 */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanActivityTest {
    private val contract = BarcodeScanActivity.Contract()
    private val qr = SpatialBarcode("https://example.org", Barcode.Type.QR_CODE)
    /**
     * The two fixtures have different values and types, so batch mode's count of distinct codes
     * can be checked.
     */
    private val ean = SpatialBarcode("4006381333931", Barcode.Type.EAN_13)

    private fun launch(configuration: BarcodeScanFlowConfiguration): BarcodeScanActivity {
        val intent = contract.createIntent(ApplicationProvider.getApplicationContext(), configuration)
        val activity = Robolectric.buildActivity(BarcodeScanActivity::class.java, intent).setup().get()
        // Asserting this result here makes every test stop at once if setup no longer finishes
        // with it.
        assertEquals(ScanFlowErrorCode.LICENSING, (output(activity) as FlowOutput.Error).error.code)
        return activity
    }

    private fun output(activity: BarcodeScanActivity): FlowOutput<BarcodeScanFlowResult> {
        // This runs work posted to the main looper, so a finish or setResult issued from a posted
        // task is visible before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // The shadow keeps the code and intent given to setResult, and parseResult turns them back
        // into a FlowOutput in the same way a caller of the contract would.
        return shadowOf(activity).let { contract.parseResult(it.resultCode, it.resultIntent) }
    }

    @Test
    fun singleModeEndsWithTheFirstCode() {
        val activity = launch(BarcodeScanFlowConfiguration())
        // Both codes arrive in one call, and single mode keeps only the first one, qr, and
        // vibrates.
        activity.onBarcodesDetected(listOf(qr, ean))
        assertEquals(FlowOutput.Success(BarcodeScanFlowResult(listOf(qr.toBarcode()))), output(activity))
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun batchModeGathersDistinctCodesUntilDone() {
        val activity = launch(BarcodeScanFlowConfiguration(isBatchModeEnabled = true))
        val sheet = activity.findViewById<View>(R.id.batch_mode_bottom_sheet)
        val done = activity.findViewById<View>(R.id.done_button)
        val title = activity.findViewById<TextView>(R.id.title_text)
        // Idling first lets posted layout and visibility work finish before the initial state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, sheet.visibility)
        assertEquals(false, done.isEnabled)

        activity.onBarcodesDetected(listOf(qr))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 code detected", title.text)
        assertTrue(done.isEnabled)
        // The collapsed sheet shows the listed code and Done without a drag.
        assertTrue(IntArray(2).also(done::getLocationInWindow)[1] + done.height <= sheet.rootView.height)
        // qr is repeated and ean arrives twice in one call, but only distinct codes are counted,
        // so the title goes from 1 to 2, not to 4.
        activity.onBarcodesDetected(listOf(qr, ean, ean))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 codes detected", title.text)

        // Done finishes with the collected codes in the order they were first seen: qr, then ean.
        done.performClick()
        assertEquals(FlowOutput.Success(BarcodeScanFlowResult(listOf(qr, ean).map { it.toBarcode() })), output(activity))
    }

    @Test
    fun cancelAndContractResults() {
        val activity = launch(BarcodeScanFlowConfiguration())
        activity.findViewById<View>(R.id.cancel_button).performClick()
        assertEquals(ScanFlowErrorCode.CANCELLATION, (output(activity) as FlowOutput.Error).error.code)

        // A RESULT_CANCELED code with a null intent is what a system back press delivers, and the
        // contract reports it as CANCELLATION.
        val backPressed = contract.parseResult(Activity.RESULT_CANCELED, null)
        assertEquals(ScanFlowErrorCode.CANCELLATION, (backPressed as FlowOutput.Error).error.code)
        // A RESULT_OK intent whose RESULT_KEY extra is a plain String is reported as an INTERNAL
        // error rather than thrown.
        val badExtra = contract.parseResult(Activity.RESULT_OK, Intent().putExtra(BarcodeScanActivity.RESULT_KEY, "not a result"))
        assertEquals(ScanFlowErrorCode.INTERNAL, (badExtra as FlowOutput.Error).error.code)
    }
}
