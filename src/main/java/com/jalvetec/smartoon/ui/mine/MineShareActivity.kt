/*
 * Shows a horizontal, snapping list of the user's own videos, or of templates when the intent
 * extra "mine_share_list" is non-zero, and shares the picked ones. init sets up the views and the
 * adapter. onPostCreate then swaps mPresenter for a paging load presenter whose results fill the
 * adapter. Tapping an item toggles its selection, and scrolling to rest repaints a blurred
 * background from the first fully visible item. The share button sends the chosen ids and a title
 * to the server, then opens the video or template share screen with the id it returns.
 */
package com.jalvetec.smartoon.ui.mine

import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.linearHor
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.updateWH
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.select
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.base.load.bindHorLoad
import com.jalvetec.laihuabase.base.load.buildPresenter
import com.jalvetec.laihuabase.base.load.handleStateLayoutFailed
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.imageloader.BlurTransformation
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.gotoShareTemplate
import com.jalvetec.smartoon.utils.gotoShareVideo
import com.jalvetec.smartoon.utils.openVideo
import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_share_video.*
import kotlinx.android.synthetic.main.item_share_video.view.*
import java.util.ArrayList
import java.util.Random

class MineShareActivity : BaseActivity<IBasePresenter>() {

	/**
	 * Five candidate share titles, each formatted with the account nickname, or with an empty
	 * string when there is no account info; built lazily, so only when a blank title needs one.
	 */
	private val shareTitleList by lazy {
		val accountInfo = AccountMgr.getAccountInfo()
		val nickName = accountInfo?.nickname ?: ""
		arrayListOf(
				getS(R.string.share_mine_share_des_1, nickName),
				getS(R.string.share_mine_share_des_2, nickName),
				getS(R.string.share_mine_share_des_3, nickName),
				getS(R.string.share_mine_share_des_4, nickName),
				getS(R.string.share_mine_share_des_5, nickName))
	}
	/**
	 * 0 picks the user's videos; any other value picks templates and changes the load call, the
	 * share endpoint parameters, the play action and the share destination.
	 */
	private val type by lazy { intent.getIntExtra("mine_share_list", 0) }

	override fun initActivityConfig(activityConfig: ActivityConfig) {
		super.initActivityConfig(activityConfig)
		activityConfig.setStatusBarTransparent(true)
	}

	override fun getResId() = R.layout.activity_share_video

	/**
	 * Runs before onPostCreate, so this plain BasePresenter is what mPresenter holds until the
	 * load presenter replaces it there.
	 */
	override fun init(savedInstanceState: Bundle?) {

		mPresenter = BasePresenter()

		//分享标题
		share_video_title_tv.roundHeight()
		// Only the left padding changes to 15dp; the other three sides keep their layout values.
		share_video_title_tv.setPadding(dip2px(15F), share_video_title_tv.paddingTop, share_video_title_tv.paddingRight, share_video_title_tv.paddingBottom)
		//分享
		share_video_share_tv.roundHeight(getResColor(R.color.colorAccent))

		//初始化视频List
		share_video_ry.linearHor()
		// Limits typed titles to 20 characters; generated titles in shareVideoList are not run
		// through this filter.
		share_video_title_tv.filters = arrayOf(InputFilter.LengthFilter(20))
		initVideoList()
		share_video_title_tv.click {}
		share_video_share_tv.click {
			shareVideoList()
		}


	}

	/**
	 * A blank or whitespace-only title is replaced by a random nickname title for videos or the
	 * privilege text for templates; otherwise the trimmed text is used.
	 */
	private fun shareVideoList() {
		var title = share_video_title_tv.text.toString()
		if (title.trim().isBlank()) {
			// nextInt(size) returns 0..size-1, so with five titles the index is always 0 to 4.
			title = if (type == 0) shareTitleList[Random().nextInt(shareTitleList.size)]
			else getS(R.string.share_privilege_des)
		} else {
			title = share_video_title_tv.text.toString().trim()
		}
		Logger.t(TAG).d(" share video title: $title")
		val adapter = share_video_ry.adapter as AcrobatAdapter<VideoData>
		// An item is sent only while isNotChoice is false, so every item sent is one whose check
		// icon is selected.
		val videoList = adapter.data.filter { !it.isNotChoice }
		// Ids are joined without a trailing comma, e.g. ids 3, 7, 9 give "3,7,9"; with nothing
		// selected the list is an empty string.
		val builder = StringBuilder()
		if (videoList.isNotEmpty()) {
			videoList.forEachIndexed { index, videoData ->
				builder.append(videoData.id)
				if (index != videoList.lastIndex) {
					builder.append(",")
				}
			}
		}
		// map1 carries the id list; map2 gets temp=1 only for templates and stays empty for
		// videos.
		var map1 = hashMapOf<String, Any>()
		map1.put("idlist",builder.toString())
		var map2 = hashMapOf<String,Any>()
		if (type != 0) {
			map2.put("temp",1)
		}
        RetrofitMgr
                .commonRetrofit
                .create(JalveTecApi.MineApi::class.java)
                .mineShare(map1,map2)
				.setCheckEmpty(true)
                .buildScheduler()
				.callBack({
					// Navigation happens only when the response carries a non-null id; the
					// resolved title goes along with it.
					val id = it.data.id
					if (id != null) {
						if (type == 0) {
							gotoShareVideo(this@MineShareActivity, id, title, "", "", true)
						} else {
							gotoShareTemplate(this@MineShareActivity, id, title, "", "", true)
						}
					}
				})
	}

