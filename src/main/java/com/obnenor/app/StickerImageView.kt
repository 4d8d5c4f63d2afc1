/*
 * Builds a sticker view from an Asset: a FrameLayout that stacks an optional enlarged effect
 * image, the main image (wrapped in a mask layer when the asset has a mask) and, for editable
 * assets, add and remove buttons placed at percentage positions. The init block forces the lazily
 * built child views in a fixed order, which sets their z-order. Movable assets get tap, pan, pinch
 * and rotate recognizers that all report to one handler. The pan, pinch and rotate gestures change
 * the shared imageMatrix, which is then applied to both image views. Taps, and clicks on the add
 * button, are passed to the listener.
 */
package com.obnenor.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import it.sephiroth.android.library.uigestures.UIGestureRecognizer
import it.sephiroth.android.library.uigestures.UIGestureRecognizerDelegate
import it.sephiroth.android.library.uigestures.UIPanGestureRecognizer
import it.sephiroth.android.library.uigestures.UIPinchGestureRecognizer
import it.sephiroth.android.library.uigestures.UIRotateGestureRecognizer
import it.sephiroth.android.library.uigestures.UITapGestureRecognizer
import it.sephiroth.android.library.uigestures.setGestureDelegate

/**
 * The lint suppression is there because the constructor needs an Asset, so the view cannot be
 * inflated from XML with the standard constructor signatures.
 */
