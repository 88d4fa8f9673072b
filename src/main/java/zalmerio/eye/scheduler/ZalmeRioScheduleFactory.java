/*
 * Holds a single XpoQuartzSchedMgr created at class load, returned on every call.
 */
package zalmerio.eye.scheduler;

public class ZalmeRioScheduleFactory {
	
	public static SchedulingMgr getSchdulingManager() {
		return current;
	}

	private static SchedulingMgr current = new XpoQuartzSchedMgr();
}
