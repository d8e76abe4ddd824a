/*
 * Sends app logging to Mars xlog files while console and orhanobut Logger output stay silent.
 * initXlog must run before logging: it loads the native libraries, opens the appender at
 * getLogPath, makes an Xlog instance the backend of Log and registers a Logger adapter. Each d, e,
 * i or json call passes through the no-op mPrinter and then writes to Log under TAG or a given
 * tag. sysInfo is filled once from Build when the object is first used, and shutdown closes the
 * appender.
 */
package com.jalvetec.log

import android.content.Context
import android.os.Build
import android.os.Environment
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog
import kotlin.jvm.JvmStatic

object  JalvetecLogger {
    /**
     * Set only by initXlog, so calling shutdown before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLogImp: Xlog
    private var TAG = "JalveTec"
    // Console output is swallowed; everything goes to xlog only
    private val mPrinter: Printer = object : Printer {
        override fun d(`object`: Any?) {
        }

        override fun d(message: String?, vararg args: Any?) {
        }

        override fun e(message: String?, vararg args: Any?) {
        }

        override fun e(throwable: Throwable?, message: String?, vararg args: Any?) {
        }

        override fun i(message: String?, vararg args: Any?) {
        }

        override fun json(message: String) {
        }

        override fun t(tag: String?): Printer {
            return this
        }

        override fun w(message: String?, vararg args: Any?) {
        }

        override fun d(msg: String) {

        }
    }
    private const val MAX_ALIVE_TIME: Long = 2880
    var sysInfo : String ? = null

    /**
     * For package com.a.b this gives <external storage>/Android/data/com.a.b/xlog.
     */
    fun getLogPath(context: Context): String{
        return "${Environment.getExternalStorageDirectory().absolutePath}/Android/data/${context.packageName}/xlog"
    }

    fun initXlog(context: Context) {

        // The C++ runtime is loaded ahead of marsxlog, whose Xlog calls follow.
        System.loadLibrary("c++_shared")
        System.loadLibrary("marsxlog")

        val logPath: String = getLogPath(context)
        Xlog.setMaxAliveTime(MAX_ALIVE_TIME)
        Xlog.open(true, 1, 0,
            "", logPath, TAG, "www.company.example")
        Xlog.setConsoleLogOpen(false)
        mLogImp = Xlog()
        Log.setLogImp(mLogImp)
        setupLogger()
    }

    fun shutdown() {
        mLogImp.appenderClose()
    }

    /**
     * Fields are written as NAME:[value] joined by spaces, e.g. "VERSION.RELEASE:[13]
     * VERSION.CODENAME:[REL] … USER:[builder]"; if a read throws, sysInfo keeps the text built so
     * far.
     */
    init {
        val sbr = StringBuilder()
        try {
            //Android系统版本号
            sbr.append("VERSION.RELEASE:[" + Build.VERSION.RELEASE)
            //Android版本代号
            sbr.append("] VERSION.CODENAME:[" + Build.VERSION.CODENAME)
            //Android版本号
            sbr.append("] VERSION.INCREMENTAL:[" + Build.VERSION.INCREMENTAL)
            //获取手机的主板名
            sbr.append("] BOARD:[" + Build.BOARD)
            //获取设备参数
            sbr.append("] DEVICE:[" + Build.DEVICE)
            //获取设备显示的版本包（在系统设置中显示为版本号）和ID一样
            sbr.append("] DISPLAY:[" + Build.DISPLAY)
            //设备的唯一标识 由设备的多个信息拼接合成
            sbr.append("] FINGERPRINT:[" + Build.FINGERPRINT)
            //设备的主机地址
            sbr.append("] HOST:[" + Build.HOST)
            //设备制造厂商
            sbr.append("] MANUFACTURER:[" + Build.MANUFACTURER)
            //获取手机的型号
            sbr.append("] MODEL:[" + Build.MODEL)
            //整个产品的名称
            sbr.append("] PRODUCT:[" + Build.PRODUCT)
            //设备标签，如release－keys 或测试的 test－keys
            sbr.append("] TAGS:[" + Build.TAGS)
            //设备版本类型
            sbr.append("] TYPE:[" + Build.TYPE)
            //设备用户名
            sbr.append("] USER:[" + Build.USER + "]")
        }catch (e:Throwable){
            e.printStackTrace()
        }
        sysInfo = sbr.toString()
    }

    private fun setupLogger() {
        val formatStrategy: FormatStrategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .methodCount(1)
            .methodOffset(2)        // 偏移量
            .tag(TAG)
            .build()

        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // Returns false for every priority and tag, so this adapter never prints and the
            // pretty format above goes unused.
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }
    @JvmStatic
    fun json(msg: String){
        mPrinter.json(msg)
        Log.d(TAG, "json begin \n **** $msg \n *** \n json end")
    }

    @JvmStatic
    fun d(msg: String?) {
        mPrinter.d(msg, *arrayOf<Any?>())
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        mPrinter.d(msg, *arrayOf<Any?>())
        Log.d(tag, msg)
    }

    @JvmStatic
    fun d(msg: String, vararg args: Any) {
        // The thread name reaches only mPrinter, which discards it, so the xlog line holds msg
        // alone.
        val str = msg + " on thread: ${Thread.currentThread().name}"
        // d("count %d", 3) passes msg and 3 to Log.d together; with no args the single-string
        // overloads run.
        if (args.isNotEmpty()) {
            mPrinter.d(str, *args)
            Log.d(TAG, msg, *args)
        } else {
            mPrinter.d(str)
            Log.d(TAG, msg)
        }
    }

    @JvmStatic
    fun e(msg: String?) {
        mPrinter.e(msg)
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun e(e: Throwable?, msg: String?) {
        mPrinter.e(e, msg)
        // Null parts print as "null", so e(null, "boom") logs "boom -> null"; the stack trace is
        // not kept.
        Log.e(TAG, msg + " -> " + e?.localizedMessage)
    }

    @JvmStatic
    fun t(tag: String): JalvetecLogger {
        // tag is ignored; the object is returned only so calls can chain, as in t(x).d(msg).
        return this
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        mPrinter.i(msg)
        Log.i(tag, msg)
    }
}
