package gr.cyravio.plus4u.structures;

/**
 * Newsletter item with id, image URL and list parameters; image and text sizes start at 0.
 */
public class NewsletterItemObject {
	public String Id;
	public String ImageUrl;
	public String ListParams;

	public int Width = 0;
	public int Height = 0;

	public int TextWidth = 0;
	public int TextHeight = 0;
}
