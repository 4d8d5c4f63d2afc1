// Small working replacement for the gesture recognizers (not served by any registry): the
// delegate that feeds a view's touches to its recognizers and arbitrates between them.
package it.sephiroth.android.library.uigestures

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View

/**
 * Holds the recognizers of one view. Unless [shouldRecognizeSimultaneouslyWithGestureRecognizer]
 * returns true for a pair, a recognizer may not begin (or a tap fire) while another one is in
 * progress (Began or Changed): the first to begin wins until it ends.
 */
class UIGestureRecognizerDelegate {
    var shouldRecognizeSimultaneouslyWithGestureRecognizer:
        ((UIGestureRecognizer, UIGestureRecognizer) -> Boolean)? = null

    private val recognizers = mutableListOf<UIGestureRecognizer>()

    fun addGestureRecognizer(recognizer: UIGestureRecognizer) {
        if (recognizer !in recognizers) {
            recognizers += recognizer
            recognizer.delegate = this
        }
    }

    internal fun shouldBegin(recognizer: UIGestureRecognizer): Boolean = recognizers.none { other ->
        other !== recognizer && other.isInProgress &&
            shouldRecognizeSimultaneouslyWithGestureRecognizer?.invoke(recognizer, other) != true
    }

    /**
     * Gives the event to every recognizer in the order they were added. Always consumes it so
     * the view keeps getting the rest of the gesture.
     */
    fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        val toParent = toParent(view)
        recognizers.toList().forEach { it.onTouchEvent(event, toParent) }
        return true
    }

    // The view's own transform (scale, then rotation about the pivot, then position): maps its
    // local coordinates into the parent's, which stay put when the view moves or rotates itself.
    private fun toParent(view: View): Matrix = Matrix().apply {
        postScale(view.scaleX, view.scaleY, view.pivotX, view.pivotY)
        postRotate(view.rotation, view.pivotX, view.pivotY)
        postTranslate(view.left + view.translationX, view.top + view.translationY)
    }
}

/** Sends every touch of this view to [delegate], which consumes it. */
fun View.setGestureDelegate(delegate: UIGestureRecognizerDelegate) {
    setOnTouchListener { view, event -> delegate.onTouchEvent(view, event) }
}
