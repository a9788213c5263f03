/*
 * Shows a list of buyer products as cards, one per row, each with an image, a name, a price block
 * and an availability flag. The adapter keeps a reference to the list it was given. That list is
 * read on every bind and is emptied or swapped by clear and setProducts, each of which then
 * redraws all rows. Each view holder looks up its child views once and forwards row taps, with the
 * row's position, to the shared IClickListener. Binding sets every view in both branches, because
 * a recycled holder still carries the state of its previous product.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.BuyerProduct
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.IClickListener

import android.graphics.Paint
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

class BuyerProductRecyclerViewAdapter(
    private var products: MutableList<BuyerProduct>,
    private val onClickListener: IClickListener
) : RecyclerView.Adapter<BuyerProductRecyclerViewAdapter.BuyerProductViewHolder>() {

    fun isEmpty(): Boolean {
        return products.isEmpty()
    }

    fun clear() {
        // This empties the same list object that was passed in, so the caller's list is emptied
        // too.
        products.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyerProductViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_buyer, parent, false)
        return BuyerProductViewHolder(view, onClickListener)
    }

    /**
     * Holders are reused, so every visual property set in one branch must be reset in the other.
     * Otherwise a row could keep an earlier product's discount, colour or flag.
     */
    override fun onBindViewHolder(holder: BuyerProductViewHolder, position: Int) {
        val product = products[position]
        val itemView = holder.itemView

        try {
            // An image already held in memory is shown directly, and only products without one go
            // through Glide.
            if (product.imageBitmap == null) {
                // The image path holds a size placeholder that is replaced with the list thumbnail size
                val imageUrl: String? = product.imagePath?.replace(
                    WarehouseService.imagePathReplacementKeyConstant, "268x342")

                // The placeholder shows until the download finishes. The target's setResource then
                // puts the loaded drawable into this holder's ImageView.
                Glide.with(itemView.context)
                    .load(imageUrl)
                    .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
                    .into(object : ImageViewTarget<Drawable>(holder.imageView) {
                        override fun setResource(resource: Drawable?) {
                            holder.imageView.setImageDrawable(resource)
                        }
                    })
            } else {
                holder.imageView.setImageBitmap(product.imageBitmap)
            }
        } catch (e: Exception) {
            // A failed image setup is only logged, and binding continues with the name, prices and
            // flag.
            Log.d(TAG, "Image of product at position " + position + "could not be loaded.", e)
        }

        // For example, a discountPercentage of 20 shows "-20%" and the saleprice in red under the
        // buying-price label, with discountPrice struck through beside it.
        if (product.discountPercentage != null) {
            holder.percentageTextView.visibility = View.VISIBLE
            holder.percentageTextView.text = "-" + product.discountPercentage + "%"
            holder.priceTextView.text = WarehouseService.retrieveCurrencyFormatPrice(product.currency, product.saleprice)
            holder.priceTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorDiscountRed))
            holder.priceTypeTextView.setText(R.string.label_buyingPrice)
            holder.strikethroughPriceTextView.visibility = View.VISIBLE
            // OR keeps the view's other paint flags and adds only strikethrough.
            holder.strikethroughPriceTextView.paintFlags = holder.strikethroughPriceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.strikethroughPriceTextView.text = WarehouseService.retrieveCurrencyFormatPrice(
                product.currency, product.discountPrice)
        } else {
            holder.percentageTextView.visibility = View.GONE
            holder.strikethroughPriceTextView.visibility = View.GONE
            holder.priceTypeTextView.setText(R.string.label_retailPrice)
            holder.priceTextView.text = WarehouseService.retrieveCurrencyFormatPrice(product.currency, product.retailPrice)
            // Clearing only the strikethrough bit and resetting the colour to black keeps a reused
            // row from showing discount styling on a plain retail price.
            holder.priceTextView.setPaintFlags(holder.priceTextView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            holder.priceTextView.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.black))
        }
        holder.nameTextView.text = product.name

        val drawable = AppCompatResources.getDrawable(itemView.context, R.drawable.corner_triangle)

        if(drawable != null) {
            // The wrapped drawable is tinted for the two known states and set as the flag's
            // background. Any other value clears the background so that a recycled row drops its
            // old flag.
            DrawableCompat.wrap(drawable).also {
                 // -1: not available, 1: available; other values show no flag
                 when (product.availability) {
                     -1 -> {
                         DrawableCompat.setTint(it, ContextCompat.getColor(itemView.context, R.color.colorNotAvailable))
                         holder.availStatusView.background = it
                     }
                     1 -> {
                         DrawableCompat.setTint(it, ContextCompat.getColor(itemView.context, R.color.colorAvailable))
                         holder.availStatusView.background = it
                     }
                     else -> holder.availStatusView.background = null
                 }
            }
        }
    }

    override fun getItemCount(): Int {
        return products.size
    }

    /**
     * This throws for a position outside the list, such as the no-position value a click can
     * report while the list is changing.
     */
    fun getItem(position: Int): BuyerProduct {
        return products[position]
    }

    /**
     * Taps on the whole row call back with adapterPosition. This can be RecyclerView.NO_POSITION
     * if the row is no longer bound to an item.
     */
    inner class BuyerProductViewHolder(view: View, clickListener: IClickListener) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

        val availStatusView: View = view.findViewById(R.id.availableFlagView)
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val percentageTextView: TextView = view.findViewById(R.id.discountPercentageText)
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val priceTypeTextView: TextView = view.findViewById(R.id.textViewPriceType)
        val priceTextView: TextView = view.findViewById(R.id.textViewPrice)
        val strikethroughPriceTextView: TextView = view.findViewById(R.id.textViewStrikethroughPrice)

        private val onClickListener: IClickListener = clickListener

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            onClickListener.onClick(view, adapterPosition)
        }
    }

    companion object {
        /**
         * The fully qualified class name serves as the log tag.
         */
        private val TAG = BuyerProductRecyclerViewAdapter::class.java.name
    }

    fun setProducts(products: MutableList<BuyerProduct>) {
        // The list is stored, not copied, so later edits by the caller appear only after another
        // notify call.
        this.products = products
        notifyDataSetChanged()
    }

}
