/*
 * A per-instance scan buffer: callers feed KeyEvents through dispatch and get each completed,
 * trimmed value through onScan. Characters collect until Enter or a CR or LF in forwarded text,
 * and Backspace removes the last one. Unlike CoreScannerInputManager, it times input with each
 * event's own eventTime and keeps no listener or editor state. clear() resets the buffer, device
 * and time for reuse.
 */
package com.selvero.xyxpos.core.input

import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * 扫码和键盘输入缓冲收口。
 */
class CoreScannerKeyInput {
    private val buffer = StringBuilder()
    private var lastEventTime = 0L
    private var deviceId: Int? = null

    fun clear() {
        buffer.clear()
        deviceId = null
        lastEventTime = 0L
    }

    fun dispatch(
        event: KeyEvent,
        onScan: (String) -> Unit,
    ): Boolean {
        val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        val multipleCharacters = event.characters
        // When the event carries no character, the virtual keyboard's map is asked for the key
        // code with the same meta state.
        val printableCharacter = if (event.unicodeChar != 0) {
            event.unicodeChar
        } else {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).get(event.keyCode, event.metaState)
        }
        val printable = printableCharacter > 0 &&
            !Character.isISOControl(printableCharacter) &&
            !event.isCtrlPressed &&
            !event.isAltPressed
        val backspace = event.keyCode == KeyEvent.KEYCODE_DEL
        when (event.action) {
            // Releases of keys that a press would use are consumed; other non-down actions are
            // refused.
            KeyEvent.ACTION_UP -> return isEnter || printable || backspace
            KeyEvent.ACTION_DOWN,
            KeyEvent.ACTION_MULTIPLE -> Unit
            else -> return false
        }
        // Unusable presses return before the buffer, device or time change.
        if (!isEnter && !printable && !backspace && multipleCharacters.isNullOrEmpty()) return false

        val now = event.eventTime
        // A different device, or a gap over 800 ms, starts a fresh value.
        if (deviceId != event.deviceId || now - lastEventTime > 800L) {
            buffer.clear()
        }
        deviceId = event.deviceId
        lastEventTime = now

        // Control characters other than CR and LF are dropped.
        if (event.action == KeyEvent.ACTION_MULTIPLE && !multipleCharacters.isNullOrEmpty()) {
            multipleCharacters.forEach { char ->
                if (char == '\r' || char == '\n') {
                    complete(onScan)
                } else if (!Character.isISOControl(char)) {
                    buffer.append(char)
                }
            }
            return true
        }

        if (isEnter) {
            complete(onScan)
            return true
        }

        if (backspace) {
            if (buffer.isNotEmpty()) buffer.deleteCharAt(buffer.lastIndex)
            return true
        }

        if (printable) buffer.append(printableCharacter.toChar())
        return true
    }

    private fun complete(onScan: (String) -> Unit) {
        val value = buffer.toString().trim()
        buffer.clear()
        if (value.isNotEmpty()) onScan(value)
    }
}
