package gr.cyravio.plus4u.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.UrlParser;
import gr.cyravio.plus4u.views.ExtendedWebView;

/**
 * Screen that shows one web page in the app's web view. The page comes in "passedArgument", as
 * the web deep links (plus4ugr://web/caption/url) pass it, or in "passedPreURL".
 */
public class WebViewScreen extends subFragment {

	private View view;

	/**
	 * Opens the WEB screen for the given address.
	 */
	public static void Show(String url) {
		Bundle data = new Bundle();
		data.putString("passedArgument", url);
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.WEB, data, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.webview_base, container, false);

		try {
			String url = "";
			if (getArguments() != null) {
				url = Strings.NullToEmpty(getArguments().getString("passedArgument"));
				if (url.equals(""))
					url = Strings.NullToEmpty(getArguments().getString("passedPreURL"));
			}

			ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.webview_web);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.setInitialScale(1);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links to the app's own screens open those screens; every other link loads
					// here.
					if (url.toLowerCase().startsWith("plus4ugr://")) {
						UrlParser.ParseSchemeString(url);
						return true;
					}
					if (url.toLowerCase().startsWith("http://app.shop.example") || url.toLowerCase().startsWith("https://app.shop.example")) {
						try {
							Intent i = UrlParser.ParseUrlString(url);
							if (i != null)
								startActivity(i);
						} catch (Exception ex) {
						}
						return true;
					}
					return false;
				}
			});

			// An image is wrapped in a page that fits it to the width, as the web dialog does.
			if (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".gif")) {
				String html = "<html><body><img src=\"" + url + "\" width=\"100%\" /></body></html>";
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			} else {
				if (!url.toLowerCase().startsWith("http"))
					url = "https://www.shop.example" + (url.startsWith("/") ? "" : "/") + url;
				webView.loadUrl(url);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return view;
	}
}
