/*
 * Shows one product in a full-screen sheet and lets the user pick a colour and size before
 * ordering. The product code comes from the arguments: a matching product already held as selected
 * in WarehouseService.sharedInstance is drawn at once, otherwise RequestDetailsTask posts to the
 * detail service and draws the decoded product. Colour and size choices are stored in that shared
 * service, so the picker sheets, the order flow and this sheet all read the same selection. When
 * outfits are authorized and the product references any, RequestOutfitsTask, then
 * RequestProductsTask with one ProductRunnable per outfit product, fill an outfit card. Views are
 * found through fragmentRoot, so every helper needs onCreateView to have run, and initDetailViews
 * must run before any colour or size selection.
 */
package ag.simplicity.lisa.bottomsheets;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.OrderInfo;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.PhotosAdapter;
import ag.simplicity.lisa.fragments.OutfitFragment;
import ag.simplicity.lisa.fragments.SearchFragment;
import ag.simplicity.lisa.fragments.SoldOutDetailFragment;
import ag.simplicity.lisa.model.Outfit;
import ag.simplicity.lisa.model.OutfitProduct;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.model.ProductColor;
import ag.simplicity.lisa.model.ProductSize;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;
import ag.simplicity.lisa.util.UIUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * It is passed as the callback to ColorChoiceBottomSheet and SizeChoiceBottomSheet;
 * initColorChoice is the IColorChoice override and selectSize is public.
 */
public class DetailBottomSheet extends FullScreenBottomSheet implements IColorChoice {

    public static final String TAG = DetailBottomSheet.class.getName();

    /**
     * Shown as the currency until a product is loaded; both load paths set it from the product
     * before initDetailViews formats the price with it.
     */
    private String productCurrency = "--";

    /**
     * Assigned in initDetailViews; selectSize enables it only when a size is set, so it stays
     * disabled after every colour change.
     */
    private Button btnOrder;
    /**
     * Assigned in initDetailViews just before initColorChoice, whose selectColor and selectSize
     * calls set its listener and text.
     */
    private TextInputEditText edtSizeSelection;
    /**
     * Replaced by a new adapter on each initImageView call; onOrderBtnClicked reads its default
     * image URL for the order.
     */
    private PhotosAdapter imageAdapter;

    /**
     * Listens on imageAdapter so the dots and page follow the photos of the selected colour.
     */
    private DataSetObserver pagerDataObserver;

    /**
     * Each task field is non-null only while its request runs (the details task also after onStop
     * cancelled it, until onStart sends it again), and serves as the guard against starting it
     * twice.
     */
    private RequestDetailsTask requestDetailsTask;
    private RequestOutfitsTask requestOutfitsTask;
    private RequestProductsTask requestProductsTask;

    /**
     * The inflated layout; every view lookup goes through it.
     */
    private View fragmentRoot;

    /**
     * Without arguments nothing is loaded and only the close button is wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        fragmentRoot = inflater.inflate(R.layout.bottomsheet_detail, container, false);

        Bundle bundle = this.getArguments();

        // Reset before retrieveProductDetails, which registers a new observer at once for a product
        // already held; onDestroyView unregisters from imageAdapter only while this field is non-null.
        pagerDataObserver = null;

        if (bundle != null) {
            // The code is read under SearchFragment.PRODUCT_INFO_KEY with a null default.
            String productCode = bundle.getString(SearchFragment.PRODUCT_INFO_KEY, null);

            retrieveProductDetails(productCode);
        }

        initCloseBtn();
        initInfoBtn();

        return fragmentRoot;
    }

    /**
     * Either draws the held product at once or starts one details request; a call while a request
     * is pending does nothing.
     */
    private void retrieveProductDetails(String productCode) {
        Product storedModel = WarehouseService.sharedInstance.getSelectedProduct();

        // Only a held product with the same code skips the network, e.g. a held "A1" and a
        // requested "A1" draw at once, while "B2" fetches.
        if (storedModel != null && productCode.equals(storedModel.getCode())) {
            productCurrency = storedModel.getCurrency();

            initDetailViews(storedModel);
        } else if (requestDetailsTask == null) {
            // The progress stays until onPostExecute or onCancelled of the details task hides it.
            showProgress(true);

            requestDetailsTask = new RequestDetailsTask(productCode);
            // execute uses AsyncTask's default serial executor, so this request queues behind
            // other AsyncTasks of the process.
            requestDetailsTask.execute((Void) null);
        }
    }

