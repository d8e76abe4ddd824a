/*
 * Asks the view for a data source, runs it through the transformer BasePresenter provides, and
 * passes each emitted list or error back to the same view.
 */
package com.jalvetec.business.creative

import com.jalvetec.business.data.TemplateData
import com.jalvetec.laihuabase.mvp.BasePresenter

import io.reactivex.Observable

import java.util.ArrayList

class ElementPresenter(var view: ElementView) : BasePresenter() {

    interface ElementView {
        fun getObservable(isLoadMore: Boolean = false): Observable<ArrayList<TemplateData>>?
        fun loadElementDataCallback(data: ArrayList<TemplateData>, isLoadMore: Boolean)
        fun loadElementFailure(e: Throwable)
    }

    fun loadElement(isLoadMore: Boolean = false) {
        // If getObservable returns null, nothing is subscribed and no callback fires. isLoadMore
        // reaches both the transformer and the success callback unchanged.
        view.getObservable(isLoadMore)
                ?.compose(provideTransformer(isLoadMore))
                ?.subscribe({
                    view.loadElementDataCallback(it, isLoadMore)
                }, {
                    view.loadElementFailure(it)
                })
    }
}
