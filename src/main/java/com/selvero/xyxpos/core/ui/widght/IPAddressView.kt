/*
 * Renders a four-box IPv4 address editor that keeps one text field per segment and reports the
 * joined address through onValueChange after every edit. The incoming value is split, cleaned and
 * copied into the segment state; each edit is cleaned again, joined and sent back, so the parent's
 * value and the boxes stay in step. Focus moves are never requested directly from callbacks.
 * Instead they are written to pendingFocusIndex, and an effect keyed on that state performs them.
 * A segment cannot be edited while any earlier segment is blank, and taps or focus on it are
 * redirected to the first empty segment.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

private const val IPV4_SEGMENT_COUNT = 4
private const val IPV4_SEGMENT_MAX_LENGTH = 3

@Composable
fun IPAddressView(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Enter printer IP",
    enabled: Boolean = true,
) {
    // One requester per segment, remembered so the same instances survive recomposition and can be
    // targeted by index from the focus effect.
    val segmentFocusRequesters = remember { List(IPV4_SEGMENT_COUNT) { FocusRequester() } }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Holds text plus cursor for each of the four boxes; always has exactly IPV4_SEGMENT_COUNT
    // entries, which the index-based reads and writes rely on.
    val segmentValues = remember { mutableStateListOf<TextFieldValue>().apply { repeat(IPV4_SEGMENT_COUNT) { add(TextFieldValue("")) } } }
    // Index of the box currently showing the highlighted background; -1 means no box has focus.
    var focusedSegmentIndex by remember { mutableIntStateOf(-1) }
    // A focus move waiting to be performed; null means nothing is pending.
    var pendingFocusIndex by remember { mutableStateOf<Int?>(null) }

    // Sync the segment fields with the externally supplied address
    CoreLaunchedEffect(value) {
        // Always yields four entries, so the loop below covers every box. Only boxes whose text
        // differs are replaced, which leaves the cursor alone in the box being typed into when the
        // parent echoes back the same text.
        val incomingSegments = value.parseIpv4Segments()
        incomingSegments.forEachIndexed { index, segment ->
            if (segmentValues[index].text != segment) {
                segmentValues[index] = TextFieldValue(segment, TextRange(segment.length))
            }
        }
    }

    CoreLaunchedEffect(pendingFocusIndex) {
        // Resetting to null after the request changes the effect key again, so a later request for
        // the same index still relaunches the effect.
        pendingFocusIndex?.let { index ->
            segmentFocusRequesters.getOrNull(index)?.requestFocus()
            pendingFocusIndex = null
        }
    }

    Row(
        modifier = modifier
            .height(88f.sdp())
            .background(
                color = if (enabled) Color.White else Color(0xFFF3F4F6),
                shape = RoundedCornerShape(14.sdp())
            )
            .border(
                width = 1.sdp(),
                color = Color(0xFFD1D5DB),
                shape = RoundedCornerShape(14.sdp())
            )
            .padding(horizontal = 10.sdp(), vertical = 6.sdp()),
        horizontalArrangement = Arrangement.spacedBy(6.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(IPV4_SEGMENT_COUNT) { index ->
            val segmentValue = segmentValues[index]
            val segmentText = segmentValue.text
            // True when any box to the left is blank. This disables the field and redirects taps
            // and focus, so segments fill strictly left to right.
            val previousSegmentEmpty = segmentValues
                .map(TextFieldValue::text)
                .take(index)
                .any(String::isBlank)

            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(72.sdp())
                    .background(
                        color = if (focusedSegmentIndex == index) Color(0xFFFFF3EB) else Color.White,
                        shape = RoundedCornerShape(10.sdp())
                    )
                    .clickable(enabled = enabled) {
                        if (previousSegmentEmpty) {
                            // Redirects to the leftmost blank box. If no box is blank the index is
                            // -1, getOrNull returns null and no focus is requested.
                            pendingFocusIndex = segmentValues.map(TextFieldValue::text).firstEmptySegmentIndex()
                        } else {
                            pendingFocusIndex = index
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // In onValueChange, textChanged is taken before the state is overwritten, so
                // cursor-only changes never move focus. Focus advances once a box reaches three
                // characters or its input was cut for exceeding 255. For example, typing "300"
                // keeps "30" and moves on. In the last box, the same conditions hide the keyboard
                // and clear focus instead.
                CoreManagedBasicTextField(
                    value = segmentValue,
                    onValueChange = { newValue ->
                        val textChanged = newValue.text != segmentValues[index].text
                        val sanitized = newValue.text.sanitizeSegmentInput()
                        segmentValues[index] = TextFieldValue(
                            text = sanitized.text,
                            selection = TextRange(sanitized.text.length)
                        )
                        onValueChange(segmentValues.map(TextFieldValue::text).joinIpv4Segments())

                        if (textChanged) when {
                            sanitized.text.length >= IPV4_SEGMENT_MAX_LENGTH && index < IPV4_SEGMENT_COUNT - 1 -> {
                                pendingFocusIndex = index + 1
                            }

                            sanitized.exceededMaxValue && index < IPV4_SEGMENT_COUNT - 1 -> {
                                pendingFocusIndex = index + 1
                            }

                            sanitized.text.length >= IPV4_SEGMENT_MAX_LENGTH && index == IPV4_SEGMENT_COUNT - 1 -> {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = true)
                            }

                            sanitized.exceededMaxValue && index == IPV4_SEGMENT_COUNT - 1 -> {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = true)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(segmentFocusRequesters[index])
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                // Focus that lands on a box whose predecessors are blank is
                                // bounced to the first blank box. Otherwise the box is marked
                                // focused and its cursor is moved to the end of its text.
                                if (previousSegmentEmpty) {
                                    pendingFocusIndex = segmentValues.map(TextFieldValue::text).firstEmptySegmentIndex()
                                } else {
                                    focusedSegmentIndex = index
                                    val currentValue = segmentValues[index]
                                    segmentValues[index] = currentValue.copy(
                                        selection = TextRange(currentValue.text.length)
                                    )
                                }
                            } else if (focusedSegmentIndex == index) {
                                // Cleared only when this box was the highlighted one, so a late
                                // blur does not wipe the highlight another box has just set.
                                focusedSegmentIndex = -1
                            }
                        },
                    enabled = enabled && !previousSegmentEmpty,
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color(0xFF111827),
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = if (index == IPV4_SEGMENT_COUNT - 1) ImeAction.Done else ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus(force = true)
                        },
                        onNext = {
                            if (segmentText.isNotBlank() && index < IPV4_SEGMENT_COUNT - 1) {
                                // segmentText is the value captured at the last composition, so
                                // Next only advances from a box that already held text.
                                pendingFocusIndex = index + 1
                            }
                        }
                    ),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Transparent, tiny first character of the placeholder while the address is empty
                            if (segmentText.isBlank() && index == 0 && value.isBlank()) {
                                Text(
                                    text = placeholder.take(1),
                                    color = Color.Transparent,
                                    fontSize = 1.ssp()
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }

            // A separator dot is drawn between boxes only, giving three dots for four segments.
            if (index != IPV4_SEGMENT_COUNT - 1) {
                Text(
                    text = ".",
                    color = Color(0xFF6B7280),
                    fontSize = 22.ssp(),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Splits on dots, keeps at most four parts, cleans each and pads with blanks to four. For example,
 * "192.168" becomes ["192","168","",""], and "" becomes four blanks.
 */
