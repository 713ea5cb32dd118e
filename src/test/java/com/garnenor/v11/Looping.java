/*
 * Test helpers that turn Robolectric's main looper while other threads run. until idles the looper
 * in 20 ms steps, with 10 ms real sleeps between them, until a condition holds or 20 s of wall
 * time pass. whileIdling runs a Callable on its own thread under until and returns its result or
 * rethrows its exception.
 */
package com.garnenor.v11;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Keeps the main looper (the test's thread) turning while other threads work, as on the device. */
public final class Looping {

	/** Turns the main looper until the condition holds, for 20 s at most. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Checked only while the condition is false, so a condition that already holds passes
			// even after the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the other side (the PC) on a thread of its own and returns its result. */
	public static <T> T whileIdling(Callable<T> otherSide) throws Exception {
		FutureTask<T> task = new FutureTask<T>(otherSide);
		new Thread(task, "stand-in PC").start();
		until(task::isDone);
		try {
			return task.get();
		} catch (ExecutionException e) {
			// The Callable's own exception is rethrown, not the ExecutionException that wraps it.
			throw (Exception) e.getCause();
		}
	}
}
