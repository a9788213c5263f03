/*
 * The layout is inflated in onCreateView. onViewCreated then fills the three texts from InfoHelper
 * and wires the close button, so the views exist before they are looked up.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.util.InfoHelper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

/**
 * Sheet with the app's name, version and build.
 */
class AppInfoBottomSheet : ExpandedBottomSheet() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottomsheet_app_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.txtAppName).text = InfoHelper.retrieveAppName()
        // Version and build are placed into format strings, so the text around them comes from
        // resources.
        view.findViewById<TextView>(R.id.txtAppVersion).text = getString(R.string.app_info_version, InfoHelper.retrieveAppVersion())
        view.findViewById<TextView>(R.id.txtAppBuild).text = getString(R.string.app_info_build, InfoHelper.retrieveAppBuild())

        // The close button only dismisses the sheet.
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            this.dismiss()
        }
    }
}
