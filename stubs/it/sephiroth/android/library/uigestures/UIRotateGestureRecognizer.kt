// Small working replacement for the gesture recognizers (not served by any registry): a
// two-finger rotation.
package it.sephiroth.android.library.uigestures

import android.content.Context
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Begins when the line through the first two fingers has turned more than [BEGIN_DEGREES] since
 * the second finger went down. [rotationInRadians] / [rotationInDegrees] are the turn since the
 * previous event (for Began: since the second finger went down; 0 for Ended), positive clockwise
 * on screen like View.rotation.
 */
class UIRotateGestureRecognizer(context: Context) : UITwoFingerGestureRecognizer(context) {
    var rotationInRadians = 0.0

    val rotationInDegrees: Double
        get() = Math.toDegrees(rotationInRadians)

    override fun reset() {
        super.reset()
        rotationInRadians = 0.0
    }

    override fun measure(dx: Double, dy: Double): Double = atan2(dy, dx)

    override fun passesThreshold(start: Double, current: Double) =
        abs(normalize(current - start)) > Math.toRadians(BEGIN_DEGREES)

    override fun applyChange(previous: Double, current: Double) {
        rotationInRadians = normalize(current - previous)
    }

    // Into (-PI, PI], so crossing the +/-180 degree line isn't a full turn.
    private fun normalize(angle: Double): Double {
        var a = angle
        while (a > PI) a -= 2 * PI
        while (a <= -PI) a += 2 * PI
        return a
    }

    private companion object {
        const val BEGIN_DEGREES = 5.0
    }
}
