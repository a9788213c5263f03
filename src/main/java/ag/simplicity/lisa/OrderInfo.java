package ag.simplicity.lisa;

import ag.simplicity.lisa.model.OutfitProduct;
import ag.simplicity.lisa.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the order in progress, shared by the detail, delivery choice, order form, privacy, barcode
 * and confirmation screens. resetOrderInfo clears it once an order is finished or cancelled.
 */
public class OrderInfo {

	private static final OrderInfo instance = new OrderInfo();

	/**
	 * true: the order goes to a consumer (L2C), false: to the store (L2Store).
	 */
	private boolean l2C;
	/**
	 * true: a single product order, false: an outfit order.
	 */
	private boolean productOrder;

	private String customerName = "";
	private String customerFirstName = "";
	private String customerLastName = "";
	private String customerPhone;
	private String customerMail = "";
	private String customerL2CStreet = "";
	private String customerL2CStreetNumber = "";
	private String customerL2CPostalCode = "";
	private String customerL2CCity = "";
	private String customerL2CCountry = "";

	private String modelCode;
	private String colorCode;
	private String sizeId;

	private String lastOrderId;
	private String gtin;
	private String defaultImageURL;

	private List<OutfitProduct> selectedOutfitProducts = new ArrayList<>();

	private OrderInfo() {
	}

	public static OrderInfo getInstance() {
		return instance;
	}

	public boolean isL2C() {
		return l2C;
	}

	/**
	 * Same flag as isL2C; Kotlin reads and writes it as the property l2C as well as isL2C.
	 */
	public boolean getL2C() {
		return l2C;
	}

	public void setL2C(boolean l2C) {
		this.l2C = l2C;
	}

	public boolean isProductOrder() {
		return productOrder;
	}

	public void setProductOrder(boolean productOrder) {
		this.productOrder = productOrder;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public String getCustomerMail() {
		return customerMail;
	}

	public void setCustomerMail(String customerMail) {
		this.customerMail = customerMail;
	}

	public String getCustomerL2CStreet() {
		return customerL2CStreet;
	}

	public void setCustomerL2CStreet(String customerL2CStreet) {
		this.customerL2CStreet = customerL2CStreet;
	}

	public String getCustomerL2CStreetNumber() {
		return customerL2CStreetNumber;
	}

	public void setCustomerL2CStreetNumber(String customerL2CStreetNumber) {
		this.customerL2CStreetNumber = customerL2CStreetNumber;
	}

	public String getCustomerL2CPostalCode() {
		return customerL2CPostalCode;
	}

	public void setCustomerL2CPostalCode(String customerL2CPostalCode) {
		this.customerL2CPostalCode = customerL2CPostalCode;
	}

	public String getCustomerL2CCity() {
		return customerL2CCity;
	}

	public void setCustomerL2CCity(String customerL2CCity) {
		this.customerL2CCity = customerL2CCity;
	}

	/**
	 * Stores a consumer order: the two flags, the ordered product and the customer's address.
	 */
	public void setL2CInfo(boolean l2C, boolean productOrder, String modelCode, String colorCode, String sizeId,
						   String customerName, String customerFirstName, String customerLastName, String customerMail,
						   String customerL2CStreet, String customerL2CPostalCode, String customerL2CCity,
						   String customerL2CCountry, String customerL2CStreetNumber) {
		this.l2C = l2C;
		this.productOrder = productOrder;
		this.modelCode = modelCode;
		this.colorCode = colorCode;
		this.sizeId = sizeId;
		this.customerName = customerName;
		this.customerFirstName = customerFirstName;
		this.customerLastName = customerLastName;
		this.customerMail = customerMail;
		this.customerL2CStreet = customerL2CStreet;
		this.customerL2CPostalCode = customerL2CPostalCode;
		this.customerL2CCity = customerL2CCity;
		this.customerL2CCountry = customerL2CCountry;
		this.customerL2CStreetNumber = customerL2CStreetNumber;
	}

	public String getModelCode() {
		return modelCode;
	}

	public String getColorCode() {
		return colorCode;
	}

	public String getSizeId() {
		return sizeId;
	}

	public String getLastOrderId() {
		return lastOrderId;
	}

	public void setLastOrderId(String lastOrderId) {
		this.lastOrderId = lastOrderId;
	}

	public String getGtin() {
		return gtin;
	}

	public void setGtin(String gtin) {
		this.gtin = gtin;
	}

	/**
	 * The URL keeps its "{size}" placeholder.
	 */
	public String getDefaultImageURL() {
		return defaultImageURL;
	}

	public void setDefaultImageURL(String defaultImageURL) {
		this.defaultImageURL = defaultImageURL;
	}

	/**
	 * Never null.
	 */
	public List<OutfitProduct> getSelectedOutfitProducts() {
		return selectedOutfitProducts;
	}

	public void setSelectedOutfitProducts(ArrayList<OutfitProduct> selectedOutfitProducts) {
		this.selectedOutfitProducts = selectedOutfitProducts != null ? selectedOutfitProducts : new ArrayList<OutfitProduct>();
	}

	/**
	 * The latest delivery date ("yyyy-MM-dd") among the selected outfit articles, so the hint covers
	 * the slowest article. Dates compare as text, which orders this format correctly. Returns ""
	 * when no article has a date, which means immediate delivery.
	 */
	public String retrieveHighestDeliveryDateFromOutfitProducts() {
		String highestDate = "";
		for (OutfitProduct outfitProduct : selectedOutfitProducts) {
			Product product = outfitProduct.getProduct();
			if (product != null && product.getDeliverydate() != null && product.getDeliverydate().compareTo(highestDate) > 0) {
				highestDate = product.getDeliverydate();
			}
		}
		return highestDate;
	}

	public void resetOrderInfo() {
		l2C = false;
		productOrder = false;
		customerName = "";
		customerFirstName = "";
		customerLastName = "";
		customerPhone = null;
		customerMail = "";
		customerL2CStreet = "";
		customerL2CStreetNumber = "";
		customerL2CPostalCode = "";
		customerL2CCity = "";
		customerL2CCountry = "";
		modelCode = null;
		colorCode = null;
		sizeId = null;
		lastOrderId = null;
		gtin = null;
		defaultImageURL = null;
		selectedOutfitProducts = new ArrayList<>();
	}
}
