/*
 * Shows dialogs in two ways: AutoSizeDialog hands its content to a host obtained for the current
 * activity, while BaseDialog draws a full-screen scrim with a sized, rounded card inside
 * CoreDialogContentScope. BaseDialogContent derives the card's width and height from
 * BaseDialogConfig, the window metrics and autoSize scaling, clamping both to the window minus
 * margins. A single enter progress value, from 0 to 1, drives the scrim alpha, the card alpha and
 * the card scale together. Back presses, outside clicks and IME window control are tied to the
 * dialog's lifetime in composition through BackHandler and DisposableEffect.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.image.rememberGaussianBlurredResourceImage
import com.selvero.xyxpos.core.ui.image.rememberResourceImage

/**
 * Length of the enter tween; the scrim and the card fade in over this same span.
 */
private const val DIALOG_ENTER_DURATION_MILLIS = 140
/**
 * Scale the card starts from; it grows to 1 as the enter progress reaches 1.
 */
private const val DIALOG_ENTER_START_SCALE = 0.985f

/**
 * Shows content through a host obtained for the activity instead of drawing it here. Nothing is
 * shown when no Activity can be found from the view's context.
 */
@Composable
fun AutoSizeDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val autoSize = currentComposeAutoSize()
    val activity = view.context.findActivity()
    val parentCompositionContext = rememberCompositionContext()
    // The updated-state holders let the hosted lambda read the newest callback, modifier,
    // properties and content without restarting the effect below, which is keyed only on activity,
    // autoSize and the composition context.
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val currentModifier = rememberUpdatedState(modifier)
    val currentProperties = rememberUpdatedState(properties)
    val currentContent = rememberUpdatedState(content)
    // Kept stable across recompositions, so hide() names the same entry that show() registered.
    val dialogToken = remember { Any() }

    // When autoSize changes, the old entry is hidden in onDispose and a new one is shown with the
    // new autoSize, under the same token.
    DisposableEffect(activity, autoSize, parentCompositionContext) {
        if (activity == null) {
            onDispose {}
        } else {
            val host = AutoSizeDialogHostRegistry.obtain(activity)
            host.show(
                token = dialogToken,
                parentComposition = parentCompositionContext,
                autoSize = autoSize,
            ) {
                // This BackHandler is always enabled, so a back press is consumed even when
                // dismissOnBackPress is false; in that case it just does nothing.
                BackHandler {
                    if (currentProperties.value.dismissOnBackPress) {
                        currentOnDismissRequest.value()
                    }
                }
                Box(
                    modifier = Modifier.fillMaxSize().then(currentModifier.value),
                    contentAlignment = Alignment.TopStart,
                ) {
                    currentContent.value()
                }
            }
            // Runs on leaving composition or before the effect restarts, so each show() is paired
            // with a hide().
            onDispose {
                host.hide(dialogToken)
            }
        }
    }
}

@Composable
fun BaseDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    config: BaseDialogConfig = BaseDialogConfig(),
    content: @Composable () -> Unit,
) {
    // Forwards the config's width, margins and fillMaxWidth flag to CoreDialogContentScope and
    // renders the dialog body inside it.
    CoreDialogContentScope(
        widthDp = config.maxWidth,
        modifier = modifier,
        horizontalWindowMarginDp = config.horizontalWindowMarginDp,
        fillMaxWidth = config.fillMaxWidth,
    ) {
        BaseDialogContent(
            onDismiss = onDismissRequest,
            config = config,
            content = content,
        )
    }
}

