/*
 * Wraps Compose text fields so that, while one is focused and editable on a resumed screen,
 * CoreScannerInputManager is told text input is active for that field. Each public field builds a
 * focus modifier from managedScannerInputFocus, which also trims the whole value when an editable
 * field loses focus. Every edit runs through normalizeManagedTextInput before it is reported. The
 * String overloads keep a private TextFieldValue from rememberManagedTextFieldValue, so the cursor
 * position survives recomposition, while the TextFieldValue overload leaves that state to the
 * caller.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Marks this field as the active text input for the scanner manager while it is focused,
 * editable and the lifecycle is resumed; calls [onFocusLost] when an editable field loses focus.
 */
@Composable
private fun Modifier.managedScannerInputFocus(
    enabled: Boolean,
    readOnly: Boolean,
    onFocusLost: () -> Unit,
): Modifier {
    // Every setTextInputActive call from this field passes this same remembered object, including
    // the final false on dispose.
    val owner = remember { Any() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Focus is kept in state so the lifecycle observer, which runs outside onFocusChanged, can
    // recompute the active flag.
    val focused = remember { mutableStateOf(false) }
    // Callers pass a new lambda on each recomposition that captures the current value, and the
    // focus callback below runs later, so it must read the newest one.
    val onFocusLostState = rememberUpdatedState(onFocusLost)

    // Restarts when enabled or readOnly change, so disabling a focused field drops the active flag
    // without waiting for a focus event.
    DisposableEffect(owner, lifecycle, enabled, readOnly) {
        fun update() {
            CoreScannerInputManager.setTextInputActive(
                owner = owner,
                active = focused.value &&
                    enabled &&
                    !readOnly &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        }

        // Any lifecycle event recomputes the flag, so pausing the screen turns it off and resuming
        // turns it back on if the field is still focused.
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        update()
        // Leaving composition or a key change always clears the flag for this owner, so a removed
        // field does not stay marked active.
        onDispose {
            lifecycle.removeObserver(observer)
            CoreScannerInputManager.setTextInputActive(owner, false)
        }
    }

    // hadFocus is read before the update so that only a true-to-false transition triggers
    // onFocusLost; an initial unfocused callback invokes nothing.
    return onFocusChanged { state ->
        val hadFocus = focused.value
        focused.value = state.isFocused
        CoreScannerInputManager.setTextInputActive(
            owner = owner,
            active = state.isFocused && enabled && !readOnly && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
        if (hadFocus && !state.isFocused && enabled && !readOnly) {
            onFocusLostState.value.invoke()
        }
    }
}

/**
 * The String passed in is the source of truth. The remembered TextFieldValue keeps the user's
 * selection between edits. When the outer text differs from it, for example because the parent
 * rewrote or reset the field, a new value with the cursor at the end is shown instead. The stored
 * state is not replaced in that case, so it catches up only on the next edit.
 */
@Composable
private fun rememberManagedTextFieldValue(text: String): Pair<TextFieldValue, (TextFieldValue) -> Unit> {
    val editor = remember { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
    // Example: the editor holds "abc" with the cursor at 1. If the parent passes "abc", the cursor
    // stays at 1; if it passes "", "" is shown with the cursor at 0.
    val value = if (editor.value.text == text) {
        editor.value
    } else {
        TextFieldValue(text, selection = TextRange(text.length))
    }
    return value to { next -> editor.value = next }
}

@Composable
fun CoreManagedBasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Float? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    normalize: (String) -> String = { it },
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    val (textFieldValue, setTextFieldValue) = rememberManagedTextFieldValue(value)
    // minHeight is scaled through sdp and applied before the caller's modifier; null, zero or a
    // negative value leaves the caller's sizing alone.
    val sizedModifier = if (minHeight != null && minHeight > 0f) {
        Modifier.heightIn(min = minHeight.sdp()).then(modifier)
    } else {
        modifier
    }
    // The trim reports only when it changes something, so "ab " becomes "ab" but clean text causes
    // no extra callback.
    val focusModifier = sizedModifier.managedScannerInputFocus(
        enabled = enabled,
        readOnly = readOnly,
        onFocusLost = {
            val trimmed = value.trim()
            if (trimmed != value) onValueChange(trimmed)
        },
    )

    // Paste trimming runs first, then the caller's normalize. If the result differs from what was
    // typed, the selection is clamped to the new length so it cannot point past the end. The
    // normalized text is reported to the parent in every case.
    BasicTextField(
        value = textFieldValue,
        onValueChange = { next ->
            val normalized = normalize(normalizeManagedTextInput(textFieldValue.text, next.text))
            if (normalized != next.text) {
                setTextFieldValue(
                    TextFieldValue(
                        text = normalized,
                        selection = TextRange(
                            start = next.selection.start.coerceAtMost(normalized.length),
                            end = next.selection.end.coerceAtMost(normalized.length),
                        ),
                    ),
                )
            } else {
                setTextFieldValue(next)
            }
            onValueChange(normalized)
        },
        modifier = focusModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * The caller owns the TextFieldValue, so there is no local state and no minHeight; the field only
 * changes when the caller feeds back what onValueChange reports.
 */
@Composable
fun CoreManagedBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    normalize: (String) -> String = { it },
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // On focus loss, the trimmed text is reported with the cursor moved to its end.
    val focusModifier = modifier.managedScannerInputFocus(
        enabled = enabled,
        readOnly = readOnly,
        onFocusLost = {
            val trimmed = value.text.trim()
            if (trimmed != value.text) onValueChange(TextFieldValue(trimmed, selection = TextRange(trimmed.length)))
        },
    )

    BasicTextField(
        value = value,
        onValueChange = { next ->
            val normalized = normalize(normalizeManagedTextInput(value.text, next.text))
            if (normalized != next.text) {
                // copy keeps the other fields of next and replaces only the text and the clamped
                // selection.
                onValueChange(
                    next.copy(
                        text = normalized,
                        selection = TextRange(
                            start = next.selection.start.coerceAtMost(normalized.length),
                            end = next.selection.end.coerceAtMost(normalized.length),
                        ),
                    ),
                )
            } else {
                onValueChange(next)
            }
        },
        modifier = focusModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * Always applies minHeight (88 by default, scaled by sdp) and has no custom normalize step. When
 * colors is null, it falls back to black text with gray labels and placeholders.
 */
@Composable
fun CoreManagedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Float = 88f,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors? = null,
) {
    val (textFieldValue, setTextFieldValue) = rememberManagedTextFieldValue(value)
    val sizedModifier = Modifier.heightIn(min = minHeight.sdp()).then(modifier)
    val focusModifier = sizedModifier.managedScannerInputFocus(
        enabled = enabled,
        readOnly = readOnly,
        onFocusLost = {
            val trimmed = value.trim()
            if (trimmed != value) onValueChange(trimmed)
        },
    )

    OutlinedTextField(
        value = textFieldValue,
        onValueChange = { next ->
            val normalized = normalizeManagedTextInput(textFieldValue.text, next.text)
            if (normalized != next.text) {
                // Unlike the basic field, a normalized paste puts the cursor at the end of the
                // whole text rather than at a clamped position.
                setTextFieldValue(TextFieldValue(normalized, selection = TextRange(normalized.length)))
            } else {
                setTextFieldValue(next)
            }
            onValueChange(normalized)
        },
        modifier = focusModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = shape,
        colors = colors ?: OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
            disabledTextColor = Color.Black,
            errorTextColor = Color.Black,
            focusedLabelColor = Color(0xFF6B7280),
            unfocusedLabelColor = Color(0xFF6B7280),
            disabledLabelColor = Color(0xFF9CA3AF),
            focusedPlaceholderColor = Color(0xFF6B7280),
            unfocusedPlaceholderColor = Color(0xFF6B7280),
            disabledPlaceholderColor = Color(0xFF9CA3AF),
        )
    )
}

/**
 * Typing adds one character at a time and is kept as typed. A paste or a scanner burst inserts
 * several characters in one change; the whitespace and line breaks around that inserted part are
 * dropped, so pasting "abc " into an empty field gives "abc".
 */
internal fun normalizeManagedTextInput(previous: String, next: String): String {
    // Growth of at most one character covers typing, deletion and same-length replacement, all of
    // which are returned unchanged.
    if (next.length - previous.length <= 1) return next
    val prefix = next.commonPrefixWith(previous).length
    // The suffix is capped so that prefix and suffix never overlap within previous. For example,
    // previous "aa" and next "aaaa" give prefix 2 and a raw suffix of 2 capped to 0, so the
    // inserted part is "aa".
    val suffix = next.commonSuffixWith(previous).length.coerceAtMost(previous.length - prefix)
    val inserted = next.substring(prefix, next.length - suffix)
    // Example: previous "ab" and next "a 12 b" give prefix 1, suffix 1 and inserted " 12 ", so the
    // result is "a12b". Whitespace inside the inserted part is kept.
    return next.substring(0, prefix) + inserted.trim() + next.substring(next.length - suffix)
}
