/*
 * Both log methods pass a level label to report(), which logs the throwable to logcat and hands
 * Utils.writeLog one entry with the message, the throwable's text and its stack trace.
 */
package com.elrivik.boilerplate.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs caught exceptions and errors to logcat and to the app's log file.
 */
public class ExceptionReporter {

    public static void logException(Context context, Exception exception, String message) {
        report("EXCEPTION", exception, message);
    }

    public static void logError(Context context, Error error, String message) {
        report("ERROR", error, message);
    }

    public static String getErrorMessage(Throwable throwable) {
        if (throwable == null)
            return "Unknown error";
        // A null message falls back to toString(), so a bare exception is still logged by its
        // class name.
        String message = throwable.getMessage();
        return message != null ? message : throwable.toString();
    }

    private static void report(String level, Throwable throwable, String message) {
        StringWriter stackTrace = new StringWriter();
        // With a null throwable the trace stays empty.
        if (throwable != null)
            throwable.printStackTrace(new PrintWriter(stackTrace));
        Log.e("ExceptionReporter", message, throwable);
        Utils.writeLog(level, message + " : " + getErrorMessage(throwable) + "\n" + stackTrace);
    }
}
