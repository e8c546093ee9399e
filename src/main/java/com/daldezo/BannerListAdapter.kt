/*
 * Supplies banner thumbnail cells to a RecyclerView from a mutable list of Film objects. Each cell
 * loads its image with Glide and opens DetailsActivity for that film when tapped. The constructor
 * list must be non-null, because the item count and addItems dereference it without checks.
 * addItems appends and then redraws the whole list.
 */
package com.daldezo

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import tc.interactkit.Const
import tc.interactkit.Util
import tc.interactkit.model.Film

class BannerListAdapter(private var items: ArrayList<Film>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * A null array throws here. An empty array still triggers a full redraw.
     */
    fun addItems(filmList: Array<Film>?) {
        items!!.addAll(filmList!!)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OriginalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.banner_list, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OriginalViewHolder && items != null) {
            val context = holder.itemView.context
            val film = items!![position]
            // While loading, the cell shows the app background colour, then cross-fades to the
            // image. If the load fails, it falls back to the thumbnail drawable.
            Glide.with(context)
                .load(Util.getThumbnail(film.thumbnail))
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .placeholder(R.color.app_background)
                .error(ContextCompat.getDrawable(context, R.drawable.thumbnail))
                .into(holder.thumbnail)
            holder.thumbnail.contentDescription = film.title
            holder.thumbnail.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(view.context, DetailsActivity::class.java)
                    // putExtra only accepts Serializable or Parcelable values, so Film must be one
                    // of these for DetailsActivity to read it back.
                    intent.putExtra(Const.SelectedVideo, film)
                    ContextCompat.startActivity(view.context, intent, null)
                }
            })
        }
    }

    /**
     * Looks up the ImageView once per inflated view, so rebinding reuses it without searching the
     * layout again.
     */
    inner class OriginalViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        var thumbnail: ImageView = v.findViewById(R.id.thumbnail)
    }
}
