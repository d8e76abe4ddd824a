// Stand-in for Tencent mars-xlog's com.tencent.mars.xlog.Xlog (not served by any registry): the appender writes
// plain text lines to <logDir>/<namePrefix>_yyyyMMdd.xlog instead of mars' compressed, encrypted native format.
// It loads no native library; open() drops files older than the max alive time, as the real appender does.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {

    private static final int LEVEL_DEBUG = 1, LEVEL_INFO = 2, LEVEL_ERROR = 4;

    private static long maxAliveSeconds = 10 * 24 * 60 * 60;
    private static boolean consoleOpen = true;
    private static int level = LEVEL_DEBUG;
    private static Writer writer;

    public static void setMaxAliveTime(long seconds) {
        maxAliveSeconds = seconds;
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
    }

    public static synchronized void open(boolean isLoadLib, int logLevel, int mode, String cacheDir, String logDir,
                                         String namePrefix, String pubKey) {
        level = logLevel;
        File dir = new File(logDir);
        dir.mkdirs();
        File[] old = dir.listFiles();
        long oldest = System.currentTimeMillis() - maxAliveSeconds * 1000;
        if (old != null) {
            for (File f : old) {
                if (f.getName().startsWith(namePrefix + "_") && f.lastModified() < oldest) f.delete();
            }
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public void appenderClose() {
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                writer = null;
            }
        }
    }

    private static void write(int lineLevel, String letter, String tag, String msg) {
        if (lineLevel < level) return;
        if (consoleOpen) android.util.Log.println(lineLevel + 2, tag, msg);
        synchronized (Xlog.class) {
            if (writer == null) return;
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write("[" + letter + "][" + time + "][" + Thread.currentThread().getName() + "][" + tag + "] " + msg + "\n");
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void logD(String tag, String msg) {
        write(LEVEL_DEBUG, "D", tag, msg);
    }

    @Override
    public void logI(String tag, String msg) {
        write(LEVEL_INFO, "I", tag, msg);
    }

    @Override
    public void logE(String tag, String msg) {
        write(LEVEL_ERROR, "E", tag, msg);
    }
}
