/*
 * Drives a SwipeListView's programmatic open and close calls inside a visible activity, then
 * checks each row's front-view translation and the order of listener callbacks. The listener
 * closes other rows whenever one opens, so the test covers the chain openAnimate, onOpened,
 * closeOpenedItemsLess, onClosed. An animation time of 0, plus a second of main-looper time after
 * each call, lets every move finish before the asserts run.
 */
package com.galrerel.geeveeapp.ui.components.swipelistview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {

    @Test(timeout = 60000)
    public void openedRowShowsItsBackViewUntilClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final SwipeListView list = new SwipeListView(activity);
        // Rows as the tabs lay them out: a FrameLayout with the back view under the front view.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] {"a", "b", "c"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The back view is added first and the front view second, so child index 1, used
                // below, is the front view that slides.
                FrameLayout row = new FrameLayout(getContext());
                row.addView(new TextView(getContext()));
                TextView front = new TextView(getContext());
                front.setText(getItem(position));
                row.addView(front);
                return row;
            }
        });
        final List<String> events = new ArrayList<String>();
        list.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                events.add("opened " + position);
                // This call from inside onOpened is what closes row 0 when row 1 opens, as the
                // second group of asserts shows.
                list.closeOpenedItemsLess(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                events.add("closed " + position);
            }
        });
        list.setSwipeMode(3);
        // An open row leaves offsetLeft of the front view showing, so its translation is 40 minus
        // the width: a 320-wide front view opens to 40 - 320 = -280.
        list.setOffsetLeft(40f);
        list.setAnimationTime(0);
        activity.setContentView(list);
        // Lays out the rows; until this runs, the list has no children for getChildAt to return.
        shadowOf(Looper.getMainLooper()).idle();
        View front0 = ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        View front1 = ((ViewGroup) list.getChildAt(1)).getChildAt(1);

        list.openAnimate(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A negative value means the front view slid left and uncovered the back view; the 0.5
        // tolerance absorbs float rounding.
        assertEquals(40f - front0.getWidth(), front0.getTranslationX(), 0.5f);

        // Opening another row closes the first through the listener, as the tabs do.
        list.openAnimate(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, front0.getTranslationX(), 0.5f);
        assertEquals(40f - front1.getWidth(), front1.getTranslationX(), 0.5f);

        list.closeOpenedItems();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, front1.getTranslationX(), 0.5f);
        // opened 1 is recorded before closed 0 because the listener adds its event before it calls
        // closeOpenedItemsLess.
        assertEquals("[opened 0, opened 1, closed 0, closed 1]", events.toString());
    }
}