@SuppressLint("ViewConstructor")
class StickerImageView @JvmOverloads constructor(
        context: Context,
        val asset: Asset,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Receives onImagePickerSelected from the add button and onImageViewTapped from taps; when it
     * is null, both events are dropped.
     */
    var listener: StickerImageViewListener? = null
    /**
     * All four recognizers send events to gestureListener, which tells them apart by type rather
     * than by tag.
     */
    private val moveGestureRecognizer by lazy {
        UIPanGestureRecognizer(context).apply {
            tag = "pan"
            actionListener = this@StickerImageView::gestureListener

        }
    }

    private val tapGestureRecognizer by lazy {
        UITapGestureRecognizer(context).apply {
            tag = "tap"
            actionListener = this@StickerImageView::gestureListener

        }
    }
    private val scaleGestureRecognizer by lazy {
        UIPinchGestureRecognizer(context).apply {
            tag = "pinch"
            actionListener = this@StickerImageView::gestureListener
        }
    }

    private val rotateGestureRecognizer by lazy {
        UIRotateGestureRecognizer(context).apply {
            tag = "rotate"
            actionListener = this@StickerImageView::gestureListener
        }

    }

    /**
     * Assigning a Uri loads it into the main image and the effect copy; assigning null clears
     * both. For editable assets it also shows exactly one button: add when empty, remove when set.
     */
    var image: Uri? = null
        set(value) {

            // imageView.load is used instead of Glide here, unlike setColor.
            if (value != null) {
                imageView.load(value)
                effectView?.load(value)
            } else {
                imageView.setImageDrawable(null)
                effectView?.setImageDrawable(null)
            }

            // The buttons are touched only for editable assets, because reading these lazy
            // properties would otherwise create the buttons and add them to the view.
            if (asset.editable) {
                addImageButton.visibility = if (value == null) View.VISIBLE else View.GONE
                removeImageButton.visibility = if (value == null) View.GONE else View.VISIBLE
            }

            field = value
        }

    /**
     * Created only on first access. It adds itself to this view, so it sits above the children
     * that were added before it.
     */
    private val addImageButton by lazy {
        ImageView(context).apply {

            // Setting a foreground on a plain ImageView needs API 23, so older devices get the
            // button without the borderless ripple from the theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outValue = TypedValue()
                context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless,
                        outValue,
                        true
                )
                foreground = context.getDrawable(outValue.resourceId)
            }


            setOnClickListener {
                listener?.onImagePickerSelected(this@StickerImageView)
            }

            setImageResource(R.drawable.edit_image_icon)
            this@StickerImageView.addView(this)
            layoutParams = layoutParams.apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
            }

            // A button that was just added has not been laid out yet, so normally the one-shot
            // listener below places it. The listener removes itself, so later layouts do not move
            // the button again.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                // Centres the button on a percentage of the sticker's size. For example, x = 25 on
                // a 400 px wide sticker with a 48 px button gives 400 * 0.25 - 24 = 76.
                x = this@StickerImageView.width * (asset.addButton.x / 100) - width / 2
                y = this@StickerImageView.height * (asset.addButton.y / 100) - height / 2
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        x = this@StickerImageView.width * (asset.addButton.x / 100) - width / 2
                        y = this@StickerImageView.height * (asset.addButton.y / 100) - height / 2
                    }
                })
            }
        }
    }

    private val removeImageButton by lazy {
        ImageView(context).apply {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outValue = TypedValue()
                context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless,
                        outValue,
                        true
                )
                foreground = context.getDrawable(outValue.resourceId)
            }

            setOnClickListener {
                // Going through the image setter clears both image views and swaps the visible
                // button back to add.
                image = null
            }

            setImageResource(R.drawable.close)
            // Starts hidden because a newly built editable sticker has no image; the image setter
            // shows it once an image is set.
            visibility = View.GONE
            this@StickerImageView.addView(this)
            layoutParams = layoutParams.apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
            }

            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                x = this@StickerImageView.width * (asset.closeButton.x / 100) - width / 2
                y = this@StickerImageView.height * (asset.closeButton.y / 100) - height / 2
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        x = this@StickerImageView.width * (asset.closeButton.x / 100) - width / 2
                        y = this@StickerImageView.height * (asset.closeButton.y / 100) - height / 2
                    }
                })
            }
        }
    }


    /**
     * Only built when asset.mask is non-null, because imageView reaches it through
     * asset.mask?.let; that is what keeps the !! calls below from failing. DST_IN keeps the
     * image's pixels only where the mask bitmap is opaque.
     */
    private val maskLayout by lazy {
        MaskableFrameLayout(context).apply {
            setPorterDuffXferMode(PorterDuff.Mode.DST_IN)
            this@StickerImageView.addView(this)
            layoutParams = layoutParams.apply {
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.MATCH_PARENT
            }


            // Glide is asked for a bitmap at this layout's exact size, so the load waits until
            // layout has given it a width and height.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                Glide
                        .with(this)
                        .asBitmap()
                        .override(width, height)
                        .centerCrop()
                        .load(asset.mask!!.url)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                setMask(resource)
                            }

                            // Nothing to release here: the bitmap is handed to setMask and not
                            // held by this target.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        Glide
                                .with(this@apply)
                                .asBitmap()
                                .override(width, height)
                                .centerCrop()
                                .load(asset.mask!!.url)
                                .into(object : CustomTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        setMask(resource)
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {
                                    }
                                })
                    }
                })
            }
        }
    }

    /**
     * Returns null for every effect except SCALE_UP, so callers use ?. on it.
     */
    private val effectView by lazy {
        if (asset.effect == Effect.SCALE_UP) {
            ImageView(context).apply {
                id = View.generateViewId()
                // MATRIX scale type lets this view take the same gesture matrix as the main image.
                scaleType = ImageView.ScaleType.MATRIX

                if (asset.effect == Effect.SCALE_UP) {
                    // The 2x view scale is applied around the view's pivot, on top of the shared
                    // image matrix, so the copy looks larger behind the main image.
                    scaleX = 2f
                    scaleY = 2f
                }

                // Index 0 puts the effect behind everything else, even though it is created after
                // imageView and the mask layer.
                this@StickerImageView.addView(this, 0)
                layoutParams = layoutParams.apply {
                    width = LayoutParams.MATCH_PARENT
                    height = LayoutParams.MATCH_PARENT
                }
            }
        } else {
            null
        }
    }

    private val imageView by lazy {
        ImageView(context).apply {
            id = View.generateViewId()
            // Only editable stickers use MATRIX; fixed assets are centre-cropped to fill the
            // frame.
            scaleType = if (asset.editable) ImageView.ScaleType.MATRIX else ImageView.ScaleType.CENTER_CROP
            (asset.mask?.let { maskLayout } ?: this@StickerImageView).addView(this)
            layoutParams = layoutParams.apply {
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.MATCH_PARENT
            }
        }
    }


    /**
     * Created eagerly, unlike the recognizers, but only attached to the view when the asset is
     * movable.
     */
    private val gestureDelegate = UIGestureRecognizerDelegate()
    /**
     * Accumulates every pan, scale and rotate step; each gesture post-multiplies onto it, so the
     * steps add up in the order they happen.
     */
    val imageMatrix: Matrix

    init {

        if (asset.movable) {
            with(gestureDelegate) {
                addGestureRecognizer(tapGestureRecognizer)
                addGestureRecognizer(moveGestureRecognizer)
                addGestureRecognizer(scaleGestureRecognizer)
                addGestureRecognizer(rotateGestureRecognizer)
            }

            setGestureDelegate(gestureDelegate)
        }


        // These bare reads force the lazy views in order: mask layer and main image first, then
        // the effect at index 0, then the buttons on top.
        imageView
        if (asset.effect != Effect.NONE) {
            effectView
        }


        if (asset.editable) {
            addImageButton
            removeImageButton
        } else {
            // Non-editable assets show their fixed image immediately from asset.url; editable ones
            // wait for a picked image.
            image = asset.url.toUri()
        }

        // Copies the image view's current transform so later gestures start from it.
        imageMatrix = Matrix(imageView.matrix)
    }

    /**
     * Reloads the current image through Glide with a colour filter into the main image only; the
     * effect copy keeps its original colours.
     */
    fun setColor(@ColorInt color : Int) {
        val transformation = ColorFilterTransformation(color)
        Glide.with(context).load(image).apply(RequestOptions.bitmapTransform(transformation)).into(imageView)
    }

    /**
     * Hides whichever button is currently visible before a capture; call unClearForScreenShot
     * afterwards to show it again. Both functions return early for non-editable assets, so they
     * never create the buttons.
     */
    fun clearForScreenShot() {
        if (!asset.editable) return
        if (image == null) {
            addImageButton.visibility = View.GONE
        } else {
            removeImageButton.visibility = View.GONE
        }
    }

    fun unClearForScreenShot() {
        if (!asset.editable) return
        if (image == null) {
            addImageButton.visibility = View.VISIBLE
        } else {
            removeImageButton.visibility = View.VISIBLE
        }
    }

    /**
     * Pan translates by the recognizer's relative scroll. Pinch and rotate pivot on the view
     * centre: for a 400 x 300 view, the pivot is (200, 150).
     */
    private fun gestureListener(gestureRecognizer: UIGestureRecognizer) {

        if (gestureRecognizer is UIPanGestureRecognizer) {
            imageMatrix.postTranslate(gestureRecognizer.relativeScrollX, gestureRecognizer.relativeScrollY)
            // The matrix is reassigned after each change so the ImageView uses the new transform.
            imageView.imageMatrix = imageMatrix
            // The effect view copies the main view's matrix so both layers stay aligned.
            effectView?.imageMatrix = imageView.imageMatrix
        } else if (gestureRecognizer is UIPinchGestureRecognizer) {
            imageMatrix.postScale(
                    gestureRecognizer.scaleFactor,
                    gestureRecognizer.scaleFactor,
                    width.toFloat() / 2,
                    height.toFloat() / 2
            )
            imageView.imageMatrix = imageMatrix
            effectView?.imageMatrix = imageView.imageMatrix
        } else if (gestureRecognizer is UIRotateGestureRecognizer) {
            imageMatrix.postRotate(
                    gestureRecognizer.rotationInDegrees.toFloat(),
                    width.toFloat() / 2,
                    height.toFloat() / 2
            )
            imageView.imageMatrix = imageMatrix
            effectView?.imageMatrix = imageView.imageMatrix
        } else if (gestureRecognizer is UITapGestureRecognizer) {
            listener?.onImageViewTapped(this)
        }

    }
}
