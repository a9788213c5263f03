/*
 * Shows a list of product colours in a bottom sheet and hands the one the user taps back to the
 * caller through IColorChoice. onCreateView inflates a shared choice layout. onViewCreated then
 * sets the title, builds the adapter with a click listener and wires it into the RecyclerView. A
 * tap on an available colour dismisses the sheet and then calls initColorChoice. When the caller
 * is a DetailBottomSheet, the colour is stored in the WarehouseService shared instance before
 * that. Taps on unavailable colours are ignored.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.ColorChoiceRecyclerViewAdapter
import ag.simplicity.lisa.model.ProductColor
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.IClickListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ColorChoiceBottomSheet(private val colorList: List<ProductColor>, private var fragment: IColorChoice) : BottomSheetDialogFragment() {
    private lateinit var colorChoiceRecyclerAdapter: ColorChoiceRecyclerViewAdapter
    companion object {
        const val TAG = "ColorChoiceBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txtChoiceTitle).text = getString(R.string.color_selection_hint)

        // The listener reads the lateinit adapter field, which this same statement assigns, so it
        // is set before any click can arrive.
        colorChoiceRecyclerAdapter = ColorChoiceRecyclerViewAdapter(colorList, object : IClickListener {
            override fun onClick(view: View, position: Int) {
                val selectedColor = colorChoiceRecyclerAdapter.getItem(position)
                if (selectedColor.isAvailable) {
                    // Only a DetailBottomSheet caller gets the selection stored in
                    // WarehouseService; every other caller receives just the callback.
                    if (fragment is DetailBottomSheet) {
                        WarehouseService.sharedInstance.selectColor(selectedColor)
                    }
                    // The sheet is dismissed before the callback, so the caller runs
                    // initColorChoice with this sheet already closing.
                    this@ColorChoiceBottomSheet.dismiss()
                    fragment.initColorChoice(selectedColor)
                }
            }

            override fun onLongClick(view: View, position: Int) {}
        })

        // The three statements look up the same RecyclerView each time and give it a vertical list
        // layout, a divider between rows and the adapter.
        requireView().findViewById<RecyclerView>(R.id.listViewChoice).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.listViewChoice).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.listViewChoice).adapter = colorChoiceRecyclerAdapter
    }
}
