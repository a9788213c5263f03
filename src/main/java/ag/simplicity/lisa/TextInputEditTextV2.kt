/*
 * Extends the material text input field with the three standard view constructors and a back-key
 * hook. When the back key is released, before the input method handles it, the field clears its
 * focus. The event is then still passed to the superclass unchanged.
 */
package ag.simplicity.lisa

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import com.google.android.material.textfield.TextInputEditText

class TextInputEditTextV2 : TextInputEditText {

    constructor(context: Context) :
            super(context)

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    // Drops focus when the back key closes the keyboard.
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
