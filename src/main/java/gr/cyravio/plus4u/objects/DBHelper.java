package gr.cyravio.plus4u.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.activities.NewMain;

/**
 * Local store of the basket and of the orders the user has placed or looked up.
 *
 * <p>Every method opens the database on demand, so the same helper keeps working after close().
 * Prices are kept as text, exactly as they came (server string or Float.toString), because the
 * callers read them back with Float.parseFloat.</p>
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "plus4u.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_BASKET = "basket";
	private static final String TABLE_ORDERS = "orders";

	/**
	 * The quantity of one basket row never goes above the basket screen's own limit.
	 */
	private static final int MAX_QUANTITY = 99;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_BASKET + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "itemID TEXT UNIQUE, "
				+ "itemTitle TEXT, "
				+ "itemPrice TEXT, "
				+ "itemQuantity INTEGER, "
				+ "itemImage TEXT, "
				+ "itemAvailability TEXT, "
				+ "isItemPromo INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_ORDERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "orderID TEXT UNIQUE, "
				+ "totalprice TEXT, "
				+ "totalitems INTEGER, "
				+ "status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BASKET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
		onCreate(db);
	}

	// ===== BASKET ===========================================================================

	/**
	 * One row per basket product: itemID, itemTitle, itemPrice (unit price), itemQuantity,
	 * itemImage, itemAvailability, isItemPromo. The caller closes the cursor.
	 */
	public Cursor getBasketItems() {
		return getReadableDatabase().query(TABLE_BASKET,
				new String[] { "_id", "itemID", "itemTitle", "itemPrice", "itemQuantity", "itemImage", "itemAvailability", "isItemPromo" },
				null, null, null, null, "_id ASC");
	}

	/**
	 * Puts a product in the basket. A product already there gets the quantity added to it and
	 * its details refreshed.
	 */
	public void addItemToOrder(String itemId, String title, float price, int quantity, String image, String availability, int isPromo) {
		SQLiteDatabase db = getWritableDatabase();

		int existing = 0;
		Cursor cursor = db.query(TABLE_BASKET, new String[] { "itemQuantity" }, "itemID = ?", new String[] { itemId }, null, null, null);
		try {
			if (cursor.moveToFirst())
				existing = cursor.getInt(0);
		} finally {
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("itemID", itemId);
		values.put("itemTitle", title);
		values.put("itemPrice", String.valueOf(price));
		values.put("itemQuantity", Math.min(existing + quantity, MAX_QUANTITY));
		values.put("itemImage", image);
		values.put("itemAvailability", availability);
		values.put("isItemPromo", isPromo);

		if (existing > 0)
			db.update(TABLE_BASKET, values, "itemID = ?", new String[] { itemId });
		else
			db.insert(TABLE_BASKET, null, values);

		UpdateNewMainBasketBadge();
	}

	public void deleteItemFromBasket(String itemId) {
		getWritableDatabase().delete(TABLE_BASKET, "itemID = ?", new String[] { itemId });

		UpdateNewMainBasketBadge();
	}

	public void changeQuantity(int quantity, String itemId) {
		ContentValues values = new ContentValues();
		values.put("itemQuantity", quantity);
		getWritableDatabase().update(TABLE_BASKET, values, "itemID = ?", new String[] { itemId });

		UpdateNewMainBasketBadge();
	}

	public void changePrice(String itemId, String price) {
		ContentValues values = new ContentValues();
		values.put("itemPrice", price);
		getWritableDatabase().update(TABLE_BASKET, values, "itemID = ?", new String[] { itemId });
	}

	public void changeAvailability(String itemId, String availability) {
		ContentValues values = new ContentValues();
		values.put("itemAvailability", availability);
		getWritableDatabase().update(TABLE_BASKET, values, "itemID = ?", new String[] { itemId });
	}

	/**
	 * The stored unit price of a basket product, or null when the product is not in the basket.
	 */
	public String getSingleBasketItem(String itemId) {
		Cursor cursor = getReadableDatabase().query(TABLE_BASKET, new String[] { "itemPrice" }, "itemID = ?", new String[] { itemId }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Opens the database ahead of a run of reads; the connection also takes the writes that
	 * follow.
	 */
	public void openRO() {
		getReadableDatabase();
	}

	/**
	 * Sum of the quantities in the basket (the number on the basket badge).
	 */
	public int getTotalQuantity() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(itemQuantity) FROM " + TABLE_BASKET, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void emptyBasket() {
		getWritableDatabase().delete(TABLE_BASKET, null, null);

		UpdateNewMainBasketBadge();
	}

	/**
	 * Refreshes the basket badge of the main screen, on its UI thread.
	 */
	public void UpdateNewMainBasketBadge() {
		try {
			final Activity main = NewMain.staticThis;
			if (main instanceof NewMain)
				main.runOnUiThread(() -> ((NewMain) main).UpdateBasketBadge());
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Keeps the "basket" GET parameter of the remote requests in step with the basket, as
	 * "id x quantity" pairs ("12x2,15x1"); false, or an empty basket, removes it.
	 */
	public void FixBasketGETParameter(boolean enable) {
		String basket = "";

		if (enable) {
			Cursor cursor = getBasketItems();
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					basket += (basket.length() > 0 ? "," : "") + cursor.getString(cursor.getColumnIndex("itemID")) + "x" + cursor.getInt(cursor.getColumnIndex("itemQuantity"));
				}
			} finally {
				cursor.close();
			}
			close();
		}

		if (basket.length() > 0)
			Remote.ExtraGetParams.put("basket", basket);
		else
			Remote.ExtraGetParams.remove("basket");
	}

	// ===== ORDERS ===========================================================================

	/**
	 * Stores an order; an order already stored under the same number is replaced.
	 */
	public void addOrder(String orderId, float totalPrice, int totalQuantity, String status) {
		ContentValues values = new ContentValues();
		values.put("orderID", orderId);
		values.put("totalprice", String.valueOf(totalPrice));
		values.put("totalitems", totalQuantity);
		values.put("status", status);
		getWritableDatabase().insertWithOnConflict(TABLE_ORDERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Columns orderID, totalitems, totalprice, status; newest order number first. The caller
	 * closes the cursor.
	 */
	public Cursor returnOrders() {
		return getReadableDatabase().query(TABLE_ORDERS,
				new String[] { "_id", "orderID", "totalitems", "totalprice", "status" },
				null, null, null, null, "orderID DESC");
	}

	public void emptyOrders() {
		getWritableDatabase().delete(TABLE_ORDERS, null, null);
	}
}
