package ag.simplicity.lisa.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * View holder that binds itself to the adapter's item at a position.
 */
abstract class GenericViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindView(position: Int)
}
