/*
 * Tests SimpleThread's life cycle and its signal, with func shadowed so that it records the
 * thread's name and priority and its two arguments, then returns 0. reset starts a named thread
 * that runs func, join waits for it, and release ends it, after which id is 0 and join returns
 * false. signal sets a flag that lets await through at once; clearSignal resets it, and await then
 * blocks until the next signal.
 */
package jp.co.obnonix.ktgl.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The engine thread; the engine's function is its plain stand-in here, which answers at once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimpleThreadTest.ShadowSimpleThread.class)
public class SimpleThreadTest {

    /** The engine's function: records the thread it runs on and what it was given. */
    @Implements(SimpleThread.class)
    public static class ShadowSimpleThread {
        /**
         * volatile because func writes it on the started thread and the test reads it after join.
         */
        static volatile String ran;

        @Implementation
        protected long func(long cppFunc, long cppArg) {
            ran = Thread.currentThread().getName() + " " + Thread.currentThread().getPriority() + " " + cppFunc + " " + cppArg;
            return 0;
        }
    }

    @Test
    public void resetStartsANamedThreadThatJoinsAndReleases() {
        SimpleThread thread = new SimpleThread();
        assertEquals(0, thread.id());
        assertTrue(thread.reset(1L, 2L, 0L, 8, "engine"));
        assertTrue(thread.id() != 0);
        assertTrue(thread.join());
        // The priority argument isn't applied as given: 8 yields Java priority 10 here, and -7
        // yields 1 below.
        assertEquals("engine 10 1 2", ShadowSimpleThread.ran);
        thread.reset(3L, 4L, 0L, -7, "engine2");
        thread.join();
        assertEquals("engine2 1 3 4", ShadowSimpleThread.ran);
        thread.release();
        assertEquals(0, thread.id());
        assertFalse(thread.join());
    }

    @Test
    public void signalsPassOrWakeAwaitAndCanBeCleared() throws Exception {
        SimpleThread thread = new SimpleThread();
        // Before reset there is no thread, and signal returns false.
        assertFalse(thread.signal());
        thread.reset(1L, 2L, 0L, 0, "engine");

        assertTrue(thread.signal());
        assertTrue(thread.await());

        thread.signal();
        thread.clearSignal();
        AtomicBoolean passed = new AtomicBoolean();
        CountDownLatch started = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            started.countDown();
            passed.set(thread.await());
        });
        waiter.start();
        started.await();
        // After 300 ms the waiter is still blocked, which shows that the cleared signal did not
        // let await through.
        waiter.join(300);
        assertTrue("a cleared signal must not pass await()", waiter.isAlive());
        // Signals up to 100 times, 50 ms apart, about 5 seconds in all, until the waiter leaves
        // await.
        for (int i = 0; i < 100 && waiter.isAlive(); i++) {
            thread.signal();
            waiter.join(50);
        }
        assertFalse(waiter.isAlive());
        assertTrue(passed.get());
        thread.release();
    }
}
