package ag.simplicity.lisa.adapters

/**
 * Told the category of a tapped news card.
 */
interface OnNewsItemSelectListener {
    fun onNewsItemSelected(category: String)
}
