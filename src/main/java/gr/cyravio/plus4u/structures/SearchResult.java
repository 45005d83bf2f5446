package gr.cyravio.plus4u.structures;

/**
 * One product of a full search result.
 */
public class SearchResult {
	private String perNumber;

	public String getPerNumber() {
		return perNumber;
	}

	public void setPerNumber(String value) {
		perNumber = value;
	}

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	private String price;

	public String getPrice() {
		return price;
	}

	public void setPrice(String value) {
		price = value;
	}

	private String priceOld;

	public String getPriceOld() {
		return priceOld;
	}

	public void setPriceOld(String value) {
		priceOld = value;
	}

	private String category;

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		category = value;
	}

	private String subCategory;

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String value) {
		subCategory = value;
	}

	private String iconURL;

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String value) {
		iconURL = value;
	}

	private String iconURLDate;

	public void setIconURLDate(String value) {
		iconURLDate = value;
	}
}
