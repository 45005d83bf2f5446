/*
 * Hosts the widget's list adapters, creating a WidgetListProvider for each adapter intent
 * FeedWidgetProvider sets.
 */
package gr.cyravio.plus4u.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListProvider(this.getApplicationContext(), intent);
	}
	
}
