package com.soltefen.mobile.concurrent;

import static org.junit.Assert.assertEquals;

import com.soltefen.mobile.errors.TaskScheduleException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Event tasks handed to the scheduler from two threads at once run one after another, each once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScheduledTaskManagerTest {

    @Test
    public void eventTasksFromTwoThreadsNeverRunSideBySide() throws Exception {
        ScheduledTaskManager scheduler = new ScheduledTaskManager();
        AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger(), ran = new AtomicInteger();
        int each = 300;
        CountDownLatch done = new CountDownLatch(2 * each);
        Runnable task = () -> {
            most.accumulateAndGet(inside.incrementAndGet(), Math::max);
            Thread.yield();
            inside.decrementAndGet();
            ran.incrementAndGet();
            done.countDown();
        };
        // as UserEventDispatcher.dispatchEvent hands over an event: the free slot, else behind the pending one
        Runnable dispatcher = () -> {
            for (int k = 0; k < each; k++) {
                try {
                    scheduler.scheduleTask(task, TaskScheduler.TaskType.Event, false, 0L);
                } catch (TaskScheduleException busy) {
                    scheduler.scheduleImmediate(task, TaskScheduler.TaskType.Event);
                }
            }
        };
        Thread main = new Thread(dispatcher), bridge = new Thread(dispatcher);
        main.start();
        bridge.start();
        main.join();
        bridge.join();
        done.await(30, TimeUnit.SECONDS);
        scheduler.close();
        assertEquals(2 * each, ran.get());
        assertEquals(1, most.get());
    }
}
