/*
 * View callbacks for the mine screen: an icon URL that may be null and a non-null name.
 */
package com.jalvetec.business.mine

import com.jalvetec.laihuabase.mvp.IBaseView

interface MineContract {
    interface IView:IBaseView{
        fun showUserIcon(url:String?)
        fun showUserName(name:String)
    }
}
