/*
 * Shows editable text as a sticker that can be dragged, pinched and rotated inside a parent
 * ViewGroup. Four gesture recognizers share one delegate that lets them run together, and all of
 * them call gestureListener. During a gesture that method transforms the inner EditText, then on
 * Ended folds the change into the frame's own translation or rotation. A tap toggles isEditing,
 * which saves the pose in tempX/tempY/tempRotation, centres the label and shows the keyboard, then
 * animates back to the saved pose on exit. Style properties are copied from textObject in init and
 * pushed into the EditText, and size or font changes re-run updateWidth.
 */
package com.obnenor.app

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat

import it.sephiroth.android.library.uigestures.UIGestureRecognizer
import it.sephiroth.android.library.uigestures.UIGestureRecognizer.State
import it.sephiroth.android.library.uigestures.UIGestureRecognizerDelegate
import it.sephiroth.android.library.uigestures.UIPanGestureRecognizer
import it.sephiroth.android.library.uigestures.UIPinchGestureRecognizer
import it.sephiroth.android.library.uigestures.UIRotateGestureRecognizer
import it.sephiroth.android.library.uigestures.UITapGestureRecognizer
import it.sephiroth.android.library.uigestures.setGestureDelegate

/**
 * textObject is only read, in init, to seed the style properties; nothing here writes back to it.
 */
