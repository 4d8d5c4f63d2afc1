/*
 * Editor screen that takes a Scene from its intent and places it in a SceneView once that view has
 * been laid out. Spinners, the seek bar and buttons act on whichever label or image the SceneView
 * is editing at the time. SceneView calls back through SceneViewListener to show the text panel or
 * to add or remove ImageEditorFragment. Colours and alpha from the editors are applied back to the
 * current label or image. Adding an image takes two results in turn: the content picker, then
 * EditImageActivity, whose saved path replaces the current image.
 */
package com.obnenor.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

/**
 * Must differ from REQUEST_IMAGE_PICKER (3) so onActivityResult can tell the two steps apart.
 */
const val REQUEST_IMAGE_EDITOR = 4

/**
 * The editor: lays the scene out in a SceneView and hosts the image and text editors.
 */
class MainActivity : AppCompatActivity(), SceneViewListener, ImageEditorFragment.OnImageEditorListener,
    ColorPickerFragment.OnColorPickerListener {

    private val prefs by inject<AppPreferences>()
    private lateinit var scene: Scene
    private lateinit var sceneView: SceneView
    private lateinit var textEditor: View
    /**
     * Index into the list of coloured assets; starting at -1 makes the first press select index 0.
     */
    private var colorableIndex = -1
    /**
     * Built only when first used, which happens only when the intent asks for an ad; the ad shows
     * itself as soon as it finishes loading.
     */
    private val interstitialAd by lazy {
        InterstitialAd(this).apply {
            adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Throws if the activity was started without the scene extra that createIntent adds.
        scene = intent.getParcelableExtra(EXTRA_SCENE)!!
        sceneView = findViewById(R.id.sceneView)
        textEditor = findViewById(R.id.textEditor)
        sceneView.listener = this
        // Sizes and places are percentages, so the scene waits for the view's size.
        sceneView.doOnLayout { sceneView.add(scene) }
        if (intent.getBooleanExtra(EXTRA_SHOW_AD, false)) {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }

        findViewById<Spinner>(R.id.fontSpinner).apply {
            val names = Font.fonts.keys.toList()
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names)
            limitHeight()
            // names is the same list given to the adapter, so a spinner position maps back to the
            // font key it displays.
            onItemSelected { position -> sceneView.currentEditingLabel?.font = Font(names[position]) }
        }
        findViewById<Spinner>(R.id.alignmentSpinner).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Left", "Center", "Right"))
            onItemSelected { position -> sceneView.currentEditingLabel?.alignment = Alignment.fromIndex(position) }
        }
        // Seek bar progress is used directly as the label's text size, with no scaling.
        findViewById<SeekBar>(R.id.textSizeSeekBar).setOnSeekBarChangeListener { _, progress ->
            sceneView.currentEditingLabel?.textSize = progress.toFloat()
        }

        findViewById<Button>(R.id.addTextButton).setOnClickListener { sceneView.add(Text.empty()) }
        findViewById<Button>(R.id.colorButton).setOnClickListener { selectNextColorableAsset() }
        findViewById<Button>(R.id.favoriteButton).setOnClickListener { toggleFavorite() }
        findViewById<Button>(R.id.saveButton).setOnClickListener { saveStory() }
    }

    private fun Spinner.onItemSelected(action: (position: Int) -> Unit) {
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) = action(position)
            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
    }

    /**
     * Cycles through the coloured assets on each press; with three of them the index goes -1, 0,
     * 1, 2, 0, and the modulo keeps it in range if the count has shrunk.
     */
    private fun selectNextColorableAsset() {
        val colorable = scene.assets.filter { it.colored }
        if (colorable.isEmpty()) return
        colorableIndex = (colorableIndex + 1) % colorable.size
        sceneView.notifyImageViewSelected(colorable[colorableIndex])
    }

    private fun toggleFavorite() {
        // indexOfFirst yields -1 when this scene is not yet a favourite, which selects adding.
        val index = prefs.favorites.indexOfFirst { it.id == scene.id }
        if (index == -1) {
            prefs.addFavoriteScene(FavoriteScene(scene.id))
        } else {
            prefs.removeFavoriteSceneAt(index)
        }
        // index was taken before the change, so the message names the action just performed.
        Toast.makeText(this, if (index == -1) "Added to favourites" else "Removed from favourites", Toast.LENGTH_SHORT).show()
    }

    private fun saveStory() {
        // Handles are hidden and the view is cleared before capture so they do not appear in the
        // saved image.
        sceneView.hideHandlers()
        sceneView.clearForScreenShot()
        // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val bitmap = sceneView.screenShot()
            // The view is restored right after capture, before the slower file write on the IO
            // dispatcher.
            sceneView.unClearForScreenShot()
            val file = withContext(Dispatchers.IO) {
                val folder = File(Environment.getExternalStorageDirectory(), "StoryZone").apply { mkdirs() }
                // The millisecond timestamp gives each save its own name; the JPEG is written at
                // quality 90.
                File(folder, "story_${System.currentTimeMillis()}.jpg").also { file ->
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }
            }
            // Registers the new file with the media store as image/jpeg so other apps can find it.
            MediaScannerConnection.scanFile(this@MainActivity, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
            Toast.makeText(this@MainActivity, "Story saved", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onImagePickerSelected() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE_PICKER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result is ignored for both requests.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            // The picked content URI is passed under "uri" to the image editor, whose result comes
            // back as REQUEST_IMAGE_EDITOR.
            REQUEST_IMAGE_PICKER -> startActivityForResult(
                Intent(this, EditImageActivity::class.java).putExtra("uri", data.data),
                REQUEST_IMAGE_EDITOR
            )
            // A result without an imagePath string leaves the current image unchanged.
            REQUEST_IMAGE_EDITOR -> data.getStringExtra("imagePath")?.let {
                sceneView.currentEditingImageView?.image = File(it).toUri()
            }
        }
    }

    override fun onSceneShouldShowImageEditor(show: Boolean) {
        val current = supportFragmentManager.findFragmentById(R.id.imageEditorContainer)
        // Does nothing when the requested state already holds, so a second show never adds a
        // duplicate fragment.
        if (show == (current != null)) return
        supportFragmentManager.beginTransaction().apply {
            // commitNow applies the change at once, so the next findFragmentById sees it.
            if (current == null) add(R.id.imageEditorContainer, ImageEditorFragment()) else remove(current)
        }.commitNow()
    }

    /**
     * Only the visibility changes here; the panel's controls act on whatever currentEditingLabel
     * is at the time.
     */
    override fun onSceneShouldShowTextEditor(show: Boolean) {
        // Invisible rather than gone, so the spinners are laid out (and report their first
        // selection) before any label is being edited.
        textEditor.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun onImageColorPicked(color: Int) {
        // Colours from the image editor tint the current image, while colours from the colour
        // picker below go to the label text.
        sceneView.currentColorableImageView?.setColor(color)
    }

    override fun onImageAlphaPicked(alpha: Float) {
        sceneView.currentColorableImageView?.alpha = alpha
    }

    override fun onColorPicked(color: Int) {
        sceneView.currentEditingLabel?.textColor = color
    }

    companion object {
        private const val EXTRA_SCENE = "scene"
        private const val EXTRA_SHOW_AD = "showAd"
        private const val REQUEST_IMAGE_PICKER = 3

        /**
         * Sets both extras under the keys that onCreate reads back.
         */
        fun createIntent(context: Context, scene: Scene, showAd: Boolean): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_SCENE, scene)
                .putExtra(EXTRA_SHOW_AD, showAd)
    }
}
