/*
 * Adapts a List to RecyclerView with one kind of row. onCreateViewHolder makes the view, wraps it
 * with this adapter in a ViewHolder and runs the event block once; each bind then runs the bind
 * block for data[position]. Only one event block is kept, and holders created before it was set
 * never get it.
 */
package com.belrelia.simpleadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over [data] with one kind of row: the rows are made by [createView] and
 * bound by [bind], which runs with the row's [ViewHolder] as receiver. Events are bound once per
 * holder, when it is created, through [bindEvent].
 */
class SimpleAdapter<T>(
    val data: List<T>,
    private val createView: (parent: ViewGroup, viewType: Int) -> View,
    private val bind: ViewHolder<T>.(item: T, payloads: MutableList<Any>) -> Unit
) : RecyclerView.Adapter<ViewHolder<T>>() {

    constructor(data: List<T>, @LayoutRes layoutRes: Int, bind: ViewHolder<T>.(item: T, payloads: MutableList<Any>) -> Unit) :
            this(data, { parent, _ -> LayoutInflater.from(parent.context).inflate(layoutRes, parent, false) }, bind)

    private var event: (ViewHolder<T>.(viewType: Int?) -> Unit)? = null

    fun bindEvent(block: ViewHolder<T>.(viewType: Int?) -> Unit): SimpleAdapter<T> {
        event = block
        return this
    }

    /**
     * On the JVM both overloads take a two-argument function, so this one needs a JVM name of its
     * own.
     */
    @JvmName("bindEventWithHolder")
    fun bindEvent(block: (holder: ViewHolder<T>, viewType: Int) -> Unit): SimpleAdapter<T> {
        // onCreateViewHolder always passes a view type, so the 0 here is a fallback that its calls
        // never reach.
        event = { viewType -> block(this, viewType ?: 0) }
        return this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> =
        ViewHolder(createView(parent, viewType), this).also { holder -> event?.invoke(holder, viewType) }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        // Forwards an empty payload list, which RecyclerView uses to mean a full bind, so bind
        // always receives a list.
        onBindViewHolder(holder, position, mutableListOf())
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        holder.bind(data[position], payloads)
    }

    override fun getItemCount() = data.size
}

/**
 * The same adapter for a bind block that takes the holder as its first parameter.
 */
@JvmName("simpleAdapterWithHolder")
fun <T> SimpleAdapter(data: List<T>, @LayoutRes layoutRes: Int, bind: (holder: ViewHolder<T>, item: T, payloads: List<Any>) -> Unit): SimpleAdapter<T> =
    SimpleAdapter(data, layoutRes) { item, payloads -> bind(this, item, payloads) }
