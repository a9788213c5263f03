/*
 * Shows one outfit, looked up by the id in the fragment arguments, and lets the user choose sizes
 * and order it. On creation a background task sends one product-detail POST per outfit product in
 * turn and stops at the first failure. If every request succeeds, it adds one row per product with
 * name, image, colour, price, availability marker and a size picker. The order button collects the
 * products that have a non-empty size code into OrderInfo and opens the store form sheet. The task
 * field is non-null only while a request runs and is cleared on completion, cancellation and
 * detach.
 */
package ag.simplicity.lisa.bottomsheets;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.OrderInfo;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.OutfitFragment;
import ag.simplicity.lisa.model.Outfit;
import ag.simplicity.lisa.model.OutfitProduct;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.model.ProductColor;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a fragment to show outfit details.
 */
public class OutfitDetailBottomSheet extends ExpandedBottomSheet {

    public static final String TAG = OutfitDetailBottomSheet.class.getCanonicalName();
    /**
     * Non-null only while the detail request runs; retrieveOutfitProducts checks it so a second
     * task is not started.
     */
    private RequestProductsTask requestProductsTask;
    private View fragmentRoot;
    private Outfit outfit;
    /**
     * Handed to each size-choice sheet; only assigned when an outfit was found.
     */
    private Button btnOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be set first, because every init and progress method looks up its views through
        // fragmentRoot.
        fragmentRoot = inflater.inflate(R.layout.bottomsheet_outfit_detail, container, false);

        outfit = retrieveOutfitFromBundleArgument(getArguments());

        // Without an outfit no request starts and the order button gets no listener; the close
        // button is still wired.
        if (outfit != null) {
            retrieveOutfitProducts(outfit);
            initOutfitViews(outfit);
        }

        initCloseBtn();

