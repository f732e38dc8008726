package com.selvero.xyxpos.core.ui.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * 通用按钮文案：居中显示、按 ACTION 角色自适应字号的文本。
 * Generic button copy: centered text that auto-sizes with the ACTION role.
 */
@Composable
fun CoreActionButtonText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    maxLines: Int = 1,
    minLines: Int = if (maxLines == 1) 3 else maxLines,
    fillWidth: Boolean = true,
    style: TextStyle = TextStyle.Default,
) {
    // 未指定字号时按 ACTION 角色的设计上限换算，且不低于 8sp。
    // Without an explicit font size, derive it from the ACTION role maximum, at least 8sp.
    val actionFontSize = if (fontSize != TextUnit.Unspecified) {
        // An explicit size passes through unchanged, so it is not floored at 8sp.
        fontSize
    } else {
        // Reads the same ACTION role passed below, so the default size and the role stay in step.
        CoreAutoSizeTextRole.ACTION.maximumDesignSp.sspAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP)
    }
    // fillMaxWidth is chained after the caller's modifier, so centered text spans the full width
    // unless fillWidth is false.
    CoreAutoSizeText(
        text = text,
        modifier = modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier),
        color = color,
        fontSize = actionFontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        textAlign = TextAlign.Center,
        maxLines = maxLines,
        minLines = minLines,
        role = CoreAutoSizeTextRole.ACTION,
        style = style,
    )
}
