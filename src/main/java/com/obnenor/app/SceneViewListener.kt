/*
 * Host callbacks that toggle the image or text editor and open a picker.
 */
package com.obnenor.app

interface SceneViewListener {
    fun onSceneShouldShowImageEditor(show: Boolean)
    fun onSceneShouldShowTextEditor(show: Boolean)
    fun onImagePickerSelected()
}
