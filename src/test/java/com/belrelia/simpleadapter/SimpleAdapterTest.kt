/*
 * Exercises the two SimpleAdapter forms on a laid-out RecyclerView. One builds rows from a view
 * factory and binds with the holder as receiver, and its onClick hands over the clicked row's
 * item. The other inflates a layout resource, binds through an explicit holder, and uses
 * onLongClick, whose lambda result becomes the long-click answer.
 */
package com.belrelia.simpleadapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleAdapterTest {

    /**
     * Measuring and laying out at an exact 480x800 makes the RecyclerView create and bind its rows
     * without a real frame pass.
     */
    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list
    }

    @Test
    fun rowsAreBoundAndAClickHandsOverTheRowsItem() {
        val clicked = mutableListOf<String>()
        val adapter = SimpleAdapter(listOf("a", "b", "c"), { parent, _ -> TextView(parent.context) }, { item, _ ->
            (itemView as TextView).text = item
        }).bindEvent { _ ->
            onClick(itemView) { clicked += it }
        }
        val list = show(adapter)

        assertEquals(3, list.childCount)
        assertEquals("b", (list.getChildAt(1) as TextView).text.toString())
        list.getChildAt(2).performClick()
        list.getChildAt(0).performClick()
        // Clicks on rows 2 then 0 give "c" then "a": each click carries its own row's item, in
        // click order.
        assertEquals(listOf("c", "a"), clicked)
    }

    @Test
    fun holderFirstBindAndLongClickAnswer() {
        val pressed = mutableListOf<String>()
        val adapter = SimpleAdapter<String>(listOf("keep", "skip"), android.R.layout.simple_list_item_1) { holder, data, _ ->
            holder.containerView.findViewById<TextView>(android.R.id.text1).text = data
        }.bindEvent { holder, _ ->
            holder.onLongClick(holder.itemView) { pressed += it; it == "keep" }
        }
        val list = show(adapter)

        assertEquals("skip", list.getChildAt(1).findViewById<TextView>(android.R.id.text1).text.toString())
        assertTrue(list.getChildAt(0).performLongClick())
        assertFalse(list.getChildAt(1).performLongClick())
        assertEquals(listOf("keep", "skip"), pressed)
    }
}
