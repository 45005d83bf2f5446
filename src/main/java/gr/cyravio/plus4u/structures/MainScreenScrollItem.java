/*
 * Scroll entry for the main screen; its strings start empty, Bar at 0 and ExternalBrowser false,
 * so none is null until reassigned.
 */
package gr.cyravio.plus4u.structures;

public class MainScreenScrollItem {
	public String Id = "";
	public String Title = "";
	public String ImageUrl = "";
	public String LandscapeImageURL = "";
	public String LinkUrl = "";
	public int Bar = 0;
	public boolean ExternalBrowser = false;
}
