package com.lanrania.lib_base.adapter

import androidx.recyclerview.widget.DiffUtil

/**
 * Items are the same when they are equal, which suits data classes.
 */
open class DefaultDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
