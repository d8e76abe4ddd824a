/*
 * Supplies ItemTouchHelper with the allowed drag and swipe directions for RecyclerView items and
 * forwards the drag to an ISimpleDragCallback listener. Each step of a drag goes to onItemMove,
 * and onItemMoveEnd reports where the item settled.
 */
package com.jalvetec.laihuabase.widget.callback

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.logger.Logger

class SimpleDragCallback(private var mAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>, private val mListener: ISimpleDragCallback):ItemTouchHelper.Callback() {

    /**
     * -1 means unset, and getMovementFlags then substitutes a default; any other value, including
     * 0, is used as given.
     */
    var mDragFlag = -1
    var mSwipFlags = -1
    val TAG = this::class.java.simpleName

    fun setSwipFalgs(flag:Int){
        mSwipFlags = flag
    }

    fun setDragFlags(flag:Int){
        mDragFlag = flag
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Defaults to horizontal dragging and no swiping when no flags were set
        val dragFlags = if (mDragFlag == -1) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else mDragFlag
        val scrollFlag = if (mSwipFlags == -1) 0 else mSwipFlags
        return makeMovementFlags(dragFlags,scrollFlag)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Every proposed swap is accepted by returning true, so the listener must reorder its data
        // to match.
        mListener.onItemMove(viewHolder.adapterPosition,target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        Logger.t(TAG).d(" scrollX: $viewSizeOutOfBounds")
        // Auto-scroll speed is 4% of how far the view is past the edge, whatever the elapsed time:
        // 250 px gives 10 px per step, and under 25 px gives 0.
        return (0.04f * viewSizeOutOfBounds).toInt()
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs once the drag ends and the base class has reset the view.
        mListener.onItemMoveEnd(viewHolder.adapterPosition)
    }

    interface ISimpleDragCallback {
        /**
         * 用于拖动位置投递给上层
         * @param fromPos from position.
         * @param toPos to position
         */
        fun onItemMove(fromPos: Int, toPos: Int)

        /**
         * 用于拖动完成通知
         * @param position final position
         */
        fun onItemMoveEnd(position: Int)

    }
}
