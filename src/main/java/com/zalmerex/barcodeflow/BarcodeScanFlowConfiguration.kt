package com.zalmerex.barcodeflow

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import com.zalmerex.structureddata.Barcode

/**
 * Configuration of the barcode scan flow, given to [BarcodeScanActivity.Contract].
 *
 * @param supportedCodeTypes the barcode types to look for; the camera detects no other type.
 * @param isBatchModeEnabled gather every distinct code until Done, instead of ending with the first one.
 * @param highlightColor colour of the detected codes' outlines.
 * @param menuColor colour of the batch mode's Done button.
 */
class BarcodeScanFlowConfiguration @JvmOverloads constructor(
    val supportedCodeTypes: Set<Barcode.Type> = Barcode.Type.entries.toSet(),
    val isBatchModeEnabled: Boolean = false,
    @ColorInt val highlightColor: Int = Color.GREEN,
    @ColorInt val menuColor: Int = Color.BLUE
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(supportedCodeTypes.map { it.name })
        dest.writeInt(if (isBatchModeEnabled) 1 else 0)
        dest.writeInt(highlightColor)
        dest.writeInt(menuColor)
    }

    companion object CREATOR : Parcelable.Creator<BarcodeScanFlowConfiguration> {
        override fun createFromParcel(source: Parcel) = BarcodeScanFlowConfiguration(
            source.createStringArrayList()!!.map { Barcode.Type.valueOf(it) }.toSet(),
            source.readInt() != 0,
            source.readInt(),
            source.readInt()
        )

        override fun newArray(size: Int) = arrayOfNulls<BarcodeScanFlowConfiguration>(size)
    }
}
