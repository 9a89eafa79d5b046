/*
 * Runs queued Runnables one at a time on a single background thread. The order is FIFO unless
 * putInFronToQueue puts a task at the head. A runnable equal to one still waiting is refused.
 * executeOnThreadPool bypasses the queue and uses a separate pool of four threads.
 */
package com.galrerel.geeveeapp.utils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor {

	private static SerialExecutor instace;

	final private ExecutorService executor = Executors
			.newSingleThreadExecutor();
	private final ExecutorService parallelExecutor = Executors
			.newFixedThreadPool(4);
	final private ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	Runnable active;

	private SerialExecutor() {

	}

	public static SerialExecutor getInstance() {
		if (instace == null) {
			instace = new SerialExecutor();
		}
		return instace;
	}

	/**
	 * The log call casts r to Thread, so r must be a Thread; otherwise a ClassCastException is
	 * thrown before anything is queued. The same holds for execute.
	 */
	public synchronized boolean putInFronToQueue(final Runnable r) {

		if (!tasks.contains(r)) {
			Logger.e("Serial Executor","Runnable added... " + ((Thread) r).getName());
			tasks.addFirst(r);
			if (active == null) {
				scheduleNext();
			}
			return true;
		} else {
			Logger.e("Serial Executor","Queue already contains " + ((Thread) r).getName());

			return false;
		}

	}

	@Override
	synchronized public void execute(final Runnable r) {

		if (!tasks.contains(r)) {
			Logger.e("Serial Executor","Runnable added... " + ((Thread) r).getName());
			tasks.offer(r);
			if (active == null) {
				scheduleNext();
			}
		} else {
			Logger.e("Serial Executor","Queue already contains " + ((Thread) r).getName());
		}

	}

	protected synchronized void scheduleNext() {
		// active stays set while a task runs, so submissions during that time only queue. The
		// finally block pulls the next task even if one throws. An empty queue leaves active null,
		// so the next submission restarts the chain.
		if ((active = tasks.poll()) != null) {
			// This Thread is used only as a Runnable; its run executes on the executor's single
			// thread.
			executor.execute(new Thread() {
				public void run() {
					try {
						active.run();
					} finally {
						scheduleNext();
					}
				}
			});
		}
	}

	synchronized public void executeOnThreadPool(Runnable r) {
		parallelExecutor.execute(r);

	}

}
