/*
 * Breadcrumb entry holding a tag, a title and an Android Bundle; tag and title pass through
 * Strings.NullToEmpty, and the bundle is kept as given.
 */
package gr.cyravio.plus4u.structures;

import android.os.Bundle;

import com.galneno.controls.statics.Strings;

public class BreadcrumbItem {
	public String tag;
	public String title;
	public Bundle bundle;

	public BreadcrumbItem(String tag, String title, Bundle bundle) {
		this.tag = Strings.NullToEmpty(tag);
		this.title = Strings.NullToEmpty(title);
		this.bundle = bundle;
	}
}
