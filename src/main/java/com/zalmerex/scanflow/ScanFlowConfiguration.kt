package com.zalmerex.scanflow

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalmerex.R
import com.zalmerex.core.DocumentDetectionResult.QuadrangleConfidenceLevel
import java.io.File
import java.io.Serializable
import java.util.EnumSet

/**
 * Settings of the document scan flow; every field has a default, so ScanFlowConfiguration() is a
 * camera scan of several pages.
 */
data class ScanFlowConfiguration(
    val source: Source = Source.CAMERA,
    val multiPage: Boolean = true,
    /** Where pages and the PDF are written; null uses the app's external files folder. */
    val outputDirectory: File? = null,
    val showCropValidation: CropValidation = CropValidation.Always,
    /** The filter that new pages get. */
    val defaultFilter: Filter = Filter.AUTOMATIC,
    val availableFilters: List<Filter> = DefaultFilters,
    val postProcessingActions: EnumSet<Action> = EnumSet.allOf(Action::class.java),
    val photoLibraryButtonHidden: Boolean = false,
    val flashMode: FlashMode = FlashMode.AUTO,
    /** Text recognition of the pages; null turns it off. */
    val ocrConfiguration: OcrConfiguration? = null,
    @ColorInt val backgroundColor: Int = Color.WHITE,
    @ColorInt val foregroundColor: Int = Color.rgb(0x1E, 0x5A, 0xC8),
    @ColorInt val shutterButtonBackgroundColor: Int = Color.WHITE,
) : Parcelable, Serializable {

    enum class Source { CAMERA, PHOTO_LIBRARY }

    enum class Action { EDIT_FILTER, CORRECT_DISTORTION, ROTATE }

    enum class Filter(@StringRes val labelResId: Int) {
        NONE(R.string.gssdk_filter_none),
        PHOTO(R.string.gssdk_filter_photo),
        AUTOMATIC(R.string.gssdk_filter_automatic),
        AUTOMATIC_COLOR(R.string.gssdk_filter_automatic_color),
        AUTOMATIC_MONOCHROME(R.string.gssdk_filter_automatic_monochrome),
        AUTOMATIC_BLACK_AND_WHITE(R.string.gssdk_filter_automatic_black_and_white),
        SOFT_COLOR(R.string.gssdk_filter_soft_color),
        COLOR(R.string.gssdk_filter_color),
        STRONG_COLOR(R.string.gssdk_filter_strong_color),
        MONOCHROME(R.string.gssdk_filter_monochrome),
        STRONG_MONOCHROME(R.string.gssdk_filter_strong_monochrome),
        SOFT_BLACK_AND_WHITE(R.string.gssdk_filter_soft_black_and_white),
        BLACK_AND_WHITE(R.string.gssdk_filter_black_and_white),
        STRONG_BLACK_AND_WHITE(R.string.gssdk_filter_strong_black_and_white),
        DARK_BACKGROUND(R.string.gssdk_filter_dark_background),
    }

    enum class FlashMode(@StringRes val label: Int, @DrawableRes val iconResId: Int) {
        AUTO(R.string.gssdk_flash_mode_auto, R.drawable.ic_flash_auto_white_24dp),
        ON(R.string.gssdk_flash_mode_on, R.drawable.ic_flash_on_white_24dp),
        OFF(R.string.gssdk_flash_mode_off, R.drawable.ic_flash_off_white_24dp),
    }

    enum class CurvatureCorrectionMode(@StringRes val label: Int) {
        DISABLED(R.string.gssdk_off),
        ENABLED(R.string.gssdk_on),
    }

    /**
     * When the crop screen is shown after a capture or import.
     */
    sealed class CropValidation : Serializable {
        data object Never : CropValidation()
        data object Always : CropValidation()
        /** Shown when a document is found with a confidence at or below the threshold. */
        data class WhenConfidenceBelowOrEqual(val confidenceThreshold: QuadrangleConfidenceLevel) : CropValidation()
    }

    // Parcelable implementation: every field is Serializable, so the whole configuration travels as one value.

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(this)
    }

    companion object CREATOR : Parcelable.Creator<ScanFlowConfiguration> {
        @JvmField
        val DefaultFilters: List<Filter> = listOf(
            Filter.AUTOMATIC, Filter.AUTOMATIC_COLOR, Filter.AUTOMATIC_BLACK_AND_WHITE, Filter.PHOTO, Filter.NONE
        )

        override fun createFromParcel(parcel: Parcel): ScanFlowConfiguration =
            parcel.readSerializable() as ScanFlowConfiguration

        override fun newArray(size: Int): Array<ScanFlowConfiguration?> = arrayOfNulls(size)
    }
}
