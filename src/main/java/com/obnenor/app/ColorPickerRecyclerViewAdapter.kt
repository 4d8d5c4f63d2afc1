/*
 * Supplies a fixed palette of colors and a RecyclerView adapter that shows one card per palette
 * entry, in list order. Each bind paints the card and installs a click listener that passes that
 * entry's color to the lambda given at construction.
 */
package com.obnenor.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import kotlinx.android.extensions.LayoutContainer

/**
 * Color.rgb sets alpha to 255, so every entry is fully opaque; adapter positions are indices into
 * this list.
 */
val colors = listOf(
    Color.rgb(255, 255, 255),
    Color.rgb(0, 0, 0),
    Color.rgb(80, 152, 234),
    Color.rgb(131, 188, 95),
    Color.rgb(247, 202, 113),
    Color.rgb(238, 145, 73),
    Color.rgb(220, 86, 92),
    Color.rgb(192, 45, 105),
    Color.rgb(151, 43, 178),
    Color.rgb(218, 46, 40),
    Color.rgb(220, 139, 146),
    Color.rgb(248, 213, 213),
    Color.rgb(249, 220, 184),
    Color.rgb(247, 197, 140),
    Color.rgb(197, 146, 86),
    Color.rgb(197, 146, 86),
    Color.rgb(63, 36, 37),
    Color.rgb(40, 72, 43),
    Color.rgb(38, 38, 38),
    Color.rgb(54, 54, 54),
    Color.rgb(85, 85, 85),
    Color.rgb(115, 115, 115),
    Color.rgb(153, 153, 153),
    Color.rgb(178, 178, 178),
    Color.rgb(199, 199, 199),
    Color.rgb(219, 219, 219),
    Color.rgb(239, 239, 239)
)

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

    override fun getItemCount(): Int {
        return colors.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color = colors[position]
        // The item layout's root must be a MaterialCardView or this cast throws; the new click
        // listener replaces the one from the holder's earlier position, so a recycled view reports
        // its current color.
        holder.apply {
            (containerView as MaterialCardView).setCardBackgroundColor(color)
            containerView.setOnClickListener {
                listener(color)
            }
        }
    }

    // Inner so that bind can reach the adapter's listener.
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
