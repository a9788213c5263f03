/*
 * Feeds a RecyclerView of news cards from an internal list, choosing one of four layouts for each
 * item and binding it through a matching holder. getItemViewType returns a layout resource ID, and
 * onCreateViewHolder inflates that same layout. onBindViewHolder attaches a click handler that
 * reports the item's category, then calls the holder's bindView. The three card holders share
 * private helpers that apply highlight colors, then category icons and colors, then arrow
 * visibility, and that load images through Glide. Callers append pages with add or addAll and wrap
 * each load in addLoadingFooter and removeLoadingFooter, which keep a placeholder item at the end
 * of the list.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.News
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.CommonUtil

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/**
 * News series card view adapter
 */
class NewsRecyclerViewAdapter(
    private val onNewsItemSelectListener: OnNewsItemSelectListener
) : RecyclerView.Adapter<GenericViewHolder>() {
    /**
     * True while the last entry of newsList is the placeholder added by addLoadingFooter;
     * getItemViewType checks it to draw that entry as a progress bar.
     */
    private var isLoadingAdded = false
    /**
     * Backing data for every row, read by holders through the adapter position. The loading
     * placeholder, when present, is stored here as a normal element, so it counts in getItemCount.
     */
    private val newsList: MutableList<News> = ArrayList()

    /**
     * The view type is a layout resource ID, so each branch inflates exactly the layout
     * getItemViewType chose. Any other ID, the progress bar layout included, falls through to the
     * progress bar holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        return when (viewType) {
            R.layout.list_item_news_pager -> NewsViewHolderPager(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.list_item_news_pager,
                        parent,
                        false
                    )
            )
            R.layout.list_item_news_text_image_right -> NewsViewHolderImageRight(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_news_text_image_right,
                    parent,
                    false
                )
            )
            R.layout.list_item_news_text_image_top -> NewsViewHolderImageTop(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_news_text_image_top, parent, false)
            )
            else -> {
                NewsViewHolderProgressBar(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_news_progressbar, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Each bind replaces the listener on the recycled view, so a click reports the category of
        // the item bound there most recently, including the footer placeholder.
        holder.itemView.setOnClickListener {
            onNewsItemSelectListener.onNewsItemSelected(newsList[position].category)
        }
        // Dispatches to whichever holder subclass onCreateViewHolder built for this view type.
        holder.bindView(position)
    }

    override fun getItemViewType(position: Int): Int {
        // The footer check comes first, so the placeholder News is never classified by its
        // articles or imageSize. Example: with four stories plus a footer, position 4 gets the
        // progress bar layout, while positions 0 to 3 go through the card rules.
        return if (position == newsList.size - 1 && isLoadingAdded) R.layout.list_item_news_progressbar
        else{
            when {
                // Any item with at least one article becomes a swipeable pager card, whatever its
                // imageSize.
                newsList[position].articles.isNotEmpty() -> R.layout.list_item_news_pager
                else -> when (newsList[position].imageSize) {
                    // A missing imageSize is treated like "large". Every other value, including
                    // "small", uses the image-right layout.
                    null, "large" -> R.layout.list_item_news_text_image_top
                    else -> R.layout.list_item_news_text_image_right
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return newsList.size
    }


    /*
   Helpers - pagination
*/
    /**
     * Adds item to list
     * @param news news data from series object
     */
    fun add(news: News) {
        newsList.add(news)
        // Notifies only the single new last position, so existing rows are not rebound.
        notifyItemInserted(newsList.size - 1)
    }

    /**
     * Adds all series to recycler view list
     * @param newList list of news data added from series
     */
    fun addAll(newList: List<News>) {
        // Items are inserted and notified one by one, so a page of n items sends n insert
        // notifications.
        for (news in newList) {
            add(news)
        }
    }

    /**
     * Removes item from recycler list
     * @param news news data from series object
     */
    private fun remove(news: News) {
        // indexOf relies on News equality. If the item is absent, position is -1 and nothing
        // changes.
        val position = newsList.indexOf(news)
        if (position > -1) {
            newsList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Clears all data from recycler list
     */
    fun clear() {
        // Reset before removal so the flag no longer marks a footer once the list is emptied.
        isLoadingAdded = false
        // Removes index 0 and notifies each removal until the list is empty; notifyDataSetChanged
        // afterwards also forces a full rebind.
        while (getItemCount() > 0) {
            remove(getItem(0))
        }
        notifyDataSetChanged()
    }

    /**
     * Instantly return empty list status
     * @return  true if the list is empty, else false
     */
    fun isEmpty(): Boolean {
        return getItemCount() == 0
    }

    /**
     * Adds progress bar at the bottom of the list
     */
    fun addLoadingFooter() {
        // The flag is set before add, so when the inserted row is bound, getItemViewType already
        // sees it as the footer.
        isLoadingAdded = true
        // An empty News serves as the footer row. It takes a real slot in newsList and can be
        // returned by getItem.
        add(News())
    }

    /**
     * Removes progress bar at the bottom of the list
     */
    fun removeLoadingFooter() {
        isLoadingAdded = false
        // Removes whatever entry is last, so call this only while the footer is the last entry; on
        // an empty list removeAt throws.
        val position = newsList.size - 1
        newsList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Plain list access, so out-of-range positions throw, and the footer placeholder can be
     * returned.
     */
    fun getItem(position: Int): News {
        return newsList[position]
    }

    /*
   View holders - each news card has its own view holder
*/

    /**
     * News View holder with image at the top
     * @param itemView presents layout of card
     */
    inner class NewsViewHolderImageTop(itemView: View) : GenericViewHolder(itemView) {
        private val imgNewsIcon: ImageView = itemView.findViewById(R.id.imgNewsIcon)
        private val txtNewsCategory: TextView = itemView.findViewById(R.id.txtNewsCategory)
        private val imgNewsTop: ImageView = itemView.findViewById(R.id.imgNewsTop)
        private val txtNewsTitle: TextView = itemView.findViewById(R.id.txtNewsTitle)
        private val txtNewsContent: TextView = itemView.findViewById(R.id.txtNewsContent)
        private val imgArrowMore: ImageView = itemView.findViewById(R.id.imgArrowMore)

        override fun bindView(position: Int) {
            val news = newsList[position]

            // With no image URL the top image is collapsed and the text moves up. Otherwise it is
            // made visible again, because a recycled view may have been hidden by an earlier item.
            if (news.image == null) {
                imgNewsTop.visibility = View.GONE
            }
            else {
                imgNewsTop.visibility = View.VISIBLE
                // When imageDimensions is missing, the image is loaded at its own size.
                setupNewsImage(imgNewsTop, news.image!!, news.imageDimensions?.first ?: Target.SIZE_ORIGINAL, news.imageDimensions?.second ?: Target.SIZE_ORIGINAL)
            }


            txtNewsTitle.text = news.title

            // Visibility is set in both branches because holders are reused; a row without text
            // must hide content left over from a previous binding.
            if (news.text == null) {
                txtNewsContent.visibility = View.GONE
            }
            else {
                txtNewsContent.visibility = View.VISIBLE
                txtNewsContent.text = news.text
            }

            // Highlight colors are applied first so that setupNewsCategory can then overwrite
            // category tints on non-highlighted cards. Reversing the two calls would lose those
            // tints.
            setupNewsHighlight(
                news.isHighlight, (itemView as CardView), imgNewsIcon,
                txtNewsCategory, txtNewsTitle, txtNewsContent, imgArrowMore
            )

            setupNewsCategory(imgNewsIcon, txtNewsCategory, news.category, news.isHighlight)
            setupArrowVisibility(imgArrowMore, news.category)
        }
    }

    /**
     * News View holder with image at the right
     */
    inner class NewsViewHolderImageRight(itemView: View) : GenericViewHolder(itemView) {
        private val imgNewsIconRight: ImageView = itemView.findViewById(R.id.imgNewsIconRight)
        private val txtNewsCategoryRight: TextView =
            itemView.findViewById(R.id.txtNewsCategoryRight)
        private val txtNewsTitleRight: TextView = itemView.findViewById(R.id.txtNewsTitleRight)
        private val txtNewsContentRight: TextView = itemView.findViewById(R.id.txtNewsContentRight)
        private val imgNewsRight: ImageView = itemView.findViewById(R.id.imgNewsRight)
        private val imgArrowMoreRight: ImageView = itemView.findViewById(R.id.imgArrowMoreRight)

        override fun bindView(position: Int) {
            val news = newsList[position]
            val width: Float
            // Only non-null values other than "large" reach this holder. "small" gets 25% of the
            // constraint width, and every other such value gets 46%.
            if ("small" == news.imageSize) {
                width = 0.25f

                val params: ConstraintLayout.LayoutParams =
                    imgNewsRight.layoutParams as ConstraintLayout.LayoutParams
                // The params object is assigned back to the view so that the new percentage width
                // triggers a relayout.
                params.matchConstraintPercentWidth = width
                imgNewsRight.layoutParams = params

                // Unlike the image-top holder there is no null check, so the !! requires every
                // item routed here to carry an image URL.
                setupNewsImage(imgNewsRight, news.image!!,news.imageDimensions?.first ?: Target.SIZE_ORIGINAL, news.imageDimensions?.second ?: Target.SIZE_ORIGINAL)
            } else {
                width = 0.46f

                val params: ConstraintLayout.LayoutParams =
                    imgNewsRight.layoutParams as ConstraintLayout.LayoutParams
                params.matchConstraintPercentWidth = width
                imgNewsRight.layoutParams = params

                setupNewsImage(imgNewsRight, news.image!!,news.imageDimensions?.first ?: Target.SIZE_ORIGINAL, news.imageDimensions?.second ?: Target.SIZE_ORIGINAL)
            }
            txtNewsTitleRight.text = news.title

            if (news.text == null) {
                txtNewsContentRight.visibility = View.GONE
            }
            else {
                txtNewsContentRight.visibility = View.VISIBLE
                txtNewsContentRight.text = news.text
            }

            setupNewsHighlight(
                news.isHighlight, (itemView as CardView), imgNewsIconRight,
                txtNewsCategoryRight, txtNewsTitleRight, txtNewsContentRight, imgArrowMoreRight
            )

            setupNewsCategory(imgNewsIconRight, txtNewsCategoryRight, news.category, news.isHighlight)
            setupArrowVisibility(imgArrowMoreRight, news.category)
        }
    }

    /**
     * News View holder with content page
     * @param itemView presents a layout of card
     */
    inner class NewsViewHolderPager(itemView: View) : GenericViewHolder(itemView) {
        private val viewPager: ViewPager2 = itemView.findViewById(R.id.viewpagerNewsProducts)
        private val indicator: DotsIndicator = itemView.findViewById(R.id.indicator)
        private val txtLabel: TextView = itemView.findViewById(R.id.txtLabel)
        private val txtDescription: TextView = itemView.findViewById(R.id.txtDescription)
        private val txtCardLabel: TextView = itemView.findViewById(R.id.txtCardLabel)
        private val imgArrowNext: ImageView = itemView.findViewById(R.id.imgArrowNext)
        private val imgNewsIconPager: ImageView = itemView.findViewById(R.id.imgNewsIconPager)

        override fun bindView(position: Int) {
            val news = newsList[position]
            // A fresh adapter over this item's articles is built on every bind and replaces the
            // one the recycled pager held before.
            val adapter =
                NewsItemPagerContentAdapter(news.articles)

            txtLabel.text = news.title
            if (news.text == null) {
                txtDescription.visibility = View.GONE
            }
            else {
                txtDescription.visibility = View.VISIBLE
                txtDescription.text = news.text
            }

            // The offset transformer is installed only on tablets.
            if (CommonUtil.isTablet(itemView.context)) {
                val offsetPx = itemView.context.resources.getDimension(R.dimen.news_offset)
                // page.parent.parent reaches the ViewPager2 because its pages sit inside its
                // internal RecyclerView.
                viewPager.setPageTransformer(ViewPager2.PageTransformer { page, position ->
                    val viewPager: ViewPager2 = page.parent.parent as ViewPager2
                    // position is the page's distance from the current page, in page widths.
                    // Example: with a 20px offset, the page at position 1 moves by -20px and the
                    // page at -1 by +20px, so neighbours peek in from both sides. The current
                    // page, at 0, gets offset 0 and is left untouched.
                    val offset = position * -offsetPx
                    if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL && offset != 0f) {
                        // In right-to-left layouts the sign is flipped so neighbours still move
                        // toward the centre.
                        if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                            page.translationX = -offset
                        } else {
                            page.translationX = offset
                        }
                    }
                })
            }
            viewPager.adapter = adapter
            // Keeps up to three pages on each side laid out, so the shifted neighbours already
            // exist before the user swipes.
            viewPager.offscreenPageLimit = 3
            // Attached after the adapter is set so the dots match this item's article count.
            indicator.setViewPager2(viewPager)

            // Pager cards always have at least one article, since getItemViewType sends empty
            // article lists elsewhere; only a single article hides the dots.
            if (news.articles.size == 1) {
                indicator.visibility = View.GONE
            } else {
                indicator.visibility = View.VISIBLE
            }

            // Unlike the other holders, the card is looked up by ID inside the item instead of
            // being cast from itemView.
            setupNewsHighlight(
                news.isHighlight,
                itemView.findViewById<CardView>(R.id.cardViewNewsPager),
                imgNewsIconPager,
                txtCardLabel,
                txtLabel,
                txtDescription,
                imgArrowNext
            )

            setupNewsCategory(imgNewsIconPager, txtCardLabel, news.category, news.isHighlight)
            setupArrowVisibility(imgArrowNext, news.category)
        }
    }

    /**
     * Progress bar
     * @param itemView presents layout of card
     */
    inner class NewsViewHolderProgressBar(itemView: View) : GenericViewHolder(itemView) {
        override fun bindView(position: Int) {
            // The footer binds no data from newsList, and position is not used.
            itemView.findViewById<ProgressBar>(R.id.progressBarNews).animate()
        }
    }

    /**
     * Applies the highlighted or normal colors to a news card
     * @param isHighlight highlight status
     * @param cardView card where changes happen
     * @param imgIcon image icon
     * @param txtCategory article category label
     * @param txtTitle article title label
     * @param txtContent article content label
     * @param imgArrow image arrow to the article content
     */
    private fun setupNewsHighlight(
        isHighlight: Boolean,
        cardView: CardView,
        imgIcon: ImageView,
        txtCategory: TextView,
        txtTitle: TextView,
        txtContent: TextView,
        imgArrow: ImageView
    ) {
        // Both branches set every color, because a recycled card can switch between highlighted
        // and normal items.
        val context = cardView.context
        if (isHighlight)
        {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorNewsHighlight))
            txtCategory.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            txtTitle.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            txtContent.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            imgIcon.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.white))
            imgArrow.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.white))
        }
        else {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
            txtCategory.setTextColor(ContextCompat.getColor(context, R.color.sub_label_color))
            txtTitle.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            txtContent.setTextColor(ContextCompat.getColor(context, R.color.sub_label_color))
            imgIcon.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.sub_label_color))
            imgArrow.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.sub_label_color))
        }
    }

    /**
     * Controls category settings of each news card
     * @param imgIcon image icon
     * @param txtCategory article category label
     * @param category article category
     * @param isHighlight highlight status
     */
    private fun setupNewsCategory(
        imgIcon: ImageView,
        txtCategory: TextView,
        category: String,
        isHighlight: Boolean
    ) {
        val context = txtCategory.context
        // The raw category string becomes the label unless a branch below replaces it.
        txtCategory.text = category
        // Only "potential" and "booster" get their own icon and label colors, and only on
        // non-highlighted cards; highlighted cards keep the white set by setupNewsHighlight.
        when (category) {
            "potential" -> {
                imgIcon.setImageResource(R.drawable.ic_potential)
                if (!isHighlight) {
                    imgIcon.imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            R.color.colorNewsPotentialCategory
                        )
                    )
                    txtCategory.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorNewsPotentialCategory
                        )
                    )
                }
            }
            "collection" -> imgIcon.setImageResource(R.drawable.ic_collection)
            "booster" -> {
                imgIcon.setImageResource(R.drawable.ic_booster)
                if (!isHighlight) {
                    imgIcon.imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            R.color.colorNewsBoosterCategory
                        )
                    )
                    txtCategory.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorNewsBoosterCategory
                        )
                    )
                }
            }
            "hotseller" -> imgIcon.setImageResource(R.drawable.ic_article)
            "vmp-vmc" -> {
                // For "vmp-vmc" the label shows a string resource instead of the raw key.
                txtCategory.setText(R.string.vmc_name)
                imgIcon.setImageResource(R.drawable.ic_vmc)
            }
            "information" -> imgIcon.setImageResource(R.drawable.ic_information)
        }
    }

    /**
     * Controls view of arrow
     * @param imgArrow image arrow
     * @param category article category
     */
    private fun setupArrowVisibility(imgArrow: ImageView, category: String) {
        val context = imgArrow.context
        // The arrow shows only where authorization allows it. "booster" and "hotseller" depend on
        // loadBuyerAuthorization, "vmp-vmc" depends on loadVmcAuthorization, and every other
        // category hides the arrow.
        when (category) {
            "booster" -> {
                // Authorization is read from the shared WarehouseService instance on every bind,
                // so a change shows up when rows are rebound.
                if (WarehouseService.sharedInstance.loadBuyerAuthorization(context)) {
                    imgArrow.visibility = View.VISIBLE
                } else {
                    imgArrow.visibility = View.GONE
                }
            }
            "hotseller" -> {
                if (WarehouseService.sharedInstance.loadBuyerAuthorization(context)) {
                    imgArrow.visibility = View.VISIBLE
                } else {
                    imgArrow.visibility = View.GONE
                }
            }
            "vmp-vmc" -> {
                if (WarehouseService.sharedInstance.loadVmcAuthorization(context)) {
                    imgArrow.visibility = View.VISIBLE
                } else {
                    imgArrow.visibility = View.GONE
                }
            }
            else -> imgArrow.visibility = View.GONE
        }
    }

    /**
     * Loads the news image into the view at the given size, with a placeholder while loading
     */
    private fun setupNewsImage(imageView: ImageView, imageURL: String, width: Int, height: Int) {
        // Glide ties the request to the view's context and shows the placeholder until loading
        // finishes. The override call decodes at width by height, and Target.SIZE_ORIGINAL in
        // either dimension keeps the source size there.
        Glide.with(imageView.context)
        .load(imageURL)
        .apply(
            RequestOptions.placeholderOf(R.drawable.detail_default_image)
        )
            .override(width, height)
        .into(object : ImageViewTarget<Drawable?>(imageView) {
            // Sets the loaded drawable on the view directly; a null resource clears the image.
            override fun setResource(resource: Drawable?) {
                imageView.setImageDrawable(resource)
            }
        })
    }



}
