/*
 * Shows the privacy text from a web page inside a full-screen sheet, together with the current
 * customer's contact details read from the OrderInfo singleton. onCreateView inflates the layout,
 * sets up the WebView, starts loading the page and fills the contact fields. A WebViewClient
 * strips the page's header and footers by script after each load finishes. onViewCreated wires the
 * close button and looks up the three header views. A scroll listener then uses those views to
 * swap between a large, flat header and a small, raised one.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.OrderInfo
import ag.simplicity.lisa.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

class PrivacyBottomSheet : FullScreenBottomSheet() {

    /**
     * Large title, shown while the content is scrolled to the top; null until onViewCreated looks
     * it up.
     */
    private var textViewHeader: TextView? = null

    /**
     * Compact title, shown in place of textViewHeader once the content has scrolled.
     */
    private var textViewHeaderSmall: TextView? = null

    /**
     * Header container whose elevation is raised while scrolled and also serves as the marker of
     * which header state is active.
     */
    private var conLayoutPrivacyHeader: ConstraintLayout? = null

    companion object {
        /**
         * Fully qualified class name, exposed for callers that need a tag for this sheet.
         */
        val TAG = PrivacyBottomSheet::class.java.name
    }

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottomsheet_privacy, container, false)
        val webView = view.findViewById<WebView>(R.id.webViewPrivacy)

        // Lets the root view hold focus even in touch mode, and then takes that focus for it
        // straight away.
        view.isFocusableInTouchMode = true
        view.requestFocus()

        val webSettings = webView.settings
        // Needed because onPageFinished injects a javascript: URL; with scripting off, the header
        // and footers would stay on the page.
        webSettings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            // Runs after each finished page load. Each step removes only the first matching
            // element, and the steps run in order inside one function, so an error in one step
            // stops the steps after it.
            override fun onPageFinished(view: WebView, url: String) {
             // Removes the page header and footers once the page has loaded
             webView.loadUrl("javascript:(function() { " +
                     "document.getElementsByTagName('header')[0].remove(); " +
                     "document.getElementsByClassName('footer')[0].remove(); " +
                     "document.getElementsByClassName('wrap-footer-breadcrumbs')[0].remove();" +
                     "})()")
            }
        }

        // Zoom out to fit the screen
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        // Loads the page zoomed out so that its full width fits the view.
        webSettings.loadWithOverviewMode = true
        // Loading is asynchronous, so the cleanup script above only runs once this page has
        // finished.
        webView.loadUrl("https://de.vendor.example/datenschutz")

        // Runs on the freshly inflated view before it is returned, so the contact fields are
        // already filled when the sheet appears.
        initTextViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call means a layout without this id simply gets no close handler.
        val closeBtn = view.findViewById<Button>(R.id.closeBtn)
        closeBtn?.setOnClickListener {
            this.dismiss()
        }

        conLayoutPrivacyHeader = view.findViewById(R.id.conLayoutPrivacyHeader)
        textViewHeader = view.findViewById(R.id.textViewHeader)
        textViewHeaderSmall = view.findViewById(R.id.textViewHeaderSmall)

        val scrollView = view.findViewById<NestedScrollView>(R.id.nestedScrollViewPrivacy)

        scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                // Elevation 0 marks the large-header state, so the swap happens once per scroll
                // away from the top. For example, scrollY 0 to 15 raises the header; 15 to 40
                // changes nothing; a return to 0 takes the else branch and restores the large
                // header.
                if(conLayoutPrivacyHeader?.elevation == 0F) {
                    // getDimension returns the header_elevation dimension converted to pixels as a
                    // float.
                    conLayoutPrivacyHeader?.elevation = resources.getDimension(R.dimen.header_elevation)
                    textViewHeader?.visibility = View.GONE
                    textViewHeaderSmall?.visibility = View.VISIBLE
                }
            } else {
                conLayoutPrivacyHeader?.elevation = 0.0f
                textViewHeader?.visibility = View.VISIBLE
                textViewHeaderSmall?.visibility = View.GONE
            }
        })
    }


    /**
     * Fills the contact block from OrderInfo, and the name is set in every case. In the L2C case
     * it shows street, postal code with city, and mail, and it hides the phone. Otherwise it shows
     * the phone only when one is present, and it hides the address and mail fields.
     */
    private fun initTextViews(rootView: View) {
        val isL2C = OrderInfo.getInstance().isL2C

        // Some ids come from the ag.simplicity.lisa.opus R class rather than this package's R; a
        // field is skipped if its id is not found in this layout.
        val tvFullName = rootView.findViewById<TextView>(ag.simplicity.lisa.opus.R.id.textViewFullName)
        val tvPhone = rootView.findViewById<TextView>(R.id.textViewPhone)
        val tvStreet = rootView.findViewById<TextView>(ag.simplicity.lisa.opus.R.id.textViewStreet)
        val tvCityPostalCode = rootView.findViewById<TextView>(ag.simplicity.lisa.opus.R.id.textViewCity)
        val tvMailPrivacy = rootView.findViewById<TextView>(R.id.textViewMail)

        tvFullName?.let { field ->
            field.text = (OrderInfo.getInstance().customerName)
        }

        if(isL2C) {
            tvPhone?.let { field ->
                field.visibility = View.GONE
            }
            tvStreet?.let { field ->
                field.text =
                    OrderInfo.getInstance().customerL2CStreet + " " + OrderInfo.getInstance().customerL2CStreetNumber
            }

            tvCityPostalCode?.let { field ->
                field.text =
                    OrderInfo.getInstance().customerL2CPostalCode + " " + OrderInfo.getInstance().customerL2CCity
            }

            tvMailPrivacy?.let { field ->
                field.text =
                    OrderInfo.getInstance().customerMail
            }
        } else {
            // The phone is shown only when it is neither null nor the empty string; either case
            // hides the field.
            if(OrderInfo.getInstance().customerPhone != null && OrderInfo.getInstance().customerPhone != "") {
                tvPhone?.let { field ->
                    field.text =
                        OrderInfo.getInstance().customerPhone
                }
            } else {
                tvPhone?.let { field ->
                    field.visibility = View.GONE
                }
            }
            tvStreet?.let { field ->
                field.visibility = View.GONE
            }

            tvCityPostalCode?.let { field ->
                field.visibility = View.GONE
            }

            tvMailPrivacy?.let { field ->
                field.visibility = View.GONE
            }
        }
    }
}
