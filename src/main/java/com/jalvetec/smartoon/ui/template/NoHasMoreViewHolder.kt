/*
 * Holds the end-of-list row, and binds no data to it.
 */
package com.jalvetec.smartoon.ui.template

import android.view.View

import androidx.recyclerview.widget.RecyclerView.ViewHolder

class NoHasMoreViewHolder(view:View) :ViewHolder(view) {
}
