/*
 * Checks, without the forum server, the small rules the screens rest on. These are
 * BackgroundTask's thread and status order and its cancellation, ColorParser's foreground choice
 * and ColorUtils.darken, DateFormatter's day and time output per time zone, and when
 * MultiSwipeRefreshLayout lets a pull start. RecordingTask logs each task hook into steps,
 * together with whether it ran on the test thread, and the task tests compare that log.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.appyet.view.MultiSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import support.BackgroundTask;
import support.BackgroundTask.TaskStatus;
import support.ColorUtils;
import util.ColorParser;
import util.DateFormatter;

/** The rules the screens rest on: task threads and status, colours, days and times, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Synchronized because doInBackground adds to it from another thread.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<>());

    private class RecordingTask extends BackgroundTask<Integer, Integer, Integer> {
        /**
         * Captured on the thread that builds the task, the test thread, which each hook compares
         * itself with.
         */
        final Thread main = Thread.currentThread();
        /**
         * Flags that cancel the task from onPreExecute or from doInBackground.
         */
        boolean cancelFirst;
        boolean cancelWhileRunning;

        @Override
        public void onPreExecute() {
            steps.add("pre " + (Thread.currentThread() == main));
            if (cancelFirst)
                cancel(false);
        }

        @Override
        public Integer doInBackground(Integer... params) {
            steps.add("background " + (Thread.currentThread() == main));
            if (cancelWhileRunning)
                cancel(false);
            // Publishes the input and returns it doubled, so execute(21) logs progress 21 and post
            // 42.
            publishProgress(params[0]);
            return params[0] * 2;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            steps.add("progress " + values[0] + " " + (Thread.currentThread() == main));
        }

        @Override
        public void onPostExecute(Integer result) {
            steps.add("post " + result + " " + (Thread.currentThread() == main) + " " + getStatus());
        }
    }

    @Test
    public void backgroundTaskRunsEachStepOnItsThreadAndFinishesAfterPostExecute() throws Exception {
        RecordingTask task = new RecordingTask();
        task.execute(21);
        assertEquals(TaskStatus.RUNNING, task.getStatus());
        AppTestBase.await(() -> task.getStatus() == TaskStatus.FINISHED);
        // The status still reads RUNNING inside onPostExecute and turns FINISHED only after it
        // returns. Pre, progress and post run on the test thread; background runs off it.
        assertEquals(Arrays.asList("pre true", "background false", "progress 21 true", "post 42 true RUNNING"), steps);
    }

    @Test
    public void cancelledTaskSkipsItsWorkAndPostExecute() throws Exception {
        RecordingTask early = new RecordingTask();
        early.cancelFirst = true;
        // Cancelling in onPreExecute finishes the task before execute returns, with no background
        // step.
        early.execute(1);
        assertEquals(TaskStatus.FINISHED, early.getStatus());

        RecordingTask late = new RecordingTask();
        late.cancelWhileRunning = true;
        late.execute(2);
        AppTestBase.await(() -> late.getStatus() == TaskStatus.FINISHED);
        // A task that has already finished cannot be cancelled again.
        assertFalse(late.cancel(false));
        // The late task ran its background step, but its published progress and onPostExecute were
        // both skipped.
        assertEquals(Arrays.asList("pre true", "pre true", "background false"), steps);
    }

    @Test
    public void foregroundIsWhiteOnDarkBarsAndDarkOnLightOnes() {
        assertEquals(Color.WHITE, ColorParser.getForegroundColor("#FF1565C0"));
        assertEquals(Color.WHITE, ColorParser.getForegroundColor("#000000"));
        assertNotEquals(Color.WHITE, ColorParser.getForegroundColor("#FFFFFF"));
        // A light yellow gets a dark foreground.
        assertTrue(Color.luminance(ColorParser.getForegroundColor("#FFFFEB3B")) < 0.2);
        // Darkening by 0.5 halves each colour channel and keeps alpha: 0x80, 0x40 and 0x20 become
        // 0x40, 0x20 and 0x10.
        assertEquals(0xFF402010, ColorUtils.darken(0xFF804020, 0.5));
    }

    @Test
    public void daysAndTimesFollowTheZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // The two instants are an hour apart across midnight UTC. isSameDay follows the
            // default zone, so they are different days in UTC but the same evening in New York,
            // five hours behind.
            Date lateEvening = Date.from(Instant.parse("2026-12-16T23:30:00Z"));
            Date nextHour = Date.from(Instant.parse("2026-12-17T00:30:00Z"));
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertFalse(DateFormatter.isSameDay(lateEvening, nextHour));
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertTrue(DateFormatter.isSameDay(lateEvening, nextHour));
        } finally {
            // Restores the default zone so later tests are unaffected.
            TimeZone.setDefault(saved);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Forces the 24-hour clock so the expected strings do not depend on the locale's default.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Date date = Date.from(Instant.parse("2026-12-16T23:30:00Z"));
        assertEquals("23:30", DateFormatter.formatTime(context, date, TimeZone.getTimeZone("UTC")));
        // Tokyo is nine hours ahead, so 23:30 UTC becomes 08:30 on the next day, and formatDate
        // shows that next day's number.
        assertEquals("08:30", DateFormatter.formatTime(context, date, TimeZone.getTimeZone("Asia/Tokyo")));
        assertTrue(DateFormatter.formatDate(context, date, TimeZone.getTimeZone("Asia/Tokyo")).contains("17"));
    }

    private static class Child extends View {
        boolean canScrollUp;

        Child(Context context, int id) {
            super(context);
            setId(id);
        }

        @Override
        public boolean canScrollVertically(int direction) {
            // Reports that it can scroll only upward, and only while canScrollUp is set.
            return direction < 0 && canScrollUp;
        }
    }

    @Test
    public void pullStartsFromAnySwipeableChildAtItsTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(activity, null);
        FrameLayout frame = new FrameLayout(activity);
        Child list = new Child(activity, 1);
        Child empty = new Child(activity, 2);
        frame.addView(list);
        frame.addView(empty);
        layout.addView(frame);
        activity.setContentView(layout);
        // Only the children with these ids are consulted.
        layout.setSwipeableChildren(1, 2);

        list.canScrollUp = true;
        // canChildScrollUp is true only when every visible listed child can still scroll up, so a
        // pull starts once any of them is at its top. The last case shows that a GONE child is
        // ignored.
        assertFalse(layout.canChildScrollUp());
        empty.canScrollUp = true;
        assertTrue(layout.canChildScrollUp());
        list.canScrollUp = false;
        list.setVisibility(View.GONE);
        assertTrue(layout.canChildScrollUp());
    }
}
