/*
 * Drives ExclusiveThreadArray with workers that take ExclusiveMsg items from one shared list
 * guarded by its own monitor. The overridden factory builds each worker and keeps it, so tests can
 * join the workers later. processMsg records how many workers are inside at once, whether an
 * exclusive message overlapped any other, and which threads did work, then counts down processed.
 * The gate latch is open by default; a test can close it to hold workers inside processMsg.
 */
package com.brivotia.fliplus.utils.Glog.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExclusiveThreadArrayTest {

    /**
     * Shared by every worker; post adds messages under this list's monitor and calls notifyAll.
     */
    private final List<ExclusiveMsg> queue = new ArrayList<>();
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger inside = new AtomicInteger();
    private final AtomicBoolean overlap = new AtomicBoolean();
    private final AtomicBoolean exclusiveRunning = new AtomicBoolean();
    private final Set<String> workerNames = ConcurrentHashMap.newKeySet();
    private volatile CountDownLatch processed;
    private volatile CountDownLatch gate = new CountDownLatch(0);

    private ExclusiveThreadArray startWorkers(int threadNum) {
        return new ExclusiveThreadArray(threadNum) {
            @Override
            protected ExclusiveThread createExclusiveThread(ExclusiveThreadArray eta) {
                ExclusiveThread<ExclusiveMsg> worker = new ExclusiveThread<ExclusiveMsg>(eta, queue) {
                    @Override
                    protected void processMsg(ExclusiveMsg msg) {
                        // others is the number of workers already inside. An exclusive message
                        // needs zero, and a plain one must not start while an exclusive one is
                        // running.
                        int others = inside.getAndIncrement();
                        if (msg.isExclusive() ? others != 0 : exclusiveRunning.get()) {
                            overlap.set(true);
                        }
                        if (msg.isExclusive()) {
                            exclusiveRunning.set(true);
                        }
                        workerNames.add(getName());
                        try {
                            gate.await(5, TimeUnit.SECONDS);
                            // Exclusive messages stay inside longer, so any overlap with them is
                            // more likely to be caught.
                            Thread.sleep(msg.isExclusive() ? 20 : 5);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (msg.isExclusive()) {
                            exclusiveRunning.set(false);
                        }
                        inside.decrementAndGet();
                        processed.countDown();
                    }
                };
                workers.add(worker);
                return worker;
            }
        };
    }

    private void post(int count, int exclusiveEvery) {
        synchronized (queue) {
            for (int i = 1; i <= count; i++) {
                ExclusiveMsg msg = new ExclusiveMsg();
                // Every exclusiveEvery-th message is exclusive: 60 messages with 6 give ten
                // exclusive ones, at 6, 12 and so on up to 60. An argument of 0 gives none, and
                // the guard keeps the modulo from dividing by zero.
                msg.setExclusive(exclusiveEvery > 0 && i % exclusiveEvery == 0);
                queue.add(msg);
            }
            queue.notifyAll();
        }
    }

    @Test
    public void workersShareTheListAndRunExclusiveMessagesAlone() throws Exception {
        ExclusiveThreadArray array = startWorkers(3);
        processed = new CountDownLatch(60);
        post(60, 6);
        assertTrue(processed.await(20, TimeUnit.SECONDS));
        assertFalse(overlap.get());
        // More than one thread name shows that the list really was shared across workers.
        assertTrue(workerNames.size() > 1);
        array.cancel();
        // One plain message per worker wakes any worker waiting on the list, so it returns to its
        // loop and sees the cancel.
        post(workers.size(), 0);
    }

    @Test
    public void cancelEndsWorkersWhenTheyReturnToTheirLoop() throws Exception {
        gate = new CountDownLatch(1);
        ExclusiveThreadArray array = startWorkers(2);
        processed = new CountDownLatch(2);
        post(2, 0);
        // Waits until both workers are held at the closed gate inside processMsg before cancel is
        // called.
        while (inside.get() < 2) {
            Thread.sleep(5);
        }
        array.cancel();
        post(3, 0);
        gate.countDown();
        for (Thread worker : workers) {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
        // The three messages posted after cancel stay in the list, so a cancelled worker ends when
        // it returns to its loop without taking another message.
        assertEquals(3, queue.size());
    }
}
