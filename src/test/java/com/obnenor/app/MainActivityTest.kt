/*
 * Exercises MainActivity's template editor under Robolectric on a fixed 360x640 dp screen with
 * native graphics. Each test reads a template JSON from the stub data, points its {{base}}
 * placeholders at the local API port, parses it with the Moshi that Koin provides, opens
 * MainActivity on the Scene, and waits for the SceneView to lay out. Helpers find stickers and
 * labels among SceneView's children and build raw MotionEvents, so pans, pinches and rotations go
 * through dispatchTouchEvent just as real fingers do. downTime is shared by all the events of one
 * gesture.
 */
package com.obnenor.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.squareup.moshi.Moshi
import java.io.File
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val app = AppRule()

    private lateinit var activity: MainActivity
    private lateinit var sceneView: SceneView
    /**
     * Set by each ACTION_DOWN and reused by every later event of the same gesture, since all
     * events of a gesture carry its down time.
     */
    private var downTime = 0L

    private fun open(template: String): Scene {
        // Swapping in the local port makes the template's URLs point at the stub API that the rule
        // serves.
        val json = File("stubs/api/data/templates/$template.json").readText()
            .replace("{{base}}", "http://localhost:$API_PORT/")
        val scene = GlobalContext.get().koin.get<Moshi>().adapter(Scene::class.java).fromJson(json)!!
        val intent = MainActivity.createIntent(RuntimeEnvironment.getApplication(), scene, false)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        sceneView = activity.findViewById(R.id.sceneView)
        // Waits until the SceneView has children and each visible child has a non-zero width, so
        // positions read afterwards are final; GONE children are excluded because they keep a
        // width of 0.
        idleUntil {
            sceneView.childCount > 0 && sceneView.children.none { it.width == 0 && it.visibility != View.GONE }
        }
        return scene
    }

    private fun sticker(id: String) =
        sceneView.children.filterIsInstance<StickerImageView>().single { it.asset.id == id }
    private val labels get() = sceneView.children.filterIsInstance<StickerLabel>().toList()
    private val imageEditor get() = activity.supportFragmentManager.findFragmentById(R.id.imageEditorContainer)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The overlay button is identified by the drawable resource it was created from, which the
     * Robolectric shadow records; exactly one ImageView child must match.
     */
    private fun StickerImageView.button(drawable: Int) = children.filterIsInstance<ImageView>()
        .single { it.drawable != null && shadowOf(it.drawable).createdFromResId == drawable }

    private fun RecyclerView.clickItem(position: Int) {
        idleUntil { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Sends one MotionEvent with a finger at each of [points] (view coordinates). */
    private fun touch(view: View, action: Int, vararg points: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        // points holds x,y pairs, so 4 floats make two pointers, which get ids 0 and 1 in order.
        val count = points.size / 2
        val props = Array(count) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(count) { i ->
            MotionEvent.PointerCoords().apply { x = points[2 * i]; y = points[2 * i + 1]; pressure = 1f; size = 1f }
        }
        // Meta state, button state, device, edge flags, source and flags are 0 and both precisions
        // are 1. The event is recycled after dispatch because obtain takes it from a shared pool.
        val event = MotionEvent.obtain(downTime, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(view: View, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** Finger 2 goes down at ([x1], [y1]) and moves to ([x2], [y2]); finger 1 stays at (40, 40). */
    private fun twoFingers(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        // Shifting 1 into the pointer-index bits marks pointer index 1 as the one going down; the
        // same encoding marks it again for POINTER_UP below.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(view, MotionEvent.ACTION_DOWN, 40f, 40f)
        // Finger 1 stays at (40, 40) while finger 2 moves, so the changes in span and angle come
        // from finger 2 alone.
        touch(view, second, 40f, 40f, x1, y1)
        touch(view, MotionEvent.ACTION_MOVE, 40f, 40f, x2, y2)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40f, 40f, x2, y2)
        touch(view, MotionEvent.ACTION_UP, 40f, 40f)
    }

    @Test
    fun laysTheSceneOutByPercentageWithImagesThenDimViewThenLabels() {
        val scene = open("t1")
        val (w, h) = sceneView.width to sceneView.height
        val kids = sceneView.children.toList()
        // The first three children are the image stickers, in the order the template lists its
        // assets.
        assertEquals(scene.assets.map { it.id }, kids.take(3).map { (it as StickerImageView).asset.id })
        // Child 3 sits between the images and the labels and starts hidden; it becomes visible
        // while a label is being edited.
        assertTrue(kids[3] !is StickerImageView && kids[3] !is StickerLabel && kids[3].visibility == View.GONE)
        assertEquals(5, kids.size)
        scene.assets.forEach {
            val sticker = sticker(it.id)
            // Asset x, y, width and height are percentages of the SceneView's size. For example, x
            // = 10 on a view 360 px wide puts the sticker at 36 px. Sizes are truncated to whole
            // pixels.
            assertEquals(w * it.x / 100f, sticker.x, 0.01f)
            assertEquals(h * it.y / 100f, sticker.y, 0.01f)
            assertEquals((w * it.width / 100f).toInt(), sticker.width)
            assertEquals((h * it.height / 100f).toInt(), sticker.height)
        }
        val label = kids[4] as StickerLabel
        val text = scene.texts.single()
        assertEquals(h * text.y / 100f, label.y, 0.01f)
        // centre alignment: the stored x is the label's centre
        assertEquals(w * text.x / 100f - label.width / 2f, label.x, 1f)
        // The background sticker holds one child, the photo slot wraps its ImageView in a
        // MaskableFrameLayout, and the badge's first child is drawn at twice its size on both
        // axes.
        assertEquals(1, sticker("t1_bg").childCount)
        val mask = sticker("t1_photo").getChildAt(0) as MaskableFrameLayout
        assertTrue(mask.getChildAt(0) is ImageView)
        val badge = sticker("t1_badge")
        assertEquals(2, badge.childCount)
        val effect = badge.getChildAt(0) as ImageView
        assertEquals(2f, effect.scaleX)
        assertEquals(2f, effect.scaleY)
    }

    @Test
    fun pickedAndEditedPhotoFillsTheSlotAndRemoveEmptiesIt() {
        open("t1")
        val slot = sticker("t1_photo")
        val add = slot.button(R.drawable.edit_image_icon)
        val remove = slot.button(R.drawable.close)
        assertEquals(View.GONE, remove.visibility)
        add.performClick()
        val shadow = shadowOf(activity)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val edit = shadow.nextStartedActivityForResult
        assertEquals(EditImageActivity::class.java.name, edit.intent.component!!.className)
        assertEquals(picked, edit.intent.getParcelableExtra<Uri>("uri"))
        assertEquals(REQUEST_IMAGE_EDITOR, edit.requestCode)
        val file = File("stubs/api/data/images/shape_rect.png").copyTo(File(activity.cacheDir, "edited.png"))
        // The editor's result carries a file path. The slot then shows that file's Uri, hides add
        // and shows remove; remove reverses all three.
        shadow.receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra("imagePath", file.path))
        assertEquals(Uri.fromFile(file), slot.image)
        assertEquals(View.GONE, add.visibility)
        assertEquals(View.VISIBLE, remove.visibility)
        remove.performClick()
        assertNull(slot.image)
        assertEquals(View.VISIBLE, add.visibility)
        assertEquals(View.GONE, remove.visibility)
    }

    @Test
    fun panPinchAndRotateTransformThePhotoAndATapHidesTheHandlers() {
        open("t1")
        val photo = sticker("t1_photo")
        val (cx, cy) = photo.width / 2f to photo.height / 2f
        // Pressing the colour button first selects the colourable badge, so the final tap can show
        // that a tap clears that selection and that gestures do not.
        click(R.id.colorButton)
        // One finger moves from (30, 30) to (80, 70), which pans by (50, 40).
        touch(photo, MotionEvent.ACTION_DOWN, 30f, 30f)
        touch(photo, MotionEvent.ACTION_MOVE, 60f, 50f)
        touch(photo, MotionEvent.ACTION_MOVE, 80f, 70f)
        touch(photo, MotionEvent.ACTION_UP, 80f, 70f)
        // Finger 2 moves from 100 px to 150 px from finger 1 along x, so the span grows by a
        // factor of 1.5.
        twoFingers(photo, 140f, 40f, 190f, 40f)
        // Finger 2 keeps a 100 px span but turns through 30 degrees: (126.60, 90) is (40 + 100 cos
        // 30°, 40 + 100 sin 30°), so only the rotation changes.
        twoFingers(photo, 140f, 40f, 126.60254f, 90f)
        // The expected matrix applies the pan first, then the scale and the rotation about the
        // view centre, in the order the gestures ran.
        val expected = Matrix().apply {
            postTranslate(50f, 40f)
            postScale(1.5f, 1.5f, cx, cy)
            postRotate(30f, cx, cy)
        }
        val (want, got) = FloatArray(9) to FloatArray(9)
        expected.getValues(want)
        photo.imageMatrix.getValues(got)
        assertArrayEquals(want, got, 0.01f)
        // gestures don't end the image selection; a tap does
        assertSame(sticker("t1_badge"), sceneView.currentColorableImageView)
        tap(photo, 30f, 30f)
        assertNull(sceneView.currentColorableImageView)
        assertNull(imageEditor)
    }

    @Test
    fun colourButtonSelectsTheColourableImageWhichTheEditorTintsAndFades() {
        val scene = open("t1")
        val badge = sticker("t1_badge")
        // Selecting the photo, which is not colourable, leaves both the colourable selection and
        // the image editor empty.
        sceneView.notifyImageViewSelected(scene.assets.first { it.id == "t1_photo" })
        assertNull(sceneView.currentColorableImageView)
        assertNull(imageEditor)
        click(R.id.colorButton)
        assertSame(badge, sceneView.currentColorableImageView)
        val editor = imageEditor as ImageEditorFragment
        val image = badge.getChildAt(1) as ImageView
        // Reads the centre pixel of the badge's second child, or null until that child holds a
        // loaded BitmapDrawable.
        val pixel = { (image.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } }
        idleUntil { pixel() != null }
        // Checking first that the pixel differs keeps the later wait from passing on an image that
        // already had that colour.
        assertNotEquals(colors[2], pixel())
        editor.requireView().findViewById<RecyclerView>(R.id.colorPickerList).clickItem(2)
        idleUntil { pixel() == colors[2] }
        // A progress of 50 makes the badge half transparent (alpha 0.5).
        editor.requireView().findViewById<SeekBar>(R.id.alphaSeekBar).progress = 50
        assertEquals(0.5f, badge.alpha, 0.001f)
    }

    @Test
    fun tappedLabelIsEditedThroughTheTextEditorAndRemoved() {
        open("t2")
        val (label, other) = labels
        tap(label, 5f, 5f)
        // Idling for a second lets delayed work posted by the tap run before the editing state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(label.isEditing)
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // While being edited, the label is centred horizontally and sits at y = 200 px.
        assertEquals((sceneView.width - label.width) / 2f, label.x, 0.5f)
        assertEquals(200f, label.y, 0.01f)
        assertEquals(Font(R.font.roboto_bold), label.font)
        assertSame(label, sceneView.currentEditingLabel)
        assertEquals(View.VISIBLE, sceneView.getChildAt(3).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textEditor).visibility)

        // The colour picker fragment's view is itself the RecyclerView; item 3 sets colors[3] as
        // the text colour.
        val picker = activity.supportFragmentManager.findFragmentById(R.id.textColorPicker)!!
        (picker.requireView() as RecyclerView).clickItem(3)
        assertEquals(colors[3], label.textColor)
        val fonts = Font.fonts.keys.toList()
        // The font spinner's entries follow the key order of Font.fonts, so a name's index in
        // those keys is its spinner position.
        activity.findViewById<Spinner>(R.id.fontSpinner).setSelection(fonts.indexOf("Teko-Bold"))
        // Position 2 is RIGHT. AdapterView reports a selection through a posted callback, so the
        // test waits for it.
        activity.findViewById<Spinner>(R.id.alignmentSpinner).setSelection(2)
        idleUntil { label.alignment == Alignment.RIGHT }
        assertEquals(Font(R.font.teko_bold), label.font)
        activity.findViewById<SeekBar>(R.id.textSizeSeekBar).progress = 60
        // The seek bar's progress is in sp, so 60 becomes 60 × scaledDensity px of text size.
        val scaled = activity.resources.displayMetrics.scaledDensity
        assertEquals(60 * scaled, label.textSize, 0.01f)

        (label.children.single { it is ImageView }).performClick()
        // Clicking the label's only ImageView child removes the label from the scene, clears the
        // editing label and hides child 3 again.
        assertFalse(label in sceneView.children)
        assertNull(sceneView.currentEditingLabel)
        assertEquals(View.GONE, sceneView.getChildAt(3).visibility)

        // the other label (18 sp) pinched: x2 gives 36 sp; x3 more (108 sp) is dropped
        twoFingers(other, 90f, 40f, 140f, 40f)
        assertEquals(36 * scaled, other.textSize, 0.01f)
        twoFingers(other, 90f, 40f, 190f, 40f)
        assertEquals(36 * scaled, other.textSize, 0.01f)
    }

    @Test
    fun addTextButtonAddsAnEmptyLabelOnTop() {
        open("t1")
        click(R.id.addTextButton)
        // The new label is the last child, so it draws above everything else. It starts with empty
        // text at 30% of the scene height.
        val added = sceneView.getChildAt(sceneView.childCount - 1) as StickerLabel
        assertEquals(2, labels.size)
        assertEquals("", added.text)
        assertEquals(sceneView.height * 0.3f, added.y, 0.01f)
    }

    @Test
    fun saveWritesAJpegIntoStoryZone() {
        open("t1")
        val add = sticker("t1_photo").button(R.drawable.edit_image_icon)
        val folder = File(Environment.getExternalStorageDirectory(), "StoryZone")
        val drawnOn = Collections.synchronizedSet(mutableSetOf<Thread>())
        // A probe view records the thread each of its draws runs on; it is given a 10x10 px size
        // so that it actually gets drawn.
        sceneView.addView(object : View(activity) {
            override fun onDraw(canvas: Canvas) {
                drawnOn += Thread.currentThread()
            }
        }, 10, 10)
        shadowOf(Looper.getMainLooper()).idle()
        // Draws from laying out the probe are discarded, so only the drawing done by the save is
        // counted.
        drawnOn.clear()
        click(R.id.saveButton)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Story saved" }
        val jpeg = folder.listFiles()!!.single().readBytes()
        // A JPEG starts with the bytes FF D8; masking with 0xFF turns Kotlin's signed bytes into
        // values from 0 to 255.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val story = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(sceneView.width to sceneView.height, story.width to story.height)
        // The empty slot's add button is visible again once the save has finished.
        assertEquals(View.VISIBLE, add.visibility)
        // the story is drawn on the main thread, which owns the views
        assertEquals(setOf(Looper.getMainLooper().thread), drawnOn)
    }

    @Test
    fun favouriteButtonAddsThenRemovesTheScene() {
        open("t1")
        val prefs = GlobalContext.get().koin.get<AppPreferences>()
        // Storing another favourite first shows that the button adds and removes only this scene's
        // entry and leaves the others in place.
        prefs.addFavoriteScene(FavoriteScene("t2"))
        click(R.id.favoriteButton)
        assertEquals(setOf(FavoriteScene("t2"), FavoriteScene("t1")), prefs.favorites.toSet())
        click(R.id.favoriteButton)
        assertEquals(listOf(FavoriteScene("t2")), prefs.favorites)
    }
}
