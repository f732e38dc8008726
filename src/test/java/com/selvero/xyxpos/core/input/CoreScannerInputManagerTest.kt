/*
 * Feeds key events straight to CoreScannerInputManager.handleKeyEvent, the way a keyboard-wedge
 * scanner would deliver them. Text ending in Enter goes to plain listeners, self-pay order codes
 * are parsed and go to order QR listeners instead, and no keys are taken while an editor has
 * declared text input active. Listeners and the text-input flag live in the process-wide manager,
 * so @After removes them.
 */
package com.selvero.xyxpos.core.input

import android.app.Application
import android.view.KeyCharacterMap
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreScannerInputManagerTest {
    private val scans = mutableListOf<String>()
    private val orders = mutableListOf<SelfPayOrderQrParseResult>()
    private val listener = object : CoreScannerInputManager.Listener {
        override fun onScanResult(result: String) { scans += result }
    }
    private val orderListener = object : CoreScannerInputManager.OrderQrListener {
        override fun onOrderQrResult(result: SelfPayOrderQrParseResult) { orders += result }
    }

    /** Types the text as a keyboard-wedge scanner does, one key event per character. */
    private fun scan(text: String) =
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .forEach { CoreScannerInputManager.handleKeyEvent(it) }

    @After
    fun removeListeners() {
        CoreScannerInputManager.removeListener(listener)
        CoreScannerInputManager.removeOrderQrListener(orderListener)
        // The text-input flag is set per owner, so the test clears the entry it made under its own
        // instance.
        CoreScannerInputManager.setTextInputActive(this, false)
    }

    @Test
    fun keysEndingInEnterCommitTextAndSelfPayCodesGoToQrListeners() {
        CoreScannerInputManager.addListener(listener)
        CoreScannerInputManager.addOrderQrListener(orderListener)

        scan("ab12\n")
        // The leading zeros in "00123" parse away, giving order 123.
        scan("Self-PayByPos-00123\n")
        // A code whose number is 0 is reported to the QR listener as Invalid.
        scan("Self-PayByPos-0\n")

        // Self-pay codes reach only the order QR listener, never the plain listener.
        assertEquals(listOf("ab12"), scans)
        assertEquals(listOf(SelfPayOrderQrParseResult.Valid(123), SelfPayOrderQrParseResult.Invalid), orders)
    }

    @Test
    fun onScreenKeyboardTypingIntoAnEditorIsLeftAlone() {
        CoreScannerInputManager.addListener(listener)
        CoreScannerInputManager.setTextInputActive(this, true)
        // A single key-down from the virtual keyboard device, the kind an on-screen keyboard
        // sends.
        val key = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0)
        // false means the manager did not consume the key, so it goes on to the editor.
        assertFalse(CoreScannerInputManager.handleKeyEvent(key))
        CoreScannerInputManager.removeListener(listener)
        // The order QR listener was never added in this test, so removing the plain listener
        // leaves no listeners.
        assertFalse(CoreScannerInputManager.hasListeners())
    }
}
