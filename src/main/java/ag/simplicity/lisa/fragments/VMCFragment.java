/*
 * Shows a web portal in a WebView and answers its GET requests from a file cache in app storage,
 * downloading and storing each response that is not cached yet. When a portal page finishes
 * loading, a hidden second WebView may load the start page, pass its HTML through a JavaScript
 * bridge that collects portal links into a shared list, and then visit those links one by one so
 * their responses land in the cache. A non-empty link list is what marks preloading as running.
 * Cached bodies are files named by a hash of their URL, and each MIME type is kept in the activity
 * preferences under the same name. The network type sets how often preloading may repeat, and load
 * errors open dialogs.
 */
package ag.simplicity.lisa.fragments;

import ag.simplicity.lisa.R;
import ag.simplicity.lisa.bottomsheets.SettingsBottomSheet;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMCFragment extends Fragment {

    private static final String TAG = VMCFragment.class.getName();
    /**
     * Portal root. It is the start page, the prefix that decides which failures and finished pages
     * count, and the source of the host and scheme that get credentials. The link pattern in
     * LoadListener repeats it literally, so both must change together.
     */
    private static final String VMC_URL = "http://portal.example/vmp/";
    /**
     * With zero, the Wi-Fi check is only "now is later than the last preload", so on Wi-Fi any
     * finished portal page can start a pass once the previous one has ended.
     */
    private static final long WIFI_CACHE_TIME_OUT = 0;
    /**
     * 1000 * 3600 * 2 = 7,200,000 ms, which is two hours. The product fits in an int, so it does
     * not overflow before widening.
     */
    private static final long CELL_CACHE_TIME_OUT = 1000 * 3600 * 2;
    private WebView webView;
    private WebView webViewForPreload;
    // Filled by the preload's script callback on another thread, read on the main thread
    private List<String> linksToPreload = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Starts at 0, so the first finished portal page passes either time check.
     */
    private long lastPreLoadTime;
    private View fragmentRoot;
    private File cacheDir = null;
    private SharedPreferences preferences;
    /**
     * Stays true until the first finished preload pass runs cleanCacheFolder, so old files are
     * pruned at most once per fragment instance.
     */
    private boolean executeCleanCache = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentRoot = inflater.inflate(R.layout.fragment_vmc, container, false);

        ImageButton btnUserMenu = fragmentRoot.findViewById(R.id.btnUserMenu);
        btnUserMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsBottomSheet settingsBottomSheet = new SettingsBottomSheet();
                settingsBottomSheet.show(requireActivity().getSupportFragmentManager(), SettingsBottomSheet.TAG);
            }
        });
        // Must exist before the WebView starts loading, because every intercepted request builds
        // its cache file path from this directory.
        cacheDir = new File(getActivity().getFilesDir().getPath() + File.separator + "cached");
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        // Activity-private preferences that map each cache file name to its MIME type.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        webView = fragmentRoot.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Bypasses the WebView's own HTTP cache, so the file cache served from
        // shouldInterceptRequest is the only caching layer.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {

            // Returns false once the fragment is detached, which makes the callers behave as if
            // there were no connection.
            private boolean isNetworkAvailable() {
                if (getActivity() != null) {
                    ConnectivityManager connectivityManager
                            = (ConnectivityManager) VMCFragment.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                }
                return false;
            }

            // Checks only that the active network is Wi-Fi, not that it is connected.
            private boolean isWifiAvailable() {
                if (getActivity() != null) {
                    ConnectivityManager connectivityManager
                            = (ConnectivityManager) VMCFragment.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
                return false;
            }

            // Checks only that the active network is mobile, not that it is connected.
            private boolean isCellAvailable() {
                if (getActivity() != null) {
                    ConnectivityManager connectivityManager
                            = (ConnectivityManager) VMCFragment.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                }
                return false;
            }

            // Case-insensitive match against the host of VMC_URL. A null host gives false.
            private boolean isPortalHost(String host) {
                return host != null && host.equalsIgnoreCase(Uri.parse(VMC_URL).getHost());
            }

            // Allows one error reaction per page load. onPageStarted clears it for the next page.
            private boolean receivedError = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation to a URL without a trailing slash is replaced by one with it, for
                // example ".../vmp/news" becomes ".../vmp/news/". URLs that already end in a slash
                // go ahead unchanged.
                if (!url.endsWith("/")) {
                    view.loadUrl(url + "/");
                    return true;
                } else {
                    return false;
                }
            }

            // Same trailing-slash rule for the request-based callback used on newer platforms.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.endsWith("/")) {
                    view.loadUrl(url + "/");
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner appears only for the exact start URL. Other pages rely on
                // onPageFinished or the end of preloading to hide it.
                if (VMC_URL.equals(url))
                    fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar).setVisibility(View.VISIBLE);
                receivedError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the first portal failure of a page counts. A dialog appears only if there
                // is no active connection, and failures while connected just set the flag.
                if (!receivedError && VMCFragment.this.getActivity() != null && failingUrl.startsWith(VMC_URL)) {
                    if (!isNetworkAvailable()) {
                        showMessageInternetError();
                    }
                    receivedError = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String webResourceUrl = request.getUrl().toString();
                if (!receivedError && VMCFragment.this.getActivity() != null && webResourceUrl.startsWith(VMC_URL)) {
                    if (!isNetworkAvailable()) {
                        showMessageInternetError();
                    }
                    receivedError = true;
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Any response of 500 or above, for the page or any sub-resource, opens a dialog.
                // No flag limits this, so one page can open several.
                if (errorResponse.getStatusCode() >= 500) {
                    showMessageServerError();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                // Form submissions and other non-GET requests are left to the web view, with their body and headers
                if (!"GET".equals(webResourceRequest.getMethod())) return null;
                // false means cache files are served whatever their age. Only the preloader
                // refreshes stale entries.
                String newUrl = webResourceRequest.getUrl().toString();
                return load(newUrl, false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Because && binds tighter than ||, this reads: portal URL and (Wi-Fi window
                // passed or cellular window passed). For example, on cellular with a preload
                // started at time T, a page finishing at T plus one hour fails, since 3,600,000 is
                // less than 7,200,000, and the else branch may hide the spinner.
                if (url.startsWith(VMC_URL) &&
                        (isWifiAvailable() && System.currentTimeMillis() > lastPreLoadTime + WIFI_CACHE_TIME_OUT ||
                        isCellAvailable() && System.currentTimeMillis() > lastPreLoadTime + CELL_CACHE_TIME_OUT)) {
                    // While a pass is running nothing new starts, and the spinner stays visible
                    // until that pass clears the list.
                    if (!isPreloadingData()) {
                        preLoadSite();
                        // The timestamp marks when the pass started, not when it finished.
                        lastPreLoadTime = System.currentTimeMillis();
                    }
                } else if (!isPreloadingData())
                    fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar).setVisibility(View.GONE);

                // Rewrites the page's viewport meta content to device width so the built-in zoom
                // works on the portal layout.
                view.evaluateJavascript("document.querySelector('meta[name=viewport]').setAttribute('content','width=device-width', false);",null);
            }

            private boolean isPreloadingData() {
                // The list is filled only by LoadListener and emptied when a pass completes or the
                // network drops, so empty means idle.
                return !linksToPreload.isEmpty();
            }

            // Loads the start page in a hidden WebView, collects its links and then visits them one by one to fill the cache
            private void preLoadSite() {
                // The hidden view is created once and reused for later passes. Shown code never
                // adds it to the layout.
                if (webViewForPreload == null) {
                    webViewForPreload = new WebView(getContext());
                    webViewForPreload.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webViewForPreload.getSettings().setJavaScriptEnabled(true);
                    // Exposes LoadListener to page scripts as window.HTMLOUT.
                    webViewForPreload.addJavascriptInterface(new LoadListener(), "HTMLOUT");
                    webViewForPreload.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onLoadResource(WebView view, String url) {
                            // Checked for every resource. Losing the network stops the pass and
                            // clears the list, which ends the "preloading" state so a later page
                            // finish can start again.
                            if (!isNetworkAvailable()) {
                                view.stopLoading();
                                linksToPreload.clear();
                                fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar).setVisibility(View.GONE);
                            } else {
                                super.onLoadResource(view, url);
                            }
                        }
                        // Deletes files whose last modification is more than ageForCleaning ago
                        // and logs the MIME type stored for each one.
                        private void cleanCacheFolder() {
                            if (cacheDir.exists() && executeCleanCache) {
                                for (File file: cacheDir.listFiles()) {
                                    if (System.currentTimeMillis() - file.lastModified() > ageForCleaning) {
                                        file.delete();
                                        FirebaseCrashlytics.getInstance().log("E/" + TAG + "File of type :" + preferences.getString(file.getName(), "") + "was deleted");
                                    }
                                }
                                executeCleanCache = false;
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // An empty list means the start page has just loaded. The script hands
                            // its HTML to processHTML, and the reload produces another page finish
                            // by which the bridge may have filled the list.
                            if (linksToPreload.isEmpty())
                            {
                                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                                view.reload();
                            }
                            // Steps through the list in order. With [A, B, C], finishing B loads
                            // C. Finishing C clears the list, hides the spinner and prunes the
                            // cache. A URL not in the list, such as the reloaded start page,
                            // starts at the first link.
                            if (linksToPreload.contains(url)) {
                                int nextIndex = linksToPreload.indexOf(url) + 1;
                                if (nextIndex < linksToPreload.size())
                                    view.loadUrl(linksToPreload.get(nextIndex));
                                else {
                                    linksToPreload.clear();
                                    fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar).setVisibility(View.GONE);
                                    cleanCacheFolder();
                                }

                            } else if (!linksToPreload.isEmpty()) {
                                view.loadUrl(linksToPreload.get(0));
                            }
                        }

                        @Override
                        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                            // Portal credentials go only to the portal host. Other hosts get the
                            // default handling, which cancels the request.
                            if (!isPortalHost(host)) {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                                return;
                            }
                            String username = "USERNAME_PLACEHOLDER";
                            String password = "PASSWORD_PLACEHOLDER";
                            handler.proceed(username, password);
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                            String newUrl = webResourceRequest.getUrl().toString();
                            // true makes load drop cache files older than maxAgeMillis and
                            // download them again, which is what refreshes the cache.
                            return load(newUrl, true);
                        }
                    });
                }

                webViewForPreload.loadUrl(VMC_URL);
            }

            // 1000 * 3600 * 24 = 86,400,000 ms, which is one day. It is used only by
            // cleanCacheFolder.
            private static final long ageForCleaning =1000*3600*24;
            // 300,000 ms is five minutes. It applies only when load is called with doNotUseCache
            // set.
            long maxAgeMillis = 300000L;

            // Cached files are named by the SHA-1 of their URL; the MIME type is kept in the preferences under that name
            public WebResourceResponse load(String newUrl, boolean doNotUseCache) {
                // Serves an existing cache file, or downloads and stores a missing one. A null
                // result lets the WebView fetch the URL itself. In preload mode, a file that is
                // six minutes old is deleted, and the recursive call finds no file and downloads
                // it. The recursion runs at most once because the file is gone. Every response is
                // labelled UTF-8 whatever its type.
                String filename = WarehouseService.SHA1(newUrl);
                final File cacheFile = new File(cacheDir.getPath() + File.separator + filename);
                if (cacheFile.exists()) {
                    if (doNotUseCache) {
                        if (System.currentTimeMillis() - cacheFile.lastModified() > maxAgeMillis) {
                            cacheFile.delete();
                            Log.d(TAG, "Deleting from cache: " + newUrl);
                            return load(newUrl, true);
                        }
                    }
                    try {
                        // null if no MIME type was stored for this file name.
                        String mimeType = preferences.getString(filename, null);
                        return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(cacheFile));
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, "Error loading cached file: " + cacheFile.getPath() + " : " + e.getMessage(), e);
                        return null;
                    }
                } else {
                    try {
                        return downloadAndStore(newUrl, cacheFile);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.d(TAG, "Error reading file over network: " + cacheFile.getPath(), e);
                        return null;
                    }
                }
            }

            // Fetches the URL with HttpURLConnection and, on 200, keeps the whole body in memory.
            // The body is written to the cache file and also returned. Any other status returns
            // null. The connection is disconnected in finally, which is why the returned stream is
            // built from bytes that were already read rather than from the connection.
            private WebResourceResponse downloadAndStore(String urlToLoad, File cacheFile) throws IOException {
                InputStream inputStream;
                HttpURLConnection connection = null;
                try {

                    URL url = new URL(urlToLoad);
                    connection = (HttpURLConnection) url.openConnection();

                    // Credentials are added only when both host and scheme match VMC_URL, so
                    // another scheme on the same host gets no header.
                    if (isPortalHost(url.getHost())
                            && url.getProtocol().equalsIgnoreCase(Uri.parse(VMC_URL).getScheme())) {
                        // NO_WRAP keeps the encoded value on one line, because a line break would
                        // split the header.
                        String basicAuth = "Basic "
                                + Base64.encodeToString("USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP);

                        connection.setRequestProperty("Authorization", basicAuth);
                    }

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Keeps the media type before any parameters, for example "text/html;
                        // charset=utf-8" becomes "text/html".
                        String mimeType = connection.getHeaderField("Content-Type").split(";")[0];

                        inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        int nRead;
                        byte[] data = new byte[1024];
                        while ((nRead = inputStream.read(data)) > -1) {
                            outputStream.write(data, 0, nRead);
                        }
                        outputStream.flush();
                        // Two separate streams are needed because each one can be read only once:
                        // one is consumed by storeFile and the other by the WebView.
                        ByteArrayInputStream sourceStream = new ByteArrayInputStream(
                                outputStream.toByteArray());
                        ByteArrayInputStream responseStream = new ByteArrayInputStream(
                                outputStream.toByteArray());
                        inputStream.close();
                        outputStream.close();
                        // The file is written before the response is returned, so the first load
                        // of a page waits for the disk write.
                        storeFile(sourceStream, cacheFile, mimeType);
                        return new WebResourceResponse(mimeType, "UTF-8", responseStream);
                    }
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            private void storeFile(InputStream sourceStream, File cacheFile, String mimeType) {
                // The MIME entry is committed synchronously before the file is written. It is
                // keyed by the file name that load uses for lookup.
                preferences.edit().putString(cacheFile.getName(), mimeType).commit();
                OutputStream outputStream = null;
                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = sourceStream.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                } catch (IOException e) {
                    // A partly written file would later be served as if complete
                    cacheFile.delete();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("E/" + TAG + "Cached File could not be stored:");
                    crashlytics.recordException(e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to close stream after file storing:", e);
                        }
                    }
                }
            }

            // Same credential rule as the preloader, applied to pages shown in the main view.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (!isPortalHost(host)) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    return;
                }
                handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
            }
        });

        // This first load already goes through shouldInterceptRequest, so the start page is served
        // from or added to the cache.
        webView.loadUrl(VMC_URL);

        return fragmentRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the WebView pause its own work while the fragment is not in the foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the work paused in onPause.
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both views are released here. The hidden one exists only if a preload pass was ever
        // started.
        webView.destroy();
        if (webViewForPreload != null) webViewForPreload.destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any load still running in the main view when the fragment leaves the screen.
        // Preloading in the hidden view continues.
        webView.stopLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reports one usage statistic of type VMP each time the fragment attaches.
        StatisticTask.Companion.sendStatisticInfo(StatisticType.VMP, requireActivity());
    }

    private void showMessageInternetError() {
        openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
    }

    private void showMessageServerError() {
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
    }

    private void openDialog(int title, int message, DialogInterface.OnClickListener listener) {
        // WebView callbacks can arrive after the fragment detaches, so the dialog is skipped when
        // there is no context or the fragment is not added.
        if (getContext() != null && isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(message).setTitle(title);
            builder.setPositiveButton(android.R.string.ok,
                    listener == null ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    } : listener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onBackPressed() {
        // Steps back in the WebView history. With no history, nothing happens and the caller is
        // not told.
        if (webView.canGoBack())
            webView.goBack();
    }

    private class LoadListener {
        @JavascriptInterface
        public void processHTML(String html)
        {
            Pattern pattern = Pattern.compile("<a href=\"(http://portal.example/vmp/.+/)\"");
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                String link = matcher.group(1);
                if (!linksToPreload.contains(link))
                    linksToPreload.add(link);
            }
        }
    }
}
