// Stand-in for com.hjq.toast.config.IToastInterceptor (getActivity Toaster, not served by any registry here): may swallow a toast before it is shown.
package com.hjq.toast;

public interface IToastInterceptor {
    /** Returns true to stop the toast from being shown. */
    boolean intercept(CharSequence text);
}
