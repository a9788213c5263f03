package ag.simplicity.lisa;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import ag.simplicity.lisa.service.WarehouseService;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test support. The host's part that Robolectric leaves out: Android starts the content providers the manifest declares
 * (Firebase's FirebaseInitProvider among them) before the app's first activity.
 */
public final class Host {

    private Host() {
    }

    public static void startProviders() throws Exception {
        // Android's runtime always has a default handler for uncaught exceptions (it ends the app's process);
        // without one, Crashlytics' handler would end the whole test JVM
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> exception.printStackTrace());
        // Firebase keeps its apps in a static map that outlives one test's Application
        Method clear = FirebaseApp.class.getDeclaredMethod("clearInstancesForTest");
        clear.setAccessible(true);
        clear.invoke(null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    /** Posts a form body to the backend stand-in as the app's screens do and returns the answered connection. */
    public static HttpURLConnection post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    /** Lets the main looper run (and the clock move on) until the app's background work has led to the condition. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Sends the app to the background (as the home button does) until the condition holds, then back to the front. */
    public static void awayUntil(ActivityController<?> activity, java.util.function.BooleanSupplier condition) throws InterruptedException {
        activity.pause().stop();
        waitFor(condition);
        activity.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the login the stand-in accepts for the user, as the login screen does, with today's update check done. */
    public static void logIn(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WarehouseService service = WarehouseService.sharedInstance;
        service.saveUpdateInfo(app);
        service.checkUpdateForToday(app); // today's update check is done: no update dialog
        service.saveLoginUser(app, user);
        service.saveLoginPass(app, service.retrieveHashedPassword(password));
        service.decodeLoginResponse(app, post(service.loadB2BSServerURL(app) + WarehouseService.urlLoginServiceConstant,
                service.getStatisticData(app)).getInputStream());
    }
}
