/*
 * Shows a full-screen sheet with the selected product, its color, size and price, and an EAN-13
 * barcode of the order's GTIN. It offers two actions: printing the barcode area on a network label
 * printer, or sending a pay request for the order. Product data come from WarehouseService's
 * selected product, color and size and from the OrderInfo singleton, and the order id read in
 * onCreateView goes into the pay request. For printing, PrinterTask searches for printers and then
 * uses the selected printer, the saved one, or asks the user to pick. PrintHandler reports back
 * through onPrintingFinished, which saves a printer that worked. SendL2CPayTask posts a form
 * request and either opens the order confirmation or maps the status code to an error dialog.
 */
package ag.simplicity.lisa.bottomsheets;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.OrderInfo;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.ConfirmOrderFragment;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.GlideApp;
import ag.simplicity.lisa.util.PrintHandler;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;
import ag.simplicity.lisa.util.UIUtil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.PrinterInfo;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Dialog, giving user a barcode to pay
 */

public class L2CBarcodeBottomSheet extends FullScreenBottomSheet implements View.OnKeyListener {
	
	public static final String TAG = L2CBarcodeBottomSheet.class.getName();
	/**
	 * Preference key whose value has the form "<mac>&&<paper size ordinal>". It is written after a
	 * successful print and split on "&&" by PrinterTask.
	 */
	public static final String PREF_KEY_PRINTER = "PREF_LISA_PRINTER";
	
	private Button buttonPrint;
	private Button buttonOrder;
	/**
	 * Area captured as the print bitmap. Its background is set to white while printing and put
	 * back in hidePrintProgress.
	 */
	private LinearLayout linearLayout;
	
	/**
	 * Window brightness saved before the sheet raised it; onPause writes this value back.
	 */
	private float brightness;
	
	private View fragmentRoot;
	/**
	 * Running pay request or null. While non-null, sendL2CPay ignores further taps; it is cleared
	 * in onPostExecute and onCancelled.
	 */
	private SendL2CPayTask sendL2CPayTask;
	/**
	 * Latest printer search, kept so the dismiss listener can cancel it.
	 */
	private PrinterTask printerTask;
	/**
	 * Order id sent with the pay request; empty until onCreateView reads it from OrderInfo.
	 */
	private String orderId;
	
