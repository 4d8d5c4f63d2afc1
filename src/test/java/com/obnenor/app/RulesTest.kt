/*
 * Checks the app's JSON and parcel rules under Robolectric, using the Moshi and AppPreferences
 * that Koin provides. Small builders produce one complete asset or text object, with extra keys
 * appended after its last field, so each case changes a single key. The tests cover defaults and
 * unknown keys, fallbacks for unrecognised effect, alignment, colour and font strings, rejection
 * of null or missing required keys at each nesting level, parcel and JSON round trips, sku ids,
 * and how favourites and owned products are stored.
 */
package com.obnenor.app

import android.graphics.Color
import android.graphics.PointF
import android.os.Parcel
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The rules under the screens: JSON adapters, the Scene parcel, sku ids and the preferences. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val app = AppRule(serve = false)

    private val koin get() = GlobalContext.get().koin
    private val scenes get() = koin.get<Moshi>().adapter(Scene::class.java)

    /**
     * extra is spliced in before the closing brace, so it must begin with a comma; a repeated key
     * such as "url" then comes after the original one.
     */
    private fun asset(extra: String = "") = """
        {"id": "a", "name": "n", "url": "u", "width": 1, "height": 2, "x": 3, "y": 4,
         "alpha": 5, "editable": true, "movable": false, "colored": true $extra}"""

    private fun text(extra: String = "") = """
        {"text": "t", "x": 1, "y": 2, "font": "Lobster-Regular", "size": 3,
         "color": "#FF0000", "alpha": 4, "angle": 5, "alignment": "right" $extra}"""

    @Test
    fun `scene JSON fills defaults, reads given values and skips unknown keys`() {
        // Only id and preview are given. Assets and texts default to empty lists, and the unknown
        // nested object is skipped.
        val bare = scenes.fromJson("""{"id": "s", "preview": "p", "unknown": {"a": [1]}}""")!!
        assertEquals(Scene("s", "p", emptyList(), emptyList()), bare)

        val json = """{"id": "s", "preview": "p", "assets": [
            ${asset()},
            ${asset(""", "mask": {"url": "m", "x": 0}, "effect": "scale_up", "extra": [1, 2],
                "addButton": {"x": 10, "y": 20, "z": 0}, "closeButton": {"x": 30, "y": 40}""")}
        ], "texts": [${text(""", "other": null""")}]}"""
        val scene = scenes.fromJson(json)!!

        val plain = scene.assets[0]
        // The 13-argument form leaves out the button positions; when the JSON has no buttons, they
        // read as (50, 50) and (90, 10).
        assertEquals(Asset("a", "n", "u", 1f, 2f, 3f, 4f, 5f, true, false, true, null, null), plain)
        assertEquals(PointF(50f, 50f), plain.addButton)
        assertEquals(PointF(90f, 10f), plain.closeButton)
        val full = scene.assets[1]
        assertEquals(Mask("m"), full.mask)
        // The unknown "extra" array and the button's "z" key are skipped rather than rejected.
        assertEquals(Effect.SCALE_UP, full.effect)
        assertEquals(PointF(10f, 20f), full.addButton)
        assertEquals(PointF(30f, 40f), full.closeButton)
        // The colour "#FF0000" becomes Color.RED and "right" becomes RIGHT; the null "other" key
        // is ignored.
        val expected = Text("t", 1f, 2f, Font(R.font.lobster_regular), 3f, Color.RED,
            4f, 5f, Alignment.RIGHT)
        assertEquals(listOf(expected), scene.texts)
    }

    @Test
    fun `effect, alignment, colour and font fall back on values they do not know`() {
        val moshi = koin.get<Moshi>()
        // Effect names are matched case-sensitively: the upper-case form is unknown and reads as
        // NONE, while "scale_up" gives SCALE_UP.
        assertEquals(Effect.NONE, moshi.adapter(Effect::class.java).fromJson(""""SCALE_UP""""))

        val texts = moshi.adapter(Text::class.java)
        fun read(key: String, value: String) =
            texts.fromJson(text(""", "$key": "$value""""))!!
        assertEquals(Alignment.CENTER, read("alignment", "center").alignment)
        // "Right" likewise falls back to LEFT. An unparsable colour gives black, and an unknown
        // font name gives Roboto Regular.
        assertEquals(Alignment.LEFT, read("alignment", "Right").alignment)
        assertEquals(Color.BLACK, read("color", "#12").color)
        assertEquals(Font(R.font.roboto_regular), read("font", "NoSuchFont").font)
    }

    @Test
    fun `null or missing required keys are rejected at every level`() {
        fun rejects(json: String) {
            assertThrows(JsonDataException::class.java) { scenes.fromJson(json) }
        }
        // Each case breaks one required key: a null or missing id, a null assets list, a null
        // field or bare object inside an asset, an incomplete or null button point, an empty or
        // null mask, and the same kinds of faults inside a text.
        rejects("""{"id": null, "preview": "p"}""")
        rejects("""{"preview": "p"}""")
        rejects("""{"id": "s", "preview": "p", "assets": null}""")
        rejects("""{"id": "s", "preview": "p", "assets": [${asset(""", "url": null""")}]}""")
        rejects("""{"id": "s", "preview": "p", "assets": [{"id": "a"}]}""")
        rejects("""{"id": "s", "preview": "p", "assets": [${asset(""", "addButton": null""")}]}""")
        rejects("""{"id": "s", "preview": "p", "assets": [${asset(""", "addButton": {"x": 1}""")}]}""")
        rejects("""{"id": "s", "preview": "p", "assets": [${asset(""", "mask": {}""")}]}""")
        rejects("""{"id": "s", "preview": "p", "assets": [${asset(""", "mask": {"url": null}""")}]}""")
        rejects("""{"id": "s", "preview": "p", "texts": [${text(""", "size": null""")}]}""")
        rejects("""{"id": "s", "preview": "p", "texts": [{"text": "t"}]}""")
    }

    @Test
    fun `scene survives a parcel and a JSON round trip with assets and texts`() {
        val full = Asset("a", "n", "u", 1f, 2f, 3f, 4f, 0.5f, true, false, true, Mask("m"),
            Effect.SCALE_UP, PointF(10f, 20f), PointF(30f, 40f))
        val bare = Asset("b", "n2", "u2", 5f, 6f, 7f, 8f, 1f, false, true, false, null, null)
        val texts = listOf(
            Text("t", 1f, 2f, Font(R.font.teko_bold), 3f, Color.RED, 4f, 5f, Alignment.RIGHT),
            Text.empty()
        )
        val scene = Scene("s", "p", listOf(full, bare), texts)

        // The parcel is rewound before reading, and reading must consume exactly the bytes that
        // were written, so the writer and CREATOR agree on field order and count.
        val parcel = Parcel.obtain()
        try {
            scene.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(scene, Scene.CREATOR.createFromParcel(parcel))
            assertEquals(parcel.dataSize(), parcel.dataPosition())
        } finally {
            parcel.recycle()
        }
        assertEquals(scene, scenes.fromJson(scenes.toJson(scene)))
    }

    @Test
    fun `sku id maps back to the scene id`() {
        val scene = Scene("abc", "p")
        // A sku id prefixes the scene id with the app's template namespace. idFromSku strips only
        // that prefix and returns any other id unchanged.
        assertEquals("com.obnenor.app.template.abc", scene.skuId)
        assertEquals("abc", Scene.idFromSku(scene.skuId))
        assertEquals("other.abc", Scene.idFromSku("other.abc"))
    }

    @Test
    fun `favourites are kept as a set and removed by index`() {
        val prefs = koin.get<AppPreferences>()
        prefs.addFavoriteScene(FavoriteScene("a"))
        prefs.addFavoriteScene(FavoriteScene("b"))
        // Adding "a" twice keeps a single entry, in first-added order, and removal goes by
        // position in that list.
        prefs.addFavoriteScene(FavoriteScene("a"))
        assertEquals(listOf("a", "b"), prefs.favorites.map { it.id })

        prefs.removeFavoriteSceneAt(0)
        assertEquals(listOf("b"), prefs.favorites.map { it.id })
    }

    @Test
    fun `owned products are added to the ones already kept`() {
        val prefs = koin.get<AppPreferences>()
        prefs.addOwnedProduct("one")
        prefs.addOwnedProduct("two")
        // Each call adds to the stored set of owned products rather than replacing it.
        assertEquals(setOf("one", "two"), prefs.ownedProducts)
    }
}
