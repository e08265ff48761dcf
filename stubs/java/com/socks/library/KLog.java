// Stand-in for KLog (com.github.zhaokaiqiang.klog:library, com.socks.library.KLog), which no
// registry serves. Static logging to android.util.Log; without a tag, the tag is the calling
// class and the message is prefixed with the calling file, line and method.
package com.socks.library;

import android.util.Log;

/**
 * Every call reaches android.util.Log: unlike KLog, this stub has no init switch to turn logging
 * off, and it has no json, xml or file helpers.
 */
public final class KLog {

    private KLog() {
    }

    public static void d() {
        log(Log.DEBUG, null, "execute");
    }

    public static void d(Object msg) {
        log(Log.DEBUG, null, msg);
    }

    public static void d(String tag, Object... objects) {
        log(Log.DEBUG, tag, objects);
    }

    public static void i() {
        log(Log.INFO, null, "execute");
    }

    public static void i(Object msg) {
        log(Log.INFO, null, msg);
    }

    public static void i(String tag, Object... objects) {
        log(Log.INFO, tag, objects);
    }

    public static void w() {
        log(Log.WARN, null, "execute");
    }

    public static void w(Object msg) {
        log(Log.WARN, null, msg);
    }

    public static void w(String tag, Object... objects) {
        log(Log.WARN, tag, objects);
    }

    public static void e() {
        log(Log.ERROR, null, "execute");
    }

    public static void e(Object msg) {
        log(Log.ERROR, null, msg);
    }

    public static void e(String tag, Object... objects) {
        log(Log.ERROR, tag, objects);
    }

    /** Logs the caller's stack trace. */
    public static void trace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (StackTraceElement element : stack) {
            if (!found) {
                // Skip the frames up to and including trace() itself.
                found = element.getClassName().equals(KLog.class.getName());
                continue;
            }
            if (element.getClassName().equals(KLog.class.getName())) continue;
            sb.append("\n\tat ").append(element);
        }
        log(Log.DEBUG, null, "trace" + sb);
    }

    private static void log(int priority, String tag, Object... objects) {
        StackTraceElement caller = caller();
        if (tag == null) {
            tag = tagOf(caller);
        }
        StringBuilder msg = new StringBuilder();
        if (caller != null) {
            msg.append("[ (").append(caller.getFileName()).append(':').append(caller.getLineNumber())
                    .append(")#").append(caller.getMethodName()).append(" ] ");
        }
        if (objects == null) {
            msg.append("null");
        } else if (objects.length == 0) {
            msg.append("execute");
        } else {
            for (int i = 0; i < objects.length; i++) {
                if (i > 0) msg.append(' ');
                Object o = objects[i];
                msg.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
            }
        }
        // The whole message goes out in one Log.println call, so logcat's limit of about 4 KB per
        // entry cuts off very long text. KLog instead splits long messages over several entries.
        Log.println(priority, tag, msg.toString());
    }

    /** The first stack frame outside this class. */
    private static StackTraceElement caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(KLog.class.getName())) {
                return element;
            }
        }
        return null;
    }

    private static String tagOf(StackTraceElement caller) {
        if (caller == null) return "KLog";
        String name = caller.getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
