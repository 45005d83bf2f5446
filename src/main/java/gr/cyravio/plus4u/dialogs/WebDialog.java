/*
 * Shows a full-screen translucent dialog whose web view loads raw HTML, an image URL wrapped in
 * HTML, or a page URL. It intercepts navigation either to close itself or to hand app links to
 * UrlParser. ShowUrl or ShowData must run first, because they create the dialog and the view that
 * SetBackgroundColor and HideClose act on. Calling those two earlier only passes the resulting
 * exception to ErrorHandler.PrintError. Each Show call builds a new dialog and replaces the stored
 * references.
 */
package gr.cyravio.plus4u.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.statics.RemoteFiles;
import gr.cyravio.plus4u.statics.UrlParser;

/**
 * HTML/URI dialog previewer.
 */
public class WebDialog {

	/** The activity. */
	private Activity activity;
	
	/** The isTransparent. */
	private boolean isTransparent;
	
	/** The hasCloseFunctionality. */
	private boolean hasCloseFunctionality;
	
	/** The url. */
	private String url;
	
	/** The data. */
	private String data;
	
	/** The dialogThis. */
	private Dialog dialogThis;
	
	/** The dialogView. */
	private View dialogView;
	
	/**
	 * The view Web.
	 */
	public nvkWebView viewWeb;
	
	/**
	 * Instantiates a new web dialog.
	 *
	 * @param activityParent The activityParent.
	 */
	public WebDialog(Activity activityParent) {
		// With this form isTransparent stays false, so the content gets the white rounded box.
		activity = activityParent;
	}
	public WebDialog(Activity activityParent, boolean isTransparentBackground) {
		activity = activityParent;
		isTransparent = isTransparentBackground;
	}
	public WebDialog(Activity activityParent, boolean isTransparentBackground, boolean hasCloseFunctionality) {
		activity = activityParent;
		isTransparent = isTransparentBackground;
		this.hasCloseFunctionality = hasCloseFunctionality;
	}
	
