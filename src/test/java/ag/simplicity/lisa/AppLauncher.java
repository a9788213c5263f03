/*
 * Loads the launcher activity named by the package manager's launch intent and sets it up. If that
 * activity starts another one while the main looper idles, the second one is built and set up in
 * its place, so the output shows that screen instead. The final activity's decor view is then
 * walked recursively for text and drawn into a bitmap at its laid-out size.
 */
package ag.simplicity.lisa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start (./run.sh start): Robolectric boots only under JUnit, so this runs as a test. It starts the manifest's
 * providers as Android would, launches the manifest's launcher activity, lets the main looper settle, and writes
 * what the screen shows: its visible texts (target/start/screen.txt) and a PNG of the window (screen.png).
 * Not named *Test, so ./run.sh test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host.startProviders();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent's component names the activity class, which is loaded by reflection so
        // no activity is named here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs the tasks posted during setup, so an activity they start shows up in
        // getNextStartedActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed; an activity that the second one starts is not checked.
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println("started " + activity.getClass().getName() + " (application "
                    + activity.getApplication().getClass().getName() + ")");
            printTexts(root, out);
            out.println("picture: " + new File(dir, "screen.png").getAbsolutePath());
        }
        // The size comes from the decor view's layout after setup(); createBitmap rejects a width
        // or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void printTexts(View view, PrintWriter out) {
        // A hidden view also hides its subtree, so the recursion stops here and skips its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so empty input fields still list their prompt; a
            // view with neither is skipped.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