	/**
	 * Builds the view, fills in the product and barcode and wires the buttons. It must run before
	 * any listener calls showProgress, because that method looks up the progress bar and buttons
	 * through fragmentRoot.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		orderId = "";
		fragmentRoot = inflater.inflate(R.layout.bottomsheet_l2c_barcode, container, false);
		// The root is made focusable and given focus so it receives key events, letting onKey
		// catch the back key.
		fragmentRoot.setFocusableInTouchMode(true);
        fragmentRoot.requestFocus();
        fragmentRoot.setOnKeyListener(this);

		//Set brightness to maximum
		WindowManager.LayoutParams layoutParams = requireActivity().getWindow().getAttributes();
		// The current value is saved before it is overridden, so onPause can restore it.
		brightness = layoutParams.screenBrightness;
		layoutParams.screenBrightness = 1f;
		
		// region Fill in product details
		Product product = WarehouseService.sharedInstance.getSelectedProduct();
		
		View productView = fragmentRoot.findViewById(R.id.fragment_l2c_product);

		TextView textView = productView.findViewById(R.id.txtPrintProductName);
		textView.setText(product.getName());
		
		textView = productView.findViewById(R.id.txtPrintProductKind);
		textView.setText(product.getCommoditygroup());
		
		textView = productView.findViewById(R.id.txtPrintProductCode);
		textView.setText(product.getCode());
		
		View viewColor = fragmentRoot.findViewById(R.id.viewColor);
		GradientDrawable colorElement = (GradientDrawable) viewColor.getBackground();
		// Any '#' is stripped and a single one is prefixed, so both "ff0000" and "#ff0000" become
		// "#ff0000" for Color.parseColor.
		String colorHex = "#" + WarehouseService.sharedInstance.getSelectedColor().getHex().replace("#", "");
		colorElement.setColor(Color.parseColor(colorHex));
		viewColor.invalidate();

		textView = productView.findViewById(R.id.textViewProductColor);
		String colorNumber = OrderInfo.getInstance().getColorCode();
		// The color code is prefixed only when present: code "12" and name "Red" give "12 Red",
		// and without a code the text is just "Red".
		String colorText = (colorNumber != null ? colorNumber + " " : "") + WarehouseService.sharedInstance.getSelectedColor().getName();
		textView.setText(colorText);

		textView = fragmentRoot.findViewById(R.id.textViewProductSize);
		String productSize = WarehouseService.sharedInstance.getSelectedSize().getName();
		// An empty size stays empty so no lone label appears; otherwise the size label resource, a
		// space and the size are shown.
		textView.setText("".equals(productSize) ? productSize : getString(R.string.size_label) + " " + productSize);
		
		textView = fragmentRoot.findViewById(R.id.textViewPrice);
		String productPrice = WarehouseService.retrieveCurrencyFormatPrice(product.getCurrency(), product.getRetailPrice());
		// Same rule as for the size: an empty price shows nothing, otherwise it is prefixed with
		// the retail price label.
		textView.setText("".equals(productPrice) ? productPrice : getString(R.string.label_retailPrice) + " " + productPrice);
		
		// Failures while building the image URL or starting the load are recorded in Crashlytics
		// and do not stop the rest of the view from being built.
		try {
			ImageView imageView = fragmentRoot.findViewById(R.id.imageViewProductImage);
			String imageURL = OrderInfo.getInstance().getDefaultImageURL();
			// The path placeholder key is replaced with the fixed dimension string, so the
			// full-size image is requested.
			imageURL = imageURL.replace(WarehouseService.imagePathReplacementKeyConstant, "1450x1850");

			GlideApp.with(this.requireContext())
			    .load(imageURL)
			    .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
			    .into(imageView);
		} catch (Exception e) {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.recordException(e);
		}
		//endregion

		//Close Button
		Button closeBtn = fragmentRoot.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing always asks for confirmation first instead of dismissing at once.
				showCancelOrderProcessDialog();
			}
		});
		
		// The order id is read once here; the order button sends this stored value.
		orderId = OrderInfo.getInstance().getLastOrderId();
		
		// Create Barcode
		try {
			String gtin = OrderInfo.getInstance().getGtin();
			// With a null or empty GTIN no barcode is drawn, and the barcode image and text keep
			// their layout defaults. The check also keeps charAt(0) below from failing on an empty
			// string.
			if (gtin != null && !gtin.equals("")) {
				BarcodeEncoder encoder = new BarcodeEncoder();
				Bitmap bitmap;
				// Encodes the GTIN as a 1000x400 pixel EAN-13 bitmap. If the encoder rejects the
				// content it throws, and the catch below records the exception.
				bitmap = encoder.encodeBitmap(gtin, BarcodeFormat.EAN_13, 1000, 400);
				ImageView imageViewBarcode = fragmentRoot.findViewById(R.id.barcode);
				imageViewBarcode.setImageBitmap(bitmap);
				
				// The digits are spaced for reading, so "1234" becomes "1 2 3 4".
				StringBuilder b = new StringBuilder(String.valueOf(gtin.charAt(0)));
				for (int i = 1; i < gtin.length(); i++) {
					b.append(" ").append(gtin.charAt(i));
				}
				
				TextView textViewBarcode = fragmentRoot.findViewById(R.id.textViewBarcode);
				textViewBarcode.setText(b.toString());
			}
		} catch (Exception e) {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.recordException(e);
		}
		
		linearLayout = fragmentRoot.findViewById(R.id.screenshotView);
		
		buttonPrint = fragmentRoot.findViewById(R.id.currentPrinter);
		
		buttonPrint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides both buttons during the search. They come back through hidePrintProgress
				// or, if no printer is found, through PrinterTask.
				showProgress(true);
				printerTask = new PrinterTask(L2CBarcodeBottomSheet.this);
				printerTask.execute();
			}
		});
		
		buttonOrder = fragmentRoot.findViewById(R.id.buttonOrder);
		buttonOrder.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				OrderInfo orderInfo = OrderInfo.getInstance();
				// Model, color and size are read from OrderInfo at click time, while the order id
				// comes from the field set in onCreateView.
				sendL2CPay(orderInfo.getModelCode(), orderInfo.getColorCode(), orderInfo.getSizeId(), orderId);
			}
		});
		
		return fragmentRoot;
	}

	/**
	 * Draws the layout at its current size into an ARGB_8888 bitmap. The layout must already be
	 * measured, because a zero width or height makes Bitmap.createBitmap throw.
	 */
	public Bitmap getScreenshot(LinearLayout linearLayout) {
		Bitmap b = Bitmap.createBitmap(linearLayout.getWidth(), linearLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		linearLayout.draw(c);
		return b;
	}

	private void sendL2CPay(String modelCode, String colorCode, String sizeId, String orderId) {
		// Taps during a running request are ignored, so only one pay request is in flight at a
		// time.
		if (sendL2CPayTask != null) {
			return;
		}

		showProgress(true);
		sendL2CPayTask = new SendL2CPayTask(modelCode, colorCode, sizeId, orderId);
		sendL2CPayTask.execute();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acting only on key down means one back press opens a single dialog; returning true marks
		// the event as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showCancelOrderProcessDialog();
			return true;
		}
		
		return false;
	}

