/*
 * Detail screen that loads one template by the id passed in the intent instead of receiving it.
 * After the parent's setup, onPostCreate requests the element; on success it stores it, fills the
 * content and records the browse, and on failure it shows a toast.
 */
package com.jalvetec.smartoon.ui.main

import android.os.Bundle

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.callBack

class FindDetail2Activity : FindDetailActivity() {
    companion object {
        val ID_KEY = "id_key"
        val TYPE_KEY = "type_key"
    }
    private var templateData:TemplateData? = null
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The presenter must exist before onPostCreate adds the request disposable to it.
        mPresenter = BasePresenter()
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val id = intent.getStringExtra(ID_KEY) ?: ""
        val type = intent.getStringExtra(TYPE_KEY) ?: ""
        val params = hashMapOf<String, Any>("id" to id)
        // type is sent only when non-blank; id is always sent, and is empty if missing.
        if (type.isNotBlank()) {
            params["type"] = type
        }
        mPresenter.apply {
           val observer =   RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
                .singeElementById(params)
                .setCheckEmpty(true)
               .buildScheduler()
            addDisposable(observer.callBack({ it ->
                templateData = it.data
                initContentData(it.data)
                recordBrowser(it.data.id,1)
            }, { toastS("请求失败") }))
        }
    }

    override fun initVideoInfo(data: TemplateData) {

    }

    override fun getTemplateData(): TemplateData {
        // Returns an empty TemplateData until the request succeeds.
        return templateData ?:TemplateData()
    }

}
