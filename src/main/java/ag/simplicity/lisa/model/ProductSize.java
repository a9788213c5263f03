package ag.simplicity.lisa.model;

/**
 * One size of a product color. name and pantsLength start as "" and not null; an empty
 * pantsLength means the size belongs to no leg-length group.
 */
public class ProductSize {
	private String code;
	private String name = "";
	private int stock;
	private boolean available;
	private String pantsLength = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String getPantsLength() {
		return pantsLength;
	}

	public void setPantsLength(String pantsLength) {
		this.pantsLength = pantsLength;
	}
}
