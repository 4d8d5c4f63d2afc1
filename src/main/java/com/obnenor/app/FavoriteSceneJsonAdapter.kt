/*
 * Moshi adapter that reads and writes FavoriteScene as a JSON object holding only an id field.
 * Because createDate is never written or read, each decoded scene gets the time it was decoded.
 */
package com.obnenor.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.io.IOException

class FavoriteSceneJsonAdapter(moshi: Moshi) : JsonAdapter<FavoriteScene>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): FavoriteScene {
    var id: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Index 0 is "id" in options; a JSON null there throws instead of being stored.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing id throws only after the whole object is consumed; if id repeats, the last value
    // wins.
    return FavoriteScene(
        id = id ?: throw Util.missingProperty("id", "id", reader)
        )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: FavoriteScene?) {
    // Accepts non-null values only; wrapping the adapter in nullSafe() lets it handle null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("FavoriteScene").append(')') }
}
