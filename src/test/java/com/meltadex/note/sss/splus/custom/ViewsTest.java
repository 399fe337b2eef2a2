/*
 * Tests LockHorizontalScrollView, BugwithPhotoViewViewPager, OptionView and FocusView. The test
 * class is itself the OptionView click listener and the FocusView swipe listener. It records each
 * callback into seen as an option number, 0 for close, a zoom value, or the two focus rects, so
 * one assertion can compare the whole sequence. ev builds multi-pointer events that share one y
 * and zero times, and send dispatches them in order.
 */
package com.meltadex.note.sss.splus.custom;

import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.view.*;
import android.widget.*;

import com.meltadex.note.sss.splus.Host;
import com.meltadex.note.sss.splus.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest implements OptionView.OnOptionClick, FocusView.SwipeListener {
    private final Activity context = Robolectric.setupActivity(Activity.class);
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> seen = new ArrayList<>();

    public void onOption1Click() { seen.add(1); }
    public void onOption2Click() { seen.add(2); }
    public void onOption3Click() { seen.add(3); }
    public void onCloseClick() { seen.add(0); }
    public void onSwipeLeft() { }
    public void onSwipeRight() { }
    public void onScale(int zoom) { seen.add(zoom); }
    public void onManualFocus(Rect area, Rect metering) { seen.addAll(asList(area, metering)); }

    /**
     * y comes before the x values; there is one pointer per x, with ids from 0 up.
     */
    private static MotionEvent ev(int action, float y, float... xs) {
        PointerProperties[] p = new PointerProperties[xs.length];
        PointerCoords[] c = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new PointerProperties();
            p[i].id = i;
            c[i] = new PointerCoords();
            c[i].x = xs[i];
            c[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(View v, MotionEvent... events) {
        for (MotionEvent e : events) v.dispatchTouchEvent(e);
    }

    @Test
    public void lockedScrollView() {
        LockHorizontalScrollView scroll = new LockHorizontalScrollView(context);
        View strip = new Button(context);
        scroll.addView(strip);
        strip.layout(0, 0, 1000, 100);
        send(scroll, ev(ACTION_DOWN, 50, 250), ev(ACTION_MOVE, 50, 150), ev(ACTION_MOVE, 50, 50));
        assertEquals(0, scroll.getScrollX());
        scroll.scrollTo(150, 0);
        assertEquals(150, scroll.getScrollX());
    }

    @Test
    public void pagerSwallowsIllegalArgument() {
        BugwithPhotoViewViewPager pager = new BugwithPhotoViewViewPager(context);
        View page = new View(context) {
            public boolean canScrollHorizontally(int d) { throw new IllegalArgumentException(); }
        };
        pager.addView(page);
        page.layout(0, 0, 300, 300);
        assertFalse(pager.onInterceptTouchEvent(ev(ACTION_DOWN, 100, 100)));
        assertFalse(pager.onInterceptTouchEvent(ev(ACTION_MOVE, 100, 200)));
    }

    /**
     * Writes each option's text, then a space for white, '*' for 0xFFF4440E, or '?' for any other
     * color. For example, the timer view with 2 selected gives "Off 3s 5s* ".
     */
    private String shown(View options) {
        String s = "";
        for (int id : new int[] {R.id.tv_option1, R.id.tv_option2, R.id.tv_option3}) {
            TextView t = options.findViewById(id);
            int color = t.getCurrentTextColor();
            s += t.getText() + (color == Color.WHITE ? " " : color == 0xFFF4440E ? "* " : "? ");
        }
        return s;
    }

    @Test
    public void optionView() {
        OptionView options = new OptionView(context);
        options.setOnOptionClick(this);
        // The second argument picks the highlighted entry by index: 2 marks the third timer entry
        // and 1 marks the second flash entry.
        options.showOptionView(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_TIMER, 2);
        assertEquals("Off 3s 5s* ", shown(options));
        options.showOptionView(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, 1);
        assertEquals("Auto On* Off ", shown(options));
        for (int id : new int[] {R.id.tv_option1, R.id.tv_option2, R.id.tv_option3, R.id.imv_close}) {
            options.findViewById(id).performClick();
        }
        assertEquals(asList(1, 2, 3, 0), seen);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void focusView() throws Exception {
        Host.device();
        FocusView focus = Host.launch().get().findViewById(R.id.focusView);
        focus.setSwipeListener(this);
        int w = focus.getWidth(), h = focus.getHeight(), x = w / 2;
        send(focus, ev(ACTION_DOWN, h - 5, w - 5), ev(ACTION_UP, h - 5, w - 5), ev(ACTION_DOWN, 300, x - 200),
                ev(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 300, x - 200, x + 200),
                ev(ACTION_MOVE, 300, x - 250, x + 250), ev(ACTION_MOVE, 300, x - 312.5f, x + 312.5f), ev(ACTION_MOVE, 300, x - 3125, x + 3125));
        assertEquals(asList(new Rect(w - 144, h - 144, w, h), new Rect(w - 216, h - 216, w, h), 0, 2, 30), seen);
        FocusView late = new FocusView(context); // a swipe whose start it never saw
        // Moves from x 300 down to x 100 in 10 ms steps, then lifts at x 0, with no down event
        // sent first.
        for (int i = 0; i < 3; i++) late.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, ACTION_MOVE, 300 - 100 * i, 200, 0));
        late.dispatchTouchEvent(MotionEvent.obtain(0, 30, ACTION_UP, 0, 200, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        focus.draw(canvas);
        // With the grid off nothing is drawn as lines, and turning it on draws four.
        assertEquals(0, shadowOf(canvas).getLinePaintHistoryCount());
        focus.setShouldDrawGridView(true);
        focus.draw(canvas);
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount());
    }
}
