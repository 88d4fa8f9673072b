/*
 * Fires time rules synchronously for a supplied time instead of through a scheduler. Each
 * updateTime call walks every tracked paradigm of all three kinds, lets the matching job fire the
 * rules due at that time, and then has the data recompute its next interval from the same time.
 * One job per kind is created in the constructor and shares the manager's repository.
 */
package zalmerio.logic.brain.timer;

import java.util.Iterator;

import zalmerio.logic.brain.BrainSessionDataRepository;

public class OfflineLifeCycleMgr extends LifeCycleMgr {
	protected TranLifeCycleJob		tranJob;
	protected RoutineLifeCycleJob	routineJob;
	protected EdgeLifeCycleJob		edgeJob;

	public OfflineLifeCycleMgr(BrainSessionDataRepository _dataRep) {
		super(_dataRep);
		tranJob = new TranLifeCycleJob();
		tranJob.setDataRep(_dataRep);

		routineJob = new RoutineLifeCycleJob();
		routineJob.setDataRep(_dataRep);
		
		edgeJob = new EdgeLifeCycleJob();
		edgeJob.setDataRep(_dataRep);
	}
	
	/**
	 * All transaction paradigms are processed before routine and edge paradigms for the same time.
	 */
	public void updateTime(long time) {
		Iterator iter = transactionMap.values().iterator();
		while(iter.hasNext()) {
			LifeCycleData data = (LifeCycleData)iter.next();

			tranJob.executeTransactionsRule(data, time);
			data.calulateNextInterval(time);
		 }

		iter = routineMap.values().iterator();
		while(iter.hasNext()) {
			LifeCycleData data = (LifeCycleData)iter.next();

			routineJob.executeRoutinesRule(data, time);
			data.calulateNextInterval(time);
		}
		
		iter = edgeMap.values().iterator();
		while(iter.hasNext()) {
			LifeCycleData data = (LifeCycleData)iter.next();

			edgeJob.executeEdgesRule(data, time);
			data.calulateNextInterval(time);
		}
	}
}
