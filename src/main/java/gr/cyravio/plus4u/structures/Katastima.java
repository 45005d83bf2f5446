package gr.cyravio.plus4u.structures;

/**
 * Η κλάση για τα καταστήματα
 */
public class Katastima implements Comparable<Object> {
	/**
	 * Η καταστηματική αλυσίδα του καταστήματος
	 */
	public String Name;
	/**
	 * Η περιοχή που ανήκει το κατάστημα
	 */
	public String Description;
	public String Address;
	public String TK;
	public String Phone;
	public String Fax;
	public String Email;
	public String Contact;
	/**
	 * Πρωί
	 */
	public String Hours;
	/**
	 * Απόγευμα
	 */
	public String ServiceHours;
	/**
	 * Λατ/Λονγκ
	 */
	public String Coordinates;
	/**
	 * Η απόσταση από το κατάστημα
	 */
	public double Distance = 0.0;

	public Katastima() {
		Name = "";
		Description = "";
		Address = "";
		TK = "";
		Phone = "";
		Fax = "";
		Email = "";
		Contact = "";
		Hours = "";
		ServiceHours = "";
		Coordinates = "";
	}

	/**
	 * Αντιγράφει τα στοιχεία του δοσμένου καταστήματος στην κλάση
	 */
	public Katastima(Katastima katastima) {
		// All fields are copied by reference; since they are Strings and a double, the copy is
		// independent.
		Name = katastima.Name;
		Description = katastima.Description;
		Address = katastima.Address;
		TK = katastima.TK;
		Phone = katastima.Phone;
		Fax = katastima.Fax;
		Email = katastima.Email;
		Contact = katastima.Contact;
		Hours = katastima.Hours;
		ServiceHours = katastima.ServiceHours;
		Coordinates = katastima.Coordinates;
		Distance = katastima.Distance;
	}

	@Override
	public int compareTo(Object another) {
		// Stores sort by ascending Distance. For example, distances 2.5 and 1.0 order as 1.0 then
		// 2.5. Passing a non-Katastima throws ClassCastException.
		double objDistance = ((Katastima) another).Distance;

		// NaN distances compare as greater than everything, including themselves, which breaks
		// ordering consistency.
		return Distance < objDistance ? -1 : (Distance == objDistance ? 0 : 1);
	}
}
