package com.obnenor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (build/start.sh, with the stub API server running): Robolectric is the
 * host, starting the manifest's launcher activity as Android would. It lets the list load,
 * prints the templates shown with their price tags and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    @After
    fun stop() = stopKoin()

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil(30_000) { list.childCount > 0 }
        // Lets Glide's image loads come in.
        repeat(30) { idleUntil { Thread.sleep(100); true } }
        (activity as SceneListActivity).scenes.forEachIndexed { index, (scene, sku) ->
            val tag = list.findViewHolderForAdapterPosition(index)?.itemView?.findViewById<TextView>(R.id.priceTag)
            val shown = if (tag?.isShown == true) tag.text else "(owned, no tag)"
            println("template ${scene.id}: ${scene.assets.size} assets, ${scene.texts.size} texts, price tag $shown, sku ${sku?.sku}")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
