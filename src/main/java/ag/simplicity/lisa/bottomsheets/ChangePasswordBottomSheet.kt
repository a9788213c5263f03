/*
 * Lets the user change their login password from a bottom sheet, by checking the input locally,
 * posting the hashed new password to the server and then showing a confirmation screen. The three
 * text fields drive the enabled state of the change button. A click runs the validation on the
 * main thread, then does the blocking request on an IO coroutine and comes back to the main thread
 * to show the result. On success the same hash that was sent is stored locally, and any failure is
 * turned into a status code that picks one of four error dialogs.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.DotProgressBar
import ag.simplicity.lisa.R
import ag.simplicity.lisa.fragments.ConfirmPWChangeFragment
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.UIUtil

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordBottomSheet : ExpandedBottomSheet() {
    /**
     * Holds the job of the most recent change request so that onDestroyView can cancel it; it
     * stays null until the first valid click.
     */
    private var coroutineJob: Job? = null

    /**
     * Inflates the view of this screen
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.bottomsheet_change_password, container, false
        )
    }

    /**
     * Initializes controls and events of this view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The watcher has to be attached before the user types, because only its callbacks update
        // the button's enabled state.
        initTextWatcher()
        requireView().findViewById<Button>(R.id.btnChangePassword).setOnClickListener {
            onChangeBtnClick()
        }
        requireView().findViewById<TextView>(R.id.btnChangePasswordCancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Watches input fields
     */
    private fun initTextWatcher() {
        val txwChanges = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // The button is enabled only when all three fields hold at least one non-blank
                // character after trimming, so input of only spaces in any field keeps it
                // disabled.
                if (requireView().findViewById<TextInputEditText>(R.id.edtOldPassword).text?.trim()?.isNotEmpty() == true && requireView().findViewById<TextInputEditText>(
                        R.id.edtNewPassword
                    ).text?.trim()?.isNotEmpty() == true && requireView().findViewById<TextInputEditText>(
                        R.id.edtNewPasswordRepeat
                    ).text?.trim()?.isNotEmpty() == true
                ) {
                    requireView().findViewById<Button>(R.id.btnChangePassword).isEnabled = true
                } else {
                    requireView().findViewById<Button>(R.id.btnChangePassword).isEnabled = false
                }
            }
        }
        // One watcher instance serves all three fields, so an edit in any of them re-checks all
        // three.
        requireView().findViewById<TextInputEditText>(R.id.edtOldPassword)
            .addTextChangedListener(txwChanges)
        requireView().findViewById<TextInputEditText>(R.id.edtNewPassword)
            .addTextChangedListener(txwChanges)
        requireView().findViewById<TextInputEditText>(R.id.edtNewPasswordRepeat)
            .addTextChangedListener(txwChanges)
    }

    /**
     * Main button clicks and starting password change process
     */
    private fun onChangeBtnClick() {
        // When validation fails it has already shown its own dialog, so nothing else happens on
        // that click.
        if (isUserInputValid()) {
            // Showing the progress hides both buttons, so the request cannot be started a second
            // time or the sheet cancelled while it runs.
            showProgress(true)
            // Hashing is done once on the main thread, and the same hash is both sent and later
            // saved, so the stored value matches what the server received; the repeat field is
            // used because validation has already made it equal to the new password.
            val newPassHashed: String = WarehouseService.sharedInstance.retrieveHashedPassword(
                requireView().findViewById<TextInputEditText>(R.id.edtNewPasswordRepeat).text.toString().trim()
            )

            // Dispatchers.IO is used because sendChangeRequest blocks on the network connection.
            coroutineJob = CoroutineScope(Dispatchers.IO).launch {
                val requestStatusCode: Int = sendChangeRequest(newPassHashed)

                withContext(Dispatchers.Main) {
                    // The result is handled even if the app went to the background meanwhile; the
                    // job is only cancelled with the view. The UI is only touched while visible.
                    if (isVisible) {
                        showProgress(false)
                        // Only 200 counts as success; sendChangeRequest has already turned a 200
                        // with a rejected response body into 500.
                        if (requestStatusCode == HttpURLConnection.HTTP_OK) {
                            onPostExecute(newPassHashed)
                        } else {
                            handleRequestError(requestStatusCode)
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks user input for correctness
     * @return Boolean
     *          - true if user input is correct
     *          - false if user input is wrong
     */
    private fun isUserInputValid(): Boolean {
        val oldPass: String =
            requireView().findViewById<TextInputEditText>(R.id.edtOldPassword).text.toString()
        val newPass: String =
            requireView().findViewById<TextInputEditText>(R.id.edtNewPassword).text.toString().trim()
        val newPassValidation: String =
            requireView().findViewById<TextInputEditText>(R.id.edtNewPasswordRepeat).text.toString()
                .trim()
        // Checks run in order and the first failure shows one dialog and stops; the old password
        // is hashed untrimmed and compared with the stored hash, while both new-password fields
        // are trimmed.
        if (WarehouseService.sharedInstance.loadLoginPass(requireContext()) != WarehouseService.sharedInstance.retrieveHashedPassword(
                oldPass
            )
        ) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoNoValidPasswordMessage)
            return false
        } else if (newPass.length < 5) {
            openDialog(
                R.string.errorChangePasswordTitle,
                R.string.infoInvalidNewPasswordLengthMessage
            )
            return false
        } else if (WarehouseService.DEFAULT_PASS == newPass) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoInvalidNewPasswordMessage)
            return false
        } else if (newPass != newPassValidation) {
            openDialog(
                R.string.errorChangePasswordTitle,
                R.string.infoNoEqualNewPasswordInputMessage
            )
            return false
        }
        return true
    }

    /**
     * Sends request to change the users password
     * @param hashedNewPassword: the new password, hashed
     * @return int: the status code of the request, 10 if no connection could be established
     */
    @VisibleForTesting
    fun sendChangeRequest(hashedNewPassword: String): Int {
        var urlConnection: HttpURLConnection? = null
        // 10 is the result whenever no response code is read: on an unknown host, or on any other
        // exception that is not mapped to 401 below.
        var requestStatusCode = 10

        val data =
            WarehouseService.sharedInstance.getStatisticData(requireContext()) + "&newpass=" + hashedNewPassword
        val postData: ByteArray = data.toByteArray(Charsets.UTF_8)
        // The header carries the byte count of the UTF-8 encoding, not the character count, so a
        // body of 20 ASCII characters gives "20" but any multi-byte character adds more.
        val postDataLength = postData.size.toString()

        try {
            urlConnection =
                URL("${WarehouseService.sharedInstance.loadB2BSServerURL(requireContext())}${WarehouseService.urlChangePasswordServiceConstant}").openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Length", postDataLength)
            urlConnection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8"
            )
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant)
            // doOutput must be set before the output stream is requested, so that the connection
            // sends the body as the POST payload.
            urlConnection.doOutput = true
            val outputStream = BufferedOutputStream(urlConnection.outputStream)
            outputStream.write(postData)
            outputStream.flush()
            outputStream.close()

            val responseCode = urlConnection.responseCode
            // A 200 whose body decodeChangePasswordResponse rejects becomes 500, so
            // handleRequestError shows the change-password error; every other code is passed on
            // unchanged.
            requestStatusCode = if (responseCode == HttpURLConnection.HTTP_OK &&
                !WarehouseService.sharedInstance.decodeChangePasswordResponse(urlConnection.inputStream)
            ) {
                HttpURLConnection.HTTP_INTERNAL_ERROR
            } else {
                responseCode
            }
        } catch (unknownHost: UnknownHostException) {
            // Known error. No further handling required
        } catch (ex: Exception) {
            // An IOException with exactly this message is treated as 401, so the user sees the
            // unauthorized dialog and not the connection error.
            if (ex is IOException && ex.message == "No authentication challenges found") {
                requestStatusCode = HttpURLConnection.HTTP_UNAUTHORIZED
            }
            // Every exception that reaches this block is logged and recorded, whether or not it
            // was mapped to 401.
            with(FirebaseCrashlytics.getInstance()) {
                log("E/" + TAG + "Change request failed.")
                recordException(ex)
            }
        } finally {
            // Runs on success and on every failure path, so the connection is released whatever
            // happened.
            urlConnection?.disconnect()
        }
        return requestStatusCode
    }

    /**
     * Handles successful requests. Stores the new password locally and closes this view.
     * @param hashedNewPassword: the new password, hashed
     */
    @VisibleForTesting
    fun onPostExecute(hashedNewPassword: String) {
        // The hash is saved before the navigation, so the next check of the old password compares
        // against the new value.
        WarehouseService.sharedInstance.saveLoginPass(requireContext(), hashedNewPassword)
        UIUtil.dismissAllDialogs(requireActivity().supportFragmentManager)
        val fragment = ConfirmPWChangeFragment()
        // The confirmation fragment replaces the content of fragmentContainer and is put on the
        // back stack under its class name. commitAllowingStateLoss lets the commit go through even
        // after the activity state has been saved, where commit would throw.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragmentContainer, fragment, ConfirmPWChangeFragment::class.java.name)
            .addToBackStack(ConfirmPWChangeFragment::class.java.name)
            .commitAllowingStateLoss()
    }

    /**
     * Handles every request status code != 200
     * @param statusCode: the request status code
     */
    @VisibleForTesting
    fun handleRequestError(statusCode: Int) {
        when (statusCode) {
            // 10 is the value sendChangeRequest keeps when no response was received, so it maps to
            // the connection error.
            10 -> {
                openDialog(
                    R.string.errorInternetConnectionTitle,
                    R.string.errorInternetConnectionMessage
                )
            }
            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED -> {
                openDialog(
                    R.string.errorUnauthorizedRequestTitle,
                    R.string.errorUnauthorizedLoginMessage
                )
            }
            // 500 covers both a real server error and a 200 whose response body was rejected.
            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                openDialog(
                    R.string.errorChangePasswordTitle,
                    R.string.errorChangePasswordMessage
                )
            }
            else -> {
                // Any other code, such as 404 or 502, falls through to the generic server error.
                openDialog(
                    R.string.errorServerTitle,
                    R.string.errorServerMessage
                )
            }
        }
    }

    /**
     * Updates the view (layout) depending on the current state of the main action
     * @param running: Current state of main action
     *                  - true: main action is running
     *                  - false: main action is not running
     */
    @VisibleForTesting
    fun showProgress(running: Boolean) {
        if (running) {
            // GONE removes the buttons from the layout, which leaves the progress bar in their
            // place.
            requireView().findViewById<Button>(R.id.btnChangePassword).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btnChangePasswordCancel).visibility =
                View.GONE
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            // Reverses the running state exactly, so the sheet is usable again after an error.
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnChangePassword).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btnChangePasswordCancel).visibility =
                View.VISIBLE
        }
    }

    /**
     * Implementation of the onDestroyView method of Android
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling makes withContext(Main) throw on entry, so a late result never reaches views
        // that are already gone.
        coroutineJob?.cancel()
    }

    /**
     * Creates a small dialog for displaying errors
     * @param titleID: the resource ID of the desired title
     * @param messageID: the resource ID of the desired message
     */
    @VisibleForTesting
    private fun openDialog(titleID: Int, messageID: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(messageID).setTitle(titleID)
        // The dialog cannot be dismissed by tapping outside it or pressing back, only by its OK
        // button. The button closes it through AlertDialog's default behavior even though its
        // listener is empty.
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok) { dialog, id ->
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    companion object {
        /**
         * Used as the prefix of the Crashlytics log line written when a change request fails.
         */
        const val TAG: String = "ChangePasswordBottomSheet"
    }
}
