package ag.simplicity.lisa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J18 web portal tab against the stand-in's portal. Robolectric's WebView renders nothing, so the tests do the web
 * view's part: they ask the fragment's WebViewClient for each page and its images and report the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class VMCFragmentTest {

    private static final String PORTAL = "http://portal.example/vmp/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final WarehouseService service = WarehouseService.sharedInstance;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @Test
    public void portalPagesComeFromTheStandInThenFromTheCacheAndBackGoesToThePreviousPage() throws Exception {
        MainBottomMenuActivity activity = openPortal();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        String start = visit(client, web, PORTAL);
        assertTrue(start.contains("<h1>Visual Merchandising Portal</h1>"));
        assertEquals("text/html", cachedType(activity, PORTAL));
        // the user follows the link to the window display (it ends with "/", so the web view loads it itself)
        String linked = PORTAL + "window-display/";
        assertTrue(start.contains("<a href=\"" + linked + "\">"));
        assertFalse(client.shouldOverrideUrlLoading(web, request(linked)));
        assertTrue(visit(client, web, linked).contains("<h1>Window display</h1>"));
        assertEquals("text/html", cachedType(activity, linked));
        // a form sent there with POST is left to the web view (with its body), not answered with the cached page
        assertNull(client.shouldInterceptRequest(web, request(linked, "POST")));

        // the portal is down now: both pages still come, from the cache
        outage(503);
        try {
            assertTrue(body(client.shouldInterceptRequest(web, request(PORTAL))).contains("<h1>Visual Merchandising Portal</h1>"));
            assertTrue(body(client.shouldInterceptRequest(web, request(linked))).contains("<h1>Window display</h1>"));
        } finally {
            outage(null);
        }

        // back returns to the start page within the web view, and at the start page it stays on the tab
        shadowOf(web).pushEntryToHistory(PORTAL);
        shadowOf(web).pushEntryToHistory(linked);
        pressBack(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        pressBack(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VMCFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void preloadFillsTheCacheWithTheLinkedPagesAndDropsOldEntries() throws Exception {
        MainBottomMenuActivity activity = openPortal();
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String start = load(client, web, PORTAL);
        // the start page's image is cached with its own type
        Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(start);
        assertTrue(image.find());
        assertEquals("image/png", cachedType(activity, image.group(1)));

        // a cached copy older than 5 minutes is fetched again by the preload, files older than a day are deleted after it
        File startFile = cacheFile(activity, PORTAL);
        assertTrue(startFile.setLastModified(System.currentTimeMillis() - 10 * 60_000L));
        File stale = cacheFile(activity, PORTAL + "retired/");
        assertTrue(stale.createNewFile());
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25 * 3600_000L));

        // the page has finished (on the mobile network): the progress shows while a hidden web view preloads the portal
        client.onPageFinished(web, PORTAL);
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        WebView preload = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer), "webViewForPreload");
        WebViewClient preloadClient = shadowOf(preload).getWebViewClient();
        assertEquals(PORTAL, shadowOf(preload).getLastLoadedUrl());
        String html = visit(preloadClient, preload, PORTAL);
        assertTrue(System.currentTimeMillis() - startFile.lastModified() < 60_000L);
        // its script hands the page's HTML to the app, then the page reloads
        assertTrue(shadowOf(preload).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        assertEquals(1, shadowOf(preload).getReloadInvocations());
        Object htmlOut = shadowOf(preload).getJavascriptInterface("HTMLOUT");
        Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
        processHTML.setAccessible(true);
        processHTML.invoke(htmlOut, html);
        // after the reload the linked pages are visited one after the other
        String url = PORTAL;
        visit(preloadClient, preload, url);
        for (String next; !(next = shadowOf(preload).getLastLoadedUrl()).equals(url); ) {
            visit(preloadClient, preload, url = next);
        }
        assertEquals(PORTAL + "collection-spring/", url);
        assertEquals("text/html", cachedType(activity, PORTAL + "window-display/"));
        assertEquals("text/html", cachedType(activity, PORTAL + "collection-spring/"));
        assertFalse(cacheFile(activity, PORTAL + "collection-spring/looks/").exists());
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(stale.exists());
        assertTrue(startFile.exists());
    }

    @Test
    public void serverAndOfflineErrorsShowTheirDialogs() throws Exception {
        MainBottomMenuActivity activity = openPortal();
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        outage(503);
        try {
            // the app's own download is refused, so the web view loads the page itself and gets the 503
            assertNull(client.shouldInterceptRequest(web, request(PORTAL)));
            assertFalse(cacheFile(activity, PORTAL).exists());
            client.onReceivedHttpError(web, request(PORTAL), new WebResourceResponse("text/html", "UTF-8", 503,
                    "Service Unavailable", Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0])));
            assertEquals(activity.getString(R.string.errorServerMessage), message(ShadowDialog.getLatestDialog()));
            ShadowDialog.getLatestDialog().dismiss();

            // offline: the failing page and its image report errors, one dialog tells of the missing connection
            outage(0);
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            int shown = ShadowDialog.getShownDialogs().size();
            client.onPageStarted(web, PORTAL, null);
            assertNull(client.shouldInterceptRequest(web, request(PORTAL)));
            client.onReceivedError(web, request(PORTAL), null);
            client.onReceivedError(web, request(PORTAL + "img/vmp.jpg"), null);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            assertEquals(activity.getString(R.string.errorInternetConnectionMessage), message(ShadowDialog.getLatestDialog()));
        } finally {
            outage(null);
        }
    }

    /** Stores the login the stand-in answers, as the login screen does, opens the main screen and taps the portal tab. */
    private MainBottomMenuActivity openPortal() throws Exception {
        Host.logIn("bea.buyer", "Bea2024!");
        MainBottomMenuActivity activity = Robolectric.buildActivity(MainBottomMenuActivity.class).setup().get();
        activity.findViewById(R.id.menu_vmc_btn).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /** What the web view does with a page: starts it, asks the client for it and its images, reports it finished. */
    private static String visit(WebViewClient client, WebView view, String url) throws Exception {
        String html = load(client, view, url);
        client.onPageFinished(view, url);
        return html;
    }

    private static String load(WebViewClient client, WebView view, String url) throws Exception {
        client.onPageStarted(view, url, null);
        String html = body(client.shouldInterceptRequest(view, request(url)));
        for (Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html); image.find(); ) {
            client.shouldInterceptRequest(view, request(image.group(1)));
        }
        return html;
    }

    private static WebResourceRequest request(String url) {
        return request(url, "GET");
    }

    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return !url.contains("/img/"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static File cacheFile(MainBottomMenuActivity activity, String url) {
        return new File(new File(activity.getFilesDir(), "cached"), WarehouseService.SHA1(url));
    }

    /** The MIME type the cache keeps for the URL, null unless its file is there. */
    private static String cachedType(MainBottomMenuActivity activity, String url) {
        String name = WarehouseService.SHA1(url);
        return cacheFile(activity, url).exists() ? activity.getPreferences(Context.MODE_PRIVATE).getString(name, null) : null;
    }

    /** Takes the portal down (503, or 0 for an unreachable server) or back up (null) at the stand-in. */
    private void outage(Integer status) throws Exception {
        Host.post(service.loadB2BSServerURL(context) + "/admin/outage", "{\"host\":\"portal.example\",\"status\":" + status + "}");
    }

    private static void pressBack(MainBottomMenuActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(activity.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
