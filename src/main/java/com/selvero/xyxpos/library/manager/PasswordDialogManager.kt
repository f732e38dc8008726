package com.selvero.xyxpos.library.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.dialog.CorePasswordInputDialog
import com.selvero.xyxpos.core.ui.dialog.CorePasswordInputDialogLayer

object PasswordDialogManager {

    /**
     * Both entry points share this default, so leaving out passwordLength gives six in either.
     */
    private const val DEFAULT_PASSWORD_LENGTH = 6

    /**
     * Every argument is passed through unchanged, subtitle as the prompt and passwordLength as the
     * length; showBackground, showDelete and showClear have no counterpart in the core dialog,
     * which always shows its background and keys. The entered text arrives as password, so the
     * caller holds that state and must update it from the digit, delete and clear callbacks.
     */
    @Composable
    fun PasswordDialog(
        title: String,
        password: String,
        onDigitClick: (String) -> Unit,
        onDeleteClick: () -> Unit,
        onClearClick: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        subtitle: String? = null,
        passwordLength: Int = DEFAULT_PASSWORD_LENGTH,
        showBackground: Boolean = true,
        showDelete: Boolean = true,
        showClear: Boolean = true,
        errorMessage: String? = null
    ) {
        CorePasswordInputDialog(
            title = title,
            password = password,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
            modifier = modifier,
            prompt = subtitle,
            length = passwordLength,
            errorMessage = errorMessage
        )
    }

    /**
     * Forwards to the layer variant the same way, but takes no errorMessage, so a caller that
     * needs to show an error must use PasswordDialog instead.
     */
    @Composable
    fun PasswordDialogLayer(
        title: String,
        password: String,
        onDigitClick: (String) -> Unit,
        onDeleteClick: () -> Unit,
        onClearClick: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        subtitle: String? = null,
        passwordLength: Int = DEFAULT_PASSWORD_LENGTH,
        showBackground: Boolean = true,
        showDelete: Boolean = true,
        showClear: Boolean = true
    ) {
        CorePasswordInputDialogLayer(
            title = title,
            password = password,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
            modifier = modifier,
            prompt = subtitle,
            length = passwordLength
        )
    }
}
