/*
 * Level-filtered trace output to standard output: setDebugLevel stores one shared threshold, and
 * each of the four level methods prints a timestamped, labelled line only when its level is at or
 * below that threshold.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.sql.Timestamp;

/**
 * ISB サーバーのデバッグトレース
 * メッセージのレベルが設定されたデバッグレベル(0:出力なし 1:fatal 2:error 3:info 4:debug)以内なら標準出力へ出す
 */
public class IsbDebug {

    private static final int LEVEL_FATAL = 1;
    private static final int LEVEL_ERROR = 2;
    private static final int LEVEL_INFO  = 3;
    private static final int LEVEL_DEBUG = 4;

    /**
     * Starts at 0, so nothing prints until setDebugLevel raises it; for example, level 3 prints
     * fatal, error and info but not debug.
     */
    private static volatile int iDebugLevel = 0;

    public static void setDebugLevel(int level) {
        iDebugLevel = level;
    }

    public static void debug(String sMsg) { print(LEVEL_DEBUG, "DEBUG", sMsg); }
    public static void info(String sMsg)  { print(LEVEL_INFO,  "INFO",  sMsg); }
    public static void error(String sMsg) { print(LEVEL_ERROR, "ERROR", sMsg); }
    public static void fatal(String sMsg) { print(LEVEL_FATAL, "FATAL", sMsg); }

    private static void print(int iLevel, String sLabel, String sMsg) {
        if (iLevel <= iDebugLevel) {
            System.out.println(new Timestamp(System.currentTimeMillis()) + " [ISB " + sLabel + "] " + sMsg);
        }
    }
}
