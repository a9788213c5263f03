/*
 * Shows a product's sizes as a list. Tapping an available size writes its name into the given text
 * field, stores its code in outfitProduct.sizeCode, enables the order button and closes the sheet.
 * Tapping an unavailable size does nothing, so the sheet stays open. While the list scrolls, a
 * running total of vertical scroll raises the title bar's elevation once it passes the activity
 * vertical margin and sets it back to zero otherwise.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.SizeChoiceRecyclerViewAdapter
import ag.simplicity.lisa.model.OutfitProduct
import ag.simplicity.lisa.model.ProductSize
import ag.simplicity.lisa.util.IClickListener

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

/**
 * The chosen size goes straight into the caller's views and outfitProduct passed here; nothing is
 * returned.
 */
class OutfitSizeChoiceBottomSheet(private val sizes: List<ProductSize>,
                                  private val textInputSize: TextInputEditText,
                                  private val buttonOrder: Button,
                                  private val outfitProduct: OutfitProduct) : BottomSheetDialogFragment() {
    /**
     * This is the sum of every dy from onScrolled. Scrolling up gives a negative dy, so scrolling
     * down 40 pixels and back up 40 returns it to 0, and the title loses its elevation.
     */
    private var overallYScroll = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottomsheet_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = requireView().findViewById<TextView>(R.id.txtChoiceTitle)
        title.text = getString(R.string.size_selection_hint)
        // The names array follows the order of sizes, so an adapter position maps directly to
        // sizes[position] in the click handler.
        val sizeNames = arrayOfNulls<String>(sizes.size)
        for (i in sizeNames.indices) {
            sizeNames[i] = sizes[i].name
        }
        val sizeChoiceListAdapter = SizeChoiceRecyclerViewAdapter(sizes, sizeNames, object : IClickListener {
            override fun onClick(view: View, position: Int) {
                val selectedSize = sizes[position]
                // Unavailable sizes are shown but ignore taps, so nothing is written and the order
                // button stays as it was.
                if (selectedSize.isAvailable) {
                    textInputSize.setText(selectedSize.name)
                    outfitProduct.sizeCode = selectedSize.code
                    buttonOrder.isEnabled = true
                    this@OutfitSizeChoiceBottomSheet.dismiss()
                }
            }

            override fun onLongClick(view: View, position: Int) {}
        })
        val listView = view.findViewById<RecyclerView>(R.id.listViewChoice)
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        view.findViewById<RecyclerView>(R.id.listViewChoice).adapter = sizeChoiceListAdapter
        view.findViewById<RecyclerView>(R.id.listViewChoice).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                overallYScroll = overallYScroll + dy
                // The threshold is the activity vertical margin in pixels. A total scroll at or
                // below it counts as being at the top.
                if (overallYScroll > resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)) {
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutChoiceTitle).elevation = resources.getDimension(R.dimen.header_elevation)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutChoiceTitle).elevation = 0f
                }
            }
        })
    }

    companion object {
        const val TAG = "OutfitSizeChoiceBottomSheet"
    }

}
