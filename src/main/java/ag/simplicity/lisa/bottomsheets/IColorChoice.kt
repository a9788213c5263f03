/*
 * Callback through which ColorChoiceBottomSheet hands the chosen colour to its caller.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.model.ProductColor

interface IColorChoice {
    fun initColorChoice(color: ProductColor)
}
