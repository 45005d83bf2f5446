/*
 * Mutable address record with public fields and a shallow copy. copyClass relies on Object.clone,
 * which works because the class implements Cloneable; if clone throws anyway, the error goes to
 * ErrorHandler and the caller gets null.
 */
package gr.cyravio.plus4u.structures;

import com.galneno.controls.statics.ErrorHandler;

public class AccountInfoAddress implements Cloneable {
	public String title;
	public String address;
	public String addressno;
	public String phone;
	public String phone2;
	public String city;
	public String tk;
	public String comment;
	/**
	 * area starts as the string "4", countryGreece as true, and both flags as false.
	 */
	public String area = "4";
	public boolean countryGreece = true;
	public boolean isDefault = false;
	public boolean isDummy = false;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy shares the String references of the original; the fields are only copied, not
		// duplicated.
		return super.clone();
	}

	/**
	 * Δημιουργεί αντίγραφο της κλάσης
	 */
	public AccountInfoAddress copyClass() {
		try {
			return (AccountInfoAddress) clone();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		return null;
	}
}
