package gr.cyravio.plus4u.structures;

/**
 * The daily special offer.
 */
public class Special {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	private String developer;

	public void setDeveloper(String value) {
		developer = value;
	}

	private String subcat2;

	public void setSubcat2(String value) {
		subcat2 = value;
	}

	private String price;

	public String getPrice() {
		return price;
	}

	public void setPrice(String value) {
		price = value;
	}

	private String priceOld;

	public void setPriceOld(String value) {
		priceOld = value;
	}

	/**
	 * Seconds until the offer ends; null when the feed gave none.
	 */
	private Integer timeLeft;

	public Integer getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(Integer value) {
		timeLeft = value;
	}

	private String descr1;

	public String getDescr1() {
		return descr1;
	}

	public void setDescr1(String value) {
		descr1 = value;
	}

	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String value) {
		image = value;
	}

	private String imageDate;

	public void setImageDate(String value) {
		imageDate = value;
	}

	private String imageBig;

	public void setImageBig(String value) {
		imageBig = value;
	}

	private String imageBigDate;

	public void setImageBigDate(String value) {
		imageBigDate = value;
	}

	private Integer imageCount;

	public void setImageCount(Integer value) {
		imageCount = value;
	}

	private String productImage;

	public String getProductImage() {
		return productImage;
	}

	public void setProductImage(String value) {
		productImage = value;
	}

	private String productImageDate;

	public void setProductImageDate(String value) {
		productImageDate = value;
	}

	private String imagePrice;

	public String getImagePrice() {
		return imagePrice;
	}

	public void setImagePrice(String value) {
		imagePrice = value;
	}

	private String imagePriceDate;

	public void setImagePriceDate(String value) {
		imagePriceDate = value;
	}
}
