/*
 * One color variant of a product: a code, name, hex value, image paths, per-size entries, and a
 * lot list giving pieces per size within one lot. Setting the lot list also computes a capped
 * maximum number of lots from size stock, and setting the path replaces the image list with that
 * single path. calculateAvailability looks only at size flags, while isAvailable also counts
 * stock.
 */
package ag.simplicity.lisa.model;

import java.util.ArrayList;
import java.util.List;

public class ProductColor {
	/**
	 * Upper bound on the computed maximum lot order.
	 */
	private static final int MAX_ORDER_VALUE_FOR_LOT = 5;
	
	private String id;
	private String code;	
	private String name;
	/**
	 * Hex value used until setHex is called.
	 */
	private String hex = "FFFFFFFF";
	private String path;
	private boolean allSizesAvailable = true;
	private boolean comingSoon = false;
	private List<ProductSize> sizes;
	private Integer[] lotList;
	private Integer maxOrderValueForLot = 0;
	private String deliverydate;
    private List<String> images;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	

	public String getHex() {
		return hex;
	}

	public void setHex(String hex) {
		this.hex = hex;
	}
	
	public String getPath() {
		return path;
	}

	/**
	 * Any earlier image list is replaced by a new one-element list holding this path, so more
	 * images need setImages after setPath.
	 */
	public void setPath(String path) {
		this.path = path;
		List imageList=new ArrayList();
		imageList.add(path);
		setImages(imageList);
	}
	
	public List<ProductSize> getSizes() {
		if(sizes==null) {
			sizes=new ArrayList<ProductSize>();
		}
		return sizes;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean areAllSizesAvailable() {
		return allSizesAvailable;
	}

	public void setAllSizesAvailable(boolean allSizesAvailable) {
		this.allSizesAvailable = allSizesAvailable;
	}
	
	public Integer[] getLotList() {
		return lotList;
	}
	
	public void setLotList(Integer[] lotList) {
		this.lotList = lotList;
		// The maximum is computed once here from the sizes present at this moment, so sizes must
		// be filled before this call. Later stock changes are not reflected until the lot list is
		// set again.
		this.maxOrderValueForLot = retrieveMaxOrderValueforLot();
	}
	
	/**
	 * Max Auftragsmenge: 
	 * Es wird der Mindestbestand in Verhältnis zur lotList ermittelt. 
	 * Wenn der Rückwert kleiner fünf ist, wird der Wert übernommen (akutell wird 5 Maximum gesetzt)
	 */
	private Integer retrieveMaxOrderValueforLot(){
		// Entry i of the lot list pairs with size i. Each non-zero lot value limits lots to that
		// size's stock divided by it, rounded down, and the smallest limit is capped at 5.
		// Example: stocks 12 and 7 with lot values 2 and 3 give limits 6 and 2, so the result is
		// 2. If every lot value is 0 the limit stays at Integer.MAX_VALUE and the result is 5;
		// with no lot list the result is 0.
		Integer maxValue = Integer.MAX_VALUE;

		if (getLotList()!=null && getSizes()!=null){
			
			for (int i=0;i<getSizes().size();i++){
				ProductSize pSize = getSizes().get(i);
				Integer lotValue = getLotList()[i];
				if (lotValue!=0){
					Integer val = pSize.getStock()/ lotValue;
					maxValue = Math.min(maxValue, val);
				}
			}
			return maxValue < MAX_ORDER_VALUE_FOR_LOT ? maxValue : MAX_ORDER_VALUE_FOR_LOT;
		}
		
		return 0;
	}
	
	public Integer getMaxOrderValueForLot() {
		return maxOrderValueForLot;
	}
	
	/**
	 * Returns the first size whose code equals sizeCode, or null.
	 */
	public ProductSize findSizeById(String sizeCode){
		if (getSizes()!=null)
		for (ProductSize item:getSizes()){
			if (sizeCode.equals(item.getCode())) return item;
		}
		return null;
	}

	public boolean isComingSoon() {
		return comingSoon;
	}

	public void setComingSoon(boolean comingSoon) {
		this.comingSoon = comingSoon;
	}

	public String getDeliverydate() {
		return deliverydate;
	}

	public void setDeliverydate(String deliverydate) {
		this.deliverydate = deliverydate;
	}

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

	/**
	 * Only the isAvailable flag counts here, and stock is not checked.
	 */
	public int calculateAvailability() {
		List<ProductSize> availableSizes=new ArrayList<ProductSize>();
		
		for(ProductSize size : getSizes()) {
			if(size.isAvailable()) {
				availableSizes.add(size);
			}
		}
		
		// With no sizes, or none flagged available, this returns AVAILABILITY_NULL.
		if(availableSizes.isEmpty()) {
			return Product.AVAILABILITY_NULL;
		} else {
			return Product.AVAILABILITY_FULL;
		}
	}
	
	/**
	 * A size counts if it is flagged available or has non-zero stock; an empty size list gives
	 * false.
	 */
	public boolean isAvailable() {
	    for (ProductSize productSize : getSizes()) {
            if (productSize.isAvailable() || productSize.getStock() != 0) {
                return true;
            }
        }

		return false;
	}
}
