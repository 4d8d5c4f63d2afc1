package com.obnenor.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import kotlinx.android.extensions.LayoutContainer

/**
 * [RecyclerView.Adapter] that displays the available colors as cards.
 */
class ColorPickerRecyclerViewAdapter(
    val listener: (Int) -> Unit
) : RecyclerView.Adapter<ColorPickerRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_color_picker, parent, false)
    )

    /**
     * Count and binding both index colors, so every bound position is in range.
     */
    override fun getItemCount(): Int {
        return colors.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color = colors[position]
        holder.apply {
            (containerView as MaterialCardView).setCardBackgroundColor(color)
            // Reset on every bind so a recycled holder reports its current color, not a previous
            // one.
            containerView.setOnClickListener {
                listener(color)
            }
        }
    }

    inner class ViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(color: Int) {
            (containerView as MaterialCardView).setCardBackgroundColor(color)
            containerView.setOnClickListener {
                listener(color)
            }
        }
    }
}
