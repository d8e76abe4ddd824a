/*
 * Competition landing screen hosting a CompetitionHomeFragment in competition_fragment. The choose
 * button's selected state follows the fragment's choice callback, and tapping it forwards the
 * fragment's current pick to EditInfoActivity. The other buttons open the user's entries, the
 * upload screen and a competition web page.
 */
package com.jalvetec.smartoon.ui.competition

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.function.RoundDrawable
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getSelectedDrawable
import com.jalvetec.framework.utils.function.press
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.gotoWebActivity
import kotlinx.android.synthetic.main.activity_competition_home.*

class CompetitionHomeActivity : BaseActivity<BasePresenter>() {
    override fun init(savedInstanceState: Bundle?) {
        // Posted so the view has been laid out; a radius of half the height gives fully round
        // ends, e.g. 80 px tall gives radius 40.
        tv_choose_competition_works.post {
            val radius = tv_choose_competition_works.height * 0.5.toFloat()
            val selectedDrawable =
                    RoundDrawable(radius, parseColor("#5287ff"))
                            .build()
            val unSelectedDrawable =
                    RoundDrawable(radius, parseColor("#bacfff"))
                            .build()
            val drawable = getSelectedDrawable(
                    unSelectedDrawable,
                    selectedDrawable
            )
            tv_choose_competition_works.background = drawable
            tv_my_competition_works.press(selectedDrawable, unSelectedDrawable)
        }
        tv_my_competition_works.click {
            startActivity(Intent(this, MineCompetitionActivity::class.java))
        }

        tv_choose_competition_works.click {
            val fragment = supportFragmentManager.findFragmentById(R.id.competition_fragment)
            // The cast throws if the fragment at competition_fragment is not a
            // CompetitionHomeFragment; a null pick means nothing is chosen, so the tap does
            // nothing.
            val curOpus = (fragment as CompetitionHomeFragment).getCurCheck()
            if (curOpus != null) {
                val intent = Intent(this, EditInfoActivity::class.java)
                // The chosen item travels under the "video" key.
                intent.putExtras(bundleOf("video" to curOpus))
                startActivity(intent)
            }
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.competition_fragment)
        (fragment as CompetitionHomeFragment).bindChooseStatus {
            // A value of -1 means no entry is chosen, which leaves the choose button unselected;
            // any other value selects it.
            tv_choose_competition_works.isSelected = it != -1
        }
        tv_local_video.click {
            startActivity(Intent(this, CompetitionUploadActivity::class.java))
        }
        tv_look_competition.click {
            gotoWebActivity(UrlHelper.getCompetitionUrl())
        }
    }

    override fun getResId(): Int = R.layout.activity_competition_home
}
