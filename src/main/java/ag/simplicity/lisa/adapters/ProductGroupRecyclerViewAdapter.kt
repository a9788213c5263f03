package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.ProductGroup
import ag.simplicity.lisa.util.IClickListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter to work with the RecyclerView. Expects a List with [ProductGroup].
 * The clicked items position is returned on click.
 */
class ProductGroupRecyclerViewAdapter(productGroups: List<ProductGroup>, onClickListener: IClickListener) : RecyclerView.Adapter<ProductGroupRecyclerViewAdapter.ProductGroupViewHolder>() {
        private var productGroups: List<ProductGroup>
        private val onClickListener: IClickListener

        /* Initialize adapter */
        init {
            this.productGroups = productGroups
            this.onClickListener = onClickListener
        }

        /* Creates a view for the viewholder from resource layout */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductGroupViewHolder {
            // attachToRoot is false because RecyclerView attaches the view itself. The parent only
            // supplies layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_product_group, parent,false)
            return ProductGroupViewHolder(view, onClickListener)
        }

        /* Binds content of a product group to the viewholder */
        override fun onBindViewHolder(holder: ProductGroupViewHolder, position: Int) {
            val productGroup = productGroups[position]
            holder.productGroupTextView.text = productGroup.name
        }

        /* Get number of items */
        override fun getItemCount(): Int {
            return productGroups.size
        }

        /* Retrieves product group at given position */
        fun getItem(position: Int): ProductGroup {
            // Throws IndexOutOfBoundsException for any position outside 0 until getItemCount(),
            // including -1.
            return productGroups[position]
        }

        /* (Re)set product groups */
        fun setProductGroups(productGroups: List<ProductGroup>) {
            this.productGroups = productGroups
            // The new list is not compared with the old one, so every visible row is rebound.
            notifyDataSetChanged()
        }

        /* Sets content of possible product group and registers click listener */
        inner class ProductGroupViewHolder(view: View, clickListener: IClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val productGroupTextView: TextView = view.findViewById(R.id.ProductGroupListItem)
            private val onClickListener: IClickListener = clickListener

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing
                // or the row is being removed. The listener receives it unchanged, so a caller
                // passing it to getItem must check for -1 first.
                onClickListener.onClick(view, adapterPosition)
            }
    }
}
