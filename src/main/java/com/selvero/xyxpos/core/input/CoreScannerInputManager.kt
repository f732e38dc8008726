/*
 * Collects rapid key input into one buffer tied to a single input device. When Enter or a line
 * break arrives, it passes the trimmed text to SelfPayOrderQrParser and routes the result:
 * NotMatched text goes to Listener instances, and prefixed results, valid or invalid, go to
 * OrderQrListener instances. handleKeyEvent is the entry point. Forwarded ACTION_MULTIPLE text and
 * single key presses share the buffer, gap timer and device id, so switching devices or pausing
 * past the timeout discards partial input. While any text-input owner is registered,
 * virtual-keyboard events are left to the editor.
 */
package com.selvero.xyxpos.core.input

import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 快速连续字符扫码器输入管理，按输入设备缓冲字符并分发扫码结果。
 */
object CoreScannerInputManager {
    /**
     * 自助收款扫码回调接口，接收业务二维码解析结果。
     *
     * 该接口只接收已匹配业务码前缀的结果。
     */
    interface OrderQrListener {
        /** 扫码业务码解析结果回调，可能是订单二维码，也可能是无效业务码。 */
        fun onOrderQrResult(result: SelfPayOrderQrParseResult)
    }

    /**
     * 普通扫码回调监听器，接收当前输入缓冲按“扫码完成分隔符”提交的文本。
     */
    interface Listener {
        /** 一次快速连续字符输入完成后，接收扫码得到的文本内容。 */
        fun onScanResult(result: String)
    }

    /**
     * Longest pause allowed between inputs of one scan. For example, keys at 1000 ms and 1900 ms
     * are 900 ms apart, so the buffer is emptied before the second key is taken.
     */
    private const val INPUT_GAP_TIMEOUT_MILLIS = 800L

    private val listeners = CopyOnWriteArraySet<Listener>()
    private val orderQrListeners = CopyOnWriteArraySet<OrderQrListener>()
    /**
     * Objects that currently hold an editor in edit mode. A non-empty set makes the manager ignore
     * virtual-keyboard input; duplicates collapse into one entry.
     */
    private val textInputOwners = CopyOnWriteArraySet<Any>()
    private val inputBuffer = StringBuilder()

