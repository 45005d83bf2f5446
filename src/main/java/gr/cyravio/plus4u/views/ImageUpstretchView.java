/*
 * An ImageView that sizes itself to its drawable's aspect ratio: a drawable taller than wide takes
 * the offered height and scales its width, any other takes the offered width and scales its
 * height. Both orientation branches reach the same choice, including a square drawable, which uses
 * the width. Without a drawable, or with a non-positive intrinsic size, it measures as a plain
 * ImageView.
 */
package gr.cyravio.plus4u.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageUpstretchView extends ImageView {

	public ImageUpstretchView(Context context) {
		super(context);
	}

	public ImageUpstretchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageUpstretchView(Context context, AttributeSet attrs, int defStyle) {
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
        	Configuration configuration = getResources().getConfiguration();
        	if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	{
        		// When orientation is landscape
        		if(drawable.getIntrinsicHeight() > drawable.getIntrinsicWidth())
        		{
        			// If the image height is greater than the width
        			
        			// Calculate the appropriate width
        			int height = MeasureSpec.getSize(heightMeasureSpec);
        			// E.g. a 300 x 600 drawable given 1200 px of height measures 600 x 1200.
        			int diameter  = drawable.getIntrinsicHeight();
        			// Intrinsic sizes can be -1 for drawables without a fixed size, so zero or
        			// less falls back to default measuring and avoids dividing by zero.
        			if(diameter > 0)
        				setMeasuredDimension(drawable.getIntrinsicWidth() * height / diameter, height);
        			else
        				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        		else
        		{
        			// If the image width is greater than the height
        			
        			int width = MeasureSpec.getSize(widthMeasureSpec);
        			int diameter = drawable.getIntrinsicWidth();
        			if(diameter > 0)
        				setMeasuredDimension(width, drawable.getIntrinsicHeight() * width / diameter);
        			else
        				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else if(drawable.getIntrinsicWidth() >= drawable.getIntrinsicHeight())
        	{
	    		// If the image width is greater than the height
	    		
	    		int width = MeasureSpec.getSize(widthMeasureSpec);
	    	    // E.g. a 400 x 300 drawable given 1080 px of width measures 1080 x 810; the spec's
	    	    // size is used whatever its mode.
	    	    int diameter  = drawable.getIntrinsicWidth();
	    	    if(diameter > 0)
	    	    	setMeasuredDimension(width, drawable.getIntrinsicHeight() * width / diameter);
	    	    else
	    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        	else
        	{
        		// If the image height is greater than the width
        		
        		int height = MeasureSpec.getSize(heightMeasureSpec);
        		int diameter  = drawable.getIntrinsicHeight();
        		if(diameter > 0)
        			setMeasuredDimension(drawable.getIntrinsicWidth() * height / diameter, height);
        		else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
	}
}
