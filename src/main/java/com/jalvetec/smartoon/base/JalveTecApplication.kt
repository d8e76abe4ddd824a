package com.jalvetec.smartoon.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.log.JalvetecLogger
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.ProjectMgr
import com.jalvetec.smartoon.ui.creative.ProjectStateEnum
import com.jalvetec.smartoon.ui.creative.generate
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit

class JalveTecApplication : Application() {

    companion object {
        private const val TAG = "JalveTecApplication"
        private const val KEY_CRASH_DRAFT_ID = "crash_draft_id"
        private val SCORE_DIALOG_INTERVAL = TimeUnit.DAYS.toMillis(7)

        @get:JvmName("instance")
        lateinit var instance: JalveTecApplication
            private set

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun isOpenUpload() = true
    }

    var hasNotch = false

    // The editor screens alive now; a crash while one is open saves its project as the crash draft.
    private var openCreativeCount = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        Injection.appInject = AppInject()
        Utils.init(this)
        AccountUtils.init()
        JalvetecLogger.initXlog(this)
        DaoManager.instance
        registerActivityLifecycleCallbacks(CreativeCounter())
        val defHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (openCreativeCount > 0) {
                try {
                    saveDraftToDB(true)
                } catch (saveError: Throwable) {
                    saveError.printStackTrace()
                }
            }
            defHandler?.uncaughtException(t, e)
        }
    }

    /**
     * Saves the open project as a local draft (ProjectMgr). flag is the auto save, whose draft is
     * remembered as the one to offer back after a crash; a save the user asks for clears that.
     */
    fun saveDraftToDB(flag: Boolean = false): Boolean {
        if (!SceneEntitySetMgr.isInitlization()) return false
        val draft = generate(SceneEntitySetMgr.mTemplateModel,
                if (flag) ProjectStateEnum.AUTO_SAVING else ProjectStateEnum.DRAFTING) ?: return false
        ProjectMgr.insertOrUpdate(draft)
        if (flag) SPUtils.putString(KEY_CRASH_DRAFT_ID, draft.id) else deleteCrashDraftStatus()
        Logger.t(TAG).d("draft saved: %s", draft.templateJsonPath)
        return true
    }

    val crashDraft: DraftEntity?
        get() {
            val id = SPUtils.getString(KEY_CRASH_DRAFT_ID)
            if (id.isEmpty()) return null
            DaoManager.instance.clearSession()
            return DaoManager.instance.session.draftEntityDao.load(id)
        }

    fun deleteCrashDraftStatus() {
        SPUtils.remove(KEY_CRASH_DRAFT_ID)
    }

    /**
     * The free watermark removals of the logged-in account; another user has none here.
     */
    fun getRemoveWaterMarkCount(userId: Long): Int {
        val account = AccountMgr.getAccountInfo() ?: return 0
        return if (account.id == userId) account.appNonWatermark else 0
    }

    val showScoreDialog: Boolean
        get() = System.currentTimeMillis() - SPUtils.getLong(ValueOf.ScoreLable.LAST_SHOW_TIME, 0L) >= SCORE_DIALOG_INTERVAL

    private inner class CreativeCounter : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is CreativeActivity) openCreativeCount++
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity is CreativeActivity) openCreativeCount--
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
