package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run until a request's answer has arrived (Volley answers on it), or until
 * nothing the app started in the background is left to answer.
 */
public class Wait {

    /** The requests of the queue watched in this test that are not finished yet. */
    private static AtomicInteger openRequests = new AtomicInteger();

    /** Counts the requests of this test's queue from now on (each test has its own queue). */
    public static void watch(RequestQueue queue) {
        final AtomicInteger open = new AtomicInteger();
        queue.addRequestEventListener((Request<?> request, int event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.decrementAndGet();
            }
        });
        openRequests = open;
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until no request or background task is open, then runs its next two
     * seconds (retries and delays), again until all that has come of them has answered too.
     */
    public static void settle() {
        try {
            for (int i = 0; i < 1000; i++) {
                if (busy()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                    if (!busy()) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean busy() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return openRequests.get() > 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }
}
