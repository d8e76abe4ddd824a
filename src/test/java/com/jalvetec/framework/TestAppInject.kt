/*
 * Supplies the IAppInject that lower layers reach through Injection.appInject. It is backed by
 * Robolectric's application and main looper, every resource id is 0, getFile returns false and
 * loadImgFile returns null. install must run before any code that reads Injection. ApiTest instead
 * builds its own instance so it can read mineVideoUpdates.
 */
package com.jalvetec.framework

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.jalvetec.framework.inject.IAppInject
import com.jalvetec.framework.inject.Injection
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.File
import org.robolectric.RuntimeEnvironment

/**
 * What the Application gives the lower layers, for tests: the Robolectric application and its main looper;
 * counts video-list refresh requests (the account-cleared signal).
 */
class TestAppInject : IAppInject {
    override val application: Application get() = RuntimeEnvironment.getApplication()
    override val mainHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Goes up by one on each notifyMineVideoUpdate call. ApiTest expects 1 after a login error
     * clears the account.
     */
    var mineVideoUpdates = 0
    override fun getFile(url: String, out: File, progress: (loaded: Float, total: Float) -> Unit) = false
    override val defaultShareIcon = 0
    override val defaultCompleteDrawRes = 0
    override val defaultSureDrawRes = 0
    override val defaultCancelDrawRes = 0
    override val hasNotch = false
    override fun loadImgFile(url: String): File? = null
    /**
     * Takes every error and ignores it, so default error handling does nothing in tests.
     */
    override val defErrorHandler = object : SingleObserver<Throwable> {
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(t: Throwable) {}
        override fun onError(e: Throwable) {}
    }
    override fun notifyMineVideoUpdate() {
        mineVideoUpdates++
    }
    override fun handleNeedReLogin(e: Throwable) {}

    companion object {
        fun install() {
            // Replaces any earlier instance, so the counter starts again at 0.
            Injection.appInject = TestAppInject()
        }
    }
}
