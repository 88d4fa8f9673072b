package zalmerio.app.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread, then finished() on the event dispatch thread. Subclasses
 * give construct (the long work) and may give finished (the update of the view). start() begins
 * the work, interrupt() stops waiting for it, get() waits for and returns its value.
 */
public abstract class SwingWorker {

	private Object value;

	private Thread thread;

	/**
	 * The work; its return value is kept for get.
	 */
	public abstract Object construct();

	/**
	 * Runs on the event dispatch thread after construct returns. Does nothing by default.
	 */
	public void finished() {
	}

	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object x) {
		value = x;
	}

	private synchronized Thread getThread() {
		return thread;
	}

	private synchronized void clearThread() {
		thread = null;
	}

	public SwingWorker() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};

		Runnable doConstruct = new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					clearThread();
				}
				SwingUtilities.invokeLater(doFinished);
			}
		};

		thread = new Thread(doConstruct, getClass().getName());
	}

	/**
	 * Starts the worker thread; a worker that ran already (or was interrupted) is not started again.
	 */
	public void start() {
		Thread t = getThread();
		if (t != null && !t.isAlive()) {
			t.start();
		}
	}

	/**
	 * Interrupts the worker thread, if it still runs, and forgets it.
	 */
	public void interrupt() {
		Thread t = getThread();
		if (t != null) {
			t.interrupt();
		}
		clearThread();
	}

	/**
	 * Waits for construct to return and gives its value; null when the caller's thread is
	 * interrupted while waiting.
	 */
	public Object get() {
		while (true) {
			Thread t = getThread();
			if (t == null) {
				return getValue();
			}
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