    private var lastInputElapsedMillis: Long = 0L
    /**
     * Device whose characters are in inputBuffer; it is null until the first accepted event.
     */
    private var bufferedDeviceId: Int? = null


    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
        // A half-read scan is dropped once no listener of either kind is left to receive it.
        clearPendingInputWhenUnused()
    }

    fun addOrderQrListener(listener: OrderQrListener) {
        orderQrListeners.add(listener)
    }

    fun removeOrderQrListener(listener: OrderQrListener) {
        orderQrListeners.remove(listener)
        clearPendingInputWhenUnused()
    }

    fun hasListeners(): Boolean = listeners.isNotEmpty() || orderQrListeners.isNotEmpty()

    /**
     * 标记某个文本输入界面已处于编辑态，避免内置键盘输入误触发扫码回调。
     */
    fun setTextInputActive(owner: Any, active: Boolean) {
        // Pending virtual-keyboard characters are discarded so they cannot join with later text.
        if (active) {
            textInputOwners.add(owner)
            if (bufferedDeviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) {
                inputBuffer.clear()
                lastInputElapsedMillis = 0L
            }
        } else {
            textInputOwners.remove(owner)
        }
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        val characters = event.characters

        // Forwarded text uses the same buffer. It is consumed only when listeners exist, and never
        // as soft-keyboard text while an editor is active.
        if (
            event.action == KeyEvent.ACTION_MULTIPLE &&
            !characters.isNullOrEmpty() &&
            hasListeners() &&
            (textInputOwners.isEmpty() || event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD)
        ) {
            selectInputDevice(event.deviceId)
            appendForwardedCharacters(characters)
            return true
        }

        if (
            event.action == KeyEvent.ACTION_DOWN &&
            (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            CoreLogger.i(
                "ScannerInput",
                "enter device=${event.deviceId} listeners=${listeners.size} orders=${orderQrListeners.size} textOwners=${textInputOwners.size} length=${inputBuffer.length}",
            )
        }

        // Listener presence, editor state and key code are checked before any state changes, so
        // rejected keys leave the buffer untouched.
        if (!shouldHandleScannerKeyEvent(
                hasListeners = hasListeners(),
                textInputActive = textInputOwners.isNotEmpty(),
                deviceId = event.deviceId,
                keyCode = event.keyCode,
            )
        ) {
            return false
        }

        // The key-up of an accepted key is consumed; only key-down changes the buffer.
        if (event.action == KeyEvent.ACTION_UP) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false

        selectInputDevice(event.deviceId)

        val now = SystemClock.elapsedRealtime()
        // An Enter that arrives after the timeout finds the buffer emptied here, so it dispatches
        // nothing.
        if (now - lastInputElapsedMillis > INPUT_GAP_TIMEOUT_MILLIS) {
            inputBuffer.clear()
        }
        lastInputElapsedMillis = now

        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Trimmed text is dispatched only when it is not blank; the buffer is emptied either
            // way.
            val result = inputBuffer.toString().trim()
            inputBuffer.clear()
            if (result.isNotBlank()) dispatchScanResult(result)
            return true
        }

        val unicodeChar = event.unicodeChar
        // Ctrl or Alt chords and keys without a character are not buffered and return false.
        if (unicodeChar > 0 && !event.isCtrlPressed && !event.isAltPressed) {
            inputBuffer.append(unicodeChar.toChar())
            return true
        }

        return false
    }

    private fun dispatchScanResult(result: String) {
        // Valid and Invalid reach only order listeners, and NotMatched reaches only plain
        // listeners, so each scan goes to exactly one group.
        val orderQrResult = SelfPayOrderQrParser.parse(result)
        CoreLogger.i(
            "ScannerInput",
            "dispatch length=${result.length} kind=${orderQrResult::class.java.simpleName} orders=${orderQrListeners.size} listeners=${listeners.size}",
        )
        if (orderQrResult == SelfPayOrderQrParseResult.NotMatched) {
            listeners.forEach { listener ->
                listener.onScanResult(result)
            }
        } else {
            orderQrListeners.forEach { listener ->
                listener.onOrderQrResult(orderQrResult)
            }
        }
    }

    private fun appendForwardedCharacters(characters: String) {
        val now = SystemClock.elapsedRealtime()
        // The gap is measured once per event, not per character, so one forwarded string counts as
        // a single input.
        if (now - lastInputElapsedMillis > INPUT_GAP_TIMEOUT_MILLIS) {
            inputBuffer.clear()
        }
        lastInputElapsedMillis = now

        // One string may hold several scans, because each CR or LF ends one. A1, LF, B2, LF
        // dispatches A1 and then B2; text after the last break stays buffered.
        characters.forEach { char ->
            if (char == '\n' || char == '\r') {
                val result = inputBuffer.toString().trim()
                inputBuffer.clear()
                if (result.isNotEmpty()) dispatchScanResult(result)
            } else {
                inputBuffer.append(char)
            }
        }
    }

    private fun clearPendingInputWhenUnused() {
        if (listeners.isEmpty() && orderQrListeners.isEmpty()) {
            inputBuffer.clear()
            lastInputElapsedMillis = 0L
        }
    }

    private fun selectInputDevice(deviceId: Int) {
        // Switching devices discards the other device's partial input and zeroes the timestamp.
        if (bufferedDeviceId != deviceId) {
            inputBuffer.clear()
            lastInputElapsedMillis = 0L
            bufferedDeviceId = deviceId
        }
    }

    /**
     * Decides from the passed values alone and reads no manager state.
     */
    internal fun shouldHandleScannerKeyEvent(
        hasListeners: Boolean,
        textInputActive: Boolean,
        deviceId: Int,
        keyCode: Int,
    ): Boolean {
        if (!hasListeners) return false
        if (textInputActive && deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) return false
        // Accepts digits, letters, comma, period, the punctuation codes from GRAVE through SLASH,
        // and both Enter keys. Anything else, such as DEL, is left to the window.
        return keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
            keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
            keyCode in KeyEvent.KEYCODE_GRAVE..KeyEvent.KEYCODE_SLASH ||
            keyCode == KeyEvent.KEYCODE_COMMA ||
            keyCode == KeyEvent.KEYCODE_PERIOD ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }
}
