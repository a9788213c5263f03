package ag.simplicity.lisa.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An outfit with its articles. name starts as "" and not null, because an empty name shows a
 * placeholder. The image path holds a "{size}" placeholder.
 */
public class Outfit {
	private String id;
	private String name = "";
	private String imagePath;
	private Bitmap imageBitmap;
	private List<OutfitProduct> products = new ArrayList<>();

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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	/**
	 * Returns the live list and never null, so the articles are filled through it.
	 */
	public List<OutfitProduct> getProducts() {
		if (products == null) {
			products = new ArrayList<OutfitProduct>();
		}
		return products;
	}
}
