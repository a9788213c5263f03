/*
 * Checks the hidden developer settings path. A strong accelerometer reading on the login screen in
 * front opens a PIN screen, and today's month and day as the PIN open the settings. The server URL
 * saved there is what the next login contacts. setUp registers an accelerometer with Robolectric's
 * SensorManager shadow so that shake can feed readings to the login screen's listener. The second
 * test pins the limits: a weak shake or one while paused starts nothing, and a wrong PIN marks red
 * and clears.
 */
package ag.simplicity.lisa;

import static ag.simplicity.lisa.LoginActivityTest.shownDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** J6 developer settings: shake on the login screen, PIN, server URL. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsTest {

    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered on the shadow so that the login screen's sensor lookup finds an accelerometer
        // to listen to.
        shadowOf(sensors).addSensor(accelerometer);
    }

    @Test
    public void shakePinAndServerUrlThatTheNextLoginUses() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 3 g along x, twice the 1.5 g that the second test shows is not enough.
        shake(3f);
        DevPINCodeActivity pin = Robolectric.buildActivity(DevPINCodeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((TextView) pin.findViewById(R.id.pin_hidden_edittext)).setText(new SimpleDateFormat("MMdd").format(new Date()));
        // The month and day as four digits, in MMdd form, make the PIN screen start the settings
        // screen.
        DevSettingActivity settings = Robolectric.buildActivity(DevSettingActivity.class,
                shadowOf(pin).getNextStartedActivity()).setup().get();
        TextView url = settings.findViewById(R.id.editTextB2BURL);
        // The settings screen first shows the server URL currently in use.
        assertEquals("https://www.wholesale.example", url.getText().toString());
        // The .invalid top-level domain never resolves, so the later login cannot reach this
        // server.
        url.setText("https://staging.wholesale.invalid");
        settings.findViewById(R.id.buttonFinished).performClick();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags must be set: the restart replaces the whole task with a fresh login screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // the login now goes to the server set here, which cannot be reached
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        ((TextView) again.findViewById(R.id.edtEmail)).setText("erika.muster");
        ((TextView) again.findViewById(R.id.edtPassword)).setText("Erika2024!");
        again.findViewById(R.id.btnSignIn).performClick();
        Host.waitFor(() -> shownDialogMessage() != null);
        // A connection error, rather than a login answer, shows that the login used the URL saved
        // in the settings.
        assertEquals(again.getString(R.string.errorInternetConnectionMessage), shownDialogMessage());
    }

    @Test
    public void onlyAStrongShakeOnTheShownLoginScreenCountsAndAWrongPinResets() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // 1.5 g is below what counts as a shake.
        shake(1.5f);
        // While the login screen is paused, even a 3 g reading must not open the PIN screen.
        controller.pause();
        shake(3f);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        shake(3f);
        DevPINCodeActivity pin = Robolectric.buildActivity(DevPINCodeActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        String today = new SimpleDateFormat("MMdd").format(new Date());
        TextView hidden = pin.findViewById(R.id.pin_hidden_edittext);
        // Picks a PIN that cannot be today's: 1230 on the day whose PIN is 1231, and 1231 on every
        // other day.
        hidden.setText(today.equals("1231") ? "1230" : "1231");
        assertNull(shadowOf(pin).getNextStartedActivity());
        // A wrong PIN starts nothing and colours the first digit red.
        assertEquals(Color.RED, ((TextView) pin.findViewById(R.id.pin_first_text)).getCurrentTextColor());
        // The reset runs after a delay, and one second of looper time is enough for it to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", hidden.getText().toString());
        assertEquals("", ((TextView) pin.findViewById(R.id.pin_forth_text)).getText().toString());
    }

    /** One accelerometer reading of the given g-force along x. */
    private void shake(float g) {
        // The x value is g times standard gravity, so 3 g gives about 29.4 m/s², while y and z
        // stay 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {g * SensorManager.GRAVITY_EARTH, 0f, 0f})
                .setTimestamp(System.nanoTime()).build());
    }
}
