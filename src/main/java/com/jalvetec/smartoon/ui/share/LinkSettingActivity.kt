/*
 * Lets the user set up a link button: a title, an http or https address, whether the button is
 * shown, and a style picked from a list loaded from the server. init wires the listeners, fills
 * the fields from an optional LinkButtonData passed under "data", then calls getData, which loads
 * the styles, marks one as selected and builds the list adapter. The selected style lives only in
 * the isSelected flags of datas, which the list's click handler changes and submit reads. submit
 * checks the input and returns a LinkButtonData and the isShow flag to the caller as the activity
 * result.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.URLUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.jalvetec.business.data.ButtonData
import com.jalvetec.business.data.ButtonStyle
import com.jalvetec.business.data.LinkButtonData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_link_setting.*
import kotlinx.android.synthetic.main.item_button_link.*

class LinkSettingActivity: BaseActivity<BasePresenter>(), View.OnClickListener, TextWatcher {
    // Set only from the incoming "data" extra; when it stays null the screen prefills nothing and
    // getData selects the first style instead of matching an id.
    private var linkButton: LinkButtonData? =null
    // Styles from the last successful load; the same list object is handed to the adapter, so flag
    // changes made by clicks are what submit sees.
    private var datas: MutableList<ButtonData> = arrayListOf()

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun getResId(): Int {
        return R.layout.activity_link_setting
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        tv_cancel.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
        // Checking rb_show shows the button settings; any other choice hides them, and submit then
        // skips the title and link checks.
        rg_button_setting.setOnCheckedChangeListener { _, i ->
            if (i == R.id.rb_show) {
                container_layout.setVisible(true)
            } else {
                container_layout.setVisible(false)
            }
        }
        tv_topback_right.setOnClickListener(this)
        et_copywriting_title.addTextChangedListener(this)
        rv_button.layoutManager = LinearLayoutManager(this)

        // On each edit, the clear button shows only while the field has text, and the hint shows
        // whenever the text is not an http or https URL, including when it is empty.
        et_link.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().isEmpty()) {
                    btn_cancel.setVisible(false)
                } else {
                    btn_cancel.setVisible(true)
                }

                val str = s.toString()
                if (URLUtil.isHttpUrl(str) || URLUtil.isHttpsUrl(str)) {
                    tv_hint_link.setVisible(false)
                } else {
                    tv_hint_link.setVisible(true)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // getSerializable is read only when the key exists, so a launch without extras leaves
        // linkButton null.
        if (intent.extras != null && intent.extras!!.containsKey("data")) {
            linkButton = intent.extras!!.getSerializable("data") as LinkButtonData?
        }
        if (linkButton != null) {
            et_copywriting_title.setText(linkButton!!.description)
            et_link.setText(linkButton!!.link)
        }

        getData()
    }

    private fun getData() {
        // The loading dialog is hidden on both the success and the error path below.
        showLoadingDialog()
        val map = hashMapOf("type" to "32")
        RetrofitMgr.getJalvetecRetrofit()
            .create(JalveTecApi.ElementApi::class.java)
            .getButtonStyle(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ArrayList<ButtonData>> { it ->
                    datas.clear()
                    datas.addAll(it)

                    // Preselect the style of the button being edited, otherwise the first one
                    if (datas != null && datas!!.size > 0) {
                        // Every style whose id equals the edited button's id is flagged; if none
                        // matches, nothing is selected.
                        if (linkButton!= null) {
                            for (dataBean in datas) {
                                if (dataBean.id == linkButton!!.id) {
                                    dataBean.isSelected =true
                                }
                            }
                        }else {
                            // A new button defaults to the first style.
                            datas!![0]?.isSelected = true
                        }
                    }

                    hideLoadingDialog()

                    // Built again after each successful load, after selection flags are set, so
                    // the first bind already shows the ticks.
                    rv_button.adapter = SimpleAdapter(datas, R.layout.item_button_link) { item, _ ->
                            if (!item.data.isNullOrEmpty()) {
                                val buttonStyle: ButtonStyle = Gson().fromJson(item.data, ButtonStyle::class.java)
                                // Only strings of "#" plus 6 or 3 characters reach parseColor, for
                                // example "#ff0000" or "#f00"; other values leave the button's
                                // background as it was.
                                if (buttonStyle.backgroundColor.startsWith("#") &&
                                    (buttonStyle.backgroundColor.length == 7 ||
                                            buttonStyle.backgroundColor.length == 4)
                                ) {
                                    // A white background gets the four-argument round call with
                                    // 0.5f and #f4f4f4, while every other colour gets only the
                                    // radius and fill.
                                    if (Color.parseColor(buttonStyle.backgroundColor) == Color.WHITE) {
                                        btn.round(
                                            dip2px(2f),
                                            Color.parseColor(buttonStyle.backgroundColor),
                                            0.5f,
                                            Color.parseColor("#f4f4f4")
                                        )
                                    } else {
                                        btn.round(
                                            dip2px(2f),
                                            Color.parseColor(buttonStyle.backgroundColor)
                                        )
                                    }
                                }
                                if (buttonStyle.color.startsWith("#") &&
                                    (buttonStyle.color.length == 7 || buttonStyle.color.length == 4)
                                ) {
                                    btn.setTextColor(Color.parseColor(buttonStyle.color))
                                }
                                // Labels are numbered from one, so the item at position 0 shows
                                // number 1.
                                btn.text = getString(R.string.style_button_no, adapterPosition + 1)
                            }
                            // The tick is set for every item, including items with empty data,
                            // which skip the styling above.
                            iv_tick.setVisible(item.isSelected)
                        }.bindEvent { _ ->
                        onClick(btn) {
                            adapterPosition
                            // Clearing every flag before setting the clicked one keeps at most one
                            // style selected, and notifyDataSetChanged redraws all ticks, not only
                            // the clicked row.
                            for (data in adapter.data) {
                                data.isSelected = false
                            }
                            adapter.data[adapterPosition].isSelected = true

                            adapter.notifyDataSetChanged()
                        }
                    }
                },
                Consumer<Throwable> {
                    hideLoadingDialog()
                    // Falls back to toString when the error has no message.
                    ToastUtils.show(it.message ?: it.toString())
                }
            )

    }

    override fun onClick(v: View) {
        if (v == tv_cancel) {
            onBackPressed()
        } else if (v == tv_topback_right) {
            submit()
        } else if (v == btn_cancel) {
            // Clearing the text fires the link watcher, which hides this clear button again.
            et_link.setText("")
        }
    }

    private fun submit() {
        val isShow = rg_button_setting.checkedRadioButtonId == R.id.rb_show
        val buttonTitle = et_copywriting_title.text.toString()
        // Title and link are required only while the button is shown; with it hidden, empty values
        // pass through to the result.
        if (buttonTitle.isEmpty() && isShow) {
            ToastUtils.show("请输入按钮文案")
            return
        }
        val link = et_link.text.toString()
        if (link.isEmpty() && isShow) {
            ToastUtils.show(R.string.hint_link)
            return
        }

        if (!(URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link)) && isShow) {
            ToastUtils.show(R.string.hint_link)
        } else {
            // The result is built from the flagged style; if no style is flagged, the loop sets no
            // result and the screen stays open.
            for (bean in datas) {
                if (bean.isSelected) {
                    // The style's JSON string is parsed again here rather than reused from the
                    // list binding.
                    val buttonStyle = Gson().fromJson(bean.data, ButtonStyle::class.java)
                    val buttonData = LinkButtonData(buttonTitle, link, buttonStyle, bean.id)
                    val resultIntent = Intent()
                    resultIntent.putExtra("data", buttonData)
                    resultIntent.putExtra("isShow", isShow)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
        val length = s.toString().length
        // Shows the current length against 6, for example "4/6" after four characters; this
        // counter does not itself stop longer input.
        tv_et_number.text = "$length/6"
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
