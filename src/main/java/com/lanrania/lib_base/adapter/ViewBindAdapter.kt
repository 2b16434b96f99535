/*
 * Provides a RecyclerView adapter over view bindings, set up through bindAdapter's builder block,
 * which installs the bind and click lambdas before the adapter is attached. Data enters only
 * through submitList, which diffs the previous list against the new one, swaps currentList and
 * dispatches change events; onBindViewHolder and click handling then look items up in currentList
 * by position. bindAdapter finds VB's inflate method by reflection, so callers name only the
 * binding type.
 */
package com.lanrania.lib_base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A list adapter that inflates one VB per row. submitList diffs on the calling thread, so
 * currentList is the list just shown as soon as submitList returns.
 */
class ViewBindAdapter<T : Any, VB : ViewBinding>(
    private val recyclerView: RecyclerView,
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> VB,
) : RecyclerView.Adapter<ViewBindAdapter.Holder<VB>>() {

    class Holder<VB : ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    var currentList: List<T> = emptyList()
        private set
    /**
     * Default does nothing, so rows stay unbound until onBindView is called.
     */
    private var bindView: (position: Int, binding: VB, data: T) -> Unit = { _, _, _ -> }
    private var itemClick: ((position: Int, data: T, view: View) -> Unit)? = null

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        recyclerView.layoutManager = layoutManager
    }

    fun onBindView(block: (position: Int, binding: VB, data: T) -> Unit) {
        bindView = block
    }

    fun onItemClick(block: (position: Int, data: T, view: View) -> Unit) {
        itemClick = block
    }

    fun submitList(list: List<T>) {
        val old = currentList
        // A copy is diffed and kept, so later changes to the caller's list can't alter currentList
        // behind the adapter.
        val next = list.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = next.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areItemsTheSame(old[oldPosition], next[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areContentsTheSame(old[oldPosition], next[newPosition])
        })
        // currentList is swapped before dispatching, so the notified positions agree with
        // getItemCount and onBindViewHolder.
        currentList = next
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<VB> {
        val holder = Holder(inflate(LayoutInflater.from(parent.context), parent, false))
        holder.itemView.setOnClickListener { view ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) itemClick?.invoke(position, currentList[position], view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder<VB>, position: Int) {
        bindView(position, holder.binding, currentList[position])
    }
}

/**
 * Binds a ViewBindAdapter to this RecyclerView; rows are inflated through VB's static
 * inflate(LayoutInflater, ViewGroup, boolean). appendHfViews is kept for callers: this adapter has
 * no header or footer views.
 */
inline fun <T : Any, reified VB : ViewBinding> RecyclerView.bindAdapter(
    diffCallback: DiffUtil.ItemCallback<T>,
    appendHfViews: Boolean = false,
    block: ViewBindAdapter<T, VB>.() -> Unit,
): ViewBindAdapter<T, VB> {
    // Looked up once per bindAdapter call; a VB without a static inflate(LayoutInflater,
    // ViewGroup, boolean) throws NoSuchMethodException here.
    val inflateMethod = VB::class.java.getMethod(
        "inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType
    )
    val adapter = ViewBindAdapter<T, VB>(this, diffCallback) { inflater, parent, attach ->
        inflateMethod.invoke(null, inflater, parent, attach) as VB
    }
    // The block runs before the adapter is attached, so handlers are set before the first bind.
    adapter.block()
    this.adapter = adapter
    return adapter
}
