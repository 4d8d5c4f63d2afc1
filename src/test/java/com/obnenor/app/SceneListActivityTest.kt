/*
 * Runs SceneListActivity under Robolectric against the rule's stub API server and the
 * AppPreferences that Koin provides. Helpers start the activity, wait until the list has bound a
 * given number of rows, and read the MainActivity Intent it starts, whose "scene" extra is the
 * parcelled Scene. The tests cover prices shown from the server, the error toast when the server
 * is stopped, the purchase flow through the billing client's test hook, opening owned templates,
 * the favourites tab, and sharing or removing saved stories.
 */
package com.obnenor.app

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SceneListActivityTest {
    @get:Rule
    val app = AppRule()

    private val prefs get() = GlobalContext.get().koin.get<AppPreferences>()

    private fun start(): ActivityController<SceneListActivity> =
        Robolectric.buildActivity(SceneListActivity::class.java).setup()

    private val SceneListActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    /** Waits until the list shows [count] rows. */
    private fun SceneListActivity.rows(count: Int): List<View> {
        // Both the adapter count and the laid-out child count must match, so the rows exist as
        // views before they are read or clicked.
        idleUntil { list.adapter!!.itemCount == count && list.childCount == count }
        return (0 until count).map { list.getChildAt(it) }
    }

    private fun View.priceTag() = findViewById<TextView>(R.id.priceTag)

    private fun startedMainActivityScene(activity: SceneListActivity): Scene {
        lateinit var started: Intent
        // Polls until a started activity is recorded and keeps the first one found.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        return started.getParcelableExtra("scene")!!
    }

    @Test
    fun listsTheServersTemplatesWithTheirPrices() {
        val rows = start().get().rows(3)
        rows.forEach {
            assertEquals("$0.99", it.priceTag().text)
            assertEquals(View.VISIBLE, it.priceTag().visibility)
        }
    }

    @Test
    fun showsTheErrorWhenTheServerIsDown() {
        // Stopping the server before start makes the template request fail, so the toast carries
        // the connection error and the list stays empty.
        app.server!!.stop(0)
        val activity = start().get()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"))
        assertEquals(0, activity.list.adapter!!.itemCount)
    }

    @Test
    fun buyingATemplateOpensItOnlyOnceItIsPurchased() {
        val activity = start().get()
        // Tapping an unowned row shows "Error occurred" and starts nothing; purchases are then
        // delivered through the billing client's test hook.
        activity.rows(3)[0].performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val sku = "com.obnenor.app.template.t1"
        // A pending purchase only prompts the user, and the sku is not recorded as owned.
        activity.billingClient.deliverPurchaseForTest(sku, Purchase.PurchaseState.PENDING)
        assertEquals("Please complete pending payment", ShadowToast.getTextOfLatestToast())
        assertFalse(sku in prefs.ownedProducts)

        // A completed purchase is acknowledged, saved among the owned products, and opens the
        // template in MainActivity.
        val purchase = activity.billingClient.deliverPurchaseForTest(sku, Purchase.PurchaseState.PURCHASED)
        assertTrue(purchase.isAcknowledged)
        assertTrue(sku in prefs.ownedProducts)
        assertEquals("t1", startedMainActivityScene(activity).id)
    }

    @Test
    fun opensAnOwnedTemplateFetchedById() {
        // Owning t2's sku before start hides its price tag, and a tap opens the full scene fetched
        // by id, with three assets.
        prefs.addOwnedProduct("com.obnenor.app.template.t2")
        val activity = start().get()
        val row = activity.rows(3)[1]
        assertEquals(View.GONE, row.priceTag().visibility)
        row.performClick()
        val scene = startedMainActivityScene(activity)
        assertEquals("t2", scene.id)
        assertEquals(3, scene.assets.size)

        // With the server stopped, the fetch fails, a toast appears and no activity starts.
        app.server!!.stop(0)
        row.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun favoritesTabShowsOnlyFavoritesWithoutPrices() {
        prefs.addFavoriteScene(FavoriteScene("t3"))
        val controller = start()
        val activity = controller.get()
        activity.rows(3)
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_favorite
        assertEquals(View.GONE, activity.rows(1)[0].priceTag().visibility)
        assertEquals(listOf("t3"), activity.scenes.map { it.first.id })

        prefs.addFavoriteScene(FavoriteScene("t1"))
        // Pausing and resuming reloads the favourites from preferences, so the newly added t1
        // appears ahead of t3.
        controller.pause().resume()
        assertEquals(listOf("t1", "t3"), activity.scenes.map { it.first.id })
    }

    @Test
    fun myStoryTabSharesAndRemovesSavedStories() {
        // A three-byte file in StoryZone is enough for the story tab to list one row.
        val story = File(Environment.getExternalStorageDirectory(), "StoryZone/story.jpg")
        story.parentFile!!.mkdirs()
        story.writeBytes(byteArrayOf(1, 2, 3))
        val activity = start().get()
        activity.rows(3)
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_mystory
        val row = activity.rows(1)[0]

        row.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sharing wraps an ACTION_SEND in a chooser, and the stream Uri comes from the app's
        // FileProvider authority.
        assertEquals("com.obnenor.app.fileprovider", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)

        val remove = row.findViewById<View>(R.id.removeButton)
        remove.performClick()
        assertFalse(story.exists())
        // A second remove finds the file already gone and reports that in a toast.
        remove.performClick()
        assertEquals("Couldn't remove file", ShadowToast.getTextOfLatestToast())
    }
}
