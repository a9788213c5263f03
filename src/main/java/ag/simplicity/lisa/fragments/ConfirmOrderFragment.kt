/*
 * Shows the final confirmation of the order held in the shared OrderInfo singleton. A delivery
 * address is filled in only for L2C orders, and the delivery hint comes from WarehouseService. The
 * root view takes focus and listens for keys so the back key is swallowed. The finish button is
 * the only way out: it clears OrderInfo and pops the whole back stack.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.OrderInfo
import ag.simplicity.lisa.R
import ag.simplicity.lisa.service.WarehouseService
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager

class ConfirmOrderFragment : BaseChildFragment(), View.OnKeyListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_confirm_order, container, false)
        // The root view must be focusable in touch mode and hold focus to receive key events such
        // as back through onKey.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonFinish).setOnClickListener {
            // delete our current orderInfo
            OrderInfo.getInstance().resetOrderInfo()
            // The order data is reset before the stack is popped, so the cleared state is in place
            // when the earlier screens come back.
            popEveryFragment()
        }

        val orderInfo = OrderInfo.getInstance()

        if(orderInfo.isL2C) {
            requireView().findViewById<TextView>(R.id.textViewFullName).let {
                it.text = orderInfo.customerName
            }

            requireView().findViewById<TextView>(R.id.textViewStreet).let {
                it.text = orderInfo.customerL2CStreet + " " + orderInfo.customerL2CStreetNumber
            }

            requireView().findViewById<TextView>(R.id.textViewCity).let {
                it.text = orderInfo.customerL2CPostalCode + " " + orderInfo.customerL2CCity
            }
        } else {
            // Orders that are not L2C have no delivery address, so the whole address block is
            // hidden.
            requireView().findViewById<LinearLayout>(R.id.layoutDeliveryAddress).let {
                it.visibility = View.GONE
            }
        }

        if(orderInfo.isProductOrder) {
            // Product orders take the hint from the warehouse's selected product; outfit orders
            // use the value from retrieveHighestDeliveryDateFromOutfitProducts and a different
            // format string.
            requireView().findViewById<TextView>(R.id.textViewDeliveryDate).text = getString(R.string.deliveryHintForOrderL2C, WarehouseService.sharedInstance
                .retrieveDeliveryHint(activity, WarehouseService.sharedInstance.selectedProduct))
        } else {
            val deliveryHint = WarehouseService.sharedInstance
                    .retrieveDeliveryHint(activity, orderInfo.retrieveHighestDeliveryDateFromOutfitProducts())
            requireView().findViewById<TextView>(R.id.textViewDeliveryDate).text = getString(R.string.deliveryHintForOrder, deliveryHint)
        }

        // The finish button is made visible only after all texts above have been filled.
        requireView().findViewById<Button>(R.id.buttonFinish).visibility = View.VISIBLE
    }

    private fun popEveryFragment() {
        // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry in one call.
        requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Swallow the back key so this screen can only be left via the finish button
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    return true
                }
            }
        }
        return false
    }
}
