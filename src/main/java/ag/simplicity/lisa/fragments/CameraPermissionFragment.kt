/*
 * Explains why the camera is needed, asks for the camera permission, and then replaces itself with
 * the news screen. The accept button requests the permission only when it is not yet granted and
 * otherwise goes straight on. The skip button goes straight on without asking. Once a permission
 * answer arrives, the news screen opens whatever the user chose.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.R
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class CameraPermissionFragment: BaseChildFragment() {

    companion object {
        /**
         * Request code used to recognise the camera permission answer in
         * onRequestPermissionsResult.
         */
        const val RC_HANDLE_CAMERA_PERM = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity?)?.supportActionBar?.hide()

        requireView().findViewById<ImageView>(R.id.imgPermissionIcon)
            .setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_barcode_scan))

        requireView().findViewById<TextView>(R.id.txtPermissionTitle).apply {
            text = getString(R.string.permission_camera_title)
        }

        requireView().findViewById<TextView>(R.id.txtPermissionInfo).apply {
            text = getString(R.string.permission_camera_description)
        }

        requireView().findViewById<Button>(R.id.btnAcceptPermission).apply {
            text = getString(R.string.permission_camera_allow)
        }

        requireView().findViewById<Button>(R.id.btnAcceptPermission).setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The fragment's own requestPermissions is used so that the answer is delivered to
                // this fragment's onRequestPermissionsResult with request code 2.
                requestPermissions(Array(1) { Manifest.permission.CAMERA }, RC_HANDLE_CAMERA_PERM)
            } else {
                openNews()
            }
        }

        requireView().findViewById<TextView>(R.id.btnSkipPermission).setOnClickListener {
            openNews()
        }
    }

    private fun openNews() {
        // The news screen replaces whatever is in the container and is not added to the back
        // stack, so going back from news does not return to this screen.
        val nextFrag: Fragment = NewsFragment()
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, nextFrag, NewsFragment.TAG)
            .commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only request code 2 is handled, and grantResults are not inspected, so a denied
        // permission also leads to the news screen.
        when (requestCode) {
            RC_HANDLE_CAMERA_PERM -> {
                openNews()
            }
        }
    }
}
