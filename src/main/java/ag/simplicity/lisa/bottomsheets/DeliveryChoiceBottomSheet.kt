/*
 * Lets the user choose between two delivery forms and opens the sheet for that form. Each button
 * writes the choice into the l2C flag of the OrderInfo singleton, dismisses this sheet and shows
 * the next one on the activity's fragment manager. The consumer path first asks
 * WarehouseService.loadL2CAuthorization. If that returns false, the flag stays as it was, no form
 * opens, and an alert explains the missing permission.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.OrderInfo
import ag.simplicity.lisa.R
import ag.simplicity.lisa.service.WarehouseService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class DeliveryChoiceBottomSheet : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "DeliveryChoiceBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_deliverychoice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.btnL2Store).setOnClickListener {
            OrderInfo.getInstance().l2C = false
            val newFragment = L2StoreFormBottomSheet()
            dismiss()
            // The new sheet is shown on the activity's fragment manager, not this fragment's child
            // manager, because this sheet has just been dismissed.
            newFragment.show(requireActivity().supportFragmentManager, L2StoreFormBottomSheet.TAG)
        }

        requireView().findViewById<ImageButton>(R.id.btnL2Consumer).setOnClickListener {
            if (WarehouseService.sharedInstance.loadL2CAuthorization(requireContext())){
                OrderInfo.getInstance().l2C = true
                val newFragment = L2ConsumerFormBottomSheet()
                dismiss()
                newFragment.show(requireActivity().supportFragmentManager, L2ConsumerFormBottomSheet.TAG)
            }
            else {
                openDialog(R.string.permission_L2C_title, R.string.permission_L2C_message)
            }

        }


    }

    /**
     * Builds an alert from the string resource IDs for title and message; its only button, OK,
     * just closes it.
     */
    private fun openDialog(titleID: Int, messageID: Int) {
        val dlg = AlertDialog.Builder(requireActivity())
        dlg.setMessage(messageID).setTitle(titleID)
        dlg.setPositiveButton(android.R.string.ok) { _,  _ -> }
        dlg.create().show()
    }
}
