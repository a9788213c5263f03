/*
 * Binds one article per page. The holder looks up its two views once when the page is created.
 * Each bind then sets the article's name and starts a Glide load into the image, which shows the
 * default detail image until the load finishes. The page count is the size of the list passed in.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.NewsProduct

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Article pages of a news card's ViewPager2: the article's image (at its given dimensions, if
 * any) and name.
 */
class NewsItemPagerContentAdapter(private val articles: List<NewsProduct>) :
    RecyclerView.Adapter<NewsItemPagerContentAdapter.NewsProductViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsProductViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_news_product, parent, false)
        return NewsProductViewHolder(view)
    }

    override fun onBindViewHolder(holder: NewsProductViewHolder, position: Int) {
        val article = articles[position]
        holder.txtNewsProductName.text = article.name
        var request = Glide.with(holder.itemView.context)
            .load(article.image)
            .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
        // The pair gives Glide a target size, first the width and then the height, so (300, 400)
        // loads a 300 × 400 image. Without dimensions, the size follows the ImageView.
        article.imageDimensions?.let { request = request.override(it.first, it.second) }
        request.into(holder.imgNewsProduct)
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    class NewsProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgNewsProduct: ImageView = view.findViewById(R.id.imgNewsProduct)
        val txtNewsProductName: TextView = view.findViewById(R.id.txtNewsProductName)
    }
}
