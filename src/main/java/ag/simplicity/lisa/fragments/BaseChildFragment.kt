/*
 * Hides the activity's bottom navigation view whenever a subclass screen resumes and shows it
 * again when that screen detaches from its activity.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.R
import android.view.View
import androidx.fragment.app.Fragment

open class BaseChildFragment : Fragment() {

    override fun onResume() {
        requireActivity().findViewById<View>(R.id.bottom_navigation_view)?.visibility = View.GONE
        super.onResume()
    }

    override fun onDetach() {
        requireActivity().findViewById<View>(R.id.bottom_navigation_view)?.visibility = View.VISIBLE
        super.onDetach()
    }
}
