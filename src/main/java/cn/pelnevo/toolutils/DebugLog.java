/*
 * Sends debug messages to Android's Log.d under the given tag.
 */
package cn.pelnevo.toolutils;

import android.util.Log;

/**
 * 调试日志
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
