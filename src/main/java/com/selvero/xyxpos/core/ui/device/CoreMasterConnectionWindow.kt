/*
 * Shows caller-supplied Compose content in a full-screen, non-cancelable dialog on the given
 * Activity while the calling composable stays in composition. A DisposableEffect builds the dialog
 * and a ComposeView joined to the caller's composition, then shows the window, stretches it and
 * hides the system bars. The content receives window metrics taken from its current constraints.
 * Leaving composition, or a new key, disposes the composition and dismisses the dialog.
 */
package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics

/**
 * 管理 Activity 内连接窗生命周期。
 *
 * 窗口运行在当前 Activity 中，以不可取消的全屏对话框显示，
 * 内容由独立 ComposeView 承载，并挂接到调用方的 Compose 上下文。
 */
@Composable
fun CoreMasterConnectionWindow(
    activity: Activity,
    content: @Composable () -> Unit
) {
    // Passing this context to the ComposeView lets the dialog content see the caller's
    // CompositionLocals.
    val parentComposition = rememberCompositionContext()
    // The dialog's composition reads the latest lambda through this state, so a new content lambda
    // recomposes inside the existing dialog instead of rebuilding it.
    val currentContent by rememberUpdatedState(content)

    // Only a change of activity or parent context tears down the old dialog and creates a new one.
    DisposableEffect(activity, parentComposition) {
        val dialog = ComponentDialog(
            activity,
            android.R.style.Theme_DeviceDefault_NoActionBar
        ).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        val composeView = ComposeView(activity).apply {
            setParentCompositionContext(parentComposition)
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // When maxWidth and maxHeight change, for example on rotation from 800x1280 dp to
                // 1280x800 dp, the remember keys differ and new metrics are created.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // 按当前可用宽高提供窗口度量，尺寸变化时重新生成。
                    val metrics = remember(maxWidth, maxHeight) {
                        ComposeWindowMetrics(maxWidth, maxHeight)
                    }

                    CompositionLocalProvider(
                        LocalComposeWindowMetrics provides metrics
                    ) {
                        currentContent()
                    }
                }
            }
        }

        dialog.setContentView(composeView)
        dialog.window?.let { window ->
            // 设置窗口背景色
            window.setBackgroundDrawable(ColorDrawable(Color.rgb(25, 25, 28)))

            // true：内容避开系统栏区域
            WindowCompat.setDecorFitsSystemWindows(window, true)
        }
        dialog.show()
        dialog.window?.let { window ->
            // 在 show 之后把窗口设置为全屏大小
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            val controller = WindowCompat.getInsetsController(
                window,
                window.decorView
            )

            // 用户从屏幕边缘划出系统栏时显示临时覆盖，过一会自动隐藏
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            // 加入隐藏行为：隐藏状态栏 + 导航栏
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }

        // Disposal is done explicitly here rather than being left only to the view composition
        // strategy.
        object : DisposableEffectResult {
            override fun dispose() {
                // 先释放 ComposeView 的组合，再关闭对话框。
                composeView.disposeComposition()
                dialog.dismiss()
            }
        }
    }
}
