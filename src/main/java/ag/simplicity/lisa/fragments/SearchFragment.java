package ag.simplicity.lisa.fragments;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.GridSpacingItemDecoration;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.SearchView;
import ag.simplicity.lisa.TextInputEditTextV2;
import ag.simplicity.lisa.adapters.ProductRecyclerViewAdapter;
import ag.simplicity.lisa.bottomsheets.DetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.SettingsBottomSheet;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.IClickListener;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The fragment to display the search result list, the custom search view, the
 * barcode-scan buttons, and the button to scroll back to top
 * <p>
 * The Grid-List is populated with product information. When a list-item is
 * clicked, the product details are shown in a bottom sheet, or a sold-out
 * detail view is opened if the product is not available.
 */
public class SearchFragment extends Fragment {
	private static final String TAG = SearchFragment.class.getName();

	/**
	 * Bundle key for the product code handed to DetailBottomSheet.
	 */
	public static String PRODUCT_INFO_KEY = "MODEL_CODE";
	private static final int RC_HANDLE_GMS = 9001;

	static int viewWidth;
	private View fragmentRoot;
	private BarcodeReaderFragment barcodeReaderFragment;
	private SendQueryTask sendQueryTask = null;
	private DetailBottomSheet detailFragment;
	private ProductRecyclerViewAdapter listAdapter;

	private TextInputEditTextV2 textViewSearch;
	private SearchView customSearchView;

	private ImageButton btnBackToTop;
	private AppBarLayout searchHeader;
	private ImageButton buttonUserMenu;

	private RecyclerView listView;
	private int listViewHeight;
	private ImageButton scanBtn;
	private ImageButton btnSearchViewScan;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ADJUST_RESIZE shrinks the window for the keyboard. STATE_HIDDEN keeps the keyboard
		// closed when the screen opens.
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		fragmentRoot = inflater.inflate(R.layout.fragment_search, container, false);

		this.initSearchView();
		this.initSearchTailView();
		this.initScanButtons();