    /**
     * Public, and guarded like the other starters so a second call while the outfit request runs
     * does nothing.
     */
    public void retrieveOutfits() {
        if (requestOutfitsTask == null) {
            requestOutfitsTask = new RequestOutfitsTask();
            requestOutfitsTask.execute((Void) null);
        }
    }

    /**
     * The outfit is kept on the task so onPostExecute can draw the card from the same object the
     * runnables fill.
     */
    private void retrieveOutfitProducts(Outfit outfit) {
        if (requestProductsTask == null) {
            requestProductsTask = new RequestProductsTask(outfit);
            requestProductsTask.execute((Void) null);
        }
    }

    /**
     * The progress bar id comes from the ag.simplicity.lisa.opus R class, the background id from
     * this package's R.
     */
    private void showProgress(boolean show) {
        DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);
        View progressBackground = fragmentRoot.findViewById(R.id.progressBarBackground);

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBackground.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBackground.setVisibility(View.GONE);
        }
    }

    private void initCloseBtn() {
        Button btnClose = fragmentRoot.findViewById(R.id.closeBtn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void initInfoBtn() {
        ImageButton btnInfo = fragmentRoot.findViewById(R.id.btnProductInfo);
    }

    /**
     * Called only from RequestProductsTask.onPostExecute, after the products of the outfit have
     * been requested; the card becomes visible and clickable only here.
     */
    private void initOutfitView(final Outfit outfit) {
        initOutfitImageView(outfit);
        initOutfitName(outfit);
        initOutfitAvailabilityView(outfit);

        CardView cardViewOutfit = fragmentRoot.findViewById(R.id.cardViewOutfit);
        cardViewOutfit.setVisibility(View.VISIBLE);
        cardViewOutfit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOutfitDetail(outfit);
            }
        });
    }

    /**
     * Only the outfit id travels in the bundle, under OutfitFragment.OUTFIT_INFO_KEY.
     */
    private void openOutfitDetail(Outfit outfit) {
        OutfitDetailBottomSheet bottomSheet = new OutfitDetailBottomSheet();

        Bundle bundle = new Bundle();
        bundle.putString(OutfitFragment.OUTFIT_INFO_KEY, outfit.getId());
        bottomSheet.setArguments(bundle);

        // This sheet is dismissed first and the outfit sheet is shown through the activity's
        // fragment manager rather than through this sheet.
        dismiss();

        bottomSheet.show(requireActivity().getSupportFragmentManager(), OutfitDetailBottomSheet.TAG);
    }

    private void initOutfitName(Outfit outfit) {
        TextView textViewOutfitName = fragmentRoot.findViewById(R.id.textViewOutfitName);

        // An empty outfit name shows the placeholder string instead.
        if (!outfit.getName().equals("")) {
            textViewOutfitName.setText(outfit.getName());
        } else {
            textViewOutfitName.setText(getResources().getString(R.string.outfit_not_available_placeholder));
        }
    }

    /**
     * A bitmap already on the outfit is used as is; only otherwise is the image loaded from its
     * path.
     */
    private void initOutfitImageView(Outfit outfit) {
        final ImageView imageViewOutfit = fragmentRoot.findViewById(R.id.imageViewOutfit);

        try {
            if (outfit.getImageBitmap() == null) {
                // The replacement key inside the image path is swapped for the fixed string
                // "1450x1850" before loading.
                String outfitImageURL = outfit.getImagePath().replace(WarehouseService.imagePathReplacementKeyConstant, "1450x1850");
                // The target sets the loaded drawable directly on the view once Glide delivers it.
                ImageViewTarget<Drawable> target = new ImageViewTarget<Drawable>(imageViewOutfit) {
                    @Override
                    protected void setResource(Drawable resource) {
                        imageViewOutfit.setImageDrawable(resource);
                    }
                };

                // The default detail image is shown until the load ends.
                Glide.with(getContext()).load(outfitImageURL)
                        .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
                        .into(target);
            } else {
                imageViewOutfit.setImageBitmap(outfit.getImageBitmap());
            }
        } catch (Exception e) {
            Log.d(TAG, "Image of outfit could not be loaded.", e);
        }
    }

    /**
     * Sums the availability of each product's chosen colour and shows the outfit as not available
     * only when that sum equals AVAILABILITY_NULL times the product count, e.g. with two products
     * it must equal twice AVAILABILITY_NULL; any other sum shows it as available.
     */
    private void initOutfitAvailabilityView(Outfit outfit) {
        int availability = 0;

        for (OutfitProduct outfitProduct : outfit.getProducts()) {
            ProductColor color = outfitProduct.getProduct().getColorByCode(outfitProduct.getColorCode());

            // A colour the product no longer has counts as not available.
            availability += color != null ? color.calculateAvailability() : Product.AVAILABILITY_NULL;
        }

        TextView textAvailability = fragmentRoot.findViewById(R.id.textViewOutfitAvailability);

        if (availability == Product.AVAILABILITY_NULL * outfit.getProducts().size()) {
            textAvailability.setText(getString(R.string.label_productNotAvailable));
            textAvailability.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNotAvailable));
        } else {
            textAvailability.setText(getString(R.string.label_productAvailable));
            textAvailability.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAvailable));
        }
    }

    /**
     * cancel(false) does not interrupt the request thread; doInBackground checks isCancelled
     * between its steps, and then onCancelled runs instead of onPostExecute. The outfit and
     * product tasks are not cancelled here.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (requestDetailsTask != null) {
            requestDetailsTask.cancel(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request that onStop cancelled is sent again, as nothing else fills the sheet.
        if (requestDetailsTask != null && requestDetailsTask.isCancelled()) {
            // The code is read before the field is cleared, because retrieveProductDetails starts
            // a request only while the field is null.
            String productCode = requestDetailsTask.productCode;
            requestDetailsTask = null;
            retrieveProductDetails(productCode);
        }
    }

    /**
     * The observer is removed from the adapter before the view goes away.
     */
    @Override
    public void onDestroyView() {
        if (pagerDataObserver != null) {
            imageAdapter.unregisterDataSetObserver(pagerDataObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A DETAIL statistic is sent on each attach of the sheet.
        StatisticTask.Companion.sendStatisticInfo(StatisticType.DETAIL, requireActivity());
    }

    /**
     * The availability check reads the selected product from WarehouseService, not the argument;
     * both callers make productModel the selected product first.
     */
    private void initDetailViews(final Product productModel) {
        boolean modelIsAvailable = WarehouseService.sharedInstance.selectedProductIsAvailable();

        if (!modelIsAvailable) {
            // A sold-out product closes this sheet and puts SoldOutDetailFragment into the
            // fragment container, on the back stack, with a fade.
            dismiss();

            Fragment fragment = new SoldOutDetailFragment();
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.replace(R.id.fragmentContainer, fragment, SoldOutDetailFragment.class.getName())
                    .addToBackStack(SoldOutDetailFragment.class.getName())
                    .commit();
        } else {
            // Must come before initColorChoice, whose selectColor hands the colour's images to
            // imageAdapter.
            initImageView();

            TextView txtName = fragmentRoot.findViewById(R.id.textViewProductName);
            txtName.setText(productModel.getName());

            TextView txtProduct = fragmentRoot.findViewById(R.id.textViewProductKind);
            txtProduct.setText(productModel.getCommoditygroup());

            TextView txtCode = fragmentRoot.findViewById(R.id.textViewProductCode);
            txtCode.setText(productModel.getCode());

            TextView txtDeliveryHint = fragmentRoot.findViewById(R.id.textViewAvailability);
            // The delivery hint from WarehouseService is formatted into the deliveryHintForProduct
            // string.
            txtDeliveryHint.setText(getString(R.string.deliveryHintForProduct, WarehouseService.sharedInstance.retrieveDeliveryHint(getActivity(), productModel)));

            TextView txtPrice = fragmentRoot.findViewById(R.id.textViewPrice);
            String priceText = WarehouseService.retrieveCurrencyFormatPrice(productCurrency, productModel.getRetailPrice());
            txtPrice.setText(priceText);

            edtSizeSelection = fragmentRoot.findViewById(R.id.edtSizeSelection);

            // The colour picker opens only with more than one available colour; with one, the
            // field gets the disabled background and no listener.
            if (productModel.getAvailableColorCount() > 1) {
                View edtColorSelection = fragmentRoot.findViewById(R.id.edtColorSelection);
                edtColorSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ColorChoiceBottomSheet colorChoiceSheet = new ColorChoiceBottomSheet(productModel.getColors(), DetailBottomSheet.this);
                        colorChoiceSheet.show(DetailBottomSheet.this.requireActivity().getSupportFragmentManager(), ColorChoiceBottomSheet.TAG);
                    }
                });
            } else {
                View edtColorSelection = fragmentRoot.findViewById(R.id.edtColorSelection);
                edtColorSelection.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorDisabledTextField));
            }

            ProductColor chosenColor = WarehouseService.sharedInstance.getSelectedColor();
            final ProductColor currentColor;

            // A previous colour is kept only if this product's list holds it and it is available;
            // a colour of another product gives -1 from indexOf, so the first available colour is
            // used.
            if (productModel.getColors().indexOf(chosenColor) == -1 || !chosenColor.isAvailable()) {
                currentColor = productModel.getFirstAvailableColor();
            } else {
                currentColor = chosenColor;
            }

            btnOrder = fragmentRoot.findViewById(R.id.buttonOrder);
            btnOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOrderBtnClicked();
                }
            });

            // Draws the colour, stores it, and clears any size, so the order button starts
            // disabled.
            initColorChoice(currentColor);
        }
    }

    /**
     * Builds a fresh adapter, binds the pager and its dots, and registers the observer that reacts
     * to each new image set.
     */
    private void initImageView() {
        final ViewPager pager = fragmentRoot.findViewById(R.id.image_viewpager);
        imageAdapter = new PhotosAdapter();
        pager.setAdapter(imageAdapter);
        final DotsIndicator dotsIndicator = fragmentRoot.findViewById(R.id.pagerDotsIndicator);
        dotsIndicator.setViewPager(pager);

        pagerDataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {

                // One image or none hides the dots, e.g. a colour with one photo shows no dots
                // while three photos show them.
                if (imageAdapter.getCount() < 2) {
                    dotsIndicator.setVisibility(View.GONE);
                } else {
                    dotsIndicator.setVisibility(View.VISIBLE);
                }
                // Jumps back to the first photo so a colour change never starts on a page of the
                // previous set.
                pager.setCurrentItem(0);
            }
        };

        imageAdapter.registerDataSetObserver(pagerDataObserver);
    }

    /**
     * Runs from initDetailViews and, as the IColorChoice callback, for a colour picked elsewhere;
     * it draws the swatch and label, then selects the colour and clears the size.
     */
    @Override
    public void initColorChoice(ProductColor model) {
        TextInputLayout inputLayoutColorSelection = fragmentRoot.findViewById(R.id.inputLayoutColorSelection);

        View viewColorChoice = fragmentRoot.findViewById(R.id.viewColorChoice);
        // The swatch view's background must be a GradientDrawable for this cast and the colour
        // change to work.
        GradientDrawable drawable = (GradientDrawable) viewColorChoice.getBackground();
        // Any '#' is stripped and one is put in front, so "ff0000" and "#ff0000" both become
        // "#ff0000"; Color.parseColor throws IllegalArgumentException for text it cannot read.
        String hexCode = "#" + model.getHex().replace("#", "");
        drawable.setColor(Color.parseColor(hexCode));
        viewColorChoice.invalidate();

        Spannable wordToSpan;

        // A null code or name becomes empty, e.g. code "12" with a null name shows "12 " in bold.
        String code = "", name = "";

        if (model.getCode() != null) {
            code = model.getCode();
        }

        if (model.getName() != null) {
            name = model.getName();
        }

        wordToSpan = new SpannableString(code + " " + name);
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, wordToSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        inputLayoutColorSelection.getEditText().setText(wordToSpan);
        // The size is cleared after the colour, since the sizes offered come from the chosen
        // colour.
        selectColor(model);
        selectSize(null);
    }

    /**
     * Orders only with a selected, available size; otherwise the no-size dialog appears.
     */
    private void onOrderBtnClicked() {
        ProductSize actSize = WarehouseService.sharedInstance.getSelectedSize();
        if (actSize != null && actSize.isAvailable()) {
            // The default image and product-order flag go to the OrderInfo singleton before the
            // delivery sheet opens.
            OrderInfo.getInstance().setDefaultImageURL(imageAdapter.getDefaultImageUrl());
            OrderInfo.getInstance().setProductOrder(true);
            DeliveryChoiceBottomSheet deliveryChoiceSheet = new DeliveryChoiceBottomSheet();
            deliveryChoiceSheet.show(requireActivity().getSupportFragmentManager(), DeliveryChoiceBottomSheet.TAG);
        } else {
            showMessageNoSizeError();
        }
    }

    /**
     * Stores the colour, shows its photos and availability, and points the size picker at this
     * colour's sizes.
     */
    private void selectColor(final ProductColor item) {
        WarehouseService.sharedInstance.selectColor(item);

        setupSelectedColorImage();

        View availabilityView = fragmentRoot.findViewById(R.id.availableView);
        // The availability is read back from the stored selection after selectColor has set it.
        int availability = WarehouseService.sharedInstance.getSelectedColor().calculateAvailability();
        UIUtil.initAvailabilityView(getContext(), availabilityView, availability);

        // Each colour change replaces the listener, so the picker always lists the current
        // colour's sizes.
        edtSizeSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SizeChoiceBottomSheet sizeChoiceSheet = new SizeChoiceBottomSheet(item.getSizes(), DetailBottomSheet.this);
                sizeChoiceSheet.show(DetailBottomSheet.this.requireActivity().getSupportFragmentManager(), SizeChoiceBottomSheet.TAG);
            }
        });
    }

    /**
     * A null size clears the field and disables ordering; a size shows its name in bold and
     * enables ordering.
     */
    public void selectSize(ProductSize size) {
        WarehouseService.sharedInstance.selectSize(size);

        if (size != null) {
            Spannable wordToSpan = new SpannableString(size.getName());
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, wordToSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            edtSizeSelection.setText(wordToSpan);
            btnOrder.setEnabled(true);
        } else {
            edtSizeSelection.setText("");
            btnOrder.setEnabled(false);
        }
    }

    /**
     * With no colour selected the adapter keeps its images.
     */
    private void setupSelectedColorImage() {
        ProductColor actColor = WarehouseService.sharedInstance.getSelectedColor();

        if (actColor != null) {
            imageAdapter.setProductColorImages(actColor.getImages());
        }
    }

    private void showMessageInternetError() {
        // The background is shown behind the dialog; its OK button closes the whole sheet.
        fragmentRoot.findViewById(R.id.progressBarBackground).setVisibility(View.VISIBLE);

        openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DetailBottomSheet.this.dismiss();
            }
        });
    }

    private void showMessageServerError() {
        // As for the internet error, OK closes the whole sheet.
        fragmentRoot.findViewById(R.id.progressBarBackground).setVisibility(View.VISIBLE);

        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DetailBottomSheet.this.dismiss();
            }
        });
    }

    /**
     * With no listener the OK button only closes the dialog and the sheet stays open.
     */
    private void showMessageNoSizeError() {
        openDialog(R.string.infoNoSizeTitle, R.string.infoNoSizeMessage, null);
    }

    /**
     * The dialog cannot be cancelled, so the OK button is its only way out; a null listener gets a
     * no-op one.
     */
    private void openDialog(int title, int message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(message).setTitle(title);
        builder.setCancelable(false);

        if (listener == null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, listener);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Posts a form to the detail service with the auth key and, on HTTP 200, decodes one product
     * for onPostExecute to draw.
     */
    private class RequestDetailsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept so onStart can send the same request again after a cancellation.
         */
        private String productCode;

        private Product product;

        /**
         * Stays 0 unless a response or a failure sets it; 10 is what onPostExecute maps to the
         * internet dialog, any other failed value to the server dialog.
         */
        private int statusCode = 0;

        public RequestDetailsTask(String code) {
            productCode = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                String statisticData = WarehouseService.sharedInstance.getStatisticData(DetailBottomSheet.this.getActivity());
                String modelCode = "model_code=" + productCode;
                String tradeId = "trade_id=" + WarehouseService.tradeIdConstant;
                String currency = "currency=" + WarehouseService.currencyConstant;
                // For code "A1" the body ends in "&model_code=A1&trade_id=" plus tradeIdConstant
                // and "&currency=" plus currencyConstant; the values are joined without URL
                // encoding.
                String parameters = statisticData + "&" + modelCode + "&" + tradeId + "&" + currency;

                // getBytes uses the platform charset, which is UTF-8 on Android, and
                // Content-Length counts bytes, so "ä" counts as two.
                byte[] postData = parameters.getBytes();
                String postDataLength = String.valueOf(postData.length);

                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlProductDetailServiceConstant);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");

                    // Set request header parameters
                    urlConnection.setRequestProperty("Content-Length", postDataLength);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // Set authentication parameters
                    urlConnection.setRequestProperty("X-Auth-Key", WarehouseService.sharedInstance.retrieveAuthValue());

                    // Request has a body
                    urlConnection.setDoOutput(true);

                    // Cancellation is checked before writing, before reading the status and before
                    // decoding, so a cancelled task stops at the next step.
                    if (!this.isCancelled()) {
                        OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
                        stream.write(postData);
                        stream.flush();
                        stream.close();

                        if (!this.isCancelled()) {
                            statusCode = urlConnection.getResponseCode();

                            if (statusCode == HttpURLConnection.HTTP_OK && !this.isCancelled()) {
                                product = WarehouseService.sharedInstance.decodeDetailResponse(urlConnection.getInputStream());

                                return true;
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    // An unknown host is set to 10 without a Crashlytics report; other exceptions
                    // are also set to 10 but recorded.
                    statusCode = 10;
                } catch (Exception e) {
                    statusCode = 10;
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.log("E/" + TAG + "Detail request failed.");
                    firebaseCrashlytics.recordException(e);
                } finally {
                    // The connection is released on every path, including returns and exceptions.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            // Reached for a cancelled task, a non-200 status or an exception.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so a new request can start even if the sheet is no longer attached.
            requestDetailsTask = null;

            // The sheet may have been removed during the request, so the UI is touched only while
            // it is attached to an activity.
            if (getActivity() != null && DetailBottomSheet.this.isAdded()) {
                showProgress(false);

                if (success) {
                    // A product without a code draws nothing; only the progress is hidden.
                    if (product.getCode() != null && !product.getCode().isEmpty()) {
                        // Selected before initDetailViews, whose availability check reads the
                        // selected product.
                        WarehouseService.sharedInstance.selectProduct(product);

                        // Outfits load only when the outfit authorization holds and the product
                        // has outfit references.
                        if (WarehouseService.sharedInstance.loadOutfitAuthorization(getContext())
                                && product.getOutfitReferences() != null && !product.getOutfitReferences().isEmpty()) {
                            retrieveOutfits();
                        }

                        productCurrency = product.getCurrency();

                        initDetailViews(product);
                    }
                } else if (statusCode == 10) {
                    showMessageInternetError();
                } else {
                    showMessageServerError();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called for a cancelled task, so the progress is reset here
            // instead. The field keeps the task until onStart sends the request again; a newer
            // request keeps its progress.
            if (requestDetailsTask == this) {
                showProgress(false);
            }
        }
    }

    /**
     * Posts the statistic data with the API key to the outfit service and hands the response to
     * decodeOutfitResponse; its result is not used, and onPostExecute then looks outfits up by id.
     */
    private class RequestOutfitsTask extends AsyncTask<Void, Void, Boolean> {

        private int statusCode = 0;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Skipped when the activity is gone or finishing.
            if (!isCancelled() && getActivity() != null && !getActivity().isFinishing()) {
                String parameters = WarehouseService.sharedInstance.getStatisticData(DetailBottomSheet.this.getActivity());

                byte[] postData = parameters.getBytes();
                String postDataLength = String.valueOf(postData.length);

                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlOutfitServiceConstant);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");

                    // Set request header parameters
                    urlConnection.setRequestProperty("Content-Length", postDataLength);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // Set authentication parameters
                    urlConnection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);

                    // Request has a body
                    urlConnection.setDoOutput(true);

                    if (!isCancelled()) {
                        OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
                        stream.write(postData);
                        stream.flush();
                        stream.close();

                        if (!this.isCancelled()) {
                            statusCode = urlConnection.getResponseCode();

                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                if (!this.isCancelled()) {
                                    WarehouseService.sharedInstance.decodeOutfitResponse(urlConnection.getInputStream());

                                    return true;
                                }
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    statusCode = 10;
                } catch (Exception e) {
                    if (e instanceof IOException && "No authentication challenges found".equals(e.getMessage())) {
                        statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else {
                        statusCode = 10;
                    }

                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.log("E/" + TAG + "Search request failed");
                    firebaseCrashlytics.recordException(e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            requestOutfitsTask = null;

            if (getActivity() != null && DetailBottomSheet.this.isAdded()) {
                showProgress(false);

                if (success) {
                    Outfit extractedOutfit = null;

                    // The first reference that resolves to a known outfit wins, e.g. references
                    // [A, B] with only B known give B; later ones are ignored.
                    for (String outfitId : WarehouseService.sharedInstance.getSelectedProduct().getOutfitReferences()) {
                        extractedOutfit = WarehouseService.sharedInstance.retrieveOutfitById(outfitId);

                        if (extractedOutfit != null) {
                            break;
                        }
                    }

                    if (extractedOutfit != null) {
                        retrieveOutfitProducts(extractedOutfit);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so retrieveOutfits can start again.
            requestOutfitsTask = null;
        }
    }

    /**
     * Fetches every product of the outfit at once and reports success once the workers end or the
     * wait runs out.
     */
    private class RequestProductsTask extends AsyncTask<Void, Void, Boolean> {

        private Outfit outfit;

        private int statusCode = 0;

        public RequestProductsTask(Outfit outfit) {
            this.outfit = outfit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    // A new cached pool per task, which starts a thread per product when none is
                    // idle.
                    ExecutorService executor = Executors.newCachedThreadPool();

                    for (OutfitProduct outfitProduct : outfit.getProducts()) {
                        executor.execute(new ProductRunnable(outfitProduct));
                    }

                    // shutdown accepts no more work but lets the queued requests finish, and
                    // awaitTermination blocks this task's thread for at most six minutes.
                    executor.shutdown();
                    executor.awaitTermination(6, TimeUnit.MINUTES);

                    return true;
                } catch (Exception e) {
                    // An interrupted wait lands here, returns false and leaves the outfit card
                    // hidden.
                    Log.i(TAG, "=======================|| EXCEPTION");
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            requestProductsTask = null;

            // The card is drawn only on success and while the sheet is attached.
            if (getActivity() != null && DetailBottomSheet.this.isAdded() && success) {
                initOutfitView(outfit);
            }
        }

        @Override
        protected void onCancelled() {
            requestProductsTask = null;

            showProgress(false);
        }
    }

    /**
     * Runs one detail request on a pool thread for an outfit product and stores the decoded
     * product on that OutfitProduct, which the shared Outfit then carries to initOutfitView.
     */
    class ProductRunnable implements Runnable {
        OutfitProduct outfitProduct;

        public ProductRunnable(OutfitProduct outfitProduct) {
            this.outfitProduct = outfitProduct;
        }

        @Override
        public void run() {
            // Runs on a pool thread and reads the activity and context of this sheet from there.
            String statisticData = WarehouseService.sharedInstance.getStatisticData(DetailBottomSheet.this.getActivity());
            String modelCode = "model_code=" + outfitProduct.getProductNumber();
            String tradeId = "trade_id=" + WarehouseService.tradeIdConstant;
            String currency = "currency=" + WarehouseService.currencyConstant;
            String parameters = statisticData + "&" + modelCode + "&" + tradeId + "&" + currency;

            byte[] postData = parameters.getBytes();
            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlProductDetailServiceConstant);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                // Set request header parameters
                urlConnection.setRequestProperty("Content-Length", postDataLength);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Set authentication parameters
                urlConnection.setRequestProperty("X-Auth-Key", WarehouseService.sharedInstance.retrieveAuthValue());

                // Request has a body
                urlConnection.setDoOutput(true);

                OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
                stream.write(postData);
                stream.flush();
                stream.close();

                // Only HTTP 200 replaces the product; any other status leaves the OutfitProduct as
                // it was.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Product product = WarehouseService.sharedInstance.decodeDetailResponse(urlConnection.getInputStream());
                    outfitProduct.setProduct(product);
                }
            } catch (Exception e) {
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("E/" + TAG + "Detail request failed.");
                firebaseCrashlytics.recordException(e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
}
