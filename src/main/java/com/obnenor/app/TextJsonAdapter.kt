/*
 * Converts Text to and from a JSON object with one key per constructor property. Each property's
 * adapter is resolved once from the Moshi instance when this adapter is built. fromJson matches
 * key names by index against the options table, collects values in nullable locals, and builds
 * Text only after the object closes; toJson writes the same keys in declaration order. Color goes
 * through the adapter qualified by HexColor, so its JSON form is whatever the adapter registered
 * for that qualifier produces.
 */
package com.obnenor.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TextJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Text>() {
  /**
   * The position of each name here is its branch number in fromJson's when, so reordering this
   * list means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "x", "y", "font",
      "size", "color", "alpha", "angle", "alignment")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  /**
   * One float adapter serves x, y, size, alpha and angle.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
      emptySet(), "x")

  private val fontAdapter: JsonAdapter<Font> = moshi.adapter(Font::class.java, emptySet(), "font")

  // Qualifier annotations are read back from this field by name.
  @field:HexColor
  private val intAtHexColorAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass,
      "intAtHexColorAdapter"), "color")

  private val alignmentAdapter: JsonAdapter<Alignment> = moshi.adapter(Alignment::class.java,
      emptySet(), "alignment")

  override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Text").append(')') }

  override fun fromJson(reader: JsonReader): Text {
    var text: String? = null
    var x: Float? = null
    var y: Float? = null
    var font: Font? = null
    var size: Float? = null
    var color: Int? = null
    var alpha: Float? = null
    var angle: Float? = null
    var alignment: Alignment? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched option, or -1 for a name not in options.
      when (reader.selectName(options)) {
        // An explicit JSON null for any known key throws at once rather than leaving the property
        // unset.
        0 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
            reader)

        1 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)

        2 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)

        3 -> font = fontAdapter.fromJson(reader) ?: throw Util.unexpectedNull("font", "font",
            reader)

        4 -> size = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
            reader)

        5 -> color = intAtHexColorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
            "color", reader)

        6 -> alpha = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha", "alpha",
            reader)

        7 -> angle = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("angle", "angle",
            reader)

        8 -> alignment = alignmentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alignment",
            "alignment", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Required properties are checked only after the whole object is read, so a missing key is
    // reported after endObject; a duplicate key keeps the last value read.
    reader.endObject()
    return Text(
        text = text ?: throw Util.missingProperty("text", "text", reader),
        x = x ?: throw Util.missingProperty("x", "x", reader),
        y = y ?: throw Util.missingProperty("y", "y", reader),
        font = font ?: throw Util.missingProperty("font", "font", reader),
        size = size ?: throw Util.missingProperty("size", "size", reader),
        color = color ?: throw Util.missingProperty("color", "color", reader),
        alpha = alpha ?: throw Util.missingProperty("alpha", "alpha", reader),
        angle = angle ?: throw Util.missingProperty("angle", "angle", reader),
        alignment = alignment ?: throw Util.missingProperty("alignment", "alignment", reader)
    )
  }

  /**
   * Writes every property unconditionally, including empty text, using the same keys as options so
   * fromJson can read the output back.
   */
  override fun toJson(writer: JsonWriter, value: Text?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value.text)
    writer.name("x")
    floatAdapter.toJson(writer, value.x)
    writer.name("y")
    floatAdapter.toJson(writer, value.y)
    writer.name("font")
    fontAdapter.toJson(writer, value.font)
    writer.name("size")
    floatAdapter.toJson(writer, value.size)
    writer.name("color")
    intAtHexColorAdapter.toJson(writer, value.color)
    writer.name("alpha")
    floatAdapter.toJson(writer, value.alpha)
    writer.name("angle")
    floatAdapter.toJson(writer, value.angle)
    writer.name("alignment")
    alignmentAdapter.toJson(writer, value.alignment)
    writer.endObject()
  }
}
