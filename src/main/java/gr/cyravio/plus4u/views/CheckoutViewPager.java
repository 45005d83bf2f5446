package gr.cyravio.plus4u.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the checkout steps. It does not follow swipes: a step changes only through the
 * next/previous buttons, which check the current step first.
 */
public class CheckoutViewPager extends ViewPager
{
	public CheckoutViewPager(Context context) {
		super(context);
	}

	public CheckoutViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
