/*
 * Holds a wishlist product's data as strings and flags. The image URL is derived from the id by
 * fixImage, which runs only in the five-argument constructor and in setId. Assigning the public id
 * field directly leaves image unchanged.
 */
package gr.cyravio.plus4u.structures;

public class WishlistItemObject {

	public String id;
	public String title;
	public String quantity = "1";
	public String price;
	public String image;
	public String productStatus;
	public String availability = "";
	public Boolean isExpired = false;
	public boolean isSelected = false;

	public String category;
	public String subCat2;
	public String developer;

	/**
	 * This constructor leaves id and image null; call setId afterwards to get an image URL.
	 */
	public WishlistItemObject() {
		productStatus = null;
		availability = "";
		isSelected = false;
	}

	public WishlistItemObject(String id, String title, String quantity, String price, String productStatus) {
		super();
		this.availability = "";
		this.isSelected = false;

		this.id = id;
		this.title = title;
		this.quantity = quantity;
		this.price = price;
		this.productStatus = productStatus;

		fixImage(id);
	}


	public void setId(String id) {
		this.id = id;
		fixImage(id);
	}

	// Method. Get image based on id.
    private void fixImage(String id) {
        // The first three characters of the id name the folder. For example, "ABC123" gives
        // images/ABC/SMALL/ABC123.jpg. An id shorter than three characters makes substring throw,
        // and a null id throws as well.
        String sub = id.substring(0, 3);
        this.image = "https://www.plus4u.gr/images/" + sub + "/SMALL/" + id + ".jpg";
    }
}
