/*
 * Reads and writes Asset objects as JSON objects through Moshi, using per-type delegate adapters
 * fetched once from the Moshi instance. fromJson collects each field into a nullable local, then
 * builds the Asset through Kotlin's default-argument constructor, so an absent addButton or
 * closeButton falls back to its declared default. That constructor is found by reflection on first
 * use and cached for later calls. toJson writes every field and refuses a null Asset.
 */
package com.obnenor.app

import android.graphics.PointF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("RedundantVisibilityModifier")
public class AssetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Asset>() {
  /**
   * Name order here fixes the indices selectName returns, so the when branches in fromJson must
   * stay aligned with it; for example "mask" sits at index 11 and lands in branch 11.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "url",
      "width", "height", "x", "y", "alpha", "editable", "movable", "colored", "mask", "effect",
      "addButton", "closeButton")

  /**
   * One String adapter serves id, name and url, and the float and boolean adapters likewise cover
   * every field of their type; the last argument only names the field in error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "width")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "editable")

  /**
   * Mask and effect are the only fields whose null results are kept, so a JSON null and an absent
   * key both leave them null.
   */
  private val nullableMaskAdapter: JsonAdapter<Mask?> = moshi.adapter(Mask::class.java,
      emptySet(), "mask")

  private val nullableEffectAdapter: JsonAdapter<Effect?> = moshi.adapter(Effect::class.java,
      emptySet(), "effect")

  private val pointFAdapter: JsonAdapter<PointF> = moshi.adapter(PointF::class.java, emptySet(),
      "addButton")

  /**
   * Volatile so a constructor stored by one thread is visible to others; a race only repeats the
   * reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Asset>? = null

  public override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Asset").append(')') }

  @Suppress("UNCHECKED_CAST")
  public override fun fromJson(reader: JsonReader): Asset {
    var id: String? = null
    var name: String? = null
    var url: String? = null
    var width: Float? = null
    var height: Float? = null
    var x: Float? = null
    var y: Float? = null
    var alpha: Float? = null
    var editable: Boolean? = null
    var movable: Boolean? = null
    var colored: Boolean? = null
    var mask: Mask? = null
    var effect: Effect? = null
    var addButton: PointF? = null
    var closeButton: PointF? = null
    // Default-argument bit mask: a set bit i tells the constructor to use parameter i's default,
    // and -1 starts with every bit set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        // Required fields reject an explicit JSON null here, while an absent key is only reported
        // once the object has been read.
        0 -> id = stringAdapter.fromJson(reader)
                                            ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader)
                                              ?: throw Util.unexpectedNull("name", "name", reader)
        2 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        3 -> width = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "width",
            reader)
        4 -> height = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "height",
            reader)
        5 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
        6 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
        7 -> alpha = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha", "alpha",
            reader)
        8 -> editable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("editable",
            "editable", reader)
        9 -> movable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("movable",
            "movable", reader)
        10 -> colored = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("colored",
            "colored", reader)
        11 -> mask = nullableMaskAdapter.fromJson(reader)
        12 -> effect = nullableEffectAdapter.fromJson(reader)
        13 -> {
          addButton = pointFAdapter.fromJson(reader)
                                                    ?: throw Util.unexpectedNull("addButton",
              "addButton", reader)
            // Clearing bit 13, addButton's parameter position, marks it as supplied: -1 becomes
            // 0xFFFFDFFF.
            mask0 = mask0 and 0xFFFFDFFFL.toInt()
        }
        14 -> {
          closeButton = pointFAdapter.fromJson(reader)
                                                        ?: throw Util.unexpectedNull("closeButton",
              "closeButton", reader)
            // Bit 14 is closeButton's position; with both buttons read the mask ends as
            // 0xFFFF9FFF.
            mask0 = mask0 and 0xFFFFBFFFL.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discards the unknown key and its whole value, including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<Asset>? = this.constructorRef
    // Arguments are checked in list order, so the first missing required field is the one
    // reported; addButton and closeButton may be passed as null because their set mask bits select
    // the defaults.
    return if (localConstructor == null) {
      // Matches Asset's constructor parameters plus the trailing Int mask and marker that Kotlin
      // appends for default arguments; changing Asset's constructor needs matching changes here
      // and in the newInstance arguments.
      val constructor = Asset::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Float::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Mask::class.java, Effect::class.java, PointF::class.java,
          PointF::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructor
      constructor
    } else {
      localConstructor
    }.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        name ?: throw Util.missingProperty("name", "name", reader),
        url ?: throw Util.missingProperty("url", "url", reader),
        width ?: throw Util.missingProperty("width", "width", reader),
        height ?: throw Util.missingProperty("height", "height", reader),
        x ?: throw Util.missingProperty("x", "x", reader),
        y ?: throw Util.missingProperty("y", "y", reader),
        alpha ?: throw Util.missingProperty("alpha", "alpha", reader),
        editable ?: throw Util.missingProperty("editable", "editable", reader),
        movable ?: throw Util.missingProperty("movable", "movable", reader),
        colored ?: throw Util.missingProperty("colored", "colored", reader),
        mask,
        effect,
        addButton,
        closeButton,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: Asset?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table, one per Asset property.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.name("width")
    floatAdapter.toJson(writer, value.width)
    writer.name("height")
    floatAdapter.toJson(writer, value.height)
    writer.name("x")
    floatAdapter.toJson(writer, value.x)
    writer.name("y")
    floatAdapter.toJson(writer, value.y)
    writer.name("alpha")
    floatAdapter.toJson(writer, value.alpha)
    writer.name("editable")
    booleanAdapter.toJson(writer, value.editable)
    writer.name("movable")
    booleanAdapter.toJson(writer, value.movable)
    writer.name("colored")
    booleanAdapter.toJson(writer, value.colored)
    writer.name("mask")
    nullableMaskAdapter.toJson(writer, value.mask)
    writer.name("effect")
    nullableEffectAdapter.toJson(writer, value.effect)
    writer.name("addButton")
    pointFAdapter.toJson(writer, value.addButton)
    writer.name("closeButton")
    pointFAdapter.toJson(writer, value.closeButton)
    writer.endObject()
  }
}
