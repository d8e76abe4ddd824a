/*
 * Fetches the home template categories through the presenter's shared transformer and reports the
 * outcome to a TemplateListView. On success, loadSuccess receives the returned list. On any error,
 * the stack trace is printed and loadFailer is called. Each loadClassify call starts an
 * independent request.
 */
package com.jalvetec.business.template

import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import io.reactivex.functions.Consumer

class TemplateListPresenter(var view : TemplateListView) : BasePresenter(){

    interface TemplateListView{
        fun loadSuccess(templateTypes : List<HomeTemplateData>)
        fun loadFailer()
    }

    fun loadClassify(){
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.HomeApi::class.java)
                .getHomeCategory()
                .compose(provideTransformer())
                .subscribe(Consumer {
                    view.loadSuccess(it)
                },Consumer {
                    it.printStackTrace()
                    view.loadFailer()
                })
    }

}
