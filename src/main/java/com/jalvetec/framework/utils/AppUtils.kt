/*
 * Collects static helpers about the running app and the device: installing an APK file, reading
 * version name and code through PackageManager, inspecting running tasks, building a device string
 * and checking whether a package is installed. The Application these helpers use is read from
 * Injection.appInject on every access, so injection has to be set up before the first call.
 * Installing takes two steps. installApp records the APK path in mApkPath, and if the permission
 * to install unknown apps is missing it opens the system settings screen with
 * INSTALL_PERMISS_CODE. An activity that receives that result can then call retryInstall to repeat
 * the attempt with the stored path.
 */
package com.jalvetec.framework.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.jalvetec.framework.inject.Injection
import java.io.File
import java.util.Locale

/**
 * The init block throws, so the class can never be instantiated, not even through reflection; only
 * the companion members are usable.
 */
class AppUtils private constructor() {

    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {
        private val mApplication: Application get() = Injection.appInject.application
        /**
         * Request code passed to startActivityForResult when the unknown-sources settings screen
         * is opened; match it in onActivityResult before calling retryInstall.
         */
        val INSTALL_PERMISS_CODE = 2385
        /**
         * Path given to the most recent installApp call, kept so that retryInstall can repeat the
         * install without the caller supplying it again.
         */
        var mApkPath: String = ""

        fun installApp(activity: Activity, filePath: String, authorities: String) {
            // Stored before the permission check, so the path is remembered even when this call
            // returns early to ask for permission.
            mApkPath = filePath
            if (!hasInstallPermission(activity)) {
                ToastUtils.show("请允许未知来源")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startInstallPermissionSettingActivity(activity)
                }
                return
            }
            val file = File(filePath)
            // A missing file ends the call silently, with no toast and no error.
            if (!file.exists()) return
            val intent = Intent(Intent.ACTION_VIEW)
            // The read grant lets the installer open the content URI; NEW_TASK is needed because
            // the activity is started from the application context rather than from an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From Android N onward a FileProvider content URI is built with the given authority,
            // which must match a provider declared in the manifest; older versions use a plain
            // file URI.
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(mApplication.applicationContext, authorities, file)
            else
                Uri.fromFile(file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            mApplication.applicationContext.startActivity(intent)
        }

        /**
         * Before Android O there is no per-app install permission, so this always reports true.
         */
        fun hasInstallPermission(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return activity.packageManager.canRequestPackageInstalls()
            }
            return true
        }

        fun retryInstall(activity: Activity, authorities: String) {
            this.installApp(activity, mApkPath, authorities)
        }

        private fun startInstallPermissionSettingActivity(activity: Activity) { //设置未知应用安装来源权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val packageURI = Uri.parse("package:" + mApplication.packageName)
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The result comes back to the given activity under INSTALL_PERMISS_CODE.
                activity.startActivityForResult(intent, INSTALL_PERMISS_CODE)
            }
        }

        /**
         * 判断当前是否是debug模式
         */
        fun isDebug(): Boolean {
            val versionName = getAppVersionName()
            // The check is a case-sensitive substring test, so "1.2.0-debug" gives true and
            // "1.2.0-DEBUG" gives false.
            return versionName.contains("debug")
        }

        /**
         * 获取应用程序VersionName
         */
        fun getAppVersionName(): String {
            val pkName = mApplication.packageName
            return getAppVersionName(pkName)
        }

        /**
         * 获取应用程序VersionName
         */
        fun getAppVersionName(pkName: String): String {
            // Blank package names return an empty string without querying; an unknown package is
            // caught and also gives an empty string.
            if (this.isSpace(pkName)) return ""
            var versionName = ""
            try {
                val pm = mApplication.packageManager
                val pi = pm.getPackageInfo(pkName, 0)
                versionName = LhStringUtils.getString(pi?.versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionName
        }

        /**
         * 获取应用程序的VersionCode
         */
        fun getAppVersionCode(): Int {
            val pkName = mApplication.packageName
            return getAppVersionCode(pkName)
        }

        /**
         * 获取应用程序的VersionCode
         */
        fun getAppVersionCode(pkName: String): Int {
            // Blank or unknown package names both yield -1, so -1 means no version could be read.
            if (isSpace(pkName)) return -1
            var versionCode = -1
            try {
                val pm = mApplication.packageManager
                val pi = pm.getPackageInfo(pkName, 0)
                versionCode = pi?.versionCode ?: -1
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionCode
        }

        /**
         * Returns true for null or for a string made only of whitespace, for example " \t"; " a"
         * returns false at its first non-whitespace character.
         */
        private fun isSpace(s: String?): Boolean {
            if (s == null) return true
            var i = 0
            val len = s.length
            while (i < len) {
                if (!Character.isWhitespace(s[i])) {
                    return false
                }
                ++i
            }
            return true
        }

        /**
         * 判断app是否有正在运行的任务
         */
        fun isAppRunning(context: Context, packageName: String): Boolean {
            val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only up to 10 tasks are inspected, and a task matches when its base activity belongs
            // to exactly the given package name, compared with case.
            val runningTaskInfos: MutableList<ActivityManager.RunningTaskInfo> = am.getRunningTasks(10)
            var result = false
            val size: Int = runningTaskInfos.size
            if (size <= 0) return false

            for (i in runningTaskInfos) {
                val task: ComponentName? = i.baseActivity
                if (task != null && task.packageName == packageName) {
                    result = true
                    break
                }
            }
            return result
        }

        /**
         * 判断当前任务栈中的Activity是否不超过一个
         */
        fun isAPPNotLaunched(context: Context): Boolean {
            val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks at only the first returned task and reports true when it holds one activity or
            // fewer.
            return am.getRunningTasks(1)[0].numActivities <= 1
        }

        fun getSdkVersion(): String {
            return android.os.Build.VERSION.RELEASE
        }

        fun getDeviceName(): String {
            // Joins brand, model and board in that order, with FkConstants.BOTTOM_LINE between
            // each pair.
            return TextUtils.concat(Build.BRAND,
                FkConstants.BOTTOM_LINE, Build.MODEL,
                FkConstants.BOTTOM_LINE, Build.BOARD).toString()
        }

        fun isClientAvailable(context: Context, pkgName: String):Boolean {
            val applicationContext = context.applicationContext
            val pm = applicationContext.packageManager
            pm?.let {
                val pkgList = it.getInstalledPackages(0)
                for (info in pkgList) {
                    // Scans every package from getInstalledPackages; because the comparison
                    // ignores case, lowercasing the installed name does not change the result.
                    if (pkgName.equals(info.packageName.lowercase(Locale.ENGLISH), ignoreCase =  true)) return true
                }
            }
            return false
        }

    }


}
