/*
 * Binds movie or series posters to grid cells and keeps favourite state outside the adapter,
 * asking isFavorite by item id on each bind. A star tap reports the item and then rebinds that
 * cell, so the star is redrawn from the new answer. A tap anywhere else on the cell opens the
 * item.
 */
package com.sydafen.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.sydafen.app.databinding.ItemPosterBinding

/** Poster grid cell: poster, title and favourite star; a tap on the cell opens the item. */
class PosterAdapter(
    private val items: List<PosterItem>,
    private val isFavorite: (Int) -> Boolean,
    private val onFavoriteClick: (PosterItem) -> Unit,
    private val onItemClick: (PosterItem) -> Unit
) : RecyclerView.Adapter<PosterAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        holder.binding.ivPoster.load(item.posterUrl)
        holder.binding.btnFavorite.setImageResource(starIcon(isFavorite(item.id)))
        holder.binding.btnFavorite.setOnClickListener {
            onFavoriteClick(item)
            // Rebinding re-reads isFavorite, so onFavoriteClick must change the stored state
            // before it returns.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.binding.root.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
