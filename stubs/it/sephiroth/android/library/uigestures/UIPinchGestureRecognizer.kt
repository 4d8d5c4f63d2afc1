// Small working replacement for the gesture recognizers (not served by any registry): a
// two-finger pinch.
package it.sephiroth.android.library.uigestures

import android.content.Context
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Begins when the distance between the first two fingers has changed by more than the touch
 * slop since the second finger went down. [scaleFactor] is the current span over the previous
 * event's span (for Began: over the span when the second finger went down; 1 for Ended).
 */
class UIPinchGestureRecognizer(context: Context) : UITwoFingerGestureRecognizer(context) {
    var scaleFactor = 1f
        private set

    override fun reset() {
        super.reset()
        scaleFactor = 1f
    }

    override fun measure(dx: Double, dy: Double): Double = hypot(dx, dy)

    override fun passesThreshold(start: Double, current: Double) = abs(current - start) > touchSlop

    override fun applyChange(previous: Double, current: Double) {
        scaleFactor = if (previous > 0.0) (current / previous).toFloat() else 1f
    }
}
