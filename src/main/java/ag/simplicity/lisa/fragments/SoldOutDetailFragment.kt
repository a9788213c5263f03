/*
 * Shows a sold-out detail screen with a single finish button, sized by UIUtil, that closes it
 * through the activity's back handling.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.R
import ag.simplicity.lisa.util.UIUtil
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class SoldOutDetailFragment: BaseChildFragment() {
    companion object {
        /**
         * Tag string matching the class name, for fragment transactions that look this screen up.
         */
        const val TAG = "SoldOutDetailFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail_soldout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        UIUtil.initLISAButtonWidth(requireView().findViewById<Button>(R.id.buttonSoldOutFinish), requireContext())

        requireView().findViewById<Button>(R.id.buttonSoldOutFinish).setOnClickListener {
            // If the back navigation removes this fragment, BaseChildFragment's onDetach shows the
            // bottom navigation again.
            activity!!.onBackPressed()
        }
    }
}
