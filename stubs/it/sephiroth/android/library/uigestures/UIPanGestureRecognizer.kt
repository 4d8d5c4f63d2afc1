// Small working replacement for the gesture recognizers (not served by any registry): a
// one-finger pan.
package it.sephiroth.android.library.uigestures

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Follows the raw (screen) position of the finger. Begins when the only finger moves past the
 * touch slop from where it went down, reports Changed on each further move and Ended on
 * ACTION_UP / ACTION_CANCEL, or when a second finger comes down (the pan then stays off until the
 * next ACTION_DOWN).
 */
class UIPanGestureRecognizer(context: Context) : UIGestureRecognizer(context) {
    /** Total movement since the finger went down (the Began event includes the slop distance). */
    var translationX = 0f
    var translationY = 0f

    /** Movement since the previous reported event (for Ended: the up event's own movement). */
    var relativeScrollX = 0f
        private set
    var relativeScrollY = 0f
        private set

    private var tracking = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    override fun reset() {
        super.reset()
        tracking = false
        translationX = 0f
        translationY = 0f
        relativeScrollX = 0f
        relativeScrollY = 0f
    }

    override fun onTouchEvent(event: MotionEvent, toParent: Matrix) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                tracking = true
                downX = event.rawX
                downY = event.rawY
                lastX = downX
                lastY = downY
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                if (isInProgress) {
                    move(event, State.Changed)
                } else if (movedPastSlop(event) && canBegin()) {
                    move(event, State.Began)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                tracking = false
                if (isInProgress) {
                    relativeScrollX = 0f
                    relativeScrollY = 0f
                    fire(State.Ended)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasTracking = tracking
                tracking = false
                if (wasTracking && isInProgress) move(event, State.Ended)
            }
        }
    }

    private fun movedPastSlop(event: MotionEvent) =
        hypot(event.rawX - downX, event.rawY - downY) > touchSlop

    private fun move(event: MotionEvent, newState: State) {
        relativeScrollX = event.rawX - lastX
        relativeScrollY = event.rawY - lastY
        lastX = event.rawX
        lastY = event.rawY
        translationX += relativeScrollX
        translationY += relativeScrollY
        fire(newState)
    }
}
