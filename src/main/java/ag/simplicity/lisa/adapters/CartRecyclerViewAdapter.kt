/*
 * Shows the shared Cart as a list of item rows followed by one order-button row, so positions 0 to
 * Cart.getSize()-1 are items and position Cart.getSize() is the button. getItemViewType returns a
 * layout id, and onCreateViewHolder inflates that layout into the same CartViewHolder class.
 * Binding an item row fills in its name, kind, colour swatch, size or lot text and price. If the
 * item has no cached bitmap, binding starts a DownloadImageTask, which stores the result on the
 * CartItem for later binds. removeAt changes Cart first and then notifies the RecyclerView, so
 * Cart and the adapter's count must stay in step.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.DotProgressBar
import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.Cart
import ag.simplicity.lisa.model.CartItem
import ag.simplicity.lisa.model.ProductSize
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.BitmapUtil
import ag.simplicity.lisa.util.IClickListener
import ag.simplicity.lisa.util.UIUtil

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference
import java.net.URL

/**
 * clickListener gets item-row clicks with the row's adapter position, and buttonOnClickListener
 * gets the click on the order button.
 */
class CartRecyclerViewAdapter internal constructor(private val clickListener: IClickListener, private val buttonOnClickListener: View.OnClickListener)
    : RecyclerView.Adapter<CartRecyclerViewAdapter.CartViewHolder>() {

    /**
     * viewType is a layout id from getItemViewType, and any value other than list_item_cart
     * inflates the order-button layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {

        return if (viewType == R.layout.list_item_cart) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_cart, parent, false)
            CartViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.btn_send_cart_order, parent, false)
            CartViewHolder(view)
        }

    }

    /**
     * With 3 items in the cart, positions 0 to 2 bind items and position 3 binds the button.
     */
    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {

        if (position == Cart.getSize()) {
            // The listener is handed the whole row view, not the button, and the click then swaps
            // the button for the progress bar in that same row.
            holder.btnCartOrder!!.setOnClickListener {
                buttonOnClickListener.onClick(holder.itemView)
                holder.btnCartOrder.visibility = View.GONE
                holder.progressBarCartList!!.visibility = View.VISIBLE
            }
        }
        else {
            val item = Cart.getItem(position)

            // wire up the item click listener
            holder.itemView.setOnClickListener { clickListener.onClick(holder.itemView, holder.adapterPosition) }

            try {
                // Without a cached bitmap the default image is shown at once and a download is
                // started. The downloaded bitmap is stored on the item, so later binds take the
                // cached branch. The view is tagged with its item, so a download that ends after the
                // row has been bound to another item does not show there.
                holder.imgCartItem!!.tag = item
                if (item.image == null) {
                    holder.imgCartItem!!.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(
                            holder.itemView.context.resources.displayMetrics,
                            holder.itemView.context.resources,
                            R.drawable.detail_default_image))

                    // given a product we can now find an image and set into the view
                    setupProductImage(holder.imgCartItem, position)

                } else {
                    holder.imgCartItem!!.setImageBitmap(item.image)
                }
            } catch (e: Exception) {
                // An image failure is only logged, and the text and price fields below are still
                // bound.
                Log.d(TAG, "Image of cartItem at position " + position + "could not be loaded.", e)
            }

            holder.txtCartItemName!!.text = item.product.name
            // In the else branch the start drawable is cleared, because a recycled row may still
            // carry the hotseller icon from an earlier item.
            if (item.product.isHotseller) {
                holder.txtCartItemName.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(holder.itemView.context,
                                R.drawable.ic_hotseller),
                        null,
                        null,
                        null)
            } else {
                holder.txtCartItemName.setCompoundDrawables(null, null, null, null)
            }
            holder.txtCartItemName.text = item.product.name

            // Both parts must be present, so commoditygroup "Shirts" and code "A12" give "Shirts -
            // A12", and either one missing gives an empty line.
            val kind = item.product.commoditygroup
            val code = item.product.code
            if (kind != null && code != null) {
                holder.txtCartItemKind!!.text = "$kind - $code"
            } else {
                holder.txtCartItemKind!!.text = ""
            }


            if (item.selectedColor != null) {
                // set the color of the viewColor; mutated, as the rows' circles share one drawable state
                (holder.viewColor!!.background.mutate() as GradientDrawable)
                        .setColor(Color.parseColor("#" + item.selectedColor!!.hex!!.replace("#",
                                "")))
                holder.viewColor.invalidate()
            }

            // The code is followed by a space, so code "12" and name "Navy" give "12 Navy", and a
            // missing name leaves "12 ".
            val selectedColorCode = if (item.selectedColor!!.code != null) item.selectedColor!!.code + " " else ""
            val colorName = if (item.selectedColor!!.name != null) item.selectedColor!!.name else ""

            holder.txtColorInfo!!.text = selectedColorCode + colorName

            // Lot text is used only when a nonzero lot quantity is set and the colour has a lot
            // list; otherwise the per-size quantities are listed.
            val lotSize = item.lotQuantity
            if (lotSize != 0 && item.selectedColor!!.lotList != null) {
                holder.txtSizeOrder!!.text = UIUtil.retrieveLotText(item.selectedColor, lotSize)
            } else {
                holder.txtSizeOrder!!.text = retrieveSizeOrderText(item.selectedColor!!.sizes, item.sizeQuantities)
            }

            // With a discount price, txtDiscountSum shows retrieveSum() and txtSum shows
            // retrieveDiscountSum(), struck through in the strikethrough colour and normal weight.
            if (item.product.discountPrice != null) {
                holder.txtDiscountSum!!.text = WarehouseService.retrieveCurrencyFormatPrice(item.product.currency, item.retrieveSum().toString())
                holder.txtDiscountSum.visibility = View.VISIBLE
                holder.txtSum!!.text = WarehouseService.retrieveCurrencyFormatPrice(item.product.currency, item.retrieveDiscountSum().toString())
                holder.txtSum.paintFlags = holder.txtSum.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.txtSum.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorStrikethrough))
                holder.txtSum.setTypeface(holder.txtSum.typeface, Typeface.NORMAL)
            } else {
                // Every style the discount branch sets is reset here, because holders move between
                // discounted and undiscounted items.
                holder.txtDiscountSum!!.visibility = View.GONE
                holder.txtSum!!.text = WarehouseService.retrieveCurrencyFormatPrice(item.product.currency, item.retrieveSum().toString())
                holder.txtSum.paintFlags = holder.txtSum.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                holder.txtSum.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.black))
                holder.txtSum.setTypeface(holder.txtSum.typeface, Typeface.BOLD)


            }

        }
    }

    /**
     * The extra slot is the order button, so an empty cart still shows one row.
     */
    override fun getItemCount(): Int {
        return Cart.getSize() + 1
    }

    /**
     * Layout ids serve as view types, so onCreateViewHolder can inflate the type directly.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == Cart.getSize()) {
            R.layout.btn_send_cart_order
        } else
            R.layout.list_item_cart
    }

    /**
     * Each lookup returns null for an id missing from the inflated layout, so item rows have null
     * button fields and the button row has null item fields.
     */
    inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imgCartItem: ImageView? = itemView.findViewById(R.id.imgCartItem)
        val txtCartItemName: TextView? = itemView.findViewById(R.id.txtCartItemName)
        val txtCartItemKind: TextView? = itemView.findViewById(R.id.txtCartItemKind)
        val viewColor: View? = itemView.findViewById(R.id.viewColor)
        val txtColorInfo: TextView? = itemView.findViewById(R.id.txtColorInfo)
        val txtSizeOrder: TextView? = itemView.findViewById(R.id.txtSizeOrder)
        val txtDiscountSum: TextView? = itemView.findViewById(R.id.txtDiscountSum)
        val txtSum: TextView? = itemView.findViewById(R.id.txtSum)

        val btnCartOrder: Button? = itemView.findViewById(R.id.btnCartOrder)
        val progressBarCartList: DotProgressBar? = itemView.findViewById(R.id.progressBarCartList)

    }

    /**
     * Loads the bitmap off the main thread and keeps the ImageView only weakly, so a slow download
     * does not hold on to the view. The display metrics are read when the task is built, on the
     * calling thread.
     */
    class DownloadImageTask internal constructor(imageView: ImageView, private val cartItem: CartItem)
        : AsyncTask<String, Void, Bitmap>() {

        private val imageViewReference: WeakReference<ImageView> = WeakReference(imageView)
        private val displayMetrics: DisplayMetrics = imageView.context.resources.displayMetrics

        /**
         * Only the first URL is used, and any failure in opening, reading or decoding is logged
         * and returns null.
         */
        override fun doInBackground(vararg params: String?): Bitmap? {
            val imageUrl = params[0]

            var bitmap: Bitmap? = null
            try {
                val inputStream = URL(imageUrl).openStream()
                bitmap = BitmapUtil.loadBitmap(displayMetrics, inputStream)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to download image from '$imageUrl'.", e)
            }

            return bitmap
        }

        override fun onPostExecute(bitmap: Bitmap?) {

            // A cancelled task drops its result even if the download finished.
            val targetBitmap = if (isCancelled) {
                null
            } else {
                bitmap
            }

            // This is null if the view has been garbage-collected, and then nothing is shown or
            // cached.
            val imageView = imageViewReference.get()

            if (imageView != null && targetBitmap != null) {
                // The item was captured when the download started, so the bitmap goes to it even
                // when rows have moved or been recycled since then.
                if (imageView.tag === cartItem) {
                    imageView.setImageBitmap(targetBitmap)
                }
                // The bitmap is cached even when the tag check fails, so the item's next bind
                // takes the cached branch.
                cartItem.image = targetBitmap
            }
        }

    }

    /**
     * lists the ordered sizes; sizes with a pants length are grouped under a
     * "pantsLength:" heading, each group starting on a new line
     */
    private fun retrieveSizeOrderText(sizes: List<ProductSize>, sizeOrders: Array<Int>): String {

        // For example, sizes 30/32, 31/32 and 30/34 (name/pantsLength) with orders [2,1,3] give
        // "32:", then "2 × 30   1 × 31   " on the next line, a line break, "34:", and "3 × 30   ".
        // The × has hair spaces on both sides.
        val builder = StringBuilder()
        var lastPantLength = ""
        for (size in sizes) {
            val sizeIndex = sizes.indexOf(size)
            val stock = size.stock
            // A size is listed only if its stock is nonzero and its order count is positive.
            // sizeOrders is indexed in step with sizes, so it must be at least as long.
            if (stock != 0 && sizeOrders[sizeIndex] > 0) {
                if ("" != size.pantsLength) {
                    // An empty lastPantLength means no heading has been written yet, so the first
                    // length gets no leading line break.
                    if (lastPantLength == "") {
                        lastPantLength = size.pantsLength!!
                        builder.append(lastPantLength).append(":").appendLine()
                    } else if (lastPantLength != size.pantsLength) {
                        // This ends the previous group's line, so the new heading starts on its
                        // own line.
                        builder.appendLine()
                        lastPantLength = size.pantsLength!!
                        builder.append(lastPantLength).append(":").appendLine()
                    }
                }
                builder.append(sizeOrders[sizeIndex])
                        .append("\u200a\u00D7\u200a")
                        .append(size.name)
                        .append("   ")
            }
        }
        return builder.toString()
    }

    /**
     * Cart changes before the notify call, so getItemCount already returns the new size. position
     * must be an item row, not the button position.
     */
    fun removeAt(position: Int) {
        Cart.removeItem(Cart.getItem(position))
        notifyItemRemoved(position)
    }

    /**
     * The item is looked up by position, and an item without an imagePath keeps the default image.
     */
    private fun setupProductImage(imageView: ImageView, position: Int) {
        val cartItem = Cart.getItem(position)
        val imageUrl = cartItem.product.imagePath
        if (imageUrl != null) {
            DownloadImageTask(imageView, cartItem).execute(imageUrl)
        }
    }

        companion object {
        /**
         * The fully qualified class name is used as the log tag, shared by the adapter and
         * DownloadImageTask.
         */
        private val TAG = CartRecyclerViewAdapter::class.java.name
    }
}
