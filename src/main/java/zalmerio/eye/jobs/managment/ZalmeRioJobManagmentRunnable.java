/*
 * Loop run by a thread of the management unit: it takes jobs from the unit's input queue and
 * passes each to unit.add until the queue is closed or the thread is interrupted.
 */
package zalmerio.eye.jobs.managment;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobManagmentRunnable implements ZalmeRioThreadsUtilzationRunnable {

	protected Logger log = Logger.getLogger( getClass() );

	protected ZalmeRioJobManagmentUnit unit = null;
	
	public ZalmeRioJobManagmentRunnable( ZalmeRioJobManagmentUnit unit ) {
		this.unit = unit;
	}

	public void run() {
		if( unit == null ) {
			return;
		}
		
		ZalmeRioJobsQueue input = unit.getInputQueue();
		
		ZalmeRioQueueJob job = null;
		while( input != null && !input.isClosed() ) {
			job = null;
			try {
				// Failures other than interruption are logged and the loop keeps polling; a null
				// job is skipped.
				job = input.next();
				
			} catch (InterruptedException e) {
				// Interruption while waiting for a job ends the loop.
				return;
			} catch( Exception e ) {
				log.error( "Failed to get next managed input job" , e );
			}
			
			if( job == null ) {
				continue;
			}
			
			try {
				unit.add( job );
			} catch (InterruptedException e) {
				// Interruption while adding also ends the loop; the job taken in this pass is not
				// retried.
				break;
			} catch( Exception e ) {
				log.error( "Failed to get add managed job " + job , e );
			}
		}

	}

	public void dispose() {
		
	}

}
