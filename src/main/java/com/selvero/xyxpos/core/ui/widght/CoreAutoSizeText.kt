/*
 * Renders short text through Material3 Text and shrinks its font size until the layout stops
 * overflowing, with layout callbacks driving the search. The String overload only wraps its input
 * and defers to the AnnotatedString overload. That overload resolves a base size and a minimum
 * size, then holds an AutoSizeSearchState whose candidate size is the one displayed. Each
 * onTextLayout callback advances that state, and every state change recomposes and lays out again,
 * so the search runs as a loop across layouts. When no smaller candidate is left and minLines
 * exceeds maxLines, the line limit is raised once and the search restarts from the base size.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.text.resolveCoreAutoSizeMinimumSp
import kotlin.math.max

/**
 * 短文本自动缩放：
 * - 在“最大字号 + 允许缩小”约束下显示文本；
 * - 通过布局回调逐步减小字号，避免文字被截断；
 * - 最多支持压缩到指定行数，由外部控制 `maxLines/minLines`。
 */
@Composable
fun CoreAutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    maxLines: Int = 1,
    minLines: Int = maxLines,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = TextStyle.Default,
    role: CoreAutoSizeTextRole = CoreAutoSizeTextRole.BODY
) {
    // Remembered so the AnnotatedString wrapper is rebuilt only when the string changes.
    val annotatedText = remember(text) { AnnotatedString(text) }
    CoreAutoSizeText(
        text = annotatedText,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        minFontSize = minFontSize,
        lineHeight = lineHeight,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        textAlign = textAlign,
        textDecoration = textDecoration,
        maxLines = maxLines,
        minLines = minLines,
        overflow = overflow,
        style = style,
        role = role
    )
}

/**
 * AnnotatedString 版自动缩放文本。
 * 说明：
 * - 适合带局部强调样式的短文本；
 * - 与 String 版共用同一套求解与多行回退逻辑。
 */
@Composable
fun CoreAutoSizeText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    maxLines: Int = 1,
    minLines: Int = maxLines,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = TextStyle.Default,
    role: CoreAutoSizeTextRole = CoreAutoSizeTextRole.BODY
) {
    // 字号优先级：显式字号 > style 字号 > 角色默认最大字号；最终不小于 8sp
    val resolvedFontSize = when {
        fontSize != TextUnit.Unspecified -> fontSize
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> role.maximumDesignSp.sspAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP)
    }
    // Sizes below the absolute minimum are raised, even an explicit fontSize; only the numeric
    // value is read, so it is treated as sp.
    val baseSp = resolvedFontSize.value.coerceAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP).sp
    val lineHeightSp = lineHeight.takeIf { it != TextUnit.Unspecified }?.value
    // Recomputed only when the text, base size, line height or preferred minimum changes; an
    // unspecified minFontSize is passed as null.
    val minimumSp = remember(text, baseSp, lineHeightSp, minFontSize) {
        resolveCoreAutoSizeMinimumSp(
            text = text.text,
            maximumSp = baseSp.value,
            preferredMinimumSp = minFontSize.takeIf { it != TextUnit.Unspecified }?.value
        ).sp
    }

    // minLines acts as the upper line limit for the fallback and is never lower than maxLines,
    // e.g. maxLines 1 with minLines 2 gives 2.
    val minimumLineLimit = minLines.coerceAtLeast(maxLines)
    // Starts false and resets to false whenever any key changes, so a new text or style first
    // tries again within maxLines.
    val allowMinLines = remember(
        text,
        baseSp,
        minimumSp,
        fontWeight,
        style,
        role,
        maxLines,
        minimumLineLimit
    ) {
        mutableStateOf(false)
    }
    val effectiveMaxLines = if (allowMinLines.value) minimumLineLimit else maxLines
    // Keyed on effectiveMaxLines, so switching to the fallback line limit discards the old search
    // and starts a fresh one from baseSp.
    val searchState = remember(text, style, baseSp, minimumSp, fontWeight, effectiveMaxLines) {
        mutableStateOf<AutoSizeSearchState?>(
            AutoSizeSearchState.create(
                fontSize = baseSp,
                minFontSize = minimumSp
            )
        )
    }
    val currentState = searchState.value
    // A null search state, such as one left by next returning null, shows the text at baseSp.
    val targetSp = currentState?.candidateSp?.sp ?: baseSp
    val targetText = remember(text, targetSp, baseSp) {
        // Spans with their own sp size would not follow the Text fontSize, so they are rescaled by
        // the same ratio as the whole text.
        val hasSpanTextSize = text.spanStyles.any { it.item.fontSize.isSp }
        if (!hasSpanTextSize) {
            text
        } else {
            // For example, baseSp 20 and targetSp 15 give a scale of 0.75, so a 24sp span becomes
            // 18sp, floored at the absolute minimum.
            val scale = targetSp.value / baseSp.value
            val builder = AnnotatedString.Builder(text)
            text.spanStyles.forEach { spanStyle ->
                val spanFontSize = spanStyle.item.fontSize
                if (spanFontSize.isSp) {
                    val mappedSize = (spanFontSize.value * scale).coerceAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP).sp
                    builder.addStyle(
                        SpanStyle(fontSize = mappedSize),
                        spanStyle.start,
                        spanStyle.end
                    )
                }
            }
            builder.toAnnotatedString()
        }
    }
    val baseLineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight else style.lineHeight
    // Only an sp line height is adjusted; em or unspecified heights pass through in the original
    // style.
    val targetTextStyle = if (baseLineHeight == TextUnit.Unspecified || !baseLineHeight.isSp) {
        style
    } else {
        // Keeps the line height at least 1.25 times the candidate size, e.g. a 16sp line height
        // with an 18sp candidate becomes 22.5sp.
        val safeLineHeight = max(baseLineHeight.value, targetSp.value * 1.25f).sp
        style.copy(lineHeight = safeLineHeight)
    }

    // The lineHeight parameter reaches Text only through targetTextStyle, and fontSize here
    // overrides the style's size with the current candidate.
    Text(
        text = targetText,
        modifier = modifier,
        color = color,
        fontSize = targetSp,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        textDecoration = textDecoration,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = effectiveMaxLines > 1,
        maxLines = effectiveMaxLines,
        onTextLayout = callback@{ result ->
            val overflowed = result.didOverflowWidth || result.didOverflowHeight
            val currSearchState = searchState.value

            // The fallback applies only after the search has no smaller candidate left; the early
            // return skips advancing, because the new line limit recreates searchState on the next
            // composition.
            if (
                overflowed &&
                !allowMinLines.value &&
                minimumLineLimit > maxLines &&
                (currSearchState == null || currSearchState.isAtMinimumCandidate)
            ) {
                allowMinLines.value = true
                return@callback
            }

            // Fitting at the largest candidate leaves nothing bigger to try, so the state stays
            // unchanged and the layout loop ends.
            if (!overflowed && currSearchState?.isAtMaximumCandidate == true) {
                return@callback
            }

            // The overflow result steers the next candidate; writing the state recomposes, which
            // triggers another layout and callback.
            searchState.value = currSearchState?.next(overflow = overflowed)
        },
        style = targetTextStyle
    )
}
