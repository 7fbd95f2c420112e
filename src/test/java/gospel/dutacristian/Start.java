/*
 * Launches the main screen through AndroidHost and reads what it shows from the live objects: the
 * action bar title, the title of each list adapter row cast to AudioItem, and the text of the
 * track_title view. It then draws the whole decor view into an ARGB_8888 bitmap the size of the
 * window and writes it as a full-quality PNG.
 */
package gospel.dutacristian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host (AndroidHost plays Android's part), prints what the screen
 * shows and saves a screenshot to target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Audio109729 screen = AndroidHost.launch().get();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        ListAdapter rows = screen.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("Row " + i + ": " + ((AudioItem) rows.getItem(i)).getTitle());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        View decor = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out by the launch.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir system property replaces the default directory; FileOutputStream does
        // not create directories, so the directory must already exist.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot.dir", "target") + "/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
