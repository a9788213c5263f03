package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.service.WarehouseService

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Pages of product photos for a ViewPager. Each page is an ImageView, added directly to the pager,
 * loaded from an image URL whose "{size}" is filled with the detail size.
 */
class PhotosAdapter : PagerAdapter() {

    private var images: List<String> = ArrayList()

    /**
     * The page the pager shows now, or null while it shows none. The pager's children are not in
     * page order, so a page is found here and not by its child index.
     */
    var primaryItem: ImageView? = null
        private set

    /**
     * Replaces the photos, e.g. with those of another colour. A null list shows none.
     */
    fun setProductColorImages(images: List<String>?) {
        this.images = ArrayList(images ?: emptyList())
        notifyDataSetChanged()
    }

    /**
     * URL of the first photo, still with its "{size}" placeholder, or null without photos.
     */
    fun getDefaultImageUrl(): String? {
        return images.firstOrNull()
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // the page is as high as the photo shown across the pager's width (the pager takes the height of its pages)
        imageView.adjustViewBounds = true
        Glide.with(container.context)
            .load(images[position].replace(WarehouseService.imagePathReplacementKeyConstant, "1450x1850"))
            .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
            .into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        primaryItem = `object` as ImageView?
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Every page is made anew after a change, so new photos replace the old ones.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
