/*
 * Renders the detail page for one managed app: a pinned top bar above a scrolling column of hero,
 * an optional screenshot strip and a body. Every gap and padding is picked by orientation, and
 * landscape gets the larger sizes. The screen keeps no state except the scroll position and passes
 * the app, download progress and callbacks on to the section components.
 */
package com.selvero.xyxpos.manager

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.component.appManagerBackground
import com.selvero.xyxpos.manager.component.AppManagerDetailBody
import com.selvero.xyxpos.manager.component.AppManagerDetailHero
import com.selvero.xyxpos.manager.component.AppManagerDetailTopBar
import com.selvero.xyxpos.manager.component.AppManagerScreenshotStrip

/**
 * downloadState may be null and goes to the hero unchanged; isLoading defaults to false, so
 * callers can leave it out.
 */
@Composable
fun AppManagerDetailScreen(
    app: AppManagerAppUiState,
    downloadState: AppManagerDownloadProgressUiState?,
    onBackClick: () -> Unit,
    onActionClick: (AppManagerAppUiState) -> Unit,
    isLoading: Boolean = false
) {
    // Any orientation other than portrait, including undefined, gets the landscape sizes.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // Used between sections: 16 sdp in portrait, 24 in landscape.
    val sectionGap = (if (isPortrait) 16 else 24).sdp()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appManagerBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Kept outside the scrolling column, so it stays in place while the content scrolls.
            AppManagerDetailTopBar(app = app, onBackClick = onBackClick)

            // Padding comes after verticalScroll, so it lies inside the scrolled content and moves
            // with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        horizontal = (if (isPortrait) 28 else 42).sdp(),
                        vertical = (if (isPortrait) 20 else 34).sdp()
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AppManagerDetailHero(
                    app = app,
                    downloadProgressState = downloadState,
                    onActionClick = onActionClick,
                    modifier = Modifier.padding(bottom = sectionGap),
                    isLoading = isLoading
                )
                // Screenshot strip only when at least one resource has a usable URL
                if (app.resources.any { it.url.isNotBlank() }) {
                    AppManagerScreenshotStrip(app = app)
                    // Without screenshots this spacer is skipped too, so the hero's bottom padding
                    // alone separates it from the body.
                    Spacer(modifier = Modifier.height(sectionGap))
                }
                AppManagerDetailBody(app = app)
                // Leaves trailing room below the body: 16 sdp in portrait, 30 in landscape.
                Spacer(modifier = Modifier.height((if (isPortrait) 16 else 30).sdp()))
            }
        }
    }
}
