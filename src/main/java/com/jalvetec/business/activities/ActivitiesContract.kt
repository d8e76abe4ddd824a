/*
 * Contract between an offline activity's sign-up screen and its presenter. The view hands over the
 * filled-in form and shows the results of code requests, of publishing and of the code button.
 */
package com.jalvetec.business.activities

import com.jalvetec.laihuabase.mvp.IBaseView

interface ActivitiesContract {
    interface IActivitiesView : IBaseView {
        /** The sign-up form as the user filled it in. */
        fun getUserInfo(): ActData
        fun getVerifyCodeRes(res: Boolean)
        fun publishInfoCallback(result: Boolean)
        fun enableCodeBtn(enable: Boolean)
        fun updateCodeBtnTimer(count: Int, integer: Int)
    }
}

/** An offline activity's sign-up form; id is the activity's. */
data class ActData(
    val name: String,
    val phone: String,
    val company: String,
    val job: String,
    val code: String,
    val id: String
)