	/**
	 * <p>
	 * Show URL within dialog.
	 * </p>
	 * @param urlStr the urlStr.
	 * @return this object for further configuration.
	 */
	public WebDialog ShowUrl(String urlStr)
	{
		// Passing null data makes Show take the URL branch.
		return Show(urlStr, null);
	}
	public WebDialog ShowData(String dataStr)
	{
		return Show(null, dataStr);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private WebDialog Show(String url, String data)
	{
		try
		{
			// Theme_Translucent_NoTitleBar gives a window with no title bar and lets the activity
			// show through behind it.
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			final LayoutInflater 	inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = inflater.inflate(R.layout.dialog_web, null, false);
			View close = dialogView.findViewById(R.id.dialog_web_close);
			// The button dismisses only while the dialog is showing, so a second tap does nothing.
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogThis != null && dialogThis.isShowing())
						dialogThis.dismiss();
				}
			});
	
			viewWeb=(nvkWebView) dialogView.findViewById(R.id.dialog_web);
			
			viewWeb.getSettings().setJavaScriptEnabled(true);
			viewWeb.getSettings().setSupportZoom(true);
			viewWeb.getSettings().setUseWideViewPort(false);
			viewWeb.getSettings().setBuiltInZoomControls(true);
			viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			// Turning the cache off and clearing cache, history and form data makes each Show load
			// its content fresh.
			viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// An initial scale of 0 leaves the starting zoom to the web view's default.
			viewWeb.setInitialScale(0);

			viewWeb.clearCache(true);
			viewWeb.clearHistory();
			viewWeb.clearFormData();
			
			// Data wins when both are given, and with neither the view stays empty.
			if(data != null)
				viewWeb.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			else if(url != null)
			{
				// The extension check ignores case but not query strings, so "a.png?x=1" is loaded
				// as a page, not as an image.
				if(url.toLowerCase().endsWith(".png")||url.toLowerCase().endsWith(".jpg")||url.toLowerCase().endsWith(".gif"))
				{
					StringBuilder htmlStrBuilder = new StringBuilder();
					htmlStrBuilder.append("<html><body><img src=\"");
					htmlStrBuilder.append(url);
					// A millisecond timestamp is added as a query value so each load asks for the
					// image again. For example, "a/p.jpg" becomes "a/p.jpg?<current millis>", and
					// "&" is used instead when a "?" is already present.
					htmlStrBuilder.append(url.contains("?") ? "&" : "?");
					htmlStrBuilder.append(String.valueOf(System.currentTimeMillis()));
					htmlStrBuilder.append("\" width=\"100%\" /></body></html>");
					String html = htmlStrBuilder.toString();
					viewWeb.getSettings().setUseWideViewPort(true);
					viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					// Scale 1 means 1%, so the view starts fully zoomed out and the 100%-wide
					// image fits the width.
					viewWeb.setInitialScale(1);
					viewWeb.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				}
				else
				{
					// Relative paths get the fixed shop host, with a slash added only when
					// missing, so "cart" and "/cart" load the same page. Any text starting with
					// "http" is loaded as given.
					if(!url.toLowerCase().startsWith("http"))
						viewWeb.loadUrl("https://www.shop.example" + (url.startsWith("/") ? "" : "/") + url);
					else
						viewWeb.loadUrl(url);
				}
			}
			
			viewWeb.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url)
				{
					// Returning true stops the web view from loading the URL. Only the app scheme
					// and the app link prefixes set it, so every other URL loads normally.
					boolean 	close=false;
					
					// Matching the close constant dismisses at once but leaves close false, so the
					// web view still goes on to load that URL.
					if(url.equalsIgnoreCase(RemoteFiles.CONSTANT_CLOSE_WEB))
						dialogThis.dismiss();
					else
					{
						if(url.toLowerCase().startsWith("plus4ugr://"))
						{
							// URLs in the app scheme go to UrlParser.ParseSchemeString, and the
							// dialog then closes.
							UrlParser.ParseSchemeString(url);
							
							close=true;
						}
						else
						{
							for(String urlStr:UrlParser.APP_LINK_URL)
							{
								// Only the first matching prefix is used. If ParseUrlString
								// returns null, no activity starts but the dialog still closes.
								if(url.toLowerCase().startsWith(urlStr.toLowerCase()))
								{
									Intent i = UrlParser.ParseUrlString(url);
									if(i != null)
										activity.startActivity(i);
									
									close=true;
									
									break;
								}
							}
						}
					}
					
					// The dialog is checked again because it may already have been dismissed.
					if(close && dialogThis!=null && dialogThis.isShowing())
						dialogThis.dismiss();
					
					return close;
				}
			});
	
			viewWeb.isTransparent = isTransparent;
			// Opaque mode puts the content in a white rounded box padded by Metrics.DIPS_04 on
			// each side.
			if(!isTransparent)
			{
				View container = dialogView.findViewById(R.id.dialog_web_container);
				container.setBackgroundResource(R.drawable.box_white_rounded);
				container.setPadding(Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04);
			}
			else
			{
				// Transparent mode switches to software rendering and removes the background
				// drawable.
				viewWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				Views.setBackground(viewWeb, null);
				viewWeb.setBackgroundColor(0x1000000);
			}

			dialogThis.setContentView(dialogView);
			// Back cannot close the dialog until HideClose enables cancelling.
			dialogThis.setCancelable(false);
			dialogThis.show();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		// Returns this even when setup failed, so the result does not show whether the dialog
		// appeared.
		return this;
	}
	
	/**
	 * <p>
	 * Clears the web content and closes the dialog.
	 * </p>
	 */
	private void CloseWebOverlay()
	{
		try
		{
			// Both steps run from the view's message queue. Each is wrapped on its own, so a
			// failed blanking still lets the dismiss run.
			viewWeb.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						viewWeb.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
					}
					catch(Exception ex)
					{
					}
					
					try
					{
						dialogThis.dismiss();
					}
					catch(Exception ex)
					{
					}
				}
			});
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * <p>
	 * Sets background color.
	 * </p>
	 * @param color The color.
	 */
	public void SetBackgroundColor(int color)
	{
		try
		{
			// Colours the whole inflated layout root, not the web view.
			dialogView.setBackgroundColor(color);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * <p>
	 * Hides the close button and makes the dialog cancelable.
	 * </p>
	 */
	public void HideClose()
	{
		try
		{
			dialogView.findViewById(R.id.dialog_web_close).setVisibility(View.GONE);
			// With the button gone, making the dialog cancelable leaves back as the way to close
			// it.
			dialogThis.setCancelable(true);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
