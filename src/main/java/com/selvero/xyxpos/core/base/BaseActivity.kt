/*
 * Provides the shared Compose activity shell: an optional fading background image, plain or
 * blurred, and a base activity that wraps every page in the theme, visible-area padding, window
 * metrics, flow tracing and global overlay hosts. onCreate wires up tracing, the language
 * listener, IME behavior, edge-to-edge and immersive system bars, then sets the content unless a
 * subclass opts out. A launched effect waits for the first draw, completes the first-frame
 * deferred and notifies the transition and startup gates. launchSettings sets a flag and onResume
 * clears it. While the flag is set, window focus does not reapply immersive mode. Notice hosts are
 * activated in onResume and deactivated in onPause and onDestroy.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeDefaults
import com.selvero.xyxpos.core.ui.image.rememberGaussianBlurredResourceImage
import com.selvero.xyxpos.core.ui.image.rememberResourceImage

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreStorageSpaceDialog
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.sysapi.SysApiDisplayHelper
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionHost
import com.selvero.xyxpos.core.ui.device.CoreOfflineDeviceNoticeHost
import com.selvero.xyxpos.core.ui.dialog.resolveCoreActivityBottomInsetPx
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.ime.CoreImeWindowBehavior
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeHost
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders nothing when spec is null; otherwise the fallback color fills the area and the image
 * with its overlay fades in on top once its state becomes non-null.
 */
@Composable
fun ActivityBackground(spec: ActivityBackgroundSpec?) {
    if (spec == null) {
        return
    }
    val imageLoader = spec.imageLoader
    // A custom imageLoader is called in both branches, so blurRadius then only chooses the overlay
    // color (blurOverlayColor or dimColor) and the animation label.
    if (spec.blurRadius > 0.dp) {
        val imageState = if (imageLoader != null) {
            imageLoader(spec)
        } else {
            rememberGaussianBlurredResourceImage(
                resourceId = spec.imageResId,
                radius = spec.blurRadius,
                sampleSize = spec.imageSampleSize,
                isFilterBitmap = true,
            )
        }
        // The target moves from 0 to 1 when the image arrives, giving a 160 ms fade; if the image
        // is already available on the first composition, the animation starts at 1 and no fade
        // happens.
        val animatedAlpha by animateFloatAsState(
            targetValue = if (imageState == null) 0f else 1f,
            animationSpec = tween(durationMillis = BACKGROUND_FADE_DURATION_MILLIS),
            label = "activity_blurred_background_alpha",
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(spec.fallbackColor),
        ) {
            // The overlay sits inside the faded box, so it fades together with the image and only
            // the fallback color shows while loading.
            if (imageState != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(animatedAlpha),
                ) {
                    Image(
                        bitmap = imageState,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = spec.imageContentScale,
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(spec.blurOverlayColor),
                    )
                }
            }
        }
    } else {
        val imageState = if (imageLoader != null) {
            imageLoader(spec)
        } else {
            rememberResourceImage(
                resourceId = spec.imageResId,
                sampleSize = spec.imageSampleSize,
                isFilterBitmap = true,
            )
        }
        val animatedAlpha by animateFloatAsState(
            targetValue = if (imageState == null) 0f else 1f,
            animationSpec = tween(durationMillis = BACKGROUND_FADE_DURATION_MILLIS),
            label = "activity_background_alpha",
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(spec.fallbackColor),
        ) {
            // Same layering as the blurred branch, but the overlay uses dimColor instead of
            // blurOverlayColor.
            if (imageState != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(animatedAlpha),
                ) {
                    Image(
                        bitmap = imageState,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = spec.imageContentScale,
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(spec.dimColor),
                    )
                }
            }
        }
    }
}

/**
 * Shared by both branches, so plain and blurred backgrounds fade at the same speed.
 */
private const val BACKGROUND_FADE_DURATION_MILLIS = 160
private const val TAG_PAGE_TRACE = "PageTrace"

