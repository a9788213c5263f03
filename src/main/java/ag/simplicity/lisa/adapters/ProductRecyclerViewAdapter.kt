/*
 * Shows products in a RecyclerView, each row with an image, name, price and an availability
 * corner. The adapter keeps the product list by reference. setProducts swaps that list and clear
 * empties it in place, and both then redraw every row. onBindViewHolder chooses the image per
 * product: a bitmap already on the product is shown directly, otherwise Glide loads a sized URL
 * built from the image path. Each holder passes clicks on its row to the shared listener with the
 * row position, and the caller finds the product with getItem.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.Product
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.IClickListener
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget

/**
 * Adapter to work with the RecyclerView. Expects a List with [Product].
 * The clicked items position is returned on click.
 */
class ProductRecyclerViewAdapter(products: List<Product>, clickListener: IClickListener) : RecyclerView.Adapter<ProductRecyclerViewAdapter.ProductViewHolder>() {

        /**
         * The list is not copied from the constructor or setProducts argument, so outside changes
         * and clear() act on the same object, and notifyDataSetChanged must follow any change
         * before the rows update.
         */
        private var products: List<Product>
        private val onClickListener: IClickListener

        /**
         * Reads the current list, so it becomes true after clear() or after an empty list is set.
         */
        val isEmpty: Boolean
            get() = products.isEmpty()

        /* Initialize adapter */
        init {
            this.products = products
            this.onClickListener = clickListener
        }

        /* Remove all products from list */
        fun clear() {
            (products as MutableList<Product>).clear()
            // A full refresh is reported because no item range is tracked. The cast above needs
            // the list to be mutable at runtime, and it also empties the list the caller passed
            // in.
            notifyDataSetChanged()
        }

        /* Construct a view for the viewholder from resource layout */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_search, parent,false)
            return ProductViewHolder(view)
        }

        /* Binds the content of product to the holder */
        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val product = products[position]

            // get associated view
            val view = holder.itemView

            try {
                if (product.imageBitmap == null) {
                    // Put in place of the key in the image path, so the URL asks for an image of
                    // this size. A product with no path keeps a null URL.
                    val size = "268x342"
                    var imageUrl: String? = null
                    if (product.imagePath != null) {
                        imageUrl = product.imagePath!!.replace(WarehouseService.imagePathReplacementKeyConstant, size)
                    }
                    Glide.with(view.context)
                            .load(imageUrl)
                            .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
                            .into(object : ImageViewTarget<Drawable>(holder.imageView) {
                                // Sets the drawable straight on the view. The resource can be null
                                // when Glide clears the target.
                                override fun setResource(resource: Drawable?) {
                                    holder.imageView.setImageDrawable(resource)
                                }
                            })
                } else {
                    // A request still pending for this recycled view would replace the bitmap.
                    Glide.with(view.context).clear(holder.imageView)
                    holder.imageView.setImageBitmap(product.imageBitmap)
                }

            } catch (e: Exception) {
                // A failure while starting the image load is only logged, so name, price and
                // availability are still bound.
                Log.d(TAG, "Image of product at position " + position + "could not be loaded.", e)
            }

            // set name and price of product
            holder.nameTextView.text = product.name
            holder.priceTextView.text = WarehouseService.retrieveCurrencyFormatPrice(product.currency, product.saleprice)

            val drawable = AppCompatResources.getDrawable(view.context, R.drawable.corner_triangle)
            // If the shape cannot be loaded, a recycled view keeps whatever background it had
            // before.
            if (drawable != null) {
                // Wrapping lets the tint call work on older platform versions too.
                val wrappedDrawable = DrawableCompat.wrap(drawable)
                // Only -1 and 1 set a background. Any other value shows none, also on a recycled
                // view.
                when (product.availability) {
                    Product.AVAILABILITY_NULL -> {
                        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(view.context, R.color.colorNotAvailable))
                        holder.availStatusView.background = wrappedDrawable

                    }
                    Product.AVAILABILITY_FULL -> {
                        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(view.context, R.color.colorAvailable))
                        holder.availStatusView.background = wrappedDrawable
                    }
                    else -> holder.availStatusView.background = null
                }
            }
        }

        /* Get number of items in list */
        override fun getItemCount(): Int {
            return products.size
        }

        /* Retrieves item at given position */
        fun getItem(position: Int): Product {
            return products[position]
        }

        /* (Re)sets content of the products  */
        fun setProducts(products: List<Product>) {
            this.products = products
            notifyDataSetChanged()
        }

        /* To hold the view for a recycler view to work with */
        inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val availStatusView: View = view.findViewById(R.id.availableFlagView)
            val imageView: ImageView = view.findViewById(R.id.imageView)
            val nameTextView: TextView = view.findViewById(R.id.nameTextView)
            val priceTextView: TextView = view.findViewById(R.id.textViewPrice)
            private val onClickListener: IClickListener

            init {
                // Read from the enclosing adapter, which is why this holder is an inner class.
                this.onClickListener = this@ProductRecyclerViewAdapter.onClickListener
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition can be RecyclerView.NO_POSITION while the row is being removed,
                // so the listener must check it before calling getItem.
                onClickListener.onClick(view, adapterPosition)
            }
        }

    companion object {

        private val TAG = ProductRecyclerViewAdapter::class.java.name
    }

}
