/*
 * Base product record with a name, code, prices held as strings, delivery date, image data, a list
 * of ProductColor variants and outfit references. Several string fields start as empty strings
 * rather than null. Color lookups and counts walk the color list and rely on each color's
 * isAvailable. setAvailability turns a text code into one of two integer constants.
 */
package ag.simplicity.lisa.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Product {
	private String name="";
	private String code="";
	private String trade="";
	private String label;
	private String currency="";
	private String deliverydate="";
	private String saleprice;
	private String retailPrice;
	private String commoditygroup;
	private boolean hotseller = false;
	private String imagePath;
	private List<ProductColor> colors = new ArrayList<>();
	private List<String> outfitReferences = new ArrayList<>();
	private Bitmap imageBitmap;
	
	/**
	 * Stays 0, which matches neither constant, until setAvailability runs.
	 */
	private int availability;	
	
	public static final int AVAILABILITY_FULL = 1;
	public static final int AVAILABILITY_NULL = -1;
	
	public Product() {
	}
	
    public Product (String name, String code) {	
		this();
		this.name=name;
		this.code=code;		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public String getDeliverydate() {
		return deliverydate;
	}

	public void setDeliverydate(String deliverydate) {
		this.deliverydate = deliverydate;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getTrade() {
		return trade;
	}

	public void setTrade(String trade) {
		this.trade = trade;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Recreates an empty list if the field is null, so callers can add colors to the returned list
	 * directly.
	 */
	public List<ProductColor> getColors() {
		if(colors == null){
			colors = new ArrayList<ProductColor>();
		}
		return colors;
	}
	
	/**
	 * A null or empty code returns null without searching; otherwise this returns the first color
	 * with an equal code, or null.
	 */
	public ProductColor getColorByCode(String code){
		if(code!=null && !"".equals(code)){
			for (int i=0;i<getColors().size();i++) {
				if (code.equals(getColors().get(i).getCode())) return getColors().get(i);
			}
		}
		
		return null;
	}
	
	public void setHotseller(boolean hotseller) {
		this.hotseller = hotseller;
	}
	
	public boolean isHotseller() {
		return hotseller;
	}

	/**
	 * "2" and "full" map to AVAILABILITY_FULL, and "1" and "partial" also map to
	 * AVAILABILITY_FULL. Any other value, null included, maps to AVAILABILITY_NULL.
	 */
	public void setAvailability(String value) {
		if("2".equals(value) || "full".equals(value)) {
			availability = AVAILABILITY_FULL;
		} else if("1".equals(value)  || "partial".equals(value)) {
			availability = AVAILABILITY_FULL;
		} else {
			availability = AVAILABILITY_NULL;
		}
	}

	public int getAvailability() {
		return availability;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getCommoditygroup() {
		return commoditygroup;
	}

	public void setCommoditygroup(String commoditygroup) {
		this.commoditygroup = commoditygroup;
	}

	public String getSaleprice() {
		return saleprice;
	}

	public void setSaleprice(String saleprice) {
		this.saleprice = saleprice;
	}

	public String getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(String retailPrice) {
		this.retailPrice = retailPrice;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
	
	public Bitmap getImageBitmap() {
		return this.imageBitmap;
	}
	
	/**
	 * Same lazy creation as getColors.
	 */
	public List<String> getOutfitReferences() {
		if(outfitReferences==null) outfitReferences=new ArrayList<String>();
		return outfitReferences;
	}
	
	/**
	 * Returns the first color in list order whose isAvailable is true, meaning it has a size
	 * flagged available or with non-zero stock; returns null if there is none.
	 */
	public ProductColor getFirstAvailableColor() {
		for(ProductColor color : colors) {
			if(color.isAvailable()) {
				return color;
			}
		}
		
		return null;
	}
	
	/**
	 * Example: three colors, one of which has no flagged size and no stock, give 2.
	 */
	public int getAvailableColorCount() {
		int count = 0;
		for(ProductColor color : colors) {
			if(color.isAvailable()) {
				count++;
			}
		}
		
		return count;
	}
	
}