@Composable
private fun BaseDialogContent(
    onDismiss: () -> Unit,
    config: BaseDialogConfig,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val context = view.context
    val activity = context.findActivity()

    // Dialog 显示期间持有 IME 窗口控制，离开组合时释放
    DisposableEffect(activity) {
        if (activity == null) {
            onDispose {  }
        } else {
            // acquire() and release() are paired per activity for as long as this content stays in
            // composition.
            CoreDialogImeWindowController.acquire(activity)
            onDispose {
                CoreDialogImeWindowController.release(activity)
            }
        }
    }

    // This padding is applied to the box the card is aligned in, which shrinks that area from the
    // bottom.
    val imeBottomPadding = rememberCoreDialogImeBottomPadding()

    // Stays enabled, so with dismissOnBack false a back press is taken here without dismissing.
    BackHandler {
        // Reads config on every press, so a recomposed config takes effect without re-registering
        // the handler.
        if (config.dismissOnBack) onDismiss()
    }

    val autoSize = currentComposeAutoSize()
    val windowMetrics = LocalComposeWindowMetrics.current
    // A zero or negative width is treated as unknown. null then turns off width clamping further
    // down.
    val maxAvailableWidth = windowMetrics.availableWidth.takeIf { it > 0.dp }

    // 可用宽度扣除两侧窗口边距，至少保留 1dp
    val maxWindowWidthDp = maxAvailableWidth?.let {
        (it - autoSize.dp(config.horizontalWindowMarginDp * 2f).coerceAtLeast(0.dp)).coerceAtLeast(1.dp)
    }

    val maxAvailableHeight = windowMetrics.availableHeight.takeIf { it > 0.dp }
    // Works the same way as the width cap, using the vertical margin. For example, 800dp available
    // and a scaled doubled margin of 48dp gives a 752dp cap; margins larger than the window still
    // leave 1dp.
    val maxWindowHeightDp = maxAvailableHeight?.let {
        (it - autoSize.dp(config.verticalWindowMarginDp * 2f).coerceAtLeast(0.dp)).coerceAtLeast(1.dp)
    }

    // Scales the configured width and caps it at the window width. For example, 500dp with a 368dp
    // cap gives 368dp; when no cap is known, the scaled value is used as is.
    val dialogWidth = config.maxWidth?.let { widthDp ->
        val originalWidth = autoSize.dp(widthDp)
        maxWindowWidthDp?.let(originalWidth::coerceAtMost) ?: originalWidth
    }
    val dialogHeight = config.heightDp?.let { heightDp ->
        val originalHeight = autoSize.dp(heightDp)
        maxWindowHeightDp?.let(originalHeight::coerceAtMost) ?: originalHeight
    }
    val shape = RoundedCornerShape(autoSize.dp(config.cornerRadius))
    // Keyed on animateEnter. With animation off this starts true, so the progress begins at 1 and
    // snaps. With it on, it starts false and the effect below flips it to run the tween.
    var animationPlayed by remember(config.animateEnter) {
        mutableStateOf(!config.animateEnter)
    }
    val enterProgress by animateFloatAsState(
        targetValue = if (animationPlayed) 1f else 0f,
        animationSpec = if (config.animateEnter) {
            tween(durationMillis = DIALOG_ENTER_DURATION_MILLIS)
        } else {
            snap()
        },
        label = "core_dialog_enter_progress",
    )

    CoreLaunchedEffect(config.animateEnter) {
        if (config.animateEnter) {
            animationPlayed = true
        }
    }
    // Only the full-screen background gets this click. It has no ripple indication.
    val backgroundClickModifier = if (config.dismissOnClickOutside) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onDismiss,
        )
    } else {
        Modifier
    }

    val backgroundModifier = Modifier
        .fillMaxSize()
        .background(
            if (config.showScrim) {
                // Multiplies the scrim's own alpha by the progress. For example, alpha 0.5 at
                // progress 0.4 draws at 0.2.
                config.scrimColor.copy(alpha = config.scrimColor.alpha * enterProgress)
            } else {
                Color.Transparent
            },
        )
        .then(backgroundClickModifier)

    Box(
        modifier = backgroundModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The bottom padding applies to this inner box, not to the scrim, so the scrim still
        // covers the whole screen while the card's area shrinks.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = imeBottomPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            val dialogModifier = Modifier
                .align(config.alignment)
                .graphicsLayer {
                    alpha = enterProgress
                    // Linear from 0.985 at progress 0, through 0.9925 at 0.5, to 1.0 at 1.
                    val scale = DIALOG_ENTER_START_SCALE + ((1f - DIALOG_ENTER_START_SCALE) * enterProgress)
                    scaleX = scale
                    scaleY = scale
                }
                .then(
                    when {
                        // Width is picked in priority order: fillMaxWidth beats a fixed width, a
                        // fixed width beats wrapping under the window cap, and plain wrapping is
                        // used only when nothing is known.
                        config.fillMaxWidth -> Modifier.fillMaxWidth()
                        dialogWidth != null -> Modifier.width(dialogWidth)
                        maxWindowWidthDp != null -> Modifier.wrapContentWidth().widthIn(max = maxWindowWidthDp)
                        else -> Modifier.wrapContentWidth()
                    },
                )
                .then(
                    when {
                        // Height is picked in the same priority order as width, using
                        // fillMaxHeight, heightDp and the height cap.
                        config.fillMaxHeight -> Modifier.fillMaxHeight()
                        dialogHeight != null -> Modifier.height(dialogHeight)
                        maxWindowHeightDp != null -> Modifier.wrapContentHeight().heightIn(max = maxWindowHeightDp)
                        else -> Modifier.wrapContentHeight()
                    },
                )
                .consumeDialogContentClicks()

            // The container is transparent, so only DialogBackgroundContent paints the card's
            // surface.
            Card(
                modifier = dialogModifier,
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (config.fillMaxHeight || dialogHeight != null) {
                                Modifier.fillMaxHeight()
                            } else {
                                Modifier.wrapContentHeight()
                            },
                        )
                        .clip(shape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Drawn before content, so every background layer sits beneath it.
                    DialogBackgroundContent(config = config)
                    content()
                }
            }
        }
    }
}

/**
 * Each layer uses matchParentSize, which sizes it to the box after the content is measured, so
 * backgrounds never change the card's size. Later layers draw on top of earlier ones.
 */
@Composable
private fun BoxScope.DialogBackgroundContent(
    config: BaseDialogConfig,
) {
    when (val background = config.background) {
        is DialogBackground.ColorBackground -> {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(background.color),
            )
        }
        is DialogBackground.ImageBackground -> {
            val bitmap = rememberResourceImage(
                resourceId = background.imageResId,
                sampleSize = background.sampleSize,
            )
            // When no bitmap is returned, no image is drawn, but the overlay below is still drawn.
            bitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = background.contentScale,
                )
            }
            // A transparent overlay is skipped rather than drawn.
            if (background.overlayColor != Color.Transparent) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(background.overlayColor),
                )
            }
        }
        is DialogBackground.LayeredImageBackground -> {
            // The blur radius is scaled through autoSize, like the other dp values.
            val blurredBitmap = rememberGaussianBlurredResourceImage(
                resourceId = background.imageResId,
                radius = currentComposeAutoSize().dp(background.blurRadiusDp),
            )
            // The dim layer is drawn even when there is no blurred bitmap, so the card still has a
            // fill.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(background.dimColor),
            )
            blurredBitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = background.contentScale,
                )
                // This blur overlay is drawn only together with the blurred image.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(background.blurOverlayColor),
                )
            }
        }
    }
}

/**
 * Walks up the ContextWrapper chain until it reaches an Activity. It returns null when it reaches
 * a context that is neither an Activity nor a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
