/*
 * Reads and writes Scene as a JSON object with keys id, preview, assets and texts, handing each
 * value to an adapter taken from Moshi at construction. Reading collects fields into nullable
 * locals and records in a bit mask which defaulted lists were present. It then calls Scene's
 * synthetic defaults constructor, which is looked up once by reflection and cached. Writing emits
 * all four keys in a fixed order.
 */
package com.obnenor.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SceneJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Scene>() {
    /**
     * Indexes 0 to 3 returned by selectName map to these names in this order; reordering them
     * would send values to the wrong branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "preview", "assets", "texts")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val listOfAssetAdapter: JsonAdapter<List<Asset>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Asset::class.java), emptySet(), "assets")

    private val listOfTextAdapter: JsonAdapter<List<Text>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Text::class.java), emptySet(), "texts")

    @Volatile
    private var constructorRef: Constructor<Scene>? = null

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Scene").append(')')
    }

    override fun fromJson(reader: JsonReader): Scene {
        var localConstructor: Constructor<Scene>? = constructorRef
        var id: String? = null
        var preview: String? = null
        var assets: List<Asset>? = null
        var texts: List<Text>? = null
        // Bits left set mark parameters that fall back to their default values
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values rather than failing.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }

                1 -> {
                    preview = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("preview", "preview", reader)
                }

                2 -> {
                    assets = listOfAssetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assets", "assets",
                        reader)
                    // Clears bit 2 (value 4), the assets parameter, so -1 becomes -5 and the
                    // constructor uses the parsed list instead of the default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    texts = listOfTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("texts", "texts", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST") if (localConstructor == null) {
            localConstructor = Scene::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        }
        // id and preview have no defaults, so a missing key throws here; assets and texts may be
        // null because their set mask bits make the constructor substitute the defaults. The
        // trailing null fills the marker parameter.
        return localConstructor!!.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            preview ?: throw Util.missingProperty("preview", "preview", reader),
            assets,
            texts,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Scene?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("preview")
        stringAdapter.toJson(writer, value.preview)
        writer.name("assets")
        listOfAssetAdapter.toJson(writer, value.assets)
        writer.name("texts")
        listOfTextAdapter.toJson(writer, value.texts)
        writer.endObject()
    }
}
