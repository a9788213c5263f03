/*
 * Extends Product with buyer-facing fields: an id, a quality label and notice, season data,
 * description lines, a number and discount values. Each field is a plain held value with no
 * checks. CartItem reads the discount price back and parses it as a double, so it must hold a
 * numeric string for discount sums to be non-zero.
 */
package ag.simplicity.lisa.model;

public class BuyerProduct extends Product {
	private String id;	
	private String qualityLabel;	
	private String qualityNotice;	
	private String season;
	private String[] descriptions;	
	private String number;	
	private String season_nr; 
	private String season_label;
	/**
	 * Kept as text, even though its setter takes an int.
	 */
	private String discountPercentage;
	private String discountPrice;
    
	public BuyerProduct() {
		super();
	}
	
    /**
     * Name and code go to Product's constructor, and the id is set afterwards through setId.
     */
    public BuyerProduct (String idIn, String name, String code) {
        super(name, code);
        this.setId(idIn);
    }    
    
    public String getId() {
        return this.id;
    }
    
    public void setId(final String id) {
        this.id = id;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }

    public void setQualityLabel(final String qualityLabel) {
        this.qualityLabel = qualityLabel;
    }

    public String getQualityNotice() {
        return qualityNotice;
    }

    public void setQualityNotice(final String qualityNotice) {
        this.qualityNotice = qualityNotice;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(final String season) {
        this.season = season;
    }    
        
    public String[] getDescriptions() {
        return descriptions;
    }
    
    public void setDescriptions(final String[] descriptions) {
        this.descriptions = descriptions;
    }

	public String getNumber() {
		return number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public String getSeason_nr() {
		return season_nr;
	}

	public void setSeason_nr(final String season_nr) {
		this.season_nr = season_nr;
	}

	public String getSeason_label() {
		return season_label;
	}

	public void setSeason_label(final String season_label) {
		this.season_label = season_label;
	}

	public String getDiscountPercentage() {
		return discountPercentage;
	}

	/**
	 * Converts the int to its decimal string, so 15 is stored as "15"; getDiscountPercentage
	 * returns null until this is called.
	 */
	public void setDiscountPercentage(final int discountPercentage) {
		this.discountPercentage = String.valueOf(discountPercentage);
	}

	public String getDiscountPrice() {
		return discountPrice;
	}

	/**
	 * Stored unparsed; CartItem.retrieveDiscountSum parses it with Double.parseDouble and yields
	 * 0.0 when it is null or not a number.
	 */
	public void setDiscountPrice(final String discountPrice) {
		this.discountPrice = discountPrice;
	}
}
