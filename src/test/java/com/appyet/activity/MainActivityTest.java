/*
 * Starts MainActivity under Robolectric and checks its navigation drawer: the labels its list
 * adapter offers, in order, and that tapping the toolbar's image buttons opens the drawer from the
 * start edge once the main looper has run and frames have been drawn.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bassim.all2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerListsTheMetadataModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        // Each adapter item is turned into text with String.valueOf, so the check compares the
        // items' string forms, not their types.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(drawer.getAdapter().getItem(i)));
        }
        assertEquals(List.of("News", "Podcasts", "Science", "Starred", "News and Science", "Downloads", "All articles", "Forum"), rows);

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, because the toolbar's buttons are found by type
            // rather than by id.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The bitmap only gives the decor view a canvas to draw on; twenty rounds of 50 ms give
        // the looper one second for the slide to finish.
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            // The drawer slides as frames are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
