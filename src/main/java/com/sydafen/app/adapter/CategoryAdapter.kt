/*
 * Binds a fixed list of categories to single-text rows and reports the tapped category through the
 * callback given at construction.
 */
package com.sydafen.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydafen.app.model.Category

/** One platform list row per category, showing its name; a tap hands the category on. */
class CategoryAdapter(
    private val items: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The platform layout's root is itself a TextView, and both the cast and the holder rely
         * on that.
         */
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = items[position]
        holder.text.text = category.name
        // The listener is set on every bind because holders are recycled; the lambda captures the
        // category bound now, not the one the holder first showed.
        holder.text.setOnClickListener { onClick(category) }
    }

    override fun getItemCount(): Int = items.size
}