/**
 * Activity 基类（ComponentActivity + Compose 方式）
 *
 * 供使用 ComponentActivity + setContent 的页面继承。
 *
 * 安全规则：
 *   - 子类覆盖 onCreate 时必须先调用 super.onCreate(savedInstanceState)
 *
 * 使用方式：
 * ```kotlin
 * class MyActivity : BaseActivity() {
 *     @Composable
 *     override fun ScreenContent() {
 *         Text(stringResource(R.string.common_hello))
 *     }
 * }
 * ```
 */
abstract class BaseActivity : ComponentActivity() {

    /**
     * Elapsed-realtime stamp taken at the start of onCreate; every cost and sinceCreate value is
     * measured from it, e.g. create at 1000 ms and first frame at 1350 ms logs cost=350ms.
     */
    private var createStartElapsedMillis = 0L
    /**
     * Set while a settings activity is being launched, so onWindowFocusChanged does not hide the
     * navigation bar again; cleared in onResume or after a failed launch.
     */
    private var openingSystemSettings = false

    /**
     * 当前页面的流程追踪。
     */
    val flowTrace: CoreFlowTrace by lazy { CoreFlowTrace.start("page", "activity=${javaClass.simpleName} routeId=${intent?.getLongExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", 0L)}") }
    /**
     * Unregister closure from the frame metrics hookup; it is invoked and cleared in onDestroy.
     */
    private var removeFrameTrace: (() -> Unit)? = null
    /**
     * Completed by the first-draw effect; completing it again on a later run has no effect.
     */
    private val activityFirstFrameRendered = CompletableDeferred<Unit>()

