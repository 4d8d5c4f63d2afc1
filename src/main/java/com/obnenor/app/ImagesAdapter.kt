/*
 * Lists the files in the StoryZone folder on external storage as content URIs. Each file is bound
 * to a row with a Glide thumbnail, a delete button and a click that hands its URI to listener. The
 * images property is rebuilt from the folder on every read, so getItemCount and onBindViewHolder
 * each list the directory again and see deletions at once. A deletion goes through the content
 * resolver, then the media scanner is told about the path and the row removal is notified.
 */
package com.obnenor.app

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.android.extensions.LayoutContainer

class ImagesAdapter(
    val context: Context,
    val listener: (Uri) -> Unit
) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

    /**
     * Recomputed on every access with no caching, so row positions follow whatever order listFiles
     * returns at that moment.
     */
    private val images: List<Uri>
        get() {
            val folder =
                File(Environment.getExternalStorageDirectory(), "StoryZone")
            // listFiles returns null when the folder is missing or unreadable, which becomes an
            // empty list below.
            val files = folder.listFiles()
            val images = files?.map { file ->
                FileProvider.getUriForFile(context, "com.obnenor.app.fileprovider", file)!!
            }
            return images ?: emptyList()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_scene, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = images[position]
        holder.bind(image)
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(image: Uri) {
            Glide.with(containerView)
                .load(image)
                .into(containerView.findViewById(R.id.thumbnailImageView))

            // Visibility is set on every bind because a recycled holder keeps whatever state its
            // previous row left.
            with(containerView.findViewById<ImageView>(R.id.removeButton)) {
                visibility = View.VISIBLE
            }
            with(containerView.findViewById<Group>(R.id.priceTagGroup)) {
                visibility = View.GONE
            }

            containerView.findViewById<ImageView>(R.id.removeButton)
                .setOnClickListener {
                    // delete returns the number of rows removed, so zero means nothing was deleted
                    // and the toast is shown instead.
                    if (it.context.contentResolver.delete(image, null, null) > 0) {
                        // Rebuilds the on-disk path from the StoryZone folder and the URI's last
                        // segment so the media store drops its entry for the deleted file.
                        MediaScannerConnection.scanFile(
                            containerView.context,
                            arrayOf(
                                Environment.getExternalStorageDirectory().absolutePath + File.separator + "StoryZone" + File.separator + image.lastPathSegment
                            ),
                            null,
                            null
                        )
                        // adapterPosition is read at click time, not captured at bind, so it stays
                        // correct after earlier rows have shifted.
                        notifyItemRemoved(adapterPosition)
                    } else {
                        Toast.makeText(containerView.context, "Couldn't remove file", Toast.LENGTH_SHORT).show()
                    }
                }

            containerView.setOnClickListener {
                listener(image)
            }
        }
    }
}
