package zalmerio.eye.jobs.core;

import java.io.Serializable;

/**
 * Answer of a jobs queue to an admin request. The queues act on the request and send back no
 * data.
 */
public class ZalmeRioJobsQueueAdminResponse implements Serializable {

	private static final long serialVersionUID = 4113866342290826937L;

	public ZalmeRioJobsQueueAdminResponse() {

	}

}
