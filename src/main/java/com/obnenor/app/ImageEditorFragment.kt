/*
 * Shows an alpha slider and forwards slider changes, and colours relayed from a colour picker, to
 * a host that implements OnImageEditorListener. The host is captured in onAttach and cleared in
 * onDetach. Any event outside that window, or from a host without the interface, is dropped by the
 * null-safe calls.
 */
package com.obnenor.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment

class ImageEditorFragment : Fragment(), ColorPickerFragment.OnColorPickerListener {

    interface OnImageEditorListener {
        fun onImageColorPicked(color: Int)
        fun onImageAlphaPicked(alpha: Float)
    }

    private var listener: OnImageEditorListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<AppCompatSeekBar>(R.id.alphaSeekBar)
            .setOnSeekBarChangeListener { _, progress ->
                // Progress is a percentage; alpha is 0..1
                listener?.onImageAlphaPicked(progress.toFloat() / 100)
            }
    }

    /**
     * Passes the picked colour on unchanged, so the host decides what gets tinted.
     */
    override fun onColorPicked(color: Int) {
        listener?.onImageColorPicked(color)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement the interface leaves listener null, so every callback
        // becomes a no-op rather than a crash.
        if (context is OnImageEditorListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
