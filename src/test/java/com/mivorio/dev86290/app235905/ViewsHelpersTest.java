/*
 * Robolectric tests for the app's view helpers and small utilities: two zoomable image views
 * driven by hand-made touch events, SlidingPanel's animated open and close and its saved state, a
 * cursor-backed fragment pager, IconLoader with its drawable cache, the package ranking comparator
 * and CharRingBuffer. The helpers build real views inside a Robolectric activity and feed them
 * MotionEvents built field by field. The tests move the main looper forward themselves with
 * advance or idle. Each assertion on an animation, a posted delivery or a fragment transaction
 * therefore comes after one of those calls. No test shares state with another; each builds its own
 * activity and objects.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class ViewsHelpersTest {

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then, so animations
     * and delayed messages finish without real waiting; advance(400) after a double tap, for
     * example, covers everything posted within 400 ms.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ImageViewTouch

    /** A 300 px square view showing a square bitmap of the given size, laid out. */
    private static ImageViewTouch zoomView(int bitmapSize) {
        // The activity only serves as the view's context; the view is never added to its window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewTouch view = new ImageViewTouch(activity, null);
        // Measured and laid out at exactly 300 by 300 before the image is set, so the fit scales
        // the tests count on (0.5 for a 600 px bitmap, 3 for 100 px) are taken against these
        // bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setImage(new ImageRef(Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)), false);
        return view;
    }

    /** A touch event with one finger per x, all at y 150. */
    private static MotionEvent event(long downTime, long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer i gets id i, so ids match pointer indexes, which the POINTER_DOWN and
            // POINTER_UP actions in pinch rely on when they name index 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
        }
        // The pointer count is xs.length, so the action has to fit it: one x for DOWN and UP, two
        // for POINTER_DOWN, MOVE and POINTER_UP; precision is 1, with no meta or button state,
        // device, edge flags, source or flags.
        return MotionEvent.obtain(downTime, time, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void doubleTap(View view) {
        // Two 50 ms taps at the centre with their downs 100 ms apart, sent straight to
        // onTouchEvent so no touch listener sees them; all times come from one uptimeMillis
        // reading, and advance(400) lets whatever the taps posted run out before the caller reads
        // the scale.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 150));
        view.onTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 150));
        view.onTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 150));
        view.onTouchEvent(event(t + 100, t + 150, MotionEvent.ACTION_UP, 150));
        advance(400);
    }

    /** Two fingers around the centre, their span going through the given values; then both lift. */
    private static void pinch(View view, int... spans) {
        // Sent through dispatchTouchEvent, unlike doubleTap, so a touch listener on the view sees
        // the events before onTouchEvent; spans needs at least one value, since spans[0] is read
        // without a check.
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN | second and
        // POINTER_UP | second mean the second finger going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone at the left end of the first span; for a span of 200
        // that is x 50, and the second finger joins at x 250.
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 150 - spans[0] / 2f));
        for (int i = 0; i < spans.length; i++) {
            // Step 0 adds the second finger and later steps move both, 10 ms apart, kept symmetric
            // around x 150 so only the span changes.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(event(t, t + 10 * i, action, 150 - spans[i] / 2f, 150 + spans[i] / 2f));
        }
        // Both lifts use the last span: the second finger leaves at t + 100, then the first, now
        // alone, at t + 110.
        float last = spans[spans.length - 1] / 2f;
        view.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_POINTER_UP | second, 150 - last, 150 + last));
        view.dispatchTouchEvent(event(t, t + 110, MotionEvent.ACTION_UP, 150 - last));
    }

    @Test
    public void imageViewTouchDoubleTapStepsTheZoomAsComputeZoomSays() {
        // 600 px in 300 px: fitted at 0.5, so the maximum is 8 and a step 8 / 3
        ImageViewTouch view = zoomView(600);
        assertEquals(8f, view.getMaxZoom(), 1e-4f);
        // Read in order: one step up from 1 to 1 + 8/3 ≈ 3.667, then straight to the maximum 8
        // rather than a second step to 1 + 16/3 ≈ 6.333, then back to 1, after which the cycle
        // starts again.
        float[] expected = {1f + 8f / 3f, 8f, 1f, 1f + 8f / 3f};
        for (float scale : expected) {
            doubleTap(view);
            // The scale is read after doubleTap's 400 ms advance, so any animation toward the new
            // zoom must end within that time for the value to match to 0.001.
            assertEquals(scale, view.getScale(), 1e-3f);
        }
    }

    @Test
    public void imageViewTouchPinchScalesAndSnapsBackWithinLimitsOnRelease() {
        // 100 px in 300 px: fitted at 3, so the maximum zoom is 4 / 3
        ImageViewTouch view = zoomView(100);
        // the detector starts once the span has grown by its slop, and scales from there
        pinch(view, 200, 240, 280);
        advance(1000);
        // Scaling counts from span 240, where the detector took over, so 280 / 240 ≈ 1.167; that
        // is below the 4/3 maximum, so the value is kept through the 1000 ms after release.
        assertEquals(280f / 240f, view.getScale(), 1e-3f);

        pinch(view, 200, 240, 300, 360);
        advance(1000);
        // Going from span 240 to 360 is a factor of 1.5, past 4/3 on its own, and after release
        // and 1000 ms the scale is back at the 4/3 maximum.
        assertEquals(4f / 3f, view.getScale(), 1e-3f);

        pinch(view, 360, 320, 240, 200);
        advance(1000);
        // A shrink to 200 from 320 or 360 takes 4/3 under 1 (4/3 times 200/320 is about 0.83), and
        // after release the scale settles at 1.
        assertEquals(1f, view.getScale(), 1e-3f);
    }

    /** The photo screen's view: an image set from a resource, filling the view, zooms in when pinched apart. */
    @Test
    public void touchImageViewFromAResourceZoomsInOnAPinch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchImageView view = new TouchImageView(activity, null);
        view.setImageResource(R.drawable.ic_launcher_icon);
        int size = view.getDrawable().getIntrinsicWidth();
        // Square at the drawable's intrinsic width and measured, with no layout call, before the
        // pinch.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        pinch(view, 200, 240, 280);
        float[] values = new float[9];
        // matrix is the view's own field; value 0 of the nine is the x scale (Matrix.MSCALE_X),
        // which the assertion message shows if it did not grow past 1.
        view.matrix.getValues(values);
        assertTrue(String.valueOf(values[0]), values[0] > 1f);
    }

    // SlidingPanel

    private static SlidingPanel panel(Activity activity) {
        // The attribute set gives the panel an animationDuration of 120, which the close test
        // reads back as the AnimationSet's duration.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "120").build());
        // A RelativeLayout parent gives the panel RelativeLayout.LayoutParams, which the tests
        // cast to when checking its ALIGN_PARENT_BOTTOM rule.
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(panel);
        // One full-width child 60 px tall (-1 is MATCH_PARENT) gives the panel content to measure.
        panel.addView(new View(activity), new android.widget.LinearLayout.LayoutParams(-1, 60));
        // Setting the parent as the content view puts the panel in the activity's window so it
        // gets laid out; each call replaces the previous content view.
        activity.setContentView(parent);
        return panel;
    }

    @Test
    public void slidingPanelOpensAtTheBottomAndClosesAfterItsFadingSlide() {
        // visible() shows the activity's window, so the views set in it are measured and laid out,
        // which getBottom and getHeight below need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        SlidingPanel panel = panel(activity);
        // Starts GONE so the open call has to make it visible.
        panel.setVisibility(View.GONE);
        panel.setOpen(true, true);
        advance(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // A bottom equal to the parent's height means the panel sits flush on the parent's lower
        // edge.
        assertEquals(((View) panel.getParent()).getHeight(), panel.getBottom());

        panel.setOpen(false, true);
        // Right after the call the view holds the closing animation; the cast expects an
        // AnimationSet, here of two parts, alpha first, with the duration from the attribute.
        AnimationSet set = (AnimationSet) panel.getAnimation();
        assertEquals(2, set.getAnimations().size());
        assertEquals(120, set.getDuration());
        assertTrue(set.getAnimations().get(0) instanceof AlphaAnimation);
        // Hiding waits for the animation: the panel is still VISIBLE now and GONE only once 500 ms
        // have run it out.
        assertEquals(View.VISIBLE, panel.getVisibility());
        advance(500);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelKeepsItsOpenStateThroughAParcel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        SlidingPanel open = panel(activity);
        // saveHierarchyState only saves views that have an id, keyed by it, so both panels get id
        // 7 and the state is looked up under 7.
        open.setId(7);
        open.setOpen(true, false);
        SparseArray<Parcelable> states = new SparseArray<>();
        open.saveHierarchyState(states);
        // Writing the saved state into a Parcel and reading it back tests the state's own
        // parceling, not just the object kept in memory; the test class's loader finds the state's
        // class on read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(states.get(7), 0);
        parcel.setDataPosition(0);
        states.put(7, parcel.readParcelable(getClass().getClassLoader()));
        parcel.recycle();

        // panel() sets a new content view, so this panel replaces the first in the window and only
        // states carries the open flag across.
        SlidingPanel restored = panel(activity);
        restored.setId(7);
        // Made GONE first, so the asserted VISIBLE can only come from the restore.
        restored.setVisibility(View.GONE);
        restored.restoreHierarchyState(states);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) restored.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    // CursorFragmentPagerAdapter

    @Test
    public void cursorPagerKeysFragmentsByRowIdAndForgetsDestroyedOnes() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ViewPager pager = new ViewPager(activity);
        // The id goes into the fragment tags FragmentPagerAdapter makes, "android:switcher:" +
        // view id + ":" + item id; the item id here is the row's _id, so the second row's tag is
        // android:switcher:5:20.
        pager.setId(5);
        activity.setContentView(pager);
        // The _id values 10, 20 and 30 differ from the positions 0, 1 and 2, so the tags show that
        // fragments are keyed by row id, not position.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {10, "a"});
        cursor.addRow(new Object[] {20, "b"});
        cursor.addRow(new Object[] {30, "c"});
        CursorFragmentPagerAdapter adapter = new CursorFragmentPagerAdapter(activity, activity.getSupportFragmentManager(), cursor) {
            @Override
            public Fragment createFragment(Context context, Cursor row) {
                Bundle args = new Bundle();
                args.putString("name", row.getString(1));
                Fragment fragment = new Fragment();
                fragment.setArguments(args);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
        // Runs the pager's queued layout and fragment work so the first pages exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getCount());
        // Three rows but two entries: at item 0 the pager's default of one page on either side
        // keeps only pages 0 and 1.
        assertEquals(2, adapter.getEntries().size());
        Fragment second = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:5:20");
        assertEquals("b", second.getArguments().getString("name"));
        // The adapter answers POSITION_NONE even for this live fragment; on notifyDataSetChanged
        // the pager treats such a page as one to remove and rebuild.
        assertEquals(android.support.v4.view.PagerAdapter.POSITION_NONE, adapter.getItemPosition(second));

        // Jumping to page 2 without smooth scrolling keeps pages 1 and 2 and destroys page 0, so
        // the count of entries stays 2.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getEntries().size());
        Fragment third = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:5:30");
        assertEquals("c", third.getArguments().getString("name"));
        // This reads the entries' text form, so it depends on row id 10 showing there as "=10".
        assertFalse("page 0 was destroyed", adapter.getEntries().toString().contains("=10"));
    }

    // IconLoader

    @Test
    public void iconLoaderDeliversAnIconToAWaitingViewThenFromTheCache() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconLoader loader = new IconLoader(new LruDrawableCache(activity), activity);
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        ImageView other = new ImageView(activity);
        // Views tagged 1 await icon 1; other, tagged 0, waits for a different icon, so a delivery
        // of icon 1 must pass it by.
        first.setTag(1);
        second.setTag(1);
        other.setTag(0);
        // Requests go straight into the loader's queue and loaderTask runs on the test thread, so
        // no background thread takes part; results reach the views only once idle runs the main
        // looper.
        loader.queue.add(request(loader, 1, first));
        loader.queue.add(request(loader, 1, other));
        loader.loaderTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(first.getDrawable());
        assertNull("tagged for another icon", other.getDrawable());
        // After delivery the view's tag is cleared, so a later result cannot match it again.
        assertNull(first.getTag());

        // with no icon array left only the cache can answer
        loader.recycleIcons();
        loader.iconArrayRef = null;
        loader.contextRef = null;
        loader.queue.add(request(loader, 1, second));
        loader.loaderTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        Drawable cached = second.getDrawable();
        assertTrue(cached instanceof BitmapDrawable);
        // The same Bitmap object as first's shows that the cached bitmap was reused.
        assertEquals(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) cached).getBitmap());
    }

    private static IconRequest request(IconLoader loader, int index, ImageView view) {
        IconRequest request = new IconRequest(loader);
        request.iconIndex = index;
        // The callback carries the same index as the request, for the check against the view's
        // tag.
        request.callback = new ImageViewDrawableCallback(view, index);
        return request;
    }

    // PackageRanker

    private static PackageScore item(String packageName) {
        // Only activityInfo.packageName is set; names() reads it back to check the order.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return new PackageScore(info);
    }

    private static UsageEvent use(String packageName, float weight) {
        return new UsageEvent(new ComponentName(packageName, packageName + ".Main"), weight);
    }

    private static List<String> names(List<PackageScore> items) {
        List<String> names = new ArrayList<>();
        for (PackageScore item : items) {
            names.add(item.resolveInfo.activityInfo.packageName);
        }
        return names;
    }

    @Test
    public void packageRankerOrdersByRecencyWeightedHistory() {
        RankingComparator ranker = new RankingOwner().ranker;
        // rank reorders this list in place, as the later reads of names(items) show.
        List<PackageScore> items = new ArrayList<>(Arrays.asList(item("a"), item("b"), item("c"), item("unused")));
        // oldest first: b twice long ago outweighs c once lately; a once, oldest, comes last of the used
        List<UsageEvent> history = Arrays.asList(use("a", 1f), use("b", 1f), use("b", 1f), use("c", 1f), use("gone", 5f));
        // b's asserted top score is 0.95 + 0.9025, that is 0.95 plus 0.95 squared, one term for
        // each use of b at weight 1; c, used once and last, still ranks below b, and the item with
        // no uses ends last.
        ranker.rank(items, history);
        assertEquals(Arrays.asList("b", "c", "a", "unused"), names(items));
        assertEquals(0.95f + 0.9025f, items.get(0).score, 1e-5f);

        // same uses, the newest first: scores start over on each ranking
        ranker.rank(items, Arrays.asList(use("b", 1f), use("a", 1f)));
        assertEquals(Arrays.asList("a", "b", "c", "unused"), names(items));
        assertEquals(0f, items.get(2).score, 0f);
    }

    // CharRingBuffer

    @Test
    public void charRingBufferOverwritesTheOppositeEndWhenFull() {
        // CharRingBuffer(3) holds 4 chars and CharRingBuffer(5) holds 8, as the kept text shows.
        CharRingBuffer buffer = new CharRingBuffer(3);
        assertEquals(0, buffer.length());
        CharRingBuffer eight = new CharRingBuffer(5);
        // Ten chars into room for eight: each addLast on a full buffer drops the first char,
        // leaving "cdefghij".
        for (char c : "abcdefghij".toCharArray()) {
            eight.addLast(c);
        }
        assertEquals("cdefghij", eight.toString());
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("capacity rounds up to at least 4", "cdef", buffer.toString());
        assertEquals(4, buffer.length());
        // endsWith takes a String or a char array; a suffix longer than the content, such as
        // "bcdef" against four chars, gives false.
        assertTrue(buffer.endsWith("def"));
        assertTrue(buffer.endsWith(new char[] {'c', 'd', 'e', 'f'}));
        assertFalse(buffer.endsWith("bcdef"));
        // addFirst on the full buffer drops the last char, f, so "cdef" becomes "xcde".
        buffer.addFirst('x');
        assertEquals("xcde", buffer.toString());
        assertEquals('x', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
        assertEquals('x', buffer.removeFirst());
        assertEquals("cde", buffer.toString());
        assertEquals(3, buffer.length());
        assertTrue(buffer.endsWith("de"));
        while (buffer.length() > 0) {
            buffer.removeFirst();
        }
        try {
            buffer.removeFirst();
            fail("empty");
        } catch (NoSuchElementException expected) {
            // Unlike removeFirst, peekFirst on an empty buffer throws nothing and gives char 0.
            assertEquals(0, buffer.peekFirst());
        }
    }
}
