/*
 * Holds one page's files and processing settings as an immutable value that callers copy rather
 * than change. A hand-written Parcelable carries it between screens. writeToParcel and
 * createFromParcel must keep the same order: original path, optional enhanced path, quadrangle,
 * filter name, curvature mode name, id. Enums travel by name, so renaming a constant breaks
 * reading a parcel written with the old name.
 */
package com.zalmerex.scanflow

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat
import com.zalmerex.core.Quadrangle
import com.zalmerex.scanflow.ScanFlowConfiguration.CurvatureCorrectionMode
import com.zalmerex.scanflow.ScanFlowConfiguration.Filter
import java.io.File
import java.util.UUID

/**
 * One scanned page: its original image, the enhanced image once processed, and the settings that
 * processing applies (crop quadrangle in the original's pixels, filter, curvature correction).
 */
data class Page(
    val originalImage: File,
    val enhancedImage: File? = null,
    val quadrangle: Quadrangle? = null,
    val filter: Filter = Filter.AUTOMATIC,
    val curvatureCorrectionMode: CurvatureCorrectionMode = CurvatureCorrectionMode.DISABLED,
    val id: String = UUID.randomUUID().toString(),
) : Parcelable {

    /**
     * Deletes both files on disk but leaves this value's File fields pointing at them; the delete
     * results are ignored.
     */
    fun deleteImages() {
        originalImage.delete()
        enhancedImage?.delete()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(originalImage.path)
        // A missing enhanced image is written as a null string, which the ?.let in
        // createFromParcel turns back into null.
        dest.writeString(enhancedImage?.path)
        dest.writeParcelable(quadrangle, flags)
        dest.writeString(filter.name)
        dest.writeString(curvatureCorrectionMode.name)
        // The id is parcelled too, so the page keeps its identity, which OcrBackgroundProcessor
        // uses as its results key.
        dest.writeString(id)
    }

    companion object CREATOR : Parcelable.Creator<Page> {
        /**
         * The !! reads throw if a non-null field arrives as null, and valueOf throws on a name
         * that matches no constant.
         */
        override fun createFromParcel(parcel: Parcel): Page = Page(
            File(parcel.readString()!!),
            parcel.readString()?.let(::File),
            ParcelCompat.readParcelable(parcel, Quadrangle::class.java.classLoader, Quadrangle::class.java),
            Filter.valueOf(parcel.readString()!!),
            CurvatureCorrectionMode.valueOf(parcel.readString()!!),
            parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
    }
}
