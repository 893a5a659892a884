/*
 * Checks that MainActivity installs one default uncaught exception handler per process. The
 * handler writes a short report to tourflow.crash in CapacitorStorage and then passes the error on
 * to the handler that was in place before it.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
    }

    @Test
    public void anUncaughtExceptionIsStoredThenHandedOn() throws InterruptedException {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the first start so that the reporter chains to it; handedOn records each
        // error the reporter passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        Launch.start(MainActivity.class, Launch.launcher());
        // If a second start wrapped the reporter again, each crash would be stored and handed on
        // twice.
        assertSame("installed once per process", reporter, Thread.getDefaultUncaughtExceptionHandler());

        Thread crashing = new Thread(() -> fail(20));
        crashing.start();
        // join lets the handler finish before the preference is read.
        crashing.join();
        String report = activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("tourflow.crash", "");
        String[] lines = report.split("\n");
        assertEquals(IllegalStateException.class.getName(), lines[0]);
        // The second line is the frame of the throwing method; lastIndexOf(':') cuts off its line
        // number.
        assertEquals(CrashReporterTest.class.getName() + ".fail", lines[1].substring(0, lines[1].lastIndexOf(':')));
        // fail(20) puts at least 21 frames on the stack, yet the report has 13 lines: the class
        // line plus 12 frames.
        assertEquals(13, lines.length);
        assertEquals(1, handedOn.size());
        assertEquals(IllegalStateException.class, handedOn.get(0).getClass());
    }

    private static void fail(int depth) {
        if (depth == 0) throw new IllegalStateException("crash");
        fail(depth - 1);
    }
}
