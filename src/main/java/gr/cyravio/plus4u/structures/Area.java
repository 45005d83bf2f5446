/*
 * Store area entry holding a display text and a value, plus an index that is -1 unless a
 * constructor sets it.
 */
package gr.cyravio.plus4u.structures;

import gr.cyravio.plus4u.statics.GlobalStorage;

/**
 * Περιοχή καταστημάτων
 */
public class Area {
	public String value;
	public String text;
	public int index = -1;

	public Area() {
		value = "";
		text = "";
	}

	public Area(String text, String value) {
		this.text = text;
		this.value = value;
		try {
			// index takes the current size of GlobalStorage.Areas, which is the position the area
			// gets if appended next; an exception leaves it at -1.
			index = GlobalStorage.Areas.size();
		} catch (Exception e) {
		}
	}

	public Area(String text, String value, int index) {
		this.text = text;
		this.value = value;
		this.index = index;
	}
}
