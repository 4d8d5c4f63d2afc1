/*
 * Shows the palette in a horizontal RecyclerView and forwards each tap to a listener taken from
 * the host. onAttach may store the context, and onCreate, which runs after it, replaces that with
 * the parent fragment when the parent implements the interface. Taps reach the listener through a
 * lambda that reads the field at click time, so clearing it in onDetach silences later taps.
 */
package com.obnenor.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A fragment showing a horizontal list of colors.
 * Picked colors are reported to the hosting context or parent fragment
 * if it implements [ColorPickerFragment.OnColorPickerListener].
 */
class ColorPickerFragment : Fragment() {

    /**
     * Null until a host implementing the interface attaches; while null, taps do nothing.
     */
    private var listener: OnColorPickerListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onAttachToParentFragment(parentFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_color_picker, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)
                    .apply {
                        orientation = LinearLayoutManager.HORIZONTAL
                    }
                adapter = ColorPickerRecyclerViewAdapter(listener = { listener?.onColorPicked(it) })
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnColorPickerListener) {
            listener = context
        }
    }

    private fun onAttachToParentFragment(parentFragment: Fragment?) {
        if (parentFragment is OnColorPickerListener) {
            listener = parentFragment
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Receives the color picked in this fragment.
     */
    interface OnColorPickerListener {
        fun onColorPicked(color: Int)
    }
}
