/*
 * Collects a consumer's name, e-mail and postal address in a bottom sheet and places a one-item
 * order for the product, colour and size selected in WarehouseService. One shared text watcher
 * enables the order button only while all eight fields hold text. The country field may be
 * prefilled from the partner country code, which sets countryFilledIn so that the code, not the
 * shown name, is sent. On a tap with a valid e-mail, the fields are read on the main thread,
 * sendL2COrder posts a form-encoded request in an IO coroutine, and the result goes back to the
 * main thread to open the barcode sheet or an error dialog. Order data is written into the
 * OrderInfo singleton along the way, and cancelling through the back key or an outside tap resets
 * it.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.DotProgressBar
import ag.simplicity.lisa.LoginActivity
import ag.simplicity.lisa.OrderInfo
import ag.simplicity.lisa.R
import ag.simplicity.lisa.TextInputEditTextV2
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.StatisticTask
import ag.simplicity.lisa.util.StatisticType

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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.withStarted

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.Scanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Bottom sheet for the Lisa2Consumer order
 */

class L2ConsumerFormBottomSheet : ExpandedBottomSheet(), View.OnKeyListener  {

    /**
     * The job is kept so onDestroyView can cancel it.
     */
    private var coroutineJob: Job? = null

    /**
     * Whether the partner country code filled in the country field; else the user types the country.
     */
    private var countryFilledIn = false

    /**
     * TAG names this sheet when it is shown through a fragment manager, and it prefixes the
     * Crashlytics log line written when the order request fails.
     */
    companion object {
        const val TAG = "L2ConsumerFormBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to the container, which is what the fragment
        // framework expects from onCreateView.
        return inflater.inflate(R.layout.bottomsheet_l2consumer_form, container, false)
    }

