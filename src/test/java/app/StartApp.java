/*
 * A single test that syncs from the stub server before MainActivity starts, so the first screen
 * shows stored items. It prints the screen's texts and saves a PNG of the decor view drawn into a
 * bitmap. Native graphics mode makes that drawing produce real pixels.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): the stub server runs, the app syncs its feeds, MainActivity starts;
 * the texts on its screen are printed and a picture of it is written to target/start.png.
 * Run it with the README's start command; the test run leaves it out by its name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-hdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        syncFeeds();
        MainActivity activity = startMain();
        idle();
        System.out.println("Screen of MainActivity:\n  " + String.join("\n  ", texts(activity)));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the screen
        // qualifiers in Config.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The write fails if the target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