class StickerLabel @JvmOverloads constructor(
    context: Context, private val textObject: Text, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Each recognizer is built lazily when init registers it, and gestureListener picks its branch
     * by recognizer type, not by tag.
     */
    private val moveGestureRecognizer: UIPanGestureRecognizer by lazy {
        UIPanGestureRecognizer(context).also {
            it.tag = "pan"
            it.actionListener = { recognizer -> gestureListener(recognizer) }
        }
    }

    private val scaleGestureRecognizer: UIPinchGestureRecognizer by lazy {
        UIPinchGestureRecognizer(context).also {
            it.tag = "pinch"
            it.actionListener = { recognizer -> gestureListener(recognizer) }
        }
    }

    private val rotateGestureRecognizer: UIRotateGestureRecognizer by lazy {
        UIRotateGestureRecognizer(context).also {
            it.tag = "rotate"
            it.actionListener = { recognizer -> gestureListener(recognizer) }
        }
    }

    private val tapGestureRecognizer: UITapGestureRecognizer by lazy {
        UITapGestureRecognizer(context).also {
            it.tag = "tap"
            it.actionListener = { recognizer -> gestureListener(recognizer) }
        }
    }

    /**
     * Added to this frame on first access, which comes after the text setter in init has added
     * labelEditText, so the button is drawn above the text. It is visible only while handles are
     * shown, and a click detaches the whole label.
     */
    private val removeButton: ImageView by lazy {
        ImageView(context).also {
            it.visibility = View.GONE
            it.setOnClickListener { removeFromScene() }
            addView(it)
        }
    }

    /**
     * Holds the real text and style. The text, textColor, textSize and labelAlpha getters read
     * from it, so they reflect what the user has typed.
     */
    val labelEditText: EditText by lazy {
        EditText(context).also {
            it.background = null
            addView(it)
        }
    }

    var listener: StickerLabelListener? = null
    /**
     * The pose restored when editing ends; pan and rotate Ended refresh it so a later edit returns
     * to the moved position.
     */
    var tempRotation = 0f
    var tempX = 0f
    var tempY = 0f

    var isEditing = false
        set(value) {
            // No equality check: every assignment runs its branch, so a second true overwrites the
            // saved pose with the current one.
            if (value) {
                isShowingHandles = true
                labelEditText.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(
                    labelEditText, InputMethodManager.SHOW_IMPLICIT
                )
                labelEditText.setSelection(labelEditText.text.length)
                tempX = x
                tempY = y
                tempRotation = rotation
                // Centres horizontally at y = 200 with no rotation; for example, a parent 1080
                // wide and a label 400 wide give x = 340. It requires the parent to be a
                // ViewGroup.
                val viewWidth = (parent as ViewGroup).width
                animate().x(((viewWidth - width).toFloat()) / 2).y(200f).rotation(0f)
            } else {
                isShowingHandles = false
                labelEditText.clearComposingText()
                labelEditText.clearFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(labelEditText.windowToken, 0)
                // Returns to the pose saved on entry or refreshed by the last finished gesture.
                animate().x(tempX).y(tempY).rotation(tempRotation)
            }
            field = value
        }

    var isShowingHandles = false
        set(value) {
            // Only real transitions notify the listener: this label when shown, null when hidden.
            if (field == value) return
            if (value) {
                listener?.onLabelEditing(this)
                labelEditText.setBackgroundResource(R.drawable.dashed_border)
                removeButton.visibility = View.VISIBLE

            } else {
                listener?.onLabelEditing(null)
                labelEditText.background = null
                removeButton.visibility = View.GONE
            }
            field = value
        }

    var text: String = ""
        get() = labelEditText.text.toString()
        set(value) {
            labelEditText.setText(value)
            field = value
        }

    var textColor: Int = Color.BLACK
        /**
         * Reads the default colour of the EditText's ColorStateList.
         */
        @ColorInt get() = labelEditText.textColors.defaultColor
        set(@ColorInt value) {
            labelEditText.setTextColor(value)
            field = value
        }

    /**
     * The getter returns EditText.getTextSize() in pixels, while the setter calls
     * setTextSize(float), which takes sp. That is why the pinch code converts with pxToSp before
     * assigning.
     */
    var textSize: Float = 12f
        get() = labelEditText.textSize
        set(value) {
            labelEditText.textSize = value
            updateWidth()
            field = value
        }

    var font: Font = Font(R.font.roboto_regular)
        set(value) {
            // The typeface is resolved from the font resource id, and the glyph widths change, so
            // width is recomputed.
            labelEditText.typeface = ResourcesCompat.getFont(context, value.fontId)
            updateWidth()
            field = value
        }

    var alignment: Alignment = Alignment.LEFT
        set(value) {
            labelEditText.gravity = value.gravity
            field = value
        }

    var labelAlpha: Float = 1f
        get() = labelEditText.alpha
        set(value) {
            labelEditText.alpha = value
            field = value
        }

    /**
     * Rotates the whole frame, EditText and remove button together.
     */
    var angle: Float = 0f
        set(value) {
            rotation = value
            field = value
        }

    private val gestureDelegate = UIGestureRecognizerDelegate().apply {
        // Returning true for every pair lets pan, pinch and rotate update in the same touch
        // stream.
        shouldRecognizeSimultaneouslyWithGestureRecognizer = { _, _ -> true }
    }

    /**
     * The false branch of isEditing never touches parent, so it can run after detachment: it hides
     * the handles, notifies the listener with null and hides the keyboard.
     */
    fun removeFromScene() {
        (parent as ViewGroup).removeView(this)
        isEditing = false
    }

    init {
        // Lets the children draw outside the frame's bounds.
        clipChildren = false
        clipToPadding = false
        gestureDelegate.addGestureRecognizer(moveGestureRecognizer)
        gestureDelegate.addGestureRecognizer(scaleGestureRecognizer)
        gestureDelegate.addGestureRecognizer(rotateGestureRecognizer)
        gestureDelegate.addGestureRecognizer(tapGestureRecognizer)
        setGestureDelegate(gestureDelegate)
        text = textObject.text
        textColor = textObject.color
        textSize = textObject.size
        font = textObject.font
        alignment = textObject.alignment
        // textObject.alpha is on a 0 to 100 scale, so 80 becomes 0.8.
        labelAlpha = textObject.alpha / 100
        angle = textObject.angle
        // Shift the label horizontally so its stored position acts as the anchor for its alignment
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            x += when (alignment) {
                Alignment.LEFT -> 0f
                Alignment.RIGHT -> -width.toFloat()
                Alignment.CENTER -> -width.toFloat() / 2
            }
            updateWidth()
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
                    x += when (alignment) {
                        Alignment.LEFT -> 0f
                        Alignment.RIGHT -> -width.toFloat()
                        Alignment.CENTER -> -width.toFloat() / 2
                    }
                    updateWidth()
                }
            })
        }
    }
    /**
     * Measures the current text with the EditText's paint and widens the frame only when the text
     * is wider than the parent minus 30 px. Then the width becomes the text width plus 12 dp; a
     * 1100 px text in a 1080 px parent qualifies because 1100 > 1050. The params are reassigned
     * even when unchanged. Before layout, bounds are measured now but applied once, after the next
     * layout.
     */
    fun updateWidth() {
        val bounds = Rect()
        labelEditText.paint.getTextBounds(labelEditText.text.toString(), 0, labelEditText.text.length, bounds)
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            val params = layoutParams as ViewGroup.LayoutParams
            if (bounds.width() > (parent as ViewGroup).width - 30) {
                params.width = bounds.width() + 12.dpToPx().toInt()
            }
            layoutParams = params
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
                    val params = layoutParams as ViewGroup.LayoutParams
                    if (bounds.width() > (parent as ViewGroup).width - 30) {
                        params.width = bounds.width() + 12.dpToPx().toInt()
                    }
                    layoutParams = params
                }
            })
        }
    }

    /**
     * Outside editing the frame claims every touch for the gestures; while editing, touches pass
     * to the EditText for typing and cursor moves.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !isEditing
    }

    internal fun gestureListener(recognizer: UIGestureRecognizer) {
        if (recognizer is UIPanGestureRecognizer) {
            // Moves the frame's rotation onto the EditText and the centre-pivoted button, then
            // zeroes the frame's rotation. The drag offset on the child is then applied without
            // the frame's rotation.
            if (recognizer.state == State.Began) {
                tempRotation = rotation
                labelEditText.rotation = rotation
                removeButton.pivotX = (width.toFloat()) / 2
                removeButton.pivotY = (height.toFloat()) / 2
                removeButton.rotation = rotation
                removeButton.visibility = View.GONE
                rotation = 0f
            }
            labelEditText.translationX = recognizer.translationX
            labelEditText.translationY = recognizer.translationY
            if (recognizer.state == State.Ended) {
                // Folds the child's offset into the frame's translation, scaled by the frame's
                // scale, then clears the child and recognizer offsets and restores the saved
                // rotation.
                translationX += labelEditText.translationX * scaleX
                translationY += labelEditText.translationY * scaleY
                labelEditText.translationX = 0f
                labelEditText.translationY = 0f
                removeButton.visibility = View.VISIBLE
                recognizer.translationX = 0f
                recognizer.translationY = 0f
                recognizer.reset()
                labelEditText.rotation = 0f
                removeButton.rotation = 0f
                rotation = tempRotation
                tempX = x
                tempY = y
            }
            isShowingHandles = true
        } else if (recognizer is UIPinchGestureRecognizer) {
            if (recognizer.state == State.Began) {
                removeButton.visibility = View.GONE
            } else if (recognizer.state == State.Ended) {
                removeButton.visibility = View.VISIBLE
            }
            // The pixel size times scaleFactor, converted to sp. A result outside 10 to 100 sp
            // drops this step, and the early return also skips showing handles.
            val newTextSize = context.pxToSp(labelEditText.textSize * recognizer.scaleFactor)
            if (newTextSize in 10f..100f) {
                textSize = newTextSize
            } else {
                return
            }
            isShowingHandles = true
        } else if (recognizer is UIRotateGestureRecognizer) {
            if (recognizer.state == State.Began) {
                removeButton.visibility = View.GONE
            }
            // Each event adds rotationInDegrees to the EditText and the button, leaving the frame
            // unrotated until Ended.
            labelEditText.rotation = labelEditText.rotation + recognizer.rotationInDegrees.toFloat()
            removeButton.pivotX = (width.toFloat()) / 2
            removeButton.pivotY = (height.toFloat()) / 2
            removeButton.rotation = removeButton.rotation + recognizer.rotationInDegrees.toFloat()
            if (recognizer.state == State.Ended) {
                // Folds the accumulated child rotation into the frame, clears the children and
                // recognizer, and saves the result as tempRotation.
                rotation = rotation + labelEditText.rotation
                labelEditText.rotation = 0f
                removeButton.rotation = 0f
                removeButton.visibility = View.VISIBLE
                recognizer.rotationInRadians = 0.0
                recognizer.reset()
                tempRotation = rotation
            }
            isShowingHandles = true
        } else if (recognizer is UITapGestureRecognizer) {
            // Each tap flips editing, entering or leaving it through the isEditing setter.
            isEditing = !isEditing
        }
    }

}
