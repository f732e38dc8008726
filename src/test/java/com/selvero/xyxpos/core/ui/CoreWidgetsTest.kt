/*
 * Drives the core Compose widgets through their semantics tree on a 1920x1080dp window. The
 * widgets covered are auto-size text, managed text fields that trim pasted input, the dropdown
 * selector, the segmented IP address view, the elapsed duration text, and the empty and loading
 * views. Each test hosts content with launchCompose and finds nodes by test tag, text or semantics
 * property. It then acts through the layout, setText and click wrappers, which idle the main
 * looper so recomposition has happened before the next assertion.
 */
package com.selvero.xyxpos.core.ui

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.ui.widght.AutoElapsedDurationText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreDropdownSelector
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import com.selvero.xyxpos.core.ui.widght.normalizeManagedTextInput
import com.selvero.xyxpos.core.util.CoreTimeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Auto-size text, managed text fields, dropdown selector, IP address view, elapsed duration, empty and loading views. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1080dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreWidgetsTest {

    @After
    fun tearDown() = closeComposeHosts()

    /**
     * Asks the node for its current text layout; single() fails unless the node yields exactly one
     * result.
     */
    private fun SemanticsNode.layout(): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.single()
    }

    /**
     * Replaces the whole field text the way input would, then idles so onValueChange and
     * recomposition have run.
     */
    private fun SemanticsNode.setText(text: String) {
        config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idleMain()
    }

    /**
     * Fails if the node has no click action; idles afterwards so the resulting state shows.
     */
    private fun SemanticsNode.click() {
        config[SemanticsActions.OnClick].action!!.invoke()
        idleMain()
    }

    @Test
    fun autoSizeTextShrinksUntilItFitsThenFallsBackToMoreLines() {
        launchCompose {
            Column {
                CoreAutoSizeText(
                    text = "Confirm payment",
                    modifier = Modifier.width(150.dp).testTag("shrink"),
                    fontSize = 40.sp,
                    minFontSize = 10.sp,
                )
                CoreAutoSizeText(
                    text = "Confirm payment now",
                    modifier = Modifier.width(60.dp).testTag("wrap"),
                    fontSize = 40.sp,
                    minFontSize = 12.sp,
                    maxLines = 1,
                    minLines = 2,
                )
            }
        }
        // A full second of looper time, so the widgets' resizing has settled before their layouts
        // are read.
        idleMain(1_000)
        val shrunk = nodeWithTag("shrink").layout()
        // The font size the final layout used, in sp.
        val size = shrunk.layoutInput.style.fontSize.value
        // Smaller than the requested 40 but not below the 10 floor.
        assertTrue("font size $size", size < 40f && size >= 10f)
        assertFalse(shrunk.didOverflowWidth || shrunk.didOverflowHeight)
        // Even the smallest size overflows one line, so the text gets its second line.
        assertEquals(2, nodeWithTag("wrap").layout().layoutInput.maxLines)
    }

    @Test
    fun managedTextFieldsTrimPastedInputButKeepTypedSpaces() {
        var basic by mutableStateOf("")
        var outlined by mutableStateOf("")
        launchCompose {
            Column {
                CoreManagedBasicTextField(value = basic, onValueChange = { basic = it }, modifier = Modifier.testTag("basic"))
                CoreManagedOutlinedTextField(value = outlined, onValueChange = { outlined = it }, modifier = Modifier.testTag("outlined"))
            }
        }
        // A whole-text paste with leading spaces and a trailing newline is trimmed at both ends.
        nodeWithTag("basic").setText("  10.0.0.8 \n")
        nodeWithTag("outlined").setText(" http://127.0.0.1:9000\n")
        assertEquals("10.0.0.8", basic)
        assertEquals("http://127.0.0.1:9000", outlined)
        // Appending one space to the current value keeps the space, so ordinary typing is not
        // stripped.
        nodeWithTag("basic").setText("10.0.0.8 ")
        assertEquals("10.0.0.8 ", basic)
        // Only the inserted part is trimmed: a paste in the middle keeps both ends.
        assertEquals("[42]", normalizeManagedTextInput("[]", "[ 42\n]"))
    }

    @Test
    fun dropdownSelectorShowsTheSelectedLabelOrTheFallbackAndToggles() {
        // B starts selected; the items include an empty key whose label is blank.
        var selected by mutableStateOf<String?>("B")
        // Counts onToggleExpanded calls.
        var toggles = 0
        launchCompose {
            CoreDropdownSelector(
                items = listOf("A", "B", ""),
                selectedKey = selected,
                // Kept closed: an open menu is a popup window whose frames never settle under
                // Robolectric's paused looper.
                expanded = false,
                fallbackLabel = "None",
                itemKey = { it },
                itemLabel = { if (it.isEmpty()) "" else "Item $it" },
                onToggleExpanded = { toggles++ },
                onDismissRequest = {},
                onItemClick = {},
            )
        }
        // The selected key shows as its label, "Item B".
        assertTrue("Item B" in allTexts())
        // With the menu closed, the first clickable node is taken as the selector's anchor.
        allNodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null }.click()
        assertEquals(1, toggles)
        // No match, and a match whose label is blank, both show the fallback label.
        selected = "Z"
        // Lets the state change recompose before texts are read.
        idleMain()
        assertTrue("None" in allTexts())
        selected = ""
        idleMain()
        assertTrue("None" in allTexts())
    }

    @Test
    fun ipAddressViewSplitsJoinsAndCapsSegments() {
        var address by mutableStateOf("10.0.0.1")
        launchCompose { IPAddressView(value = address, onValueChange = { address = it }) }
        val segments = allNodes().filter { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        // The address is split on dots into four editable segments, in order.
        assertEquals(listOf("10", "0", "0", "1"), segments.map { it.texts().single() })
        // 256 is not kept: the last segment becomes 25, and the joined address follows.
        segments[3].setText("256")
        assertEquals("10.0.0.25", address)
        // The letter is dropped, leaving 7 in the second segment.
        segments[1].setText("7a")
        assertEquals("10.7.0.25", address)
    }

    @Test
    fun elapsedDurationShowsSecondsThenLargestUnits() {
        // Start time in storage format; now begins 59 seconds later.
        val start = CoreTimeManager.formatStorageDateTime(1_700_000_000_000L)
        var now by mutableLongStateOf(1_700_000_000_000L + 59_000L)
        launchCompose {
            val state = remember { derivedStateOf { now } }
            AutoElapsedDurationText(storageDateTime = start, currentTimeMillisState = state)
        }
        // Under a minute, seconds alone are shown.
        assertTrue("Base s 59" in allTexts())
        // 90,061 s = 1 d (86,400) + 1 h (3,600) + 1 min (60) + 1 s; once larger units apply, the
        // seconds are not shown.
        now = 1_700_000_000_000L + 90_061_000L
        idleMain()
        assertTrue(allTexts().toString(), "Base d 1 Base h 1 Base min 1" in allTexts())
    }

    @Test
    fun emptyAndLoadingViews() {
        var message by mutableStateOf<String?>(null)
        launchCompose {
            Column {
                CoreEmptyView(modifier = Modifier.width(600.dp), message = message)
                CoreContentLoadingView()
            }
        }
        // With a null message, both the title and a default description show.
        assertTrue(allTexts().containsAll(listOf("Base no data", "Base there is currently no content to display")))
        // The loading view exposes an indeterminate progress indicator.
        assertTrue(allNodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate })
        // An empty message, unlike null, removes the default description.
        message = ""
        idleMain()
        assertFalse("Base there is currently no content to display" in allTexts())
    }
}
