// Stand-in for Tencent mars-xlog's com.tencent.mars.xlog.Log (not served by any registry): the static front that
// hands each line to the LogImp set by setLogImp; with none set, lines are dropped.
package com.tencent.mars.xlog;

public class Log {

    public interface LogImp {
        void logD(String tag, String msg);

        void logI(String tag, String msg);

        void logE(String tag, String msg);
    }

    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void d(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) imp.logD(tag, String.valueOf(msg));
    }

    public static void d(String tag, String format, Object... args) {
        d(tag, args == null || args.length == 0 || format == null ? format : String.format(format, args));
    }

    public static void i(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) imp.logI(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) imp.logE(tag, String.valueOf(msg));
    }
}
