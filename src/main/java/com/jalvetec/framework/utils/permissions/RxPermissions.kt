package com.jalvetec.framework.utils.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Asks for runtime permissions and answers with one Boolean: true when every permission asked
 * for is granted. Permissions already granted are not asked for again; the others are asked for
 * through a fragment without a view added to the activity, which receives the user's answer.
 */
class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isEmpty()) Observable.just(true)
        else requestFragment().ask(missing.toTypedArray())
    }

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun requestFragment(): PermissionsFragment {
        val fm = activity.supportFragmentManager
        return fm.findFragmentByTag(TAG) as? PermissionsFragment
            ?: PermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
    }

    class PermissionsFragment : Fragment() {
        private val answers = HashMap<Int, PublishSubject<Boolean>>()
        private var nextCode = REQUEST_CODE

        fun ask(permissions: Array<String>): Observable<Boolean> {
            val code = nextCode++
            val subject = PublishSubject.create<Boolean>()
            answers[code] = subject
            @Suppress("DEPRECATION")
            requestPermissions(permissions, code)
            return subject
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val subject = answers.remove(requestCode) ?: return
            // An empty result means the request was cancelled, which is no grant.
            subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            subject.onComplete()
        }
    }

    companion object {
        const val TAG = "RxPermissions"
        private const val REQUEST_CODE = 42
    }
}
