/*
 * Drives the buyer product screen, where one RecyclerView switches between three views chosen
 * through setCurrentScene: the buyer product grid, a product-group filter list and a grid of
 * text-search results. Four AsyncTask subclasses POST statistic data to endpoints built from
 * WarehouseService, which decodes each response into shared lists that the adapters then read.
 * Each task's field doubles as an in-flight guard and is cleared in onPostExecute or onCancelled.
 * The search field's focus listener, the cancel button and selectedProductGroup together decide
 * which scene is shown. Failed requests end in handleRequestError, which maps a status code to one
 * of several dialogs gated by showsDialog.
 */
package ag.simplicity.lisa.fragments;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.GridSpacingItemDecoration;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.SearchView;
import ag.simplicity.lisa.TextInputEditTextV2;
import ag.simplicity.lisa.adapters.BuyerProductRecyclerViewAdapter;
import ag.simplicity.lisa.adapters.ProductGroupRecyclerViewAdapter;
import ag.simplicity.lisa.bottomsheets.BuyerCartBottomSheet;
import ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.SettingsBottomSheet;
import ag.simplicity.lisa.model.BuyerProduct;
import ag.simplicity.lisa.model.Cart;
import ag.simplicity.lisa.model.ProductGroup;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.BuyerRequestType;
import ag.simplicity.lisa.util.IClickListener;
import ag.simplicity.lisa.util.IUpdateCart;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class BuyerSearchFragment extends Fragment implements  IUpdateCart {

    /**
     * Three list modes for the shared RecyclerView; setCurrentScene maps each one to a show method
     * that swaps the adapter, the layout manager and the item decoration.
     */
    private enum BuyerScene {
        BUYER,
        PRODUCTGROUP,
        SEARCHRESULT,
    }

    /**
     * Prefix for the Crashlytics log lines that the network tasks write when a request throws.
     */
    private static final String TAG = "ag.simplicity.lisa.fragments.BuyerSearchFragment";

    /**
     * Bundle key under which handleListItemClick stores the chosen product's id in the detail
     * sheet's arguments.
     */
    public static String PRODUCT_INFO_KEY = "PRODUCT_ID";
    /**
     * Request code passed to the Play Services error dialog when the scan button finds Play
     * Services not ready.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Width of the fragment's root view in pixels, written once by the global layout listener in
     * onCreateView; being static, it is shared by every instance and stays 0 until that first
     * layout.
     */
    static int viewWidth;

    private TextInputEditTextV2 textViewSearch;
    private TextView textViewToolbarTitle;
    private TextView txtEmptyCommodityGroup;
    private ImageButton scanBtn;
    private ImageButton btnBackToTop;
    private ImageButton btnSearchViewScan;
    private Button btnCart;
    private Button btnCancelSearch;
    private RecyclerView listView;
    private TextView subtitleTextView;
    private AppBarLayout searchHeader;
    private View fragmentRoot;

    private BuyerProductRecyclerViewAdapter buyerProductListAdapter;
    private BuyerProductRecyclerViewAdapter searchListAdapter;
    private ProductGroupRecyclerViewAdapter productGroupListAdapter;

    /**
     * Shared by openDialog and showNoPermissionError, and also cleared by the login dialog's OK
     * handler; since none of these dialogs can be cancelled, pressing OK is the only way the flag
     * resets.
     */
    private boolean showsDialog = false;

    /**
     * Created in initScanButtons and replaced by a new instance in onFragmentInteraction, so after
     * a removal the field refers to a fresh reader.
     */
    private BarcodeReaderFragment barcodeReaderFragment;
    /**
     * Both sheets are created lazily on first use and then reused; updateArticles checks whether
     * they are visible before reloading.
     */
    private  BuyerDetailBottomSheet detailFragment;
    private  BuyerCartBottomSheet cartFragment;

    /**
     * Each task field is non-null only while its request runs. The starter methods return early
     * when it is set, and the task's onPostExecute or onCancelled resets it to null, so at most
     * one request of each kind is in flight.
     */
    private RequestArticlesTask requestArticlesTask;
    private RequestProductGroupTask requestProductGroupTask;
    private SendQueryTask sendQueryTask;
    private SendProductGroupQueryTask sendProductGroupQueryTask;
    /**
     * Built once in initListView and swapped onto listView by the show methods: a grid with
     * spacing for product lists, and a vertical list with dividers for product groups.
     */
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridlayoutManager;
    private DividerItemDecoration verticalDividerItemDecoration;
    private GridSpacingItemDecoration gridSpacesItemDecoration;
    /**
     * Non-null while a product-group filter is active; the buyer grid then shows
     * WarehouseService's product-group search list instead of the general buyer list, and onResume
     * skips its reload.
     */
    private ProductGroup selectedProductGroup;
    /**
     * Last scene passed to setCurrentScene; showBuyerToolbar reads it so the subtitle stays hidden
     * on search results.
     */
    private BuyerScene currentScene = BuyerScene.BUYER;
    /**
     * Kept so onStart can reattach the same focus listener object that onStop removes.
     */
    private View.OnFocusChangeListener searchFocusListener;

    public BuyerSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the keyboard hidden on entry and lets the window resize around it when it opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Switches the host's bottom navigation to the buyer colours; onDetach reverts them with
        // applyBuyerStyle(false).
        applyBuyerStyle(true);

        // Every init method below looks up its views in fragmentRoot, so inflation must come
        // first.
        fragmentRoot = inflater.inflate(R.layout.fragment_buyer_search, container, false);

        // initSearchView runs before initScanButtons, but its listeners touch btnSearchViewScan
        // and scanBtn only when they fire, and by then initScanButtons has assigned them.
        initSearchView();
        initListView();
        initScanButtons();
        initCartButton();
        initUserMenuButton();
        initScrollToTopButton();

        textViewToolbarTitle = fragmentRoot.findViewById(R.id.textViewToolbarTitle);
        txtEmptyCommodityGroup = fragmentRoot.findViewById(R.id.txtEmptyCommodityGroup);

        // The root has no width until it is laid out, so the width is read in the first global
        // layout callback. The listener removes itself first, so later layouts do not overwrite
        // viewWidth.
        fragmentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragmentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewWidth = fragmentRoot.getWidth();
            }
        });

        return fragmentRoot;
    }

    /**
     * Single entry point for scene changes: it records the scene, then lets the matching show
     * method rebind listView.
     */
    private void setCurrentScene(BuyerScene scene) {
        currentScene = scene;
        switch (scene) {
            case BUYER:
                showBuyerProductList();
                break;
            case PRODUCTGROUP:
                showProductGroupList();
                break;
            case SEARCHRESULT:
                showSearchResultList();
                break;
        }
    }

    /**
     * Returns from any search or filter to the plain buyer list: it empties the search results,
     * drops the group filter and its field text, starts a reload and rebinds the buyer grid.
     * retrieveArticles returns at once if a load is already running.
     */
    public void onBackPressed() {
        searchListAdapter.clear();
        resetSelectedProductGroup();
        retrieveArticles();
        setCurrentScene(BuyerScene.BUYER);
    }

    /**
     * Animates the bottom navigation background from colorBackground to the target colour over 500
     * ms and recolours the items. With isBuyerStyle false, the start and end colour are both
     * colorBackground, so the animation shows no visible change.
     */
    private void applyBuyerStyle(boolean isBuyerStyle) {
        int colorLabelNavBar;
        int colorAccentNavBar;
        int itemTintColor;

        if (isBuyerStyle) {
            colorLabelNavBar = ContextCompat.getColor(getContext(), R.color.colorLabel_navBar_buyer);
            colorAccentNavBar = ContextCompat.getColor(getContext(), R.color.colorAccent);
            itemTintColor = ContextCompat.getColor(getContext(), android.R.color.white);

        } else {
            colorLabelNavBar = ContextCompat.getColor(getContext(), R.color.colorLabel_navBar);
            colorAccentNavBar = ContextCompat.getColor(getContext(), R.color.colorBackground);
            itemTintColor = ContextCompat.getColor(getContext(), android.R.color.black);
        }

        int colorStartingNavBar = ContextCompat.getColor(getContext(), R.color.colorBackground);

        // Set up transition of nav bar color
        BottomNavigationView navigation = getActivity().findViewById(R.id.bottom_navigation_view);
        ObjectAnimator colorFadeAnimation = ObjectAnimator.ofObject(navigation, "backgroundColor", new ArgbEvaluator(), colorStartingNavBar, colorAccentNavBar);
        colorFadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        colorFadeAnimation.setDuration(500);

        // Customize color of items
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        itemTintColor,
                        colorLabelNavBar
                }
        );

        navigation.setItemIconTintList(colorStateList);
        // Customize bottom navigation text color
        navigation.setItemTextColor(ColorStateList.valueOf(itemTintColor));
        // Text color depends on the checked state
        navigation.setItemTextColor(colorStateList);

        colorFadeAnimation.start();
    }

    private void initUserMenuButton() {
        ImageButton settingsBtn = fragmentRoot.findViewById(R.id.btnUserMenu);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens small menu from bottom
                SettingsBottomSheet settingsDialog = new SettingsBottomSheet();
                // Each tap shows a new settings sheet on the activity's fragment manager rather
                // than on this fragment's child manager.
                settingsDialog.show(requireActivity().getSupportFragmentManager(), SettingsBottomSheet.TAG);
            }
        });
    }

    private void initScrollToTopButton() {
        btnBackToTop = fragmentRoot.findViewById(R.id.includeBtnBackToTop);

        btnBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps the list to its first item and re-expands the collapsing header.
                listView.scrollToPosition(0);
                searchHeader.setExpanded(true);
            }
        });
    }

    private void initCartButton() {
        btnCart = fragmentRoot.findViewById(R.id.btnCart);

        btnCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCart();
            }
        });

        // updateCartButton needs btnCart, so it runs only after the lookup; it also sets the tab
        // badge through the host activity.
        updateCartButton();
    }

    /**
     * Shows the cart button only while Cart.getSize() is non-zero, labelled with
     * Cart.getTotalItemCount(), and mirrors that count in the buyer tab badge. With an empty cart
     * the label becomes blank and the badge becomes 0. Declared by IUpdateCart.
     */
    @Override
    public void updateCartButton() {
        if (Cart.getSize() != 0) {
            btnCart.setVisibility(View.VISIBLE);
            btnCart.setText(String.valueOf(Cart.getTotalItemCount()));
            setBuyerTabBadge(Cart.getTotalItemCount());

        }
        else {
            btnCart.setVisibility(View.GONE);
            btnCart.setText("");
            setBuyerTabBadge(0);
        }
    }

    private void showCart() {
        // One cart sheet is reused for the fragment's life, and it receives this fragment when it
        // is constructed.
        if (cartFragment == null) {
            cartFragment = new BuyerCartBottomSheet(this);
        }
        cartFragment.show(requireActivity().getSupportFragmentManager(), BuyerCartBottomSheet.TAG);
    }

    private void initListViewAdapters() {
        // The two product adapters start from WarehouseService's shared search and buyer lists.
        // The group adapter starts from an empty list that RequestProductGroupTask fills later.
        searchListAdapter = new BuyerProductRecyclerViewAdapter(WarehouseService.sharedInstance.getBuyerSearchProductList(), new IClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The bounds check drops clicks whose position is outside the adapter, such as
                // RecyclerView's NO_POSITION of -1.
                if (position >= 0 && position < searchListAdapter.getItemCount())
                    handleListItemClick(searchListAdapter.getItem(position));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
        // SendQueryTask's onPostExecute only passes products to the adapter and sets no scene. The
        // switch to the result grid happens here, when the adapter reports a change while holding
        // items; an empty change leaves the scene as it is.
        searchListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if(!searchListAdapter.isEmpty()) {
                    setCurrentScene(BuyerScene.SEARCHRESULT);
                }
            }
        });

        buyerProductListAdapter = new BuyerProductRecyclerViewAdapter(WarehouseService.sharedInstance.getBuyerProductList(), new IClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0 && position < buyerProductListAdapter.getItemCount())
                    handleListItemClick(buyerProductListAdapter.getItem(position));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });

        productGroupListAdapter = new ProductGroupRecyclerViewAdapter(new ArrayList<ProductGroup>(), new IClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Picking a group starts its product query and writes the highlighted name into
                // the field. Clearing focus then runs the focus listener's lost-focus branch,
                // which, with selectedProductGroup set, shows the buyer grid bound to the group
                // results. Old search results are dropped afterwards.
                setSelectedProductGroup(productGroupListAdapter.getItem(position));

                hideKeyboard(textViewSearch);
                textViewSearch.clearFocus();
                searchListAdapter.clear();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
    }

    private void initSearchView() {
        btnCancelSearch = fragmentRoot.findViewById(R.id.btnCancelSearch);
        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the text, closes the keyboard and cancels any running text or
                // group query before hiding the progress indicator. A cancelled AsyncTask calls
                // onCancelled instead of onPostExecute, so no late result reaches the list.
                textViewSearch.setText("");
                hideKeyboard(textViewSearch);
                textViewSearch.clearFocus();

                if (sendQueryTask != null) {
                    sendQueryTask.cancel(true);
                }

                if (sendProductGroupQueryTask != null) {
                    sendProductGroupQueryTask.cancel(true);
                }

                showProgress(false);

                // A group filter takes precedence over search results: with a group selected, it
                // is reset, which also empties the shared group list and the field; otherwise any
                // existing results are cleared. In both cases the buyer grid returns, and a fresh
                // load starts below.
                if (selectedProductGroup != null) {
                    resetSelectedProductGroup();
                    setCurrentScene(BuyerScene.BUYER);
                } else if (!searchListAdapter.isEmpty()) {
                    searchListAdapter.clear();
                    setCurrentScene(BuyerScene.BUYER);
                }

                retrieveArticles();

                // Swaps the cancel button back for the inline scan button;
                // resetSelectedProductGroup only hides the cancel button.
                btnSearchViewScan.setVisibility(View.VISIBLE);
                btnCancelSearch.setVisibility(View.GONE);
            }
        });

        searchHeader = fragmentRoot.findViewById(R.id.search_header);
        searchHeader.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The header counts as fully collapsed when its offset equals minus the scrollable
                // part of the collapsing toolbar; for example, a 300 px collapsing toolbar with a
                // 100 px search toolbar gives -200. Any other offset counts as expanded and also
                // hides the scroll-to-top button.
                if (verticalOffset == -(fragmentRoot.findViewById(R.id.collapsingToolbar).getHeight() - fragmentRoot.findViewById(R.id.search_toolbar).getHeight())) {
                    showBuyerToolbar(true);
                } else {
                    showBuyerToolbar(false);
                    showScrollToTopButton(false);
                }
            }
        });

        SearchView searchView = fragmentRoot.findViewById(R.id.buyerSearchView);
        // The text field sits inside the custom SearchView, and its id is resolved through the
        // ag.simplicity.lisa.opus R class rather than this package's R.
        textViewSearch = searchView.findViewById(ag.simplicity.lisa.opus.R.id.textViewSearch);
        textViewSearch.clearFocus();
        textViewSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. The phrase is trimmed before both
                // the length check and the request: '  ab ' sends 'ab', while ' a ' shows the
                // invalid-phrase dialog. A null text also counts as invalid.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(textViewSearch);
                    textViewSearch.clearFocus();
                    final Editable searchEditable = textViewSearch.getText();
                    if (searchEditable != null && searchEditable.toString().trim().length() >= 2) {
                        sendQuery(searchEditable.toString().trim());
                    } else {
                        showMessageNoValidSearchPhraseError();
                    }

                    return true;
                }
                return false;
            }
        });
        textViewSearch.setOnFocusChangeListener(searchFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus drops any group filter and shows the group list. The cancel button
                // replaces the inline scan button, and the separate scan button appears.
                if (hasFocus) {
                    if (selectedProductGroup != null) {
                        resetSelectedProductGroup();
                    }

                    setCurrentScene(BuyerScene.PRODUCTGROUP);
                    btnCancelSearch.setVisibility(View.VISIBLE);
                    btnSearchViewScan.setVisibility(View.GONE);
                    scanBtn.setVisibility(View.VISIBLE);

                } else {
                    // On losing focus, search results stay on screen only if no group is selected.
                    // Otherwise the buyer grid returns, and the inline scan button is restored
                    // only when the field is empty, so a typed phrase or a group name keeps the
                    // cancel button.
                    if (!searchListAdapter.isEmpty() && selectedProductGroup == null) {
                        setCurrentScene(BuyerScene.SEARCHRESULT);
                    } else {
                        if (textViewSearch.getText() != null && textViewSearch.getText().toString().length() == 0) {
                            btnSearchViewScan.setVisibility(View.VISIBLE);
                            btnCancelSearch.setVisibility(View.GONE);
                        }

                        setCurrentScene(BuyerScene.BUYER);
                    }
                    scanBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    private void resetStatusBar() {
        // Resets the color of the status bar to the clear color
        Window window = ((Activity) fragmentRoot.getContext()).getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.setStatusBarColor(fragmentRoot.getContext().getColor(R.color.clearColor));
    }

    /**
     * Undoes a group selection: it empties WarehouseService's shared group search list, forgets
     * the group, clears the field, and restores the subtitle and list that
     * SendProductGroupQueryTask hides when a group has no products. It does not change the scene;
     * callers do that.
     */
    private void resetSelectedProductGroup() {
        WarehouseService.sharedInstance.getProductGroupSearchList().clear();
        selectedProductGroup = null;
        textViewSearch.setText("");
        txtEmptyCommodityGroup.setVisibility(View.GONE);
        subtitleTextView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        btnCancelSearch.setVisibility(View.GONE);
    }

    private void setSelectedProductGroup(ProductGroup productGroup) {
        // selectedProductGroup must be set before sendProductGroupQuery, which builds its task
        // from this group's id.
        selectedProductGroup = productGroup;
        showProgress(true);
        sendProductGroupQuery();

        String pgName = selectedProductGroup.getName();
        subtitleTextView.setText(selectedProductGroup.getName());

        // Layouting product group name in a designated search view
        SpannableString prepText = new SpannableString(" " + pgName + " ");
        prepText.setSpan(new BackgroundColorSpan(getActivity().getResources().getColor(R.color.colorProductGroupBackground)), 0, pgName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prepText.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorProductGroupForeground)), 0, pgName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textViewSearch.setText(prepText);
    }

    private void sendQuery(String query) {
        // A new phrase is ignored while a text query is running, so a second search action before
        // the first answer is dropped rather than queued. Each accepted search also sends a
        // BUYERSEARCH statistic.
        if (sendQueryTask != null) {
            return;
        }

        showProgress(true);

        StatisticTask.Companion.sendStatisticInfo(StatisticType.BUYERSEARCH, requireActivity());

        sendQueryTask = new SendQueryTask(query);
        sendQueryTask.execute((Void) null);
    }

    private void initListView() {
        listView = fragmentRoot.findViewById(R.id.listView);
        subtitleTextView = fragmentRoot.findViewById(R.id.subtitleTextView);

        initListViewAdapters();

        // The product grid has two columns, and the spacing decoration is given the same column
        // count together with the grid_item_spacing dimension.
        gridlayoutManager = new GridLayoutManager(getContext(), 2);
        gridSpacesItemDecoration = new GridSpacingItemDecoration(2, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.grid_item_spacing), false);

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        verticalDividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Check if user scrolls up
                if(dy < 0) {
                    showScrollToTopButton(true);
                } else {
                    // User scrolls down
                    showScrollToTopButton(false);
                }
            }
        });
    }

    private void showBuyerProductList() {
        subtitleTextView.setVisibility(View.VISIBLE);

        // Without a group filter, the grid shows the shared buyer list with its title, and the
        // toolbar falls back to the buyer label when that title is empty. With a filter, it shows
        // the group's search results under the group's name.
        if (selectedProductGroup == null) {
            buyerProductListAdapter.setProducts(WarehouseService.sharedInstance.getBuyerProductList());
            subtitleTextView.setText(WarehouseService.sharedInstance.buyerListTitle);
            if(WarehouseService.sharedInstance.buyerListTitle.isEmpty()) {
                textViewToolbarTitle.setText(R.string.buyer_label);
            }else {
                textViewToolbarTitle.setText(WarehouseService.sharedInstance.buyerListTitle);
            }

        } else {
            buyerProductListAdapter.setProducts(WarehouseService.sharedInstance.getProductGroupSearchList());
            subtitleTextView.setText(selectedProductGroup.getName());
            textViewToolbarTitle.setText(selectedProductGroup.getName());
        }

        listView.setLayoutManager(gridlayoutManager);
        listView.setAdapter(buyerProductListAdapter);
        // Both decorations are removed before the grid spacing is re-added because
        // addItemDecoration appends; without this, each scene switch would stack one more spacing.
        // Removing a decoration that is not attached has no effect.
        listView.removeItemDecoration(verticalDividerItemDecoration);
        listView.removeItemDecoration(gridSpacesItemDecoration);
        listView.addItemDecoration(gridSpacesItemDecoration);
    }

    private void showSearchResultList() {
        // Search results keep the grid layout but hide the subtitle and reset the toolbar title to
        // the buyer label.
        subtitleTextView.setVisibility(View.GONE);
        // Display default name in toolbar
        textViewToolbarTitle.setText(R.string.buyer_label);

        listView.setLayoutManager(gridlayoutManager);
        listView.setAdapter(searchListAdapter);
        listView.removeItemDecoration(verticalDividerItemDecoration);
        listView.removeItemDecoration(gridSpacesItemDecoration);
        listView.addItemDecoration(gridSpacesItemDecoration);
    }

    private void showProductGroupList() {
        subtitleTextView.setVisibility(View.VISIBLE);
        subtitleTextView.setText(R.string.buyer_commodity_group_filter_label);
        textViewToolbarTitle.setText(R.string.buyer_commodity_group_filter_label);

        // Product groups use the vertical list with dividers instead of the grid, and the grid
        // spacing is removed first so it does not carry over from the product scenes.
        listView.setAdapter(productGroupListAdapter);
        listView.setLayoutManager(linearLayoutManager);
        listView.removeItemDecoration(gridSpacesItemDecoration);
        listView.removeItemDecoration(verticalDividerItemDecoration);
        listView.addItemDecoration(verticalDividerItemDecoration);
    }

    private void showBuyerToolbar(boolean show) {
        TextView textViewBuyerTitle = fragmentRoot.findViewById(R.id.textViewBuyerTitle);
        LinearLayout toolbarButtonLayout = fragmentRoot.findViewById(R.id.toolbarButtonLayout);

        // When the header is collapsed, the compact toolbar title replaces the large title and the
        // buttons, and the header gains elevation. When it is expanded, the reverse happens, and
        // the subtitle returns only outside search results and only if the buyer list has items.
        if (show) {
            if(currentScene != BuyerScene.SEARCHRESULT) {
                subtitleTextView.setVisibility(View.GONE);
            }
            textViewToolbarTitle.setVisibility(View.VISIBLE);
            textViewBuyerTitle.setVisibility(View.GONE);
            toolbarButtonLayout.setVisibility(View.GONE);
            searchHeader.setElevation(getResources().getDimension(R.dimen.header_elevation));
        } else {
            if(currentScene != BuyerScene.SEARCHRESULT && !buyerProductListAdapter.isEmpty()) {
                subtitleTextView.setVisibility(View.VISIBLE);
            }
            textViewToolbarTitle.setVisibility(View.GONE);
            textViewBuyerTitle.setVisibility(View.VISIBLE);
            toolbarButtonLayout.setVisibility(View.VISIBLE);
            searchHeader.setElevation(0.0f);
        }
    }

    /**
     * Shows or hides the scroll up to top of RecyclerView button,
     * with a subtle fade in and fade out animation.
     * @param show Switches visibility of button.
     */
    private void showScrollToTopButton(boolean show) {
        // A new Fade is built on each call. beginDelayedTransition on the button's parent animates
        // the visibility change set just after it, over one second, and addTarget limits the fade
        // to this button.
        Transition fade = new Fade();
        fade.setDuration(1000);

        fade.addTarget(R.id.includeBtnBackToTop);

        TransitionManager.beginDelayedTransition((ViewGroup) btnBackToTop.getParent(), fade);

        if (show) {
            btnBackToTop.setVisibility(View.VISIBLE);
        } else {
            btnBackToTop.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the buyer product list
     */
    public void retrieveArticles() {
        if (requestArticlesTask != null) {
            return;
        }

        // The indicator is turned on here, and RequestArticlesTask hides it when it finishes or is
        // cancelled.
        showProgress(true);

        requestArticlesTask = new RequestArticlesTask();
        requestArticlesTask.execute((Void) null);
    }

    /**
     * Loads the products of the selected product group
     */
    public void sendProductGroupQuery() {
        // Leaves the progress indicator alone, since setSelectedProductGroup turns it on before
        // calling here; selectedProductGroup must be non-null.
        if (sendProductGroupQueryTask != null) {
            return;
        }

        sendProductGroupQueryTask = new SendProductGroupQueryTask(selectedProductGroup.getId());
        sendProductGroupQueryTask.execute((Void) null);
    }

    /**
     * Loads the product groups for the filter
     */
    public void retrieveProductGroups() {
        // Called from onCreate, before the view exists, and shows no progress; the group adapter
        // is filled when the task completes.
        if (requestProductGroupTask != null) {
            return;
        }

        requestProductGroupTask = new RequestProductGroupTask();
        requestProductGroupTask.execute((Void) null);
    }

    /**
     * update buyer article list
     */
    public void updateArticles() {
        // Skip while the barcode reader, detail or cart is visible
        if (barcodeReaderFragment != null && barcodeReaderFragment.isVisible()) {
            return;
        }

        if (detailFragment != null && detailFragment.isVisible()) {
            return;
        }

        if (cartFragment != null && cartFragment.isVisible()) {
            return;
        }

        // With the field unfocused and no search results, the buyer list is reloaded and shown.
        // Otherwise the result grid is shown, which also happens whenever the field has focus.
        if (!textViewSearch.hasFocus() && searchListAdapter.isEmpty()) {
            retrieveArticles();
            setCurrentScene(BuyerScene.BUYER);
        } else {
            setCurrentScene(BuyerScene.SEARCHRESULT);
        }
    }

    private void handleListItemClick(BuyerProduct selectedItem) {   //show detail of selected item
        if (detailFragment == null)
            detailFragment = new BuyerDetailBottomSheet(this);

        // Lookout for multiple clicks
        if (detailFragment.isAdded()) {
            // Returns early if the sheet is already added, so a second quick tap does not show it
            // twice.
            return;
        }
        // The sheet gets only the product id under PRODUCT_INFO_KEY, and its arguments are
        // replaced on each click, so one instance serves every product.
        Bundle args = new Bundle();
        args.putString(PRODUCT_INFO_KEY, selectedItem.getId());
        detailFragment.setArguments(args);
        // Setting to null ensures that data is refreshed on every new view
        detailFragment.setSelectedProduct(null);
        detailFragment.show(requireActivity().getSupportFragmentManager(), BuyerDetailBottomSheet.TAG);
    }

    private void initScanButtons() {
        btnSearchViewScan = fragmentRoot.findViewById(R.id.btnBarcodeScan);
        barcodeReaderFragment = BarcodeReaderFragment.newInstance();
        scanBtn = fragmentRoot.findViewById(R.id.scanButtonInclude);

        // Both scan buttons share this listener: it closes the keyboard, then either opens the
        // reader, when the camera is granted and Play Services reports SUCCESS, or asks for the
        // camera permission.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(textViewSearch);
                textViewSearch.clearFocus();

                // The camera permission request uses the reader's request code, which
                // onRequestPermissionsResult matches before opening the reader.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // check Google Play Services
                    int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
                    // For any result other than SUCCESS, the library's own error dialog is shown
                    // and the reader stays closed.
                    if (code != ConnectionResult.SUCCESS) {
                        Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
                        dlg.show();
                        return;
                    }

                    openBarcodeReader();
                } else
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, BarcodeReaderFragment.RC_HANDLE_CAMERA_PERM);
            }
        };

        scanBtn.setOnClickListener(onClickListener);
        btnSearchViewScan.setOnClickListener(onClickListener);
    }

    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard(View view) {
        // A null view is ignored; otherwise the keyboard tied to the view's window token is
        // closed.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides the progress indicator.
     */
    private void showProgress(final boolean show) {
        // Looked up on every call through the ag.simplicity.lisa.opus R class. One indicator is
        // shared by all requests, and whichever task finishes first hides it.
        DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * starts barcode scanning fragment
     */
    private void openBarcodeReader() {
        // If the reader is already attached, it is removed and replaced by a fresh instance first,
        // so the add below always uses an instance that is not yet added. The reader goes into
        // buyerfragContainer of the child manager, with fade animations.
        if (barcodeReaderFragment.isAdded())
            onFragmentInteraction();

        this.getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .add(R.id.buyerfragContainer, barcodeReaderFragment, BarcodeReaderFragment.class.getName())
                .commit();
    }

    /**
     * removes the BarcodeReader and creates a new instance
     */
    public void onFragmentInteraction() {
        // Removes the current reader from the child fragment manager and prepares a new instance
        // for the next scan.
        this.getChildFragmentManager().beginTransaction().remove(barcodeReaderFragment).commit();
        barcodeReaderFragment = BarcodeReaderFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Group loading starts at creation, so the request is already under way when the view is
        // built.
        retrieveProductGroups();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop removes the listener; the view may outlive the stop
        textViewSearch.setOnFocusChangeListener(searchFocusListener);
    }

    @Override
    public void onPause() {
        // Restores the clear status bar colour on every pause.
        resetStatusBar();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the field held focus, clearing it runs the search listener's lost-focus branch before
        // updateArticles decides whether to reload. With a group selected, the reload is skipped
        // so the group results stay.
        textViewSearch.clearFocus();

        if (selectedProductGroup == null) {
            updateArticles();
        }

        // Cart is read through static calls, so the label and badge are refreshed each time the
        // fragment resumes.
        updateCartButton();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Text-search and buyer-list loads are cancelled on stop; their onCancelled handlers clear
        // the guard fields, so both can start again later.
        if (sendQueryTask != null) {
            sendQueryTask.cancel(true);
        }

        if(requestArticlesTask != null) {
            requestArticlesTask.cancel(true);
        }

        textViewSearch.setOnFocusChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Product groups load once per creation, so their request is cancelled only with the fragment.
        if(requestProductGroupTask != null) {
            requestProductGroupTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (textViewSearch != null) {
            textViewSearch.clearFocus();
        }

        // Reverts the bottom navigation to the non-buyer colours when the fragment leaves the
        // activity, and hides the search toolbar in the retained root view.
        applyBuyerStyle(false);

        fragmentRoot.findViewById(R.id.search_toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result with the camera request code opens the reader. A denial or
        // an empty result array shows the rationale dialog, whatever the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == BarcodeReaderFragment.RC_HANDLE_CAMERA_PERM) {
                openBarcodeReader();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.permission_denied_title);
            builder.setMessage(R.string.cameraPermissionRationaleArticle)
                    .setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });

            builder.show();
        }
    }

    /**
     * Updates the buyer badge in the bottom tab bar.
     *
     * @param badgeCount number shown in the badge
     */
    protected void setBuyerTabBadge(int badgeCount) {
        ((MainBottomMenuActivity) getActivity()).updateBuyerTabBadge(badgeCount);
    }

    private void handleRequestError(int errorCode, String message) {
        // Maps a task's statusCode to a dialog. The tasks assign 10 on UnknownHostException and
        // when other exceptions are mapped, and it leads to the internet dialog. A 403 shows the
        // server's decoded message, which is replaced by errorNoBoosterPermissionMessage when it
        // is null, empty or 'forbidden' in any letter case. A 401 leads to the login dialog, and
        // every other value, such as 500, to the server dialog.
        switch (errorCode) {
            case 10:
                showMessageInternetError();
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                if (message == null || message.equals("") || message.toLowerCase().equals("forbidden"))
                    message = getString(R.string.errorNoBoosterPermissionMessage);

                showNoPermissionError(message);

                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                showMessageLoginError();
                break;
            default:
                showMessageServerError();
                break;
        }
    }

    /**
     * Loads the buyer product list: doInBackground POSTs the statistic data and, on HTTP 200, has
     * WarehouseService decode the body as a BuyerProductRequest into its shared buyer list, which
     * onPostExecute then hands to the adapter on the main thread.
     */
    private class RequestArticlesTask extends AsyncTask<Void, Void, Boolean> {
        private int statusCode = 0;
        private String errorMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The early return also covers a fragment that is detached, since getActivity then
            // returns null.
            if (isCancelled() || getActivity() == null || getActivity().isFinishing())
                return false;

            String statisticData = WarehouseService.sharedInstance.getStatisticData(getActivity());
            // Content-Length is the body's byte count in the platform default charset; a 120-byte
            // body sends '120'.
            byte[] statisticBytes = statisticData.getBytes();
            String requestLength = String.valueOf(statisticBytes.length);


            HttpURLConnection urlConnection = null;
            try {

                URL webServiceURL = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlBuyerProductListServiceConstant);
                urlConnection = (HttpURLConnection) webServiceURL.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Length", requestLength);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                urlConnection.setDoOutput(true);

                // Cancellation is checked again between the network steps, so a cancelled task
                // stops before writing, before reading the status and before decoding.
                if (isCancelled()) {
                    return false;
                }

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(statisticBytes);

                out.flush();
                out.close();

                if (isCancelled()) {
                    return false;
                }

                statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    if (isCancelled()) {
                        return false;
                    }
                    WarehouseService.sharedInstance.decodeBuyerSearchResponse(urlConnection.getInputStream(), BuyerRequestType.BuyerProductRequest);
                    return true;
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // If statusCode is 403, then process error message
                    errorMessage = WarehouseService.decodeBuyerRequestError(urlConnection.getErrorStream());
                }
            } catch (UnknownHostException e) {
                // An unknown host maps to code 10 and is not sent to Crashlytics, unlike the
                // exceptions in the next block.
                statusCode = 10;
            } catch (Exception e) {
                // Receiving statusCode 401 doesn't work with HttpURLConnection, but it appears as error in logs
                if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage()))
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                else
                    statusCode = 10;

                FirebaseCrashlytics.getInstance().log("E/" + TAG + "Search request failed.");
                FirebaseCrashlytics.getInstance().recordException(e);

            } finally {
                // The connection is disconnected on every path, including the early returns inside
                // the try.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // Reached for non-200 statuses and for caught exceptions; statusCode then tells
            // onPostExecute which dialog to show.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The field is cleared before the attachment check, so a later retrieveArticles can
            // start even when this result is discarded.
            requestArticlesTask = null;

            if (getActivity() == null || !isAdded())
                return;

            showProgress(false);

            if (success) {
                List<BuyerProduct> products = WarehouseService.sharedInstance.getBuyerProductList();
                buyerProductListAdapter.setProducts(products);
                // An empty list blanks the subtitle instead of showing the list title.
                if (products.isEmpty())
                    subtitleTextView.setText("");
                else
                    subtitleTextView.setText(WarehouseService.sharedInstance.buyerListTitle);
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the guard
            // field and the progress indicator are reset here too.
            requestArticlesTask = null;
            showProgress(false);
        }
    }

    /**
     * Follows the same request flow as RequestArticlesTask against the product-group endpoint; a
     * 200 response is decoded into WarehouseService's group list, which fills the filter adapter.
     */
    private class RequestProductGroupTask extends AsyncTask<Void, Void, Boolean> {
        private int statusCode = 0;
        private String errorMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled() || getActivity() == null || getActivity().isFinishing())
                return false;

            byte[] postData = WarehouseService.sharedInstance.getStatisticData(getActivity()).getBytes();

            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlBuyerProductGroupServiceConstant);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", postDataLength);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                connection.setDoOutput(true);

                if (isCancelled()) {
                    return false;
                }

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(postData);

                out.flush();
                out.close();

                if (isCancelled()) {
                    return false;
                }

                statusCode = connection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    if (isCancelled()) {
                        return false;
                    }
                    WarehouseService.sharedInstance.decodeBuyerProductGroupResponse(connection.getInputStream());
                    return true;
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // If statusCode is 403, then process error message
                    errorMessage = WarehouseService.decodeBuyerRequestError(connection.getErrorStream());
                }
            } catch (UnknownHostException e) {
                statusCode = 10;
            } catch (Exception e) {
                // Receiving statusCode 401 doesn't work with HttpURLConnection, but it appears as error in logs
                if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage()))
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                else
                    statusCode = 10;

                FirebaseCrashlytics.getInstance().log("E/" + TAG + "Search request failed.");
                FirebaseCrashlytics.getInstance().recordException(e);

            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            requestProductGroupTask = null;

            if (getActivity() == null || !isAdded())
                return;


            // No showProgress(false) call here, since retrieveProductGroups never turns the
            // indicator on.
            if (success) {
                List<ProductGroup> productGroupList = WarehouseService.sharedInstance.getProductGroupList();
                productGroupListAdapter.setProductGroups(productGroupList);
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            requestProductGroupTask = null;
            showProgress(false);
        }
    }

    /**
     * Text search: the trimmed phrase is URL-encoded and appended to the search endpoint, so 'red
     * wine' becomes 'red%20wine', and the body is again the statistic data. A 200 response is
     * decoded as a BuyerSearchRequest into the shared search list.
     */
    private class SendQueryTask extends AsyncTask<Void, Void, Boolean> {
        private int statusCode = 0;
        private String errorMessage;
        private String query;

        public SendQueryTask(String query) {
            this.query = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled())
                return false;

            final String statisticData = WarehouseService.sharedInstance.getStatisticData(getActivity());
            byte[] postData = statisticData.getBytes();

            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlBuyerProductSearchServiceConstant + Uri.encode(query));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", postDataLength);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                connection.setDoOutput(true);   // Set to use for writing

                if (isCancelled()) {
                    return false;
                }

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(postData);

                out.flush();
                out.close();

                if (isCancelled()) {
                    return false;
                }

                statusCode = connection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    if (isCancelled()) {
                        return false;
                    }
                    WarehouseService.sharedInstance.decodeBuyerSearchResponse(connection.getInputStream(), BuyerRequestType.BuyerSearchRequest);
                    return true;
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // If statusCode is 403, then process error message
                    errorMessage = WarehouseService.decodeBuyerRequestError(connection.getErrorStream());
                }
            } catch (Exception e) {
                // Receiving statusCode 401 doesn't work with HttpURLConnection, but it appears as error in logs
                if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage()))
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                else
                    statusCode = 10;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clearing the field first lets the next search action start even if this result is
            // discarded.
            sendQueryTask = null;

            if (getActivity() == null || !isAdded())
                return;

            showProgress(false);

            if (success) {
                List<BuyerProduct> products = WarehouseService.sharedInstance.getBuyerSearchProductList();
                // The switch to the result grid comes from the adapter observer registered in
                // initListViewAdapters.
                searchListAdapter.setProducts(products);
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            sendQueryTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the products of one group: the id is appended as given to the group-search endpoint,
     * and a 200 body is decoded as a ProductGroupQueryRequest into WarehouseService's
     * product-group search list.
     */
    private class SendProductGroupQueryTask extends AsyncTask<Void, Void, Boolean> {
        private int statusCode = 0;
        private String errorMessage;
        private String productGroupId;

        SendProductGroupQueryTask(String productGroupId) {
            this.productGroupId = productGroupId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled() || getActivity() == null || getActivity().isFinishing())
                return false;

            byte[] postData = WarehouseService.sharedInstance.getStatisticData(getActivity()).getBytes();

            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlBuyerProductGroupSearchServiceConstant + productGroupId);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", postDataLength);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                connection.setDoOutput(true);   // Set to use for writing

                if (isCancelled()) {
                    return false;
                }

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(postData);

                out.flush();
                out.close();

                if (isCancelled()) {
                    return false;
                }

                statusCode = connection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    if (isCancelled()) {
                        return false;
                    }
                    WarehouseService.sharedInstance.decodeBuyerSearchResponse(connection.getInputStream(), BuyerRequestType.ProductGroupQueryRequest);
                    return true;
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // If statusCode is 403, then process error message
                    errorMessage = WarehouseService.decodeBuyerRequestError(connection.getErrorStream());
                }
            } catch (UnknownHostException e) {
                statusCode = 10;
            } catch (Exception e) {
                // Receiving statusCode 401 doesn't work with HttpURLConnection, but it appears as error in logs
                if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage()))
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                else
                    statusCode = 10;

                FirebaseCrashlytics.getInstance().log("E/" + TAG + "Search request failed.");
                FirebaseCrashlytics.getInstance().recordException(e);

            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            sendProductGroupQueryTask = null;

            if (getActivity() == null || !isAdded())
                return;

            showProgress(false);

            if (success) {
                List<BuyerProduct> products = WarehouseService.sharedInstance.getProductGroupSearchList();
                // An empty group hides the list and the subtitle, shows the empty-group message
                // and expands the header; resetSelectedProductGroup restores these views. A
                // non-empty result replaces the grid's products.
                if (products.isEmpty()) {
                    txtEmptyCommodityGroup.setVisibility(View.VISIBLE);
                    subtitleTextView.setVisibility(View.GONE);
                    searchHeader.setExpanded(true);
                    listView.setVisibility(View.GONE);
                } else {
                    buyerProductListAdapter.setProducts(products);
                }
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            sendProductGroupQueryTask = null;
            showProgress(false);
        }
    }

    private void showMessageInternetError() {
        // No handler is passed, so openDialog's default OK handler only clears showsDialog.
        openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
    }

    private void showMessageLoginError() {
        // The re-login dialog appears only when loadBuyerAuthorization returns true; otherwise a
        // 401 shows nothing. OK deletes the stored login data and opens LoginActivity.
        if (WarehouseService.sharedInstance.loadBuyerAuthorization(getActivity())) {
            openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showsDialog = false;
                    if (getActivity() != null) {
                        // user's authorization data is no longer valid, delete it
                        WarehouseService.sharedInstance.deleteLoginData(getActivity());

                        //go to login screen
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void showMessageServerError() {
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
    }

    private void showMessageNoValidSearchPhraseError() {
        openDialog(R.string.infoNoValidSearchPhraseTitle, R.string.infoNoValidSearchPhraseMessage, null);
    }

    private void openDialog(int titleResId, int messageResId, DialogInterface.OnClickListener onClickListener) {

        // Only one dialog shows at a time; further error messages are dropped while the flag is
        // set. The OK handlers clear it.
        if (!showsDialog) {
            showsDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // set the dialog message
            builder.setMessage(messageResId)
                    .setTitle(titleResId);

            // add a positive button
            builder.setPositiveButton(android.R.string.ok, onClickListener != null ? onClickListener : new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showsDialog = false;
                }
            });
            // The dialog is not cancelable, so the flag cannot stay set after a back press or an
            // outside tap dismisses it.
            builder.setCancelable(false);

            // create and show the alert dialog
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    private void showNoPermissionError(String message) {
        // Shares the showsDialog gate with openDialog but takes a message string instead of a
        // resource id. OK clears the flag and calls returnToNews when the host is a
        // MainBottomMenuActivity.
        if (!showsDialog) {
            showsDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // set the dialog message
            builder.setMessage(message)
                    .setTitle(R.string.permission_denied_title);

            // add a positive button
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showsDialog = false;
                    if(getActivity() instanceof MainBottomMenuActivity)
                        ((MainBottomMenuActivity) getActivity()).returnToNews();
                }
            });
            builder.setCancelable(false);

            // create and show the alert dialog
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
