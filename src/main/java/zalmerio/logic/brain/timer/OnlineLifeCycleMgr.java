/*
 * Adds a background thread that keeps calling updateTime as wall-clock time passes, so logical
 * time moves on between externally supplied updates. start replaces any running thread, and stop
 * cancels and interrupts it.
 */
package zalmerio.logic.brain.timer;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainSessionDataRepository;

public class OnlineLifeCycleMgr extends OfflineLifeCycleMgr {
	/**
	 * Read from configuration once per instance; any value other than "true" (ignoring case) means
	 * false.
	 */
	protected boolean	useCurrentTime	= Configuration.getInstance(
				).getPropertiesManager().getProperty(
				"logic.brain.onlinetimer.useCurrentTime", "false"
				).equalsIgnoreCase("true");

	/**
	 * Used both as the thread's sleep in milliseconds and as the smallest wall-clock gap that
	 * triggers an update.
	 */
	protected long			cycleTime		= 60 * 60;
	protected TimeCycle		timeCycleThread	= null;
	protected long			lastUpdateTime	= 0;
	protected long			lastCurrentTime	= 0;

	protected Object		updateObj		= new Object();

	public OnlineLifeCycleMgr(BrainSessionDataRepository _dataRep) {
		super(_dataRep);
	}

	public void init() {
		super.init();
	}

	public void start() {
		super.start();
		if(timeCycleThread != null)
			stopTimeCycle();
		timeCycleThread = new TimeCycle();
		timeCycleThread.start();
	}

	public void stop() {
		super.stop();
		stopTimeCycle();
	}

	/**
	 * updateObj serializes the thread-driven and external updates; the two timestamps are written
	 * inside it.
	 */
	public void updateTime(long time) {
		synchronized(updateObj) {
			super.updateTime(time);

			lastUpdateTime = time;
			lastCurrentTime = System.currentTimeMillis();
		}
	}

	protected void stopTimeCycle() {
		if(timeCycleThread != null) {
			timeCycleThread.cancel();
			timeCycleThread.interrupt();
		}

		timeCycleThread = null;
	}

	protected void updateCycleTime() {
		synchronized(updateObj) {
			// Nothing happens until an external updateTime has set a positive lastUpdateTime.
			if(lastUpdateTime <= 0)
				return;

			long now = System.currentTimeMillis();
			// For example, lastUpdateTime 1000, lastCurrentTime 5000 and now 9000 give a diff of
			// 4000, which is at least 3600, so updateTime(5000) runs. Re-entering updateObj
			// through updateTime is allowed because Java monitors are reentrant.
			long diff = now - lastCurrentTime;

			// advance the logical time by the wall clock time passed since the last update
			if(diff >= cycleTime)
				if(useCurrentTime)
					updateTime(System.currentTimeMillis());
				else
					updateTime(lastUpdateTime + diff);
		}
	}

	public class TimeCycle extends Thread {
		protected boolean	isCancel;

		public void run() {
			while(!isCancel) {
				try {
					updateCycleTime();

					Thread.sleep(cycleTime);
				} catch(Exception e) {
					// An interrupt ends the loop, while any other exception is logged and the loop
					// continues.
					if(e instanceof InterruptedException)
						isCancel = true;
					else
						log.error("Failed on run online time cycle", e);
				}
			}
		}

		public void cancel() {
			isCancel = true;
		}
	}
}
