package app.forum;

import static org.junit.Assert.assertTrue;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {
    @Test
    public void browse() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> texts(activity.getWindow().getDecorView()).contains("Community"));
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
