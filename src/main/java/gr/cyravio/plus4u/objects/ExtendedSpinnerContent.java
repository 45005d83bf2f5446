package gr.cyravio.plus4u.objects;

/**
 * One entry of an ExtendedSpinner: the text shown and the values its owner keeps with it.
 */
public class ExtendedSpinnerContent {
	public String Text = "";
	public String Tag;

	public String stringValue1;
	public int intValue1;
	public int intValue2;
	public boolean booleanValue1;

	public Object object;
}
