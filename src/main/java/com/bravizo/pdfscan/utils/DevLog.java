/*
 * Wraps android.util.Log so that logging, SQL tracing, toasts and elapsed-time reports run only
 * while the static isDev flag is true, and elog runs only while errorDebug is true. The lap timer
 * in costCount keeps its start in shared static fields, so initCostCount should come before a new
 * series of measurements. getLineInfo and getErrorInfo build strings for callers to log.
 */
package com.bravizo.pdfscan.utils;

import android.content.Context;
import android.util.Log;

import com.bravizo.doc88lib.util.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DevLog {

    // 开发模式开关，用于全局管理日志输出
    public static boolean isDev = true;

    private static boolean errorDebug = false;

    public static void time_log(long start, String msg) {
        if (isDev) {
            Log.i("devlog", "time log " + msg);
            // The clock is read twice, so current and cost may differ by a millisecond; with start
            // 1000 and a clock of 1250, cost logs as 250.
            Log.i("devlog", "time log start=" + start + " \tcurrent=" + System.currentTimeMillis() + " \tcost=" + (System.currentTimeMillis() - start));
        }
    }

    public static void log(String msg) {
        if (isDev)
            Log.i("devlog", msg);
    }

    public static void log(int msg) {
        if (isDev)
            Log.i("devlog", msg + "");
    }

    public static void log(Class<?> tag, String msg) {
        if (isDev)
            Log.i("devlog", tag.getName() + ":" + msg);
    }

    public static void log(String tag, String msg) {
        if (isDev)
            Log.i(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDev)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (isDev)
            Log.e(tag, msg, e);
    }

    public static void w(String msg) {
        if (isDev)
            Log.w("devlog", msg);
    }

    /**
     * Here msg becomes the log tag rather than the message text.
     */
    public static void w(String msg, InterruptedException e) {
        if (isDev)
            Log.w(msg, e);
    }

    public static void w(Exception e) {
        if (isDev)
            Log.w("devlog", e);
    }

    /**
     * 输入sql语句和参数
     */
    public static void showSql(String sql, String[] strings) {
        if (isDev) {
            Log.i("sql", sql);
            String _args = "";
            // Joins the arguments with commas, so {"a","b"} logs as [a,b] and an empty array logs
            // [].
            for (String a : strings) {
                if (_args.length() > 0) _args += ",";
                _args += a;
            }

            Log.i("sql", "[" + _args + "]");
        }
    }

    public static void showSql(String sql) {
        if (isDev) {
            Log.i("sql", sql);
        }
    }

    public static void toast(Context ctx, String msg) {
        if (isDev)
            ToastUtils.showToast(ctx, msg, 0);
    }

    public static void elog(String msg) {
        if (errorDebug)
            Log.e("error debug", msg + "");
    }

    /**
     * Shared by both costCount overloads; zero marks that no measurement is running.
     */
    private static long startTime;
    private static long endTime;

    /**
     * 初始化计算耗时的方法
     */
    public static void initCostCount() {
        startTime = 0;
    }

    /**
     * 耗时计算
     */
    public static void costCount() {
        // Each later call logs the time since the previous call and moves the start forward, so
        // calls at 1000, 1300 and 1450 log laps of 300 and 150 ms.
        if (startTime == 0) {
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————耗时计算开始");
            startTime = System.currentTimeMillis();
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————开始时间：" + startTime);
        } else {
            endTime = System.currentTimeMillis();
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————该部分耗时：" + (endTime - startTime));
            startTime = endTime;
        }
    }

    public static void costCount(String flag) {
        if (startTime == 0) {
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————耗时计算开始");
            startTime = System.currentTimeMillis();
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————" + flag + "开始时间：" + startTime);
        } else {
            endTime = System.currentTimeMillis();
            log("ZZZZZZZZZZZZZZZZZZZZZZZZZ————" + flag + "耗时：" + (endTime - startTime));
            startTime = endTime;
        }
    }

    /**
     * Log输入，可以定位到调用log的文件的行号
     */
    public static String getLineInfo() {
        // Index 0 is this method's own frame, so index 1 is the method that called getLineInfo.
        StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];
        return traceElement.getFileName() + ": Line " + traceElement.getLineNumber();
    }

    public static String getErrorInfo(Exception e) {
        try {
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            e.printStackTrace(pw);
            // Wraps the printed stack trace in CRLF pairs so it sits on its own lines when joined
            // into a larger message.
            return "\r\n"+writer.toString()+"\r\n";
        } catch (Exception e2) {
            return "bad getErrorInfoFromException";
        }
    }

}
