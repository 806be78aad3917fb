package support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, one task at a time: onPreExecute runs on the
 * caller's thread in execute, onPostExecute and onProgressUpdate on the main thread. A task
 * cancelled before its work runs skips doInBackground; a cancelled task gets no onPostExecute.
 * The status is FINISHED once onPostExecute has run (or would have).
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING)
            throw new IllegalStateException("A task runs only once");
        status = TaskStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(() -> {
            final Result result = cancelled ? null : doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!cancelled)
                    onPostExecute(result);
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled)
                onProgressUpdate(values);
        });
    }

    /** Marks the task cancelled; a running doInBackground is not interrupted. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (status == TaskStatus.FINISHED)
            return false;
        cancelled = true;
        return true;
    }

    public TaskStatus getStatus() {
        return status;
    }
}
