package dev.dorlevel.runemobile

import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo

/**
 * Soft-keyboard and hardware-key input for the game view.
 *
 * Text committed by the IME via commitText() is routed through JvmLauncher.text() so the client
 * receives the exact typed string. sendKeyEvent() handles non-character keys (Enter, Backspace,
 * arrows) and falls back to the key's unicode character for everything else.
 *
 * getCursorCapsMode returns 0 so auto-capitalization is never requested from the IME.
 */
class GameInputConnection(view: MainActivity.GameInputView, private val activity: MainActivity) :
    BaseInputConnection(view, false) {

    /**
     * Return reaches the client before the activity is told; only IME_ACTION_NEXT passes true to
     * onImeEnter, and every action code is reported as handled.
     */
    override fun performEditorAction(actionCode: Int): Boolean {
        JvmLauncher.keyStroke(KEYSYM_RETURN)
        activity.onImeEnter(actionCode == EditorInfo.IME_ACTION_NEXT)
        return true
    }

    override fun getCursorCapsMode(reqModes: Int): Int = 0

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val s = text?.toString() ?: ""
        // Null or empty commits send nothing but still report success to the IME.
        if (s.isNotEmpty()) JvmLauncher.text(s)
        return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // Only characters before the cursor become Backspace strokes; afterLength is ignored and a
        // negative count sends none.
        repeat(beforeLength.coerceAtLeast(0)) { JvmLauncher.keyStroke(KEYSYM_BACKSPACE) }
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN produces input, so each press yields one stroke; the matching ACTION_UP
        // is consumed here.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                JvmLauncher.keyStroke(KEYSYM_RETURN)
                activity.onImeEnter(false)
            }
            KeyEvent.KEYCODE_DEL -> JvmLauncher.keyStroke(KEYSYM_BACKSPACE)
            KeyEvent.KEYCODE_DPAD_LEFT -> JvmLauncher.keyStroke(KEYSYM_LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> JvmLauncher.keyStroke(KEYSYM_RIGHT)
            KeyEvent.KEYCODE_DPAD_UP -> JvmLauncher.keyStroke(KEYSYM_UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> JvmLauncher.keyStroke(KEYSYM_DOWN)
            else -> {
                // unicodeChar is 0 for keys with no printable character, such as modifiers, and
                // those send nothing.
                val ch = event.unicodeChar
                if (ch != 0) JvmLauncher.text(ch.toChar().toString())
            }
        }
        return true
    }

    // AWT key codes expected by the client.
    private companion object {
        const val KEYSYM_BACKSPACE = 8
        const val KEYSYM_RETURN = 10
        const val KEYSYM_LEFT = 37
        const val KEYSYM_UP = 38
        const val KEYSYM_RIGHT = 39
        const val KEYSYM_DOWN = 40
    }
}
