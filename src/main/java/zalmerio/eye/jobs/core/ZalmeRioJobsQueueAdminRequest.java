package zalmerio.eye.jobs.core;

/**
 * A request that administers a jobs queue rather than asking it for jobs, for example adding or
 * removing a worker; the operation names what to do and the worker id which worker it concerns.
 */
public class ZalmeRioJobsQueueAdminRequest extends ZalmeRioJobsQueueRequest {

	private static final long serialVersionUID = -3829262087165830512L;

	protected String op = null;

	public ZalmeRioJobsQueueAdminRequest() {

	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String toString() {
		return "op=" + op + ", " + super.toString();
	}

}
