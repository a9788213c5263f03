/*
 * Callback contract reporting taps and long taps on a view with an integer position.
 */
package ag.simplicity.lisa.util

import android.view.View

interface IClickListener {
    fun onClick(view: View, position: Int)
    fun onLongClick(view: View, position: Int)
}
