/*
 * A transparent pass-through activity that handles an incoming link URI. It reads the "type" and
 * "id" query parameters in onPostCreate, after onCreate has set a blank transparent view. If the
 * app is not yet launched, it sends both to SplashActivity as one H5Data extra; otherwise it opens
 * the matching screen directly. It then finishes itself.
 */
package com.jalvetec.smartoon.ui.common

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.smartoon.ui.competition.CompetitionHomeActivity
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.splash.SplashActivity
import com.jalvetec.smartoon.utils.gotoMainActivityTab

class H5OpenActivity : AppCompatActivity() {

    private val TAG = "H5OpenLog"

    private val H5_TYPE = "type"

    companion object{
        private val KEY_COMPETITION_ID = "id"
        /**
         * The extra key under which the H5Data object travels to SplashActivity.
         */
        val KEY_H5_PARAMS = "h5_to_splash"
        //我的页面
        val PAGE_TYPE_MINE = "0"

        //参赛作品
        val PAGE_TYPE_COMPETITION_WORKS = "1"

        //巅峰赛
        val PAGE_TYPE_COMPETITION_HOME = "2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View(this)
        view.setBackgroundColor(Color.TRANSPARENT)
        setContentView(view)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A launch with no URI data returns here, so it skips both routing and finish().
        val data = intent.data ?: return
        val type = data.getQueryParameter(H5_TYPE)
        Log.d(TAG,"h5 :$type ")
        val id = data.getQueryParameter(KEY_COMPETITION_ID)
        // A URI without a "type" query parameter passes an empty type, which falls back to the home tab.
        val h5Data = H5Data(type.orEmpty(),id)
        val appNotLaunched = AppUtils.isAPPNotLaunched(this)
        Log.d(TAG,"appNotLaunched :$appNotLaunched ")
        // On this path the type is not routed here; the whole H5Data, including a null id, goes to
        // SplashActivity.
        if(appNotLaunched){
            val pairs = arrayOf(
                KEY_H5_PARAMS to h5Data
            )
            startActivity(Intent(this, SplashActivity::class.java).apply { putExtras(bundleOf(*pairs)) })
        }else{
            // This matches on the raw, possibly null type, and any unmatched value goes to the
            // home tab. For example, "?type=1&id=42" opens MineCompetitionActivity with KEY_ID
            // "42". Without an id the extra is put as null.
            when (type) {
                PAGE_TYPE_MINE -> gotoMainActivityTab(
                    this,
                    ValueOf.Main.TAB_INDEX_MINE
                )
                PAGE_TYPE_COMPETITION_WORKS -> {
                    val pairs = arrayOf(
                        MineCompetitionActivity.KEY_ID to id
                    )
                    startActivity(Intent(this, MineCompetitionActivity::class.java).apply { putExtras(bundleOf(*pairs)) })
                }
                PAGE_TYPE_COMPETITION_HOME ->{
                    startActivity(Intent(this, CompetitionHomeActivity::class.java))
                }
                else -> gotoMainActivityTab(this, ValueOf.Main.TAB_INDEX_HOME)
            }

        }
        // Runs on every path that has URI data, so this activity does not stay under the screen it
        // opened.
        finish()
    }

}
