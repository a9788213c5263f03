/*
 * Lists a product's sizes in a sheet and hands the tapped size back to the DetailBottomSheet
 * passed in. The sizes list drives both the adapter rows and the click lookup by position. A
 * parallel array holds just the names for display. Taps on sizes that are not available are
 * ignored. A scroll listener keeps a running total of vertical scroll in overallYScroll and raises
 * the title bar once that total passes a margin.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.SizeChoiceRecyclerViewAdapter
import ag.simplicity.lisa.model.ProductSize
import ag.simplicity.lisa.util.IClickListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SizeChoiceBottomSheet(private val sizes: List<ProductSize>, private val detailBottomSheet: DetailBottomSheet) : ExpandedBottomSheet() {

    companion object {
        const val TAG = "SizeChoiceBottomSheet"
    }

    /**
     * Running sum of dy since the listener was attached; 0 means the list is at its top.
     */
    private var overallYScroll: Int = 0

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_choice, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val txtChoiceTitle = requireView().findViewById<TextView>(R.id.txtChoiceTitle)
        txtChoiceTitle.text = getString(R.string.size_selection_hint)

        // Index i in sizeNames matches index i in sizes, so an adapter position maps straight back
        // to its size. An empty list gives an empty array and no rows.
        val sizeNames: Array<String?> = arrayOfNulls(sizes.size)
        for (i in sizeNames.indices) {
            sizeNames[i] = sizes[i].name
        }

        val adapter = SizeChoiceRecyclerViewAdapter(sizes, sizeNames, object: IClickListener {
            override fun onClick(view: View, position: Int)
            {
                // Relies on the adapter showing the rows in the same order as sizes.
                val size: ProductSize = sizes[position]
                if (size.isAvailable) {
                    // This sheet is dismissed first; the size is forwarded only if the detail
                    // sheet is still visible, and otherwise the choice is dropped.
                    dismiss()
                    if(detailBottomSheet.isVisible) {
                        detailBottomSheet.selectSize(size)
                    }
                }
            }

            // Long presses are deliberately ignored.
            override fun onLongClick(view: View, position: Int) {

            }
        })
        requireView().findViewById<RecyclerView>(R.id.listViewChoice).layoutManager =
            LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.listViewChoice).addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )

        requireView().findViewById<RecyclerView>(R.id.listViewChoice).adapter = adapter

        val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy is positive when scrolling down and negative when scrolling up, so the sum
                // tracks the current offset. With a 48 px margin, two scrolls of 30 give 60 and
                // raise the title; scrolling back 20 gives 40 and lowers it again.
                overallYScroll += dy
                // getDimensionPixelSize gives a whole-pixel threshold to compare against the
                // integer scroll total.
                if (overallYScroll > resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)) {
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutChoiceTitle).elevation = resources.getDimension(R.dimen.header_elevation)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutChoiceTitle).elevation = 0.0f
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.listViewChoice).addOnScrollListener(onScrollListener)
    }

}
