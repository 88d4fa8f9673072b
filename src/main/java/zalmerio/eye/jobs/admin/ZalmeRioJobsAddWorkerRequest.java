/*
 * Admin queue request whose constructor tags it with the addWorker operation name; it carries no
 * data of its own.
 */
package zalmerio.eye.jobs.admin;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueueAdminRequest;

public class ZalmeRioJobsAddWorkerRequest extends ZalmeRioJobsQueueAdminRequest{

	public final static String ADD_WORKER_OP = "addWorker";
	private static final long serialVersionUID = -1000018650473111399L;
	public ZalmeRioJobsAddWorkerRequest(){
		this.setOp(ADD_WORKER_OP);
	}
}
