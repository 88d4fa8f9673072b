/*
 * Connects an input jobs queue to a management queue that also serves as the output queue. init
 * picks the management queue: the standard one, given this unit's id and level count, or a workers
 * queue when createWorkersManagmentQueue is set. init also creates a thread utilization helper
 * with this unit as runnable factory. start launches that helper, and each runnable it creates
 * loops over the input queue and calls add, which forwards to the management queue. The input
 * queue and the flag must be set before init, and init must run before start.
 */
package zalmerio.eye.jobs.managment;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.managment.statistics.ZalmeRioJobStatisticsManager;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.ZalmeRioJobManagmentWorkersQueue;

public class ZalmeRioJobManagmentUnit  extends ZalmeRioJobUnit implements ZalmeRioJobRunnableFactory {

	
	protected AbstractZalmeRioJobManagmentQueue manageQueue = null;
	protected ZalmeRioJobsQueue inputQueue = null;
	protected boolean createWorkersManagmentQueue = false;
	protected String id = null;
	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
	
	/**
	 * Read once when the unit is constructed (default 3) and passed only to the standard
	 * management queue.
	 */
	protected int jobsLevelCounter = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "jobs.levelsCount" , 3 );	
	
	public ZalmeRioJobManagmentUnit() {
		
	}
	
	public ZalmeRioJobManagmentUnit( String id ) {
		this.id = id;
	}
	
	
	
	
	public void init() throws Exception {
		if( ! isCreateWorkersManagmentQueue() ) {
			ZalmeRioJobManagmentQueue manageQueue = new ZalmeRioJobManagmentQueue();
			manageQueue.setId( id );
			manageQueue.setJobsLevelCount( jobsLevelCounter );
			
			
			this.manageQueue = manageQueue;
		} else {
			ZalmeRioJobManagmentWorkersQueue workersQueue = new ZalmeRioJobManagmentWorkersQueue();
			workersQueue.init();
			
			this.manageQueue = workersQueue;
		}
		
		manageQueue.init();
		
		// One runnable with the limits 1 and 1, matching the single loop in
		// ZalmeRioJobManagmentRunnable.
		threadsUtilization = new ZalmeRioJobThreadsUtilization( "ZalmeRioJobManagment" , this , 1, 1 );
		threadsUtilization.init();
	}
	public void start() throws Exception {
		threadsUtilization.start();
	}
	public void dispose() {
		if( manageQueue != null ) {
			try {
				manageQueue.dispose();
			} catch( Exception e ) {
				log.error( "Failed to dispose manageQueue" , e );
			}
		}
		
		if( threadsUtilization != null ) {
			threadsUtilization.dispose();
		}
		
	}
	public AbstractZalmeRioJobManagmentQueue getManageQueue() {
		return manageQueue;
	}
	public void setManageQueue(AbstractZalmeRioJobManagmentQueue manageQueue) {
		this.manageQueue = manageQueue;
	}
	public ZalmeRioJobsQueue getInputQueue() {
		return inputQueue;
	}
	public void setInputQueue(ZalmeRioJobsQueue inputQueue) {
		this.inputQueue = inputQueue;
	}
	public ZalmeRioJobsQueue getOuputQueue() {
		return manageQueue;
	}	
	
	/**
	 * Before init the management queue is null, so jobs passed here are dropped without error.
	 */
	public void add( ZalmeRioQueueJob job ) throws Exception {
		if( manageQueue != null ) {
			manageQueue.add( job );
		}
	}
	@Override
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
		return new ZalmeRioJobManagmentRunnable( this );
	}

	/**
	 * Returns a new empty list when no management queue exists.
	 */
	public  List getManagmentJobs() {
		return manageQueue == null ? new ArrayList() : manageQueue.getManagmentJobs();
	}
	public int getManagmentWorkingJobsCount() {
		return manageQueue == null ? 0 : manageQueue.getWorkingJobsCount();
	}
	public boolean  isCreateWorkersManagmentQueue() {
		return createWorkersManagmentQueue;
	}
	public void setCreateWorkersManagmentQueue(
			boolean createWorkersManagmentQueue) {
		this.createWorkersManagmentQueue = createWorkersManagmentQueue;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Only the standard management queue supports maintenance; with a workers queue this does
	 * nothing.
	 */
	public void checkForMaintenance() {
		if( manageQueue != null && manageQueue instanceof ZalmeRioJobManagmentQueue ) {
			ZalmeRioJobManagmentQueue mng = (ZalmeRioJobManagmentQueue)manageQueue;
			mng.checkForMaintenance();
		}
	}
	
	/**
	 * Returns null when the workers queue is in use or init has not run.
	 */
	public ZalmeRioJobStatisticsManager getStatisticsManager() {
		if( manageQueue instanceof ZalmeRioJobManagmentQueue ) {
			return ((ZalmeRioJobManagmentQueue)manageQueue).getStatisticsManager();
		}
		return null;
	}
	
	
}
