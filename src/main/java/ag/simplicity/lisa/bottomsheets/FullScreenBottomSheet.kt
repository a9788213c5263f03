/*
 * Base sheet that, each time its dialog is shown, stretches the fragment's root view to the
 * display height in pixels and expands the sheet. If the fragment has no context at that moment,
 * it skips the resize and records a FullScreenException with Crashlytics, naming the tag of the
 * activity's last fragment. The sheet is still expanded in that case. DetailInfoBottomSheet builds
 * on it.
 */
package ag.simplicity.lisa.bottomsheets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class FullScreenBottomSheet: BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog.setOnShowListener {
            setFullScreen(bottomSheetDialog)
        }

        return bottomSheetDialog
    }

    private fun setFullScreen(bottomSheetDialog: BottomSheetDialog) {
        if (context != null) {
            // view is the fragment's root view; if it or its layout params are null, the height is
            // left unchanged.
            val bottomSheet: View? = view
            val params = bottomSheet?.layoutParams

            val windowHeight = getWindowHeight()

            if (params != null) {
                params.height = windowHeight
                // The layout params are assigned back to the view so the new height takes effect
                // in the next layout pass.
                bottomSheet?.layoutParams = params
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(
                FullScreenException(
                    "FullScreenBottomSheet context is null in fragment: " + (this.activity?.supportFragmentManager?.fragments?.last()?.tag ?: "null")
                )
            )
        }
        val bottomSheetBehavior = bottomSheetDialog.behavior
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * This is only called after context was checked for null, since requireContext would throw
     * otherwise.
     */
    private fun getWindowHeight(): Int {
        // Calculate window height for fullscreen use
        val displayMetrics = DisplayMetrics()
        (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

}
