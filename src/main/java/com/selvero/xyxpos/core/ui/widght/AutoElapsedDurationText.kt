/*
 * Keeps a text showing how long ago a stored start time was, refreshed by a clock that ticks only
 * while the lifecycle is resumed. rememberAutoRefreshCurrentTimeState owns the clock state, and
 * AutoElapsedDurationText reads it. The start time is parsed once per input string. A derived
 * value turns each tick into display seconds, so recomposition happens only when that number
 * changes. That number is then formatted into day, hour and minute segments.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.corebase.R
import kotlinx.coroutines.delay

@Composable
fun rememberAutoRefreshCurrentTimeState(
    refreshIntervalMillis: Long = 1_000L
): State<Long> {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded with the current time so the first composition already has a value before the loop's
    // first write.
    val currentTimeMillisState = remember { mutableStateOf(System.currentTimeMillis()) }

    CoreLaunchedEffect(lifecycleOwner, refreshIntervalMillis) {
        // repeatOnLifecycle cancels the loop when the lifecycle falls below RESUMED and restarts
        // it on resume, so nothing ticks in the background; changing the owner or interval
        // relaunches the effect.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                currentTimeMillisState.value = System.currentTimeMillis()
                delay(refreshIntervalMillis)
            }
        }
    }

    return currentTimeMillisState
}

@Composable
fun AutoElapsedDurationText(
    storageDateTime: String?,
    currentTimeMillisState: State<Long>,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = TextStyle.Default,
) {
    val startTimeMillis = remember(storageDateTime) {
        CoreTimeManager.parseStorageDateTimeMillis(storageDateTime)
    }

    // derivedStateOf notifies readers only when the computed seconds change, not on every tick;
    // for example, clock readings 125 s and 175 s after start both give 120, so no recomposition
    // follows. The value is null when parsing gave no start time.
    val elapsedSecondsState = remember(startTimeMillis, currentTimeMillisState) {
        derivedStateOf {
            startTimeMillis?.let { resolvedStartTimeMillis ->
                resolveElapsedDisplaySeconds(
                    startTimeMillis = resolvedStartTimeMillis,
                    currentTimeMillis = currentTimeMillisState.value
                )
            }
        }
    }

    // Keyed on the seconds value, so the text is rebuilt only when it changes; a null value yields
    // empty text.
    val displayText = remember(elapsedSecondsState.value) {
        elapsedSecondsState.value
            ?.toElapsedDurationCoreText()
            ?: CoreText.raw("")
    }

    Text(
        text = displayText.resolve(),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        style = style
    )
}

// Past the first minute the value is truncated to whole minutes, so the text only changes once a minute.
internal fun resolveElapsedDisplaySeconds(
    startTimeMillis: Long,
    currentTimeMillis: Long
): Long {
    // A start time later than now would give a negative difference, so it is clamped to zero.
    val totalSeconds = ((currentTimeMillis - startTimeMillis) / 1_000L).coerceAtLeast(0L)
    return if (totalSeconds < ELAPSED_DURATION_SECOND_TICK_BOUNDARY_SECONDS) {
        totalSeconds
    } else {
        // Example: 185 s becomes 180 s, and it stays at 180 until 240 is reached.
        totalSeconds - (totalSeconds % SECONDS_PER_MINUTE)
    }
}

internal fun Long.toElapsedDurationCoreText(): CoreText {
    // Under a minute only seconds are shown, including 0 s right after start.
    if (this < ELAPSED_DURATION_SECOND_TICK_BOUNDARY_SECONDS) {
        return CoreText.resource(R.string.core_base_s_format, this)
    }

    // Example: 90061 s gives 1 day, 1 hour, 1 minute and 1 second.
    val days = this / SECONDS_PER_DAY
    val remainingAfterDays = this % SECONDS_PER_DAY
    val hours = remainingAfterDays / SECONDS_PER_HOUR
    val remainingAfterHours = remainingAfterDays % SECONDS_PER_HOUR
    val minutes = remainingAfterHours / SECONDS_PER_MINUTE
    val seconds = remainingAfterHours % SECONDS_PER_MINUTE

    // Zero units are left out, so 3600 s yields a single hour segment, and 90061 s shows day, hour
    // and minute but not its second.
    val segments = mutableListOf<CoreText>().apply {
        if (days > 0L) add(CoreText.resource(R.string.core_base_d_format, days))
        if (hours > 0L) add(CoreText.resource(R.string.core_base_h_format, hours))
        if (minutes > 0L) add(CoreText.resource(R.string.core_base_min_format, minutes))
        if (seconds > 0L && isEmpty()) add(CoreText.resource(R.string.core_base_s_format, seconds))
    }

    return CoreText.composite(segments)
}

/**
 * This has the same value as SECONDS_PER_MINUTE but marks where second-level display stops.
 */
private const val ELAPSED_DURATION_SECOND_TICK_BOUNDARY_SECONDS = 60L
private const val SECONDS_PER_MINUTE = 60L
private const val SECONDS_PER_HOUR = 3_600L
private const val SECONDS_PER_DAY = 86_400L
