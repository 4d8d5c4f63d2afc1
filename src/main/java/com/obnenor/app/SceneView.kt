/*
 * Lays out a scene's assets as image stickers and its texts as labels, placing each as a child
 * whose position and size are percentages of this view's current width and height, so the view
 * must already be measured before add(scene) is called. It tracks which image is being colored,
 * which image's picker is open and which label is being edited, and reports these states to a
 * SceneViewListener. A tap recognized outside the stickers clears the image selections. A lazily
 * added dim overlay sits between the images and the labels while a label is edited, and screenShot
 * renders the whole view into a bitmap.
 */
package com.obnenor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.children

import it.sephiroth.android.library.uigestures.UIGestureRecognizerDelegate
import it.sephiroth.android.library.uigestures.UITapGestureRecognizer
import it.sephiroth.android.library.uigestures.setGestureDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SceneView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), StickerImageViewListener, StickerLabelListener {

    var listener: SceneViewListener? = null
    /**
     * Filled by add(asset) from each asset's editable flag; an asset can be in both lists.
     */
    var editableImageViews = mutableListOf<StickerImageView>()
    /**
     * Filled from the colored flag; notifyImageViewSelected acts only on images found in this
     * list.
     */
    var colorableImageViews = mutableListOf<StickerImageView>()
    /**
     * Set by notifyImageViewSelected and cleared by hideHandlers.
     */
    var currentColorableImageView: StickerImageView? = null
    /**
     * Remembers whose image picker was opened so the host's result can be applied to that sticker;
     * cleared by hideHandlers.
     */
    var currentEditingImageView: StickerImageView? = null
    var currentEditingLabel: StickerLabel? = null
    private val gestureDelegate = UIGestureRecognizerDelegate()
    /**
     * Lazy, so the overlay joins the children only on first access, and that moment fixes its
     * z-order; if onLabelEditing runs before add(scene), it ends up beneath every sticker.
     */
    private val dimView: FrameLayout by lazy {
        FrameLayout(context).apply dim@{
            visibility = View.GONE
            // Translucent black, so the images stay visible behind it.
            setBackgroundColor(Color.parseColor("#AA000000"))
            // Added before its params are read, because FrameLayout.addView assigns default layout
            // params, which makes the cast below non-null.
            this@SceneView.addView(this)
            (layoutParams as ViewGroup.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                // Reassigning the params triggers a new layout, so the match-parent size takes
                // effect.
                this@dim.layoutParams = this
            }
        }
    }
    /**
     * Any tap this view's gesture delegate recognizes clears the current image selections through
     * hideHandlers.
     */
    private val tapOutsideGestureRecognizer by lazy {
        UITapGestureRecognizer(context).apply {
            this.setActionListener { hideHandlers() }
        }
    }

    init {
        // Percentage placement can push stickers past the edges (an asset at x 90 with width 30
        // spans 90% to 120%), and this lets them draw outside the bounds.
        clipChildren = false
        gestureDelegate.addGestureRecognizer(tapOutsideGestureRecognizer)
        setGestureDelegate(gestureDelegate)
    }

    /**
     * Assets are added first, then the overlay, then the texts, so the overlay covers images but
     * not labels.
     */
    fun add(scene: Scene) {
        scene.assets.forEach {
            add(it)
        }
        // the dim view is created here so it sits between the images and the texts
        dimView.let {
            scene.texts.forEach {
                add(it)
            }
        }
    }

    /**
     * With the view 1080 px wide, asset.x 25 gives x = 270 px and asset.width 50 gives 540 px;
     * height values scale by the view height, and a view that isn't laid out yet yields zero.
     */
    private fun add(asset: Asset): StickerImageView {
        val imageView = StickerImageView(context, asset).apply sticker@{
            id = View.generateViewId()
            this@SceneView.addView(this)
            // Inside apply this sets the sticker's own listener, so its picker and tap callbacks
            // reach the overrides below.
            listener = this@SceneView

            x = this@SceneView.width * asset.x / 100f
            y = this@SceneView.height * asset.y / 100f

            (layoutParams as ViewGroup.LayoutParams).apply {
                width = (this@SceneView.width * asset.width / 100f).toInt()
                height = (this@SceneView.height * asset.height / 100f).toInt()

                this@sticker.layoutParams = this
            }
        }
        if (asset.colored) colorableImageViews.add(imageView)
        if (asset.editable) editableImageViews.add(imageView)
        return imageView
    }

    /**
     * Only the position scales with the view; labels wrap their content and go in neither tracking
     * list.
     */
    fun add(text: Text): StickerLabel {
        val label = StickerLabel(context, text).apply stickerLabel@{
            id = View.generateViewId()

            this@SceneView.addView(this)
            listener = this@SceneView

            x = this@SceneView.width * text.x / 100f
            y = this@SceneView.height * text.y / 100f

            (layoutParams as ViewGroup.LayoutParams).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT

                this@stickerLabel.layoutParams = this
            }
        }

        return label
    }

    /**
     * Matches the first StickerImageView child whose asset equals the given one; if none matches
     * or it isn't colorable, nothing happens.
     */
    fun notifyImageViewSelected(asset: Asset) {
        (children.firstOrNull { child ->
            (child as? StickerImageView)?.asset == asset
        } as? StickerImageView)?.let {
            if (colorableImageViews.contains(it)) {
                // Clears any previous selection first, so the listener receives show=false and
                // then show=true.
                hideHandlers()

                currentColorableImageView = it
                listener?.onSceneShouldShowImageEditor(true)
            }
        }
    }

    override fun onImagePickerSelected(imageView: StickerImageView) {
        currentEditingImageView = imageView
        listener?.onImagePickerSelected()
    }

    override fun onImageViewTapped(imageView: StickerImageView) {
        hideHandlers()
    }

    /**
     * A null label means editing ended; a non-null one clears the image selections and shows the
     * dim overlay.
     */
    override fun onLabelEditing(label: StickerLabel?) {
        label?.let { hideHandlers() }
        currentEditingLabel = label
        listener?.onSceneShouldShowTextEditor(label != null)
        dimView.let {
            it.visibility = if (label == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Stops the current label's editing but keeps the currentEditingLabel reference and leaves the
     * text editor's visibility unchanged.
     */
    fun hideHandlers() {
        currentEditingImageView = null
        currentColorableImageView = null
        currentEditingLabel?.isEditing = false
        listener?.onSceneShouldShowImageEditor(false)
    }

    /**
     * Affects only image stickers; labels and the dim overlay are left as they are.
     */
    fun clearForScreenShot() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? StickerImageView)?.clearForScreenShot()
        }
    }

    fun unClearForScreenShot() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? StickerImageView)?.unClearForScreenShot()
        }
    }

    /**
     * Drawing runs on the main thread; the bitmap takes the view's current size, and
     * Bitmap.createBitmap throws if the width or height is zero.
     */
    suspend fun screenShot(): Bitmap = withContext(Dispatchers.Main) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)
        bitmap
    }
}
