/*
 * Loads a lesson's introduction into the view, decides whether a chosen directory item may play,
 * and signs the user up for the lesson. playLesson checks checkLessonCanPlay first, then fetches
 * the video URL and separately records a study. A successful signUp calls updateLessonsDetail
 * again so the view shows refreshed detail.
 */
package com.jalvetec.business.college

import com.jalvetec.business.data.LessonsDirectoryItemData
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.laihuabase.utils.schedule
import com.orhanobut.logger.Logger

class LessonsDetailPresenter constructor(private val mView: ILessonsDetailView)
    : BasePresenter() {

    /**
     * The view always receives a result, the data or null on error, before the matching success or
     * fail callback runs.
     */
    fun updateLessonsDetail(id: String,
                            success: () -> Unit = {},
                            fail: () -> Unit = {}){
        val dis = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.LessonCollegeApi::class.java)
                .getLessonsIntroduction(id)
                .schedule()
                .subscribe({data ->
                    mView.updateLessonsDetail(data)
                    success()
                }, {
                    mView.updateLessonsDetail(null)
                    fail()
                    Logger.t(TAG).e("initLessonsDetailData get data err!")
                })
        addDisposable(dis)
    }

    fun playLesson(introductionData: LessonsIntroductionData,
                   lessonsItemData: LessonsDirectoryItemData){
        if(checkLessonCanPlay(introductionData, lessonsItemData)) {
            // The video request and the study-count request are sent independently, so neither
            // waits for the other.
            RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.LessonCollegeApi::class.java)
                    .getLessonsVideoInfo(lessonsItemData.lessonData!!.id)
                    .schedule()
                    .subscribe({videoData ->
                        Logger.t(TAG).d("name : ${videoData.name}, id : ${videoData.id}, videoUrl : ${videoData.videoUrl}")
                        mView.playVideo(lessonsItemData, parseUri(videoData.videoUrl))
                    }, {
                        // On failure the view is still asked to play, with a null Uri.
                        mView.playVideo(lessonsItemData, null)
                        Logger.t(TAG).e("get default video data err!")
                        ToastUtils.show("获取视频信息失败")
                    })

            RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.LessonCollegeApi::class.java)
                    .increaseLessonsStudy(introductionData.id)
                    .schedule()
                    .subscribe()
        }else{
            // A locked item opens the buy dialog instead, passing whether the lesson as a whole is
            // free.
            mView.showBuyDialog(introductionData.isFree())
        }
    }

    fun signUp(lessonsId: String) {
        val user = AccountMgr.getAccountInfo()

        // Sends category 1 with the stored account's nickname and phone; with no account, both are
        // sent as null.
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ActivitiesApi::class.java)
                .publishInfo(lessonsId, user?.nickname, user?.phone, category = 1)
                .schedule()
                .subscribe({ data ->
                    val res = data.body()
                    if (res != null) {
                        if (res.code == 200) {
                            mView.signUp(true)
                            updateLessonsDetail(lessonsId)
                        } else {
                            // A non-200 business code only shows the server message; the view gets
                            // no signUp callback.
                            toastS(res.msg!!)
                        }
                    } else if (data.code() == 200) {
                        //todo 有不支持序列化的返回数据时
                        mView.signUp(true)
                        updateLessonsDetail(lessonsId)
                    } else {
                        mView.signUp(false)
                    }
                }, {
                    it.printStackTrace()
                    mView.signUp(false)
                })
    }

    /**
     * Items with isFree == 1 always play; otherwise the user needs an association with the lesson.
     * For example, isFree 0 with lessonSynposisUserAssociation 0 gives false, which leads to the
     * buy dialog. lessonData must be non-null.
     */
    fun checkLessonCanPlay(introductionData: LessonsIntroductionData,
                           lessonsItemData: LessonsDirectoryItemData) =
            if (lessonsItemData.lessonData!!.isFree == 1){
                true
            } else{
                introductionData.lessonSynposisUserAssociation > 0
            }
}
