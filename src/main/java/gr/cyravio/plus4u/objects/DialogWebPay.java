package gr.cyravio.plus4u.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.statics.RemoteFiles;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Card payment page: posts the order's fields to the payment page in a WebView dialog and
 * reports the outcome to the callback.
 *
 * <p>The page ends by navigating to the payment page itself with a result:
 * <ul>
 * <li>{@code checkout_webpay.php?result=success} - paid: message with arg1 = 1;</li>
 * <li>{@code checkout_webpay.php?result=failure&message=<text>} - refused: arg1 = 0, arg2 = 1 and
 * obj = the text, shown in a message box;</li>
 * <li>{@link RemoteFiles#CONSTANT_CLOSE_WEB}, the close button or back - left without paying: a
 * null message.</li>
 * </ul>
 * A page that cannot be loaded gives arg1 = 0, arg2 = 0 and obj = the network text (a toast).
 * The callback is told once.</p>
 */
public class DialogWebPay {

	private final Activity activity;
	private final Handler.Callback callback;
	private Dialog dialogThis;
	private nvkWebView viewWeb;
	private boolean reported = false;

	public DialogWebPay(Activity activityParent, Map<String, String> nameValuePairs, Handler.Callback callback) {
		this.activity = activityParent;
		this.callback = callback;

		Show(nameValuePairs);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void Show(Map<String, String> nameValuePairs) {
		try {
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_web, null, false);

			dialogView.findViewById(R.id.dialog_web_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogThis.dismiss();
				}
			});

			View container = dialogView.findViewById(R.id.dialog_web_container);
			container.setBackgroundResource(R.drawable.box_white_rounded);
			container.setPadding(Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04);

			viewWeb = (nvkWebView) dialogView.findViewById(R.id.dialog_web);
			viewWeb.getSettings().setJavaScriptEnabled(true);
			viewWeb.getSettings().setSupportZoom(true);
			viewWeb.getSettings().setBuiltInZoomControls(true);
			viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			viewWeb.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return CheckResultUrl(url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// A result reached through a redirect of the POST is seen here.
					if (CheckResultUrl(url))
						view.stopLoading();
					else
						super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					if (request != null && request.isForMainFrame())
						Finish(Failure(activity.getString(R.string.network_no_network), 0));
				}
			});

			// Leaving the dialog in any way without a result counts as "not paid".
			dialogThis.setOnDismissListener(dialog -> Report(null));

			dialogThis.setContentView(dialogView);
			dialogThis.setCancelable(true);
			dialogThis.show();

			// The same form fields as every other request: empty values are left out.
			viewWeb.postUrl(RemoteFiles.PAGE_CHECKOUT_WEBPAY, Remote.BuildUrlFromNameValuePair(nameValuePairs).getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * True when the url ends the payment (and the dialog has been closed with its result).
	 */
	private boolean CheckResultUrl(String url) {
		try {
			if (Strings.NullToEmpty(url).equalsIgnoreCase(RemoteFiles.CONSTANT_CLOSE_WEB)) {
				Finish(null);
				return true;
			}

			if (!Strings.NullToEmpty(url).startsWith(RemoteFiles.PAGE_CHECKOUT_WEBPAY))
				return false;

			Uri uri = Uri.parse(url);
			String result = uri.getQueryParameter("result");

			if ("success".equals(result)) {
				Message message = new Message();
				message.arg1 = 1;
				Finish(message);
				return true;
			}

			if ("failure".equals(result)) {
				String text = uri.getQueryParameter("message");
				Finish(Failure(!Strings.isEmptyOrNull(text) ? text : activity.getString(R.string.checkout_unknown_error), 1));
				return true;
			}
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		return false;
	}

	private static Message Failure(String text, int showInDialog) {
		Message message = new Message();
		message.arg1 = 0;
		message.arg2 = showInDialog;
		message.obj = text;
		return message;
	}

	private void Finish(Message message) {
		Report(message);

		try {
			if (dialogThis != null && dialogThis.isShowing())
				dialogThis.dismiss();
		} catch (Exception ex) {
		}
	}

	private void Report(Message message) {
		if (reported)
			return;
		reported = true;

		try {
			callback.handleMessage(message);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
}