		ViewTreeObserver vto = fragmentRoot.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed after the first call so the width is taken only once. viewWidth is
				// static and stays 0 until that layout.
				fragmentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				viewWidth = fragmentRoot.getWidth();
			}
		});

		buttonUserMenu = fragmentRoot.findViewById(R.id.btnUserMenu);
		buttonUserMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogFragment settingsBottomSheet = new SettingsBottomSheet();
				settingsBottomSheet.show(requireActivity().getSupportFragmentManager(), SettingsBottomSheet.TAG);
			}
		});

		//Button to scroll back to top of list
		btnBackToTop = fragmentRoot.findViewById(R.id.includeBtnBackToTop);
		btnBackToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.scrollToPosition(0);
				searchHeader.setExpanded(true);
			}
		});


		return fragmentRoot;
	}

	/**
	 * Initialize the search view in the toolbar that is always there
	 */
	private void initSearchView() {
		customSearchView = fragmentRoot.findViewById(R.id.articleSearchView);
		Button btnCancelSearch = fragmentRoot.findViewById(R.id.btnCancelSearch);
		btnCancelSearch.setOnClickListener(v -> {
					textViewSearch.setText(""); //Set Empty = Erase textViewSearch

					//Hide keyboard with button click
					hideKeyboard(textViewSearch);

					textViewSearch.clearFocus();
					// Cancelling clears the results as well as the text.
					listAdapter.clear();

					btnSearchViewScan.setVisibility(View.VISIBLE);
					btnCancelSearch.setVisibility(View.GONE);
				}
		);
		searchHeader = fragmentRoot.findViewById(R.id.search_header);
		searchHeader.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
				// Offset is 0 when the header is expanded and negative when it is collapsed. With
				// a 48px title, any offset of -48 or less switches to the compact toolbar.
				if (offset <= -fragmentRoot.findViewById(R.id.textViewToolbarTitle).getHeight()) {
					showArticleToolbar(true);
				} else {
					showArticleToolbar(false);
					// Expanding the header also hides the scroll-to-top button.
					showScrollToTopButton(false);
				}
			}
		});


		//Get the text field of the custom search view
		textViewSearch = this.customSearchView.findViewById(ag.simplicity.lisa.opus.R.id.textViewSearch);
		//Loose Current focus if given
		textViewSearch.clearFocus();

		// Get notification when focus changes
		textViewSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					//When focus changes if got focus show cancelButton
					btnCancelSearch.setVisibility(View.VISIBLE);

					//Hide Scan Button in SearchView
					btnSearchViewScan.setVisibility(View.GONE);
					scanBtn.setVisibility(View.VISIBLE);
				} else {
					if (textViewSearch.getText() != null && textViewSearch.getText().toString().length() == 0) {
						//when focus changes if lost focus and textViewSearch is empty show ScanButton
						btnSearchViewScan.setVisibility(View.VISIBLE);

						// The cancel button stays visible while results are shown so they can
						// still be cleared.
						if (listAdapter.isEmpty()) {
							//Hide the cancel button when there are no results
							btnCancelSearch.setVisibility(View.GONE);
						}
					}
					// The toolbar scan button is only visible while the search field has focus.
					scanBtn.setVisibility(View.GONE);
				}
			}
		});


		//Set action listener for physical and soft keyboard trigger of text search mask.
		textViewSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//Hide keyboard
					hideKeyboard(textViewSearch);

					//Remove focus
					textViewSearch.clearFocus();

					Editable searchString = textViewSearch.getText();

					//The search phrase must have at least 2 characters
					if (searchString != null && searchString.toString().trim().length() >= 2) {
						// The trimmed phrase is sent, so " a " counts as one character and is
						// rejected.
						sendQuery(searchString.toString().trim(), false);
					} else {
						showMessageNoValidSearchPhraseError();
					}

					// Consumes only the search action. Other IME actions return false and keep
					// their default handling.
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Shows either the toolbar title or the article title and the user menu button
	 *
	 * @param show specifies, if the toolbar title must be shown instead of the
	 *             article title and the user menu button
	 */
	private void showArticleToolbar(boolean show) {
		TextView toolbarTitle = fragmentRoot.findViewById(R.id.textViewToolbarTitle);
		TextView articleTitle = fragmentRoot.findViewById(R.id.textViewArticleTitle);

		if (show) {
			toolbarTitle.setVisibility(View.VISIBLE);
			articleTitle.setVisibility(View.GONE);
			buttonUserMenu.setVisibility(View.GONE);
			// set elevation to give the header a shadow
			searchHeader.setElevation(getResources().getDimension(R.dimen.header_elevation));
		} else {
			toolbarTitle.setVisibility(View.GONE);
			articleTitle.setVisibility(View.VISIBLE);
			buttonUserMenu.setVisibility(View.VISIBLE);
			// remove elevation to give the header no shadow
			searchHeader.setElevation(0);

		}

	}

	/**
	 * Shows or hides the button to scroll back to the top of the list dependent
	 * on the parameter
	 *
	 * @param show Shows button if true, hides it otherwise
	 */
	private void showScrollToTopButton(boolean show) {
		Transition fade = new Fade();
		fade.setDuration(1000);

		fade.addTarget(R.id.includeBtnBackToTop);

		// Must run before the visibility change, or the change is not animated.
		TransitionManager.beginDelayedTransition((ViewGroup) btnBackToTop.getParent(), fade);
		if (show) {
			btnBackToTop.setVisibility(View.VISIBLE);
		} else {
			btnBackToTop.setVisibility(View.GONE);
		}
	}

	private void resetStatusBar() {
		Window window = ((Activity) this.fragmentRoot.getContext()).getWindow();
		// Context.getColor(int) exists from API 23 on, hence the M check.
		if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.setStatusBarColor(this.fragmentRoot.getContext().getColor(R.color.clearColor));
		}
	}

	private void sendQuery(String searchString, boolean isBarcode) {
		// Only one search runs at a time. A new request while one is pending is dropped, not
		// queued.
		if (sendQueryTask != null) {
			return;
		}
		showProgress(true);

		StatisticTask.Companion.sendStatisticInfo(StatisticType.SEARCH, requireActivity());
		//search data from server
		sendQueryTask = new SendQueryTask(searchString, isBarcode);
		sendQueryTask.execute((Void) null);
	}

	/**
	 * Initialize the list view
	 */
	private void initSearchTailView() {
		// init list view
		listView = fragmentRoot.findViewById(R.id.listView);

		// init list adapter
		listAdapter = new ProductRecyclerViewAdapter(WarehouseService.sharedInstance.getProductList(), new IClickListener() {
			@Override
			public void onClick(View view, int position) {
				// Rejects positions outside the current list, e.g. -1 or a stale index after the
				// list was cleared.
				if (position >= 0 && position < listAdapter.getItemCount()) {
					// handle the item click
					handleListItemClick(listAdapter.getItem(position));
				}
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		});
		// attach the adapter
		listView.setAdapter(listAdapter);
		// use dispay grid list view
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
		listView.setLayoutManager(gridLayoutManager);
		GridSpacingItemDecoration dec = new GridSpacingItemDecoration(2,
				this.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
				0, this.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing),
				false);

		listView.addItemDecoration(dec);
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Pulls the list up by the search view's height so it starts underneath it.
				listView.setTranslationY(-customSearchView.getHeight());
				// The first non-zero height is kept and pinned. Later layouts, such as those
				// caused by the ADJUST_RESIZE keyboard, do not shrink the list.
				if (listViewHeight == 0)
					listViewHeight = listView.getHeight();
				listView.getLayoutParams().height = listViewHeight;
			}
		});

		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Scrolling toward the top (dy < 0) shows the button. Any other scroll hides it.
				if (dy < 0)
					showScrollToTopButton(true);
				else
					showScrollToTopButton(false);
			}
		});
	}

	private void handleListItemClick(Product p) {
		// Clears any previous selection before a new detail view is opened.
		WarehouseService.sharedInstance.selectProduct(null);
		if (detailFragment == null) {
			detailFragment = new DetailBottomSheet();
		}
		// Guards against a double tap showing the same bottom sheet twice.
		if(!detailFragment.isAdded()) {
			// Availability -1 marks a sold-out product. The sold-out view replaces the container
			// and goes on the back stack, so Back returns to the search.
			if(p.getAvailability()==Product.AVAILABILITY_NULL) {
				Fragment soldOutFragment = new SoldOutDetailFragment();
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
						.replace(R.id.fragmentContainer, soldOutFragment, SoldOutDetailFragment.class.getName())
						.addToBackStack(SoldOutDetailFragment.class.getName())
						.commit();
			}else {
				// create bundle for detailview
				Bundle b = new Bundle();
				// DetailBottomSheet reads the product code under this key.
				b.putString(SearchFragment.PRODUCT_INFO_KEY, p.getCode());
				// set data to fragement
				detailFragment.setArguments(b);
				detailFragment.show(getActivity().getSupportFragmentManager(), DetailBottomSheet.TAG);
			}
		}

	}

	/**
	 * Initialize the scan buttons for the search bar and the toolbar
	 */
	private void initScanButtons() {
		this.btnSearchViewScan = fragmentRoot.findViewById(R.id.btnBarcodeScan);

		// barcode read fragment
		barcodeReaderFragment = BarcodeReaderFragment.newInstance();

		View.OnClickListener scanClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Hide keyboard
				hideKeyboard(textViewSearch);

				//Remove focus from textViewSearch field
				textViewSearch.clearFocus();

				if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED) {
					int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
					// The barcode reader needs Play Services. Otherwise the platform's resolution
					// dialog is shown.
					if (playServicesStatus != ConnectionResult.SUCCESS) {
						Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), playServicesStatus,
								RC_HANDLE_GMS);
						dialog.show();
					} else {
						openBarcodeReader();
					}
				} else {
					// The request code must match the case in onRequestPermissionsResult.
					requestPermissions(new String[]{Manifest.permission.CAMERA}, BarcodeReaderFragment.RC_HANDLE_CAMERA_PERM);
				}
			}
		};

		// barcode scan button
		scanBtn = fragmentRoot.findViewById(R.id.scanButtonInclude);
		scanBtn.setOnClickListener(scanClickListener);
		this.btnSearchViewScan.setOnClickListener(scanClickListener);
	}

	private void hideKeyboard(View view) {
		//Hide keyboard with button click
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void showProgress(boolean show) {

		DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);

		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void openBarcodeReader() {
		// Adding a fragment that is already added throws IllegalStateException. A stale reader is
		// therefore removed and replaced with a fresh instance first.
		if (barcodeReaderFragment.isAdded()) {
			this.onFragmentInteraction();
		}

		this.requireActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
				.add(R.id.searchTopView, barcodeReaderFragment, BarcodeReaderFragment.class.getName()).commit();
	}

	/**
	 * Removes the barcode reader and prepares a new instance of it.
	 */
	public void onFragmentInteraction() {
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.remove(barcodeReaderFragment).commit();
		// A fresh instance is kept ready so the next openBarcodeReader adds an unattached
		// fragment.
		barcodeReaderFragment = BarcodeReaderFragment.newInstance();
	}


	@Override
	public void onResume() {
		super.onResume();
		textViewSearch.clearFocus();
	}

	@Override
	public void onPause() {
		resetStatusBar();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.sendQueryTask != null) {
			sendQueryTask.cancel(true);
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
		if (this.textViewSearch != null) {
			this.textViewSearch.clearFocus();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty grantResults array means the request was interrupted. It is handled like a
		// denial.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			switch (requestCode) {

				case BarcodeReaderFragment.RC_HANDLE_CAMERA_PERM: {
					openBarcodeReader();
					break;
				}

			}

		} else {
			// For any request code, a denial shows the camera rationale.
			openDialog(R.string.permission_denied_title, R.string.cameraPermissionRationaleArticle, null);
		}
	}

	/**
	 * The search task for starting a search process in background
	 */
	private class SendQueryTask extends AsyncTask<Void, Void, Boolean> {

		private String query;
		private final boolean isBarcode;

		private int statusCode = 0;

		public SendQueryTask(String query, boolean isBarcode) {
			this.query = query;
			this.isBarcode = isBarcode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Cancellation is checked between each network step so a task cancelled in onStop does
			// no further work.
			if (isCancelled()) {
				return false;
			}

			String data = WarehouseService.sharedInstance.getStatisticData(getActivity());
			// the search term is sent form-urlencoded
			String search = "searchTerm=" + Uri.encode(this.query);
			data += "&" + search;

			byte[] postData = data.getBytes();
			// Content-Length must be the byte count of the body, not its character count.
			String postDataLength = String.valueOf(postData.length);
			URL url;

			HttpURLConnection conn = null;
			try {
				// UnknownHostException has to stay caught before the general Exception below. It
				// maps to the connection-error code 10 and is not reported to Crashlytics.
				url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlProductSearchServiceConstant);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Length", postDataLength);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
				conn.setDoOutput(true);

				if(isCancelled()) {
					return false;
				}

				OutputStream wr = new BufferedOutputStream(conn.getOutputStream());
				wr.write(postData);
				wr.flush();
				wr.close();

				if(isCancelled()) {
					return false;
				}

				statusCode = conn.getResponseCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					if(isCancelled()) {
						return false;
					}

					//Read the product list from the response inputStream
					WarehouseService.sharedInstance.decodeSearchResponse(conn.getInputStream());
					return true;
				}

			} catch (UnknownHostException e) {
				statusCode = 10;
				return false;
			} catch (Exception e) {
				// An IOException with this exact message is treated like a 401 response, so the
				// user is asked to log in again.
				if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage())) {
					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				} else {
					/*
					 * All other errors are network related errors, so it's
					 * safest to tell the user, that there's a connection
					 * problem
					 */
					statusCode = 10;
				}
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log("E/" + TAG + "Search request failed.");
				crashlytics.recordException(e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// Reached for non-200 responses. statusCode then holds the HTTP code, where 401/403
			// show the login dialog and any other code shows the server error.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the attachment check so a detached fragment never leaves sendQuery
			// blocked.
			sendQueryTask = null;

			// onPostExecute runs on the UI thread even after the fragment is gone. Touching views
			// or dialogs then would fail.
			if (getActivity() == null || !isAdded()) {
				return;
			}

			showProgress(false);

			if (success) {
				List<Product> products = WarehouseService.sharedInstance.getProductList();
				// A barcode search opens the first hit directly. An empty result only clears the
				// grid.
				if (isBarcode && !products.isEmpty()) {
					handleListItemClick(products.get(0));
				}
				listAdapter.setProducts(products);
			} else {
				switch (this.statusCode) {
					case 10:
						showMessageInternetError();
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
						showMessageLoginError();
						break;
					default:
						showMessageServerError();
						break;
				}
			}
		}

		@Override
		protected void onCancelled() {
			sendQueryTask = null;
			showProgress(false);
		}
	}


	private void showMessageInternetError() {
		openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
	}

	private void showMessageLoginError() {
		openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored login data is removed before the login screen starts.
				WarehouseService.sharedInstance.deleteLoginData(getActivity());
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
	}

	private void showMessageServerError() {
		openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
	}

	private void showMessageNoValidSearchPhraseError() {
		openDialog(R.string.infoNoValidSearchPhraseTitle, R.string.infoNoValidSearchPhraseMessage, null);
	}

	private void openDialog(int title, int message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Chain together various setter methods to set the dialog characteristics
		builder.setMessage(message)
				.setTitle(title);
		// The OK button is always present. Without a listener it only closes the dialog.
		builder.setPositiveButton(android.R.string.ok, onClickListener != null ? onClickListener : (dialog, which) -> {
		});

		// Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
