/*
 * Builds the rows for one widget list view from one of FeedWidgetProvider's shared static lists,
 * chosen by the PARAM_VIEW_ID extra and read live on each call. Each row shows an icon and HTML
 * text; rows outside fb also show id and numerics. Rows with a link carry a fill-in intent for it.
 */
package gr.cyravio.plus4u.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.R;

import java.util.ArrayList;

public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
	
	private int widgetId;
	private int viewId;
	private String packageName;
	private static Context context;
	private ArrayList<WidgetDataItem> listContents;
	
	public WidgetListProvider(Context context, Intent intent) {
		
		WidgetListProvider.context = context;
		// An unknown or missing view id falls back to the orders list.
		viewId = intent.getIntExtra(FeedWidgetProvider.PARAM_VIEW_ID, -1);
		widgetId = intent.getIntExtra(FeedWidgetProvider.PARAM_WIDGET_ID, -1);
		packageName = context.getPackageName();
		
		switch (viewId) {
			case R.id.feed_widget_list_fb:
				listContents = FeedWidgetProvider.dataFb;
				break;
			case R.id.feed_widget_list_orders:
				listContents = FeedWidgetProvider.dataOrders;
				break;
			case R.id.feed_widget_list_wish:
				listContents = FeedWidgetProvider.dataWish;
				break;
			default:
				listContents = FeedWidgetProvider.dataOrders;
				break;
		}
	}
	
	@Override
	public int getCount() {
		return listContents.size();
	}
	
	@Override
	public long getItemId(int position) {
		// Every position gets the same id, and hasStableIds reports false.
		return 2131231073L;
	}
	
	@Override
	public RemoteViews getViewAt(int position) {

		// fb rows use their own layout and skip the id and numerics steps below; orders and wish
		// share the product layout.
		final RemoteViews remoteView = new RemoteViews(packageName, viewId == R.id.feed_widget_list_fb ? R.layout.feed_widget_listitem_facebook : R.layout.feed_widget_listitem_product);
		
		try {
			WidgetDataItem feed = listContents.get(position);

			// The icon is shown once its bitmap is loaded. While the bitmap is pending it is
			// INVISIBLE, so the row keeps its spacing. It is GONE when the item has no icon URL.
			if (feed.icon != null && feed.bitmap != null) {
				remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.feed_widget_listitem_icon, feed.bitmap);
			}
			else if (feed.icon != null && feed.bitmap == null)
				remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.INVISIBLE);
			else
				remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.GONE);
			
			if (!Strings.NullToEmpty(feed.text).equals("")) {
				remoteView.setViewVisibility(R.id.feed_widget_listitem_text, View.VISIBLE);
				remoteView.setTextViewText(R.id.feed_widget_listitem_text, Html.fromHtml(feed.text));
			}
			else
				remoteView.setViewVisibility(R.id.feed_widget_listitem_text, View.GONE);
			
			if (viewId != R.id.feed_widget_list_fb) {
				if (!Strings.NullToEmpty(feed.id).equals("")) {
					remoteView.setViewVisibility(R.id.feed_widget_listitem_id, View.VISIBLE);
					remoteView.setTextViewText(R.id.feed_widget_listitem_id, Html.fromHtml(feed.id));
				}
				else
					remoteView.setViewVisibility(R.id.feed_widget_listitem_id, View.GONE);
				
				if (!Strings.NullToEmpty(feed.numerics).equals("")) {
					remoteView.setViewVisibility(R.id.feed_widget_listitem_numerics, View.VISIBLE);
					remoteView.setTextViewText(R.id.feed_widget_listitem_numerics, Html.fromHtml(feed.numerics));
				}
				else
					remoteView.setViewVisibility(R.id.feed_widget_listitem_numerics, View.GONE);
			}
			
			// Rows without a link get no fill-in intent. The rest merge with the template from
			// RefreshWidget and send the link back with ACTION_LIST_ITEM_CLICKED.
			if (!Strings.NullToEmpty(feed.link).equals("")) {
				Intent fillInIntent = new Intent(context, FeedWidgetProvider.class);
				fillInIntent.setAction(FeedWidgetProvider.ACTION_LIST_ITEM_CLICKED);
				fillInIntent.putExtra(FeedWidgetProvider.PARAM_LIST_ITEM_LINK, feed.link);
				remoteView.setOnClickFillInIntent(R.id.feed_widget_listitem_layout, fillInIntent);
			}
		}
		catch (Exception e) {
			// Any error is logged, and the row is returned as far as it was set up.
			ErrorHandler.PrintError(e);
		}
		
		return remoteView;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two row layouts chosen in getViewAt.
		return 2;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}
	
	@Override
	public void onCreate() {}

	@Override
	public void onDataSetChanged() {}
	
	@Override
	public void onDestroy() {}
	
}
