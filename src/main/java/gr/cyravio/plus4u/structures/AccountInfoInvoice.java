/*
 * Invoice details record with public fields. copyClass makes a shallow copy through Object.clone,
 * reports any exception to ErrorHandler and returns null in that case.
 */
package gr.cyravio.plus4u.structures;

import com.galneno.controls.statics.ErrorHandler;

public class AccountInfoInvoice implements Cloneable {
	/**
	 * Both flags start false, and every String field starts null.
	 */
	public boolean isDummy = false;
	public boolean isDefault = false;
	public String title;
	public String profession;
	public String company;
	public String address;
	public String afm;
	public String doy;
	public String phone;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Δημιουργεί αντίγραφο της κλάσης
	 */
	public AccountInfoInvoice copyClass() {
		try {
			return (AccountInfoInvoice) clone();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		return null;
	}
}
