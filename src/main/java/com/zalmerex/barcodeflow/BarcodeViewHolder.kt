/*
 * Binds one RecyclerView row by putting a Barcode's value and its type's display name into the two
 * standard text views.
 */
package com.zalmerex.barcodeflow

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmerex.structureddata.Barcode

class BarcodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The row layout must contain android.R.id.text1 and text2, or construction fails.
     */
    private val valueText: TextView = itemView.findViewById(android.R.id.text1)
    private val typeText: TextView = itemView.findViewById(android.R.id.text2)

    fun bind(code: Barcode) {
        valueText.text = code.value
        typeText.text = code.type.displayName
    }
}
