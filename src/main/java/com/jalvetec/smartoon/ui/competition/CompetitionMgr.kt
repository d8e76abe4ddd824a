/*
 * Caches the current competition's configuration from one asynchronous request and answers UI
 * queries from that cache. requestCompetitionInfo runs the call on the RxJava io scheduler and
 * stores the result in mCompetitionInfo and sIsSuccess, both written from the callback thread.
 * Each getter reads the cached info and falls back to a fixed value, default link or string
 * resource while no info has arrived. Server flags are integers, and only the value 1 counts as
 * true.
 */
package com.jalvetec.smartoon.ui.competition

import com.jalvetec.business.data.CompetitionInfo
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import io.reactivex.schedulers.Schedulers

object CompetitionMgr {

    val DEBUG = false

    private val TAG = "CompetitionMgr"

    val DEFAUTL_URL = "https://www.cartoonsite.example/"

    /**
     * Set to true only by a successful response and to false only by a transport error, so a
     * response that fails isSuccess leaves both this flag and the cached info unchanged.
     */
    var sIsSuccess = false

    var mCompetitionInfo: CompetitionInfo? = null

    /**
     * No observeOn is applied, so the success and error lambdas run on an io thread. Calling it
     * again overwrites the cache only if the new response succeeds.
     */
    fun requestCompetitionInfo() {
        RetrofitMgr.commonRetrofit
        .create(JalveTecApi.CompetitionApi::class.java)
        .getCompetitionInfo()
        .build()
        .subscribeOn(Schedulers.io())
        .subscribe({ competitionInfoData: ResultData<CompetitionInfo> ->
            if (competitionInfoData.isSuccess()) {
                Logger.t(TAG).d("请求大赛成功")
                sIsSuccess = true
                this.mCompetitionInfo = competitionInfoData.data
                // Logs the apply link that getApplyUrl derives from the stored info.
                Logger.t(TAG).d("替换后" + getApplyUrl())
            }
        }) { t -> sIsSuccess = false; Logger.t(TAG).d("获取大赛信息失败") }
    }

    fun isConfigValidate() : Boolean{
        return sIsSuccess
    }

    /**
     * Yields true only when vote is exactly 1. A vote of 0 or 2 gives false, and a null info or
     * null vote falls back to DEBUG.
     */
    fun canVote() : Boolean {
        mCompetitionInfo?.let {
            it.vote?.let {
                return it == 1
            }
        }
        return DEBUG
    }

    fun canSubmit() : Boolean {
        mCompetitionInfo?.let {
            it.submit?.let {
                return it == 1
            }
        }
        return DEBUG
    }


    //获取大赛id
    fun getCompetitionId() : Int {
        mCompetitionInfo?.let {
            return it.promotionId
        }
        // -1 is the id used when no competition info has been cached.
        return -1
    }

    //拉票界面链接
    fun getCanvassUrl() : String {
        mCompetitionInfo?.let {
            return it.canvassUrl
        }
        return DEFAUTL_URL
    }

    //大赛详情链接
    fun getCompetitionDetailsUrl() : String {
        mCompetitionInfo?.let {
            return it.promDetailLinkto
        }
        return DEFAUTL_URL
    }

    //是否结束
    fun isEnd() : Boolean {
        mCompetitionInfo?.let {
            it.end?.let {
                return it == 1
            }
        }
        return false
    }

    //标记投票开始时间
    fun getVoteStartTime() : String {
        mCompetitionInfo?.let {
            return it.voteStartTime
        }
        return ""
    }

    //是否需要报名
    fun isNeedSignup() : Boolean {
        mCompetitionInfo?.let {
            it.hasApply?.let {
                return it == 1
            }
        }
        return false
    }

    //获取报名链接
    fun getApplyUrl() : String {
        mCompetitionInfo?.let {
            return LhStringUtils.replaceApplyUrl(it.promDetailLinkto, "/", "main", "information")
        }
        return DEFAUTL_URL
    }

    //分享大赛标题
    fun getShareTitle(): String {
        mCompetitionInfo?.let {
            it.titleOfShare?.let {
                if (!LhStringUtils.isEmpty(it)) {
                    return it
                }
            }
        }
        return getS(R.string.share_competition_title)
    }

    //分享描述
    fun getShareDescription(): String {
        mCompetitionInfo?.let {
            it.descriptionOfShare?.let {
                if (!LhStringUtils.isEmpty(it)) {
                    return it
                }
            }
        }
        return getS(R.string.share_competition_desc)
    }

    //拉票分享
    fun getShareCanvassTitle(nickName: String): String {
        mCompetitionInfo?.let {
            it.titleOfCanvass?.let {
                if (!LhStringUtils.isEmpty(it)) {
                    // The nickname is joined directly to the server title with no separator. The
                    // fallback resource is formatted with the nickname instead.
                    return nickName + it
                }
            }
        }
        return getS(R.string.get_vote_title,nickName)
    }

    //获取拉票分享描述
    fun getShareCanvassDesc(): String {
        mCompetitionInfo?.let {
            it.descriptionOfCanvass?.let {
                if (!LhStringUtils.isEmpty(it)) {
                    return it
                }
            }
        }
        return getS(R.string.get_vote_desc)
    }
}
