package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of bullets, one per page of a ViewPager. The bullet of the current page is filled white;
 * the others are a grey ring on a faint fill.
 */
public class nvkPagerBulletStrip extends View {

    private ViewPager viewPager;
    private int currentPage = 0;
    private float radius = 8;
    private boolean centered = true;

    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    public nvkPagerBulletStrip(Context context) {
        super(context);
        InitializePaints();
    }

    public nvkPagerBulletStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitializePaints();
    }

    public nvkPagerBulletStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitializePaints();
    }

    private void InitializePaints() {
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
        paintPage.setStyle(Paint.Style.FILL);
        paintPage.setColor(Color.parseColor("#55FFFFFF"));
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.parseColor("#FF888888"));
        paintStroke.setStrokeWidth(1);
    }

    public void setStrokeWidth(float stroke_width) {
        paintStroke.setStrokeWidth(stroke_width);
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    /**
     * True puts the bullets in the middle of the strip, false at its start.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Follows the pager from now on, starting with the bullet of initial_position. Binding the
     * same strip again replaces the earlier pager.
     */
    public void setViewPager(ViewPager view_pager, int initial_position) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        viewPager = view_pager;
        viewPager.addOnPageChangeListener(pageListener);
        currentPage = initial_position;
        requestLayout();
        invalidate();
    }

    private int GetCount() {
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = GetCount();
        float stroke = paintStroke.getStrokeWidth();
        // Bullets are 2 radii wide with 1 radius between them.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + stroke * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + stroke * 2 + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = GetCount();
        if (count == 0) return;

        float stroke = paintStroke.getStrokeWidth();
        float spacing = 3 * radius;
        float strip_width = count * 2 * radius + (count - 1) * radius;
        float left = getPaddingLeft() + stroke + radius;
        if (centered) {
            left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - strip_width) / 2f + radius;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            float cx = left + i * spacing;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? paintFill : paintPage);
            if (stroke > 0) canvas.drawCircle(cx, cy, radius, paintStroke);
        }
    }
}
