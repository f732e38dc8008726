// Stand-in for com.hjq.toast.Toaster (getActivity Toaster, not served by any registry here): shows short texts through android.widget.Toast on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows non-empty texts as android.widget.Toast on the main thread, cancelling the previous one,
 * unless the interceptor drops them; init must precede show, which otherwise throws.
 */
public final class Toaster {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Application application;
    private static IToastInterceptor interceptor;
    private static Toast current;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static boolean isInit() {
        return application != null;
    }

    public static void setInterceptor(IToastInterceptor toastInterceptor) {
        interceptor = toastInterceptor;
    }

    public static void show(int id) {
        checkInit();
        show(application.getText(id));
    }

    public static void show(Object object) {
        show(object == null ? "null" : object.toString());
    }

    /** Empty texts are ignored; a new toast replaces the one still showing. */
    public static void show(CharSequence text) {
        checkInit();
        if (text == null || text.length() == 0) return;
        if (interceptor != null && interceptor.intercept(text)) return;
        Runnable showing = () -> {
            if (current != null) current.cancel();
            current = Toast.makeText(application, text, text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            current.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showing.run();
        } else {
            MAIN.post(showing);
        }
    }

    private static void checkInit() {
        if (application == null) {
            throw new IllegalStateException("Toaster has not been initialized");
        }
    }
}
