/*
 * A GridView that, while its full-height flag is set (the default), measures tall enough for all
 * its rows and pins its layout height to that size; clearing the flag restores normal measuring.
 */
package gr.cyravio.plus4u.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FullHeightGridView extends GridView
{
	boolean isFullHeight;

	public FullHeightGridView(Context context) {
		super(context);
		isFullHeight = true;
	}

	public FullHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isFullHeight = true;
	}

	public FullHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isFullHeight = true;
	}

	public boolean hasFullHeight() {
		return isFullHeight;
	}

	public void setFullHeight(boolean value) {
		isFullHeight = value;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (hasFullHeight()) {
			// MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two
			// to fit the rest; AT_MOST with this size lets the grid grow to its content height.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			getLayoutParams().height = getMeasuredHeight();
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
