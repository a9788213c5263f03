/*
 * Shows a full-screen sheet where a buyer picks a product's color and then either a lot count or
 * per-size quantities, and adds that choice to the shared Cart or rewrites an existing cart entry.
 * onCreateView picks the source from the arguments. A product id starts a RequestDetailsTask that
 * posts to the server and, on success, fills the views through initDetailViews. A cart index loads
 * the entry's product and quantities directly. Color and quantity choices come back from child
 * sheets through initColorChoice and setLotSelection. The order and edit buttons check them
 * against stock, caps and existing cart quantities before changing the cart, and selectedColor,
 * lotOrderAmount and sizeOrders form shared state that setSelectedColor resets together.
 */
package ag.simplicity.lisa.bottomsheets;

import ag.simplicity.lisa.DotProgressBar;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.PhotosAdapter;
import ag.simplicity.lisa.fragments.BuyerSearchFragment;
import ag.simplicity.lisa.model.BuyerProduct;
import ag.simplicity.lisa.model.Cart;
import ag.simplicity.lisa.model.CartItem;
import ag.simplicity.lisa.model.ProductColor;
import ag.simplicity.lisa.model.ProductSize;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.IUpdateCart;
import ag.simplicity.lisa.util.StatisticTask;
import ag.simplicity.lisa.util.StatisticType;
import ag.simplicity.lisa.util.UIUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements IColorChoice so a ColorChoiceBottomSheet can report the picked color back through
 * initColorChoice. The IUpdateCart passed to the constructor is told to refresh its cart button
 * after each add or edit.
 */
public class BuyerDetailBottomSheet extends FullScreenBottomSheet implements IColorChoice {
    public static final String TAG = BuyerDetailBottomSheet.class.getName();
    /**
     * Per-size cap for one color. isValidSizeOrder takes the smaller of this and the size's stock,
     * so a size with stock 4 allows 4 in total and a size with stock 25 allows 10.
     */
    public static final Integer MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION = 10;

    /**
     * Non-null only while a detail request runs. retrieveProductDetails returns without starting
     * another request while it is set, and onPostExecute or onCancelled clear it.
     */
    private RequestDetailsTask requestDetailsTask;
    private Button btnOrder;
    private Button btnEdit;
    private View fragmentRoot;
    private BuyerProduct selectedProduct = null;
    private ProductColor selectedColor = null;
    /**
     * Number of lots chosen. Zero means there is no lot choice, and setLotSelection then shows the
     * per-size summary instead.
     */
    private int lotOrderAmount = 0;
    /**
     * Holds one quantity per entry of the selected color's size list, at the same index. It stays
     * empty until a size choice fills it, and setSelectedColor clears it whenever the color
     * changes.
     */
    private List<Integer> sizeOrders = new ArrayList<>();

    private PhotosAdapter imageAdapter;
    private DataSetObserver pagerDataObserver;

    /**
     * Only assigned in initDetailViews, so initColorChoice and setLotSelection, which both write
     * to it, need that method to have run first.
     */
    TextInputEditText edtLotSelection;

    private final IUpdateCart fragmentWithCart;
    /**
     * Set only when the sheet edits an existing cart entry. It switches the sheet from the order
     * button to the edit button, and it marks the entry that the cap checks leave out.
     */
    private CartItem givenCartItem;


