package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's launch command. Starts the forum stand-in with the example data,
 * launches MainActivity against it, signs in (-Duser, -Dpassword; alice by default), then opens
 * each entry of the options menu in turn, printing the texts on screen and saving a PNG of each
 * screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        show(activity, "forums");
        signIn(System.getProperty("user", "alice"), System.getProperty("password", "alice-pass"));
        controller.pause().resume();
        for (int item : new int[] {10, 11, 12, 13, 14, 15, 2, 3, 1}) {
            shadowOf(activity).clickMenuItem(item);
            show(activity, "menu-" + item);
        }
    }

    private void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        try {
            await(() -> root.findViewById(com.france.press.fr.R.id.progress) != null
                    && root.findViewById(com.france.press.fr.R.id.progress).getVisibility() != View.VISIBLE
                    && texts(root).size() > 2);
        } catch (AssertionError ex) {
            // A screen with nothing to show is printed as it is
        }
        System.out.println("== " + name + ": " + String.join(" | ", texts(root)));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
