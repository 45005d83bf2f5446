/*
 * A WebView that, when inflated from layout XML, switches to software rendering; its onDraw
 * override only delegates to WebView's drawing.
 */
package gr.cyravio.plus4u.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
	public boolean isTransparent = false;
	private boolean isGone = false;

	public ExtendedWebView(Context context)
	{
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet set)
	{
		super(context, set);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

}
