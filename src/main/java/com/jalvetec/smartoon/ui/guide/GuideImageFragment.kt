/*
 * Shows one static guide page with an image, a bold title and a description, all taken from
 * integer resource ids in the arguments. An optional start button leaves the guide through
 * GuideActivity's back handling.
 */
package com.jalvetec.smartoon.ui.guide

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication

class GuideImageFragment : BaseFragment<BasePresenter>(), View.OnClickListener {
    override fun getResId() = R.layout.fragment_guide_image

    override fun init(savedInstanceState: Bundle?) {
        // Arguments must be set. "ResId" 0 means no image, and title and desc are read only then,
        // so they must be valid string ids whenever ResId is non-zero.
        val showBtn = arguments!!.getBoolean("isShowBtn", false)
        val resId = arguments!!.getInt("ResId", 0)
        val title = arguments!!.getInt("title")
        val desc = arguments!!.getInt("desc")
        if (resId != 0) {
            requireView().findViewById<ImageView>(R.id.image_guide).setImageResource(resId)
            requireView().findViewById<TextView>(R.id.guide_title).text = getString(title)
            requireView().findViewById<TextView>(R.id.guide_desc).text = getString(desc)
            requireView().findViewById<TextView>(R.id.guide_title).paint.isFakeBoldText = true
        }
        if (showBtn) {
            requireView().findViewById<Button>(R.id.btn_start).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_start).setOnClickListener(this)
        }
        // On notched screens the image is cropped to fill its view.
        if (JalveTecApplication.instance.hasNotch) {
            requireView().findViewById<ImageView>(R.id.image_guide).scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }


    /**
     * Only works inside GuideActivity; the cast fails in any other host.
     */
    private fun goMain() {
        (activity as GuideActivity).onBackPressed()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_start -> {
                goMain()
            }
        }
    }
}
