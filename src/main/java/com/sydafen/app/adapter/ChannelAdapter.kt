/*
 * Binds channels to grid cells whose star, EPG button and body each report back through their own
 * callback. Favourite state lives outside the adapter: each bind asks isFavorite by stream id. A
 * star tap calls onToggleFavorite and then rebinds the row, so the star is redrawn from the
 * updated answer. starIcon maps that answer to a platform drawable and is shared by both grid
 * adapters.
 */
package com.sydafen.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.sydafen.app.databinding.ItemChannelBinding
import com.sydafen.app.model.Channel

/** Channel grid cell: logo, name, favourite star and EPG button; a tap on the row plays it. */
class ChannelAdapter(
    private val items: List<Channel>,
    private val isFavorite: (Int) -> Boolean,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onShowEpg: (Channel) -> Unit,
    private val onPlay: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemChannelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = items[position]
        holder.binding.tvChannelName.text = channel.name
        holder.binding.ivChannelLogo.load(channel.logoUrl)
        holder.binding.btnFavorite.setImageResource(starIcon(isFavorite(channel.streamId)))
        holder.binding.btnFavorite.setOnClickListener {
            // The toggle must take effect before the rebind below, or the star would be drawn from
            // the old answer.
            onToggleFavorite(channel)
            // The holder's adapter position is read at click time, because the position passed to
            // this bind may be stale after the list changes.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.binding.btnEpg.setOnClickListener { onShowEpg(channel) }
        holder.binding.root.setOnClickListener { onPlay(channel) }
    }

    override fun getItemCount(): Int = items.size
}

internal fun starIcon(favorite: Boolean): Int =
    if (favorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
