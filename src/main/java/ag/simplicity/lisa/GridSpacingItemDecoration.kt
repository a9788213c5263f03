/*
 * Gives each grid cell offsets so that the columns get even horizontal spacing and the first row
 * gets top spacing. With edges included, every row also gets bottom spacing. A cell's column is
 * its adapter position modulo spanCount.
 */
package ag.simplicity.lisa

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val topSpacing: Int,
    private val bottomSpacing: Int,
    private val horizontalSpacing: Int,
    private val includeEdge: Boolean
) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            // With 3 spans and 30 px, the columns get left/right offsets of 30/10, 20/20 and
            // 10/30, so both outer edges and each gap between columns come to 30 px.
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount
            outRect.right = (column + 1) * horizontalSpacing / spanCount

            if (position < spanCount) {
                outRect.top = topSpacing
            }
            outRect.bottom = bottomSpacing
        } else {
            outRect.left = column * horizontalSpacing / spanCount
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount
            if (position < spanCount) {
                outRect.top = topSpacing
            }
        }
    }
}
