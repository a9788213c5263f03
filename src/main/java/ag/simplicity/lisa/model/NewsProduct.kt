/*
 * Product entry held in News.articles; name and image default to empty strings.
 */
package ag.simplicity.lisa.model

import kotlin.Pair

class NewsProduct {
    var name: String = ""

    var image: String = ""

    var imageDimensions: Pair<Int, Int>? = null
}
