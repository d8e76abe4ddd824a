/*
 * Marker interface for the search screen's view; it adds nothing to IBaseView.
 */
package com.jalvetec.business.search

import com.jalvetec.laihuabase.mvp.IBaseView

interface ISearchView : IBaseView {
}
