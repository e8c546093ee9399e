/*
 * Lays out one row per genre, each with a title and a nested RecyclerView of that genre's films.
 * Every bind builds a fresh FilmListAdapter from the genre's movies. The click listener stored
 * here is handed to each nested adapter, so setOnItemClickListener must be called before the first
 * row is bound.
 */
package com.daldezo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tc.interactkit.OnItemClickListener
import tc.interactkit.model.FilmList

class GenreListAdapter(private var items: ArrayList<FilmList>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items!!.size
    }

    fun addItems(genreList: Array<FilmList>?) {
        items!!.addAll(genreList!!)
        notifyDataSetChanged()
    }

    /**
     * Clearing does not notify the RecyclerView. The view updates only after a later call such as
     * addItems, which does notify.
     */
    fun clear() {
        items!!.clear()
    }

    private lateinit var mOnItemClickListener: OnItemClickListener

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OriginalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.genre_list, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OriginalViewHolder && items != null) {
            val genre = items!![position]
            holder.title.text = genre.genre
            //create film list adapter
            val filmListAdapter = FilmListAdapter(ArrayList())
            filmListAdapter.setOnItemClickListener(mOnItemClickListener)
            holder.rcFilmList.adapter = filmListAdapter
            // A genre whose movies array is null throws here, because FilmListAdapter.addItems
            // dereferences it.
            filmListAdapter.addItems(genre.movies)
            filmListAdapter.notifyDataSetChanged()
        }
    }

    inner class OriginalViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView = v.findViewById(R.id.title)
        var rcFilmList: RecyclerView = v.findViewById(R.id.rcFilmList)
    }
}