	@Override
	public void onStart() {
		// Both listeners use getDialog(), so they are set once the dialog exists and again each
		// time the sheet starts.
		super.onStart();
		setOutsideClickListener();
		setDismissListener();
	}

	private void setDismissListener() {
		//Destroy fragment properly if dismissed
		getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				// cancel(true) makes each AsyncTask call onCancelled instead of onPostExecute, so
				// no result reaches the dismissed sheet.
				if(printerTask != null){
					printerTask.cancel(true);
				}
				if(sendL2CPayTask != null){
					sendL2CPayTask.cancel(true);
				}

				L2CBarcodeBottomSheet.this.dismiss();
			}
		});
	}

	private void setOutsideClickListener() {
		View decorView = getDialog().getWindow().getDecorView();
		// A tap outside the sheet on the touch_outside view asks for confirmation instead of
		// closing the sheet.
		View touchOutside = decorView.findViewById(R.id.touch_outside);
		touchOutside.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showCancelOrderProcessDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//hide soft keyboard
		Activity activity = requireActivity();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// pan the window instead of resizing it when the keyboard appears, keeping it hidden
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// the barcode is shown at full brightness again, as onPause restored the previous one
		WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
		layoutParams.screenBrightness = 1f;
		activity.getWindow().setAttributes(layoutParams);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The keyboard is hidden only when a view has focus, since the window token comes from
		// that view.
		View focus = requireActivity().getCurrentFocus();
		if(focus != null){
			InputMethodManager manager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
		}

		//restore brightness by setting it to the value saved before
		Window win = requireActivity().getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Puts back the brightness saved in onCreateView; onResume raises it to full again.
		lp.screenBrightness = brightness;
		win.setAttributes(lp);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		Window win = requireActivity().getWindow();
		
		//restore system UI and leave fullscreen mode
		win.getDecorView().setOnSystemUiVisibilityChangeListener(null);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Switches between two states: both action buttons visible, or only the progress bar visible.
	 */
	private void showProgress(boolean show) {
		DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);
		if(show){
			buttonPrint.setVisibility(View.GONE);
			buttonOrder.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			buttonPrint.setVisibility(View.VISIBLE);
			buttonOrder.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A white background is set first so the capture prints on white. PrintHandler gets this
	 * fragment and later calls onPrintingFinished on it.
	 */
	public void print(L2CBarcodeBottomSheet fragment) {
		
		linearLayout.setBackgroundColor(Color.WHITE);
		PrintHandler.getInstance().print(getActivity(), fragment, getScreenshot(linearLayout));
	}
	
	/* 
	 * Callback from PrintHandler after printing.
	 * Gives feedback on whether the print was successful or how it failed
	 */
	public void onPrintingFinished(final int errorCode, final Context context) {
		// The result is handled on the UI thread because it touches views and opens dialogs. A
		// positive code is shown as the name of the PrinterInfo.ErrorCode constant at that
		// ordinal; for example, 3 names the fourth constant. A negative code shows a generic
		// exception message, and zero counts as success.
		getActivity().runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				hidePrintProgress();
				if (errorCode > 0) {
					// Clearing the selected printer makes the next PrinterTask look up the saved
					// printer again, or ask for one.
					PrintHandler.getInstance().setSelectedPrinter(null);
					openPrintErrorDialog(PrinterInfo.ErrorCode.values()[errorCode].name(), context);
				} else if (errorCode < 0) {
					PrintHandler.getInstance().setSelectedPrinter(null);
					openPrintErrorDialog(getString(R.string.print_error_message_exception), context);
				} else {
					int paperSizeId = PrintHandler.getInstance().getSelectedPaperSize().ordinal();
					String macAddress = PrintHandler.getInstance().getSelectedPrinter().macAddress;
					SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					// For example, MAC "AA:BB" with paper ordinal 2 is stored as "AA:BB&&2", which
					// PrinterTask splits back apart. commit() writes the value synchronously.
					edit.putString(PREF_KEY_PRINTER, macAddress + "&&" + paperSizeId);
					edit.commit();
				}
			}
		});
	}
	
	public void hidePrintProgress() {
		// Restores the background that print() replaced with white, and shows the buttons again.
		linearLayout.setBackground(getResources().getDrawable(R.drawable.scan_hint_background));
		showProgress(false);
	}

	private void showCancelOrderProcessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setMessage(R.string.dialogCancelOrderProcessMessage)
		       .setTitle(R.string.dialogCancelOrderProcessTitle);
		builder.setNegativeButton(R.string.dialogNo, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   //do nothing
		           }
		       });
		// Yes resets the order state and dismisses the dialog, which triggers the dismiss listener
		// that cancels any running tasks.
		builder.setPositiveButton(R.string.dialogYes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   //reset order state and close fragment
					OrderInfo.getInstance().resetOrderInfo();
	        	   getDialog().dismiss();
	           }
	       });
		
		builder.create().show();
	}

	/**
	 * Posts the order as a form body. statusCode holds the HTTP code, or 10 for connection
	 * failures, and onPostExecute uses it to choose a dialog.
	 */
	private class SendL2CPayTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Zero means no response code has been read yet; the catch block relies on this to tell
		 * whether a response arrived.
		 */
		private int statusCode = 0;
		private String modelCode;
		private String colorCode;
		private String sizeId;
		private String orderId;

		public SendL2CPayTask(String modelCode, String colorCode, String sizeId, String orderId) {
			this.modelCode = modelCode;
			this.colorCode = colorCode;
			this.sizeId = sizeId;
			this.orderId = orderId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection urlConnection = null;

			final String apiOrderIdKey = "orderId=";
			final String apiRequestMethod = "POST";

			String statisticData = WarehouseService.sharedInstance.getStatisticData(L2CBarcodeBottomSheet.this.getActivity());
			String productCount = "1";

			String modelCodeKey = "productList[0][model_code]=";
			String colorCodeKey = "productList[0][color_code]=";
			String sizeIdKey = "productList[0][size_id]=";
			String quantityKey = "productList[0][quantity]=";
			String l2cKey = "isL2C=";
			final String apiVersionKey = "version=";

			// The statistics data starts the body, followed by the other fields joined with '&'.
			// With model "M1", color "C2", size "S3" and order "O4", the body continues with
			// "&version=3&productList[0][model_code]=M1&productList[0][color_code]=C2&productList[0][size_id]=S3&productList[0][quantity]=1&isL2C=1&orderId=O4".
			// Values are appended exactly as given.
			String request = statisticData + "&" + apiVersionKey + "3&" + modelCodeKey + modelCode + "&" + colorCodeKey + colorCode + "&" + sizeIdKey +
					sizeId + "&" + quantityKey + productCount + "&" + l2cKey + "1&" + apiOrderIdKey + orderId;

			// Content-Length is taken from the same byte array that is written below, so the
			// header matches the body.
			byte[] requestBytes = request.getBytes();
			String contentLength = String.valueOf(requestBytes.length);

			try {
				URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(L2CBarcodeBottomSheet.this.getContext()) + WarehouseService.urlProductL2CPayServiceConstant);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod(apiRequestMethod);
				urlConnection.setRequestProperty("Content-Length", contentLength);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
				urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
				urlConnection.setDoOutput(true);

				// Write data
				OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
				outputStream.write(requestBytes);
				outputStream.flush();
				outputStream.close();

				// read the status code
				statusCode = urlConnection.getResponseCode();

				// Only 200 counts as success; any other code falls through to return false, with
				// statusCode kept for onPostExecute.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (UnknownHostException e) {
				// A host that cannot be resolved is mapped to 10, which onPostExecute shows as an
				// internet error.
				statusCode = 10;
			} catch(Exception e) {
				// An IOException with this exact message is treated as 401 so the user is asked to
				// log in again. Otherwise the code becomes 10 only when no response code was read,
				// so a failure after a code arrived keeps that code.
				if(e instanceof IOException && "No authentication challenges found".equals(e.getMessage())){
					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				} else if(statusCode == 0) {
					statusCode = 10;
				}

				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log("E/" + TAG + "Order request failed.");
				crashlytics.recordException(e);
			} finally {
				// Runs on every path, including success and both catch branches.
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so a new request can start even when the UI steps below are skipped.
			sendL2CPayTask = null;

			// When the fragment is detached or not visible, the UI is left alone.
			if(getActivity() == null || !isVisible())
				return;

			showProgress(false);

			if (success) {
				// Update Order History if payment successful
				WarehouseService.updateOrderHistory(getActivity());
				StatisticTask.Companion.sendStatisticInfo(StatisticType.ORDER, requireActivity());

				// Dismiss any running dialogs as the Order redirects to next screen
				UIUtil.dismissAllDialogs(getActivity().getSupportFragmentManager());

				ConfirmOrderFragment confirmOrderFragment = new ConfirmOrderFragment();
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragmentContainer, confirmOrderFragment, ConfirmOrderFragment.class.getName())
						.addToBackStack(ConfirmOrderFragment.class.getName())
						.commit();
			} else {
				// Maps the outcome to a dialog: 10 is an internet error, 401 asks to log in again,
				// 403 is a forbidden request, 405 and 500 are server errors, and 400 is wrong
				// data. Any other code, such as 404, is shown as a reservation error.
				switch (statusCode) {
					case 10:
						// Show Internet Error
						showMessageInternetError();
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Show login again
						showMessageLoginError();
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						showMessageForbiddenError();
						break;
					case HttpURLConnection.HTTP_BAD_METHOD:
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// Show server error
						showMessageServerError();
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						Log.w(TAG, "Failed to send Request because of BAD_REQUEST");
						showMessageWrongDataError();
						break;

					default:
						showMessageReservationError();
						break;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Reached when the dismiss listener cancels the task; it frees the field and shows the
			// buttons again.
			sendL2CPayTask = null;
			showProgress(false);
		}
	}

	//#region analyse errorCodes from server
	private void showMessageInternetError() {
		openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
	}

	private void showMessageLoginError() {
		// Login again required
		openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WarehouseService.sharedInstance.deleteLoginData(getActivity());
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});

	}

	private void showMessageServerError() {
		openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
	}

	private void showMessageWrongDataError() {
		openDialog(R.string.errorWrongDataTitle, R.string.errorWrongDataMessage, null);
	}

	private void showMessageForbiddenError(){
		// Same OK action as the login error, with the unauthorized request texts.
		openDialog(R.string.errorUnauthorizedRequestTitle, R.string.errorUnauthorizedRequestMessage, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				WarehouseService.sharedInstance.deleteLoginData(getActivity());
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void showMessageReservationError() {
		openDialog(R.string.errorReservationTitle, R.string.errorReservationMessage, null);
	}

	private void showMessageNoPrinterFound() {
		openDialog(R.string.titel_printersettings, R.string.no_printer, null);
	}
	
	/**
	 * Searches for Wi-Fi printers off the main thread, then prints with the selected or saved
	 * printer. If neither is usable, it opens PrinterSettingsBottomSheet with the printers found.
	 */
	private class PrinterTask extends AsyncTask<Void, Void, NetPrinter[]> {

		private L2CBarcodeBottomSheet fragment;
		
		PrinterTask(L2CBarcodeBottomSheet fragment) {
			this.fragment = fragment;
		}

		@Override
		protected NetPrinter[] doInBackground(Void... params) {
			// Blocking search, run in the background so the UI stays responsive.
			return PrintHandler.getInstance().searchForWiFiPrinter();
		}
		
		@Override
		protected void onPostExecute(NetPrinter[] netPrinters) {
			
			// Skipped when the task was cancelled. The fragment reference is dropped at the end,
			// so the result is handled only once.
			if(fragment != null && !isCancelled()) {
				// With a null or empty result, the buttons come back and a no-printer dialog is
				// shown.
				if (netPrinters == null || netPrinters.length == 0) {
					//Printer not found, handle it
					L2CBarcodeBottomSheet.this.showProgress(false);
					showMessageNoPrinterFound();
					fragment = null;
					return;
				}
				
				if (PrintHandler.getInstance().getSelectedPrinter() == null) {
					
					// look up the previously used printer
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
					String savedPrinter = sharedPreferences.getString(PREF_KEY_PRINTER, null);
					
					if (savedPrinter != null) {
						// For example, "AA:BB&&2" gives MAC "AA:BB" and index 2 into the QL700
						// label values.
						String[] splits = savedPrinter.split("&&");
						String macAddress = splits[0];
						int paperSizeId = Integer.parseInt(splits[1]);
						
						NetPrinter availablePrinter = PrintHandler.getInstance().getAvailablePrinter(macAddress, netPrinters);
						// The saved paper size is applied before it is known whether the saved
						// printer is among those found.
						PrintHandler.getInstance().setSelectedPaperSize(LabelInfo.QL700.values()[paperSizeId]);
						// When the saved printer is not among the search results, the user picks
						// from the found printers in the settings sheet, which receives this
						// fragment.
						if (availablePrinter == null) {
							//Printer not found, handle it
							new PrinterSettingsBottomSheet(netPrinters, fragment).show(getActivity().getSupportFragmentManager(), PrinterSettingsBottomSheet.TAG);
						
						} else {
							PrintHandler.getInstance().setSelectedPrinter(availablePrinter);
							
							//print
							print(fragment);
						}
					
					} else {
						//Printer not found, handle it
						new PrinterSettingsBottomSheet(netPrinters, fragment).show(getActivity().getSupportFragmentManager(), PrinterSettingsBottomSheet.TAG);
					}
					
					
				} else {
					//print
					print(fragment);
				}
			}
			
			fragment = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears both references so the sheet no longer refers to this search.
			fragment = null;
			printerTask = null;
		}
	}
	
	/**
	 * Uses the context passed from the print callback rather than getActivity().
	 */
	private void openPrintErrorDialog(String message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setTitle(R.string.print_error_message);

		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) { }
		});

		builder.create().show();
	}
	
	/**
	 * A null listener gets an OK button that only closes the dialog; otherwise the given listener
	 * runs on OK.
	 */
	private void openDialog(int title, int msg, DialogInterface.OnClickListener positiveButtonOnClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg).setTitle(title);

		if(positiveButtonOnClick == null) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { }
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, positiveButtonOnClick);
		}

		builder.create().show();
	}
}
