/*
 * Collects wishlist items and keeps a running totalPrice. addItem is the only method here that
 * changes that total. totalItems, status and isResultOK only get defaults here.
 */
package gr.cyravio.plus4u.structures;

import com.galneno.controls.statics.ErrorHandler;

import java.util.ArrayList;

public class WishlistDataObject {

	public ArrayList<WishlistItemObject> items;
	public String status;
	public Float totalPrice;
	public int totalItems;
	public boolean isResultOK;
	
	public WishlistDataObject() {
		this.items = new ArrayList<WishlistItemObject>();
		this.totalPrice = 0f;
		this.totalItems = 0;
		this.isResultOK = false;
	}
	
	public void addItem(WishlistItemObject wlio) {
		try {
			// A quantity of "2" and a price of "4.5" add 9.0 to the total. If either string fails
			// to parse, nothing is added and the item is marked expired, but it is still appended.
			Float price = Integer.parseInt(wlio.quantity) * Float.parseFloat(wlio.price);
			this.totalPrice += price;
		} catch (Exception e){
			wlio.isExpired = true;
			ErrorHandler.PrintError(e);
		}

		this.items.add(wlio);
	}
	
}
