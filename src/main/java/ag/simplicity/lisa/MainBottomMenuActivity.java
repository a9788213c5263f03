/*
 * Hosts the app's bottom navigation and swaps one fragment at a time into R.id.fragmentContainer
 * based on the selected tab. Tabs are hidden when the authorizations stored in WarehouseService do
 * not grant them. On create it empties the shared product lists, then picks the first screen from
 * notification extras, a permission flag from LoginActivity, or the saved tab. While resumed it
 * listens for push broadcasts that raise the news badge, and it starts a background login check
 * whose response can change the stored authorizations. If any of the four authorizations changes,
 * the menu is rebuilt and the news screen reopened on the UI thread.
 */
package ag.simplicity.lisa;

import ag.simplicity.lisa.bottomsheets.DetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.OutfitDetailBottomSheet;
import ag.simplicity.lisa.fragments.BarcodeReaderFragment;
import ag.simplicity.lisa.fragments.BuyerSearchFragment;
import ag.simplicity.lisa.fragments.CameraPermissionFragment;
import ag.simplicity.lisa.fragments.NewsFragment;
import ag.simplicity.lisa.fragments.OutfitFragment;
import ag.simplicity.lisa.fragments.SearchFragment;
import ag.simplicity.lisa.fragments.VMCFragment;
import ag.simplicity.lisa.service.AWSMessagingService;
import ag.simplicity.lisa.service.PushNotificationService;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.InfoHelper;
import ag.simplicity.lisa.util.UpdateChecker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Implements the barcode reader listener so scan results come back here and are passed on to the
 * fragment that opened the scanner.
 */
public class MainBottomMenuActivity extends AppCompatActivity implements BarcodeReaderFragment.OnFragmentInteractionListener {

    private static final String TAG = "ag.simplicity.lisa.MainBottomMenuActivity";

    /**
     * Non-null while a permission check is running. checkForPartnerPermissionChangeAndUpdateThem
     * returns early while it is set, so at most one check runs at a time. onPostExecute and
     * onCancelled set it back to null.
     */
    private LoginPermissionCheckAndUpdateTask mAuthTask = null;

    private BottomNavigationView bottomNavigation;

    // Buyer menu item
    private MenuItem buyerMenuItem;
    // VMC menu item
    private MenuItem vmcMenuItem;

    // Fragments
    private NewsFragment newsFragment;
    /**
     * These fields hold the instance each openX method last found by tag or created. onBackPressed
     * and onFragmentInteraction read them, so a field can point to a fragment that is not
     * currently added; isAdded is checked where that matters.
     */
    private SearchFragment searchFragment;
    private OutfitFragment outfitFragment;
    private VMCFragment vmcFragment;
    private BuyerSearchFragment buyerSearchFragment;

    // Saving state
    private final String SAVE_INSTANCE_STATE_CURRENT_SCREEN_ID = "SaveInstanceStateCurrentScreenID";

