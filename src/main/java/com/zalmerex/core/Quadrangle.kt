package com.zalmerex.core

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * Stand-in for the absent native engine: the four corners of a document, in image pixel
 * coordinates. All corners at the origin make the empty quadrangle (no document).
 */
data class Quadrangle(
    val topLeft: PointF,
    val topRight: PointF,
    val bottomRight: PointF,
    val bottomLeft: PointF,
) : Parcelable {

    val points: List<PointF> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    val isEmpty: Boolean get() = points.all { it.x == 0f && it.y == 0f }

    override fun toString(): String =
        "Quadrangle(" + points.joinToString(", ") { "(${it.x}, ${it.y})" } + ")"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        points.forEach { dest.writeFloat(it.x); dest.writeFloat(it.y) }
    }

    companion object CREATOR : Parcelable.Creator<Quadrangle> {
        fun empty(): Quadrangle = Quadrangle(PointF(), PointF(), PointF(), PointF())

        override fun createFromParcel(parcel: Parcel): Quadrangle {
            val p = List(4) { PointF(parcel.readFloat(), parcel.readFloat()) }
            return Quadrangle(p[0], p[1], p[2], p[3])
        }

        override fun newArray(size: Int): Array<Quadrangle?> = arrayOfNulls(size)
    }
}
