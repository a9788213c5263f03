/*
 * Inflates a search field layout and adds a clear icon that appears only while the field holds
 * text. On each tap release, a touch listener focuses the field and shows the keyboard. If the tap
 * lands on the right-hand drawable, it also empties the field. A text watcher adds or removes that
 * drawable as the text changes. Both listeners look up the same field by id each time they run.
 */
package ag.simplicity.lisa

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager

import androidx.constraintlayout.widget.ConstraintLayout

class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    init {
        inflate(context, R.layout.custom_searchview, this)

        findViewById<TextInputEditTextV2>(R.id.textViewSearch).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                findViewById<TextInputEditTextV2>(R.id.textViewSearch).requestFocus()

                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                    findViewById(R.id.textViewSearch),
                    InputMethodManager.SHOW_IMPLICIT
                )

                // Index 2 of compoundDrawables is the right-hand drawable. A tap counts as on the
                // icon when its x lies within the icon's width of the right edge; for a 300 px
                // field with a 20 px icon, that means x ≥ 280.
                if (findViewById<TextInputEditTextV2>(R.id.textViewSearch).compoundDrawables[2] != null) {
                    if (event.x >= (findViewById<TextInputEditTextV2>(R.id.textViewSearch).width - findViewById<TextInputEditTextV2>(
                            R.id.textViewSearch
                        ).compoundDrawables[2].bounds.width())
                    ) {
                        findViewById<TextInputEditTextV2>(R.id.textViewSearch).setText("")

                        // A tap on the clear icon empties the field
                        return@setOnTouchListener true
                    }
                }
            }
            // Returning false lets the field handle the touch normally, for example to place the
            // cursor.
            return@setOnTouchListener false
        }

        findViewById<TextInputEditTextV2>(R.id.textViewSearch).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (findViewById<TextInputEditTextV2>(R.id.textViewSearch).text == null ||
                    findViewById<TextInputEditTextV2>(R.id.textViewSearch).text!!.toString().isEmpty()
                ) {
                    findViewById<TextInputEditTextV2>(R.id.textViewSearch).setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, 0
                    )
                } else {
                    // The icon is set only when it is missing, so it is not replaced on every
                    // keystroke.
                    if (findViewById<TextInputEditTextV2>(R.id.textViewSearch).compoundDrawables[2] == null) {
                        findViewById<TextInputEditTextV2>(R.id.textViewSearch).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_clear_search, 0
                        )
                    }
                }
            }
        })
    }
}
