/*
 * Lets the user change their password and sends the change to the server. The three input fields
 * share one watcher that enables the change button only while all of them hold text. A click
 * validates the input locally against the stored hashed password, hashes the new password and
 * posts it in a ChangePasswordTask. mChangePasswordTask is set before the task executes and
 * cleared in onPostExecute or onCancelled, so only one request runs at a time. On success the new
 * hash replaces the stored login password and the screen closes; otherwise the status code chosen
 * in the background picks the error dialog.
 */
package ag.simplicity.lisa;

import ag.simplicity.lisa.service.PushNotificationService;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class ChangePasswordActivity extends AppCompatActivity {

    // UI references.
    private Button btnChangePassword;
    private TextInputEditText edtOldPassword;
    private TextInputEditText edtNewPassword;
    private TextInputEditText edtNewPasswordRepeat;
    private DotProgressBar progressBar;

    /**
     * Non-null exactly while a change request is in flight, which lets attemptChange ignore
     * repeated clicks until onPostExecute or onCancelled clears it.
     */
    private ChangePasswordTask mChangePasswordTask = null;

    private final static String TAG = ChangePasswordActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.bottomsheet_change_password);

        progressBar = findViewById(R.id.progressBar);
        // Set up the change form.
        this.edtOldPassword = findViewById(R.id.edtOldPassword);
        this.edtNewPassword = findViewById(R.id.edtNewPassword);
        this.edtNewPasswordRepeat = findViewById(R.id.edtNewPasswordRepeat);

        // The buttons must be looked up before the watcher is attached, because afterTextChanged
        // writes btnChangePassword and the setText below already fires the watcher.
        initChangePasswordBtn();
        initCloseBtn();
        initTextWatcher();
        
        // If the stored login password equals the default one, the old-password field is prefilled
        // with DEFAULT_PASS. The watcher still keeps the button disabled until both new-password
        // fields are filled.
        String defaultPassword = WarehouseService.sharedInstance.getDefaultPassword();
        String currentPassword = WarehouseService.sharedInstance.loadLoginPass(this);
        if(defaultPassword.equals(currentPassword)){
            this.edtOldPassword.setText(WarehouseService.DEFAULT_PASS);
        }
    }

    private void initTextWatcher(){
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Enables the button only when every field holds at least one character. For
                // example, old "abc", new "" and repeat "x" disable it. Whitespace-only input
                // counts as filled here; trimming happens later in isUserInputValid.
                if (edtOldPassword.getText() != null && edtOldPassword.getText().length() != 0
                        && edtNewPassword.getText() != null && edtNewPassword.getText().length() != 0
                        && edtNewPasswordRepeat.getText() != null && edtNewPasswordRepeat.getText().length() != 0){
                    btnChangePassword.setEnabled(true);
                }else{
                    btnChangePassword.setEnabled(false);
                }
            }
        };

        // The same watcher instance goes on all three fields, so an edit in any one of them
        // re-evaluates all three.
        this.edtOldPassword.addTextChangedListener(textWatcher);
        this.edtNewPassword.addTextChangedListener(textWatcher);
        this.edtNewPasswordRepeat.addTextChangedListener(textWatcher);
    }


    private void initChangePasswordBtn(){
        btnChangePassword = findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChange();
            }
        });
    }

    private void initCloseBtn(){
        TextView btnCloseDialog = findViewById(R.id.btnChangePasswordCancel);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel behaves like the back key and closes the screen without sending anything.
                onBackPressed();
            }
        });
    }


    /**
     * Attempts to accomplish the change.
     * If there are form errors (empty fields, invalid new password, ...), the
     * errors are presented and no actual change request is made.
     */
    private void attemptChange() {
        if (mChangePasswordTask != null) {
            return;
        }

        if  (isUserInputValid()){
            // The repeat field is read because isUserInputValid has already shown that its trimmed
            // text equals the trimmed new password.
            String newPassword = this.edtNewPasswordRepeat.getText().toString().trim();
            sendChangeRequest(newPassword);
        }

    }

    private boolean isUserInputValid() {
        // The old password is not trimmed, unlike the new ones. It is hashed and compared with the
        // stored hash, so a stray space makes it fail to match.
        String oldUnHashedPassword = this.edtOldPassword.getText().toString();
        String newPassword = this.edtNewPassword.getText().toString().trim();
        String newPasswordRepeat = this.edtNewPasswordRepeat.getText().toString().trim();


        String currentHashedUserPassword = WarehouseService.sharedInstance.loadLoginPass(this);
        String oldHashedPassword = WarehouseService.sharedInstance.retrieveHashedPassword(oldUnHashedPassword);
        // The checks run in this order: old password, length, default password, repeat match. The
        // first one that fails opens its dialog and returns false, so only one error is shown per
        // click.
        if (!currentHashedUserPassword.equals(oldHashedPassword)) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoNoValidPasswordMessage);
            return false;
        }

        // Length is measured after trimming. For example, "  abcd " becomes "abcd", which has
        // length 4 and is rejected.
        if (newPassword.length() < 5) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoInvalidNewPasswordLengthMessage);
            return false;
        }

        // don't accept default password as new password!
        if (WarehouseService.DEFAULT_PASS.equals(newPassword)) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoInvalidNewPasswordMessage);
            return false;
        }

        // Both values are compared after trimming, so "secret" and "secret " count as equal.
        if (!newPassword.equals(newPasswordRepeat)) {
            openDialog(R.string.errorChangePasswordTitle, R.string.infoNoEqualNewPasswordInputMessage);
            return false;
        }

        return true;
    }

    private void sendChangeRequest(String newPassword){
        showProgress(true);
        mChangePasswordTask = new ChangePasswordTask();

        // Only the hash is passed to the task; the plain new password never leaves this method.
        String newHashedPassword = WarehouseService.sharedInstance.retrieveHashedPassword(newPassword);
        mChangePasswordTask.execute(newHashedPassword);
    }

    /**
     * Hiding the button while the progress bar shows also stops further clicks during the request.
     */
    private void showProgress(boolean show){
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnChangePassword.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Receives push broadcasts and adds their badge count to the news badge. It is registered only
     * between onResume and onPause, so it counts badges only while this screen is in the
     * foreground.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int badgeCount = extras.getInt(WarehouseService.NOTIFICATION_BADGE_KEY);
                WarehouseService.sharedInstance.increaseNewsBadgeCount(getApplicationContext(), badgeCount);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registerReceiver call in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);

        //close keyboard
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Keeps LisaApplication's visibility flag in step with this activity's lifecycle.
        LisaApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PushNotificationService.NOTIFICATION);
        registerReceiver(receiver, filter);
        LisaApplication.activityResumed();
    }


    /**
     * Shows a dialog with only an OK button, which just dismisses it.
     */
    private void openDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Represents an asynchronous task that sends the password change request
     * to the server.
     */
    public class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Holds the HTTP response code, or 10 as the marker for no connection. onPostExecute reads
         * it to choose the error dialog.
         */
        private int statusCode = 0;
        /**
         * Kept so that onPostExecute can store this exact hash after a successful change.
         */
        private String newHashedPassword;

        ChangePasswordTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            newHashedPassword = params[0];

            HttpURLConnection urlConnection = null;

            String statisticData = WarehouseService.sharedInstance.getStatisticData(ChangePasswordActivity.this);
            String postData = "newpass=" + newHashedPassword;
            // The body is the statistic data followed by "&newpass=" and the hash, sent as
            // form-urlencoded.
            byte[] postDataString = (statisticData + "&" + postData).getBytes();

            // Content-Length is computed from the same byte array that is written below, so the
            // two agree.
            String postDataLength = String.valueOf(postDataString.length);

            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(ChangePasswordActivity.this) + WarehouseService.urlChangePasswordServiceConstant);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Length", postDataLength);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                urlConnection.setDoOutput(true);

                // The body has to be written and the stream closed before getResponseCode, which
                // completes the request and reads the status.
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(postDataString);
                os.flush();
                os.close();

                statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream content = urlConnection.getInputStream();
                    // A 200 response alone is not success; decodeChangePasswordResponse must also
                    // accept the body. Otherwise statusCode is forced to 500, so the user sees the
                    // change-password error rather than the generic server error.
                    if (WarehouseService.sharedInstance.decodeChangePasswordResponse(content)) {
                        result = true;
                    } else {
                        result = false;
                        statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                } else {
                    result = false;
                }
            } catch (UnknownHostException e) {
                result = false;
                // An unresolvable host is treated as having no connection.
                statusCode = 10;
            } catch (Exception e) {
                if (e instanceof IOException) {
                    String message = e.getMessage();
                    // An IOException carrying this exact message is mapped to 401 and shown as an
                    // unauthorized error. Any other exception counts as no connection.
                    if ("No authentication challenges found".equals(message)) {
                        // not authenticated
                        statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else {
                        // no Connection
                        statusCode = 10;
                    }
                } else {
                    // no Connection
                    statusCode = 10;
                }

                // log the error
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                // This log step is reached only through the general catch, so
                // UnknownHostException, caught earlier, is never logged.
                crashlytics.log("E/" + TAG + "Change request failed.");
                crashlytics.recordException(e);
            } finally {
                // Runs on every path, including both catch blocks.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }


            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new attempt is possible. The isFinishing check keeps the
            // task from touching the UI of an activity that is closing.
            mChangePasswordTask = null;
            if (!isFinishing()) {
                showProgress(false);

                if (success) {
                    // reset the user credentials
                    WarehouseService.sharedInstance.saveLoginPass(ChangePasswordActivity.this, newHashedPassword);
                    onBackPressed();
                } else {
                    // 401 and 403 show the unauthorized dialog. 500, whether sent by the server or
                    // forced after a rejected body, shows the change error. 10 shows the
                    // connection error, and any other code, such as 404, shows the generic server
                    // error.
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            openDialog(R.string.errorUnauthorizedRequestTitle, R.string.errorUnauthorizedLoginMessage);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            openDialog(R.string.errorChangePasswordTitle, R.string.errorChangePasswordMessage);
                            break;
                        case 10: // no Connection
                            openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage);
                            break;
                        default:
                            openDialog(R.string.errorServerTitle, R.string.errorServerMessage);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute, so a cancelled task does not block later
            // attempts.
            mChangePasswordTask = null;
            showProgress(false);
        }
    }


}
