/*
 * Callbacks a StickerImageView sends to its owner; SceneView implements them.
 */
package com.obnenor.app

interface StickerImageViewListener {
    fun onImagePickerSelected(imageView: StickerImageView)
    fun onImageViewTapped(imageView: StickerImageView)
}
