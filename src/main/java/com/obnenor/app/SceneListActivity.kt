/*
 * Runs a scene catalogue screen in which free scenes open straight away, paid scenes go through
 * Google Play Billing first, and an interstitial ad may be shown before a scene opens.
 * Construction starts restorePurchases, which fetches scenes from api, connects billing, syncs
 * owned purchases and pairs each scene with its SkuDetails into allScenes. The list the adapter
 * displays is then refilled from allScenes. A tap records selectedScene, and the purchase listener
 * and ad-close callback both read that field to decide whether to open the scene. MainActivity is
 * launched with the fetched scene.
 */
package com.obnenor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.android.synthetic.main.activity_scene_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber

class SceneListActivity : AppCompatActivity(), PurchasesUpdatedListener {
    val api by inject<Api>()
    val prefs by inject<AppPreferences>()
    /**
     * Built lazily on first use in onCreate. Its listener turns the ad into a gate: closing it
     * loads the next ad and opens the pending scene.
     */
    private val interstitialAd by lazy {
        InterstitialAd(this).apply {
            adUnitId =
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Timber.i("Interstitial loaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    Timber.i("Interstitial failed $errorCode")
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    Timber.i("Interstitial closed")
                    loadAd(AdRequest.Builder().build())
                    // Passes showAd false so loadAndGoToScene goes straight to the scene instead
                    // of trying to show the ad again.
                    selectedScene?.let { loadAndGoToScene(it.id, false) }
                }
            }
        }
    }
    /**
     * Backing list of the adapter. It is changed with clear and addAll rather than reassigned,
     * since scenesAdapter was built with this instance. A null SkuDetails marks a scene that needs
     * no purchase.
     */
    internal var scenes = mutableListOf<Pair<Scene, SkuDetails?>>()
    /**
     * Full catalogue from restorePurchases. The favourites and template tabs copy from it into
     * scenes.
     */
    internal var allScenes = mutableListOf<Pair<Scene, SkuDetails?>>()
    val billingClient by lazy {
        BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Called by the billing client after launchBillingFlow. An already-owned item is resynced
     * through queryPurchases instead of being bought again.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Timber.i(purchases.toString())
                processPurchases(purchases?.toSet())
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Timber.d(result.debugMessage)
                queryPurchases()
            }
            // Reconnects in a coroutine because startBillingConnection suspends until setup
            // finishes.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                lifecycleScope.launch {
                    startBillingConnection()
                }
            }
            else -> {
                Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show()
            }
        }
    }

    val scenesAdapter = ScenesAdapter(scenes) { pair ->
        selectedScene = pair.first
        lifecycleScope.launch {
            // Starts a purchase only when the scene has a price and is not already recorded in
            // prefs. The scene then opens later through onPurchasesUpdated, not here.
            if (pair.second != null && !prefs.ownedProducts.contains(pair.first.skuId)) {
                pair.second?.let {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(it)
                        .build()
                    billingClient.launchBillingFlow(this@SceneListActivity, flowParams)
                }
            } else {
                loadAndGoToScene(pair.first.id, true)
            }
        }
    }
    /**
     * The getter builds a new ImagesAdapter on each access, so each switch to the story tab gets a
     * fresh one. Tapping an image opens a chooser to share it as a JPEG stream.
     */
    val imagesAdapter: ImagesAdapter
        get() = ImagesAdapter(
            this
        ) { uri ->
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/jpeg"
            startActivity(Intent.createChooser(shareIntent, null))
        }

    /**
     * Runs during construction, before onCreate, so the network and billing work starts as early
     * as possible.
     */
    init {
        restorePurchases()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_list)
        interstitialAd.loadAd(AdRequest.Builder().build())
        recyclerView.adapter = scenesAdapter
        // Swaps the adapter per tab and rebuilds scenes for the favourites and template tabs.
        // Returning true keeps the tapped item selected, and an unknown item id throws.
        navigationView.setOnNavigationItemSelectedListener {
            recyclerView.adapter = when (it.itemId) {
                R.id.navigation_favorite -> {
                    val favs = prefs.favorites
                    scenes.clear()
                    scenes.addAll(allScenes.filter { pair ->
                        favs.any { scene ->
                            scene.id == pair.first.id
                        }
                    })
                    scenesAdapter.showPriceTags = false
                    scenesAdapter
                }
                R.id.navigation_mystory -> {
                    imagesAdapter
                }
                R.id.navigation_template -> {
                    scenes.clear()
                    scenes.addAll(allScenes)
                    scenesAdapter.showPriceTags = true
                    scenesAdapter
                }
                else -> throw IllegalArgumentException("wrong item")
            }
            recyclerView.adapter!!.notifyDataSetChanged()
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared on return so that purchase updates arriving later do not open a scene the user
        // has left.
        selectedScene = null
        // Favourites may have changed in the opened scene, so the filtered list is rebuilt when
        // that tab is active.
        if (navigationView.selectedItemId == R.id.navigation_favorite) {
            val favs = prefs.favorites
            scenes.clear()
            scenes.addAll(allScenes.filter { pair ->
                favs.any { scene ->
                    scene.id == pair.first.id
                }
            })
            scenesAdapter.showPriceTags = false
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    var selectedScene: Scene? = null

    var retryCount = 0
    /**
     * Suspends until billing setup completes. It resumes with the result on OK and throws
     * IllegalStateException on any other setup code.
     */
    suspend fun startBillingConnection(): BillingResult =
        suspendCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Post-increment compares the old value, so attempts at 0, 1 and 2 launch a
                    // reconnect. The fourth disconnect, with retryCount at 3, fails the
                    // continuation.
                    if (retryCount++ < 3)
                        lifecycleScope.launch(Dispatchers.IO) {
                            startBillingConnection()
                        }
                    else continuation.resumeWithException(IllegalStateException("Couldn't connect to play services"))
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(billingResult)
                    } else {
                        continuation.resumeWithException(IllegalStateException("Couldn't connect to play services"))
                    }
                }
            })
        }

    fun queryPurchases() {
        // Reads the in-app purchases the billing client already has and feeds them through the
        // same path as fresh purchases.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        processPurchases(purchasesResult.purchasesList?.toSet())
    }

    suspend fun querySkuDetails(skuList: List<String>): List<SkuDetails> {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        // A null list from the billing client becomes an empty list, so every scene is then paired
        // with null.
        return skuDetailsResult.skuDetailsList ?: listOf()
    }

    fun restorePurchases() {
        lifecycleScope.launch {
            try {
                val scenes = api.getScenes()
                // Billing must be connected before queryPurchases and querySkuDetails, so the
                // connection is awaited first. Any failure in this sequence ends in the toast
                // below.
                withContext(Dispatchers.IO) {
                    startBillingConnection()
                }
                queryPurchases()
                val skuDetailsList = querySkuDetails(scenes.map { it.skuId })

                // Matches details by sku. For example, a scene with skuId "a" gets the SkuDetails
                // whose sku is "a", or null if Play returned none.
                scenes.map { scene ->
                    allScenes.add(scene to skuDetailsList.firstOrNull { it.sku == scene.skuId })
                }
                this@SceneListActivity.scenes.clear()
                this@SceneListActivity.scenes.addAll(allScenes)
                // Defers the refresh until the lifecycle reaches CREATED, because this coroutine
                // can start before onCreate has run.
                whenCreated {
                    scenesAdapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                Toast.makeText(
                    this@SceneListActivity,
                    e.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A null set skips the loop, but the adapter is still refreshed.
     */
    private fun processPurchases(purchases: Set<Purchase>?) {
        purchases?.forEach {
            // Every purchase is acknowledged, whatever its state; a failed acknowledgement is only
            // logged.
            acknowledgePurchase(it)
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                prefs.addOwnedProduct(it.sku)
                // Only the purchase matching the tapped scene opens it, so restored older
                // purchases just update ownership.
                if (shouldOpenSelectedScene(it.sku)) {
                    loadAndGoToScene(Scene.idFromSku(it.sku), false)
                }
            } else if (it.purchaseState == Purchase.PurchaseState.PENDING) {
                if (shouldOpenSelectedScene(it.sku)) {
                    Toast.makeText(this, "Please complete pending payment", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
        scenesAdapter.notifyDataSetChanged()
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { response ->
            if (response.responseCode != BillingClient.BillingResponseCode.OK) {
                Timber.d("acknowledgeNonConsumablePurchasesAsync response is ${response.debugMessage}")
            }
        }
    }

    /**
     * When an ad is requested and ready, this shows it and returns, and onAdClosed calls back here
     * with showAd false. Otherwise it fetches the scene and starts MainActivity, forwarding
     * showAd.
     */
    fun loadAndGoToScene(id: String, showAd: Boolean) {
        if (showAd) {
            if (interstitialAd.isLoaded) {
                interstitialAd.show()
                return
            }
        }
        lifecycleScope.launch {
            try {
                val scene = api.getScene(id)
                MainActivity.createIntent(this@SceneListActivity, scene, showAd)
                    .also { startActivity(it) }
            } catch (e: Exception) {
                Toast.makeText(this@SceneListActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * False when nothing is selected, since a null skuId never equals a non-null sku.
     */
    fun shouldOpenSelectedScene(sku: String) = selectedScene?.skuId == sku
}
