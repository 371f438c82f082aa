/*
 * Runs one update check per job start on a single background thread. It takes the result of
 * Updates.fetch and passes it to Updates.notifyIfNew unless the job was stopped meanwhile. Each
 * start gets its own cancel flag, which onStopJob and onDestroy set.
 */
package it.alnelio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> running;
    private AtomicBoolean canceled;

    @Override public boolean onStartJob(JobParameters params) {
        // The task captures this run's flag, so a later start replacing the field does not affect
        // it.
        AtomicBoolean stopped = canceled = new AtomicBoolean(false);
        running = worker.submit(() -> {
            try {
                UpdateInfo update = Updates.fetch();
                if (!stopped.get()) Updates.notifyIfNew(getApplicationContext(), update);
            } catch (Exception ignored) {
                // Any failure just ends this run without a notice.
            }
            // jobFinished is skipped after a stop, because the system has already ended the job;
            // false asks for no reschedule.
            if (!stopped.get()) jobFinished(params, false);
        });
        // True tells the system the work continues asynchronously.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (canceled != null) canceled.set(true);
        if (running != null) running.cancel(true);
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }

    @Override public void onDestroy() {
        if (canceled != null) canceled.set(true);
        if (running != null) running.cancel(true);
        worker.shutdownNow();
        super.onDestroy();
    }
}
