/*
 * Shows the outfits held by the shared WarehouseService as swipeable pages and loads them from the
 * server in a background task. onCreateView builds the pager with an adapter over the service's
 * outfit list, then calls retrieveOutfits. RequestOutfitsTask posts statistic data, lets the
 * service decode the reply, and hands the refreshed list to the adapter in onPostExecute, or shows
 * a dialog chosen by its status code. The requestOutfitsTask field is shared by the task and the
 * lifecycle methods: it blocks a second load, and onStart restarts a load that onStop cancelled.
 * Tapping a page opens a detail sheet for that outfit.
 */
package ag.simplicity.lisa.fragments;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.OutfitRecyclerViewAdapter;
import ag.simplicity.lisa.bottomsheets.OutfitDetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.SettingsBottomSheet;
import ag.simplicity.lisa.model.Outfit;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.CommonUtil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class OutfitFragment extends Fragment {

	private static final String TAG = OutfitFragment.class.getName();

	/**
	 * handleListItemClick stores the tapped outfit's id under this key in the detail sheet's
	 * arguments.
	 */
	public static final String OUTFIT_INFO_KEY = "OUTFIT_ID";

	private View fragmentRoot;

	private OutfitRecyclerViewAdapter listAdapter;

	/**
	 * Non-null from retrieveOutfits until onPostExecute clears it, or until onStart replaces a
	 * cancelled task.
	 */
	private RequestOutfitsTask requestOutfitsTask;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		fragmentRoot = inflater.inflate(R.layout.fragment_outfit, container, false);

		initListView();

		ImageButton btnMainMenu = fragmentRoot.findViewById(R.id.btnUserMenu);
		btnMainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new SettingsBottomSheet().show(OutfitFragment.this.requireActivity().
						getSupportFragmentManager(), SettingsBottomSheet.TAG);
			}
		});

		retrieveOutfits();

		return fragmentRoot;
	}

	/**
	 * Runs from onPause. The view's context must be an Activity for the cast.
	 * Context.getColor(int) needs API 23, hence the version check.
	 */
	private void resetStatusBar() {

		Context ctx = fragmentRoot.getContext();
		Activity act = (Activity)ctx;
		Window window = act.getWindow();
		if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.setStatusBarColor(ctx.getColor(R.color.clearColor));
		}
	}

	private void initListView() {

			ViewPager2 pagerListView = fragmentRoot.findViewById(R.id.viewPagerOutfits);

			// On tablets each page is shifted toward the current one so its neighbours show at the
			// edges. With offset d, the page at position 1 moves by -d and the page at -1 by +d;
			// right-to-left layouts flip the sign. The centred page at position 0 is left
			// untouched.
			if(CommonUtil.isTablet(getActivity())) {

				float pageOffset;
				pageOffset = getResources().getDimension(R.dimen.outfit_pager_item_offset);
				pagerListView.setPageTransformer(new ViewPager2.PageTransformer() {
					@Override
					public void transformPage(@NonNull View page, float position) {
						// The page's parent is the RecyclerView inside ViewPager2, and that view's
						// parent is the pager.
						ViewPager2 viewPager = (ViewPager2)page.getParent().getParent();
						float offset = position * -pageOffset;
						if (viewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
							if (offset != 0) {
								if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
									page.setTranslationX(-offset);
								} else {
									page.setTranslationX(offset);
								}
							}
						}
					}
				});
			}

			// The adapter starts with whatever list the service holds now; onPostExecute replaces
			// it through setOutfits after a load.
			listAdapter = new OutfitRecyclerViewAdapter(WarehouseService.sharedInstance.getOutfitList(), new ag.simplicity.lisa.util.IClickListener() {

				@Override
				public void onClick(View v, int position) {
					// Positions outside the adapter's range, such as a negative one, are ignored.
					if(position >= 0 && position < listAdapter.getItemCount()) {
						handleListItemClick(listAdapter.getItem(position));
					}
				}

				@Override
				public void onLongClick(View v, int position) {
				}
			});
			pagerListView.setAdapter(listAdapter);

			pagerListView.setVisibility(View.VISIBLE);
			// Keeps three pages built on each side, so the shifted neighbours are laid out before
			// they scroll in.
			pagerListView.setOffscreenPageLimit(3);

			DotsIndicator dotsIndicator = fragmentRoot.findViewById(R.id.dotsIndicator);
			dotsIndicator.setViewPager2(pagerListView);
	}

	private void handleListItemClick(Outfit outfit) {

		// Clears the product selection before the detail sheet opens.
		WarehouseService.sharedInstance.selectProduct(null);

		OutfitDetailBottomSheet outfitDetailSheet = new OutfitDetailBottomSheet();
		Bundle bundle = new Bundle();
		bundle.putString(OUTFIT_INFO_KEY, outfit.getId());
		outfitDetailSheet.setArguments(bundle);
		outfitDetailSheet.show(requireActivity().getSupportFragmentManager(), OutfitDetailBottomSheet.TAG);
	}

	private void showProgress(final boolean show) {

		DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);

		if (show) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			progressBar.invalidate();
		} else {
			progressBar.setVisibility(View.GONE);
		}
		// The bottom navigation is locked while the progress bar shows. The host activity must be
		// a MainBottomMenuActivity for the cast.
		if(getActivity() != null) {
			((MainBottomMenuActivity) getActivity()).enableBottomNavigation(!show);
		}
	}

	public void retrieveOutfits() {


		// Allows only one request at a time. The field is cleared again in onPostExecute, or in
		// onStart for a request that onStop cancelled.
		if(requestOutfitsTask != null) {
			return;
		}
		showProgress(true);
		requestOutfitsTask = new RequestOutfitsTask();
		requestOutfitsTask.execute((Void) null);
	}

	/**
     * Represents an asynchronous request that loads the outfit list from the server.
     */
    private class RequestOutfitsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Stays 0 unless set. A non-200 reply stores its HTTP code, the IOException below stores
		 * 401, and other exceptions store 10. onPostExecute reads it to choose a dialog.
		 */
		private int statusCode = 0;

        @Override
        protected Boolean doInBackground(Void... params) {

            // cancel(false) does not interrupt this thread, so the task checks isCancelled between
            // steps and stops early.
            if (isCancelled()) {
                return false;
            }

            if(getActivity() == null || getActivity().isFinishing()) {
                return false;
            }

            String statisticData = WarehouseService.sharedInstance.getStatisticData(getActivity());

            // getBytes uses the platform default charset, which is UTF-8 on Android, and
            // Content-Length is the byte count rather than the character count.
            byte[] urlParameters = statisticData.getBytes();
            String contentLength = String.valueOf(urlParameters.length);

			HttpURLConnection connection = null;
            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlOutfitServiceConstant);

				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", contentLength);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);

				// Needed before getOutputStream so the request can carry a body.
				connection.setDoOutput(true);

				if(isCancelled()) {
					return false;
				}

				OutputStream wr = new BufferedOutputStream(connection.getOutputStream());
				wr.write(urlParameters);
				wr.flush();
				wr.close();

				if(isCancelled()) {
					return false;
				}

				int responseCode = connection.getResponseCode();
				// Any code other than 200, including other 2xx codes, counts as a failure.
				if(responseCode != HttpURLConnection.HTTP_OK) {

					statusCode = responseCode;
					return false;
				}
				else {

					if(isCancelled()) {
						return false;
					}

					InputStream inputStream = connection.getInputStream();

					// The decoded outfits are kept in the service, where onPostExecute reads them
					// with getOutfitList.
					WarehouseService.sharedInstance.decodeOutfitResponse(inputStream);

					return true;
				}
			} catch (UnknownHostException e) {
				// An unknown host gets the same code as a general exception and shows the
				// connection dialog, but it is not sent to Crashlytics.
				statusCode = 10;
				return false;

            } catch (Exception e) {

				// An IOException with this message is mapped to 401, so onPostExecute offers a new
				// login instead of a connection error.
				if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage())) {
					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				} else {
					statusCode = 10;
				}

                final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("E/" + TAG + "Search request failed.");
                crashlytics.recordException(e);

                return false;
            }
            finally {
                // Runs on every exit, including the early returns for cancellation.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared before the detached check, so a later retrieveOutfits can still start a new
            // load.
            requestOutfitsTask = null;

            // Once the fragment is detached, no view or dialog is touched.
            if(getActivity() == null || !isAdded()) {
                return;
            }

            showProgress(false);


            if (success) {
                List<Outfit> list = WarehouseService.sharedInstance.getOutfitList();
                // An empty result still reaches the adapter after the dialog, so old pages are
                // cleared.
                if (list.isEmpty()) {
					openDialog(R.string.infoServerNothingFoundTitle, R.string.no_outfit_found, null);
                }
                listAdapter.setOutfits(list);
            } else {

				// check if status code is 401 and log in again
				switch(statusCode) {
					case 10:
						openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
						break;

					// 401 and 403 both lead to the login dialog.
					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
						showMessageLoginError();
						break;

					// Any other code, for example 500, and the default 0 show the generic server
					// error.
					default:
					case 0:
						openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
				}
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task runs this instead of onPostExecute, so the progress bar is hidden
            // here. The field keeps the task until onStart starts the load again; a newer load
            // keeps its progress bar.
            if (requestOutfitsTask == this) {
                showProgress(false);
            }
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// With cancel(false), a running doInBackground finishes, and onCancelled runs in place of
		// onPostExecute.
		if(requestOutfitsTask != null)
			requestOutfitsTask.cancel(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled is started again, as the view may not be created anew.
		if (requestOutfitsTask != null && requestOutfitsTask.isCancelled()) {
			requestOutfitsTask = null;
			retrieveOutfits();
		}
	}

	@Override
	public void onPause() {
		// Resets the status bar colour before the fragment finishes pausing.
		resetStatusBar();
		super.onPause();
	}

	private void showMessageLoginError() {
		openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Stored login data is deleted before LoginActivity opens. The current activity is
				// not finished here.
				WarehouseService.sharedInstance.deleteLoginData(getActivity());
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * A null listener is replaced with an empty one, so the OK button only closes the dialog.
	 */
	private void openDialog(int title, int errorMessage, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(errorMessage).setTitle(title);
		if(listener == null) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// closing the dialog (implicitly called)
				}
			};
		}
		builder.setPositiveButton(android.R.string.ok, listener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