private fun String.parseIpv4Segments(): List<String> {
    val parsed = split('.').take(IPV4_SEGMENT_COUNT).map { it.sanitizeSegmentInput().text }.toMutableList()
    while (parsed.size < IPV4_SEGMENT_COUNT) {
        parsed += ""
    }
    return parsed
}

private fun List<String>.joinIpv4Segments(): String {
    // Trailing blank segments are dropped and inner blanks are kept. ["192","168","",""] gives
    // "192.168", ["1","","3",""] gives "1..3", and all blanks give "".
    val lastIndex = indexOfLast(String::isNotBlank)
    if (lastIndex < 0) return ""
    return take(lastIndex + 1).joinToString(".")
}

/**
 * Cleaned segment text, plus whether digits were dropped because keeping them would push the
 * number past 255.
 */
private data class SegmentInputResult(
    val text: String,
    val exceededMaxValue: Boolean = false
)

private fun String.sanitizeSegmentInput(): SegmentInputResult {
    /**
     * Non-digits are removed, and only the first three digits are kept before range checking.
     */
    val digitsOnly = filter(Char::isDigit).take(IPV4_SEGMENT_MAX_LENGTH)
    if (digitsOnly.isBlank()) return SegmentInputResult(text = "")

    /**
     * Builds the result digit by digit, skipping any digit that would make the number exceed 255.
     * For example, "256" runs 2, 25, then 256 is skipped, giving "25". Leading zeros stay, so "09"
     * remains "09".
     */
    val accepted = buildString {
        for (char in digitsOnly) {
            val candidate = (this.toString() + char).toIntOrNull() ?: continue
            if (candidate <= 255) append(char)
        }
    }
    /**
     * Compares numeric values, not strings. "999" becomes "99", so 99 differs from 999 and the
     * flag is true. "09" compares 9 with 9, so the flag is false.
     */
    val exceededMaxValue = digitsOnly.toIntOrNull() != null && accepted.toIntOrNull() != digitsOnly.toIntOrNull()
    return SegmentInputResult(text = accepted, exceededMaxValue = exceededMaxValue)
}

/**
 * Returns -1 when every segment has text.
 */
private fun List<String>.firstEmptySegmentIndex(): Int = indexOfFirst(String::isBlank)

@Preview(showBackground = true)
@Composable
private fun IPAddressViewPreview() {
    // Previews a fully filled address, so all four boxes are shown populated and enabled.
    OrderSystemTheme {
        IPAddressView(
            value = "192.168.19.30",
            onValueChange = {}
        )
    }
}
