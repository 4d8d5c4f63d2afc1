// Small working replacement for the gesture recognizers (not served by any registry): the base
// recognizer with its state, tag and action listener, plus the shared two-finger tracking.
package it.sephiroth.android.library.uigestures

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * A recognizer gets every MotionEvent of its view from a [UIGestureRecognizerDelegate] and calls
 * [actionListener] each time its [state] changes to one that callers act on (Began, Changed,
 * Ended). One-finger recognizers read the raw (screen) position and two-finger ones map the
 * fingers into the view's parent frame, so a view that moves or rotates itself during a gesture
 * doesn't disturb the measurement.
 */
abstract class UIGestureRecognizer(val context: Context) {

    enum class State { Possible, Began, Changed, Ended, Cancelled, Failed }

    var tag: Any? = null

    var state: State? = State.Possible
        protected set

    // The setter is renamed on the JVM so that the Kotlin-callable setActionListener below
    // doesn't clash with it.
    @set:JvmName("assignActionListener")
    var actionListener: ((UIGestureRecognizer) -> Unit)? = null

    fun setActionListener(listener: (UIGestureRecognizer) -> Unit) {
        actionListener = listener
    }

    internal var delegate: UIGestureRecognizerDelegate? = null

    protected val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    internal val isInProgress: Boolean
        get() = state == State.Began || state == State.Changed

    /** Back to Possible; subclasses also forget the touch they were tracking. */
    open fun reset() {
        state = State.Possible
    }

    /** [toParent] maps the event's (view-local) coordinates into the view's parent frame. */
    internal abstract fun onTouchEvent(event: MotionEvent, toParent: Matrix)

    /** Whether the delegate lets this recognizer begin while others are in progress. */
    protected fun canBegin(): Boolean = delegate?.shouldBegin(this) ?: true

    protected fun fire(newState: State) {
        state = newState
        actionListener?.invoke(this)
    }
}

/**
 * Pinch and rotate: follows one measured value (span or angle) of the first two fingers. It
 * begins once the value has moved past [passesThreshold] since the second finger went down, then
 * reports Changed on every move, and Ended when fewer than two fingers remain.
 */
abstract class UITwoFingerGestureRecognizer(context: Context) : UIGestureRecognizer(context) {
    private var tracking = false
    private var startValue = 0.0
    private var lastValue = 0.0
    private val points = FloatArray(4)

    /** The measured value (span or angle) of the vector from one finger to the other. */
    protected abstract fun measure(dx: Double, dy: Double): Double

    protected abstract fun passesThreshold(start: Double, current: Double): Boolean

    /** Stores the change from [previous] to [current] in the public value. */
    protected abstract fun applyChange(previous: Double, current: Double)

    override fun reset() {
        super.reset()
        tracking = false
    }

    override fun onTouchEvent(event: MotionEvent, toParent: Matrix) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> reset()
            MotionEvent.ACTION_POINTER_DOWN -> rebase(event, toParent, -1)
            MotionEvent.ACTION_MOVE -> if (tracking && event.pointerCount >= 2) {
                val value = measure(event, toParent, 0, 1)
                if (isInProgress) {
                    applyChange(lastValue, value)
                    lastValue = value
                    fire(State.Changed)
                } else if (passesThreshold(startValue, value) && canBegin()) {
                    applyChange(startValue, value)
                    lastValue = value
                    fire(State.Began)
                }
            }
            MotionEvent.ACTION_POINTER_UP ->
                if (event.pointerCount > 2) rebase(event, toParent, event.actionIndex) else finish()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finish()
        }
    }

    /** Starts measuring from the current pair (the first two fingers except [skip]). */
    private fun rebase(event: MotionEvent, toParent: Matrix, skip: Int) {
        val indices = (0 until event.pointerCount).filter { it != skip }
        if (indices.size < 2) return
        lastValue = measure(event, toParent, indices[0], indices[1])
        if (!isInProgress) {
            state = State.Possible
            startValue = lastValue
        }
        tracking = true
    }

    private fun measure(event: MotionEvent, toParent: Matrix, i: Int, j: Int): Double {
        points[0] = event.getX(i)
        points[1] = event.getY(i)
        points[2] = event.getX(j)
        points[3] = event.getY(j)
        toParent.mapPoints(points)
        return measure((points[2] - points[0]).toDouble(), (points[3] - points[1]).toDouble())
    }

    private fun finish() {
        val wasInProgress = isInProgress
        tracking = false
        if (wasInProgress) {
            applyChange(lastValue, lastValue)
            fire(State.Ended)
        }
    }
}
