/*
 * Serializable base for job messages that carries the sending worker's timestamp, which is -1
 * until a caller sets it.
 */
package zalmerio.eye.jobs.workers.com;

import java.io.Serializable;

public class ZalmeRioJobMessage implements Serializable {

	private static final long serialVersionUID = 2445241050559408832L;

	protected long workerTimestamp = -1;

	public long getWorkerTimestamp() {
		return workerTimestamp;
	}

	public void setWorkerTimestamp(long workerTimestamp) {
		this.workerTimestamp = workerTimestamp;
	}

}
