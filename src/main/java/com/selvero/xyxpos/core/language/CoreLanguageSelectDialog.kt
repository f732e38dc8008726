/*
 * Shows a full-window Compose dialog for picking an app language from
 * AppLanguage.supportedLanguages. The pending choice is kept as a saved enum name, so it survives
 * activity recreation. It is shown in an orange header above the scrolling list. The choice takes
 * effect only when the confirm button is pressed. At that point LanguageManager.applyLanguage runs
 * if applyLanguage is true, and then onLanguageSelected is called. All sizes go through the
 * sdp/ssp helpers. In portrait the dialog replaces their width base with its own window width. The
 * two private helpers only render what the dialog passes them and keep no state of their own.
 */
package com.selvero.xyxpos.core.language

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

/**
 * Design sizes for landscape. Portrait uses a width of 760 and 88% of the window height instead.
 */
private const val LANGUAGE_DIALOG_WIDTH_DP = 1220f
private const val LANGUAGE_DIALOG_HEIGHT_DP = 1068f

/**
 * The language argument sets the first selected entry; without it, the entry LanguageManager
 * reports for the context is used. Passing applyLanguage = false hands the choice to the caller
 * without the manager applying it. The close button and the dismiss request both call onDismiss
 * and never report a selection.
 */
@Composable
fun CoreLanguageSelectDialog(
    onDismiss: () -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    language: AppLanguage? = null,
    applyLanguage: Boolean = true
) {
    val context = LocalContext.current
    val currentLanguage = language ?: LanguageManager.getCurrentLanguage(context)
    // The name is stored instead of the enum, so rememberSaveable can save it as a String. Keying
    // on currentLanguage.name resets the pending choice whenever the incoming language changes.
    var selectedLanguageName by rememberSaveable(currentLanguage.name) { mutableStateOf(currentLanguage.name) }
    // If no entry matches the saved name, this falls back to currentLanguage. It searches all
    // entries, so a language outside supportedLanguages can be selected while no list row is
    // highlighted.
    val selectedLanguage = AppLanguage.entries.firstOrNull { it.name == selectedLanguageName } ?: currentLanguage

    // Taps outside the dialog do not close it. Turning off the platform default width lets the
    // content measure against the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The window counts as portrait only when it is strictly taller than wide; for
            // example, 800x1280 dp is portrait and a square window is not.
            val isPortrait = maxHeight > maxWidth
            val baseAutoSize = LocalComposeAutoSize.current
            // In portrait the scale is based on the real window width against 824. For example, a
            // 412 dp wide window gives scaleFactor 0.5.
            val autoSize = if (isPortrait) {
                baseAutoSize.copy(
                    screenWidthDp = maxWidth.value,
                    scaleFactor = maxWidth.value / 824f
                )
            } else {
                baseAutoSize
            }
            // Every sdp/ssp call below reads this adjusted scaling. The inherited line height is
            // cleared, so any Text without its own lineHeight falls back to the font default.
            CompositionLocalProvider(
                LocalComposeAutoSize provides autoSize,
                LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified)
            ) {
                val scaler = ComposeWindowMetrics(maxWidth, maxHeight)
                // Preferred width, limited to the window width minus margins but never below 1 sdp
                val dialogWidth = sdp(if (isPortrait) 760f else LANGUAGE_DIALOG_WIDTH_DP)
                    .coerceAtMost((maxWidth - sdp(64)).coerceAtLeast(sdp(1)))
                // Portrait asks for 88% of the available height, e.g. about 1131 dp of a 1285 dp
                // window. Landscape asks for the fixed design height. Both pass a 64 sdp margin to
                // fitHeight.
                val dialogHeight = scaler.fitHeight(
                    preferred = if (isPortrait) maxHeight * 0.88f else sdp(LANGUAGE_DIALOG_HEIGHT_DP),
                    verticalMargin = sdp(64)
                )
                // The surface has a fixed size from the two values above. The list's weight
                // absorbs whatever height the header and footer leave.
                Surface(
                    modifier = Modifier.width(dialogWidth)
                        .height(dialogHeight)
                        .consumeDialogContentClicks(),
                    shape = RoundedCornerShape(sdp(16)),
                    color = Color.White,
                    shadowElevation = sdp(24)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        LanguageSelectorHeader(
                            language = selectedLanguage,
                            onDismiss = onDismiss
                        )
                        // weight(1f) gives the list all remaining height, so a long language list
                        // scrolls instead of pushing the confirm footer off the surface.
                        LazyColumn(
                            modifier = Modifier.weight(1f)
                                .fillMaxWidth()
                                .padding(
                                    horizontal = sdp(40),
                                    vertical = sdp(12)
                                ),
                            verticalArrangement = Arrangement.spacedBy(sdp(6))
                        ) {
                            // Rows are keyed by enum name to keep item identity stable. Tapping a
                            // row only changes the pending name, and nothing is applied until
                            // confirm.
                            items(
                                items = AppLanguage.supportedLanguages,
                                key = { language -> language.name }
                            ) { language ->
                                LanguageSelectionRow(
                                    language = language,
                                    selected = language == selectedLanguage,
                                    onClick = { selectedLanguageName = language.name }
                                )
                            }
                        }
                        // The footer bar has a light grey outline whose bottom corners match the
                        // 16 sdp rounding of the surface.
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .height(sdpAtLeast(96, 60f))
                                .border(
                                    width = sdp(1),
                                    color = Color(0xFFE5E7EB),
                                    shape = RoundedCornerShape(
                                        bottomStart = sdp(16),
                                        bottomEnd = sdp(16)
                                    )
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The button applies the language first and reports it afterwards. So
                            // when applyLanguage is true, the caller already sees the manager's
                            // new language. The dialog does not close itself; the caller must
                            // remove it.
                            Button(
                                onClick = {
                                    if (applyLanguage) {
                                        // This reads selectedLanguage at click time, so it uses
                                        // whichever row was tapped last, or the starting language
                                        // if none was tapped.
                                        LanguageManager.applyLanguage(context, selectedLanguage)
                                    }
                                    onLanguageSelected(selectedLanguage)
                                },
                                modifier = Modifier.width(sdp(360))
                                    .height(sdpAtLeast(72, 44f)),
                                shape = RoundedCornerShape(sdp(58)),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = BrandOrange,
                                    contentColor = Color.White
                                ),
                                contentPadding = CoreButtonDefaults.contentPadding()
                            ) {
                                Text(
                                    text = stringResource(R.string.core_language_dialog_confirm),
                                    color = Color.White,
                                    fontSize = ssp(24),
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = ssp(31)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Receives the pending selection rather than the applied one, so the "current" panel updates as
 * soon as a row is tapped, before confirm.
 */
@Composable
private fun LanguageSelectorHeader(
    language: AppLanguage,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = sdp(224))
            .background(BrandOrange)
            .padding(horizontal = sdp(40), vertical = sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_language_selector),
                contentDescription = null,
                modifier = Modifier.size(sdp(32))
            )
            Spacer(modifier = Modifier.width(sdp(12)))
            Text(
                text = stringResource(R.string.core_language_dialog_title),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = ssp(30),
                fontWeight = FontWeight.SemiBold
            )
            // The offset moves the close button 32 sdp right and 12 sdp up, into the header's 40
            // sdp horizontal and 20 sdp vertical padding, so it sits near the top-right corner.
            CoreDialogCloseButton(
                onClick = onDismiss,
                modifier = Modifier.offset(x = sdp(32), y = sdp(-12)),
                containerColor = Color.Transparent,
                contentColor = Color.White
            )
        }
        // A translucent white panel inside the orange header. The English-side label stacks on the
        // left and the native label sits on the right.
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(sdpAtLeast(84, 72f))
                .background(Color(0x1AFFFFFF), RoundedCornerShape(sdp(14)))
                .padding(
                    horizontal = sdp(24),
                    vertical = sdpAtLeast(6, 4f)
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(4)),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.core_language_dialog_current),
                    color = Color.White.copy(alpha = 0.90f),
                    fontSize = sspAtLeast(14, 8f)
                )
                Text(
                    text = stringResource(language.labelResId),
                    color = Color.White,
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium
                )
            }
            Text(
                text = stringResource(language.nativeLabelResId),
                color = Color.White,
                fontSize = ssp(24),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The whole surface is clickable. The selected row gets a light orange fill, a 2 sdp orange
 * border, an orange native label and a check icon. Other rows keep a border of the same width in
 * transparent.
 */
@Composable
private fun LanguageSelectionRow(
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(sdpAtLeast(64, 50f)),
        shape = RoundedCornerShape(sdp(10)),
        color = if (selected) Color(0xFFFFF7ED) else Color(0xFFF9FAFB),
        border = BorderStroke(
            width = sdp(2),
            color = if (selected) BrandOrange else Color.Transparent
        )
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = sdp(22)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label takes all the width left over. One line with no soft wrap keeps the text
            // inside the fixed row height even for long names.
            Text(
                text = stringResource(language.labelResId),
                modifier = Modifier.weight(1f),
                color = Color(0xFF101828),
                fontSize = sspAtLeast(16, 8f),
                fontWeight = FontWeight.Medium,
                lineHeight = ssp(22),
                maxLines = 1,
                softWrap = false
            )
            Text(
                text = stringResource(language.nativeLabelResId),
                color = if (selected) BrandOrange else Color(0xFF4A5565),
                fontSize = ssp(18),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = ssp(24),
                maxLines = 1,
                softWrap = false
            )
            // Only the selected row adds the spacer and icon, so its native label sits 40 sdp
            // further left than in the other rows.
            if (selected) {
                Spacer(modifier = Modifier.width(sdp(16)))
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(24)),
                    tint = BrandOrange
                )
            }
        }
    }
}

/**
 * Opens with Simplified Chinese preselected. applyLanguage keeps its default of true, but nothing
 * is applied unless confirm is pressed.
 */
@Preview(showBackground = true)
@Composable
private fun CoreLanguageSelectDialogPreview() {
    OrderSystemTheme {
        CoreLanguageSelectDialog(
            onDismiss = {},
            onLanguageSelected = {},
            language = AppLanguage.SIMPLIFIED_CHINESE
        )
    }
}
