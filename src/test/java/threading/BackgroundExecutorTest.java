/*
 * Robolectric test that BackgroundExecutor runs tasks one after another, in submission order, on a
 * daemon thread other than the main looper's. The first task sleeps 200 ms, so an executor running
 * tasks side by side would let the later two finish first. The latch waits up to five seconds for
 * all three.
 */
package threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    @Test
    public void tasksRunOneAtATimeInOrderOffTheMainThread() throws InterruptedException {
        BackgroundExecutor executor = new BackgroundExecutor();
        List<String> ran = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);

        executor.execute(() -> {
            sleep(200);
            record(ran, threads, "ad block off");
            done.countDown();
        });
        executor.execute(() -> {
            record(ran, threads, "ad block on");
            done.countDown();
        });
        executor.execute(() -> {
            record(ran, threads, "reload rules");
            done.countDown();
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The order survives the first task's sleep, which shows the tasks are run one at a time.
        assertEquals(List.of("ad block off", "ad block on", "reload rules"), ran);
        // Reference comparison is intended here: the worker must not be the main looper's thread.
        assertTrue(threads.get(0) != Looper.getMainLooper().getThread());
        assertTrue(threads.get(0).isDaemon());
    }

    /**
     * Synchronized on the class so that the plain ArrayLists stay consistent if tasks ever run on
     * several threads.
     */
    private static synchronized void record(List<String> ran, List<Thread> threads, String task) {
        ran.add(task);
        threads.add(Thread.currentThread());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
