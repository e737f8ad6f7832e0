// Stand-in for the cloud SDK's logger: printf-style wrapper over android.util.Log.
package com.galdador.aop.debug;

import android.util.Log;

public final class L {

    private L() {
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            // A message that is not a format string is logged with its arguments appended.
            StringBuilder sb = new StringBuilder(fmt);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    public static void v(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag) {
        Log.i(tag, "");
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String msg) {
        Log.w("L", msg == null ? "null" : msg);
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /** Trace level: dumps of values. */
    public static void t(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }
}
