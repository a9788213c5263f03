/*
 * Shows a four-digit PIN screen: a hidden edit text receives the typing, and four text views show
 * its length as dots. The activity is itself the text watcher, registered in onCreate after the
 * views are looked up. Each change redraws the dots. Once four characters are in, the entry is
 * checked against today's date. A match opens the developer settings screen; otherwise the dots
 * turn red and everything is cleared one second later.
 */
package ag.simplicity.lisa

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date

class DevPINCodeActivity : AppCompatActivity(), TextWatcher {

    /**
     * Holds the four digit views in display order; view i shows a dot once at least i+1 characters
     * are typed.
     */
    private val characterList = ArrayList<TextView?>()
    private var mPinHiddenEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dev_pincode)
        initTextFields()
        initCancelButton()
        setPINListeners()

        if (mPinHiddenEditText != null) {
            // The keyboard is forced visible only if the hidden field actually took focus.
            if (mPinHiddenEditText!!.requestFocus())
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun initTextFields() {
        val pin_first_edittext: TextView = findViewById(R.id.pin_first_text)
        characterList.add(pin_first_edittext)
        val pin_second_edittext: TextView = findViewById(R.id.pin_second_text)
        characterList.add(pin_second_edittext)
        val pin_third_edittext: TextView = findViewById(R.id.pin_third_text)
        characterList.add(pin_third_edittext)
        val pin_forth_edittext: TextView = findViewById(R.id.pin_forth_text)
        characterList.add(pin_forth_edittext)
        mPinHiddenEditText = findViewById(R.id.pin_hidden_edittext)
    }

    private fun initCancelButton() {
        val cancelButton: Button = findViewById(R.id.cancel_button)

        cancelButton.setOnClickListener {
            onBackPressed()
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateCharacterList(s)

        // The check runs only at exactly four characters. For example, on 2 March the entry 0302
        // matches.
        if (s.length == 4) {
            if (isPasswordValid(s)) {
                val intent = Intent(this, DevSettingActivity::class.java)
                startActivity(intent)
            } else
                performPasswordReset()
        }
    }

    private fun performPasswordReset() {
        characterList.forEach {
            it?.setTextColor(Color.RED)
        }
        // When the delay ends, the field is cleared, which fires onTextChanged again with an empty
        // string and blanks the dots, and their colour is set back to black.
        Handler().postDelayed({
            resetInput()
        }, 1000)
    }

    private fun resetInput() {
        mPinHiddenEditText?.setText("")
        resetCharacterList()
        mPinHiddenEditText?.requestFocus()
    }

    private fun resetCharacterList() {
        for (tv in characterList) {
            tv?.text = ""
            tv?.setTextColor(Color.BLACK)
        }
    }

    // The PIN is the current month and day.
    private fun isPasswordValid(s: CharSequence): Boolean {
        // A SimpleDateFormat built without a locale uses the device's default locale and time
        // zone.
        val sdf = SimpleDateFormat("MMdd")
        val currentDate = sdf.format(Date())
        return currentDate == s.toString()
    }

    private fun updateCharacterList(s: CharSequence) {
        for (index in 0 until characterList.size) {
            if (index < s.length)
                characterList[index]?.text = "\u2022"
            else
                characterList[index]?.text = ""
        }
    }

    private fun setPINListeners() {
        mPinHiddenEditText?.addTextChangedListener(this)
    }
}
