/*
 * Marks each job added to this queue with the working queue state, but only after the base queue
 * has accepted it.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.eye.jobs.core.ZalmeRioJobSimpleQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobWorkingQueue extends ZalmeRioJobSimpleQueue {

  @Override
  public void add(ZalmeRioQueueJob job) throws Exception {
    super.add(job);
    job.setQueueState(ZalmeRioQueueJob.WORKING_QUEUE_STATE);
  }
}
