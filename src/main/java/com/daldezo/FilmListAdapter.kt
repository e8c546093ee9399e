/*
 * Supplies film thumbnail cells to a RecyclerView. Each image is loaded with Glide, centre-cropped
 * and rounded, and a premium badge marks flagged films. Taps are forwarded to the
 * OnItemClickListener given through setOnItemClickListener. GenreListAdapter creates one of these
 * adapters per genre row and passes its own listener in.
 */
package com.daldezo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import tc.interactkit.Const
import tc.interactkit.OnItemClickListener
import tc.interactkit.Util
import tc.interactkit.model.Film

class FilmListAdapter(private var items: ArrayList<Film>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items!!.size
    }

    fun addItems(filmList: Array<Film>?) {
        items!!.addAll(filmList!!)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OriginalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.film_list, parent, false))
    }

    /**
     * Set this through setOnItemClickListener before any tap. Reading the lateinit field while
     * unset throws UninitializedPropertyAccessException.
     */
    private lateinit var mOnItemClickListener: OnItemClickListener

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OriginalViewHolder && items != null) {
            val context = holder.itemView.context
            val film = items!![position]
            Glide.with(context)
                .load(Util.getThumbnail(film.thumbnail))
                .placeholder(R.drawable.thumbnail)
                .transition(DrawableTransitionOptions.withCrossFade())
                .transform(CenterCrop(), RoundedCorners(Const.Rounded_Radius))
                .error(ContextCompat.getDrawable(context, R.drawable.thumbnail))
                .into(holder.thumbnail)
            holder.thumbnail.contentDescription = film.title

            holder.thumbnail.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The listener receives the tapped view, the film, and the position captured
                    // when this cell was bound.
                    mOnItemClickListener.onItemClick(view, film, position)
                }
            })
            // Only a premium value of 1 shows the badge, and any other value hides it. Both
            // branches set visibility because a recycled holder keeps the state from its previous
            // film.
            if (film.premium == 1) {
                holder.premiumIcon.visibility = View.VISIBLE
            } else {
                holder.premiumIcon.visibility = View.GONE
            }
        }

    }

    /**
     * Looks up the thumbnail and badge views once per inflated cell.
     */
    inner class OriginalViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        var thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        var premiumIcon: ImageView = v.findViewById(R.id.premiumIcon)
    }
}
