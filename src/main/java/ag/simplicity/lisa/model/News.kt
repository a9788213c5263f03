/*
 * Plain data holder for one news entry: id, brand, category and title are lateinit, while image,
 * text and dimensions may stay null.
 */
package ag.simplicity.lisa.model

import kotlin.Pair

class News {
    lateinit var id: String

    lateinit var brand: String

    lateinit var category: String

    lateinit var title: String

    var image: String? = null

    var imageSize: String? = null

    var text: String? = null

    var articles: MutableList<NewsProduct> = mutableListOf()

    var isHighlight: Boolean = false

    var imageDimensions: Pair<Int, Int>? = null
}
