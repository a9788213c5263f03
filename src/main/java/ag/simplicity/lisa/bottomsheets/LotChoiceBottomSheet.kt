/*
 * Lets the user choose how to order one product color for the given BuyerDetailBottomSheet, either
 * by tapping a lot in a list or by typing a quantity for each size. onViewCreated calls
 * updateLotView, which uses isLotOrderEnabled to show one of the two modes. In lot mode a tap
 * writes the lot amount into fragment.lotOrderAmount and calls setLotSelection. In size mode each
 * row's EditText writes into the shared fragment.sizeOrders list by size index, and the confirm
 * button calls setLotSelection only after isValidSizeOrder passes. Both modes dismiss the sheet
 * after handing the choice back.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.LotRecyclerViewAdapter
import ag.simplicity.lisa.model.Cart
import ag.simplicity.lisa.model.ProductColor
import ag.simplicity.lisa.model.ProductSize
import ag.simplicity.lisa.util.IClickListener

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout

/**
 * fragment receives the choice: this sheet writes its lotOrderAmount and sizeOrders directly and
 * then calls its setLotSelection.
 */
class LotChoiceBottomSheet(private val productColor: ProductColor,
                           private val fragment: BuyerDetailBottomSheet) : ExpandedBottomSheet() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottomsheet_lotchoice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateLotView()
    }

    /**
     * Each branch hides the other mode's views, so only one input path is visible. Lot rows commit
     * on tap, which is why the confirm button is hidden in lot mode.
     */
    private fun updateLotView() {
        if (!isLotOrderEnabled(productColor)) {
            val listView = view!!.findViewById<RecyclerView>(R.id.listViewLotChoice)
            listView.visibility = View.GONE
            showSizeViews(productColor)
            // Size mode sets the lot amount to 0, so an earlier lot choice is not kept next to the
            // size quantities.
            fragment.lotOrderAmount = 0
            view!!.findViewById<Button>(R.id.btnConfirmLot).setOnClickListener {
                // If validation fails, isValidSizeOrder has already shown a dialog, and the sheet
                // stays open so the entry can be corrected.
                if (isValidSizeOrder) {
                    fragment.setLotSelection()
                    dismiss()
                }
            }
        } else {
            var layout = view!!.findViewById<FlexboxLayout>(R.id.sizesContainer)
            layout.visibility = View.GONE
            var button = view!!.findViewById<Button>(R.id.btnConfirmLot)
            button.visibility = View.GONE
            val listView = view!!.findViewById<RecyclerView>(R.id.listViewLotChoice)
            listView.visibility = View.VISIBLE
            val listItemAdapter = LotRecyclerViewAdapter(productColor, object : IClickListener {
                override fun onClick(view: View, position: Int) {
                    // Adapter positions start at 0, so the first row gives a lot amount of 1 and
                    // the third row gives 3.
                    fragment.lotOrderAmount = position + 1
                    fragment.setLotSelection()
                    dismiss()
                }

                override fun onLongClick(view: View, position: Int) {}
            })
            listView.adapter = listItemAdapter
            listView.layoutManager = LinearLayoutManager(requireContext())
            listView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            // Lot mode empties the per-size quantities. Size mode keeps them so that earlier
            // entries prefill the rows in initSizeView.
            fragment.sizeOrders.clear()
        }
    }

    /**
     * Lot ordering needs every size available, a lot list, and a lot maximum that is unset or
     * nonzero. For example, maxOrderValueForLot 0 forces size mode even when lotList exists.
     */
    private fun isLotOrderEnabled(productColor: ProductColor): Boolean {
        return productColor.areAllSizesAvailable() && productColor.lotList != null && (productColor.maxOrderValueForLot == null || productColor.maxOrderValueForLot != 0)
    }

    private fun showSizeViews(productColor: ProductColor) {
        // The container is emptied first because rows are inserted at their size index and would
        // otherwise stack on old rows.
        view!!.findViewById<FlexboxLayout>(R.id.sizesContainer).removeAllViews()
        view!!.findViewById<FlexboxLayout>(R.id.sizesContainer).visibility = View.VISIBLE
        // After the loop this holds the index of the last size with nonzero stock, or 0 if none
        // has stock. initSizeView uses it to give that row the Done action.
        var lastAvailableSizeIndex = 0
        if (productColor.sizes != null) {
            for (productSize in productColor.sizes!!) {
                if (productSize.stock != 0) {
                    lastAvailableSizeIndex = productColor.sizes!!.indexOf(productSize)
                }
            }
            for (productSize in productColor.sizes!!) {
                val currentSizeIndex = productColor.sizes!!.indexOf(productSize)
                val sizeItemContainer = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_lot_size, null) as LinearLayout
                view!!.findViewById<FlexboxLayout>(R.id.sizesContainer).addView(sizeItemContainer, currentSizeIndex)
                // Rows at index 6, 12 and so on start a new flex line, so sizes wrap in groups of
                // six. Index 0 is skipped because it already starts the first line.
                if (currentSizeIndex != 0 && currentSizeIndex % 6 == 0) {
                    val params = sizeItemContainer.layoutParams as FlexboxLayout.LayoutParams
                    params.isWrapBefore = true
                    sizeItemContainer.layoutParams = params
                }
                initSizeView(productSize, currentSizeIndex, lastAvailableSizeIndex, sizeItemContainer)
            }
        }
    }

    private fun initSizeView(productSize: ProductSize, currentSizeIndex: Int, lastAvailableSizeIndex: Int, sizeItemContainer: LinearLayout) {
        val textViewLabel = sizeItemContainer.findViewById<TextView>(R.id.textViewSizeLabel)
        textViewLabel.text = productSize.name + " " + productSize.pantsLength
        val sizeOrders = fragment.sizeOrders
        val editTextValue = sizeItemContainer.findViewById<EditText>(R.id.editTextSizeValue)
        // A stored quantity for this index is shown again. Otherwise the field shows 0 and a 0 is
        // inserted at this index. Because rows are built in index order, sizeOrders grows in step
        // with sizes, and isValidSizeOrder relies on that alignment.
        if (currentSizeIndex < sizeOrders.size) {
            editTextValue.setText(sizeOrders[currentSizeIndex].toString())
        } else {
            editTextValue.setText("0")
            if (currentSizeIndex < sizeOrders.size) {
                sizeOrders[currentSizeIndex] = 0
            } else {
                sizeOrders.add(currentSizeIndex, 0)
            }
        }
        // A sold-out size (stock 0) cannot be edited, so its quantity stays at the value set
        // above.
        if (productSize.stock == 0) {
            editTextValue.isEnabled = false
            editTextValue.isFocusable = false
        } else {
            editTextValue.isEnabled = true
            editTextValue.isFocusable = true
        }
        editTextValue.clearFocus()
        // Next moves on to the following field. Only the last in-stock row gets Done, which ends
        // input there.
        editTextValue.imeOptions = if (currentSizeIndex != lastAvailableSizeIndex) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        editTextValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Empty or non-numeric text counts as 0. For example, clearing the field stores 0
                // instead of keeping the old quantity.
                var validatedValue = 0
                try {
                    validatedValue = s.toString().toInt()
                } catch (ignored: NumberFormatException) {
                }
                if (sizeOrders.size != 0) {
                    if (currentSizeIndex < sizeOrders.size) { //edit
                        sizeOrders[currentSizeIndex] = validatedValue
                    } else { //add
                        sizeOrders.add(currentSizeIndex, validatedValue)
                    }
                }
            }
        })
        // When focus leaves an empty field, its text is reset to "0". This triggers the
        // TextWatcher again and stores 0.
        editTextValue.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val et = v as EditText
            if (!hasFocus && et.text.toString().isEmpty()) {
                et.setText("0")
            }
        }
    }

    /**
     * Each size's total (quantity already in the cart plus the new entry) must not exceed the
     * lower of its stock and MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION. Example: stock 4, 3 in
     * the cart, 2 entered gives 5 > 4, which fails. A cart line being edited is replaced by the
     * entry, so only the entry counts. Only the first failing size is reported.
     * sizeOrders and cartItem.sizeQuantities must be at least as long as sizes.
     */
    private val isValidSizeOrder: Boolean
        get() {
            // The cart line is looked up by the codes of fragment's selected product and color,
            // not by productColor.
            val cartItem = Cart.findCartItem(fragment.selectedProduct!!.code, fragment.selectedColor!!.code)
            if (cartItem != null && cartItem !== fragment.givenCartItem) { //product has been ordered before
                for (index in 0 until fragment.selectedColor!!.sizes!!.size) {
                    val productSize = fragment.selectedColor!!.sizes!![index]
                    val previousSizeOrder = cartItem.sizeQuantities!![index]
                    val currentSizeOrder = fragment.sizeOrders[index]
                    // maxSizeOrder is the smaller of stock and the cap. For example, stock 12 with
                    // a cap of 10 gives 10.
                    val maxSizeOrder = if (productSize.stock < BuyerDetailBottomSheet.MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION) productSize.stock else BuyerDetailBottomSheet.MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION
                    if (previousSizeOrder + currentSizeOrder <= maxSizeOrder) continue
                    showMessageNoValidSizeOrderSumError(previousSizeOrder, maxSizeOrder, productSize.name)
                    return false
                }
            } else { //first order
                for (index in 0 until fragment.selectedColor!!.sizes!!.size) {
                    val productSize = fragment.selectedColor!!.sizes!![index]
                    val currentSizeOrder = fragment.sizeOrders[index]
                    val maxSizeOrder = if (productSize.stock < BuyerDetailBottomSheet.MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION) productSize.stock else BuyerDetailBottomSheet.MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION
                    if (currentSizeOrder <= maxSizeOrder) continue
                    showMessageNoValidSizeOrderSumError(0, maxSizeOrder, productSize.name)
                    return false
                }
            }
            return true
        }

    private fun showMessageNoValidSizeOrderSumError(currentSizeOrder: Int, maxSizeOrder: Int, productSizeName: String) {
        // The message reports how many more units may be ordered: the maximum minus the quantity
        // passed in. With max 4 and 3 already in the cart it says 1. For a first order 0 is
        // passed, so it reports the full maximum.
        val message = getString(R.string.infoNoValidSizeOrderSumMessage, maxSizeOrder - currentSizeOrder, productSizeName)
        openDialog(R.string.infoNoValidSizeOrderSumTitle, message)
    }

    private fun openDialog(titleID: Int, message: String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message).setTitle(titleID)
        // The OK button only closes the dialog; no action follows.
        builder.setPositiveButton(android.R.string.ok) { dialog, id -> }
        val dialog = builder.create()
        dialog.show()
    }

    companion object {
        const val TAG = "LotChoiceBottomSheet"
    }

}
