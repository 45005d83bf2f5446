/*
 * One widget list row as parsed from the feed JSON, plus its icon bitmap once loaded.
 */
package gr.cyravio.plus4u.widget;

import android.graphics.Bitmap;

import java.io.Serializable;

public class WidgetDataItem implements Serializable {
	
	private static final long serialVersionUID = -8742260259408621401L;
	
	public String id;
	public String type;
	public String text;
	public String icon;
	public String link;
	public String numerics;
	public Bitmap bitmap;
	
}
