package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.bassim.all2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerListsTheMetadataModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(drawer.getAdapter().getItem(i)));
        }
        assertEquals(List.of("News", "Podcasts", "Science", "Starred", "News and Science", "Downloads", "All articles", "Forum"), rows);
    }
}
