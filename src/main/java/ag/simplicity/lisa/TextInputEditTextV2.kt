package ag.simplicity.lisa

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import com.google.android.material.textfield.TextInputEditText

class TextInputEditTextV2 : TextInputEditText {

    constructor(context: Context) :
            super(context)

    constructor(context: Context, attribute_set: AttributeSet?) :
            super(context, attribute_set)

    constructor(context: Context, attribute_set: AttributeSet?, def_style_attribute: Int) :
            super(context, attribute_set, def_style_attribute)

    // Drops focus when the back key closes the keyboard.
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
