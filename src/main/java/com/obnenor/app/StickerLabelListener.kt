/*
 * Single-method callback that receives the sticker label being edited, which may be null.
 */
package com.obnenor.app

fun interface StickerLabelListener {
    fun onLabelEditing(label: StickerLabel?)
}
