/*
 * Tests RxPermissions.request for two permissions on a Robolectric FragmentActivity. If both are
 * already granted, the result is true at once and no system request is made. Otherwise answer
 * feeds the system's reply back through the activity's onRequestPermissionsResult. The single
 * emitted value is true only when every permission was granted.
 */
package com.jalvetec.framework.utils.permissions

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxPermissionsTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val asked = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun answer(vararg results: Int) {
        // Takes the request the activity made last, checks it asked for both permissions in order,
        // and returns the given results under the same request code, as the system would.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(asked.toList(), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    @Test
    fun grantedPermissionsAreNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
        // test() subscribes right away, so the request is already made before answer is called.
        val result = RxPermissions(activity).request(*asked).test()
        result.assertValue(true)
        // Nothing reached the activity, because both permissions were granted beforehand.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun oneDenialAnswersFalse() {
        val result = RxPermissions(activity).request(*asked).test()
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        result.assertValue(false).assertComplete()
    }

    @Test
    fun allGrantedAnswersTrue() {
        val result = RxPermissions(activity).request(*asked).test()
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        result.assertValue(true).assertComplete()
    }
}
