/*
 * Shows the shopping cart in a full-screen bottom sheet and sends the whole cart to the server as
 * one order. Rows come from the shared Cart object through CartRecyclerViewAdapter. Swiping a row
 * deletes it, and tapping a row opens BuyerDetailBottomSheet, which calls back into
 * updateCartButton here; after each change the parent IUpdateCart is told to refresh. The order
 * button starts a coroutine that runs sendOrder on the IO dispatcher and then switches to the main
 * thread, where success shows the confirmation fragment and clears the cart, and any other result
 * goes to handleSendOrderRequestError. onDestroyView cancels that job so its main-thread part is
 * skipped once the view is gone.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.LoginActivity
import ag.simplicity.lisa.MainBottomMenuActivity
import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.CartRecyclerViewAdapter
import ag.simplicity.lisa.fragments.BuyerConfirmOrderFragment
import ag.simplicity.lisa.model.Cart
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.IClickListener
import ag.simplicity.lisa.util.IUpdateCart
import ag.simplicity.lisa.util.StatisticTask
import ag.simplicity.lisa.util.StatisticType
import ag.simplicity.lisa.util.SwipeToDeleteCallback

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * fragmentWithCart is the owner whose cart button must mirror Cart; this sheet is itself an
 * IUpdateCart so the detail sheet can report edits back to it.
 */
class BuyerCartBottomSheet(private val fragmentWithCart: IUpdateCart) : FullScreenBottomSheet(), IUpdateCart {
    private var listViewCart: RecyclerView? = null
    private var txtCartItemCount: TextView? = null
    private var btnBackToTop: ImageButton? = null
    /**
     * Each order tap overwrites this, so onDestroyView cancels only the most recently launched
     * order job.
     */
    private var coroutineJob : Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottomsheet_buyer_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // dismiss() does not return early, so the setup below still runs for an empty cart.
        if (Cart.getSize() == 0) {
            dismiss() // dismiss the sheet if there are no items in cart
        }
        // Create sheet views
        initListView()
        initCloseBtn()
        initAddToCartBtn()

        initScrollToTopBtn()

