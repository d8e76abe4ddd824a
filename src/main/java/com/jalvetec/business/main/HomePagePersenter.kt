/*
 * Loads home-page banners and hands them to the view: loadData builds the home API from the shared
 * Retrofit instance, requests banners with argument 2, applies the base presenter's transformer,
 * and passes the list to setListData.
 */
package com.jalvetec.business.main

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView

class HomePagePersenter(var view: HomePageView):BasePresenter(){




    fun loadData(){
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.HomeApi::class.java)
                .getBanner(2)
                .compose(provideTransformer())
                .subscribe({
                    view.setListData(it)
                },{

                })
    }

    /**
     * The view receives each successfully loaded banner list.
     */
    interface HomePageView: IBaseView{
        fun setListData(datas: List<BannerData>)
    }
}
