/*
 * Shows the codes of a batch scan in a RecyclerView. ListAdapter diffs each submitted list against
 * the previous one with DIFF, and each row's Barcode goes to BarcodeViewHolder.
 */
package com.zalmerex.barcodeflow

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.zalmerex.structureddata.Barcode

/**
 * List of the codes found in batch mode: value above type, in the platform's two-line item.
 */
class BarcodeAdapter : ListAdapter<Barcode, BarcodeViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BarcodeViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: BarcodeViewHolder, position: Int) = holder.bind(getItem(position))

    private companion object {
        // Identity and content are both plain equality, so a code already shown is not rebound,
        // and two equal codes count as one row.
        val DIFF = object : DiffUtil.ItemCallback<Barcode>() {
            override fun areItemsTheSame(oldItem: Barcode, newItem: Barcode) = oldItem == newItem
            override fun areContentsTheSame(oldItem: Barcode, newItem: Barcode) = oldItem == newItem
        }
    }
}
