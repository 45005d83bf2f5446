/*
 * Drives a home-screen widget with three tabbed lists (orders, wish, fb) built from one JSON
 * array, which is fetched from the server when the cached copy is over 30 minutes old. Every
 * update path ends in ReadJsonData, which either starts a POST request or rereads the cache, fills
 * the shared lists via ParseJsonData, and repaints through RefreshWidget. A background thread
 * fetches icons in DownloadImages and counts them against the expected totals. ManageRefresh
 * clears the busy flag and sends a broadcast back here so onReceive repaints. All state is static,
 * so every widget instance and WidgetListProvider share the same lists.
 */
package gr.cyravio.plus4u.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class FeedWidgetProvider extends AppWidgetProvider {
	
	public static final String ACTION_REFRESH = "ACTION_REFRESH";
	public static final String ACTION_SHOW_FB = "ACTION_SHOW_FB";
	public static final String ACTION_SHOW_ORDERS = "ACTION_SHOW_ORDERS";
	public static final String ACTION_SHOW_WISH = "ACTION_SHOW_WISH";
	public static final String ACTION_LIST_ITEM_CLICKED = "ACTION_LIST_ITEM_CLICKED";
	public static final String PARAM_LIST_ITEM_LINK = "PARAM_LIST_ITEM_LINK";
	public static final String PARAM_WIDGET_ID = "PARAM_WIDGET_ID";
	public static final String PARAM_VIEW_ID = "PARAM_VIEW_ID";
	
	/**
	 * Static so that each new provider instance, broadcast or download callback reaches the
	 * manager and context saved by the last onUpdate or onReceive.
	 */
	public static AppWidgetManager appWidgetManager = null;
	private static Context context;
	/**
	 * WidgetListProvider binds one of these lists by view id. ParseJsonData clears and refills
	 * them in place, so the list objects never change.
	 */
	public static final ArrayList<WidgetDataItem> dataOrders = new ArrayList<>();
	public static final ArrayList<WidgetDataItem> dataWish = new ArrayList<>();
	public static final ArrayList<WidgetDataItem> dataFb = new ArrayList<>();
	// [0] = images expected, [1] = images loaded
	private static final int[] imagesOrders = new int[]{0, 0};
	private static final int[] imagesWish = new int[]{0, 0};
	private static final int[] imagesFb = new int[]{0, 0};
	/**
	 * Id of the list view now shown. Tab actions change it, and RefreshWidget and ManageRefresh
	 * compare against it.
	 */
	public static int currentList = R.id.feed_widget_list_orders;
	/**
	 * True when the last request had a non-empty username and password. It picks the placeholder
	 * text for an empty orders or wish list.
	 */
	private static boolean hasCredentials = false;
	/**
	 * Busy flag. It is set when a request starts and cleared when parsing fails, when the data has
	 * no icons, or when ManageRefresh finds every expected icon loaded. While it is set, no new
	 * request starts, the cache is not reread and the progress view shows.
	 */
	private static boolean queringServer = false;
	/**
	 * Runs the 100 ms polls that wait for another download's marker file to disappear.
	 */
	private static final Handler handlerCheckDownloading = new Handler();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		FeedWidgetProvider.context = context;
		FeedWidgetProvider.appWidgetManager = appWidgetManager;
		final ComponentName widget = new ComponentName(context, FeedWidgetProvider.class);
		// The passed ids are replaced by every id bound to this provider, so each update covers
		// all widgets.
		appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
		
		for (int widgetId : appWidgetIds)
			ReadJsonData(widgetId);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);

		if (intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_REFRESH)) {
				if (Remote.isNetworkAvailable()) {
					// Deleting the cache makes lastModified return 0, so ReadJsonData treats the
					// data as stale and queries the server. Without network the file is kept, so
					// the widget still has something to show.
					File file = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + "widget_data.txt");
					if (file.exists())
						file.delete();
				}
			}
			else if (intent.getAction().equals(ACTION_SHOW_FB))
				currentList = R.id.feed_widget_list_fb;
			else if (intent.getAction().equals(ACTION_SHOW_ORDERS))
				currentList = R.id.feed_widget_list_orders;
			else if (intent.getAction().equals(ACTION_SHOW_WISH))
				currentList = R.id.feed_widget_list_wish;
			else if (intent.getAction().equals(ACTION_LIST_ITEM_CLICKED) && !intent.getStringExtra("PARAM_LIST_ITEM_LINK").equals("")) {
				// Reached only for item clicks that carry a non-empty link; an empty link falls
				// through to the full update. FLAG_ACTIVITY_NEW_TASK is needed to start an
				// activity from a receiver context, and the return skips the repaint.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("PARAM_LIST_ITEM_LINK")));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				return;
			}
		}
		
		// Every other intent ends in a full update of all widgets. This includes tab switches,
		// refresh and the action-less broadcasts from ManageRefresh.
		appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName widget = new ComponentName(context, FeedWidgetProvider.class);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
		onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private void ReadJsonData(final int widgetId) {
		
		final File file = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + "widget_data.txt");
		
		// Query the server when the cached data is older than 30 minutes
		if (System.currentTimeMillis() - file.lastModified() > 1000 * 60 * 30 && Remote.isNetworkAvailable() && !queringServer) {
			// A missing file has lastModified 0, so it always counts as stale. For example, data
			// written 31 minutes ago is 1,860,000 ms old against the 1,800,000 ms limit. Setting
			// the flag first stops later updates from starting a second request.
			queringServer = true;
			
			final String username = Strings.NullToEmpty(ApplicationClass.context.getSharedPreferences("accountdata", 0).getString("username", ""));
			final String password = Strings.NullToEmpty(Strings.DecryptAscii(ApplicationClass.context.getSharedPreferences("accountdata", 0).getString("password", "")));
			
			Remote remote = new Remote();
			remote.timeoutForThisRequest(0);
			// The raw response is written to the cache before parsing. This restarts the 30-minute
			// window even when parsing then fails.
			remote.callback = msg -> {
				final String feedData = (String) ((Object[]) msg.obj)[0];
				LocalFiles.WriteStringToFile(file, feedData);
				ParseJsonData(feedData, widgetId);
				RefreshWidget(widgetId);
				return true;
			};
			
			Map<String, String> mapNameValuePairs = Remote.GetDefaultNameValuePairs();
			mapNameValuePairs.put("email", username);
			mapNameValuePairs.put("password", password);
			
			remote.GetServerResponse_Async("https://www.shop.example/android/widget.php", this, null, "POST", mapNameValuePairs);
			
			// ParseJsonData reads this when the response is handled, to choose between logged-in
			// and login-required placeholder text.
			hasCredentials = !username.equals("") && !password.equals("");
		}
		
		// While a request is pending, the lists are left alone. Otherwise the cache is reparsed
		// whenever any list is empty. Only orders and wish get placeholders, so an empty fb list
		// causes a reparse on every update.
		if (!queringServer && (dataFb.size() == 0 || dataOrders.size() == 0 || dataWish.size() == 0)) {
			final String feedData = LocalFiles.ReadFileContents(file);
			if (!feedData.equals(""))
				ParseJsonData(feedData, widgetId);
		}
		
		// Repaints even right after a request starts, so the progress view appears at once.
		RefreshWidget(widgetId);
	}
	
	/**
	 * Each element needs string id and type fields or it is skipped. Text, icon, link and numerics
	 * stay null when missing or not strings. Types other than fb, order and wish are dropped.
	 */
	private void ParseJsonData(String feedData, int widgetId) {
		
		try {
			// Clearing comes before parsing, so unreadable JSON leaves all lists empty and the
			// catch clears the busy flag.
			dataFb.clear();
			dataOrders.clear();
			dataWish.clear();
			
			JsonArray data = JsonArray.readFrom(feedData);
			JsonObject element;
			WidgetDataItem item;
			
			for (int i = 0; i < data.size(); i++) {
				element = data.get(i).asObject();
				item = new WidgetDataItem();
				
				try {
					item.id = element.get("id").asString();
					item.type = element.get("type").asString();
				}
				catch (Exception e) { continue; }

				try { item.text = element.get("text").asString(); } catch (Exception e) {}
				try { item.icon = element.get("icon").asString(); } catch (Exception e) {}
				try { item.link = element.get("link").asString(); } catch (Exception e) {}
				try { item.numerics = element.get("numerics").asString(); } catch (Exception e) {}
				
				if (item.type.equals("fb"))
					dataFb.add(item);
				else if (item.type.equals("order"))
					dataOrders.add(item);
				else if (item.type.equals("wish"))
					dataWish.add(item);
			}
			
			// An empty orders or wish list gets one placeholder row with no icon, linking home.
			// The fb list gets none.
			if (dataOrders.size() == 0) {
				item = new WidgetDataItem();
				item.id = " ";
				item.type = "orders";
				item.text = context.getString(hasCredentials ? R.string.order_no_orders : R.string.order_required_login_msg);
				item.icon = null;
				item.link = "plus4ugr://home";
				item.numerics = " ";
				dataOrders.add(item);
			}
			
			if (dataWish.size() == 0) {
				item = new WidgetDataItem();
				item.id = " ";
				item.type = "wish";
				item.text = context.getString(hasCredentials ? R.string.wishlist_no_products : R.string.wishlist_required_login_msg);
				item.icon = null;
				item.link = "plus4ugr://home";
				item.numerics = " ";
				dataWish.add(item);
			}
			
			// Items with an icon URL give the expected count in slot 0. DownloadImages raises the
			// loaded count in slot 1.
			imagesFb[0] = 0;
			for (int i = 0; i < dataFb.size(); i++)
				if (dataFb.get(i).icon != null)
					imagesFb[0]++;
			
			imagesWish[0] = 0;
			for (int i = 0; i < dataWish.size(); i++)
				if (dataWish.get(i).icon != null)
					imagesWish[0]++;
			
			imagesOrders[0] = 0;
			for (int i = 0; i < dataOrders.size(); i++)
				if (dataOrders.get(i).icon != null)
					imagesOrders[0]++;
			
			// With no icons to fetch, no download will reach ManageRefresh, so the flag must be
			// cleared here.
			if (imagesFb[0] == 0 && imagesWish[0] == 0 && imagesOrders[0] == 0)
				queringServer = false;

			// Downloads run off the calling thread, in the order orders, wish, fb, on the same
			// list objects the widget reads.
			new Thread(new Runnable() {
				public void run() {
					DownloadImages(dataOrders, imagesOrders);
					DownloadImages(dataWish, imagesWish);
					DownloadImages(dataFb, imagesFb);
				}
			}).start();
		}
		catch (Exception e) {
			queringServer = false;
			ErrorHandler.PrintError(e);
		}
	}
	
	private void RefreshWidget(int widgetId) {
		
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.feed_widget);
		remoteViews.setViewVisibility(R.id.feed_widget_progress, queringServer ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_refresh, queringServer ? View.GONE : View.VISIBLE);
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_refresh, CreatePendingIntent(ACTION_REFRESH));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_fb, CreatePendingIntent(ACTION_SHOW_FB));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_wish, CreatePendingIntent(ACTION_SHOW_WISH));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_orders, CreatePendingIntent(ACTION_SHOW_ORDERS));
		remoteViews.setViewVisibility(R.id.feed_widget_list_fb, currentList == R.id.feed_widget_list_fb ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_list_orders, currentList == R.id.feed_widget_list_orders ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_list_wish, currentList == R.id.feed_widget_list_wish ? View.VISIBLE : View.GONE);
		remoteViews.setInt(R.id.feed_widget_tab_fb, "setBackgroundColor", currentList == R.id.feed_widget_list_fb ? Color.parseColor("#33FFFFFF") : Color.TRANSPARENT);
		remoteViews.setInt(R.id.feed_widget_tab_orders, "setBackgroundColor", currentList == R.id.feed_widget_list_orders ? Color.parseColor("#33FFFFFF") : Color.TRANSPARENT);
		remoteViews.setInt(R.id.feed_widget_tab_wish, "setBackgroundColor", currentList == R.id.feed_widget_list_wish ? Color.parseColor("#33FFFFFF") : Color.TRANSPARENT);
		
		appWidgetManager.updateAppWidget(widgetId, null);
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(PARAM_WIDGET_ID, widgetId);
		intent.putExtra(PARAM_VIEW_ID, currentList);
		// The widget id plus the current time gives the adapter intent unique data; for example,
		// id 12 at 1000 ms gives "1012". The service matches factories by intent equality, so this
		// binds a fresh WidgetListProvider each time.
		intent.setData(Uri.fromParts("content", String.valueOf(widgetId + System.currentTimeMillis()), null));
		remoteViews.setRemoteAdapter(currentList, intent);
		
		// Each row's fill-in intent adds ACTION_LIST_ITEM_CLICKED and the link to this template,
		// and the merged broadcast returns to onReceive.
		PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, new Intent(context, FeedWidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(currentList, clickPendingIntentTemplate);
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}
	
	/**
	 * All buttons share request code 0. Their different actions keep the pending intents distinct.
	 */
	protected PendingIntent CreatePendingIntent(final String action) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Runs on the background thread started by ParseJsonData. Each icon is loaded from its cache
	 * file if present. If another pass holds the marker file, it waits for that pass. Otherwise it
	 * downloads synchronously.
	 */
	private void DownloadImages(ArrayList<WidgetDataItem> list, int[] images) {

		try {
			int listViewId;
			if (list.equals(dataFb))
				listViewId = R.id.feed_widget_list_fb;
			else if (list.equals(dataOrders))
				listViewId = R.id.feed_widget_list_orders;
			else
				listViewId = R.id.feed_widget_list_wish;

			// The loaded count restarts at zero and rises once per finished icon, including icons
			// read from the cache.
			images[1] = 0;
			for (int i = 0; i < list.size(); i++) {
				final WidgetDataItem wdi = list.get(i);
				if (wdi.icon != null && wdi.bitmap == null) {
					final File fileImage = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(wdi.icon));
					final File fileImageDownloading = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(wdi.icon) + ".downloading");
					// A non-empty file counts as finished; an empty one falls through to the other
					// cases.
					if (fileImage.length() > 0) {
						wdi.bitmap = Bitmaps.getBitmapFromFile(fileImage);
						images[1]++;
						ManageRefresh(listViewId, images);
					}
					else if (fileImageDownloading.exists()) {
						// Another download is in progress; poll until it finishes
						final int forList = listViewId;
						// The poll removes and re-posts itself every 100 ms until the marker is
						// gone, then loads the file the other pass left.
						handlerCheckDownloading.postDelayed(new Runnable() {
							public void run() {
								handlerCheckDownloading.removeCallbacks(this);
								if (fileImageDownloading.exists())
									handlerCheckDownloading.postDelayed(this, 100);
								else {
									wdi.bitmap = Bitmaps.getBitmapFromFile(fileImage);
									images[1]++;
									ManageRefresh(forList, images);
								}
							}
						}, 100);
					}
					else if (Remote.isNetworkAvailable()) {
						// The marker exists before the download starts, so other passes wait
						// instead of fetching the same URL.
						fileImageDownloading.createNewFile();
						// Looper.prepare throws when the thread already has a looper, so that
						// exception is ignored.
						try{ Looper.prepare(); } catch(Exception e){}
						try {
							new Remote().DownloadFile_Sync(fileImage.toString(), wdi.icon);
						}
						finally {
							// The marker is deleted even when the download throws, so pollers stop
							// waiting.
							fileImageDownloading.delete();
						}
						wdi.bitmap = Bitmaps.getBitmapFromFile(fileImage);
						images[1]++;
						ManageRefresh(listViewId, images);
					}
				}
			}
		}
		catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Busy stays true while any list has fewer loaded than expected icons. A repaint broadcast is
	 * sent once all are loaded, or when the shown list has just finished. For example, orders at 3
	 * of 3 with wish at 0 of 2 repaints only if orders is the current tab.
	 */
	private void ManageRefresh(int listViewId, int[] images) {
		queringServer = imagesFb[0] > imagesFb[1] || imagesWish[0] > imagesWish[1] || imagesOrders[0] > imagesOrders[1];
		if (!queringServer || (images[0] == images[1] && listViewId == currentList))
			context.sendBroadcast(new Intent(context, FeedWidgetProvider.class));
	}
	
}
