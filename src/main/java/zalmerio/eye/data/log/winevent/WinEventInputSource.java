/*
 * Reads a Windows event log through native methods loaded from bin/EventViewer.dll, one event at a
 * time forwards or backwards. The static lock and static selectedInput are shared by every
 * instance, so only one instance counts as connected at a time. Any read, seek or count first
 * reconnects through connect0, which takes over from another instance and then restores this
 * instance's saved position. The counter field tracks the current line, measured from the oldest
 * record. When the library fails to load, the public methods return null, 0 or nothing instead of
 * calling native code.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class WinEventInputSource extends AbstractWinEventInputSource {

	/**
	 * Serialises every native call across all instances, since the connection state it guards is
	 * static.
	 */
	static Logger log = Logger.getLogger(WinEventInputSource.class);

	protected static Object lock = new Object();

	/**
	 * The instance whose native connection is currently open, or null; a different value makes
	 * isConnected false for every other instance.
	 */
	protected static WinEventInputSource selectedInput = null;

	/**
	 * Set only when System.load succeeds; the failure is logged at debug level and otherwise
	 * swallowed.
	 */
	static boolean isLibLoaded = false;
	static {
		try {
			System.load(new File(Configuration.ZALMERIO_ROOT_PATH + "bin/EventViewer.dll").getAbsolutePath());
			isLibLoaded = true;
		} catch (Throwable e) {
			if (log.isDebugEnabled()) {
				log.debug("Error load library EventViewer", e);
			}
		}
	}

	public static boolean canBeUsed() {
		return isLibLoaded;
	}

	public boolean isConnected() {
		return connected && selectedInput != null && selectedInput == this;
	}

	public void connect() {
		if (!canBeUsed()) {
			return;
		}
		synchronized (lock) {
			// Closes and reopens the connection even if it is already open, so it is
			// re-established from the current settings.
			if (isConnected()) {
				close0();
			}
			connect0();
		}
	}

	public void connect0() {
		synchronized (lock) {
			// When another instance holds the connection, this calls close0 on this instance,
			// which closes the native handle and clears selectedInput so this instance can open
			// its own.
			if (selectedInput != null && selectedInput != this) {
				close0();
			}
			String machine = machineName;
			// The literal "localhost" is passed to the native open as an empty machine name.
			if (machine != null && machine.equals("localhost")) {
				machine = "";
			}
			// A null logType opens the named log with open; otherwise openFile is used with the
			// type as well.
			if (logType == null) {
				connected = open(machine, logName);
			} else {
				connected = openFile(machine, logName, logType);
			}
			if (connected) {
				// Saves the first record number so that line n maps to record oldestRecord + n in
				// seekToLine.
				oldestRecord = getOldestEventNumber();
			}
			selectedInput = connected ? this : null;
			// Restores the position held before the reconnect: counter is zeroed and seekToLine
			// sets it again, so an instance that lost the connection resumes at the same line.
			if (connected && counter > 0) {
				int tmp = counter;
				counter = 0;
				seekToLine(tmp);
			}
		}
	}

	public Object[] nextEvent() {
		if (!canBeUsed()) {
			return null;
		}
		// Throttling runs before the lock is taken, and an interrupt only skips the wait.
		if (cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		synchronized (lock) {
			Object[] d = null;
			if (!isConnected()) {
				connect0();
			}
			if (connected) {
				boolean suc = nextEvent0();
				if (suc) {
					d = getEventInfo();
				}
			}

			// Counts only an event that was actually read, so a failed read leaves the line number
			// unchanged.
			if (d != null) {
				counter++;
			}

			return copyData(d);
		}
	}

	public Object[] prevEvent() {
		if (!canBeUsed()) {
			return null;
		}
		if (cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			Object[] d = null;
			if (connected) {
				boolean suc = prevEvent0();
				if (suc) {
					d = getEventInfo();
				}
			}

			// Mirrors nextEvent: the line moves back by one only when an earlier event was read.
			if (d != null) {
				counter--;
			}

			return copyData(d);
		}
	}

	public void seekToLine(int line) {
		if (!canBeUsed()) {
			return;
		}
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			// Any line at or past the event count is sent to goToEnd.
			if (line >= getNumberOfEvents()) {
				// do go tp end
				goToEnd();
				return;
			}
			// Only reached for an existing line, so the final position and counter are those of line.
			goTo((int) oldestRecord + line);
			counter = line;
		}
	}

	public void goToEnd() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			// Seeks to the last event and reads it, so afterwards counter equals the event count
			// and the next read continues past the end.
			seekToLine(getNumberOfEvents() - 1);
			nextEvent();
		}
	}

	public long getEventNumber() {
		if (!canBeUsed()) {
			return 0;
		}
		return counter;
	}

	public int getEventsCount() {
		if (!canBeUsed()) {
			return 0;
		}
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			return getNumberOfEvents();
		}
	}

	public void dispose() {
		synchronized (lock) {
			// Clears connected even when another instance holds the connection, so the next read
			// reconnects.
			if (isConnected()) {
				close0();
			}
			connected = false;
		}
	}

	protected void close0() {
		close();
		selectedInput = null;
	}

	protected native boolean open(String machine, String logName);

	protected native boolean openFile(String machine, String logName, String logType);

	protected native boolean close();

	protected native boolean nextEvent0();

	protected native boolean prevEvent0();

	protected native String[] getEventInfo();

	protected native int getNumberOfEvents();

	protected native int getOldestEventNumber();

	protected native boolean goTo(int recordNumber);

	/**
	 * Runs a sample read against a remote System log: it seeks to a line, prints the event count
	 * and the new line number, then prints the first eight fields of the event.
	 */
	public static void main(String[] args) throws Exception {
		Configuration.getInstance();
		WinEventInputSource input = new WinEventInputSource();
		String machName = "eventhost.example";
		String logName = "System";
		String typeName = "";

		input.setInputSource(machName, logName, typeName);
		input.seekToLine(1723);
		System.out.println("num = " + input.getEventsCount());
		Object data[] = input.nextEvent();

		System.out.println("line number = " + input.getEventNumber());

		for (int i = 0; data != null && i < 8; i++) {
			System.out.println(i + " = " + data[i]);
		}
		input.dispose();
		System.exit(0);
	}

}
