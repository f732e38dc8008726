package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compose 端使用的设计稿尺寸换算快照。
 *
 * 该对象保存窗口宽度与设计稿基准宽度的比值，供 [sdp] 与 [ssp] 读取，
 * 避免每次取值都重新计算比例。
 *
 * @property screenWidthDp 当前 Compose 可用窗口宽度，单位 dp。
 * @property designWidthDp 设计稿基准宽度，单位 dp。
 * @property scaleFactor 窗口宽度与设计稿宽度比值，即 `screenWidthDp / designWidthDp`。
 * @property fontScaleFactor 字号补偿系数。
 */
data class ComposeAutoSize(
    val screenWidthDp: Float,
    val designWidthDp: Float,
    val scaleFactor: Float,
    val fontScaleFactor: Float,
) {
    /**
     * 将设计稿 dp 换算为当前窗口的运行时 dp。
     */
    fun dp(value: Float): Dp = (value * scaleFactor).dp

    /**
     * 将设计稿 dp 换算为当前窗口的运行时 dp，并只在最终尺寸上应用下限。
     */
    fun dpAtLeast(value: Float, minimumRuntimeDp: Float): Dp =
        (value * scaleFactor).coerceAtLeast(minimumRuntimeDp).dp

    /**
     * 将设计稿 sp 换算为当前窗口的运行时 sp，并乘以字号补偿系数。
     */
    fun sp(value: Float): TextUnit = (value * scaleFactor * fontScaleFactor).sp

    /**
     * 将设计稿 sp 换算为当前窗口的运行时 sp，先应用下限，再乘以字号补偿系数。
     */
    fun spAtLeast(value: Float, minimumRuntimeSp: Float): TextUnit =
        (value * scaleFactor).coerceAtLeast(minimumRuntimeSp).times(fontScaleFactor).sp
}

/**
 * 当前 Compose 组合中的 [ComposeAutoSize] 快照。
 * 组件可直接调用 sdp 与 ssp 读取配置，避免在显式参数链中逐层传递。
 *
 * 未提供快照时沿用 1920dp 设计基准和 1 倍字号补偿系数。
 */
val LocalComposeAutoSize: ProvidableCompositionLocal<ComposeAutoSize> = compositionLocalOf {
    // Without a provider the scale is 1, so design values pass through unchanged, e.g. sdp(40) is
    // 40dp.
    ComposeAutoSize(
        screenWidthDp = ComposeAutoSizeDefaults.DesignWidthDp,
        designWidthDp = ComposeAutoSizeDefaults.DesignWidthDp,
        scaleFactor = 1f,
        fontScaleFactor = 1f,
    )
}

/**
 * 生成并记忆 Compose 端当前组合的自适应尺寸换算快照。
 *
 * @param designWidthDp 设计稿基准宽度，默认采用 1920dp，小于 1dp 时按 1dp 兜底。
 * @param fontScaleFactor 字号补偿系数，默认为 1。
 * @return 当前窗口宽度对应的自适应尺寸换算快照。
 */
@Composable
fun rememberComposeAutoSize(
    designWidthDp: Float = ComposeAutoSizeDefaults.DesignWidthDp,
    fontScaleFactor: Float = 1f,
): ComposeAutoSize {
    // Screen width is clamped to at least 1dp so the scale stays positive if the configuration
    // reports 0. For example, a 960dp window over the 1920dp design gives scale 0.5, so sdp(40)
    // yields 20dp.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat().coerceAtLeast(1f)
    // Clamping the design width to at least 1dp avoids division by zero or a negative scale.
    val safeDesignWidthDp = designWidthDp.coerceAtLeast(1f)
    val scaleFactor = screenWidthDp / safeDesignWidthDp
    // Keyed on every input, so a resize or rotation builds a new snapshot, while unchanged inputs
    // reuse the remembered one.
    return remember(screenWidthDp, safeDesignWidthDp, scaleFactor, fontScaleFactor) {
        ComposeAutoSize(screenWidthDp, safeDesignWidthDp, scaleFactor, fontScaleFactor)
    }
}

/**
 * Outside any provider this returns the default identity snapshot.
 */
@Composable
@ReadOnlyComposable
fun currentComposeAutoSize(): ComposeAutoSize = LocalComposeAutoSize.current

/**
 * 将设计稿 dp 转换为当前 Compose 组合的运行时 dp。
 * 组件内部可直接写控件尺寸，无需手动读取 [ComposeAutoSize] 快照。
 */
@Composable
@ReadOnlyComposable
fun sdp(value: Int): Dp = LocalComposeAutoSize.current.dp(value.toFloat())

/**
 * 将设计稿 dp 转换为当前 Compose 组合的运行时 dp。
 * 组件内部可直接写控件尺寸，无需手动读取 [ComposeAutoSize] 快照。
 */
@Composable
@ReadOnlyComposable
fun sdp(value: Float): Dp = LocalComposeAutoSize.current.dp(value)

