/*
 * Single-method callback asking the implementer to refresh its cart button.
 */
package ag.simplicity.lisa.util

interface IUpdateCart {
    fun updateCartButton()
}
