/*
 * An ImageView whose height follows its drawable's aspect ratio at the offered width, e.g. a 400 x
 * 300 drawable at width 1080 measures 1080 x 810. Without a drawable or a positive intrinsic width
 * it measures normally.
 */
package gr.cyravio.plus4u.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageUpstretchView2 extends ImageView {

	public ImageUpstretchView2(Context context) {
		super(context);
	}

	public ImageUpstretchView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageUpstretchView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();

		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
        else
        {
    		// Keep the full width and scale the height to the image's aspect ratio
    		int width = MeasureSpec.getSize(widthMeasureSpec);
    	    int diameter  = drawable.getIntrinsicWidth();
    	    // Integer math truncates, so a 1000 x 333 drawable at width 500 gets height 166.
    	    if(diameter > 0)
    	    	setMeasuredDimension(width, drawable.getIntrinsicHeight() * width / diameter);
    	    else
    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