    /**
     * The init calls rely on this order. The watcher is registered before initCountryTextView, so
     * prefilling the country fires afterTextChanged once. The button stays disabled then unless
     * the other seven fields already hold text.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root layout must be focusable in touch mode and hold focus, or its key listener
        // never receives the back key that onKey turns into the cancel dialog.
        requireView().findViewById<ConstraintLayout>(R.id.conLayoutL2Cform).isFocusableInTouchMode =
            true
        requireView().findViewById<ConstraintLayout>(R.id.conLayoutL2Cform).requestFocus()
        requireView().findViewById<ConstraintLayout>(R.id.conLayoutL2Cform).setOnKeyListener(this)
        requireView().findViewById<Button>(R.id.btnL2COrder).setOnClickListener {
            orderBtnClicked()
        }
        initTextWatcher()
        initPrivacySpannable()
        initCountryTextView()
    }

    /**
     * One watcher object serves all eight fields, so a change in any field re-checks every field,
     * not just the one that changed.
     */
    private fun initTextWatcher() {
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                // isNullOrEmpty does not trim, so a field holding only a space counts as filled.
                // The e-mail format is checked later, in orderBtnClicked.
                if (!requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerName).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerEmail).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreet).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreetNr).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPostcode).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCity).text.isNullOrEmpty() &&
                    !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry).text.isNullOrEmpty()
                )
                    requireView().findViewById<Button>(R.id.btnL2COrder).isEnabled = true
                else
                    requireView().findViewById<Button>(R.id.btnL2COrder).isEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerName)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerEmail)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreet)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreetNr)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPostcode)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCity)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
            .addTextChangedListener(textWatcher)
    }

    /**
     * The notice and the link text are joined with one space, and only the trailing link part gets
     * the click and colour spans. For example, a 30-character notice plus a 4-character link gives
     * a 35-character string, and both spans cover indices 31 to 35.
     */
    private fun initPrivacySpannable() {

        // spannable privacy link
        val noticeText = getString(R.string.privacy_form_notice)
        val viewText = getString(R.string.privacy_form_notice_view)
        val spannableString = SpannableString(noticeText + " " + viewText)

        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Before the privacy sheet opens, the current field values are copied into
                // OrderInfo, with the name joined as first name, space, last name.
                OrderInfo.getInstance().isL2C = true
                OrderInfo.getInstance().customerName =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerName)
                        .text.toString() + " " + requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text

                OrderInfo.getInstance().customerL2CStreet =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreet).text.toString()
                OrderInfo.getInstance().customerL2CStreetNumber =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreetNr).text.toString()
                OrderInfo.getInstance().customerL2CPostalCode =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPostcode).text.toString()
                OrderInfo.getInstance().customerL2CCity =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCity).text.toString()
                OrderInfo.getInstance().customerMail =
                    requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerEmail).text.toString()

                val sheet = PrivacyBottomSheet()
                sheet.show(activity!!.supportFragmentManager, PrivacyBottomSheet.TAG)
            }
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing if text is inserted at either end
        // of the link range.
        spannableString.setSpan(clickable, spannableString.length - viewText.length, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.BLACK),
            spannableString.length - viewText.length, spannableString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // apply privacy notice spannable
        requireView().findViewById<TextView>(R.id.txtPrivacyNotice).text = spannableString
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // link would do nothing.
        requireView().findViewById<TextView>(R.id.txtPrivacyNotice).movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Only the nine listed codes fill the field, each with its localized country name. A null code
     * or any other code, such as "US", leaves the field as it is, so the user has to type the
     * country.
     */
    private fun initCountryTextView() {
        val partnerCountryCode =
            WarehouseService.sharedInstance.loadPartnerCountryCodeAttribute(context)

        partnerCountryCode?.let { countryCode ->
            when (countryCode) {
                "AT" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_AT))
                "BE" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_BE))
                "CH" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_CH))
                "DE" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_DE))
                "FR" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_FR))
                "GB" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_GB))
                "LI" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_LI))
                "LU" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_LU))
                "NL" -> requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry)
                    .setText(resources.getString(R.string.country_NL))
            }
        }
        // The flag is computed once, from the field after the prefill. Later edits to the field do
        // not change it, so when it is true orderBtnClicked sends the partner code, not what the
        // field shows.
        countryFilledIn = !requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry).text.isNullOrEmpty()
    }

    /**
     * Views are read here on the main thread, and the coroutine gets only plain strings, so the IO
     * block never touches a view. An e-mail that fails Patterns.EMAIL_ADDRESS opens a dialog, and
     * nothing is sent.
     */
    private fun orderBtnClicked() {

        if (android.util.Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerEmail).text.toString())
                .matches()
        ) {
            val sendCustomerFirstName = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerName).text.toString()
            val sendCustomerLastName = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerLastname).text.toString()
            // The full name is first and last name joined by one space, for example "Anna" and
            // "Muster" give "Anna Muster". It is sent alongside the separate parts.
            val sendCustomerName = sendCustomerFirstName + " " + sendCustomerLastName
            val sendCustomerMail = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerEmail).text.toString()
            val sendCustomerL2CStreet = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreet).text.toString()
            val sendCustomerL2CStreetNumber =
                requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerStreetNr).text.toString()
            val sendCustomerL2CPostalCode =
                requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerPostcode).text.toString()
            val sendCustomerL2CCity = requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCity).text.toString()
            // The server gets the partner country code, not the localized country name shown in
            // the edit text. Where no code filled in the field, the country typed is sent.
            val sendCustomerL2CCountry = if (countryFilledIn) WarehouseService.sharedInstance.loadPartnerCountryCodeAttribute(context)
                else requireView().findViewById<TextInputEditTextV2>(R.id.edtCustomerCountry).text.toString()

            // The order button is hidden while the request runs, so a second tap cannot start a
            // second order.
            showProgress(true)
            // This scope is not tied to the fragment's lifecycle. Keeping the job is the only way
            // onDestroyView can stop the result from being applied.
            coroutineJob = CoroutineScope(Dispatchers.IO).launch {

                val result = sendL2COrder(
                    WarehouseService.sharedInstance.selectedProduct.code,
                    WarehouseService.sharedInstance.selectedColor.code,
                    WarehouseService.sharedInstance.selectedSize.code,
                    sendCustomerName,
                    sendCustomerFirstName,
                    sendCustomerLastName,
                    sendCustomerMail,
                    sendCustomerL2CStreet,
                    sendCustomerL2CPostalCode,
                    sendCustomerL2CCity,
                    sendCustomerL2CCountry,
                    sendCustomerL2CStreetNumber
                )

                // Results are applied on the main thread because showProgress and the dialogs
                // change views, once the sheet is started (again). If onDestroyView cancelled the job,
                // this block does not run, although the blocking request itself is not interrupted.
                withStarted {
                    // Even after the lifecycle reaches STARTED, the result is shown only if the
                    // sheet is still visible. Otherwise it is dropped without a dialog.
                    if(isVisible) {
                        showProgress(false)
                        // Only exactly 200 counts as success. Any other code, including other 2xx
                        // codes, goes through handleRequestError.
                        if (result.first == HttpURLConnection.HTTP_OK) {
                            onPostExecute()
                        } else {
                            handleRequestError(result)
                        }
                    }
                }
            }

        } else {
            showMessageInvalidEmail()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This stops a pending result from reaching the UI after the sheet is gone.
        coroutineJob?.cancel()
    }

    /**
     * The dialog window exists by onStart, which setOutsideClickListener needs because it
     * dereferences dialog and window with !!.
     */
    override fun onStart() {
        super.onStart()

        // ask for cancellation on click outside dialog
        setOutsideClickListener()
    }

    /**
     * Blocking network call, run on the IO dispatcher from orderBtnClicked. It returns a pair of a
     * result code and the server's detail text. The code is 10 when no HTTP status was received,
     * 401 for the authentication-challenge IOException, and the HTTP status otherwise. The text is
     * empty unless a non-200 answer was received and parsed.
     */
    internal fun sendL2COrder(
        modelcode: String, colorcode: String, sizeId: String, customerName: String,
        customerFirstName: String, customerLastName: String, customerMail: String,
        customerL2CStreet: String, customerL2CPostalCode: String, customerL2CCity: String,
        customerL2CCountry: String, customerL2CStreetNumber: String
    ): Pair<Int, String> {

        // responseCode stays 0 until the server answers. The catch block uses this to tell a
        // failure before any status from one after it.
        var responseCode = 0
        // 10 stands for a failed connection to the server
        var resultCode = 10
        var errorMessage = ""

        var conn: HttpURLConnection? = null
        var outputStream: OutputStream

        // generate data string
        var data: String

        // save order information in the OrderInfo singleton instance
        OrderInfo.getInstance().setL2CInfo(
            true,
            true,
            modelcode,
            colorcode,
            sizeId,
            customerName,
            customerFirstName,
            customerLastName,
            customerMail,
            customerL2CStreet,
            customerL2CPostalCode,
            customerL2CCity,
            customerL2CCountry,
            customerL2CStreetNumber
        )
        // The statistic string starts the request body, and every later field is appended after an
        // ampersand.
        val statisticData = WarehouseService.sharedInstance.getStatisticData(activity)

        // customer data
        var customerLabel = ""
        var customerFirstNameLabel = ""
        var customerLastNameLabel = ""
        var customerStreetLabel = ""
        var customerStreetNumberLabel = ""
        var customerStreetAndNumberLabel = ""
        var customerPostalCodeLabel = ""
        var customerCityLabel = ""
        var customerCountryLabel = ""
        var customerMailLabel = ""

        // Each value is URL-encoded as UTF-8, so "Anna Maria" becomes "Anna+Maria" and a literal
        // "&" becomes "%26" and cannot split the body. The bracketed keys are written as they are.
        try {
            customerLabel = "customername=" + URLEncoder.encode(customerName, "utf-8")
            customerFirstNameLabel =
                "customerAddress[firstName]=" + URLEncoder.encode(customerFirstName, "utf-8")
            customerLastNameLabel =
                "customerAddress[lastName]=" + URLEncoder.encode(customerLastName, "utf-8")
            customerStreetLabel =
                "customerAddress[streetName]=" + URLEncoder.encode(customerL2CStreet, "utf-8")
            customerStreetNumberLabel =
                "customerAddress[streetNumber]=" + URLEncoder.encode(customerL2CStreetNumber, "utf-8")
            customerStreetAndNumberLabel =
                "customerAddress[street]=" + URLEncoder.encode("$customerL2CStreet $customerL2CStreetNumber", "utf-8")
            customerPostalCodeLabel =
                "customerAddress[zipcode]=" + URLEncoder.encode(customerL2CPostalCode, "utf-8")
            customerCityLabel =
                "customerAddress[city]=" + URLEncoder.encode(customerL2CCity, "utf-8")
            customerCountryLabel =
                "customerAddress[country]=" + URLEncoder.encode(customerL2CCountry, "utf-8")
            customerMailLabel = "customeremail=" + URLEncoder.encode(customerMail, "utf-8")

        } catch (e: Exception) {
            // If encoding throws, only name and e-mail are set, with raw unencoded values. The
            // address labels keep their empty strings, so their slots in the body are empty.
            customerLabel = "customername=$customerName"
            customerMailLabel = "customeremail=$customerMail"
        }

        // The body always orders exactly one piece of one product, under form version 3.
        data =
            statisticData + "&version=3&$customerLabel&productList[0][model_code]=$modelcode&productList[0][color_code]=$colorcode&productList[0][size_id]=$sizeId&productList[0][quantity]=1"

        // isL2C=1 marks the order as a consumer order on the server side.
        data += "&isL2C=1"

        data += "&$customerMailLabel"
        data += "&$customerFirstNameLabel&$customerLastNameLabel&$customerStreetLabel&$customerStreetNumberLabel&$customerStreetAndNumberLabel&$customerPostalCodeLabel&$customerCityLabel&$customerCountryLabel"

        // Content-Length uses the byte count of the UTF-8 encoding, not the character count. The
        // two differ only when non-ASCII characters remain, as in the raw fallback.
        val buffer = data.toByteArray()
        val length = buffer.size.toString()

        try {
            val url =
                URL(WarehouseService.sharedInstance.loadB2BSServerURL(context) + WarehouseService.urlProductOrderServiceConstant)

            conn = url.openConnection() as HttpURLConnection
            // A POST with doOutput and an explicit Content-Length sends the whole prepared buffer
            // as the form body.
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Length", length)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            // The default locale, for example "de_DE", is passed as Accept-Language.
            conn.setRequestProperty("Accept-Language", Locale.getDefault().toString())
            conn.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant)
            conn.doOutput = true
            outputStream = BufferedOutputStream(conn.outputStream)
            outputStream.write(buffer)
            outputStream.flush()
            // The output stream is closed before responseCode is read. Reading the status sends
            // the request and waits for the server's answer.
            outputStream.close()
            responseCode = conn.responseCode

            // An error answer (4xx/5xx) carries its body in the error stream.
            val inputStream = if (responseCode < 400) conn.inputStream else conn.errorStream

            // Both success and error bodies are parsed the same way. On a 200 answer the order id
            // and GTIN are stored in OrderInfo. On any other status the "detail" text is taken
            // with toString, so a body that failed to parse yields the string "null", while valid
            // JSON without "detail" yields "".
            val orderDetails = decodeOrderResponseDetail(inputStream)

            // http status ok?
            if (responseCode == HttpURLConnection.HTTP_OK) {
                OrderInfo.getInstance().setLastOrderId(orderDetails["orderId"])
                OrderInfo.getInstance().setGtin(orderDetails["gtin"])
            } else
                errorMessage = orderDetails["detail"].toString()

            // resultCode takes the real status only after the body has been read. An exception
            // earlier keeps 10 or is handled in the catch block.
            resultCode = responseCode

        } catch (e: UnknownHostException) {
            /* do nothing */
        } catch (e: Exception) {
            // An IOException with exactly this message is treated as 401, so the login dialog
            // appears. Otherwise any status that was already received is kept, and with no status
            // the code stays 10, which means no connection. An UnknownHostException also leaves 10
            // but is not sent to Crashlytics.
            if (e is IOException && "No authentication challenges found" == e.message)
                resultCode = HttpURLConnection.HTTP_UNAUTHORIZED
            else if (responseCode != 0)
                resultCode = responseCode

            FirebaseCrashlytics.getInstance().log("E/" + TAG + "Order request failed.")
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            // Disconnecting in finally releases the connection on every path, including after the
            // unclosed response stream has been read.
            conn?.disconnect()
        }

        return Pair(resultCode, errorMessage)
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one string, and an empty stream gives "". If the JSON parses, httpStatus, title, detail,
     * gtin and orderId are all present, with "" for missing ones. If parsing fails, for example
     * for an empty or HTML body, the map is returned empty.
     */
    private fun decodeOrderResponseDetail(inputStream: InputStream): HashMap<String, String> {
        val detailsMap = HashMap<String, String>(5)
        val result = Scanner(inputStream).useDelimiter("\\A").run { if (hasNext()) next() else "" }

        try {
            val jsonRootObject = JSONObject(result)
            detailsMap["httpStatus"] = jsonRootObject.optString("httpStatus")
            detailsMap["title"] = jsonRootObject.optString("title")
            detailsMap["detail"] = jsonRootObject.optString("detail")

            if (jsonRootObject.has("gtin"))
                detailsMap["gtin"] = jsonRootObject.optString("gtin")
            else
                detailsMap["gtin"] = ""

            if (jsonRootObject.has("orderId"))
                detailsMap["orderId"] = jsonRootObject.optString("orderId")
            else
                detailsMap["orderId"] = ""
        } catch (e: JSONException) {
            Log.e("ConsumerFormBottomSheet", "Failed to decode json data from input stream.", e)
        }

        return detailsMap
    }

    /**
     * Runs on the main thread after a 200 answer. It records the ORDER statistic, then dismisses
     * the form before showing the barcode sheet, so the barcode sheet replaces it.
     */
    internal fun onPostExecute() {

        StatisticTask.sendStatisticInfo(StatisticType.ORDER, requireActivity())
        this@L2ConsumerFormBottomSheet.dismiss()

        // Show barcode bottomsheet
        val sheet = L2CBarcodeBottomSheet()
        sheet.show(activity!!.supportFragmentManager, L2CBarcodeBottomSheet.TAG)
    }

    /**
     * Button and progress bar take each other's place. GONE rather than INVISIBLE lets them share
     * the same spot in the layout.
     */
    internal fun showProgress(showProgress: Boolean) {
        if (showProgress) {
            requireView().findViewById<Button>(R.id.btnL2COrder).visibility = View.GONE
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<DotProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnL2COrder).visibility = View.VISIBLE
        }
    }

    /**
     * Only the back key's ACTION_DOWN is consumed, which keeps the sheet open and shows the cancel
     * dialog. Its ACTION_UP and all other keys return false and pass on.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // If user press down the back button, treat as canceling order process
                    showCancelOrderProcessDialog()
                    return true
                }
            }
        }
        return false
    }

    /**
     * touch_outside is the view behind the sheet in the bottom-sheet dialog's layout. Setting a
     * new click listener replaces the dialog's own handler, so a tap outside asks first instead of
     * dismissing at once.
     */
    private fun setOutsideClickListener() {
        val touchOutside =
            dialog!!.window!!.decorView.findViewById<View>(R.id.touch_outside)
        touchOutside.setOnClickListener {
            // treat click outside of bottomsheet as canceling order process
            showCancelOrderProcessDialog()
        }
    }

    // handle error on case of request failed
    internal fun handleRequestError(errorPair: Pair<Int, String>) {
        // Codes map to dialogs as follows. 400 with empty detail shows the wrong-data message, and
        // 400 with any detail, even "null", shows the general server message. 409 shows the
        // server's detail under the delivery-comment title, 401 and 403 lead back to login, and
        // 405 is a server error. 10 means no connection, and 500 shows the server's detail text.
        // Every other code, such as 404 or 201, shows the reservation error.
        when (errorPair.first) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                if (errorPair.second == "") {
                    showMessageWrongDataError() // data error message of specific service
                } else {
                    showMessageServerError() // general server error message for service
                }
            }
            HttpURLConnection.HTTP_CONFLICT -> openDialog(R.string.errorDeliveryCommentTitle, errorPair.second)
            HttpURLConnection.HTTP_UNAUTHORIZED -> showMessageLoginError()
            HttpURLConnection.HTTP_FORBIDDEN -> showMessageForbiddenError()
            HttpURLConnection.HTTP_BAD_METHOD -> showMessageServerError()
            10 -> showMessageInternetError() // no connection to the server
            HttpURLConnection.HTTP_INTERNAL_ERROR -> showMessageGtinError(errorPair.second)
            else -> showMessageReservationError() // in case of any other error code
        }
    }

    /**
     * "Yes" clears the order data in OrderInfo and closes the sheet. "No" only closes the dialog,
     * and the form keeps its input.
     */
    private fun showCancelOrderProcessDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(R.string.dialogCancelOrderProcessMessage)
            .setTitle(R.string.dialogCancelOrderProcessTitle)
        builder.setNegativeButton(R.string.dialogNo) { _, _ -> }
        builder.setPositiveButton(R.string.dialogYes) { _, _ ->
            // cancel order process and dismiss bottomsheet
            OrderInfo.getInstance().resetOrderInfo()
            dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showMessageInternetError() {
        val message = getString(R.string.errorInternetConnectionMessage)
        openDialog(R.string.errorInternetConnectionTitle, message)
    }

    /**
     * Pressing OK deletes the stored login data and starts LoginActivity. The sheet itself is not
     * dismissed here.
     */
    private fun showMessageLoginError() {
        val message = getString(R.string.errorLoginAgainMessage)
        openDialog(
            R.string.errorLoginAgainTitle,
            message,
            { _, _ ->
                WarehouseService.sharedInstance.deleteLoginData(activity)
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            })
    }

    private fun showMessageServerError() {
        val message = getString(R.string.errorServerMessage)
        openDialog(R.string.errorServerTitle, message)
    }

    private fun showMessageWrongDataError() {
        val message = getString(R.string.errorWrongDataMessage)
        openDialog(R.string.errorWrongDataTitle, message)
    }

    /**
     * Same flow as the login error, but with the forbidden-request texts, used for 403 answers.
     */
    private fun showMessageForbiddenError() {
        // Show unauthorize request error message and go back to LoginActivity
        val message = getString(R.string.errorUnauthorizedRequestMessage)
        openDialog(R.string.errorUnauthorizedRequestTitle, message,
            { _, _ ->
                WarehouseService.sharedInstance.deleteLoginData(activity)
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            })
    }

    private fun showMessageReservationError() {
        val message = getString(R.string.errorReservationMessage)
        openDialog(R.string.errorReservationTitle, message)
    }

    /**
     * Shows the server's own detail text under the generic server-error title, used for 500
     * answers.
     */
    private fun showMessageGtinError(message: String) = openDialog(R.string.errorServerTitle, message)

    private fun showMessageInvalidEmail() {
        val message = getString(R.string.infoInvalidEmailMessage)
        openDialog(R.string.infoInvalidEmailTitle, message)
    }

    /**
     * Every error and info dialog goes through here. They cannot be cancelled by back or outside
     * taps, so the user must press OK. Without a listener, OK only closes the dialog.
     */
    private fun openDialog(titleID: Int, message: String, listener: DialogInterface.OnClickListener? = null) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(message)
            .setTitle(titleID)
        builder.setCancelable(false)
        if(listener == null) builder.setPositiveButton(android.R.string.ok) { _, _ -> }
        else builder.setPositiveButton(android.R.string.ok, listener)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
