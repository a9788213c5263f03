/*
 * Shows a paged news feed in a RecyclerView, fetching seven items per page over HTTP on an IO
 * coroutine and parsing the JSON body with a streaming reader. sendNewsRequest stores each parsed
 * page in the shared newsList field and returns a status code. The load methods then wait until
 * the fragment is started, and if it is visible they hand that list to the adapter and clear it,
 * or show an error dialog. A scroll listener asks for the next page when the end of the list comes
 * into view and switches the header between its large title and a compact toolbar. Tapping an item
 * routes by its category to the hosting activity, which the code casts to MainBottomMenuActivity.
 */
package ag.simplicity.lisa.fragments

import ag.simplicity.lisa.DotProgressBar
import ag.simplicity.lisa.MainBottomMenuActivity
import ag.simplicity.lisa.R
import ag.simplicity.lisa.adapters.NewsRecyclerViewAdapter
import ag.simplicity.lisa.adapters.OnNewsItemSelectListener
import ag.simplicity.lisa.bottomsheets.SettingsBottomSheet
import ag.simplicity.lisa.model.News
import ag.simplicity.lisa.model.NewsProduct
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.StatisticTask
import ag.simplicity.lisa.util.StatisticType

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionManager

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NewsFragment : Fragment() {

    private var coroutineJob: Job? = null
    private var recyclerViewNews: RecyclerView? = null
    /**
     * Assigned in setupNewsList, which onViewCreated runs before any load starts, so the load
     * callbacks always find it initialised.
     */
    private lateinit var newsRecyclerViewAdapter: NewsRecyclerViewAdapter
    private var btnBackToTop: ImageButton? = null
    private var btnUserMenu: ImageButton? = null
    private var txtViewToolbarTitle: TextView? = null
    private var txtNewsTitle: TextView? = null
    private var conLayoutNewsHeader: ConstraintLayout? = null
    private var progressBar: DotProgressBar? = null


    // Paging News List
    private var isLoading = false
    /**
     * Starts at 1, the same as the default page of sendNewsRequest; the scroll listener increments
     * it before each further request, so the first scroll-triggered request asks for page 2.
     */
    private var currentPage = 1
    /**
     * Hand-off buffer between network and UI: sendNewsRequest fills it on the IO thread, and the
     * load callbacks pass it to the adapter on the main thread and then replace it with an empty
     * list, so one page is never added twice.
     */
    internal var newsList: List<News> = ArrayList<News>()

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // References
        btnUserMenu = view.findViewById(R.id.btnUserMenu)
        btnBackToTop = view.findViewById(R.id.includeBtnBackToTop)
        recyclerViewNews = view.findViewById(R.id.recyclerViewNews)
        txtViewToolbarTitle = view.findViewById(R.id.txtToolbarTitle)
        txtNewsTitle = view.findViewById(ag.simplicity.lisa.opus.R.id.txtNewsTitle)
        conLayoutNewsHeader = view.findViewById(R.id.conLayoutNewsHeader)
        progressBar = view.findViewById(ag.simplicity.lisa.opus.R.id.progressBar)

        // Actions
        btnUserMenu?.setOnClickListener {
            val settingsBottomSheet = SettingsBottomSheet()
            settingsBottomSheet.show(requireActivity().supportFragmentManager, SettingsBottomSheet.TAG)
        }

        btnBackToTop?.setOnClickListener {
            // Jumps straight to the first item without a smooth scroll animation.
            recyclerViewNews?.scrollToPosition(0)
        }
        // Load data
        setupNewsList()
        // Must follow setupNewsList, because the first page's callback adds its items to the
        // adapter created there.
        loadFirstNewsPage()
    }

    private fun setupNewsList() {
        // Object variable (NewsRecyclerViewAdapter) that will handle the news list.
        newsRecyclerViewAdapter = NewsRecyclerViewAdapter(object : OnNewsItemSelectListener {
            override fun onNewsItemSelected(category: String) {
                handleNewsClick(category)
            }
        })
        recyclerViewNews?.adapter = newsRecyclerViewAdapter
        val linearLayoutManager = LinearLayoutManager(requireContext())
        recyclerViewNews?.layoutManager = linearLayoutManager
        recyclerViewNews?.itemAnimator = DefaultItemAnimator()

        recyclerViewNews?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Example: 3 visible rows starting at position 4 in a list of 7 gives 3 + 4 >= 7,
                // so page 2 is requested; the firstVisibleItemPosition >= 0 check rules out the -1
                // that is returned while the list has no rows.
                val visibleItemCount = linearLayoutManager.childCount
                val totalItemCount = linearLayoutManager.itemCount
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

                if (!isLoading && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                    // Set before the request starts so the many onScrolled calls that follow don't
                    // launch duplicate page loads; only a non-empty next page clears it again.
                    isLoading = true
                    currentPage++
                    // Fetch more pages of news from server.
                    loadNextNewsPage(currentPage)
                }

                // Show the scroll to top button only while scrolling towards the top (negative dy).
                if (dy < 0) {
                    // Runs on every scroll event, and each call starts a new fade transition even
                    // when the visibility does not change.
                    showScrollToTopButton(true)
                } else {
                    showScrollToTopButton(false)
                }

                // canScrollVertically(-1) is false only when the list cannot move further up, that
                // is, when it sits at its top.
                if (recyclerView.canScrollVertically(-1)) {
                    // The list is scrolled away from the top: display toolbar with news title
                    showNewsToolbar(true)
                } else {
                    // Top of the list reached: hide news toolbar and the scroll to top button.
                    showNewsToolbar(false)
                    showScrollToTopButton(false)
                }
            }
        })
    }

    /**
     * Compact state: toolbar title shown, large title and user menu hidden, white raised header;
     * the expanded state restores the list background colour with no elevation.
     */
    private fun showNewsToolbar(show: Boolean) {
        if (show) {
            txtViewToolbarTitle?.visibility = View.VISIBLE
            txtNewsTitle?.visibility = View.GONE
            btnUserMenu?.visibility = View.GONE
            conLayoutNewsHeader?.setBackgroundColor(Color.WHITE)
            conLayoutNewsHeader?.elevation = resources.getDimension(R.dimen.header_elevation)
        } else {
            txtViewToolbarTitle?.visibility = View.GONE
            txtNewsTitle?.visibility = View.VISIBLE
            btnUserMenu?.visibility = View.VISIBLE
            conLayoutNewsHeader?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorNewsListBackground))
            conLayoutNewsHeader?.elevation = 0f
        }
    }

    /**
     * Each call fades only the back-to-top button over 1000 ms; the cast of its parent needs the
     * button to be present in a ViewGroup.
     */
    private fun showScrollToTopButton(show: Boolean) {
        val fadeTransition = Fade().apply {
            setDuration(1000L)
            addTarget(R.id.includeBtnBackToTop)
        }
        // Animate Transition
        TransitionManager.beginDelayedTransition(btnBackToTop?.parent as ViewGroup, fadeTransition)
        // Set visibility
        btnBackToTop?.visibility = if (show) View.VISIBLE else View.GONE
    }

    internal fun showProgress(show: Boolean) {
        if (show) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Only the three listed categories do anything, and each opens its screen only when the
     * WarehouseService authorization check for it returns true; any other category is ignored.
     */
    fun handleNewsClick(category: String) {
        when (category) {
            "vmp-vmc" -> {
                // Open VMC
                if (WarehouseService.sharedInstance.loadVmcAuthorization(requireContext())) {
                    (activity as MainBottomMenuActivity).openVmc()
                }
            }
            "booster", "hotseller" -> {
                // Open Hotseller
                if (WarehouseService.sharedInstance.loadBuyerAuthorization(requireContext())) {
                    (activity as MainBottomMenuActivity).openHotseller()
                }
            }
        }
    }

    /**
     * NewsRequest
     */
    private fun loadFirstNewsPage() {
        // First load the progress bar until first data is loaded.
        showProgress(true)
        // Only the latest job is kept in coroutineJob, so onDestroyView cancels just that one.
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            // Blocking network call; it runs here on the IO dispatcher and writes newsList as a
            // side effect.
            val statusCode = sendNewsRequest()
            withStarted {
                // Results wait until the fragment is started (again), and are dropped if it is no
                // longer visible, so no view or dialog is touched after it leaves the screen.
                if (isVisible) {
                    showProgress(false)
                    // Request data was successfully loaded from json
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // The badge is reset only after the first page loads successfully, not
                        // after later pages.
                        newsRecyclerViewAdapter.addAll(newsList)
                        newsList = ArrayList()
                        resetNewsBadge()
                    } else {
                        handleRequestError(statusCode)
                    }
                }
            }
        }
    }

    /**
     * The loading footer is added at once on the scroll callback and removed in the result block
     * whether the request succeeded or failed, as long as the fragment is visible then.
     */
    private fun loadNextNewsPage(page: Int) {
        newsRecyclerViewAdapter.addLoadingFooter()
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            // Uses the page number already incremented by the scroll listener.
            val statusCode = sendNewsRequest(page)
            withStarted {
                if (isVisible) {
                    newsRecyclerViewAdapter.removeLoadingFooter()
                    // Request data was successfully loaded from json
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (newsList.isNotEmpty()) {
                            // Add the next page of news.
                            newsRecyclerViewAdapter.addAll(newsList)
                            newsList = ArrayList()
                            // Ready for the page after this one; an empty page ends the paging.
                            isLoading = false
                        }
                    } else {
                        // On failure isLoading stays true, so scrolling starts no further page
                        // loads.
                        handleRequestError(statusCode)
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread and blocks it. Returns the HTTP status; newsList is replaced only
     * on 200. Example for page 3: the query is page[size]=7&page[number]=3&filter[opus].
     */
    internal fun sendNewsRequest(page: Int = 1): Int {
        // Send Server Request
        val auth_opus_param = "filter[opus]"
        val parameterString = "page[size]=7&page[number]=${page}&$auth_opus_param"
        var urlConnection: HttpURLConnection? = null
        val requestURL = URL("https://news.example/api/v1/news/?$parameterString")
        return try {
            // Open connection
            urlConnection = requestURL.openConnection() as HttpURLConnection
            // Set Request Type
            urlConnection.requestMethod = "GET"
            // Reading responseCode opens the connection, so network failures surface here as
            // exceptions handled below.
            val statusCode = urlConnection.responseCode
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val stream = urlConnection.inputStream
                // decodeNewsRequest never throws; on malformed JSON it returns the items it
                // finished before the error.
                newsList = decodeNewsRequest(stream)
            }
            statusCode
        } catch (ex: Exception) {
            // An IOException with this exact message is reported as 401, so it gets the server
            // error dialog instead of the connection one.
            if (ex is IOException && "No authentication challenges found" == ex.message) {
                HttpURLConnection.HTTP_UNAUTHORIZED
            } else {
                // Any other exception yields 10, the one value handleRequestError maps to the
                // internet-connection dialog.
                10
            }
        } finally {
            // Runs on every path; urlConnection is still null if openConnection itself threw.
            urlConnection?.disconnect()
        }
    }

    /**
     * Expects a top-level object whose third member is the data array of news objects; each
     * object's id and its attributes object are read, and all other members are skipped.
     */
    private fun decodeNewsRequest(stream: InputStream): List<News> {
        val newsList = ArrayList<News>()
        try {
            val jsonReader = JsonReader(InputStreamReader(stream, "UTF-8"))
            jsonReader.beginObject()
            // Skip the two entries before the data array
            jsonReader.nextName()
            jsonReader.skipValue()
            jsonReader.nextName()
            jsonReader.skipValue()
            // Data Part
            jsonReader.nextName()
            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                jsonReader.beginObject()
                val news = News()
                while (jsonReader.hasNext()) {
                    when (jsonReader.nextName()) {
                        "id" -> news.id = jsonReader.nextString()
                        "attributes" -> {
                            jsonReader.beginObject()
                            while (jsonReader.hasNext()) {
                                // A name is expected here, so this check mainly catches a null
                                // value that a branch below left unread (image, text,
                                // imageDimensions, imageSize, articles); the else branch then
                                // skips it on the next pass. Title, brand and category are read
                                // with nextString, so a null there throws and ends decoding.
                                if (jsonReader.peek() != JsonToken.NULL) {
                                    when (jsonReader.nextName()) {
                                        "title" -> news.title = jsonReader.nextString()
                                        "brand" -> news.brand = jsonReader.nextString()
                                        "category" -> news.category = jsonReader.nextString()
                                        "image" -> {
                                            if (jsonReader.peek() != JsonToken.NULL) {
                                                news.image = jsonReader.nextString()
                                            }
                                        }
                                        "text" -> {
                                            if (jsonReader.peek() != JsonToken.NULL) {
                                                news.text = jsonReader.nextString()
                                            }
                                        }
                                        "highlight" -> news.isHighlight = jsonReader.nextBoolean()
                                        "imageDimensions" -> {
                                            // Width and height are taken by position, first member
                                            // then second, ignoring their names:
                                            // {"width":640,"height":480} becomes Pair(640, 480).
                                            if(jsonReader.peek() != JsonToken.NULL) {
                                                // Start object
                                                jsonReader.beginObject()
                                                // read attributes
                                                jsonReader.nextName()
                                                val w = jsonReader.nextInt()
                                                jsonReader.nextName()
                                                val h = jsonReader.nextInt()
                                                // End object
                                                jsonReader.endObject()
                                                news.imageDimensions = Pair(w, h)
                                            }
                                        }
                                        "imageSize" -> {
                                            if (jsonReader.peek() != JsonToken.NULL) {
                                                news.imageSize = jsonReader.nextString()
                                            }
                                        }
                                        "articles" -> {
                                            if (jsonReader.peek() != JsonToken.NULL) {
                                                news.articles = decodeNewsProducts(jsonReader)
                                            }
                                        }
                                        else -> {
                                            jsonReader.skipValue()
                                        }
                                    }
                                } else {
                                    jsonReader.skipValue()
                                }
                            }
                            jsonReader.endObject()
                        }
                        else -> {
                            jsonReader.skipValue()
                        }
                    }
                }
                // An item is added only after its whole object has been read, so an item that
                // fails part way is dropped.
                newsList.add(news)
                jsonReader.endObject()
            }
            jsonReader.endArray()
            jsonReader.endObject()
        } catch (e: Exception) {
            // Decoding stops at the first error; items completed before it are still returned,
            // e.g. a failure inside the third item returns the first two.
            Log.e(TAG, "Failed to decode json data from news response.", e)
        }
        return newsList
    }

    /**
     * Reads an array of product objects from the current reader position and leaves the reader
     * just after the array; a null value yields an empty list.
     */
    private fun decodeNewsProducts(jsonReader: JsonReader): MutableList<NewsProduct> {
        val products: MutableList<NewsProduct> = ArrayList()
        if (jsonReader.peek() == JsonToken.NULL) {
            return products
        }
        jsonReader.beginArray()
        while (jsonReader.hasNext()) {
            val product = NewsProduct()
            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                if (jsonReader.peek() != JsonToken.NULL) {
                    when (jsonReader.nextName()) {
                        "name" -> product.name = jsonReader.nextString()
                        "image" -> product.image = jsonReader.nextString()
                        "imageDimensions" -> {
                            // Same positional width-then-height reading as for news items.
                            if(jsonReader.peek() != JsonToken.NULL) {
                                // Start object
                                jsonReader.beginObject()
                                // read attributes
                                jsonReader.nextName()
                                val w = jsonReader.nextInt()
                                jsonReader.nextName()
                                val h = jsonReader.nextInt()
                                // End object
                                jsonReader.endObject()
                                product.imageDimensions = Pair(w, h)
                            }
                        }
                        else -> jsonReader.skipValue()
                    }
                } else {
                    // A null value left by a field above is consumed here, as for news items.
                    jsonReader.skipValue()
                }
            }
            jsonReader.endObject()
            products.add(product)
        }
        jsonReader.endArray()
        return products
    }


    /**
     * Clears the stored news badge count and asks the host activity to redraw its badges; the
     * activity must be a MainBottomMenuActivity.
     */
    internal fun resetNewsBadge() {
        // Reset the stored badge count
        WarehouseService.sharedInstance.resetNewsBadgeCount(context)
        // Update UI
        (activity as MainBottomMenuActivity).updateBadges(context)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Sends a NEWS statistic on every attach, so re-attaching the fragment reports again.
        StatisticTask.sendStatisticInfo(StatisticType.NEWS, requireActivity())
    }

    /**
     * Cancelling does not stop a blocking HTTP call already running, but the Main block is skipped
     * once the job is cancelled. A page that arrives while the app is in the background is shown
     * when it returns, so the job is cancelled only with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancel active coroutineJob
        coroutineJob?.cancel()
    }

    /**
     * Error Handling
     */
    internal fun handleRequestError(statusCode: Int) {
        // Every status except 10, including 401 and any non-200 HTTP code, shows the server error
        // dialog.
        if (statusCode != 10) {
            openDialog(R.string.errorServerTitle, R.string.errorServerMessage)
        } else {
            openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage)
        }
    }

    private fun openDialog(titleID: Int, messageID: Int) {
        // Needs the fragment to be attached; the load callbacks call this only while it is
        // visible. The dialog can't be dismissed by tapping outside or Back, and the OK button
        // only closes it.
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(messageID).setTitle(titleID)
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
        }
        val dialog = builder.create()
        dialog.show()
    }

    companion object {
        /**
         * Log tag used by decodeNewsRequest when JSON decoding fails.
         */
        val TAG: String = NewsFragment::class.java.name
    }
}
