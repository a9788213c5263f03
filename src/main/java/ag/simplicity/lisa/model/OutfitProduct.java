package ag.simplicity.lisa.model;

/**
 * One article of an outfit: the model code and color it refers to, the size chosen for the order
 * ("" until a size is chosen) and the product details once they are loaded (null before).
 */
public class OutfitProduct {
	private String productNumber;
	private String colorCode;
	private String sizeCode = "";
	private Product product;

	public String getProductNumber() {
		return productNumber;
	}

	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
