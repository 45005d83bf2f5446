package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.views.SwipeView;
import com.galneno.controls.views.nvkBoxView;
import com.galneno.controls.views.nvkImageFader2;
import com.galneno.controls.views.nvkImageGifView;
import com.galneno.controls.views.nvkScrollTab;
import com.galneno.controls.views.nvkSpinner;
import com.galneno.controls.views.nvkTableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library's views that the app's screens do not use, built from code or attributes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void tableViewLaysCellsOutInColumnsAndRows() {
        nvkTableView table = new nvkTableView(activity);
        table.columns = 2;
        table.cellHeight = 100;
        table.cellMargin = 10;
        show(table);
        View[] cells = {new View(activity), new View(activity), new View(activity)};
        for (View cell : cells) table.addElement(cell);
        idle(50);

        // (480 - 3 margins) / 2 columns = 225 wide; row 2 starts one cell and margin lower.
        int[][] expected = {{10, 10}, {245, 10}, {10, 120}};
        for (int i = 0; i < cells.length; i++) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cells[i].getLayoutParams();
            assertEquals(table.getChildAt(0), cells[i].getParent());
            assertEquals(expected[i][0], params.leftMargin);
            assertEquals(expected[i][1], params.topMargin);
            assertEquals(225, params.width);
            assertEquals(100, params.height);
        }
    }

    @Test
    public void imageFaderFadesToTheNextImagesOnItsOwn() {
        nvkImageFader2 fader = new nvkImageFader2(activity);
        fader.fadeDuration = 100;
        fader.toggleDelay = 300;
        fader.SetImageResourceSet(new int[]{R.drawable.cat1, R.drawable.cat2, R.drawable.cat3});
        show(fader);
        ImageView back = (ImageView) fader.getChildAt(0);
        ImageView front = (ImageView) fader.getChildAt(1);
        LinearLayout bullets = (LinearLayout) fader.getChildAt(2);
        assertEquals(3, bullets.getChildCount());
        assertEquals(View.INVISIBLE, front.getVisibility());

        fader.FadeToNext();
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(R.drawable.cat2, shadowOf(front.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bullet_on, shadowOf(bullets.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bullet_off, shadowOf(bullets.getChildAt(0).getBackground()).getCreatedFromResId());

        // The finished fade schedules the next one: the third image goes to the back view.
        idle(600);
        assertEquals(R.drawable.cat3, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bullet_on, shadowOf(bullets.getChildAt(2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void gifViewWithoutAMovieTakesItsAttributesAndMinimumSize() {
        // The app holds no gif resource: the view is checked with what its attributes set.
        AttributeSet single_shot = Robolectric.buildAttributeSet().addAttribute(R.attr.single_shot, "true").build();
        nvkImageGifView gif = new nvkImageGifView(activity, single_shot);
        assertNull(gif.getMovie());
        assertTrue(gif.isPaused());
        assertEquals(View.LAYER_TYPE_SOFTWARE, gif.getLayerType());
        gif.Play();
        assertFalse(gif.isPaused());
        gif.setMinimumWidth(40);
        gif.setMinimumHeight(30);
        gif.measure(exactly(200), exactly(200));
        assertEquals(40, gif.getMeasuredWidth());
        assertEquals(30, gif.getMeasuredHeight());
    }

    @Test
    public void scrollTabMarksAndUnderlinesTheSelectedTab() {
        nvkScrollTab tabs = new nvkScrollTab(activity);
        TextView[] views = {tabs.AddView("One"), tabs.AddView("Two"), tabs.AddView("Three")};
        show(tabs);
        tabs.SetCurrentTab(2);
        idle(700);

        assertEquals(2, tabs.GetCurrentTab());
        assertEquals(tabs.selectedColor, views[2].getCurrentTextColor());
        assertEquals(tabs.unselectedColor, views[0].getCurrentTextColor());
        View indicator = ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
        LinearLayout.LayoutParams line = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        assertEquals(views[2].getLeft(), line.leftMargin);
        assertEquals(views[2].getMeasuredWidth(), line.width);
    }

    @Test
    public void spinnerMadeInCodeOpensOnATapAndItsCloseButtonReportsTheCheckedItems() {
        nvkSpinner spinner = new nvkSpinner(activity);
        spinner.isMultiSelect = true;
        List<Object> reported = new ArrayList<>();
        spinner.setItems(new String[]{"Red", "Green", "Blue"}, items -> {
            for (SpinnerItem item : items) reported.add(item.tag);
        });
        show(spinner);
        // A tap, which a view takes only when it is clickable.
        long down = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 20, 20, 0));
        idle(50);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ListView list = (ListView) box.getChildAt(0);
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).setChecked(true);
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).setChecked(true);
        box.getChildAt(1).performClick();
        assertEquals(List.of("Red", "Blue"), reported);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void boxViewKeepsItsSidesEqual() {
        nvkBoxView box = new nvkBoxView(activity, null);
        box.measure(exactly(200), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, box.getMeasuredHeight());
        box.ChangeWidthToHeight();
        box.measure(exactly(300), exactly(120));
        assertEquals(120, box.getMeasuredWidth());
    }

    @Test
    public void swipeViewOpensAndClosesTheLeftViewBySwipes() {
        SwipeView swipe = new SwipeView(activity);
        View left = new View(activity);
        left.setId(R.id.back_left);
        View front = new View(activity);
        front.setId(R.id.front);
        swipe.addView(left, new FrameLayout.LayoutParams(120, FrameLayout.LayoutParams.MATCH_PARENT));
        swipe.addView(front, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        show(swipe);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) front.getLayoutParams();

        fling(swipe, 20, 300);
        idle(700);
        assertEquals(120, params.leftMargin);
        assertEquals(120, front.getLeft());

        fling(swipe, 300, 20);
        idle(700);
        assertEquals(0, params.leftMargin);
    }

    private static void fling(View view, float from_x, float to_x) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from_x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (from_x + to_x) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, to_x, 100, 0));
    }
}