        return fragmentRoot;
    }

    /**
     * Returns null when there are no arguments; otherwise the id from OUTFIT_INFO_KEY, or null if
     * the key is absent, is looked up in the shared WarehouseService.
     */
    private Outfit retrieveOutfitFromBundleArgument(Bundle bundle) {
        Outfit outfit = null;

        if (bundle != null) {
            String outfitId = bundle.getString(OutfitFragment.OUTFIT_INFO_KEY, null);
            outfit = WarehouseService.sharedInstance.retrieveOutfitById(outfitId);
        }

        return outfit;
    }

    private void retrieveOutfitProducts(Outfit outfit) {
        if (requestProductsTask == null && outfit != null) {
            // show the progress bar
            showProgress(true);

            requestProductsTask = new RequestProductsTask(outfit);
            requestProductsTask.execute((Void) null);
        }
    }

    /**
     * The dot bar and its background are always shown or hidden together.
     */
    private void showProgress(boolean show) {
        DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);
        final View progressBarBackground = fragmentRoot.findViewById(R.id.progressBarBackground);

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarBackground.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBarBackground.setVisibility(View.GONE);
        }
    }

    private void initCloseBtn() {
        Button btnClose = fragmentRoot.findViewById(R.id.closeBtn);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void initOutfitViews(Outfit outfit) {
        initOutfitImage(outfit);

        initOutfitName(outfit);

        btnOrder = fragmentRoot.findViewById(R.id.buttonOrder);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrderBtnClicked();
            }
        });
    }

    private void initOutfitImage(Outfit outfit) {
        final ImageView imageViewOutfit = fragmentRoot.findViewById(R.id.imageViewOutfit);
        String imagePathString = null;
        if (outfit.getImagePath() != null) {
            // The path's replacement key is swapped for the string 1450x1850 here; product rows
            // use 152x194 instead.
            imagePathString = outfit.getImagePath().replace(WarehouseService.imagePathReplacementKeyConstant, "1450x1850");
        }

        // With no image path Glide is not called, and the view keeps its layout image.
        if (imagePathString != null) {
            Glide.with(getContext())
                    .load(imagePathString)
                    .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
                    .into(new ImageViewTarget<Drawable>(imageViewOutfit) {
                        @Override
                        protected void setResource(@Nullable Drawable resource) {
                            imageViewOutfit.setImageDrawable(resource);
                        }
                    });
        }
    }

    private void initOutfitName(Outfit outfit) {
        TextView textViewOutfitName = fragmentRoot.findViewById(R.id.textViewOutfitName);
        // An empty name shows the not-available placeholder text.
        if (!outfit.getName().equals(""))
            textViewOutfitName.setText(outfit.getName());
        else
            textViewOutfitName.setText(getResources().getString(R.string.outfit_not_available_placeholder));
    }

    /**
     * Each click replaces the selection in OrderInfo. If nothing has a size, a dialog is shown;
     * otherwise both order flags are set to false and the store form sheet opens.
     */
    private void onOrderBtnClicked() {
        OrderInfo.getInstance().setSelectedOutfitProducts(getOutfitProductsWithSizes());

        // Sizes were not selected, so there is no article to order
        if (OrderInfo.getInstance().getSelectedOutfitProducts().isEmpty()) {
            showMessageNoSizeError();
        } else {
            OrderInfo.getInstance().setL2C(false);
            OrderInfo.getInstance().setProductOrder(false);

            L2StoreFormBottomSheet storeFormSheet = new L2StoreFormBottomSheet();
            storeFormSheet.show(requireActivity().getSupportFragmentManager(), L2StoreFormBottomSheet.TAG);
        }
    }

    private ArrayList<OutfitProduct> getOutfitProductsWithSizes() {
        ArrayList<OutfitProduct> selectedProductList = new ArrayList<>();
        // Products whose size code is the empty string are skipped. For example, three products
        // with one chosen size give a list of one.
        for (OutfitProduct orderProd : outfit.getProducts()) {
            if (!orderProd.getSizeCode().equals(""))
                selectedProductList.add(orderProd);
        }
        return selectedProductList;
    }

    private void initOutfitProductName(View listItem, OutfitProduct product) {
        TextView textViewOutfitName = listItem.findViewById(R.id.textViewItemName);
        if (!product.getProduct().getName().equals(""))
            textViewOutfitName.setText(product.getProduct().getName());
        else
            textViewOutfitName.setText(getResources().getString(R.string.outfit_not_available_placeholder));
    }

    @SuppressLint("CheckResult")
    private void initOutfitProductImage(View listItem, OutfitProduct product) {
        Product itemProduct = product.getProduct();
        if (itemProduct == null)
            return;

        final ImageView imageViewOutfit = listItem.findViewById(R.id.imageViewItem);
        try {
            // A bitmap already held by the product is used directly. Otherwise the image comes
            // from the colour that matches the row's colour code, and nothing is loaded if no
            // colour matches.
            if (itemProduct.getImageBitmap() == null) {
                ProductColor color = itemProduct.getColorByCode(product.getColorCode());
                if (color != null) {
                    String imagePathString = null;
                    if (color.getPath() != null) {
                        imagePathString = color.getPath().replace(WarehouseService.imagePathReplacementKeyConstant, "152x194");
                    }

                    Glide.with(getContext())
                            .load(imagePathString)
                            .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
                            .into(new ImageViewTarget<Drawable>(imageViewOutfit) {
                                @Override
                                protected void setResource(@Nullable Drawable resource) {
                                    imageViewOutfit.setImageDrawable(resource);
                                }
                            });
                }
            } else {
                imageViewOutfit.setImageBitmap(itemProduct.getImageBitmap());
            }
        } catch (Exception ex) {
            Log.d(TAG, "Image of outfit product could not be loaded.", ex);
        }
    }

    /**
     * Only AVAILABILITY_NULL gets the not-available tint; every other value gets the available
     * tint. The drawable is wrapped so that DrawableCompat tinting works.
     */
    private void initOutfitProductAvailability(View listItem, int availabilityValue) {
        Drawable availabilityViewBackground = AppCompatResources.getDrawable(listItem.getContext(), R.drawable.corner_triangle);

        if (availabilityViewBackground != null) {
            availabilityViewBackground = DrawableCompat.wrap(availabilityViewBackground);

            View availabilityView = listItem.findViewById(R.id.availabilityView);

            if (availabilityValue == Product.AVAILABILITY_NULL) {
                DrawableCompat.setTint(availabilityViewBackground, listItem.getResources().getColor(R.color.colorNotAvailable));
            } else {
                DrawableCompat.setTint(availabilityViewBackground, listItem.getResources().getColor(R.color.colorAvailable));
            }

            availabilityView.setBackground(availabilityViewBackground);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A statistic is sent each time the sheet attaches to an activity.
        StatisticTask.Companion.sendStatisticInfo(StatisticType.OUTFIT, requireActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling means onCancelled runs instead of onPostExecute, so the result never reaches
        // a detached sheet.
        if (requestProductsTask != null) {
            requestProductsTask.cancel(true);
            requestProductsTask = null;
        }
    }

    private void showMessageNoSizeError() {
        openDialog(R.string.infoNoSizeTitle, R.string.infoNoSizeMessage, null);
    }

    private void showMessageRequestError() {
        // After a request error, OK also closes the whole sheet.
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it has to be closed with OK. A null listener is replaced
     * by an empty one, so OK then just closes the dialog.
     */
    private void openDialog(int titleId, int messageId, DialogInterface.OnClickListener onPositiveClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(messageId).setTitle(titleId);
        builder.setCancelable(false);

        if (onPositiveClick != null) {
            builder.setPositiveButton(android.R.string.ok, onPositiveClick);
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class RequestProductsTask extends AsyncTask<Void, Void, Boolean> {

        private Outfit outfit;

        public RequestProductsTask(Outfit outfit) {
            super();
            this.outfit = outfit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set once per product and reset at the end of each pass. The task returns true only
            // if every product's request returned HTTP 200.
            boolean requestSucceed = false;

            if (isCancelled()) {
                return false;
            }

            // Requests run one after another. The first failed product returns false, and the
            // products after it are not requested.
            for (OutfitProduct outfitProduct : outfit.getProducts()) {
                if (isCancelled()) {
                    return false;
                }

                HttpURLConnection connection = null;

                String statisticData = WarehouseService.sharedInstance.getStatisticData(getActivity());
                String modelParam = "model_code=" + outfitProduct.getProductNumber();
                String tradeParam = "trade_id=" + WarehouseService.tradeIdConstant;
                String currencyParam = "currency=" + WarehouseService.currencyConstant;

                // Form body is "<statistic data>&model_code=<n>&trade_id=<t>&currency=<c>". The
                // values are concatenated as they are.
                String source = statisticData + "&" + modelParam + "&" + tradeParam + "&" + currencyParam;

                byte[] byteSource = source.getBytes();

                // Content-Length is the body size in bytes rather than characters, so multi-byte
                // characters each count more than one.
                String sourceLength = String.valueOf(byteSource.length);

                try {
                    URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlProductDetailServiceConstant);

                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Length", sourceLength);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Auth-Key", WarehouseService.sharedInstance.retrieveAuthValue());

                    connection.setDoOutput(true);

                    BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());

                    outputStream.write(byteSource);
                    outputStream.flush();
                    outputStream.close();

                    // Only HTTP 200 counts as success. Any other code leaves requestSucceed false,
                    // so the check after finally ends the task.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Product product = WarehouseService.sharedInstance.decodeDetailResponse(connection.getInputStream());
                        // The detail is stored on the outfit's own product object, which
                        // onPostExecute and the order flow read later.
                        outfitProduct.setProduct(product);

                        requestSucceed = true;
                    }
                } catch (UnknownHostException e) {
                    // Server not reachable: counts as a failed request without logging
                } catch (Exception e) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("E/" + TAG + "Detail request failed");
                    crashlytics.recordException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                if (requestSucceed) {
                    requestSucceed = false;
                } else {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the attached check, so the field is reset even when the sheet has
            // gone.
            requestProductsTask = null;

            if (getActivity() == null || !isAdded()) {
                return;
            }

            showProgress(false);


            if (success) {

                LinearLayout linearLayoutItems = fragmentRoot.findViewById(R.id.linearLayoutItems);
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (final OutfitProduct outfitProduct : outfit.getProducts()) {
                    Product product = outfitProduct.getProduct();

                    // A product without details shows the error dialog and stops adding rows; rows
                    // added before it stay.
                    if (product == null) {
                        showMessageRequestError();
                        return;
                    }
                    // Inflated without a parent; addView gives it the container's layout params.
                    View listItem = inflater.inflate(R.layout.list_item_outfit_article, null);

                    initOutfitProductName(listItem, outfitProduct);
                    initOutfitProductImage(listItem, outfitProduct);

                    TextView textViewCommodityAndCode = listItem.findViewById(R.id.textViewCommodityAndCode);
                    textViewCommodityAndCode.setText(product.getCommoditygroup() + " - " + product.getCode());

                    final TextView textViewItemPrice = listItem.findViewById(R.id.textViewItemPrice);

                    View colorView = listItem.findViewById(R.id.colorView);

                    ProductColor productColor = null;

                    List<ProductColor> productColorList = outfitProduct.getProduct().getColors();
                    String colorHex = "";
                    // Takes the first colour whose code matches; setting i to the size ends the
                    // loop.
                    for (int i = 0; i < productColorList.size(); i++) {
                        if (productColorList.get(i).getCode().equals(outfitProduct.getColorCode())) {
                            colorHex = productColorList.get(i).getHex();
                            productColor = productColorList.get(i);
                            i = productColorList.size();
                        }
                    }

                    // An empty hex leaves the layout background. Any leading # is stripped and one
                    // is added back, so FF0000 and #FF0000 both parse as #FF0000.
                    if (!colorHex.equals("")) {
                        // Mutated, as the rows' colour views share one drawable state.
                        GradientDrawable shape = (GradientDrawable) colorView.getBackground().mutate();
                        shape.setColor(Color.parseColor("#" + colorHex.replace("#", "")));
                        colorView.invalidate();
                    }

                    TextView textViewColorDesc = listItem.findViewById(R.id.textViewColorDesc);
                    if (productColor != null) {
                        String colorCode = productColor.getCode() != null ? productColor.getCode() : "";
                        String colorName = productColor.getName() != null ? productColor.getName() : "";
                        textViewColorDesc.setText(colorCode + " " + colorName);

                        // The price is only filled in when the row's colour was found.
                        textViewItemPrice.setText(WarehouseService.retrieveCurrencyFormatPrice(outfitProduct.getProduct().getCurrency(), outfitProduct.getProduct().getRetailPrice()));
                    } else {
                        textViewColorDesc.setText(getResources().getString(R.string.outfit_not_available_placeholder));
                    }

                    // A colour the product no longer has counts as not available.
                    int availabilityValue = productColor != null ? productColor.calculateAvailability() : Product.AVAILABILITY_NULL;
                    initOutfitProductAvailability(listItem, availabilityValue);

                    final TextInputEditText edtSizeSelection = listItem.findViewById(R.id.edtSizeSelection);
                    // Disable size selection if the color is not available or unknown
                    if (availabilityValue == Product.AVAILABILITY_NULL || productColor == null) {
                        edtSizeSelection.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorDisabledTextField));
                    } else {
                        final ProductColor finalProdColor = productColor;
                        edtSizeSelection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new size sheet opens on each click with that colour's sizes,
                                // the field, the order button and the outfit product.
                                OutfitSizeChoiceBottomSheet outfitSizeChoiceFragment = new OutfitSizeChoiceBottomSheet(finalProdColor.getSizes(), edtSizeSelection, btnOrder, outfitProduct);
                                outfitSizeChoiceFragment.show(requireActivity().getSupportFragmentManager(), OutfitSizeChoiceBottomSheet.TAG);

                            }
                        });
                    }

                    // Appended at the end, so rows follow the outfit's product order.
                    linearLayoutItems.addView(listItem, linearLayoutItems.getChildCount());
                }
            } else {
                showMessageRequestError();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel; it frees the field and hides the
            // progress bar.
            requestProductsTask = null;
            showProgress(false);
        }
    }
}
