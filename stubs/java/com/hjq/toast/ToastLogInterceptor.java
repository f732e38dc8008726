// Stand-in for com.hjq.toast.ToastLogInterceptor (getActivity Toaster, not served by any registry here): logs each toast's text with the calling code's position.
package com.hjq.toast;

import android.util.Log;

public class ToastLogInterceptor implements IToastInterceptor {
    @Override
    public boolean intercept(CharSequence text) {
        Log.i("Toaster", callerPosition() + " " + text);
        return false;
    }

    /** The first stack frame outside this library, as "(File.java:line)". */
    private static String callerPosition() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().startsWith("com.hjq.toast.") && element.getLineNumber() > 0) {
                return "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "";
    }
}
