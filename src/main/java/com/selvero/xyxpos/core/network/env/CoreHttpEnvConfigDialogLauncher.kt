/*
 * Opens a full-screen Compose dialog for editing an HTTP environment configuration, and only in
 * debuggable builds. show creates a ComponentDialog, hosts CoreHttpEnvConfigDialog in a
 * ComposeView wrapped in the app theme, and passes each submitted config to the caller's save
 * callback. If the activity is a LifecycleOwner, an observer dismisses the dialog when the
 * activity is destroyed. The dialog's dismiss listener then unregisters that observer.
 */
package com.selvero.xyxpos.core.network.env

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlin.jvm.JvmStatic

object CoreHttpEnvConfigDialogLauncher {

    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        // Reads the debuggable flag from the running app's ApplicationInfo, so a build with that
        // flag cleared returns false here.
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    @JvmStatic
    fun show(
        activity: Activity,
        moduleTitle: String,
        initialConfig: CoreHttpEnvConfig,
        saveCallback: CoreHttpEnvConfigSaveCallback,
    ) {
        if (!isAvailable(activity)) return

        val dialog = ComponentDialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
        }
        val composeView = ComposeView(activity).apply {
            setContent {
                OrderSystemTheme {
                    CoreHttpEnvConfigDialog(
                        moduleTitle = moduleTitle,
                        initialConfig = initialConfig,
                        onDismiss = { dialog.dismiss() },
                        onSubmit = { config -> saveCallback.onSave(config) },
                    )
                }
            }
        }
        dialog.setContentView(composeView)
        // Clears the default dialog background so only the Compose content is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lifecycleOwner = activity as? LifecycleOwner
        val lifecycle = lifecycleOwner?.lifecycle
        val destroyObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                dialog.dismiss()
            }
        }
        dialog.setOnDismissListener {
            lifecycle?.removeObserver(destroyObserver)
        }
        dialog.window?.let { window ->
            window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialog.show()
        // Every dismissal path, including the ON_DESTROY one, runs the listener above, which
        // removes this observer again.
        lifecycle?.addObserver(destroyObserver)
        // Stretches the dialog window to fill the screen in both directions.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
    }
}