    /**
     * Unique per instance (class name plus identity hash), so two live instances of the same class
     * register separate notice hosts; it is read from lifecycle callbacks and composition.
     */
    private val prominentNoticeHostId: String by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}@${System.identityHashCode(this)}"
    }

    /** 切换语言只重建当前 Activity。 */
    private val appLanguageChangedListener: (AppLanguage) -> Unit = {
        if (!isFinishing && !isDestroyed) recreate()
    }

    /**
     * 设计基准宽度（dp），默认 1920，传给 [OrderSystemTheme]。
     */
    protected open val designWidthDp: Float = ComposeAutoSizeDefaults.DesignWidthDp

    /**
     * Attaches whatever LanguageManager.attachActivity returns, so resources this activity
     * resolves come from that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.attachActivity(newBase))
    }

    /**
     * LanguageManager sees newConfig before the superclass handles it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        LanguageManager.updateActivityConfiguration(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Only ACTION_DOWN records input, so a key press counts once; if scanner listeners exist and
     * the manager consumes the event, it never reaches the views.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            CoreHistorySyncPriority.window.recordInput()
        }
        if (CoreScannerInputManager.hasListeners() && CoreScannerInputManager.handleKeyEvent(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Every touch event, including moves, records input before the filter below.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        CoreHistorySyncPriority.window.recordInput()
        // 只记录按下和抬起事件，滑动等高频事件不触发额外 trace 写入。
        if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_UP) {
            return super.dispatchTouchEvent(event)
        }
        // The span brackets the whole view dispatch, so its duration is the time the view tree
        // takes to handle the press or release; the dispatch result is returned unchanged.
        return flowTrace.span(
            "input.dispatch",
            "action=${event.actionMasked} x=${event.x} y=${event.y} eventTime=${event.eventTime}"
        ) { super.dispatchTouchEvent(event) }
    }

    /**
     * The trace event and timer start before super.onCreate, so restoring state counts toward the
     * logged cost; the frame trace and language listener registered here are removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        flowTrace.event("activity.create.begin", "restored=${savedInstanceState != null}")
        createStartElapsedMillis = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "PageTrace",
            "activity_on_create_start activity=${javaClass.simpleName} restored=${savedInstanceState != null}"
        )
        super.onCreate(savedInstanceState)
        removeFrameTrace = window.installFlowFrameTrace(flowTrace)
        // The listener recreates only a live activity, so a callback arriving after finishing does
        // nothing.
        LanguageManager.registerLanguageChangedListener(appLanguageChangedListener)
        CoreImeWindowBehavior.keepActivityContentStable(window)
        // applyImmersiveSystemUi follows, so its flags are the last ones set on the decor view in
        // this method.
        enableEdgeToEdge()

        // 默认隐藏系统导航栏和状态栏，进入沉浸式模式。
        applyImmersiveSystemUi()

        // 返回 false 的子类需自行设置页面内容
        if (shouldSetContentOnCreate) setContent {
            // 存储空间不足监控：收集全局 warningState，独立于子类 ScreenContent/FullScreenOverlay
            val warning by CoreStorageSpaceMonitor.warningState.collectAsStateWithLifecycle()
            // 首帧观测：内容 View 完成下一次绘制后标记首帧并打点
            val contentView = LocalView.current
            // Keyed on the content view; awaitNextDraw suspends until that view draws, so every
            // step below runs after the first frame has been drawn.
            CoreLaunchedEffect(contentView) {
                contentView.awaitNextDraw()
                activityFirstFrameRendered.complete(Unit)
                // The transition id falls back to 0 when the intent or extra is missing, and
                // unlike onNewIntent this call passes 0 on to the gate.
                CorePageTransitionGate
                    .markTransitionFirstFrameRendered(
                        intent?.getLongExtra(
                            "com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID",
                            0L
                        ) ?: 0L
                    )
                // The flag comes from marksStartupDestinationReady, which is true unless a
                // subclass overrides it.
                CoreFirstFrameGate.markFirstFrameRendered(
                    marksStartupDestinationReady
                )
                // Only a launch whose post-login extra is true notifies the post-login gate; a
                // missing extra counts as false.
                if (intent?.getBooleanExtra(
                        "com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION",
                        false
                    ) == true
                ) {
                    CoreFirstFrameGate.markPostLoginDestinationFrameRendered()
                }
                CoreLogger.perf(
                    "PageTrace",
                    "activity_first_frame activity=${this@BaseActivity.javaClass.simpleName} cost=${SystemClock.elapsedRealtime() - createStartElapsedMillis}ms"
                )
                flowTrace.event(
                    "activity.first_frame",
                    "sinceCreateMs=${SystemClock.elapsedRealtime() - createStartElapsedMillis}"
                )
                // 首帧后在 IO 调度器上检查存储空间状态
                withContext(Dispatchers.IO) {
                    // Runs last and off the main thread, so the storage check cannot delay the
                    // first-frame notifications above.
                    CoreStorageSpaceMonitor.checkAndNotifyIfStale(this@BaseActivity, "activity_first_composition")
                }
            }
            OrderSystemTheme(designWidthDp = designWidthDp) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Composed first, so the Surface, overlays and dialogs stack above it in this
                    // Box.
                    ActivityBackground(spec = activityBackgroundSpec)
                    // The Surface is transparent when a background spec exists; with the theme
                    // color it would cover the background image.
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = if (activityBackgroundSpec == null) {
                            MaterialTheme.colorScheme.background
                        } else {
                            Color.Transparent
                        }
                    ) {
                        // Pixel insets of the visible window area are converted to dp with the
                        // current density, e.g. 84 px at density 2.0 becomes 42 dp;
                        // absolutePadding keeps left and right as physical sides, matching the
                        // pixel values even in right-to-left layouts.
                        val visibleInsets = rememberActivityVisibleInsets()
                        val contentDensity = LocalDensity.current
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .absolutePadding(
                                    left = with(contentDensity) { visibleInsets.left.toDp() },
                                    top = with(contentDensity) { visibleInsets.top.toDp() },
                                    right = with(contentDensity) { visibleInsets.right.toDp() },
                                    bottom = with(contentDensity) { visibleInsets.bottom.toDp() }
                                ),
                            contentAlignment = Alignment.TopStart
                        ) {
                            BoxWithConstraints(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .flowTraceLayout(flowTrace, "page.content")
                            ) {
                                // Metrics are rebuilt only when the available size changes;
                                // orientation is read at that moment, so an orientation change
                                // with no size change keeps the old portraitHost.
                                val metrics = remember(
                                    maxWidth,
                                    maxHeight
                                ) {
                                    ComposeWindowMetrics(
                                        availableWidth = maxWidth,
                                        availableHeight = maxHeight,
                                        portraitHost = resources.configuration.orientation ==
                                            Configuration.ORIENTATION_PORTRAIT
                                    )
                                }
                                // Exposes the metrics and this activity's trace to everything
                                // inside the page content.
                                CompositionLocalProvider(
                                    LocalComposeWindowMetrics provides metrics,
                                    LocalFlowTrace provides flowTrace
                                ) {
                                    // With tracing disabled the page composes directly; otherwise
                                    // a page.screen.compose span wraps this composition of
                                    // ScreenContent, not its later recompositions, layout or draw.
                                    if (!CoreFlowTrace.isEnabled()) {
                                        ScreenContent()
                                    } else {
                                        val trace = LocalFlowTrace.current
                                        val pageSpan = if (CoreFlowTrace.isEnabled() && trace != null) {
                                            trace.beginSpan("page.screen.compose")
                                        } else {
                                            null
                                        }
                                        ScreenContent()
                                        if (trace != null && pageSpan != null) {
                                            trace.endSpan(pageSpan)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The overlays are composed after the padded content in the outer Box, so they
                    // fill the whole window and draw above the page in this order: overlay, device
                    // notices, connection host, prominent notices, storage dialog.
                    FullScreenOverlay()
                    CoreOfflineDeviceNoticeHost(this@BaseActivity)
                    // Pages that present connection state themselves set
                    // handlesMasterConnectionPresentation to skip the shared host.
                    if (!handlesMasterConnectionPresentation) {
                        CoreMasterConnectionHost(
                            activity = this@BaseActivity,
                            allowRecovery = allowsMasterRecovery
                        )
                    }
                    // Uses the per-instance id that onResume activates and onPause deactivates.
                    CoreProminentNoticeHost(
                        hostId = prominentNoticeHostId,
                        modifier = Modifier.fillMaxSize()
                    )
                    // 存储空间不足弹窗（独立于子类页面/弹窗）
                    warning?.let { event ->
                        CoreStorageSpaceDialog(
                            warning = event,
                            onDismiss = { CoreStorageSpaceMonitor.dismissWarning(event.id) }
                        )
                    }
                }
            }
        }
        CoreLogger.perf(
            "PageTrace",
            "activity_on_create_end activity=${javaClass.simpleName} cost=${SystemClock.elapsedRealtime() - createStartElapsedMillis}ms"
        )
    }

    /**
     * Seeds the state from an immediate measurement and updates it on every global layout; it
     * writes only when the value differs, so unchanged layouts cause no recomposition.
     */
    @Composable
    private fun rememberActivityVisibleInsets(): ActivityVisibleInsets {
        val decorView = window.decorView
        val visibleInsetsState = remember(decorView) {
            mutableStateOf(resolveActivityVisibleInsets(decorView))
        }
        DisposableEffect(decorView) {
            // 窗口每次布局后重新计算可见区域 inset。
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                val nextInsets = resolveActivityVisibleInsets(decorView)
                if (nextInsets != visibleInsetsState.value) {
                    visibleInsetsState.value = nextInsets
                }
            }
            decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            // The observer is checked first because removing a listener from an observer that is
            // no longer alive throws.
            onDispose {
                if (decorView.viewTreeObserver.isAlive) {
                    decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        }
        return visibleInsetsState.value
    }

    /**
     * Derives each side as the gap between the decor view bounds and the visible display frame,
     * e.g. a root 1920 high with visible bottom 1800 gives a raw bottom gap of 120 px.
     */
    private fun resolveActivityVisibleInsets(decorView: View): ActivityVisibleInsets {
        val visibleFrame = Rect()
        decorView.getWindowVisibleDisplayFrame(visibleFrame)
        val rootWidth = decorView.width
        val rootHeight = decorView.height
        if (rootWidth <= 0 || rootHeight <= 0 || visibleFrame.isEmpty) {
            // View 尚未完成首次布局时返回零 inset，内容区按全屏处理。
            return ActivityVisibleInsets.Zero
        }

        // Clamped, so a frame that reaches past the view's height gives 0 instead of a negative
        // inset.
        val visibleBottom = (rootHeight - visibleFrame.bottom).coerceAtLeast(0)
        val windowInsets = ViewCompat.getRootWindowInsets(decorView)
        val systemBarBottom = windowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
            ?.bottom
            ?: 0
        val imeVisible = windowInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true
        val hasImmersiveNavigation = decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
        // 沉浸式下临时显现的底部导航栏不计入 Activity 内容区的底部遮挡。
        val temporaryBottomBarBottom = windowInsets
            ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
            ?.bottom
            ?: 0
        // With navigation hidden, a bottom gap no larger than the navigation bar's size (measured
        // even when hidden) is treated as the bar swiped in temporarily and ignored; e.g. gap 96
        // with bar 96 gives 0, while a 700 px keyboard gap stays.
        val transientBottomBarTakesSpace = hasImmersiveNavigation && visibleBottom <= temporaryBottomBarBottom

        // With the fullscreen flag set the status bar is hidden, so only the display cutout top is
        // reserved at the top.
        return ActivityVisibleInsets(
            left = visibleFrame.left.coerceAtLeast(0),
            top = if (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
                windowInsets?.getInsets(WindowInsetsCompat.Type.displayCutout())?.top ?: 0
            } else {
                visibleFrame.top.coerceAtLeast(0)
            },
            right = (rootWidth - visibleFrame.right).coerceAtLeast(0),
            // 导航栏未隐藏时才传入系统栏底部 inset。
            bottom = resolveCoreActivityBottomInsetPx(
                rawVisibleFrameBottomInsetPx = if (transientBottomBarTakesSpace) 0 else visibleBottom,
                systemBarBottomPx = if (hasImmersiveNavigation) 0 else systemBarBottom,
                rootHeightPx = rootHeight,
                imeVisible = imeVisible
            )
        )
    }

    /**
     * Hides the status and navigation bars and lays content out behind them; the sticky immersive
     * flag lets a swipe reveal the bars temporarily.
     */
    private fun applyImmersiveSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * 打开外部页面前显示系统导航栏，状态栏保持隐藏。
     */
    protected fun showSystemNavigationBarForExternalPage() {
        // Drops the hide-navigation and immersive flags but keeps the status bar hidden, then also
        // asks the insets controller to show the navigation bars.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).show(WindowInsetsCompat.Type.navigationBars())
    }

    /** 恢复沉浸式系统栏。 */
    protected fun restoreImmersiveSystemUi() {
        applyImmersiveSystemUi()
    }

    /**
     * 打开系统设置页；依次尝试 [actions] 中的非空项，最后回退到设置首页。
     * 成功打开后请求系统显示导航栏。
     */
    protected fun openSystemSettings(vararg actions: String): Boolean {
        // Blank actions are dropped, the general settings action is appended and duplicates are
        // removed, e.g. ("", ACTION_SETTINGS) becomes one ACTION_SETTINGS attempt.
        val candidates = actions.filter { it.isNotBlank() } + Settings.ACTION_SETTINGS
        return launchSettings(candidates.distinct(), revealDeviceNavigation = true)
    }

    /** 打开 Wi-Fi 设置；系统面板优先，失败时降级到 Wi-Fi 设置页。 */
    protected fun openSystemWifiSettings(): Boolean {
        // On Android 10 and up the Wi-Fi panel is tried first and the full settings page is the
        // fallback; this path does not call the system helper to reveal navigation.
        val candidates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOf(Settings.Panel.ACTION_WIFI, Settings.ACTION_WIFI_SETTINGS)
        } else {
            listOf(Settings.ACTION_WIFI_SETTINGS)
        }
        return launchSettings(candidates, revealDeviceNavigation = false)
    }

    private fun launchSettings(
        candidates: List<String>,
        revealDeviceNavigation: Boolean
    ): Boolean {
        // The flag and the visible navigation bar are set before launching, so the focus change
        // around the new activity does not reapply immersive mode.
        openingSystemSettings = true
        showSystemNavigationBarForExternalPage()
        // any stops at the first action that starts, so later candidates are never launched; a
        // missing activity or a security denial moves on to the next one.
        val launched = candidates.any { action ->
            val started = try {
                startActivity(Intent(action))
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            }
            if (started && revealDeviceNavigation) {
                // 在 IO 线程请求系统显示导航栏
                lifecycleScope.launchIsolated(Dispatchers.IO) {
                    SysApiDisplayHelper.showNavigationBarForSystemSettings(applicationContext)
                }
            }
            started
        }
        // No candidate started, so the user never left this page; the flag is cleared and
        // immersive bars are restored at once.
        if (!launched) {
            openingSystemSettings = false
            restoreImmersiveSystemUi()
        }
        return launched
    }

    /**
     * Focus also comes back when dialogs or system overlays close, and immersive mode is reapplied
     * then too.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 正在打开系统设置时不恢复沉浸式；返回页面后再恢复。
        if (hasFocus && !openingSystemSettings) {
            applyImmersiveSystemUi()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent that getIntent returns, so later reads see the new extras.
        setIntent(intent)
        // 复用当前 Activity 时，在下一动画帧标记页面转场完成。
        val transitionId = intent.getLongExtra(
            "com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID",
            0L
        )
        // 0 means no transition id was supplied, so nothing is marked.
        if (transitionId == 0L) return
        window.decorView.postOnAnimation {
            CorePageTransitionGate
                .markTransitionFirstFrameRendered(transitionId)
        }
    }

    override fun onResume() {
        flowTrace.event("activity.resume")
        super.onResume()
        // Clearing here covers the return from a settings page, so a later focus gain can reapply
        // immersive mode.
        openingSystemSettings = false
        // Hosts are activated only for pages that set the standard content, since only that
        // content composes CoreProminentNoticeHost.
        if (shouldSetContentOnCreate) {
            CoreProminentNoticeManager.activateHost(prominentNoticeHostId)
        }
        CoreLogger.perf(
            "PageTrace",
            "activity_on_resume activity=${javaClass.simpleName} sinceCreate=${SystemClock.elapsedRealtime() - createStartElapsedMillis}ms"
        )
    }

    override fun onPause() {
        // Deactivated before super.onPause, so a paused page is no longer the active notice host.
        CoreProminentNoticeManager.deactivateHost(prominentNoticeHostId)
        CoreLogger.perf("PageTrace", "activity_on_pause activity=${javaClass.simpleName}")
        super.onPause()
    }

    override fun onDestroy() {
        flowTrace.event("activity.destroy")
        // Removing the frame listener and the language listener here keeps either from calling
        // into a destroyed activity.
        removeFrameTrace?.invoke()
        removeFrameTrace = null
        CoreProminentNoticeManager.deactivateHost(prominentNoticeHostId)
        LanguageManager.unregisterLanguageChangedListener(appLanguageChangedListener)
        CoreLogger.perf("PageTrace", "activity_on_destroy activity=${javaClass.simpleName}")
        super.onDestroy()
    }

    // ==================== 子类必须实现的方法 ====================

    /**
     * 页面主内容。
     */
    @Composable
    protected abstract fun ScreenContent()

    // ==================== 子类可选覆盖的方法 ====================

    /**
     * 是否在 onCreate 中通过 [setContent] 设置标准页面内容。
     */
    protected open val shouldSetContentOnCreate: Boolean = true

    /**
     * Activity 级背景。为 null 时页面 [Surface] 使用主题背景色，否则 Surface 透明。
     */
    protected open val activityBackgroundSpec: ActivityBackgroundSpec? = null

    /**
     * FullScreenOverlay：在 ScreenContent 之后渲染、覆盖在主内容区之上的全屏层，默认为空。
     */
    @Composable
    protected open fun FullScreenOverlay() {}

    /** 是否由本页自行呈现主机连接状态；为 false 时显示 [CoreMasterConnectionHost]。 */
    protected open val handlesMasterConnectionPresentation: Boolean get() = false

    /** 是否允许本页触发主机连接恢复。 */
    protected open val allowsMasterRecovery: Boolean get() = false

    /**
     * 等待本 Activity 的首帧绘制完成。
     */
    protected suspend fun awaitActivityFirstFrame() {
        // Returns at once after the first draw; when shouldSetContentOnCreate is false nothing in
        // this class completes the deferred, so the call suspends until cancelled.
        activityFirstFrameRendered.await()
    }

    /** 首帧绘制后是否标记启动目标页就绪。 */
    protected open val marksStartupDestinationReady: Boolean
        get() = true
}
