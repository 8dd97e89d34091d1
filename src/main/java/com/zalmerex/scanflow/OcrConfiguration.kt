package com.zalmerex.scanflow

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Text recognition of the scanned pages, in the given languages (codes listed in R.raw.ocr_languages).
 */
data class OcrConfiguration(val languages: List<String>) : Parcelable, Serializable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(languages)
    }

    companion object CREATOR : Parcelable.Creator<OcrConfiguration> {
        override fun createFromParcel(parcel: Parcel): OcrConfiguration =
            OcrConfiguration(parcel.createStringArrayList()!!)

        override fun newArray(size: Int): Array<OcrConfiguration?> = arrayOfNulls(size)
    }
}