    /**
     * Registered in onResume and unregistered in onPause, so pushes are only counted while the
     * activity is visible. Intents without extras are ignored. A missing badge key makes getInt
     * return 0, which adds nothing to the stored count.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int badgeCount = extras.getInt(WarehouseService.NOTIFICATION_BADGE_KEY);
                WarehouseService.sharedInstance.increaseNewsBadgeCount(getApplicationContext(), badgeCount);
                updateNewsBadge();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable HTTP keep-alive
        System.setProperty("http.keepAlive", "false");

        // Hide software keyboard on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Pan the window when the keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The soft input mode in effect is the hidden-plus-pan value, because each
        // setSoftInputMode call replaces the previous one.
        setContentView(R.layout.activity_main_bottom_menu);

        // Must run before any openX call or setSelectedItemId below, since they all use the
        // bottomNavigation field that this sets.
        initMainBottomMenu();

        createNotificationChannel();

        // Clear arrays
        WarehouseService.sharedInstance.setProductList(new ArrayList<>());
        // The WarehouseService singleton outlives the activity, so these lists are reset here and
        // every new activity instance starts with empty product and search results. The product
        // list is replaced, while the other three are cleared in place.
        WarehouseService.sharedInstance.getBuyerSearchProductList().clear();
        WarehouseService.sharedInstance.getBuyerProductList().clear();
        WarehouseService.sharedInstance.getProductGroupSearchList().clear();

        // Open first fragment or last fragment
        if (getIntent().hasExtra(WarehouseService.NOTIFICATION_TOPIC_KEY) && getIntent().hasExtra(WarehouseService.NOTIFICATION_BADGE_KEY)) {
            // Both topic and badge extras are required to reach this branch. Hotseller and booster
            // topics open the buyer tab only if buyer authorization is stored, the VMC topic needs
            // VMC authorization, and every other case shows news. This branch also wins on
            // recreation, because the launch intent keeps its extras.
            if (AWSMessagingService.HOTSELLER_TOPIC.equals(getIntent().getStringExtra(WarehouseService.NOTIFICATION_TOPIC_KEY)) && WarehouseService.sharedInstance.loadBuyerAuthorization(this)) {
                openHotseller();
            } else if (AWSMessagingService.VMC_VMP_TOPIC.equals(getIntent().getStringExtra(WarehouseService.NOTIFICATION_TOPIC_KEY)) && WarehouseService.sharedInstance.loadVmcAuthorization(this)) {
                openVmc();
            } else if (AWSMessagingService.BOOSTER_TOPIC.equals(getIntent().getStringExtra(WarehouseService.NOTIFICATION_TOPIC_KEY)) && WarehouseService.sharedInstance.loadBuyerAuthorization(this)) {
                openHotseller();
            } else {
                openNews();
            }

        } else if(savedInstanceState == null) {
            // On a fresh launch without notification extras, LoginActivity may pass a permission
            // flag. The camera value shows the permission screen, which belongs to no menu tab.
            // Any other value shows news.
            if (getIntent().hasExtra(LoginActivity.PERMISSION_NEEDED_KEY)) {
                if (LoginActivity.CAMERA_PERMISSION_NEEDED_KEY.equals(getIntent().getStringExtra(LoginActivity.PERMISSION_NEEDED_KEY))) {
                    openCameraPermission();
                } else {
                    openNews();
                }
            } else {
                openNews();
            }
        } else {
            // Selecting the saved item id runs the navigation listener, which reopens that tab's
            // fragment.
            bottomNavigation.setSelectedItemId(savedInstanceState.getInt(SAVE_INSTANCE_STATE_CURRENT_SCREEN_ID));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_INSTANCE_STATE_CURRENT_SCREEN_ID, bottomNavigation.getSelectedItemId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Not tied to any menu item, so the bottom bar selection is left unchanged.
     */
    private void openCameraPermission() {
        CameraPermissionFragment cameraPermissionFragment = new CameraPermissionFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, cameraPermissionFragment, CameraPermissionFragment.class.getName()).commit();
    }

    /**
     * performClick on the item view goes through the navigation listener, which updates both the
     * highlight and the fragment. In onCreate this is only called after checking the same buyer
     * authorization that updateMainBottomMenu uses to keep this item.
     */
    public void openHotseller() {
        bottomNavigation.findViewById(R.id.menu_buyer_btn).performClick();
    }

    public void openVmc() {
        bottomNavigation.findViewById(R.id.menu_vmc_btn).performClick();
    }

    /**
     * Every known item id returns true, so the tapped item is shown as selected.
     */
    public void initMainBottomMenu() {
        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_buyer_btn:
                        openBuyer();
                        return true;
                    case R.id.menu_news_btn:
                        openNews();
                        return true;
                    case R.id.menu_order_btn:

                        // With an empty back stack the order tab shows SearchFragment. Otherwise
                        // the name of the top back stack entry is used as a fragment tag. A detail
                        // sheet found there leads back to search, any other fragment found is
                        // shown again, and if no fragment has that tag nothing is replaced even
                        // though the item is still marked selected.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            openSearch();
                        } else {
                            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(entry.getName());

                            if (fragment instanceof DetailBottomSheet) {
                                openSearch();
                            } else if (fragment instanceof OutfitDetailBottomSheet) {
                                openSearch();
                            } else if (fragment != null) {
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, fragment.getTag()).commit();
                            }
                        }

                        return true;
                    case R.id.menu_outfit_btn:
                        openOutfits();
                        return true;
                    case R.id.menu_vmc_btn:
                        openVMC();
                        return true;
                }
                // Unknown ids return false, which leaves the selection unchanged.
                return false;
            }
        });

        updateMainBottomMenu();

        // The update check only runs on plain launches. A start from a notification or from
        // LoginActivity with extras skips it.
        if (getIntent().getExtras() == null) {
            checkForUpdates();
        }
    }

    /**
     * Called from initMainBottomMenu and again after authorizations change. If earlier removals
     * left fewer than five items, the full menu is inflated again so that newly granted tabs can
     * reappear, and then each tab the stored authorizations deny is removed. Example: with order
     * and VMC removed the size is 3, so the next call restores all five items before removing
     * again.
     */
    public void updateMainBottomMenu() {
        bottomNavigation = findViewById(R.id.bottom_navigation_view);

        if (bottomNavigation.getMenu().size() != 5) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.main_menu);
        }

        if (!WarehouseService.sharedInstance.loadOrderAuthorization(this)) {
            bottomNavigation.getMenu().removeItem(R.id.menu_order_btn);
        }

        if (!WarehouseService.sharedInstance.loadVmcAuthorization(this)) {
            bottomNavigation.getMenu().removeItem(R.id.menu_vmc_btn);
        }

        if (!WarehouseService.sharedInstance.loadOutfitAuthorization(this)) {
            bottomNavigation.getMenu().removeItem(R.id.menu_outfit_btn);
        }

        if (!WarehouseService.sharedInstance.loadBuyerAuthorization(this)) {
            bottomNavigation.getMenu().removeItem(R.id.menu_buyer_btn);
        }

        // buyerMenuItem stays null when the buyer tab was removed, which makes updateBuyerTabBadge
        // do nothing.
        buyerMenuItem = bottomNavigation.getMenu().findItem(R.id.menu_buyer_btn);
        if (buyerMenuItem != null) {
            buyerMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.bottom_bar_ic_buyer_states));
        }

        vmcMenuItem = bottomNavigation.getMenu().findItem(R.id.menu_vmc_btn);
        if (vmcMenuItem != null) {
            vmcMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.bottom_bar_ic_vmc_vmp_states));
        }
    }

    /**
     * A positive count shows that number on the buyer tab. Zero or a negative count hides the
     * badge. Nothing happens when the buyer tab is absent.
     */
    public void updateBuyerTabBadge(int cartItemCount) {
        if (buyerMenuItem != null) {
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_buyer_btn);
            if (cartItemCount > 0) {
                badge.setNumber(cartItemCount);
                badge.setVisible(true);
                badge.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.badgeColor));
            } else {
                badge.setVisible(false);
            }
        }
    }

    /**
     * The news badge never gets a number set, so it shows as a plain marker whenever the stored
     * count is above zero.
     */
    public void updateNewsBadge() {
        int currentBadgeCount = WarehouseService.sharedInstance.loadNewsBadge(getApplicationContext());
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_news_btn);
        if (currentBadgeCount > 0) {
            badge.setVisible(true);
            badge.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.badgeColor));
        } else {
            badge.setVisible(false);
        }
    }

    /**
     * Pushes the stored news count to the application and to the launcher icon through
     * ShortcutBadger, where a count of 0 removes the icon number. It then refreshes the tab badge.
     */
    public void updateBadges(Context context) {
        int currentBadgeCount = WarehouseService.sharedInstance.loadNewsBadge(context);

        LisaApplication.setBadgeCount(context, currentBadgeCount);

        if (currentBadgeCount != 0) {
            ShortcutBadger.applyCount(context, currentBadgeCount);
        } else {
            ShortcutBadger.removeCount(context);
        }

        updateNewsBadge();
    }

    /**
     * Marks the first menu item as checked directly, without going through the navigation
     * listener.
     */
    public void returnToNews() {
        openNews();
        bottomNavigation.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Every openX method follows this pattern: reuse the fragment found by its class-name tag or
     * create one, then replace the container. No back stack entry is added, so switching tabs
     * never grows the back stack.
     */
    private void openNews() {
        newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName());
        if (newsFragment == null){
            newsFragment = new NewsFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,newsFragment, NewsFragment.class.getName()).commit();
    }

    // Sub tab order
    private void openSearch() {
        // Assigns the field that onFragmentInteraction later uses for scans made without a parent
        // fragment.
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName());
        if (searchFragment == null){
            searchFragment = new SearchFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, searchFragment, SearchFragment.class.getName()).commit();
    }

    private void openBuyer() {
        buyerSearchFragment = (BuyerSearchFragment) getSupportFragmentManager().findFragmentByTag(BuyerSearchFragment.class.getName());
        if (buyerSearchFragment == null){
            buyerSearchFragment = new BuyerSearchFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, buyerSearchFragment, BuyerSearchFragment.class.getName()).commit();
    }

    private void openOutfits() {
        outfitFragment = (OutfitFragment) getSupportFragmentManager().findFragmentByTag(OutfitFragment.class.getName());
        if (outfitFragment == null){
            outfitFragment = new OutfitFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,outfitFragment, OutfitFragment.class.getName()).commit();
    }

    private void openVMC() {
        vmcFragment = (VMCFragment) getSupportFragmentManager().findFragmentByTag(VMCFragment.class.getName());
        if (vmcFragment == null){
            vmcFragment = new VMCFragment();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, vmcFragment, VMCFragment.class.getName()).commit();
    }

    /**
     * A null parent sends the scan result to the last known SearchFragment, if there is one. A
     * BuyerSearchFragment parent receives it directly. Parents of any other type are ignored.
     */
    @Override
    public void onFragmentInteraction(Fragment parentFragment) {
        if (parentFragment == null) {
            if (searchFragment != null) {
                searchFragment.onFragmentInteraction();
            }
        } else {
            if (parentFragment instanceof BuyerSearchFragment) {
                ((BuyerSearchFragment)parentFragment).onFragmentInteraction();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * WarehouseService decides whether today's check is still due. UpdateChecker then runs as a
     * task with this package name.
     */
    private void checkForUpdates() {
        // Check if the update check is still due today
        final boolean isUpdateCheckDue = WarehouseService.sharedInstance.checkUpdateForToday(this);

        if (isUpdateCheckDue) {
            // Check for updates
            UpdateChecker checker = new UpdateChecker(this);
            checker.execute(InfoHelper.retrievePackageName(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets the pause continue.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Track that the activity is no longer in the foreground
        LisaApplication.activityPaused();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only broadcasts with the PushNotificationService.NOTIFICATION action reach the receiver.
        registerReceiver(receiver, new IntentFilter(PushNotificationService.NOTIFICATION));

        // The stored count may have changed while paused, because broadcasts were not received
        // then.
        updateNewsBadge();

        // Track that the activity is in the foreground
        LisaApplication.activityResumed();

        // Every resume checks permissions again using the stored login. The call is skipped while
        // an earlier check is still running.
        checkForPartnerPermissionChangeAndUpdateThem(WarehouseService.sharedInstance.loadLoginUser(this),
                WarehouseService.sharedInstance.loadLoginPass(this));
    }

    @Override
    public void onBackPressed() {
        // Order of handling: the buyer tab first refreshes its cart button and pops the back
        // stack, or passes back to the fragment when the stack is empty; the VMC tab always passes
        // back to its fragment; the outfit tab does nothing; other screens pop if the stack is not
        // empty. super is never called, so back never finishes the activity here.
        if (buyerSearchFragment != null && buyerSearchFragment.isAdded()) {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                buyerSearchFragment.updateCartButton();
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                buyerSearchFragment.onBackPressed();
            }
        } else if (vmcFragment != null && vmcFragment.isAdded()) {
            vmcFragment.onBackPressed();
        } else if (outfitFragment != null && outfitFragment.isAdded()) {
            // Back is ignored while the outfit tab is shown
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Only items currently in the menu are changed. Tabs removed for missing authorization are
     * unaffected.
     */
    public void enableBottomNavigation(boolean isEnabled) {
        for(int i = 0;  i < bottomNavigation.getMenu().size(); i++) {
            bottomNavigation.getMenu().getItem(i).setEnabled(isEnabled);
        }
    }

    public void checkForPartnerPermissionChangeAndUpdateThem(String email, String password) {
        if (mAuthTask != null) {
            return;
        }

        mAuthTask = new LoginPermissionCheckAndUpdateTask();
        mAuthTask.execute(email, password);
    }

    /**
     * Removes every notification this app has posted. Called after a permission change.
     */
    private void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Called from doInBackground on a worker thread, so the UI work is posted to the main thread.
     * The menu is rebuilt first so removed tabs disappear before news is shown and the first item
     * is checked. Badges and notifications are handled after that.
     */
    private void recreateMainBottomMenuActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMainBottomMenu();

                openNews();
                bottomNavigation.getMenu().getItem(0).setChecked(true);

                updateBadges(MainBottomMenuActivity.this);

                clearNotifications();
            }
        });
    }

    /**
     * Posts the stored login to the server and compares the authorizations before and after the
     * response is decoded. statusCode carries the outcome to onPostExecute for logging.
     */
    public class LoginPermissionCheckAndUpdateTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Starts at 0. It is set to the HTTP response code, or to 401 or 10 by the exception
         * handler.
         */
        private int statusCode = 0;

        LoginPermissionCheckAndUpdateTask() { }

        @Override
        protected Boolean doInBackground(String... params) {
            // params must hold user and password at indexes 0 and 1. Fewer values throw before the
            // try block is reached.
            final String loginuser = params[0];
            final String loginpass = params[1];

            // Build POST data: the eight fields joined with "&" in this fixed order.
            final String postData = "loginuser=" + Uri.encode(loginuser) +
                    "&" + "loginpass=" + Uri.encode(loginpass) +
                    "&" + "appName=" + InfoHelper.retrieveAppName() +
                    "&" + "appVersion=" + InfoHelper.retrieveAppVersion() +
                    "&" + "appBuild=" + InfoHelper.retrieveAppBuild() +
                    "&" + "osName=" + InfoHelper.retrieveOSName() +
                    "&" + "osVersion=" + InfoHelper.retrieveOSVersion() +
                    "&" + "deviceModel=" + InfoHelper.retrieveDeviceModel();
            // Only the two credentials are Uri-encoded, and the other values are joined as they
            // are. Content-Length comes from the byte count, not the character count, so a
            // character that encodes to two bytes adds 2.
            final byte[] postDataBytes = postData.getBytes();
            final String postDataLength = String.valueOf(postDataBytes.length);

            HttpURLConnection urlConnection = null;

            try {
                // The server base URL is loaded from WarehouseService and the login path constant
                // is added to it.
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(MainBottomMenuActivity.this) + WarehouseService.urlLoginServiceConstant);

                // Do API call
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Length", postDataLength);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                // Output must be enabled before getOutputStream, or no request body can be
                // written.
                urlConnection.setDoOutput(true);
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                outputStream.write(postDataBytes);
                outputStream.flush();
                outputStream.close();

                // Blocks until the server responds. A non-200 code leaves statusCode set to that
                // code, and the method returns false.
                this.statusCode = urlConnection.getResponseCode();

                if (this.statusCode == HttpURLConnection.HTTP_OK) {
                    // The four flags are captured before decodeLoginResponse overwrites the stored
                    // authorizations. The else-if chain means at most one rebuild is posted, even
                    // when several flags change.
                    boolean isOrderOldAuthorization = WarehouseService.sharedInstance.loadOrderAuthorization(MainBottomMenuActivity.this);
                    boolean isBuyerOldAuthorization = WarehouseService.sharedInstance.loadBuyerAuthorization(MainBottomMenuActivity.this);
                    boolean isOutfitOldAuthorization = WarehouseService.sharedInstance.loadOutfitAuthorization(MainBottomMenuActivity.this);
                    boolean isVmcOldAuthorization = WarehouseService.sharedInstance.loadVmcAuthorization(MainBottomMenuActivity.this);

                    WarehouseService.sharedInstance.decodeLoginResponse(MainBottomMenuActivity.this, urlConnection.getInputStream());

                    if (isOrderOldAuthorization != WarehouseService.sharedInstance.loadOrderAuthorization(MainBottomMenuActivity.this)) {
                        recreateMainBottomMenuActivity();
                    } else if (isBuyerOldAuthorization != WarehouseService.sharedInstance.loadBuyerAuthorization(MainBottomMenuActivity.this)) {
                        recreateMainBottomMenuActivity();
                    } else if (isOutfitOldAuthorization != WarehouseService.sharedInstance.loadOutfitAuthorization(MainBottomMenuActivity.this)) {
                        recreateMainBottomMenuActivity();
                    } else if (isVmcOldAuthorization != WarehouseService.sharedInstance.loadVmcAuthorization(MainBottomMenuActivity.this)) {
                        recreateMainBottomMenuActivity();
                    }

                    return true;
                }
            } catch (Exception e) {
                // An IOException with this exact message is recorded as 401. Every other
                // exception, including a malformed URL, sets statusCode to 10.
                if ((e instanceof IOException) && "No authentication challenges found".equals(e.getMessage())) {
                    // No Authorization found
                    this.statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    this.statusCode = 10;
                }
            } finally {
                // Runs on every path, including success and failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the next resume can start a new check.
            mAuthTask = null;

            // Results that arrive while the activity is finishing are dropped.
            if (!isFinishing()) {
                // Check success
                if (success) {
                    // Push topic subscriptions are only renewed after a 200 response.
                    WarehouseService.subscribeToPNTopics(MainBottomMenuActivity.this);
                } else {
                    // 403 is logged as a login error, 10 as an internet error, and every other
                    // code as a server error. For example, the 401 set in the catch block falls
                    // through to default.
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            // Incorrect credentials
                            Log.e("Login Error", "statusCode should be 200, but is " + statusCode);
                            break;
                        case 10:
                            // Internet problems
                            Log.e("Internet Error", "statusCode should be 200, but is " + statusCode);
                            break;
                        default:
                            // Server problems
                            Log.e("Server Error", "statusCode should be 200, but is " + statusCode);
                            break;
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also clears the field, so checks can start again.
            mAuthTask = null;
        }
    }

    private void createNotificationChannel() {
        // Notification channels only exist from API 26 onward, so older devices skip this method
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId =  getString(R.string.notification_channel_id);
            String channelName = getString(R.string.notification_channel_name);

            // The channel uses low importance, with its id and name taken from string resources.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> notificationChannelList = manager.getNotificationChannels();

            if (!notificationChannelList.contains(channel)) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
