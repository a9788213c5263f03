/*
 * Shows the logged-in user's login name and employee name from WarehouseService in a full-screen
 * sheet, with entry points to the system app settings, app info, password change and logout. All
 * wiring happens in onViewCreated, after onCreateView has returned the inflated layout, so
 * requireView is valid there. The app info and password actions open further sheets on the
 * activity's fragment manager. Logout deletes the stored login data and then navigates up to the
 * parent activity.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.UIUtil
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NavUtils

class SettingsBottomSheet : FullScreenBottomSheet() {

    companion object {
        const val TAG = "SettingsBottomSheet"
    }

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; every view is looked up and wired in onViewCreated.
        return inflater.inflate(R.layout.bottomsheet_settings, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lookups assign straight to non-null types, so the layout must contain every id
        // used here or the call fails with a NullPointerException.
        val txtUserName = requireView().findViewById<TextView>(R.id.txtUserName)
        txtUserName.text = WarehouseService.sharedInstance.loadLoginUser(requireContext())

        val txtFullUserName = requireView().findViewById<TextView>(R.id.txtFullUserName)
        txtFullUserName.text = WarehouseService.sharedInstance.loadCustomerEmployeeName(requireContext())

        val settingsTextView = requireView().findViewById<TextView>(R.id.txtSettings)
        settingsTextView.setOnClickListener {
            // A package: URI built from this app's package name makes the system open the details
            // page for this app.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri: Uri = Uri.fromParts("package", requireActivity().packageName, null)
            intent.data = uri
            startActivity(intent)
        }

        val appInfoTextView = requireView().findViewById<TextView>(R.id.txtAppInfo)
        appInfoTextView.setOnClickListener {
            val appInfoBottomSheet = AppInfoBottomSheet()
            // The sheet is shown through the activity's fragment manager, not this fragment's
            // child manager.
            appInfoBottomSheet.show(requireActivity().supportFragmentManager, "AppInfoBottomSheet")
        }

        val changePasswordTextView = requireView().findViewById<TextView>(R.id.txtChangePassword)
        changePasswordTextView.setOnClickListener {
            val changePasswordBottomSheet = ChangePasswordBottomSheet()
            changePasswordBottomSheet.show(requireActivity().supportFragmentManager, ChangePasswordBottomSheet.TAG)
        }

        val closeBtn = requireView().findViewById<Button>(R.id.btnClose)
        closeBtn.setOnClickListener {
            this.dismiss()
        }

        val logoutBtn = requireView().findViewById<Button>(R.id.btnLogout)
        UIUtil.initLISAButtonWidth(logoutBtn, requireContext())

        requireView().findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // Login data is deleted before leaving the screen. navigateUpFromSameTask requires the
            // activity to declare a parent activity, or it throws.
            WarehouseService.sharedInstance.deleteLoginData(requireActivity())
            NavUtils.navigateUpFromSameTask(requireActivity())
        }
    }

}
