/*
 * Checks under Robolectric that ColumnGridLayoutManager sets its span count from the screen width:
 * a narrow portrait screen keeps the count given to the constructor, and a wider landscape screen
 * gets more columns. spanCountOnScreen attaches the RecyclerView to the activity and runs pending
 * main-thread work before it reads the count.
 */
package com.mimenia.hamzan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    /**
     * The manager is set only on the first call, so a later call reads the same manager again and
     * shows whether its count holds after another attach.
     */
    private int spanCountOnScreen() {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        }
        activity.setContentView(recyclerView);
        // Lets the queued main-thread work, layout included, run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void portraitKeepsTheMinimum() {
        assertEquals(2, spanCountOnScreen());
    }

    /**
     * Reference 320 / 2 = 160 wide columns; 470 wide: 2 give 235, 3 give 156, 4 give 117.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void landscapeFitsTheColumnsToTheReferenceWidth() {
        assertEquals(3, spanCountOnScreen());
        // attached again, as when its screen is made again
        activity.setContentView(new View(activity));
        assertEquals(3, spanCountOnScreen());
    }
}
