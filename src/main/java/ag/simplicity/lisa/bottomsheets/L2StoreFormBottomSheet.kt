package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.DotProgressBar
import ag.simplicity.lisa.LoginActivity
import ag.simplicity.lisa.OrderInfo
import ag.simplicity.lisa.R
import ag.simplicity.lisa.TextInputEditTextV2
import ag.simplicity.lisa.fragments.ConfirmOrderFragment
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.StatisticTask
import ag.simplicity.lisa.util.StatisticType
import ag.simplicity.lisa.util.UIUtil

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.withStarted

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.HashMap
import java.util.Locale
import java.util.Scanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * A BottomSheet with the customer form used to order a product or outfit into a store.
 */
class L2StoreFormBottomSheet : ExpandedBottomSheet(), View.OnKeyListener {

    private var coroutineJob: Job? = null

    /**
     * Initializes the layout, when bottom sheet have been created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.bottomsheet_l2store_form, container, false)
        // Focus in touch mode lets the root view receive key events, so onKey can catch BACK while
        // the sheet is open.
        rootView.isFocusableInTouchMode = true
        rootView.requestFocus()
        rootView.setOnKeyListener(this)

        return rootView
    }

    /**
     * Initializes the click event for order button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // click button
        requireView().findViewById<Button>(R.id.btnStoreOrder).setOnClickListener {
            orderBtnClicked()
        }

        // add TextWatcher to TextInputEditTexts
        initTextWatcher()

        // set spannable
        initPrivacySpannable()
    }

    /**
     * Adds TextWatcher to TextInputEditTexts.
     */
    private fun initTextWatcher() {
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // The order button is enabled only while both first and last name are non-empty.
                // The phone does not affect it.
                if (requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerFirstname).text?.isNotEmpty() == true
                    && requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text?.isNotEmpty() == true) {
                    requireView().findViewById<Button>(R.id.btnStoreOrder).isEnabled = true
                } else {
                    requireView().findViewById<Button>(R.id.btnStoreOrder).isEnabled = false
                }
            }
        }

        // add listener to variables
        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerFirstname).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).addTextChangedListener(textWatcher)
    }

    /**
     * Sets spannable on privacy notice text.
     */
    private fun initPrivacySpannable() {
        val privacyNoticeText = getString(R.string.privacy_form_notice)
        val privacyNoticeWordToSpan = getString(R.string.privacy_form_notice_view)
        // The clickable part is the last word, found by length. For example, "Read our" plus
        // "privacy policy" gives a 23-character string, and both spans cover positions 9 to 23.
        val spannableString = SpannableString("${privacyNoticeText} ${privacyNoticeWordToSpan}")

        // set event listener to spannable
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // update OrderInfo
                OrderInfo.getInstance().customerName = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerFirstname).text.toString() +
                        " " +
                        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text
                OrderInfo.getInstance().customerPhone = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPhone).text.toString()

                // open new bottom sheet
                val privacySheet = PrivacyBottomSheet()
                privacySheet.show(activity!!.supportFragmentManager, PrivacyBottomSheet.TAG)
            }
        }
        spannableString.setSpan(
            clickableSpan, spannableString.length - privacyNoticeWordToSpan.length,
                spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.BLACK), spannableString.length - privacyNoticeWordToSpan.length,
            spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // set text view
        requireView().findViewById<TextView>(R.id.txtPrivacyNotice).text = spannableString
        requireView().findViewById<TextView>(R.id.txtPrivacyNotice).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Starts the order process when order button is clicked.
     */
    private fun orderBtnClicked() {
        if (textInputIsValid()) {
            val customerName = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerFirstname).text.toString() +
                    " " +
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text
            val customerPhone = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPhone).text.toString()
            val partnerCountryCodeAttribute = WarehouseService.sharedInstance.loadPartnerCountryCodeAttribute(context)
            // formatNumberToE164 returns "" when the number does not parse or is not valid. An
            // empty field therefore also gives "", and the customerphone parameter is left out of
            // the request.
            val customerPhoneNumberString = formatNumberToE164(customerPhone, partnerCountryCodeAttribute)

            // send order
            showProgress(true)

            // The request runs on the IO dispatcher. The UI block waits until the sheet is started
            // (again); onDestroyView cancels this job, and the UI block is then skipped, so views are
            // not touched after the sheet is gone.
            coroutineJob = CoroutineScope(Dispatchers.IO).launch {
                val statusCodeAndErrorMessage = sendOrder(customerName, customerPhoneNumberString)

                withStarted {
                    // The isVisible check keeps the result from being applied to a sheet that is
                    // already hidden.
                    if (isVisible) {
                        showProgress(false)
                        if (statusCodeAndErrorMessage.first == HttpURLConnection.HTTP_OK) {
                            onPostExecute()
                        } else {
                            handleRequestError(statusCodeAndErrorMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if required text inputs is valid.
     */
    private fun textInputIsValid(): Boolean {
        // The phone field is optional. It is checked only when something was typed.
        if (requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPhone).text?.isNotEmpty() == true) {
            val phoneNumberUtilInstance = PhoneNumberUtil.getInstance()
            try {
                val phoneNumber = phoneNumberUtilInstance.parse(requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPhone).text.toString(),
                    WarehouseService.sharedInstance.loadPartnerCountryCodeAttribute(context)
                )

                // The number must be valid for its region and have at most 12 digits in its
                // national significant part. Either failure shows the invalid phone dialog and
                // blocks sending.
                val isValid = phoneNumberUtilInstance.isValidNumber(phoneNumber) && phoneNumberUtilInstance.getNationalSignificantNumber(phoneNumber).length <= 12
                if (!isValid) {
                    showMessageInvalidPhoneNumber()
                    return false
                }
            }
            catch (_: NumberParseException) {
                showMessageInvalidPhoneNumber()
                return false
            }
        }

        // check multi order
        if (OrderInfo.getInstance().isProductOrder) {
            // The multi order check applies only to single product orders. It stops the request
            // with an info dialog.
            if (WarehouseService.isMultiOrder(activity)) {
                openDialog(R.string.infoMultiOrderTitle, R.string.infoMultiOrderMessage)
                return false
            }
        }
        return true
    }

    /**
     * Displays or hides progress bar.
     */
    internal fun showProgress(show: Boolean) {
        if (show) {
            requireView().findViewById<Button>(R.id.btnStoreOrder).visibility = View.GONE
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnStoreOrder).visibility = View.VISIBLE
        }
    }

    /**
     * Handles actual order request.
     *
     * @param customerName The name of customer to order to.
     * @param customerPhone The customer phone number to order to.
     * @return A Pair with the status code of the request (10 when no connection could be made)
     *         and the error detail returned by the server.
     */
    internal fun sendOrder(customerName: String?, customerPhone: String?): Pair<Int, String> {
        var urlConnection: HttpURLConnection? = null
        // 10 is the no-connection value. It survives only if the request never gets a response
        // code, and handleRequestError maps it to the internet connection dialog.
        var statusCode = 10
        var responseCode = 0
        var errorMessage = ""

        val statisticData = WarehouseService.sharedInstance.getStatisticData(activity)
        var customerNameUrl: String
        var customerPhoneUrl: String
        try {
            customerNameUrl = "customername=" + URLEncoder.encode(customerName, "utf-8")
            customerPhoneUrl = if (customerPhone != null) {
                "customerphone=" + URLEncoder.encode(customerPhone, "utf-8")
            } else ""
        } catch (e: Exception) {
            // If encoding throws, the raw values are sent unencoded.
            customerNameUrl = "customername=$customerName"
            customerPhoneUrl = "customerphone=$customerPhone"
        }
        // Every request starts with the statistic data, version=3 and the customer name, followed
        // by the product list.
        val requestData = "$statisticData&version=3&$customerNameUrl"
        val order = if (OrderInfo.getInstance().isProductOrder) {
            // A product order always sends exactly one entry at index 0 with quantity 1.
            val modelCode = "productList[0][model_code]=" + WarehouseService.sharedInstance.selectedProduct.code
            val colorCode = "productList[0][color_code]=" + WarehouseService.sharedInstance.selectedColor.code
            val sizeId = "productList[0][size_id]=" + WarehouseService.sharedInstance.selectedSize.code
            val quantity = "productList[0][quantity]=1"
            "$requestData&$modelCode&$colorCode&$sizeId&$quantity"
        } else {
            val queryStringBuilder = StringBuilder(requestData)
            var index = 0
            // Outfit products are numbered from 0 in list order, each with quantity 1. Two
            // products give productList[0][...] and productList[1][...] entries.
            for (outfitProductDetails in OrderInfo.getInstance().selectedOutfitProducts) {
                val modelCode = "productList[$index][model_code]=" + outfitProductDetails.productNumber
                val colorCode = "productList[$index][color_code]=" + outfitProductDetails.colorCode
                val sizeId = "productList[$index][size_id]=" + outfitProductDetails.sizeCode
                val quantity = "productList[$index][quantity]=1"
                queryStringBuilder.append("&").append(modelCode)
                    .append("&").append(colorCode)
                    .append("&").append(sizeId)
                    .append("&").append(quantity)
                index++
            }
            queryStringBuilder.toString()
        }
        // isL2C=0 is always sent. The phone parameter is appended only when the phone is non-null
        // and non-empty.
        val orderString = "$order&isL2C=0" +
                if (customerPhone != null && customerPhone.isNotEmpty()) "&$customerPhoneUrl" else ""
        val postData: ByteArray = orderString.toByteArray(Charsets.UTF_8)
        // Content-Length is the UTF-8 byte count, not the character count. For example, "ü" counts
        // as 2 bytes.
        val postDataLength = postData.size.toString()

        try {
            val urlStr: String = WarehouseService.sharedInstance.loadB2BSServerURL(context) + WarehouseService.urlProductOrderServiceConstant
            val url = URL(urlStr)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Length", postDataLength)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", Locale.getDefault().toString())
                setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant)
                doOutput = true
            }
            val outputStream: OutputStream = BufferedOutputStream(urlConnection.outputStream)
            outputStream.write(postData)
            outputStream.flush()
            outputStream.close()
            // The response code is read before the body, so it is still known if reading the body
            // throws. An error answer (4xx/5xx) carries its body in the error stream.
            responseCode = urlConnection.responseCode
            val inputStream = if (responseCode < 400) urlConnection.inputStream else urlConnection.errorStream
            val detailsMap: HashMap<String, String> = decodeOrderResponseDetail(inputStream)
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = detailsMap["detail"].toString()
            }
            // statusCode takes the real response code only after the body was read.
            statusCode = responseCode
        } catch (e: UnknownHostException) {
            // status code stays 10, reported as a missing internet connection
        } catch (e: Exception) {
            // HttpURLConnection raises this IOException message on a 401 reply with no
            // authentication challenge header. It is mapped back to 401 so the login dialog
            // appears.
            if (e is IOException && "No authentication challenges found" == e.message) {
                statusCode = HttpURLConnection.HTTP_UNAUTHORIZED
            } else if (responseCode != 0) {
                statusCode = responseCode
            }
            FirebaseCrashlytics.getInstance().log("E/" + TAG + "Order request failed.")
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            // The connection is released on every path, including failures.
            urlConnection?.disconnect()
        }
        return Pair(statusCode, errorMessage)
    }

    /**
     * Handles UI after completing order request asynchronously.
     */
    internal fun onPostExecute() {
        // The ORDER statistic is sent only after a 200 reply.
        StatisticTask.sendStatisticInfo(StatisticType.ORDER, requireActivity())
        UIUtil.dismissAllDialogs(requireActivity().supportFragmentManager)

        // open confirm order bottom sheet
        val fragment: ConfirmOrderFragment = ConfirmOrderFragment()
        // The confirmation screen replaces the content of fragmentContainer and is added to the
        // back stack.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragmentContainer, fragment, ConfirmOrderFragment::class.java.name).addToBackStack(
                    ConfirmOrderFragment::class.java.name
            ).commit()
    }

    /**
     * Decode response data from its JSON representation and stores it into a Map.
     *
     * @param inputStream Response message from the server.
     * @return A map with the key-value pairs found in the JSON representation.
     */
    private fun decodeOrderResponseDetail(inputStream: InputStream): HashMap<String, String>
    {
        val detailsMap: HashMap<String, String> = HashMap(5)
        // The \A delimiter makes Scanner return the whole stream as one token. An empty stream
        // gives "", and JSONObject then throws, leaving the map empty.
        val jsonDataFromInputStream: String = Scanner(inputStream).useDelimiter("\\A").run { if (hasNext()) next() else "" }
        try {
            val jsonRootObject = JSONObject(jsonDataFromInputStream)

            // Read the error detail.
            detailsMap["httpStatus"] = jsonRootObject.optString("httpStatus")
            detailsMap["title"] = jsonRootObject.optString("title")
            detailsMap["detail"] = jsonRootObject.optString("detail")

            // gtin and orderId are always present in the map after a successful parse, set to ""
            // when the reply lacks them.
            if (jsonRootObject.has("gtin")) {
                detailsMap["gtin"] = jsonRootObject.optString("gtin")
            } else {
                detailsMap["gtin"] = ""
            }

            if (jsonRootObject.has("orderId")) {
                detailsMap["orderId"] = jsonRootObject.optString("orderId")
            } else {
                detailsMap["orderId"] = ""
            }
        } catch (err: JSONException) {
            Log.e(TAG, "Failed to decode json data from input stream.", err)
        }

        return detailsMap
    }

    /**
     * Formats a phone number using the E.164 format.
     *
     * @param rawPhoneNumber A phone number in national or international format.
     * @param defaultCountryIso Country's ISO code for number parsing purposes.
     * @return The formatted phone number.
     */
    private fun formatNumberToE164(
        rawPhoneNumber: String?,
        defaultCountryIso: String?
    ): String {
        var formattedPhoneNumber = ""
        val phoneNumberUtilInstance: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        try {
            val phoneNumber = phoneNumberUtilInstance.parse(rawPhoneNumber, defaultCountryIso)
            if (phoneNumberUtilInstance.isValidNumber(phoneNumber)) {
                formattedPhoneNumber = phoneNumberUtilInstance.format(
                    phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.E164
                )
            }
        } catch (ignored: NumberParseException) {
        }
        return formattedPhoneNumber
    }

    /**
     * Only ACTION_DOWN is handled, so one BACK press opens one cancel dialog. Returning true
     * consumes it, so the sheet is not dismissed directly.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    showCancelOrderProcessDialog()
                    return true
                }
            }
        }
        return false
    }


    /**
     * Enables canceling the order process when clicking outside the bottom sheet.
     */
    override fun onStart() {
        super.onStart()

        // handle bottomSheet cancellation
        setOutsideClickListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        coroutineJob?.cancel()
    }

    /**
     * Sets a click listener enabling clicking outside the bottom sheet to cancel its operation.
     */
    private fun setOutsideClickListener() {
        // The outside click listener is replaced, so tapping outside the sheet asks for
        // confirmation instead of closing it.
        requireDialog().window!!.decorView.findViewById<View>(R.id.touch_outside)
            .setOnClickListener {
                showCancelOrderProcessDialog()
            }
    }

    /**
     * Handles the error of an order request, in order to show a message to the user.
     */
    internal fun handleRequestError(errorPair: Pair<Int, String>) {
        // 400 with an empty detail means the request data was rejected. Any other 400 shows the
        // generic server error. 409 and 500 show the server's own detail text.
        when (errorPair.first) {
            10 -> openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage)
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                if (errorPair.second == "") openDialog(R.string.errorWrongDataTitle, R.string.errorWrongDataMessage)
                else showMessageServerError()
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> showMessageLoginError()
            HttpURLConnection.HTTP_FORBIDDEN -> showMessageForbiddenError()
            HttpURLConnection.HTTP_BAD_METHOD -> showMessageServerError()
            HttpURLConnection.HTTP_CONFLICT -> {
                openDialog(R.string.errorDeliveryCommentTitle, errorPair.second)
            }
            HttpURLConnection.HTTP_INTERNAL_ERROR -> openDialog(R.string.errorServerTitle, errorPair.second)
            else -> openDialog(R.string.errorReservationTitle, R.string.errorReservationMessage)
        }
    }

    private fun showMessageServerError() {
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage)
    }

    private fun showMessageLoginError() {
        // On OK the stored login data is deleted before LoginActivity starts, so the user must
        // sign in again.
        openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage) { _, _ ->
            WarehouseService.sharedInstance.deleteLoginData(activity)
            val loginIntent = Intent(activity, LoginActivity::class.java)
            startActivity(loginIntent)
        }
    }

    private fun showMessageForbiddenError() {
        openDialog(
            R.string.errorUnauthorizedRequestTitle,
            R.string.errorUnauthorizedRequestMessage)
        { _, _ ->
            WarehouseService.sharedInstance.deleteLoginData(activity)
            val loginIntent = Intent(activity, LoginActivity::class.java)
            startActivity(loginIntent)
        }
    }

    private fun showMessageInvalidPhoneNumber() {
        openDialog(R.string.infoInvalidPhoneNumberTitle, R.string.infoInvalidPhoneNumberMessage)
    }

    /**
     * Displays a dialog warning the user about the possible lost of order information when
     * canceling the order process.
     */
    private fun showCancelOrderProcessDialog() {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setMessage(R.string.dialogCancelOrderProcessMessage)
            .setTitle(R.string.dialogCancelOrderProcessTitle)
        dialogBuilder.apply {
            setNegativeButton(R.string.dialogNo) { _, _ -> }
            // Yes clears the whole OrderInfo before the sheet is dismissed. No leaves everything
            // as it is.
            setPositiveButton(R.string.dialogYes) { _, _ ->
                // Reset the order info and close the bottom sheet.
                OrderInfo.getInstance().resetOrderInfo()
                dismiss()
            }
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Helper method to open a dialog using its title and message identifiers.
     *
     * @param titleId String ID to be used as the dialog's title.
     * @param messageId String ID to be used as the dialog's message.
     * @param listener The callback method to be used when the OK button is clicked.
     */
    private fun openDialog(titleId: Int, messageId: Int, listener: DialogInterface.OnClickListener? = null) {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setMessage(messageId)
            .setTitle(titleId)
        // Not cancelable, so the dialog closes only through its OK button.
        dialogBuilder.setCancelable(false)
        if (listener == null) {
            dialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
        } else {
            // A given listener runs when OK is clicked. Without one, OK just closes the dialog.
            dialogBuilder.setPositiveButton(android.R.string.ok, listener)
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Helper method to open a dialog using its title identifier and message.
     *
     * @param titleId String ID to be used as the dialog's title.
     * @param message String to be used as the dialog's message.
     * @param listener The callback method to be used when the OK button is clicked.
     */
    private fun openDialog(titleId: Int, message: String, listener: DialogInterface.OnClickListener? = null) {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setMessage(message).setTitle(titleId)
        if (listener == null) {
            dialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
        } else {
            dialogBuilder.setPositiveButton(android.R.string.ok, listener)
        }
        val dialog = dialogBuilder.create()
        // Neither an outside tap nor BACK closes this dialog; only OK does.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {
        const val TAG = "L2StoreFormBottomSheet"
    }
}
