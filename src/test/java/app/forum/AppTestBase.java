package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.france.press.fr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.ApiCall;
import forumserver.ForumServer;

/** Starts the forum stand-in on a free local port with the example data, and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ForumServer server;
    protected String url;
    protected ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** (Re)starts the stand-in with the example data and the given records added. */
    protected void startServer(String... records) throws Exception {
        if (server != null)
            server.stop();
        Path data = Files.createTempFile("forum", ".txt");
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/forumserver/example-data.txt")));
        lines.addAll(Arrays.asList(records));
        Files.write(data, lines);
        server = new ForumServer(data);
        url = "http://localhost:" + server.start(0) + "/";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", url).commit();
    }

    protected MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in through the sign-in screen; returns it. */
    protected ForumSignInActivity signIn(String user, String password) throws Exception {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", ApplicationContext.FORUM_MODULE_ID);
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.submit).performClick();
        await(() -> screen.findViewById(R.id.submit).isEnabled());
        return screen;
    }

    /** Posts a topic as bob through a client of its own, as another user of the forum would. */
    protected void postAsBob(String title) throws Exception {
        ApiCall bob = new ApiCall(url);
        bob.session = (String) ((Map<?, ?>) bob.call("get_config")).get("session");
        bob.call("login", "bob", "bob-pass");
        bob.call("new_topic", "11", title, "Body");
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    /** The texts of the shown TextViews under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static List<String> texts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view of the type under root, the deepest last added. */
    protected static <T extends View> T find(View root, Class<T> type) {
        T found = null;
        if (type.isInstance(root) && root.isShown())
            found = type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = find(((ViewGroup) root).getChildAt(i), type);
                if (child != null)
                    found = child;
            }
        return found;
    }

    /** The row of the shown list that shows the text. */
    protected static View row(MainActivity activity, String text) {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("No row " + text + " in " + texts(list));
    }

    /** The first text of each row of the shown list. */
    protected static List<String> rowTitles(MainActivity activity) {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (!texts(list.getChildAt(i)).isEmpty())
                titles.add(texts(list.getChildAt(i)).get(0));
        return titles;
    }

    /** The topic list on screen. */
    protected static ForumTopicFragment topicList(MainActivity activity) {
        return topicList(activity.getSupportFragmentManager().getFragments());
    }

    private static ForumTopicFragment topicList(List<Fragment> fragments) {
        ForumTopicFragment found = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof ForumTopicFragment && fragment.isVisible())
                found = (ForumTopicFragment) fragment;
            ForumTopicFragment child = topicList(fragment.getChildFragmentManager().getFragments());
            if (child != null)
                found = child;
        }
        return found;
    }

    /** From a forum level on screen, opens a forum, then its sub-forum, until the text shows. */
    protected static void browse(MainActivity activity, String forum, String subForum, String shown) throws Exception {
        await(() -> texts(activity).contains(forum));
        tap(activity, forum);
        await(() -> texts(activity).contains(subForum));
        tap(activity, subForum);
        await(() -> texts(activity).contains(shown));
    }

    /** Taps the row of the shown list that shows the text. */
    protected static void tap(MainActivity activity, String text) {
        View row = row(activity, text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
