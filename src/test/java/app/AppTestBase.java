/*
 * Base for Robolectric tests that run the app against a local stub server. Each test gets a new
 * server and an AsyncTask executor that runs work inline. It then drives MainActivity through
 * helpers: idle() pumps the main looper, syncFeeds waits on the sync count, openModule and
 * selectTab click through the UI, and texts walks the view tree. holdBackgroundWork and release
 * let a test look at the screen while tasks are still pending.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.forum.api.ForumApi;
import app.stubserver.StubServer;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as it starts: the stub server up, MainActivity built by Robolectric, background
 * tasks run at once, and helpers that read the screen as a user sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public abstract class AppTestBase {

    protected static StubServer server;
    protected ApplicationContext app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpApp() throws Exception {
        server = StubServer.start();
        // AsyncTask work now runs on the thread that submits it, so its results are ready once the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cookie store is static, so it is cleared to keep a login from one test out of the
        // next.
        ForumApi.COOKIES.getCookieStore().removeAll();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets posted work and answers from other threads arrive. */
    protected static void idle() {
        // Runs ten rounds of 200 ms of looper time, two seconds of fake clock in all, with a short
        // real sleep between rounds so the sync and server threads can post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Syncs every feed from the stub server and waits for the sync to end. */
    protected void syncFeeds() throws InterruptedException {
        app.syncManager.syncAll(false);
        // Waits on the real clock, because the sync runs on SyncManager's own thread, which the
        // executor override does not reach; syncAll raises the count before it returns, so this
        // loop cannot exit early.
        while (app.getSyncingCount() > 0) {
            Thread.sleep(20);
        }
        idle();
    }

    /** Picks a module in the drawer by its name. */
    protected static void openModule(MainActivity activity, String name) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The first drawer row whose text starts with the name wins, so a short name can pick
            // a longer module listed before it.
            if (String.valueOf(drawer.getAdapter().getItem(i)).startsWith(name)) {
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no module " + name);
    }

    protected static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
        idle();
    }

    /** The texts shown on the screen, in order. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, as it does for the user; empty texts
        // are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Holds background work back, as a slow network would, until it is released. */
    protected static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // Every task submitted from now on goes into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    protected static void release(List<Runnable> held) {
        // Inline execution is restored first, so tasks that the held ones start also run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        idle();
    }

    /** Scrolls a list to its last row, the loading footer below it. */
    protected static void scrollToEnd(ListView list) {
        // getCount includes the footers: 10 rows plus 1 footer gives 11 - 1 - 1 = 9, the last real
        // row.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        idle();
    }

    /** A finger's tap on a child of a list, as the list itself gets it. */
    protected static void tap(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and are 50 ms apart in event time, short enough to count
        // as a tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A context menu item for the row at a list (or adapter) position. */
    protected static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The view is null, so a handler can use only the position and the id, which are
                // both set to the position.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The activity started last from anywhere in the app. */
    protected Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
