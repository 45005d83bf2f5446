package gr.cyravio.plus4u.structures;

/**
 * Κλάση για το κεντρικό banner
 */
public class MainScreenBanner {
	public String link;
	public String image;
	public String title;

	/**
	 * All fields start empty so they are never null.
	 */
	public MainScreenBanner() {
		link = "";
		image = "";
		title = "";
	}
}
