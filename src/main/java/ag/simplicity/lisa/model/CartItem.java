/*
 * One cart line: a buyer product, the chosen color, an image, and a quantity given either as a lot
 * count or as per-size counts. A non-zero lotQuantity switches quantity and sums to lot mode;
 * otherwise the per-size array is summed. Sums multiply that piece count by a price string from
 * the product, and parse failures go to Crashlytics and give 0.0.
 */
package ag.simplicity.lisa.model;

import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CartItem {
	private BuyerProduct product;
	private ProductColor selectedColor;
	private Integer[] sizeQuantities;
	private int lotQuantity;
	private Bitmap image;
	
	public BuyerProduct getProduct() {
		return product;
	}
	public void setProduct(BuyerProduct product) {
		this.product = product;
	}
	public ProductColor getSelectedColor() {
		return selectedColor;
	}
	public void setSelectedColor(ProductColor selectedColor) {
		this.selectedColor = selectedColor;
	}
	
	public int getLotQuantity() {
		return lotQuantity;
	}
	public void setLotQuantity(int lotQuantity) {
		this.lotQuantity = lotQuantity;
	}
	public Integer[] getSizeQuantities() {
		return sizeQuantities;
	}
	public void setSizeQuantities(Integer[] sizeQuantities) {
		this.sizeQuantities = sizeQuantities;
	}	
	
	public double retrieveDiscountSum(){
		double quant = 0;
		

		// Lot mode wins whenever lotQuantity is non-zero, even if sizeQuantities is also set.
		if (lotQuantity!=0) quant = retrieveOverallLotQuantity();
		else
		quant = retrieveOverallSizeQuantity();
		double sum = 0.0;
		// A null or non-numeric discount price throws here; the exception is logged and recorded,
		// and the method returns 0.0.
		try{
			sum = quant * Double.parseDouble(this.product.getDiscountPrice());
		}
		catch (Exception e){
		    FirebaseCrashlytics.getInstance().log("Cart item"+" "+"sum calculation failed:");
		    FirebaseCrashlytics.getInstance().recordException(e);
		}
		return sum;
	}
	
	public double retrieveSum(){
		double quant = 0;
		

		if (lotQuantity!=0) quant = retrieveOverallLotQuantity();
		else
		quant = retrieveOverallSizeQuantity();
		double sum = 0.0;
		

		try{
			// Example: 8 pieces at a sale price of "12.50" give 100.0.
			sum = quant * Double.parseDouble(this.product.getSaleprice());
		}
		catch (Exception e){
		    FirebaseCrashlytics.getInstance().log("Cart item"+" "+"sum calculcation failed:");
		    FirebaseCrashlytics.getInstance().recordException(e);
		}
		return sum;
	}
	
	/**
	 * Multiplies the lot count by each lot-list entry and adds them up: lotQuantity 2 with lot
	 * list [1, 2, 1] gives 8 pieces. Returns 0 without a selected color or lot list.
	 */
	private int retrieveOverallLotQuantity(){
		int quant = 0;
		
		if (getSelectedColor()!=null && getSelectedColor().getLotList() != null){
		for (Integer item : getSelectedColor().getLotList())
			quant = quant + lotQuantity * item;
		}
		
		return quant;
	}
	
	/**
	 * Adds the per-size counts, or returns 0 when no array is set.
	 */
	private int retrieveOverallSizeQuantity(){
		int quant = 0;
		
		if (sizeQuantities!=null)
		for (Integer item : sizeQuantities) quant = quant + item;
		
		return quant;
	}
	
	public Bitmap getImage() {
		return image;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
	

	public int retrieveOverallQuantity(){
		
		if (lotQuantity!=0) return retrieveOverallLotQuantity();
		else
		return retrieveOverallSizeQuantity();
	}
	
}
