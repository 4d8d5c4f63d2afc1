// Small working replacement for the gesture recognizers (not served by any registry): a
// single-finger tap.
package it.sephiroth.android.library.uigestures

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * Fires once, with state Ended, on the ACTION_UP of a one-finger touch that stayed within the
 * touch slop of where it went down (raw position) and lasted no longer than the long-press
 * timeout. A second finger, a larger move, ACTION_CANCEL or another recognizer in progress makes
 * it Failed.
 */
class UITapGestureRecognizer(context: Context) : UIGestureRecognizer(context) {
    private val tapTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    private var tracking = false
    private var downX = 0f
    private var downY = 0f

    override fun reset() {
        super.reset()
        tracking = false
    }

    override fun onTouchEvent(event: MotionEvent, toParent: Matrix) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                tracking = true
                downX = event.rawX
                downY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> if (tracking && movedTooFar(event)) fail()
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> if (tracking) fail()
            MotionEvent.ACTION_UP -> if (tracking) {
                tracking = false
                val tooLong = event.eventTime - event.downTime > tapTimeout
                if (movedTooFar(event) || tooLong || !canBegin()) {
                    state = State.Failed
                } else {
                    fire(State.Ended)
                }
            }
        }
    }

    private fun movedTooFar(event: MotionEvent) =
        hypot(event.rawX - downX, event.rawY - downY) > touchSlop

    private fun fail() {
        tracking = false
        state = State.Failed
    }
}
