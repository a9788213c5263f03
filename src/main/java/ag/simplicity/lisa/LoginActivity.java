/*
 * Runs the app's login screen. On create it either forwards straight to the main menu with the
 * stored login or builds a form that validates input and toggles error styling. A valid submit
 * checks camera permission and transforms the password with WarehouseService. It then starts
 * UserLoginTask, which posts the credentials with app and device info to the server on a
 * background thread. On HTTP 200, onPostExecute saves the login, registers for notifications and
 * opens the next screen; other results show field errors or dialogs. A shake listener, registered
 * only between onResume and onPause, opens the developer PIN screen.
 */
package ag.simplicity.lisa;

import ag.simplicity.lisa.service.AWSMessagingService;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.shakedetector.ShakeDetector;
import ag.simplicity.lisa.util.InfoHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivity extends AppCompatActivity{

    private static final String TAG = "ag.simplicity.lisa.LoginActivity";
    /**
     * Extra key put on the main menu intent, with CAMERA_PERMISSION_NEEDED_KEY as its value, when
     * the camera is not granted and no incoming extras are forwarded.
     */
    public static final String PERMISSION_NEEDED_KEY = "permissionNeeded";
    public static final String CAMERA_PERMISSION_NEEDED_KEY = "cameraPermissionNeeded";

    private TextInputEditText mEmailView;
    private TextInputEditText mPasswordView;
    private Button btnSignIn;

    /**
     * Non-null while a login request is in flight; attemptLogin returns early then, so repeated
     * taps send a single request. It is reset in onPostExecute and onCancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Set only by enableForAllEditTextErrorMode; the focus listeners read it to clear the error
     * styling the first time a field gains focus after an error.
     */
    private boolean isInErrorMode;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and any setContentView, so the views are inflated
        // with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);


        // Enable firebase crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Shaking the device opens the developer PIN screen
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                handleShakeEvent(count);
            }
        });

        // Stored user and password skip the login screen and go straight to the main menu,
        // forwarding any incoming extras. In that branch no layout is inflated, so the view fields
        // stay null. After an update the form shows, and onResume deletes the stored login; a
        // stored default password also shows the form, whose login leads to the password change.
        if (WarehouseService.sharedInstance.isUpdated(this)
                && (WarehouseService.sharedInstance.loadLoginUser(this) != null)
                && (WarehouseService.sharedInstance.loadLoginPass(this) != null)
                && !WarehouseService.sharedInstance.getDefaultPassword().equals(WarehouseService.sharedInstance.loadLoginPass(this))) {

            Intent intent = new Intent(this, MainBottomMenuActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) intent.putExtras(extras);
            startActivity(intent);
        }
        else this.initLoginScreen();
    }

    /**
     * Only called when the stored login can't be used, so the view and button fields are non-null
     * only after this runs.
     */
    private void initLoginScreen(){

        // Change some default EditText behavior
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Combines keeping the keyboard hidden on entry with panning the window instead of
        // resizing it when the keyboard opens; this call replaces the mode set on the line above.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_login);

        // Set up the login form.
        mEmailView = findViewById(R.id.edtEmail);
        this.initEditText(mEmailView);


        mPasswordView = findViewById(R.id.edtPassword);
        // Returns true only for IME_ACTION_DONE, so other editor actions keep their default
        // handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if ( actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(LoginActivity.this.mPasswordView.getWindowToken(),0);
                    LoginActivity.this.mPasswordView.clearFocus();

                    // The username is trimmed but the password is not: "  bob " becomes "bob",
                    // while spaces in a password are sent as typed. attemptLogin trims the same
                    // way.
                    String userName = mEmailView.getText().toString().trim();
                    String password = mPasswordView.getText().toString();
                    if( ! TextUtils.isEmpty( userName) && ! TextUtils.isEmpty( password)) {
                       LoginActivity.this.attemptLogin();
                    }
                    else LoginActivity.this.showMessageMissingCredentials();
                    handled = true;
                }
                return handled;
            }
        });
        this.initEditText(mPasswordView);


        btnSignIn = findViewById(R.id.btnSignIn);
        // The click goes straight to attemptLogin, which does its own empty check.
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.attemptLogin();
            }
        });

    }

    /**
     * Both fields get the same listeners. They read mEmailView, mPasswordView and btnSignIn when
     * they fire, so all three must be assigned before the user can type.
     */
    private void initEditText( final TextInputEditText editText){
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( hasFocus && LoginActivity.this.isInErrorMode) LoginActivity.this.enableForAllEditTextErrorMode( false);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying either field leaves error mode, so the styling resets once the user
                // starts over.
                if( editText.getText().length() < 1) LoginActivity.this.enableForAllEditTextErrorMode( false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses untrimmed lengths, so a username of only spaces enables the button, and
                // attemptLogin then reports missing credentials because the trimmed value is
                // empty.
                if( mEmailView.getText().length() == 0 || mPasswordView.getText().length() == 0) btnSignIn.setEnabled(false);
                else btnSignIn.setEnabled(true);
            }
        });
    }


    /**
     * Every shake opens the PIN screen, whatever count is passed.
     */
    private void handleShakeEvent(int count) {
        Intent intent = new Intent( this, DevPINCodeActivity.class);
        startActivity(intent);
    }


    /**
     * Leaving error mode re-enables the button only if both fields have text, which matches the
     * afterTextChanged rule. The flag is stored last, after the styling is applied.
     */
    private void enableForAllEditTextErrorMode( boolean inErrorMode){

        TextInputLayout layoutPassword = findViewById(R.id.layoutPassword);
        TextInputLayout layoutEmail = findViewById(R.id.layoutEmail);

        this.enableEditTextErrorMode( inErrorMode, layoutPassword);
        this.enableEditTextErrorMode( inErrorMode, layoutEmail);

        if( inErrorMode) btnSignIn.setEnabled(false);
        else{
            if( mEmailView.getText().length() != 0 && mPasswordView.getText().length() != 0) btnSignIn.setEnabled(true);
        }

        this.isInErrorMode = inErrorMode;
    }

    /**
     * Entering error mode only recolours the text; the error text itself is set by the showMessage
     * methods before they call this. Leaving clears that error and restores the accent colour.
     */
    private void enableEditTextErrorMode( boolean inErrorMode, TextInputLayout layout){

        if( inErrorMode){
            layout.getEditText().setTextColor(this.getResources().getColor(R.color.colorTextInputError));
        }
        else{
            layout.setError(null);
            layout.getEditText().setTextColor(this.getResources().getColor(R.color.colorAccent));
        }
    }


    private void attemptLogin() {

        if (mAuthTask != null) return;

        String userName = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        if( ! TextUtils.isEmpty( userName) && ! TextUtils.isEmpty( password)) {

            String permissionKey = null;
            // The permission is only checked here, not requested; the result travels to the main
            // menu as an extra through checkLogin and the task.
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if( rc != PackageManager.PERMISSION_GRANTED) permissionKey = CAMERA_PERMISSION_NEEDED_KEY;

            this.checkLogin(userName, password, permissionKey);
        }
        else LoginActivity.this.showMessageMissingCredentials();
    }

    /**
     * mAuthTask is assigned before execute, so attemptLogin blocks a second request at once. The
     * task receives the username as credentials[0] and the transformed password as credentials[1].
     */
    private void checkLogin( String userName, String password, String permissionKey) {

        this.showProgress(true);
        mAuthTask = new UserLoginTask(permissionKey);
        String encryptedPassword = WarehouseService.sharedInstance.retrieveHashedPassword(password);

        mAuthTask.execute(userName, encryptedPassword);
    }

    private void showProgress(final boolean show) {

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // the spinner shows.
        btnSignIn.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.loginProgress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * password is the transformed value from retrieveHashedPassword. If it equals
     * getDefaultPassword, the user is sent to change the password. Incoming extras take
     * precedence: when they exist, the permission extra is not added even if the camera is
     * ungranted.
     */
    private void openNextActivity(String password, String permissionKey){

        String expectedDefaultPassword = WarehouseService.sharedInstance.getDefaultPassword();
        if( expectedDefaultPassword.equals(password)){

            Intent intent = new Intent( this, ChangePasswordActivity.class);
            startActivity(intent);
        }
        else{

            Intent intent = new Intent( this, MainBottomMenuActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            } else if (permissionKey != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PERMISSION_NEEDED_KEY, permissionKey);
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Paired with LisaApplication.activityPaused in onPause.
        LisaApplication.activityResumed();
        // Registered only while resumed, so shakes while another screen is in front don't open the
        // PIN screen from here.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        // Delete login credentials and authentication data if updated is launched
        if( ! WarehouseService.sharedInstance.isUpdated(this)) {

            // saveUpdateInfo runs before the deletion. Removing the stored login means the next
            // onCreate finds no user and shows the form.
            WarehouseService.sharedInstance.saveUpdateInfo(this);
            WarehouseService.sharedInstance.deleteLoginData(this);
        }

        // Check Google Play services availability
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if( playServicesStatus != ConnectionResult.SUCCESS) {
            // The Play services helper is asked to resolve the problem, for example by prompting
            // the user. The login form stays usable either way.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }
    }

    @Override
    protected void onPause() {

        LisaApplication.activityPaused();
        // The listener is removed before super.onPause, mirroring its registration after
        // super.onResume.
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the main menu of a stored-login start: this screen has no layout, so it closes
        // instead of showing a blank screen. It stays in the task until then, so logging out can
        // navigate up to it.
        if (mEmailView == null) finish();
    }


    /**
     * The email layout gets a single-space error so both fields show the error state, while only
     * the password field carries the message text.
     */
    private void showMessageMissingCredentials(){

        TextInputLayout inputLayoutPassword = findViewById(R.id.layoutPassword);
        inputLayoutPassword.setError(this.getString(R.string.infoMissingCredentialsMessage));

        TextInputLayout inputLayoutEmail = findViewById(R.id.layoutEmail);
        inputLayoutEmail.setError(" ");

        this.enableForAllEditTextErrorMode( true);
    }

    private void showMessageInternetError(){
        this.openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage);
    }

    private void showMessageLoginError(){

        TextInputLayout inputLayoutPassword = findViewById(R.id.layoutPassword);
        inputLayoutPassword.setError(this.getString(R.string.errorUnauthorizedLoginMessage));

        TextInputLayout inputLayoutEmail = findViewById(R.id.layoutEmail);
        inputLayoutEmail.setError(" ");

        this.enableForAllEditTextErrorMode( true);
    }

    private void showMessageServerError(){
        this.openDialog(R.string.errorServerTitle, R.string.errorServerMessage);
    }

    /**
     * The OK button's listener is empty, so tapping it just dismisses the dialog.
     */
    private void openDialog(int titleId, int messageId){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( messageId).setTitle(titleId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {

        private String permissionKey;
        /**
         * Starts at 0 and is overwritten by the HTTP status, or in the catch by 401 or 10.
         * onPostExecute switches on it only when the task failed.
         */
        private int statusCode = 0;

        /**
         * Kept from doInBackground so the delayed runnable in onPostExecute can save them.
         */
        private String username;
        private String password;

        UserLoginTask( String permissionKey) {

            this.permissionKey = permissionKey;
        }

        @Override
        protected Boolean doInBackground(String... credentials) {

            HttpURLConnection httpConnection = null;

            this.username = credentials[0];
            this.password = credentials[1];

            // Only the username and password go through Uri.encode ("a b" becomes "a%20b"); the
            // InfoHelper values are appended as returned.
            String postData = "loginuser=" + Uri.encode(username) +
                    "&" + "loginpass=" + Uri.encode(password) +
                    "&" + "appName=" + InfoHelper.retrieveAppName() +
                    "&" + "appVersion=" + InfoHelper.retrieveAppVersion() +
                    "&" + "appBuild=" + InfoHelper.retrieveAppBuild() +
                    "&" + "osName=" + InfoHelper.retrieveOSName() +
                    "&" + "osVersion=" + InfoHelper.retrieveOSVersion() +
                    "&" + "deviceModel=" + InfoHelper.retrieveDeviceModel();
            // Content-Length is the byte count of this array, not the character count: with UTF-8
            // a "ü" adds 2 bytes.
            byte[] postDataEncoded = postData.getBytes();

            String postDataLengthString = String.valueOf(postDataEncoded.length);

            try {

                // The stored server base and the login path constant are concatenated as they are.
                String urlString = WarehouseService.sharedInstance.loadB2BSServerURL(LoginActivity.this) + WarehouseService.urlLoginServiceConstant;
                URL url = new URL(urlString);

                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Length", postDataLengthString );
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpConnection.setRequestProperty("Accept", "application/json");
                httpConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);

                httpConnection.setDoOutput(true);

                BufferedOutputStream output = new BufferedOutputStream(httpConnection.getOutputStream());
                output.write( postDataEncoded);
                output.flush();
                output.close();

                // Sends the request and reads the status line; a thrown exception goes to the
                // catch below.
                statusCode = httpConnection.getResponseCode();

                // Only 200 counts as success, and decodeLoginResponse reads the response body
                // before returning true. Any other status returns false with statusCode holding
                // that code.
                if( statusCode == HttpURLConnection.HTTP_OK){

                    // Read login data
                    WarehouseService.sharedInstance.decodeLoginResponse( LoginActivity.this, httpConnection.getInputStream());

                    return true;
                }
                return false;
            }
            catch ( Exception exception) {

                // HttpURLConnection throws an IOException with this message for a 401 response
                // that has no authentication challenge header, so it is mapped to 401. Every other
                // exception, including a malformed URL, sets 10.
                if (exception instanceof IOException && "No authentication challenges found".equals(exception.getMessage())) {
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    statusCode = 10;
                }
            }
            finally {
                // Runs on every path, whether the task returns true, returns false or catches an
                // exception.
                if( httpConnection != null)httpConnection.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared before the finishing check, so the guard is released even when the UI is no
            // longer updated.
            mAuthTask = null;
            if( LoginActivity.this.isFinishing()) return;

            LoginActivity.this.showProgress(false);
            if (success) {

                // onPostExecute runs on the main thread, so this Handler posts back to it. The
                // save, registration and navigation run 150 ms later.
                Handler handler = new Handler();
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {

                        // Save login data and continue
                        WarehouseService.sharedInstance.saveLoginUser(LoginActivity.this, username);
                        // Stores the transformed password, which onCreate later compares with
                        // getDefaultPassword on the next launch.
                        WarehouseService.sharedInstance.saveLoginPass(LoginActivity.this, password);

                        // Register for user notifications
                        AWSMessagingService.getInstance(LoginActivity.this).registerWithSNS();

                        LoginActivity.this.openNextActivity( password, UserLoginTask.this.permissionKey);
                    }
                }, 150);
            }

            else{


                // 10 opens the internet dialog and 403 puts the unauthorized message on the
                // fields. Every other code, including a 401 set in the catch or a 500, falls to
                // the server dialog.
                switch( statusCode){

                    case 10:
                        LoginActivity.this.showMessageInternetError();
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        LoginActivity.this.showMessageLoginError();
                        break;
                    default:
                        LoginActivity.this.showMessageServerError();
                        break;
                }
            }

        }

        @Override
        protected void onCancelled() {
            // Releases the guard and hides the spinner, so the user can try again.
            mAuthTask = null;
            LoginActivity.this.showProgress(false);
        }
    }
}
