package threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread's looper.
 */
public class MainThreadPoster {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
