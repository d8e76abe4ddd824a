/*
 * Screen where the user picks a sex before modelling starts. Tapping either avatar sets the sex
 * field and calls updateSexChoose, which redraws both avatars so that only the chosen one has a
 * check icon and a colored border. The next button opens ModellingActivity with the chosen value
 * in its extras, or shows a tip when the value is NONE.
 */
package com.jalvetec.smartoon.ui.modelling

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.modelling.data.SexType

import kotlinx.android.synthetic.main.activity_choice_sex.*

class ChoiceSexActivity : BaseActivity<IBasePresenter>(), View.OnClickListener{

    // Starts as MALE, so the updateSexChoose call at the end of init already marks the boy avatar
    // as selected.
    private var sex = SexType.MALE

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.statusBarTransparent = true
    }

    override fun getResId() = R.layout.activity_choice_sex

    override fun getStatusBarColor(): Int = Color.WHITE

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        title_bar_title_tv.text = getS(R.string.choose_sex)
        btn_next.round(25f, getResColor(R.color.red_d20000))
        btn_next.setOnClickListener(this)
        iv_boy.setOnClickListener(this)
        iv_girl.setOnClickListener(this)

        // Both avatars first get a round fill with a 3f stroke of color 0. updateSexChoose then
        // redraws the selected avatar with the red border.
        iv_boy.round(69f, Color.parseColor("#f3f3f3"), 3f, 0)
        iv_girl.round(69f, Color.parseColor("#f3f3f3"), 3f, 0)
        ic_selected_boy.setVisible(false)
        ic_selected_girl.setVisible(false)

        updateSexChoose()
    }

    override fun onClick(v: View) {
        if(v == iv_boy){
            sex = SexType.MALE
            updateSexChoose()
        }else if(v == iv_girl){
            sex = SexType.FEMALE
            updateSexChoose()
        }else if(v == btn_next){
            if(sex == SexType.NONE){
                ToastUtils.show(R.string.tips_please_choose_sex)
            }else{
                // The sex is sent as its value under the key "sex", so ModellingActivity must read
                // that same key.
                startActivity(Intent(this,ModellingActivity::class.java).putExtras(bundleOf("sex" to sex.value)))
            }
        }
    }

    // Each branch sets both avatars, so switching from MALE to FEMALE leaves no old border or
    // check icon behind. Any other value, such as NONE, changes nothing.
    private fun updateSexChoose(){
        when(sex){
            SexType.MALE -> {
                ic_selected_boy.setVisible(true)
                ic_selected_girl.setVisible(false)
                iv_girl.round(69f, Color.parseColor("#f3f3f3"), 3f, 0)
                iv_boy.round(69f, Color.parseColor("#f3f3f3"), 3f,getResColor(R.color.red_d20000))
            }
            SexType.FEMALE -> {
                ic_selected_boy.setVisible(false)
                ic_selected_girl.setVisible(true)
                iv_boy.round(69f, Color.parseColor("#f3f3f3"), 3f, 0)
                iv_girl.round(69f, Color.parseColor("#f3f3f3"), 3f,getResColor(R.color.red_d20000))
            }
            else -> {
            }
        }
    }
}