    /**
     * The listener is kept for the button handlers, which call updateCartButton after the cart has
     * changed.
     */
    public BuyerDetailBottomSheet(IUpdateCart fragmentWithCart) {
        this.fragmentWithCart = fragmentWithCart;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentRoot = inflater.inflate(R.layout.bottomsheet_buyer_detail, container, false);

        // A product id takes priority over a cart index. With neither key, or with an index past
        // the cart's end, no details load and only the close and info buttons get handlers.
        Bundle args = getArguments();
        if(args != null) {
            if(args.get(BuyerSearchFragment.PRODUCT_INFO_KEY) != null) {
                String productId = args.getString(BuyerSearchFragment.PRODUCT_INFO_KEY, null);
                retrieveProductDetails(productId);
            } else if (args.get(BuyerCartBottomSheet.ITEM_TO_EDIT_KEY) != null) {
                // -1 is the fallback when the key holds no int, so that case skips loading just
                // like an index past the cart's end.
                int index = args.getInt(BuyerCartBottomSheet.ITEM_TO_EDIT_KEY, -1);
                if (index != -1 && index < Cart.getSize()) {
                    retrieveProductDetailsFromCart(index);
                }
            }
        }
        initCloseBtn();
        initInfoButton();
        pagerDataObserver = null;

        return fragmentRoot;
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

    private void initInfoButton() {
        ImageButton infoBtn = fragmentRoot.findViewById(R.id.buttonProductInfo);

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedProduct is read when the button is tapped, not when the listener is set,
                // so the info sheet gets whatever product has loaded by then.
                DetailInfoBottomSheet detailBottomSheet = new DetailInfoBottomSheet(selectedProduct);
                detailBottomSheet.show(requireActivity().getSupportFragmentManager(), DetailInfoBottomSheet.TAG);
            }
        });
    }

    /**
     * Restores the sheet from a cart entry. setSelectedColor runs first because a color change
     * clears sizeOrders and lotOrderAmount, and only then are the entry's quantities copied in. A
     * lot order restores only the lot count and a size order only the size list, matching how
     * addOrderToCart stored them.
     */
    private void retrieveProductDetailsFromCart(int cartIndex) {
        givenCartItem = Cart.getItem(cartIndex);

        selectedProduct = givenCartItem.getProduct();
        setSelectedColor(givenCartItem.getSelectedColor());

        if(!isLotOrderEnabled(givenCartItem.getSelectedColor())) {
            sizeOrders.clear();
            sizeOrders.addAll(Arrays.asList(givenCartItem.getSizeQuantities()));
        } else {
            lotOrderAmount = givenCartItem.getLotQuantity();
        }
        initDetailViews();
    }

    /**
     * Handles three cases. If the same product is already loaded, the views are only rebuilt. If a
     * request is running, the call does nothing. Otherwise a new request starts behind the
     * progress overlay. When a product is loaded, internalProductId must be non-null, because
     * equals is called on it.
     */
    private void retrieveProductDetails(String internalProductId) {
        if(selectedProduct != null && internalProductId.equals(selectedProduct.getId())) {
            initDetailViews();
        } else if (requestDetailsTask != null) {
            return;
        } else {
            showProgress(true);
            requestDetailsTask = new RequestDetailsTask(internalProductId);
            requestDetailsTask.execute();
        }
    }

    /**
     * Always sets the color to null afterwards, which drops any chosen quantities if a color had
     * been set, even when the same product is passed in again.
     */
    public void setSelectedProduct(BuyerProduct selectedProduct) {
        if(this.selectedProduct != selectedProduct) {
            this.selectedProduct = selectedProduct;
        }
        setSelectedColor(null);
    }

    public BuyerProduct getSelectedProduct() {
        return selectedProduct;
    }

    /**
     * Compares by reference. A different color object drops both the size quantities and the lot
     * count, while passing the current object keeps them.
     */
    public void setSelectedColor(ProductColor selectedColor) {
        if (this.selectedColor != selectedColor) {
            this.selectedColor = selectedColor;
            sizeOrders.clear();
            lotOrderAmount = 0;
        }
    }

    public ProductColor getSelectedColor() {
        return selectedColor;
    }

    public int getLotOrderAmount() {
        return lotOrderAmount;
    }

    public void setLotOrderAmount(int lotOrderAmount) {
        this.lotOrderAmount = lotOrderAmount;
    }

    public CartItem getGivenCartItem() {
        return givenCartItem;
    }

    /**
     * Returns the live list itself, so changes made by a caller change this sheet's state
     * directly.
     */
    public List<Integer> getSizeOrders() {
        if (sizeOrders == null) {
            sizeOrders = new ArrayList<>();
        }
        return sizeOrders;
    }

    /**
     * Builds every detail view from selectedProduct, which must be set. initConfirmButtons runs
     * before the color step, and edtLotSelection is looked up before it too, because
     * initColorChoice writes to that field and disables both buttons.
     */
    private void initDetailViews() {
        initImageView();
        initConfirmButtons();
        initAvailabilityView(selectedProduct);
        initPriceViews(selectedProduct);
        initInfoViews(selectedProduct);

        edtLotSelection = fragmentRoot.findViewById(R.id.edtLotSelection);
        edtLotSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing lots or sizes needs a color, because the child sheet is built from it.
                // Without a color the tap does nothing.
                if (selectedColor != null) {
                    final LotChoiceBottomSheet lotChoiceBottomSheet = new LotChoiceBottomSheet(selectedColor, BuyerDetailBottomSheet.this);
                    lotChoiceBottomSheet.show(requireActivity().getSupportFragmentManager(), LotChoiceBottomSheet.TAG);
                }
            }
        });

        // A color kept from a cart entry is matched into the product's color list with indexOf. If
        // it is missing there, no color is set up. With no color chosen yet, the first available
        // color is preselected.
        if (selectedColor != null) {
            int colorIndex = selectedProduct.getColors().indexOf(selectedColor);
            if (colorIndex >= 0) {
                initColorChoice(selectedProduct.getColors().get(colorIndex));
            }
        } else {
            if (selectedProduct.getColors().size() != 0) {
                ProductColor productColor = selectedProduct.getFirstAvailableColor();
                initColorChoice(productColor);
            }
        }

        // With one or no available color the picker never opens, and the field is only shaded as
        // disabled.
        if (selectedProduct.getAvailableColorCount() > 1) {
            View colorAutoCompleteEditText = fragmentRoot.findViewById(R.id.edtColorSelection);
            colorAutoCompleteEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorChoiceBottomSheet sheet = new ColorChoiceBottomSheet(selectedProduct.getColors(), BuyerDetailBottomSheet.this);
                    sheet.show(requireActivity().getSupportFragmentManager(), ColorChoiceBottomSheet.TAG);
                }
            });
        } else {
            View colorAutoCompleteEditText = fragmentRoot.findViewById(R.id.edtColorSelection);
            colorAutoCompleteEditText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorDisabledTextField));
        }

        // initColorChoice above blanked the lot field and disabled the buttons, so an edited cart
        // entry has its restored quantities written back here.
        if(givenCartItem != null) {
            setLotSelection();
        }
    }

    /**
     * Creates a fresh adapter on each call. The observer hides the dots and returns to the first
     * photo whenever the adapter's data changes, so switching color starts the new images at the
     * first page.
     */
    private void initImageView() {
        ViewPager pagerLayout = fragmentRoot.findViewById(R.id.image_viewpager);
        imageAdapter = new PhotosAdapter();
        pagerLayout.setAdapter(imageAdapter);

        DotsIndicator dotsIndicator = fragmentRoot.findViewById(R.id.pagerDotsIndicator);
        dotsIndicator.setViewPager(pagerLayout);
        pagerDataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                dotsIndicator.setVisibility(View.GONE);
                pagerLayout.setCurrentItem(0);
            }
        };
        imageAdapter.registerDataSetObserver(pagerDataObserver);

        String discountPercentage = selectedProduct.getDiscountPercentage();
        if(discountPercentage != null) {
            TextView discountPercentagePager = fragmentRoot.findViewById(R.id.discountPercentagePagerText);
            // A percentage of "20" is shown as "-20%" over the photos.
            discountPercentagePager.setText("-" + discountPercentage + "%");
            discountPercentagePager.setVisibility(View.VISIBLE);
        }
    }

    private void initAvailabilityView(BuyerProduct buyerProduct) {
        int availability = buyerProduct.getAvailability();

        View availableView = fragmentRoot.findViewById(R.id.availableView);
        UIUtil.initAvailabilityView(getContext(), availableView, availability);
    }

    /**
     * The recommended and sale prices always show. When a discount price exists, the sale price
     * turns red and the discount price appears struck through. Otherwise the struck-through view
     * is hidden and the sale price is black.
     */
    private void initPriceViews(BuyerProduct buyerProduct) {
        TextView strikethroughPriceView = fragmentRoot.findViewById(R.id.txtStrikethroughPrice);
        TextView salePriceView = fragmentRoot.findViewById(R.id.txtSalePrice);
        TextView recommendedPriceView = fragmentRoot.findViewById(R.id.txtRecommendedPrice);

        String recPrice = WarehouseService.retrieveCurrencyFormatPrice(buyerProduct.getCurrency(), buyerProduct.getRetailPrice());
        recommendedPriceView.setText(recPrice);

        String salePrice = WarehouseService.retrieveCurrencyFormatPrice(buyerProduct.getCurrency(), buyerProduct.getSaleprice());
        salePriceView.setText(salePrice);

        if (buyerProduct.getDiscountPrice() != null) {
            salePriceView.setTextColor(getResources().getColor(R.color.colorDiscountRed));
            // The flag is OR-ed in so that the view's other paint flags are kept.
            strikethroughPriceView.setPaintFlags(strikethroughPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            String strikethrough = WarehouseService.retrieveCurrencyFormatPrice(buyerProduct.getCurrency(), buyerProduct.getDiscountPrice());
            strikethroughPriceView.setText(strikethrough);

            strikethroughPriceView.setVisibility(View.VISIBLE);
        } else {
            salePriceView.setTextColor(Color.BLACK);
            strikethroughPriceView.setVisibility(View.GONE);
        }
    }

    /**
     * A missing name gives an empty title. Kind and code show only when the commodity group is
     * set, so a product without a group also shows no code.
     */
    private void initInfoViews(BuyerProduct buyerProduct) {
        TextView productNameView = fragmentRoot.findViewById(R.id.txtProductName);

        String name;
        if (buyerProduct.getName() != null) {
            name = buyerProduct.getName();
        } else {
            name = "";
        }
        productNameView.setText(name);

        TextView kindView = fragmentRoot.findViewById(R.id.txtProductKind);
        TextView productCodeView = fragmentRoot.findViewById(R.id.txtProductCode);

        if(buyerProduct.getCommoditygroup() != null) {
            kindView.setText(buyerProduct.getCommoditygroup());
            productCodeView.setText(buyerProduct.getCode());
        } else {
            kindView.setText("");
            productCodeView.setText("");
        }
    }


    /**
     * Called by initDetailViews and, through IColorChoice, by the color picker. Earlier lot or
     * size text is cleared and both buttons are disabled because a different color resets the
     * quantities in setSelectedColor, so the user must choose them again.
     */
    @Override
    public void initColorChoice(ProductColor color) {
        setSelectedColor(color);
        updateColorChoiceView(color);
        updateDeliveryNote(color);
        updateImageAdapter(color);

        edtLotSelection.setText("");
        enableConfirmButtons(false);
    }

    private void updateColorChoiceView(ProductColor color) {
        TextInputLayout colorLayout = fragmentRoot.findViewById(R.id.inputLayoutColorSelection);
        View colorView = fragmentRoot.findViewById(R.id.viewColorChoice);
        GradientDrawable bgShape = (GradientDrawable) colorView.getBackground();
        // The hex is given exactly one leading '#', so both "FF0000" and "#FF0000" produce the
        // same color.
        bgShape.setColor(Color.parseColor("#" + color.getHex().replace("#", "")));
        colorView.invalidate();

        String code = "";
        String name = "";
        if (color.getCode() != null) {
            code = color.getCode();
        }
        if (color.getName() != null) {
            name = color.getName();
        }

        // Shows the code and name joined by a space, all in bold. A missing part becomes an empty
        // string.
        Spannable spannable = new SpannableString(code + " " + name);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        colorLayout.getEditText().setText(spannable);
    }

    private void updateDeliveryNote(ProductColor color) {
        TextView deliveryNoteTxt = fragmentRoot.findViewById(R.id.txtDeliveryNote);
        // Only colors marked as coming soon show the note, with the delivery date localized by
        // WarehouseService into the text.
        if(color.isComingSoon()) {
            deliveryNoteTxt.setVisibility(View.VISIBLE);
            deliveryNoteTxt.setText(getString(R.string.comming_soon_text,
                    WarehouseService.sharedInstance.retrieveLocalizedDate(color.getDeliverydate())));
        } else {
            deliveryNoteTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Color photos are used first. With none, the product's single image path is used. With
     * neither, the adapter keeps the images it already had.
     */
    private void updateImageAdapter(ProductColor color) {
        if(color != null && color.getImages().size() != 0) {
            imageAdapter.setProductColorImages(color.getImages());
        } else {
            String imagePath = selectedProduct.getImagePath();
            if (imagePath != null) {
                ArrayList<String> imgArrayList = new ArrayList<>();
                imgArrayList.add(imagePath);
                imageAdapter.setProductColorImages(imgArrayList);
            }
        }
    }


    /**
     * Edit mode, chosen by givenCartItem, shows only the edit button, and order mode shows only
     * the order button.
     */
    private void initConfirmButtons() {
        btnOrder = fragmentRoot.findViewById(R.id.buttonOrder);
        btnEdit = fragmentRoot.findViewById(R.id.buttonEdit);

        if(givenCartItem != null) {
            btnEdit.setVisibility(View.VISIBLE);
            btnOrder.setVisibility(View.GONE);
        } else {
            btnOrder.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
        }

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isSelectionValid()) {
                    // Ordering the same product code and color code again merges into the existing
                    // entry instead of creating a second one.
                    CartItem foundItem = Cart.findCartItem(selectedProduct.getCode(), selectedColor.getCode());
                    if (foundItem == null) {
                        addOrderToCart();
                    } else {
                        addOrderToCartItem(foundItem);
                    }
                    // The cart has already changed by the time either delayed step runs. The
                    // button is swapped for a spinner after 150 ms and restored after 1500 ms as a
                    // short visual confirmation.
                    fragmentWithCart.updateCartButton();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnOrder.setVisibility(View.GONE);
                            fragmentRoot.findViewById(R.id.progressBarAddToCartButton).setVisibility(View.VISIBLE);
                        }
                    }, 150);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnOrder.setVisibility(View.VISIBLE);
                            fragmentRoot.findViewById(R.id.progressBarAddToCartButton).setVisibility(View.GONE);
                        }
                    }, 1500);
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits are checked the same way. submitCartItemEditing then changes the cart and
                // closes the sheet.
                if(isSelectionValid()) {
                    submitCartItemEditing();
                    fragmentWithCart.updateCartButton();
                }
            }
        });
    }

    /**
     * Writes the chosen quantities into the lot field and enables the buttons when the choice is
     * complete. A non-zero lot count wins: for 2 lots the text starts with "2 Lot   " and
     * continues with UIUtil's lot description in the sub-label color, all in bold. Otherwise the
     * size summary is shown, and the buttons are enabled only if some size quantity is non-zero.
     * The sheet then scrolls to its end.
     */
    public void setLotSelection() {
        if (lotOrderAmount != 0) {
            String lotString = lotOrderAmount + " Lot   ";
            String lotText = UIUtil.retrieveLotText(selectedColor, lotOrderAmount);
            Spannable spannable = new SpannableString(lotString + lotText);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.sub_label_color)),
                    lotString.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            edtLotSelection.setText(spannable);
            enableConfirmButtons(true);
        } else {
            String orderText = retrieveSizeOrderText();
            Spannable spannable = new SpannableString(orderText);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            edtLotSelection.setText(spannable);
            if (sizeOrders.isEmpty() || !isSizeSelected()) {
                enableConfirmButtons(false);
            } else {
                enableConfirmButtons(true);
            }
        }

        NestedScrollView scrollView = fragmentRoot.findViewById(R.id.scrollView);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Lists each in-stock size with a positive quantity as the quantity, a multiplication sign set
     * between hair spaces, and the size name. Sizes with a pants length are grouped, and a new
     * line with the length and a colon starts whenever the length differs from the last one
     * printed. For example, lengths 32, 32, 34 with quantities 1, 2, 1 for sizes 30, 31, 30 give
     * "32: 1 × 30   2 × 31" and then a line "34: 1 × 30". sizeOrders needs an entry for every
     * size.
     */
    private String retrieveSizeOrderText() {
        StringBuilder orderTextBuilder = new StringBuilder();
        List<ProductSize> sizes = selectedColor.getSizes();

        String lastLegLength = "";
        for (ProductSize size : sizes) {
            int index = sizes.indexOf(size);
            if (size.getStock() != 0 && sizeOrders.get(index) > 0) {
                if(!"".equals(size.getPantsLength())) {
                    if(lastLegLength.equals("")) {
                        lastLegLength = size.getPantsLength();
                        orderTextBuilder.append(lastLegLength);
                        orderTextBuilder.append(": ");
                    } else if(!lastLegLength.equals(size.getPantsLength())) {
                        orderTextBuilder.append(System.lineSeparator());
                        lastLegLength = size.getPantsLength();
                        orderTextBuilder.append(lastLegLength);
                        orderTextBuilder.append(": ");
                    }
                }

                orderTextBuilder.append(sizeOrders.get(index));
                orderTextBuilder.append("\u200a\u00d7\u200a");
                orderTextBuilder.append(size.getName());
                orderTextBuilder.append("   ");
            }
        }

        return orderTextBuilder.toString();
    }

    /**
     * Both buttons change together, including the one that is currently hidden.
     */
    private void enableConfirmButtons(boolean enable) {
        btnOrder.setEnabled(enable);
        btnEdit.setEnabled(enable);
    }


    /**
     * Checks run in order: an availability of -1 blocks everything, then a color must be set, then
     * a non-zero lot count or at least one non-zero size quantity is needed, then the caps apply.
     * isLotOrderEnabled decides between the lot path and the size path. Each failure shows its own
     * dialog and returns false, so only the first problem found is reported.
     */
    private boolean isSelectionValid() {
        if (selectedProduct.getAvailability() == -1) {
            showMessageNotAvailable();
            return false;
        }

        if (selectedColor != null) {
            if (isLotOrderEnabled(selectedColor)) {
                if (lotOrderAmount == 0) {
                    showMessageNoLotSelectionError();
                    return false;
                }

                if (!isValidLotOrder()) {
                    return false;
                }
            } else {
                if (sizeOrders.isEmpty() || !isSizeSelected()) {
                    showMessageNoSizeSelectionError();
                    return false;
                }

                if (!isValidSizeOrder()) {
                    return false;
                }
            }
        } else {
            showMessageNoColorSelectionError();
            return false;
        }
        return true;
    }

    /**
     * Another cart entry for the same product and color counts toward the lot cap. With 3 lots
     * already in the cart, a cap of 5 and 3 more chosen, 6 > 5 fails. When the match is the entry
     * being edited, or there is no match, the new amount is checked alone, because editing
     * replaces that entry's quantities instead of adding to them.
     */
    private boolean isValidLotOrder() {
        CartItem foundItem = Cart.findCartItem(selectedProduct.getCode(), selectedColor.getCode());
        int maxOrderValueByLot = selectedColor.getMaxOrderValueForLot();

        if (foundItem != null && (givenCartItem == null || givenCartItem != foundItem)) {
            if (foundItem.getLotQuantity() + lotOrderAmount > maxOrderValueByLot) {
                showMessageNoValidLotOrderSumError(foundItem.getLotQuantity(), maxOrderValueByLot);
                return false;
            }
        } else {
            if ( lotOrderAmount > maxOrderValueByLot) {
                showMessageNoValidLotOrderError(maxOrderValueByLot);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same rule to each size, with a cap of min(stock, 10). Both loops index
     * sizeOrders and the cart entry's quantities by the color's size positions, so each must have
     * an entry for every size. For example, stock 6 with 4 in the cart and 3 chosen gives 7 > 6,
     * and the dialog reports 6 - 4 = 2 as still orderable.
     */
    private boolean isValidSizeOrder() {
        CartItem foundItem = Cart.findCartItem(selectedProduct.getCode(), selectedColor.getCode());
        if (foundItem != null && (givenCartItem == null || givenCartItem != foundItem)) {
            for (int i = 0; i < selectedColor.getSizes().size(); i++) {
                ProductSize size = selectedColor.getSizes().get(i);
                int foundItemQuantity = foundItem.getSizeQuantities()[i];
                int sizeOrdersQuantity = sizeOrders.get(i);
                int maxOrderValueBySize = (size.getStock() < MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION ? size.getStock() : MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION);
                if ( sizeOrdersQuantity + foundItemQuantity > maxOrderValueBySize) {
                    showMessageNoValidSizeOrderSumError(foundItemQuantity, maxOrderValueBySize, size.getName());
                    return false;
                }
            }
        } else {
            for (int i = 0; i < selectedColor.getSizes().size(); i++) {
                ProductSize size = selectedColor.getSizes().get(i);
                int sizeOrdersQuantity = sizeOrders.get(i);
                int maxOrderValueBySize = (size.getStock() < MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION ? size.getStock() : MAX_ORDER_VALUE_FOR_COLOR_SIZE_COMBINATION);
                if ( sizeOrdersQuantity > maxOrderValueBySize) {
                    showMessageNoValidSizeOrderSumError(0, maxOrderValueBySize, size.getName());
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Tolerates a null list and returns true as soon as any quantity is non-zero.
     */
    private boolean isSizeSelected() {
        if (sizeOrders != null) {
            for (Integer sizeOrder : sizeOrders) {
                if (sizeOrder != 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Builds a new entry and sets either the size quantities or the lot count, depending on the
     * mode isLotOrderEnabled picks.
     */
    private void addOrderToCart() {
        CartItem cartItem = new CartItem();

        cartItem.setProduct(selectedProduct);
        cartItem.setSelectedColor(selectedColor);
        if (!isLotOrderEnabled(selectedColor)) {
            cartItem.setSizeQuantities(sizeOrders.toArray(new Integer[sizeOrders.size()]));
        } else {
            cartItem.setLotQuantity(lotOrderAmount);
        }

        // The cart image is stored only if the page on show is showing a bitmap.
        ImageView imageView = imageAdapter.getPrimaryItem();
        if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmpProductImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            cartItem.setImage(bmpProductImage);
        }

        Cart.addItem(cartItem);
    }

    /**
     * Lot ordering applies only when every size is available, a lot list exists and the lot cap is
     * non-zero. Otherwise orders go by size.
     */
    private boolean isLotOrderEnabled(ProductColor color) {
        return color.areAllSizesAvailable() && color.getLotList() != null && color.getMaxOrderValueForLot() != 0;
    }

    /**
     * Adds this sheet's choice to an existing entry. Sizes are added element by element, so a cart
     * entry of [1,0,2] plus a choice of [0,3,1] gives [1,3,3], and lots are summed. The size path
     * loops over sizeOrders but sizes the result from the entry, so both must have the same
     * length.
     */
    private void addOrderToCartItem(CartItem foundItem) {
        if (!isLotOrderEnabled(selectedColor)) {
            Integer[] foundSizeQuantities = foundItem.getSizeQuantities();
            Integer[] combinedSizeQuantities = new Integer[foundItem.getSizeQuantities().length];
            for (int i = 0; i < sizeOrders.size(); i++) {
                combinedSizeQuantities[i] = sizeOrders.get(i) + foundSizeQuantities[i];
            }
            foundItem.setSizeQuantities(combinedSizeQuantities);
        } else {
            int combinedLotQuantities = foundItem.getLotQuantity() + lotOrderAmount;
            foundItem.setLotQuantity(combinedLotQuantities);
        }
    }


    /**
     * If the edited entry's color now matches a different cart entry, the choice is merged into
     * that entry and the edited one is removed, keeping one entry per product and color. Otherwise
     * the entry is rewritten in place: the field the new mode does not use is cleared, and the
     * image is refreshed from the visible photo. The sheet closes in both cases.
     */
    private void submitCartItemEditing() {
        if(givenCartItem != null) {
            CartItem foundItem = Cart.findCartItem(selectedProduct.getCode(), selectedColor.getCode());
            if(foundItem != null && givenCartItem != foundItem) {
                addOrderToCartItem(foundItem);
                Cart.removeItem(givenCartItem);
            } else {
                givenCartItem.setSelectedColor(selectedColor);

                if (!isLotOrderEnabled(selectedColor)) {
                    givenCartItem.setSizeQuantities(sizeOrders.toArray(new Integer[sizeOrders.size()]));
                    givenCartItem.setLotQuantity(0);
                } else {
                    givenCartItem.setLotQuantity(lotOrderAmount);
                    givenCartItem.setSizeQuantities(null);

                }

                ImageView imageView = imageAdapter.getPrimaryItem();
                if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bmpProductImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    givenCartItem.setImage(bmpProductImage);
                }
            }
            dismiss();
        }
    }


    /**
     * Showing hides the load text so that only the progress dots appear over the background.
     * Hiding leaves the load text as it is.
     */
    private void showProgress(final boolean show) {
        DotProgressBar progressBar = fragmentRoot.findViewById(ag.simplicity.lisa.opus.R.id.progressBar);
        View progressBarBackground = fragmentRoot.findViewById(R.id.progressBarBackground);
        TextView txtLoad = fragmentRoot.findViewById(R.id.textViewLoad);

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarBackground.setVisibility(View.VISIBLE);
            // reset load text view
            txtLoad.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBarBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the dimmed background visible with a message. A resId of 0 means no message, and the
     * text is set empty. onPostExecute and onCancelled use this after a failure.
     */
    private void showLoadInfoWithText(int resId) {
        fragmentRoot.findViewById(R.id.progressBarBackground).setVisibility(View.VISIBLE);
        TextView txtLoad = fragmentRoot.findViewById(R.id.textViewLoad);
        txtLoad.setVisibility(View.VISIBLE);
        if (resId == 0) {
            txtLoad.setText("");
        } else {
            txtLoad.setText(resId);
        }
    }

    /**
     * Cancelling here triggers onCancelled, which clears requestDetailsTask so a later retrieve
     * can start a new request. A stop does not cancel, since nothing would load the details again
     * when the sheet shows anew.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(requestDetailsTask != null) {
            requestDetailsTask.cancel(true);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each attach sends a detail-view statistic for the host activity.
        StatisticTask.Companion.sendStatisticInfo(StatisticType.BUYERDETAIL, requireActivity());
    }

    @Override
    public void onDestroyView() {
        // Clears the bitmap while the view still exists. findViewById returns null when the layout
        // lacks this view, and that case is skipped.
        ImageView productImageView = fragmentRoot.findViewById(R.id.imageViewProductImage);
        if (productImageView != null) {
            productImageView.setImageBitmap(null);
        }

        super.onDestroyView();
    }

    /**
     * Maps the task's status to a dialog. 401 asks the user to log in again. 403 shows the
     * server's message, or a default text when the message is empty or equals "forbidden" in any
     * letter case. 10 is the value the task sets for exceptions other than the missing-challenge
     * IOException and shows the connection dialog. Every other code, including other HTTP errors,
     * shows the server dialog.
     */
    private void handleRequestError(int errorStatusCode, String errorMessage) {
        switch (errorStatusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                showMessageLoginError();
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                if (errorMessage == null || "".equals(errorMessage) || "forbidden".equals(errorMessage.toLowerCase())) {
                    showNoPermissionError(this.getString(R.string.errorNoBoosterPermissionMessage));
                } else {
                    showNoPermissionError(errorMessage);
                }
                break;
            case 10:
                showMessageInternetError();
                break;
            default:
                showMessageServerError();
        }
    }


    /**
     * Connection and server errors close the sheet once acknowledged, because no details could
     * load.
     */
    private void showMessageInternetError() {
        fragmentRoot.findViewById(R.id.progressBarBackground).setVisibility(View.VISIBLE);
        openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
    }

    /**
     * Acknowledging deletes the stored login data and opens the login screen. The sheet itself is
     * not dismissed here.
     */
    private void showMessageLoginError() {
        openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WarehouseService.sharedInstance.deleteLoginData(getActivity());
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showMessageServerError() {
        fragmentRoot.findViewById(R.id.progressBarBackground).setVisibility(View.VISIBLE);
        openDialog(R.string.errorServerTitle, R.string.errorServerMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
    }

    private void showMessageNoColorSelectionError() {
        openDialog(R.string.infoNoColorTitle, R.string.infoNoColorMessage, null);
    }

    private void showMessageNoLotSelectionError() {
        openDialog(R.string.infoNoSelectionTitle, R.string.infoNoLotSelectionMessage, null);
    }

    private void showMessageNoSizeSelectionError() {
        openDialog(R.string.infoNoSelectionTitle, R.string.infoNoSizeSelectionMessage, null);
    }

    private void showMessageNotAvailable() {
        openDialog(R.string.infoNoSelectionTitle, R.string.infoNotAvailableMessage, null);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK returns a
     * MainBottomMenuActivity host to its news screen and does nothing extra for other hosts.
     */
    private void showNoPermissionError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle(R.string.permission_denied_title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(getActivity() instanceof MainBottomMenuActivity) {
                    ((MainBottomMenuActivity)getActivity()).returnToNews();
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMessageNoValidLotOrderSumError(int amountInCart, int maxOrderValueByLot) {
        String message = getString(R.string.infoNoValidLotOrderSumMessage, amountInCart, maxOrderValueByLot);
        openDialog(R.string.infoNoValidLotOrderSumTitle, message, null);
    }

    private void showMessageNoValidSizeOrderSumError(int amountInCart, int maxOrderValueBySize, String sizeName) {
        // The message shows how many more of the size can still be ordered: the cap minus what is
        // already in the cart.
        String message = getString(R.string.infoNoValidSizeOrderSumMessage,(maxOrderValueBySize - amountInCart), sizeName);
        openDialog(R.string.infoNoValidSizeOrderSumTitle, message, null);
    }

    private void showMessageNoValidLotOrderError(int maxOrderValueByLot) {
        String message = getString(R.string.infoNoValidLotOrderMessage, maxOrderValueByLot);
        openDialog(R.string.infoNoValidLotOrderTitle, message, null);
    }

    /**
     * Both overloads build a dialog that cannot be cancelled, whose OK button runs the given
     * listener. A null listener is replaced by one that does nothing, so OK then just closes the
     * dialog.
     */
    private void openDialog(int titleResId, int messageResId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(messageResId)
                .setTitle(titleResId);

        builder.setCancelable(false);

        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            };
        }

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as the overload above, but takes an already formatted message string instead of a
     * resource id.
     */
    private void openDialog(int titleResId, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setTitle(titleResId);

        builder.setCancelable(false);

        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            };
        }

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts statistic data to the product detail endpoint for one product id and decodes the JSON
     * reply into a BuyerProduct. The product, status code and error message are filled in on the
     * background thread and read on the main thread in onPostExecute, which either fills the sheet
     * or passes the failure to handleRequestError.
     */
    private class RequestDetailsTask extends AsyncTask<Void, Void, Boolean> {
        private BuyerProduct product;
        private String productId;
        /**
         * Stays 0 until a response code arrives. The catch block sets 401 or 10 instead.
         */
        private int statusCode = 0;
        private String errorMessage = "";

        public RequestDetailsTask(String productId) {
            super();
            this.productId = productId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Cancellation is checked between steps, so a sheet that is destroyed does not finish
            // the request or decode the response.
            if(isCancelled()) {
                return false;
            }

            // The body is the statistic data from WarehouseService, sent form-encoded.
            // Content-Length is its byte count in the platform's default charset, which getBytes()
            // without an argument uses.
            String postData = WarehouseService.sharedInstance.getStatisticData(getActivity());
            byte[] postDataBytes = postData.getBytes();
            String postDataLength = String.valueOf(postDataBytes.length);
            HttpURLConnection conn = null;
            try {
                // The URL is the stored server address, then the detail path, then the product id
                // appended directly.
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(BuyerDetailBottomSheet.this.getContext()) + WarehouseService.urlBuyerProductDetailServiceConstant + this.productId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", postDataLength);
                conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty ("Accept", "application/json");
                conn.setRequestProperty ("X-Api-Key", WarehouseService.xApiKeyConstant);
                conn.setDoOutput( true );

                if(isCancelled()) {
                    return false;
                }

                OutputStream outputStream = conn.getOutputStream();
                OutputStream out = new BufferedOutputStream(outputStream);
                //Write the request
                out.write(postDataBytes);

                out.flush();
                out.close();

                if(isCancelled()) {
                    return false;
                }
                //Get response
                statusCode = conn.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if(isCancelled()) {
                        return false;
                    }
                    product = WarehouseService.sharedInstance.decodeBuyerDetailResponse(conn.getInputStream());
                    return true;
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Only a 403 reads the error body, to get the message handleRequestError
                    // shows. Other non-OK codes keep the empty message.
                    errorMessage = WarehouseService.decodeBuyerRequestError(conn.getErrorStream());
                }
            } catch (Exception e) {
                // An IOException with exactly this message is treated as an unauthorized response.
                // Every other exception is mapped to 10, which handleRequestError turns into the
                // connection dialog.
                if(e instanceof IOException && "No authentication challenges found".equals(e.getMessage())) {
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    statusCode = 10;
                }
            } finally {
                // Disconnect runs on every path, including the early returns after cancellation
                // inside the try block.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, whatever the outcome, so that a later retrieveProductDetails can
            // start a new request.
            requestDetailsTask = null;

            // Results that arrive after the sheet has left its activity are dropped, apart from
            // clearing the task.
            if(getActivity() != null && isAdded()) {
                showProgress(false);

                if (success) {
                    // A successful reply without an id means the product cannot be shown, so the
                    // overlay stays up with an unavailable message.
                    if (product.getId() == null || product.getId().isEmpty()) {
                        showLoadInfoWithText(R.string.infoItemUnavailableLong);
                    } else {
                        selectedProduct = product;
                        // The color is cleared so that initDetailViews preselects the first
                        // available color of the newly loaded product.
                        setSelectedColor(null);
                        initDetailViews();
                    }
                } else {
                    handleRequestError(this.statusCode, this.errorMessage);
                    showLoadInfoWithText(0);
                }
            }
        }

        @Override
        protected void onCancelled() {
            requestDetailsTask = null;
            // Runs on the main thread after a cancel and leaves a blank overlay in place of the
            // progress dots.
            showProgress(false);
            showLoadInfoWithText(0);
        }
    }

}
