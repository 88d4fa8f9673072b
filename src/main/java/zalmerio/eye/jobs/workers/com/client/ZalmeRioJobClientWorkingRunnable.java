/*
 * Runs on the working thread, calling sendNextWorkingMessage in a loop and sleeping for the delay
 * it returns. It stops on cancellation, on a -1 result or on interruption.
 */
package zalmerio.eye.jobs.workers.com.client;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobClientWorkingRunnable implements ZalmeRioThreadsUtilzationRunnable  {

	protected Logger log = Logger.getLogger(this.getClass());
	
	protected ZalmeRioJobAbstractClientWorkingUnit unit=null;
	
	public ZalmeRioJobClientWorkingRunnable(ZalmeRioJobAbstractClientWorkingUnit unit) {
		this.unit = unit;
	}

	@Override
	public void dispose() {

		
	}

	@Override
	public void run() {

		if (unit == null) {
			return;
		}
		try {

			while (!unit.isCancel()) {
				
				long sleepTime = unit.sendNextWorkingMessage();

				// A result of 0, or a negative value other than -1, loops again at once without
				// sleeping.
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				} else if (sleepTime == -1) {
					return;
				}
			}
		} catch (InterruptedException e) {

		}
	}

}
