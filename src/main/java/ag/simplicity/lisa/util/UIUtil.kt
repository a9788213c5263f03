/*
 * Static helpers callable from Java: formatting lot quantities per size, colouring an availability
 * marker, dismissing bottom sheets through nested fragment managers, and setting a button's width
 * share by device type. The methods are independent and share no state.
 */
package ag.simplicity.lisa.util

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.ProductColor

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.jvm.JvmStatic

object UIUtil {
    /**
     * Builds one segment per size, made of the lot quantity times count and then the size name;
     * e.g. lot 2, count 3, size M gives "6 × M" and three spaces.
     */
    @JvmStatic
    fun retrieveLotText(productColor: ProductColor?, count: Int): String {
        val lotSizeInfo = StringBuilder()
        if (productColor != null) {
            if (productColor.lotList != null) {
                // sizes without a matching lot entry are skipped
                for (size in productColor.sizes) {
                    // indexOf returns the first match, so a size listed twice reuses the first
                    // one's lot entry.
                    val lotIndex: Int = productColor.sizes.indexOf(size)
                    if (lotIndex < productColor.lotList.size) {
                        lotSizeInfo.append(productColor.lotList[lotIndex] * count).append(
                            "\u200a\u00D7\u200a").append(size.name).append("   ")    // space character for line break
                    }
                }
            }
        }
        return lotSizeInfo.toString()
    }

    /**
     * Any status other than -1 counts as available; context must be non-null or the !! throws.
     */
    @JvmStatic
    fun initAvailabilityView(context: Context?, availabilityView: View, availStatus: Int) {
        if (availStatus == -1) {
            availabilityView.setBackgroundColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorNotAvailable
                )
            )
        } else {
            availabilityView.setBackgroundColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorAvailable
                )
            )
        }
    }

    @JvmStatic // dismiss all bottom sheet dialogs, including those of child fragments
    fun dismissAllDialogs(manager: FragmentManager) {
        for (fragment in manager.fragments) {
            if (fragment is BottomSheetDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
            // Recursion descends into every fragment's children, whether or not the fragment
            // itself was a bottom sheet.
            val childFragmentManager = fragment.childFragmentManager
            dismissAllDialogs(childFragmentManager)
        }
    }

    /**
     * Sets the button to 35% of its constraint width on tablets and 75% otherwise; the cast needs
     * ConstraintLayout layout params.
     */
    @JvmStatic
    fun initLISAButtonWidth(button: Button, context: Context) {
        if (CommonUtil.isTablet(context)) {
            val layoutParams = button.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.matchConstraintPercentWidth = 0.35f
        } else {
            val layoutParams = button.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.matchConstraintPercentWidth = 0.75f
        }
        button.requestLayout()
    }
}
