/*
 * Shows the wallet page: on start it loads the balance through one BalanceHelper, and a single
 * onClick handles taps on back, recharge and the two history rows. Recharge is started for a
 * result, and onActivityResult reloads the balance only when that request ends with RESULT_OK.
 * Both history rows open WalletHistoryActivity and differ only in the viewType extra they pass.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.ui.pay.WalletHistoryActivity

class MineWalletActivity : BaseActivity<BasePresenter>() , View.OnClickListener{

    /**
     * One helper per page, reused by every setupBalance call.
     */
    val mBalanceHelper = BalanceHelper()

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.useStatusBar = true
        activityConfig.statusBarTransparent = true
    }

    override fun init(savedInstanceState: Bundle?) {
        StatusBarUtil.setTransparentForImageViewInFragment(this, null)
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        findViewById<ConstraintLayout>(R.id.cl_mine_wallet_buy_history).round(5f)
        findViewById<ConstraintLayout>(R.id.cl_mine_wallet_recharge_history).round(5f)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_mine_wallet_buy_history).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_mine_wallet_recharge_history).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.ff_mine_wallet_recharge).setOnClickListener(this)
        setupBalance()
    }

    /**
     * The loading dialog is shown before the request and hidden inside the callback, so it stays
     * up until refreshBalance answers. A result equal to BalanceHelper.errorBalance shows
     * displayErrorBalance; any other value is turned into a string and formatted by
     * getDisplayPrice.
     */
    fun setupBalance() {
        showLoadingDialog()
        mBalanceHelper.refreshBalance {
            hideLoadingDialog()
            if (it == BalanceHelper.errorBalance){
                findViewById<TextView>(R.id.tv_mine_wallet_balance).text = BalanceHelper.displayErrorBalance
            }else{
                findViewById<TextView>(R.id.tv_mine_wallet_balance).text = LhStringUtils.getDisplayPrice("$it")
            }
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_mine_wallet
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: other request codes or a cancelled recharge leave the shown
        // balance unchanged.
        if (requestCode == ValueOf.Pay.REQUEST_RECHARGE_CODE && resultCode == Activity.RESULT_OK){
            setupBalance()
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the tap is ignored.
        when(v?.id){
            R.id.ff_mine_wallet_recharge -> startActivityForResult(Intent(this, RechargeActivity::class.java), ValueOf.Pay.REQUEST_RECHARGE_CODE)
            R.id.cl_mine_wallet_buy_history -> {
                val intent = Intent(this, WalletHistoryActivity::class.java)
                intent.putExtras(bundleOf("viewType" to 0))
                startActivity(intent)
            }
            R.id.cl_mine_wallet_recharge_history -> {
                val intent = Intent(this, WalletHistoryActivity::class.java)
                intent.putExtras(bundleOf("viewType" to 7))
                startActivity(intent)
            }
            R.id.iv_back -> onBackPressed()
        }
    }

}
