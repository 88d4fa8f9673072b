/*
 * Lets master consumers keep the working unit found for the requesting worker. A messageArrived
 * override sets it, and later steps of the same handling read it.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.eye.jobs.workers.ZalmeRioJobMasterAbstractWorkingUnit;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public abstract class ZalmeRioJobMessageConsumerHandler extends ZalmerioMessageConsumerHandler
{
	/**
	 * Stays null when the lookup finds no unit or registration fails.
	 */
	protected ZalmeRioJobMasterAbstractWorkingUnit workingUnit = null;

	public ZalmeRioJobMasterAbstractWorkingUnit getWorkingUnit() {
		return workingUnit;
	}

	public void setWorkingUnit(ZalmeRioJobMasterAbstractWorkingUnit workingUnit) {
		this.workingUnit = workingUnit;
	}
}
