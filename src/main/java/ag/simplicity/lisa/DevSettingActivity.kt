/*
 * Lets the user edit the B2B server URL stored by WarehouseService. The field is filled with the
 * stored value when the screen opens. The finish button saves the typed text and starts
 * LoginActivity in a fresh task.
 */
package ag.simplicity.lisa

import ag.simplicity.lisa.service.WarehouseService

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

class DevSettingActivity : AppCompatActivity() {
    private var editTextB2B: EditText? = null
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dev_setting)
        init()
        loadSettings()
    }

    private fun init() {
        editTextB2B = findViewById(R.id.editTextB2BURL)
        findViewById<Button>(R.id.buttonFinished).setOnClickListener {
            saveSettings()
            val intent = Intent(this, LoginActivity::class.java)
            intent.apply {
                // These two flags together clear the existing task before starting LoginActivity,
                // so this screen and any screens beneath it are removed.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
    }

    private fun loadSettings() {
        editTextB2B?.setText(WarehouseService.sharedInstance.loadB2BSServerURL(this@DevSettingActivity))
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {
    }

    private fun saveSettings() {
        // The not-null assertion depends on init having run in onCreate, before the button could
        // be tapped.
        WarehouseService.sharedInstance.saveB2BServerURL(
            this@DevSettingActivity,
            editTextB2B!!.text.toString()
        )
    }
}
