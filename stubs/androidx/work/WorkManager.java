/*
 * Stand-in for androidx.work's WorkManager (an AAR). It runs its workers itself, on one background
 * thread: a unique periodic work runs at once when enqueued and then once every interval, until it
 * is cancelled. Nothing is persisted; the work lives as long as the process. getInstance initializes
 * it with the defaults on first use, as WorkManager's own start-up provider does; initialize after
 * that throws, as WorkManager does.
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WM-WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final Configuration configuration;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, ScheduledFuture<?>> uniqueWork = new HashMap<>();

    private WorkManager(Context context, Configuration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context, new Configuration.Builder().build());
        }
        return instance;
    }

    public static synchronized void initialize(Context context, Configuration configuration) {
        if (instance != null) {
            throw new IllegalStateException("WorkManager is already initialized");
        }
        instance = new WorkManager(context, configuration);
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, PeriodicWorkRequest periodicWork) {
        ScheduledFuture<?> existing = uniqueWork.get(uniqueWorkName);
        if (existing != null && !existing.isDone()) {
            if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP) {
                return;
            }
            existing.cancel(false);
        }
        uniqueWork.put(uniqueWorkName, executor.scheduleAtFixedRate(() -> run(uniqueWorkName, periodicWork.workerClass),
                0, periodicWork.intervalMillis, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        ScheduledFuture<?> work = uniqueWork.remove(uniqueWorkName);
        if (work != null) {
            work.cancel(false);
        }
    }

    private void run(String uniqueWorkName, Class<? extends ListenableWorker> workerClass) {
        try {
            ListenableWorker worker = workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(uniqueWorkName));
            ListenableWorker.Result result = worker.run();
            if (configuration.minimumLoggingLevel <= Log.INFO) {
                Log.i(TAG, "Worker result " + result + " for " + uniqueWorkName);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Worker " + workerClass.getName() + " for " + uniqueWorkName + " failed", t);
        }
    }
}
