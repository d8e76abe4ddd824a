/*
 * The lesson list's view adds nothing to the base pay view.
 */
package com.jalvetec.business.college

import com.jalvetec.business.pay.BasePayContract

interface LessonsContract {
    interface ILessonsView : BasePayContract.IBasePayView
}