        // set cart info text
        txtCartItemCount = view.findViewById(R.id.txtCartItemCount)
        // Shows Cart.getTotalItemCount(), not the row count from Cart.getSize(); swipes and edits
        // set this text again.
        txtCartItemCount?.text = Cart.getTotalItemCount().toString()
    }

    private fun initListView() {
        listViewCart = view?.findViewById(R.id.listCartItem)
        listViewCart?.apply {
            // set the cartRecyclerViewAdapter for the recyclerview itself !!
            adapter = CartRecyclerViewAdapter(object : IClickListener {
                override fun onClick(view: View, position: Int) {
                    showEditingView(position)
                }

                override fun onLongClick(view: View, position: Int) {
                    // nothing to do here
                }
            }, { onOrderButtonClicked(it) })
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))

            val swipeDeleteCallback = object : SwipeToDeleteCallback(requireContext()) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // remove item from recyclerview and cart
                    val adapter = this@apply.adapter as CartRecyclerViewAdapter
                    // removeAt goes through the adapter so the list and the cart change together;
                    // the parent is notified, and the sheet closes only when this removed the last
                    // row.
                    adapter.removeAt(viewHolder.adapterPosition)
                    fragmentWithCart.updateCartButton() // send update Cart command to parent which then calls updateCartButton
                    if ( Cart.getSize() == 0) {
                        dismiss() // dismiss the sheet if there are no items in cart
                    }
                    txtCartItemCount?.text = Cart.getTotalItemCount().toString()
                }
            }

            val itemTouchHelper = ItemTouchHelper(swipeDeleteCallback)
            itemTouchHelper.attachToRecyclerView(listViewCart)

            // scroll-State handling
            listViewCart?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Negative dy means scrolling toward the top, so the button shows only while
                    // moving up with content still above; any downward move or reaching the top
                    // hides it.
                    if (dy < 0 && recyclerView.canScrollVertically(-1)) {
                        showScrollToTopButton(true)
                    } else {
                        showScrollToTopButton(false)
                    }
                }
            })
        }
    }

    private fun initCloseBtn() {
        // This id comes from the ag.simplicity.lisa.opus R class, unlike the other views here.
        val button = view?.findViewById<Button>(ag.simplicity.lisa.opus.R.id.btnClose)
        button?.setOnClickListener {dismiss()}
    }

    private fun initAddToCartBtn() {
        val button = view?.findViewById<ImageButton>(R.id.btnAddToCart)
        button?.setOnClickListener {
            //terug naar overzicht, kan nog producten bekijken
            dismiss()
        }
    }

    private fun initScrollToTopBtn() {
        btnBackToTop = view?.findViewById(R.id.includeBtnBackToTop)
        btnBackToTop?.setOnClickListener {
            listViewCart?.scrollToPosition(0)
        }
    }

    private fun showScrollToTopButton(show: Boolean) {
        // Called on every scroll event, so a one-second fade, limited to the back-to-top view,
        // starts each time visibility is set.
        val transition = Fade()
        transition.duration = 1000

        transition.addTarget(R.id.includeBtnBackToTop)
        // The cast needs btnBackToTop to have been found by initScrollToTopBtn and to have a
        // ViewGroup parent; a null here makes the cast throw.
        TransitionManager.beginDelayedTransition(btnBackToTop?.parent as ViewGroup, transition)

        btnBackToTop?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showEditingView(position: Int) {
        // Passing this lets the detail sheet call updateCartButton; the row index goes in the
        // arguments under ITEM_TO_EDIT_KEY.
        val detailBottomSheet = BuyerDetailBottomSheet(this)

        val bundle = Bundle()
        bundle.putInt(ITEM_TO_EDIT_KEY, position)
        detailBottomSheet.arguments = bundle

        detailBottomSheet.show(requireActivity().supportFragmentManager, BuyerDetailBottomSheet.TAG)
    }

    private fun onOrderButtonClicked(orderRow: View) {
        // The network call runs on the IO dispatcher so the main thread is never blocked by the
        // POST.
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            val result = sendOrder()

            withContext(Dispatchers.Main) {
                // The result is dropped unless the fragment is still attached and showing, since
                // the steps below need the list and an activity.
                if (activity != null && isVisible) {
                    // reset button, in the tapped row even when it is out of view by now
                    val viewHolder = (listViewCart!!.getChildViewHolder(orderRow) as CartRecyclerViewAdapter.CartViewHolder)
                    viewHolder.progressBarCartList?.visibility = View.GONE
                    viewHolder.btnCartOrder?.visibility = View.VISIBLE

                    // proceed based on result
                    if (result.first == HttpURLConnection.HTTP_OK) {
                        onPostSendOrder()
                    } else {
                        handleSendOrderRequestError(result)
                    }
                }
            }
        }
    }

    /**
     * Result: First = http response code, Second = error message of a non-200 response (empty otherwise)
     */
    internal fun sendOrder(): Pair<Int, String?> {
        // Body layout is the statistics string, then "&version=2", then the product entries, such
        // as "...&version=2&productList[0][model_id]=...".
        val statistics = WarehouseService.sharedInstance.getStatisticData(activity)
        val paramData = statistics + "&version=2" + createProductListParam()
        val paramDataUtf8Bytes = paramData.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not characters, so a character that encodes to two
        // bytes adds two.
        val contentLength = paramDataUtf8Bytes.size.toString()
        var responseCode = 0
        var errorResponseMessage: String? = ""
        var connection: HttpURLConnection? = null

        try {
            val url = URL(WarehouseService.sharedInstance.loadB2BSServerURL(context) + WarehouseService.urlBuyerProductOrderServiceConstant)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Length", contentLength)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", Locale.getDefault().toString())
                setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant)
                // doOutput must be true before outputStream is requested, or the request body
                // cannot be written.
                doOutput = true
            }

            // Giving order POST data
            val wr = BufferedOutputStream(connection.outputStream)
            wr.write(paramDataUtf8Bytes)
            wr.flush()
            // The body is flushed and closed before reading responseCode, which is what sends the
            // request and waits for the reply.
            wr.close()

            responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The server's error body is read only for non-200 replies; for 200 the message
                // stays empty.
                errorResponseMessage = WarehouseService.decodeBuyerRequestError(connection.errorStream)
            }
        } catch (e: Exception) {
            // That particular IOException message is turned into 401 so the user gets the
            // log-in-again dialog; every other exception becomes 10, which
            // handleSendOrderRequestError shows as a connection error. The message stays empty in
            // both cases.
            responseCode = if (e is IOException && "No authentication challenges found" == e.message) {
                HttpURLConnection.HTTP_UNAUTHORIZED
            } else {
                10 // no usable internet connection
            }
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("E/" + TAG + "Order request failed.")
            crashlytics.recordException(e)
        } finally {
            // Runs on success, error and exception alike, so the connection is always released.
            connection?.disconnect()
        }

        return Pair(responseCode, errorResponseMessage)
    }

    // execute after send response code was a 200
    internal fun onPostSendOrder() {
        // Needs an attached activity, since requireActivity throws otherwise; the caller checks
        // activity before getting here.
        showConfirmOrderScreen()
        Cart.clearCart()
        StatisticTask.sendStatisticInfo(StatisticType.BUYERORDER, requireActivity())
    }

    private fun createProductListParam(): String {
        val paramString = StringBuilder()
        var itIndex = 0

        // Lot items give one entry each; size items give one entry per nonzero size, and itIndex
        // runs on across all items. Example: item A with lot 3 gives index 0 with unit lot; item B
        // with S=2, M=0, L=1 gives indices 1 (S) and 2 (L) with unit pce, and M is skipped.
        for (iProductItem in 0 until Cart.getSize()) {
            val productItem = Cart.getItem(iProductItem)

            if (productItem.lotQuantity != 0) { // LOT BUYER
                paramString.append("&productList[").append(itIndex).append("][model_id]=").append(productItem.product.id)
                paramString.append("&productList[").append(itIndex).append("][color_code]=").append(productItem.selectedColor.code)
                paramString.append("&productList[").append(itIndex).append("][quantity]=").append(productItem.lotQuantity)
                paramString.append("&productList[").append(itIndex).append("][unit]=lot")
                itIndex++
            } else {
                for (size in productItem.selectedColor.sizes) { // SIZE BUYER
                    // sizeQuantities is read at the same index as sizes; indexOf returns the first
                    // equal entry.
                    val sizeIndex = productItem.selectedColor.sizes.indexOf(size)
                    if (productItem.sizeQuantities[sizeIndex] != 0) {
                        paramString.append("&productList[").append(itIndex).append("][model_id]=").append(productItem.product.id)
                        paramString.append("&productList[").append(itIndex).append("][color_code]=").append(productItem.selectedColor.code)
                        paramString.append("&productList[").append(itIndex).append("][size]=").append(size.name)
                        paramString.append("&productList[").append(itIndex).append("][quantity]=").append(productItem.sizeQuantities[sizeIndex])
                        paramString.append("&productList[").append(itIndex).append("][unit]=pce")
                        itIndex++
                    }
                }
            }
        }

        return paramString.toString()
    }

    private fun showConfirmOrderScreen() {
        // dismiss shopping cart modal (the reply may come while the app is in the background)
        dismissAllowingStateLoss()
        // switch frame
        val fragment = BuyerConfirmOrderFragment()
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.buyerfragContainer, fragment, BuyerConfirmOrderFragment::class.java.name)
            .addToBackStack(BuyerConfirmOrderFragment::class.java.name)
            .commitAllowingStateLoss()
    }

    /**
     * Called by the detail sheet after an edit; it forwards to the parent and redraws the whole
     * list and the count, since any row may have changed.
     */
    override fun updateCartButton() {
        fragmentWithCart.updateCartButton()
        txtCartItemCount?.text = Cart.getTotalItemCount().toString()
        // update the view
        val adapter = listViewCart!!.adapter!!
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling makes the later withContext(Dispatchers.Main) throw on entry, so no UI work
        // runs for a sheet without its view. An order sent before the app went to the background
        // is still confirmed.
        coroutineJob?.cancel()
    }

    internal fun handleSendOrderRequestError(errorResult: Pair<Int, String?>) {
        // Mapping: 401 asks for a new login, 400 is logged then shown as a server error, 403 shows
        // a permission message, 409 shows the server's text, 10 shows the connection dialog, and
        // any other code, such as 500, shows the server error.
        when(errorResult.first) {
            HttpURLConnection.HTTP_UNAUTHORIZED ->
                showMessageLoginError()

            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Log.w(TAG, "Failed to send Request because of BAD_REQUEST: ${errorResult.second}")
                showMessageServerError()
            }
            HttpURLConnection.HTTP_FORBIDDEN ->
                if (errorResult.second.isNullOrEmpty() || errorResult.second!!.lowercase(Locale.getDefault()) == "forbidden") {
                    showNoPermissionError(getString(R.string.errorNoBoosterPermissionMessage))
                } else {
                    showNoPermissionError(errorResult.second!!)
                }
            HttpURLConnection.HTTP_CONFLICT ->
                openDialog(errorResult.second) // for delivery errors
            10 ->
                openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null)
            else ->
                showMessageServerError()
        }
    }

    private fun showMessageLoginError() {
        // Pressing OK deletes the stored login data before starting LoginActivity, so the login
        // screen starts with no saved login.
        openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage,
            { _, _ ->
                // delete the stored login data
                WarehouseService.sharedInstance.deleteLoginData(activity)
                // start Login activity
                val starter = Intent(activity, LoginActivity::class.java)
                startActivity(starter)
        })
    }

    private fun showMessageServerError() {
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null)
    }

    private fun showNoPermissionError(message: String) {
        val builder = AlertDialog.Builder(this.activity!!)
        builder.setMessage(message).setTitle(R.string.permission_denied_title)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if(activity is MainBottomMenuActivity) {
                val activity = activity as MainBottomMenuActivity
                activity.returnToNews()
            }
        }

        // Not cancelable, so the dialog can only be closed with OK and that handler always runs.
        builder.setCancelable(false)
        // Create the AlertDialog
        val permissionDialog = builder.create()
        permissionDialog.show()
    }

    private fun openDialog(titleID: Int, messageID: Int, onOkClick : DialogInterface.OnClickListener?) {
        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setMessage(messageID).setTitle(titleID)
        // When no listener is given, an empty one is used and OK just closes the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onOkClick ?: DialogInterface.OnClickListener { _, _ ->})
        // Create the AlertDialog
        val dialog = alertDialogBuilder.create()
        // Both outside taps and Back are blocked, so OK is the only way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun openDialog(message: String?) {
        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        // The title is always the delivery-comment title; the message is the server's 409 text and
        // may be null or empty.
        alertDialogBuilder.setMessage(message).setTitle(R.string.errorDeliveryCommentTitle)
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
        // Create the AlertDialog
        val dialog = alertDialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {
        /**
         * Bundle key under which showEditingView passes the tapped row's position to the detail
         * sheet.
         */
        const val ITEM_TO_EDIT_KEY = "CART_ITEM_INDEX"
        const val TAG = "BuyerCartBottomSheet"
    }
}
