/*
 * Base sheet that opens fully expanded instead of at its peek height. It keeps the dialog made by
 * the Material base class in a protected field, and each show listener sets that dialog's behavior
 * to STATE_EXPANDED. Reading the field before onCreateDialog throws, because it is lateinit.
 */
package ag.simplicity.lisa.bottomsheets

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class ExpandedBottomSheet: BottomSheetDialogFragment() {
    protected lateinit var bottomSheetDialog: BottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Expansion is applied each time the dialog is shown. Subclasses may use `bottomSheetDialog` only
        // after onCreateDialog has run.
        bottomSheetDialog.setOnShowListener { setExpandedState() }


        return bottomSheetDialog
    }

    private fun setExpandedState() {
        val bottomSheetBehavior = bottomSheetDialog.behavior
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
