/*
 * Base class for tab fragments that show their items in a two-column grid, with transparent
 * backgrounds, 3dp grid dividers and default item animations turned off. After a page is shown,
 * and whenever the tab becomes visible, it posts a MineScrollFlags event on RxBus. The event says
 * whether the list can still scroll down, and it is sent only while the fragment is visible to the
 * user.
 */
package com.jalvetec.smartoon.ui.mine

import android.graphics.Color
import android.os.Bundle
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.rxevent.MineScrollFlags
import com.jalvetec.framework.utils.closeDefAnim
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import java.util.ArrayList

abstract class AbsMineTabFragment<D> : AbsRefreshFragment<D>() {

    protected val cornR = 10f

    /**
     * Can be read from outside but set only in this class. It starts at 0.
     */
    var bottomH = 0f
        private set

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        mRootView.setBackgroundColor(Color.TRANSPARENT)
        recyclerView.setBackgroundColor(Color.TRANSPARENT)
        recyclerView.updatePadding(top = dip2px(5f))
        recyclerView.clipChild(false)
        recyclerView.addItemDecoration(DividerGrid(dip2px(3f), false,2))

        recyclerView.closeDefAnim()
    }

    /**
     * The span count of 2 has to match the 2 passed to DividerGrid in init, or the dividers will
     * not line up with the columns.
     */
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 2)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if(isVisibleToUser){
            judgeIsNeedScroll()
        }
    }

    override fun showPage(resultData: ResultData<ArrayList<D>>) {
        super.showPage(resultData)
        judgeIsNeedScroll()
    }

    /**
     * The 321ms delay lets the list lay out new data before canScrollVertically(1) is checked.
     * Each call posts its own runnable, so showPage and a visibility change together send two
     * events.
     */
    private fun judgeIsNeedScroll(){
        if(isVisibleToUsers()){
            recyclerView.postDelayed({
                RxBus.getDefault().post(MineScrollFlags(recyclerView.canScrollVertically(1)))
            },321)
        }
    }
}
