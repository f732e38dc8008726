/*
 * A controlled search field: the caller owns the keyword and receives every edit through
 * onKeywordChange, and this composable only draws that state. A search icon, a single-line text
 * field that takes the remaining width, and a clear button sit in one rounded, bordered row. The
 * hint, the clear button and the keyboard search action all read the same keyword. They change
 * only after the caller stores the new value and passes it back.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerSearchBox(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both are read during composition so that the onSearch callback can drop focus and hide the
    // soft keyboard. The keyboard controller may be null, hence the safe call below.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(sdpAtLeast(68, 48f))
            .background(color = appManagerBackground, shape = RoundedCornerShape(sdp(12)))
            .border(width = sdp(1), color = appManagerDivider, shape = RoundedCornerShape(sdp(12)))
            .padding(start = sdp(18), end = sdp(8)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(sdp(32)),
            tint = appManagerPrimaryText,
        )
        Spacer(modifier = Modifier.width(sdp(14)))
        // Weight 1f lets the field fill whatever width the icon, spacer and clear button leave.
        // The keyboard's search key only clears focus and hides the keyboard. Filtering stays with
        // the caller, which already gets each keystroke through onValueChange.
        CoreManagedBasicTextField(
            value = keyword,
            onValueChange = onKeywordChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(
                color = appManagerPrimaryText,
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                },
            ),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // This uses isBlank, so a keyword of three spaces still shows the hint behind
                    // the typed spaces. The clear button below checks isNotEmpty, so it also
                    // appears for that keyword.
                    if (keyword.isBlank()) {
                        Text(
                            text = stringResource(id = R.string.manager_search),
                            color = appManagerSecondaryText,
                            fontSize = ssp(24),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The field is drawn after the hint, so the typed text and cursor sit on top
                    // of it in the same start-aligned box.
                    innerTextField()
                }
            },
        )
        // The clear button appears only while the keyword has at least one character, whitespace
        // included.
        if (keyword.isNotEmpty()) {
            // Clicking sends an empty string to onKeywordChange. Once the caller stores it, the
            // next composition removes this button and shows the hint again.
            Box(
                modifier = Modifier
                    .size(sdpAtLeast(44, 44f))
                    .clickable { onKeywordChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = stringResource(id = com.selvero.xyxpos.corebase.R.string.core_base_clear),
                    modifier = Modifier.size(sdp(28)),
                    tint = appManagerSecondaryText,
                )
            }
        }
    }
}
