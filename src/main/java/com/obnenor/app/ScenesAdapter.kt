/*
 * Shows scenes, each paired with optional store product details, in a RecyclerView, loading every
 * preview with Glide. A price tag appears unless tags are switched off or preferences list the
 * scene's product as owned. Tapping a row passes its scene and details pair back through the
 * listener lambda.
 */
package com.obnenor.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_scene.view.*

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class ScenesAdapter(
    private val scenes: List<Pair<Scene, SkuDetails?>>,
    val listener: ((Pair<Scene, SkuDetails?>) -> Unit)
) : RecyclerView.Adapter<ScenesAdapter.ViewHolder>(), KoinComponent {
    /**
     * Resolved through Koin on first access, which happens during the first bind.
     */
    val prefs: AppPreferences by inject()
    /**
     * Read at bind time, so a change reaches only rows bound afterwards.
     */
    var showPriceTags = true

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(scenes[position])
    }

    override fun getItemCount(): Int {
        return scenes.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_scene, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(scene: Pair<Scene, SkuDetails?>) {
            Glide.with(containerView).load(scene.first.preview).into(containerView.thumbnailImageView)
            with(containerView) {
                // Hidden when tags are disabled or the scene's skuId is among the owned products.
                priceTagGroup.visibility =
                    if (showPriceTags && !prefs.ownedProducts.contains(scene.first.skuId)) View.VISIBLE else View.GONE
                // A scene without SkuDetails shows "FREE"; the text is set even when the group is
                // hidden.
                priceTag.text = scene.second?.price ?: "FREE"

                // Reattached on every bind so that a recycled row reports the scene it currently
                // shows.
                setOnClickListener {
                    Timber.d("click1")
                    listener(scene)
                }
            }
        }
    }
}
