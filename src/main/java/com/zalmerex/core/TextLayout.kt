package com.zalmerex.core

import android.os.Parcel
import android.os.Parcelable

/**
 * TextLayout is a representation of a layout of text extracted from an image.
 *
 * This class is immutable.
 */
data class TextLayout(val hocr: String) : Parcelable, java.io.Serializable {

    internal fun toJNI(): JNITextLayout {
        return JNITextLayout(hocr)
    }

    // Parcelable implementation

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(hocr)
    }

    companion object CREATOR : Parcelable.Creator<TextLayout> {
        override fun createFromParcel(parcel: Parcel): TextLayout {
            // writeToParcel always writes a non-null hocr, so the string read back is never null
            // here. The read order must match writeToParcel.
            return TextLayout(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TextLayout?> {
            return arrayOfNulls(size)
        }
    }
}
