/*
 * Backs the abstract job queue with one BlockingQueue: add pushes a job and next pops one and
 * casts it back to a job. The queue field stays null until init runs, so init must come before add
 * or next.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.util.BlockingQueue;

public class ZalmeRioJobSimpleQueue extends ZalmeRioJobsQueue {

	protected BlockingQueue queue = null;

	@Override
	public void add(ZalmeRioQueueJob job) throws Exception {
		queue.push(job);
	}

	public ZalmeRioJobSimpleQueue(){
	}

	@Override
	public ZalmeRioQueueJob next() throws Exception {
		return (ZalmeRioQueueJob) queue.pop();
	}
	
	public void dispose() throws Exception{
		super.dispose();
		// The null check lets dispose run even when init was never called.
		if (queue != null){
			queue.dispose();
		}
	}

	@Override
	public void init() throws Exception {
		queue = new BlockingQueue(10000);
		queue.setBlockOnMax(false);
	}

}