/**
 * 将设计稿 dp 转换为当前 Compose 组合的运行时 dp，并只在运行时最终尺寸应用下限。
 * 「design × scale」低于下限时取下限，大屏幕仍按比例放大。
 */
@Composable
@ReadOnlyComposable
fun sdpAtLeast(
    value: Int,
    minimumRuntimeDp: Float,
): Dp = LocalComposeAutoSize.current.dpAtLeast(value.toFloat(), minimumRuntimeDp)

/**
 * 将设计稿 dp 转换为当前 Compose 组合的运行时 dp，并只在运行时最终尺寸应用下限。
 * 「design × scale」低于下限时取下限，大屏幕仍按比例放大。
 */
@Composable
@ReadOnlyComposable
fun sdpAtLeast(
    value: Float,
    minimumRuntimeDp: Float,
): Dp = LocalComposeAutoSize.current.dpAtLeast(value, minimumRuntimeDp)

/**
 * 将设计稿 sp 转换为当前 Compose 组合的运行时 sp。
 * 组件内部可直接写字号，无需手动读取 [ComposeAutoSize] 快照。
 */
@Composable
@ReadOnlyComposable
fun ssp(value: Int): TextUnit = LocalComposeAutoSize.current.sp(value.toFloat())

/**
 * 将设计稿 sp 转换为当前 Compose 组合的运行时 sp。
 * 组件内部可直接写字号，无需手动读取 [ComposeAutoSize] 快照。
 */
@Composable
@ReadOnlyComposable
fun ssp(value: Float): TextUnit = LocalComposeAutoSize.current.sp(value)

/**
 * 将设计稿 sp 转换为当前 Compose 组合的运行时 sp，并只在运行时字号上应用下限。
 * 「design × scale」低于下限时取下限，大屏幕字号仍按比例放大。
 */
@Composable
@ReadOnlyComposable
fun sspAtLeast(
    value: Int,
    minimumRuntimeSp: Float,
): TextUnit = LocalComposeAutoSize.current.spAtLeast(value.toFloat(), minimumRuntimeSp)

/**
 * 将设计稿 sp 转换为当前 Compose 组合的运行时 sp，并只在运行时字号上应用下限。
 * 「design × scale」低于下限时取下限，大屏幕字号仍按比例放大。
 */
@Composable
@ReadOnlyComposable
fun sspAtLeast(
    value: Float,
    minimumRuntimeSp: Float,
): TextUnit = LocalComposeAutoSize.current.spAtLeast(value, minimumRuntimeSp)

/** 设计稿 dp 的扩展写法：`12.sdp` 与 `12.sdp()` 都等同于 `sdp(12)`。 */
val Int.sdp: Dp
    @Composable @ReadOnlyComposable get() = LocalComposeAutoSize.current.dp(toFloat())

val Float.sdp: Dp
    @Composable @ReadOnlyComposable get() = LocalComposeAutoSize.current.dp(this)

@Composable
@ReadOnlyComposable
@JvmName("sdpInt")
fun Int.sdp(): Dp = LocalComposeAutoSize.current.dp(toFloat())

@Composable
@ReadOnlyComposable
@JvmName("sdpFloat")
fun Float.sdp(): Dp = LocalComposeAutoSize.current.dp(this)

/** 设计稿 sp 的扩展写法：`12.ssp` 与 `12.ssp()` 都等同于 `ssp(12)`。 */
val Int.ssp: TextUnit
    @Composable @ReadOnlyComposable get() = LocalComposeAutoSize.current.sp(toFloat())

val Float.ssp: TextUnit
    @Composable @ReadOnlyComposable get() = LocalComposeAutoSize.current.sp(this)

@Composable
@ReadOnlyComposable
@JvmName("sspInt")
fun Int.ssp(): TextUnit = LocalComposeAutoSize.current.sp(toFloat())

@Composable
@ReadOnlyComposable
@JvmName("sspFloat")
fun Float.ssp(): TextUnit = LocalComposeAutoSize.current.sp(this)

/** 扩展写法的 [sdpAtLeast]：下限 [minDp] 只作用于运行时最终尺寸。 */
@Composable
@ReadOnlyComposable
@JvmName("sdpAtLeastInt")
fun Int.sdpAtLeast(minDp: Float): Dp = LocalComposeAutoSize.current.dpAtLeast(toFloat(), minDp)

@Composable
@ReadOnlyComposable
@JvmName("sdpAtLeastFloat")
fun Float.sdpAtLeast(minDp: Float): Dp = LocalComposeAutoSize.current.dpAtLeast(this, minDp)

/** 扩展写法的 [sspAtLeast]：下限 [minSp] 只作用于运行时字号。 */
@Composable
@ReadOnlyComposable
@JvmName("sspAtLeastInt")
fun Int.sspAtLeast(minSp: Float): TextUnit = LocalComposeAutoSize.current.spAtLeast(toFloat(), minSp)

@Composable
@ReadOnlyComposable
@JvmName("sspAtLeastFloat")
fun Float.sspAtLeast(minSp: Float): TextUnit = LocalComposeAutoSize.current.spAtLeast(this, minSp)
