package com.jalvetec.framework

import android.app.Application
import android.os.Handler
import com.jalvetec.framework.inject.IAppInject
import com.jalvetec.framework.inject.Injection
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.File
import org.robolectric.RuntimeEnvironment

/**
 * What the Application gives the framework, for tests: the Robolectric application, nothing else.
 */
class TestAppInject : IAppInject {
    override val application: Application get() = RuntimeEnvironment.getApplication()
    override val mainHandler: Handler? = null
    override fun getFile(url: String, out: File, progress: (loaded: Float, total: Float) -> Unit) = false
    override val defaultShareIcon = 0
    override val defaultCompleteDrawRes = 0
    override val defaultSureDrawRes = 0
    override val defaultCancelDrawRes = 0
    override val hasNotch = false
    override fun loadImgFile(url: String): File? = null
    override val defErrorHandler = object : SingleObserver<Throwable> {
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(t: Throwable) {}
        override fun onError(e: Throwable) {}
    }
    override fun notifyMineVideoUpdate() {}
    override fun handleNeedReLogin(e: Throwable) {}

    companion object {
        fun install() {
            Injection.appInject = TestAppInject()
        }
    }
}
