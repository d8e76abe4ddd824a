/*
 * Developer settings page. Opening it sets develop_status in SPUtils. A spinner stores the chosen
 * server type under develop_server_qa. One button removes both keys and closes the page, and the
 * other kills the process. The toasts note that changes apply only after the app restarts.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_develop.*

/**
 *  开发者模式
 *
 */
class DevelopActivity : BaseActivity<BasePresenter>(), AdapterView.OnItemSelectedListener, View.OnClickListener {
    override fun getResId(): Int {
        return R.layout.activity_develop
    }

    override fun init(savedInstanceState: Bundle?) {
        SPUtils.putBoolean("develop_status", true)
        btn_close_develop.setOnClickListener(this)
        btn_kill_self.setOnClickListener(this)
        tv_dev_info.text = "VersionCode = ${AppUtils.getAppVersionCode()}"
        // When nothing is stored, this defaults to QA for non-release builds.
        val defServer = SPUtils.getBoolean("develop_server_qa", !UrlHelper.isRelease())
        val index = if(defServer) 1 else 0
        // The xor flips the index, so QA (true → 1) selects spinner item 0. This matches
        // onItemSelected, where position 0 means QA.
        sp_server_type.setSelection(index xor 1)
        // The listener is attached only after the delay. This keeps the selection made above from
        // being reported as a user choice, which would rewrite the preference and show the toast
        // each time the page opens.
        sp_server_type.postDelayed({
            sp_server_type.onItemSelectedListener = this
        }, 500L)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.sp_server_type -> {
                val isQaServer = position == 0
                SPUtils.putBoolean("develop_server_qa", isQaServer)
                ToastUtils.show("已切换服务器类型，重启APP生效")
            }
            else -> {
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Removes both developer keys and closes the page.
            R.id.btn_close_develop -> {
                ToastUtils.show("已清除，重启APP生效")
                SPUtils.remove("develop_status")
                SPUtils.remove("develop_server_qa")
                finish()
            }
            R.id.btn_kill_self -> {
                android.os.Process.killProcess(android.os.Process.myPid())
                RxBus.getDefault().send(ValueOf.CloseFlag.GO_HOME)

            }
        }
    }


}
