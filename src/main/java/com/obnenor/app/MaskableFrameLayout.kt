package com.obnenor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Draws its children, then the mask bitmap with the given PorterDuff mode on top of them, so
 * DST_IN keeps the children only where the mask is opaque. Without a mask it draws as usual.
 */
class MaskableFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var mask: Bitmap? = null
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun setMask(bitmap: Bitmap) {
        mask = bitmap
        invalidate()
    }

    fun setPorterDuffXferMode(mode: PorterDuff.Mode) {
        maskPaint.xfermode = PorterDuffXfermode(mode)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val mask = mask ?: return super.dispatchDraw(canvas)
        // The layer keeps the mode from reaching what is drawn below this view.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        canvas.drawBitmap(mask, 0f, 0f, maskPaint)
        canvas.restoreToCount(layer)
    }
}
