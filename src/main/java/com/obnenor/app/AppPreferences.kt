/*
 * Persists favorite scenes and owned product ids in private SharedPreferences. Favorites are
 * stored as a JSON array through a Moshi adapter, which is fetched lazily from the Koin root
 * scope, and they are read back sorted by createDate. Each add or remove reads the whole
 * collection, edits a copy and writes it back.
 */
package com.obnenor.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.koin.core.KoinComponent

private const val PREF_NAME = "story_zone_pref"
private const val FAVORITES = "favorites"
private const val OWNED_PRODUCTS = "owned_products"

class AppPreferences(context: Context) : KoinComponent {

    private val mPrefs: SharedPreferences

    private val rootScope = this.getKoin().rootScope
    private val moshi: Moshi by lazy { rootScope.get() }
    private val favoriteScenesAdapter: JsonAdapter<Set<FavoriteScene>> by lazy {
        moshi.adapter(Types.newParameterizedType(Set::class.java, FavoriteScene::class.java))
    }

    /**
     * Writing through toSet drops equal duplicates, and the getter sorts by createDate, so list
     * positions follow that date rather than insertion order.
     */
    var favorites: List<FavoriteScene>
        get() = mPrefs.getString(FAVORITES, "[]")!!
                    .let(favoriteScenesAdapter::fromJson)!!
                    .toList()
                    .sortedBy(FavoriteScene::createDate)

        set(value) = mPrefs.edit {
            putString(FAVORITES, favoriteScenesAdapter.toJson(value.toSet()))
        }

    var ownedProducts: Set<String>
        get() = mPrefs.getStringSet(OWNED_PRODUCTS, emptySet())!!.toSet()

        set(value) = mPrefs.edit {
            putStringSet(OWNED_PRODUCTS, value)
        }

    fun addFavoriteScene(scene: FavoriteScene) {
        val current = favorites.toMutableList()
        current += scene
        favorites = current.toList()
    }

    /**
     * The index refers to the sorted order that favorites returns; an out-of-range index throws
     * before anything is saved.
     */
    fun removeFavoriteSceneAt(index: Int) {
        val current = favorites.toMutableList()
        current.removeAt(index)
        favorites = current.toList()
    }

    fun addOwnedProduct(id: String) {
        val current = ownedProducts.toMutableSet()
        current += id
        ownedProducts = current
    }

    init {
        mPrefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
