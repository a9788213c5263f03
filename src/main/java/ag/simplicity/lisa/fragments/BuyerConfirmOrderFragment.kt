/*
 * Shows a buyer's order confirmation whose finish button goes back to the previous screen and
 * whose delivery text is built by nesting one string resource inside another.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.R
import ag.simplicity.lisa.util.UIUtil
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class BuyerConfirmOrderFragment : BaseChildFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_confirm_buyer_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        UIUtil.initLISAButtonWidth(requireView().findViewById<Button>(R.id.buttonFinish), requireContext())

        requireView().findViewById<Button>(R.id.buttonFinish).setOnClickListener {
            // Finishing uses the activity's back handling rather than a fragment transaction, so
            // the screen shown next is whatever the back stack holds below this one.
            requireActivity().onBackPressed()
        }

        val deliveryHintAtom = getString(R.string.deliveryHintTomorrow)
        // The tomorrow hint is passed as the format argument of the order hint resource, so this
        // screen states a fixed delivery day.
        val deliveryHint = getString(R.string.deliveryHintForOrder, deliveryHintAtom)
        val tvDeliveryHint = requireView().findViewById<TextView>(R.id.textViewDeliveryDate)
        tvDeliveryHint.text = deliveryHint
    }
}
