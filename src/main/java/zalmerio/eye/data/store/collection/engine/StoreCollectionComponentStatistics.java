package zalmerio.eye.data.store.collection.engine;

/**
 * Collects runtime statistics for a data store collection component (e.g. a
 * &nbsp;reader or parser).<br>
 *
 * The statistics can be inspected to<br>
 * &nbsp; * Check whether a reader or parser (or both) manifest the following
 * behavior<br>
 * &nbsp;&nbsp;&nbsp; -> &nbsp;For a long time period constantly waiting for
 * input queue (queue has nothing to process)<br>
 * &nbsp;&nbsp;&nbsp; -> &nbsp;For a long time period constantly waiting for
 * output queue (queue to which output to pass is full)<br>
 * <br>
 * &nbsp; * Check whether a reader or parser (or both) manifest the following
 * behavior<br>
 * &nbsp;&nbsp;&nbsp; -> &nbsp;Idle on rotation (idle on elements in runningAdapters)<br>
 * &nbsp;&nbsp;&nbsp; -> &nbsp;Idle on waiting (zzz or Thread.sleep(...))<br>
 */
public class StoreCollectionComponentStatistics {
	/**
	 * Time the component spent doing work; the shown code never updates these fields, so they keep
	 * their default of zero.
	 */
	protected long runningTime;
	/**
	 * Time spent blocked on the input or output queue, as described above.
	 */
	protected long waitingTime;
	/**
	 * Time spent idle, either rotating over running adapters or sleeping.
	 */
	protected long idleTime;
}
