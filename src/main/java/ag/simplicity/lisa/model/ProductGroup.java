package ag.simplicity.lisa.model;

/**
 * A buyer product group; the id is appended to the group search URL and the name is shown in the
 * filter list.
 */
public class ProductGroup {
	private String id;
	private String name = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