	private fun initVideoList() {
		ViewUtils.handleRecyclerScrollOverShootAnim(share_video_ry, 0.9F)
		share_video_ry.adapter = AcrobatAdapter<VideoData> {
			itemDSL {

				resId(R.layout.item_share_video)
				showItem { d, _, view ->

					loadImage(this@MineShareActivity, d.thumbnailUrl, view.item_share_video_cover) {
						it.transform(LhCoverTransformation())
					}
					view.item_share_video_title_tv.setText(d.title)
					// The check icon is selected exactly when isNotChoice is false.
					view.item_share_video_check_img.isSelected = !d.isNotChoice
					// Videos play their own url directly; templates first fetch the element (type
					// "8", this id) and play its videoUrl, and a failure is only logged.
					view.item_share_video_play_img.click {
						if (type == 0) {
							openVideo(this@MineShareActivity, d.url)
						} else {
							RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ElementApi::class.java).getSinleElementById(hashMapOf("type" to "8", "id" to d.id.toString()))
									.compose(mPresenter.provideTransformer())
									.subscribe(Consumer {
										openVideo(this@MineShareActivity, it.videoUrl)
									}, Consumer { Logger.d(it.toString()) })
						}


					}

				}

				// The payload path refreshes only the check icon, so toggling a selection does not
				// reload the cover image.
				showItemPayload { d, position, view, payloads ->
					view.item_share_video_check_img.isSelected = !d.isNotChoice
				}

				onViewCreate { parent, view, viewHolder ->
					view.round(10F)
					view.item_share_video_check_img.select(R.drawable.ic_check_video, R.drawable.ic_check_video_hl)
				}

				// Passing a payload routes the rebind to showItemPayload instead of showItem.
				onClick { d, position ->
					d.isNotChoice = !d.isNotChoice
					share_video_ry.adapter?.notifyItemChanged(position, 1)
				}

			}
		}

		val padding = ViewUtils.computeDistanceWithPhoneWidth(375, 56)
		share_video_ry.setPadding(padding, share_video_ry.paddingTop, padding, share_video_ry.paddingBottom)
		// Height is the width left after both paddings times 1.4888889, e.g. screen 1080 px and
		// padding 161 px give 758 × 1.4888889 ≈ 1128 px.
		share_video_ry.updateWH(h = ((ViewUtils.screenWidth - padding * 2) * 1.4888889F).toInt())
		share_video_ry.clipChild(false)
		// LinearSnapHelper settles each fling with one item centred between the paddings.
		LinearSnapHelper().attachToRecyclerView(share_video_ry)
		share_video_ry.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				// The background is refreshed only once scrolling stops, not on every scroll
				// frame.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					showBg()
				}
			}
		})
	}

	override fun getStatusBarColor() = Color.WHITE

	/**
	 * The load presenter is built here, after init has attached the adapter that the success
	 * callback casts and fills.
	 */
	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)

		state_layout.showLoadingView()
		mPresenter = (buildPresenter({ page, pageSize ->

			if (type == 0) {
				RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java).getMineVideo(baseLoadParam(page, pageSize))
			} else {
				// Templates are mapped into VideoData with an empty third field; a null or blank
				// msg becomes "", and code and total are carried over.
				DataBuilder(RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java).mineTemplate(baseLoadParam(page, pageSize))
						.setCheckEmpty(true)
						.buildScheduler()
						.map {
							val videoList = ArrayList<VideoData>()
							if (it.data.isValid()) {
								it.data.forEach {
									videoList.add(VideoData(it.id, it.url, "", it.thumbnailUrl, it.title))
								}
							}
							ResultData(it.code, if (it.msg.isNullOrBlank()) "" else it.msg!!, videoList, it.total)
						})
			}

		}, {
			state_layout.hide()
			(share_video_ry.adapter as AcrobatAdapter<VideoData>).setData(it.data)
			showBg()

		}, {
			handleStateLayoutFailed(it, state_layout)
		}))
		// Binds paging to the horizontal list through the same presenter created above.
		bindHorLoad(share_video_ry, mPresenter as SimpleLoadPresenter<*>)
	}

	/**
	 * Does nothing when the adapter has no valid data; otherwise blurs the thumbnail of the first
	 * completely visible item into the background.
	 */
	private fun showBg() {
		val adapter = share_video_ry.adapter as AcrobatAdapter<VideoData>
		val data = adapter.data
		if (data.isValid()) {
			val lm = share_video_ry.layoutManager as LinearLayoutManager
			val firstCompletelyVisibleItemPosition = lm.findFirstCompletelyVisibleItemPosition()
			val videoData = data.getSafe(firstCompletelyVisibleItemPosition)
			// The check comes before the image load so that no load starts for an activity that is
			// closing.
			if (isFinishing) {
				return
			}
			loadImage(this, videoData.thumbnailUrl, share_video_bg_img) {
				it.transform(BlurTransformation(30, 4))
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Removes the idle listener added in initVideoList.
		share_video_ry.clearOnScrollListeners()
	}

}
