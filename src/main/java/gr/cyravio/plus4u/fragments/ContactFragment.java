/*
 * Builds the contact screen. Three buttons each open a fixed social page through WebViewScreen,
 * and an embedded WebView loads the shop's company page. Links tapped inside that page never load
 * in the WebView itself: UrlParser turns each one into an Intent, which is started only when one
 * is returned.
 */
package gr.cyravio.plus4u.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.UrlParser;

public class ContactFragment extends subFragment {
	
	private View view;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.contact_base, container, false);

		// Assign events
		view.findViewById(R.id.contact_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewScreen.Show("https://www.facebook.com/pages/exampleshop/100000000000000?ref=ts");
			}
		});
		view.findViewById(R.id.contact_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewScreen.Show("https://twitter.com/#!/exampleshop");
			}
		});
		view.findViewById(R.id.contact_youtube).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewScreen.Show("https://www.youtube.com/user/exampleshop");
			}
		});			
		
		WebView webView = (WebView) view.findViewById(R.id.contact_web);
	    webView.setWebViewClient(new WebViewClient() {
	    	
	       @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	   try {

					Intent intent = UrlParser.ParseUrlString(url);
					if (intent != null) startActivity(intent);

			} catch (Exception ex) { }
			// Returning true tells the WebView the load is handled here. A link with no matching
			// Intent therefore does nothing, and any exception while parsing or starting it is
			// swallowed.
			return true;
	        }
	    });

	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);

	    // Together with the farthest default zoom and an initial scale of 1, the wide viewport
	    // makes the page first appear at the smallest scale the WebView allows; the zoom controls
	    // enabled above let the user enlarge it.
	    webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setInitialScale(1);
	    webView.loadUrl("https://www.exampleshop.example/android/company");		

		return view;
	}
}
