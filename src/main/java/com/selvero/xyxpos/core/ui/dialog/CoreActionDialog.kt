/*
 * Shows a full-window dialog with no title, whose body Compose draws from a state snapshot held in
 * Compose state. Because of that, setActions and setProgress redraw it without rebuilding the
 * view. The constructor sets the content, cancel rules and a transparent background once. show
 * then copies the host activity's system UI flags and layout direction onto the window. A tapped
 * action runs its handler first and closes the dialog only if it asks to.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.activity.ComponentDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

class CoreActionDialog(
    private val activity: Activity,
    title: String,
    message: String,
    private val cancelAllowed: Boolean,
) : ComponentDialog(activity) {
    /**
     * Held in Compose state, so each new copy assigned here recomposes the content.
     */
    private var uiState by mutableStateOf(
        CoreActionDialogUiState(
            title = title,
            message = message,
        ),
    )

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // One flag governs back-press cancel, outside-tap cancel and the content's cancel option.
        setCancelable(cancelAllowed)
        setCanceledOnTouchOutside(cancelAllowed)

        val composeView = ComposeView(context).apply {
            setContent {
                OrderSystemTheme {
                    CoreActionDialogContent(
                        state = uiState,
                        cancelable = cancelAllowed,
                        onCancel = { cancel() },
                        onAction = { action ->
                            action.onClick.run()
                            if (action.dismissOnClick) {
                                dismiss()
                            }
                        },
                    )
                }
            }
        }

        setContentView(composeView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setActions(actions: List<CoreDialogAction>) {
        uiState = uiState.copy(actions = actions.toList())
    }

    fun setProgress(current: Long, total: Long) {
        // A total of zero or less is ignored and keeps the prior value; 3 of 4 gives 0.75, 5 of 4
        // clamps to 1.
        if (total > 0) {
            uiState = uiState.copy(
                progress = (current.toDouble() / total).toFloat().coerceIn(0f, 1f),
            )
        }
    }

    override fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        super.show()
        // Applied after super.show so the window fills the screen with no dim behind it.
        window?.apply {
            decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
            decorView.layoutDirection = activity.window.decorView.layoutDirection
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
            setDimAmount(0f)
        }
    }
}
