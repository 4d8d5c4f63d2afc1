/*
 * Drives EditImageActivity under Robolectric with a 40x30 solid red PNG written to the cache
 * directory and passed as the "uri" extra. One test checks that the filter list has a row per
 * PhotoFilter named after it, and that Done finishes the activity with RESULT_OK and an
 * "imagePath" to a PNG whose centre pixel is still red. The other test taps a row and reads the GL
 * surface's private mCurrentEffect field to confirm that the row's filter was applied.
 */
package com.obnenor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics so ImageDecoder can show the "uri" photo (the legacy shadow returns no decoder). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditImageActivityTest {
    @get:Rule val app = AppRule(serve = false)

    private fun start(): EditImageActivity {
        val context = RuntimeEnvironment.getApplication()
        val png = File(context.cacheDir, "in.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(context, EditImageActivity::class.java).putExtra("uri", Uri.fromFile(png))
        // setup() runs create through resume; idling the main looper afterwards lets work posted
        // during startup run before the test looks at the views.
        return Robolectric.buildActivity(EditImageActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun listsFiltersAndDoneReturnsSavedPng() {
        val activity = start()
        val rv = activity.findViewById<RecyclerView>(R.id.rvFilterView)
        assertEquals(PhotoFilter.values().size, rv.adapter!!.itemCount)
        // Row 1 is checked rather than row 0, so the label is shown to follow the row's position
        // and not simply the first constant.
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView as TextView
        assertEquals(PhotoFilter.values()[1].name, row.text.toString())

        activity.findViewById<View>(R.id.doneButton).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val path = shadowOf(activity).resultIntent.getStringExtra("imagePath")!!
        assertTrue(path.endsWith(".png") && File(path).exists())
        val saved = BitmapFactory.decodeFile(path)
        // No filter was chosen, so the saved image keeps the input's red at its centre pixel.
        assertEquals(Color.RED, saved.getPixel(saved.width / 2, saved.height / 2))
    }

    @Test
    fun tapOnRowAppliesThatFilter() {
        val activity = start()
        val editor = activity.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val gl = (0 until editor.childCount).map { editor.getChildAt(it) }
            .filterIsInstance<GLSurfaceView>().single()
        // The GL surface stays GONE until a filter is applied, so seeing it turn VISIBLE after the
        // tap shows the click reached the editor.
        assertEquals(View.GONE, gl.visibility)

        val filter = PhotoFilter.values()[2]
        activity.findViewById<RecyclerView>(R.id.rvFilterView)
            .findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.VISIBLE, gl.visibility)
        val effect = gl.javaClass.getDeclaredField("mCurrentEffect").apply { isAccessible = true }
        assertEquals(filter, effect.get(gl))
    }
}
