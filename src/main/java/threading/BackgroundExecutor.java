package threading;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks given to one instance one at a time, in the order given, on a worker thread.
 * The worker is a daemon and ends when idle, so an instance never keeps the process alive.
 */
public class BackgroundExecutor {
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), BackgroundExecutor::newWorker);

    public BackgroundExecutor() {
        executor.allowCoreThreadTimeOut(true);
    }

    private static Thread newWorker(Runnable runnable) {
        Thread worker = new Thread(runnable, "shieldx_background");
        worker.setDaemon(true);
        return worker;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
