/*
 * Sizes the dialog so it is no wider than maximumWidthDp and leaves a 40dp margin inside the host
 * window's width. show() works out that width just before display, and availableWidth() measures
 * the host by walking the context chain to its Activity.
 */
package com.selvero.xyxpos.core.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.view.Window;

import com.selvero.xyxpos.corebase.R;

/**
 * Shared dialog window whose width is capped instead of stretching to the edge.
 */
public final class CoreDialogViewWindow extends Dialog {

    /**
     * Kept apart from getContext() so availableWidth() can start from the caller's context rather
     * than the dialog's themed one.
     */
    private final Context host;
    private final int maximumWidthDp;

    public CoreDialogViewWindow(Context context, int maximumWidthDp) {
        super(context, R.style.CoreDialogViewWindow);
        this.host = context;
        this.maximumWidthDp = maximumWidthDp;
    }

    @Override
    public void show() {
        Window window = getWindow();
        float density = getContext().getResources().getDisplayMetrics().density;
        int widthLimit = Math.round(maximumWidthDp * density);
        // For example, with 400dp and density 2 the limit is 800px; a 720px host gives 720 - 80 =
        // 640, so the width is 640.
        int contentWidth = Math.min(widthLimit, availableWidth() - Math.round(40f * density));
        if (window != null) {
            // A host no wider than the 40dp margin gives zero or less, and then the theme's width
            // is kept.
            if (contentWidth > 0) {
                window.setLayout(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            window.getDecorView().setPadding(0, 0, 0, 0);
        }
        // The layout is set before super.show() so the first frame already uses it.
        super.show();
    }

    private int availableWidth() {
        Context cursor = host;
        // Falls back to the screen width when no Activity is found or its decor has not been laid
        // out yet (width 0).
        while (cursor instanceof ContextWrapper) {
            if (cursor instanceof Activity) {
                int decorWidth = ((Activity) cursor).getWindow().getDecorView().getWidth();
                return decorWidth > 0 ? decorWidth : host.getResources().getDisplayMetrics().widthPixels;
            }
            Context base = ((ContextWrapper) cursor).getBaseContext();
            // Stops on a wrapper whose base is itself, which would otherwise loop forever.
            if (base == cursor) {
                break;
            }
            cursor = base;
        }
        return host.getResources().getDisplayMetrics().widthPixels;
    }
}
