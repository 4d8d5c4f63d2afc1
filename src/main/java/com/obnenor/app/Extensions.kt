/*
 * Small Android helper extensions: Glide image loading into an ImageView, dp/px/sp unit
 * conversion, a lambda-based SeekBar listener and a reflective height cap on a Spinner dropdown.
 * The helpers do not depend on each other. The dp/px pair uses the system display metrics unless a
 * DisplayMetrics is passed in.
 */
package com.obnenor.app

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.SeekBar
import android.widget.Spinner

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget

import timber.log.Timber

fun ImageView.load(uri: Uri): ViewTarget<ImageView, Drawable> {
    return Glide.with(this)
        .load(uri)
        .apply {
            // Only file: URIs get ARGB_8888 decoding at original size plus
            // BigBitmapTransformation(3840); other schemes use Glide's defaults.
            if (uri.scheme == "file") {
                format(DecodeFormat.PREFER_ARGB_8888)
                    .override(Target.SIZE_ORIGINAL)
                    .transform(BigBitmapTransformation(4 * 960))
            }
        }
        .into(this)
}

/**
 * Multiplies by density, e.g. 10 at density 2.0 gives 20f; pxToDp divides, so 20 gives back 10f.
 */
@JvmOverloads
fun Number.dpToPx(metrics: DisplayMetrics = Resources.getSystem().displayMetrics) =
    toFloat() * metrics.density

@JvmOverloads
fun Number.pxToDp(metrics: DisplayMetrics = Resources.getSystem().displayMetrics) =
    toFloat() / metrics.density

fun SeekBar.setOnSeekBarChangeListener(onProgressChanged: (seekBar: SeekBar, progress: Int) -> Unit) {
    // fromUser and the touch-tracking callbacks are dropped, so the lambda fires for programmatic
    // and user changes alike.
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
            onProgressChanged(seekBar, progress)

        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    })
}

/**
 * Converts sp to px using the context's [DisplayMetrics]
 */
fun Context.spToPx(sp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics).toInt()

/**
 * Converts px to sp using the context's [DisplayMetrics]
 */
fun Context.pxToSp(px: Float): Float =
    px / resources.displayMetrics.scaledDensity

/**
 * Limits the dropdown height.
 */
fun Spinner.limitHeight() {
    try {
        // Reads the private mPopup field by reflection; if it is absent or is not a
        // ListPopupWindow, the exception is only logged and the dropdown height is left as it was.
        val mPopup = Spinner::class.java.getDeclaredField("mPopup").apply {
            isAccessible = true
        }

        val popupWindow = mPopup.get(this) as ListPopupWindow

        // Set popupWindow height to 10dp
        popupWindow.height = 10.dpToPx().toInt()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
