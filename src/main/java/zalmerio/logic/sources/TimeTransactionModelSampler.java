/*
 * Merges several child samplers into one stream ordered by record time, in the manner of a k-way
 * merge. Each child has a slot in dsObjArr that holds its next pending record. The array is kept
 * sorted, so slot 0 holds the earliest pending record. initSamplerWithRules must run first,
 * because it fills and sorts the slots. buildNextDataObj then returns the head record, refills
 * that slot from its own child and re-sorts. In monitoring-linger mode empty slots are asked
 * again, with an optional wait of onlineTimeReCheck milliseconds. close shuts every child down and
 * empties the slots, after which buildNextDataObj returns null.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.sources.xplg.XplgModelSampler;

public class TimeTransactionModelSampler implements ModelSampler 
{	
	/**
	 * Shared stateless comparator that orders slots by the time of their pending record; see
	 * DataSampleObjComparator.
	 */
	public static final DataSampleObjComparator dataObjDateComparator = new DataSampleObjComparator();	
	/**
	 * Wait in milliseconds before empty slots are retried in monitor mode. A value of zero or less
	 * skips the wait and the extra pass that follows it.
	 */
	protected long onlineTimeReCheck = -1;
	protected ArrayList smaplers = null;
	protected int location = 0;
	
	protected String id;
	
	/**
	 * One slot per child sampler, kept sorted by dataObjDateComparator; null until initDsObjArr
	 * runs.
	 */
	protected DataSampleObj[] dsObjArr = null;
	protected FilterCollection dataRules;
	protected MultiJobStatus jstat;    
	protected boolean isRunning;	
	protected boolean modeMonitoringLinger = false;
	protected String transactionId;
    
	public TimeTransactionModelSampler(List _samplers, String _Id) 
	{
		// The given list is copied, so later changes to the caller's list do not change the
		// children merged here.
		smaplers = new ArrayList(_samplers);
		this.transactionId = _Id;		
		this.id = _Id;
		isRunning = true;
	}

	/**
	 * Fills one slot per child with that child's first record, collects every child's job status
	 * into jstat, and sorts the slots. A child that yields null leaves its slot empty. Empty slots
	 * are retried after one wait only in monitor mode, with more than one child and a positive
	 * onlineTimeReCheck.
	 */
	private void initDsObjArr()
	{
		dsObjArr = new DataSampleObj[smaplers.size()];
		ArrayList jlist = new ArrayList();
		boolean findEmpty = false;
		
		for (int i=0; i < smaplers.size(); i++) 
		{	
			dsObjArr[i] = new DataSampleObj();
			// samplerIndex keeps the link to the child in smaplers after sorting reorders the
			// array.
			dsObjArr[i].samplerIndex = i;
			
			ModelSampler sampler = (ModelSampler)smaplers.get(i);
			dsObjArr[i].lastDataObj = sampler.buildNextDataObj();	
			if(dsObjArr[i].lastDataObj==null)
				findEmpty = true;
			
			jlist.add(sampler.getJobStatus());
		}	
		
		if(isModeMonitor() && dsObjArr.length>1 && onlineTimeReCheck>0 && findEmpty)
		{
			try{Thread.sleep(onlineTimeReCheck);}catch(InterruptedException e){}
			
			for (int i=0; i < dsObjArr.length; i++) 	//replace empty ds
			{
				if(dsObjArr[i]!=null && dsObjArr[i].lastDataObj==null)
				{
					ModelSampler sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);
					dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
					if(dsObjArr[i].lastDataObj!=null)
						i = 0;						
				}	
			}
		}		
		
		jstat = new MultiJobStatus(jlist);
		// Sorting last puts the earliest record first and empty slots at the end, which
		// buildNextDataObj relies on.
		Arrays.sort(dsObjArr, dataObjDateComparator);
	}
	
	long lastTime = -1;
	/**
	 * Returns the head slot's record and replaces it with the next record from the same child,
	 * then re-sorts. Example: heads at times 10, 20, 30 come from children 0, 1, 2. The call
	 * returns the record at 10, child 0 supplies one at 25, and the sort gives 20, 25, 30. Returns
	 * null before initialization, after close, or when the head slot itself is empty.
	 */
	public synchronized DataObj buildNextDataObj() 
	{
		if(dsObjArr==null || dsObjArr.length == 0 || dsObjArr[0]==null)
			return null;
		
		DataObj dobj = dsObjArr[0].lastDataObj;		
		if(dobj != null)
			lastTime = dobj.getDataTimestamp().getTime();
		
		boolean isNewData = true;
		ModelSampler sampler = (ModelSampler)smaplers.get(dsObjArr[0].samplerIndex);
		// isNewData is read before the child is asked for its next record.
		if(sampler instanceof XplgModelSampler)
			isNewData = ((XplgModelSampler)sampler).isNewData();
			
		dsObjArr[0].lastDataObj = sampler.buildNextDataObj();
		
		if(isModeMonitor())
		{
			boolean findEmpty = dsObjArr[0].lastDataObj == null;
			
			// With a single child, the retry runs only when the previous head was empty or the
			// child reports new data.
			if(dsObjArr.length > 1 || dobj == null || isNewData)			
			{
				for (int i=1; i < dsObjArr.length; i++) 	//replace empty ds
				{
					if(dsObjArr[i]!=null && dsObjArr[i].lastDataObj==null)
					{
						findEmpty = true;
						sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);						
						dsObjArr[i].lastDataObj = sampler.buildNextDataObj();	
					}				
				}	
				
				// The wait happens at most once per call. It is followed by one more pass over all
				// slots, the head included.
				if(onlineTimeReCheck>0 && findEmpty)
				{
					try{Thread.sleep(onlineTimeReCheck);}catch(InterruptedException e){}
					
					for (int i=0; i < dsObjArr.length; i++) 	//replace empty ds
					{
						if(dsObjArr[i]!=null && dsObjArr[i].lastDataObj==null)
						{
							sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);
							dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
						}	
					}
				}
			}
		}

		// Re-sorting after the refill keeps the earliest pending record in slot 0 for the next
		// call.
		Arrays.sort(dsObjArr, dataObjDateComparator);
		
		return dobj;
	}	
	
	/**
	 * Prints the slots to standard output. It adds an ERROR line when the head is older than the
	 * last returned record, meaning the order went backwards.
	 */
	public void printArray()
	{
		for (int i=0; i < dsObjArr.length; i++) 
		{
			if(dsObjArr[i]==null)
				System.out.println("Index Arr: " +i+ " time: null");
			else 
			if(dsObjArr[i].lastDataObj==null)
				System.out.println("Index: " +dsObjArr[i].samplerIndex+ " time: null");	
			else
			{
				if(i==0)
					if(dsObjArr[i].lastDataObj.getDataTimestamp().getTime() < lastTime)
						System.out.println(" ************************ ERROR *****************");
				System.out.println("Index: " +i+ " time: " +dsObjArr[i].lastDataObj.getDataTimestamp()+ " - [[<" +dsObjArr[i].lastDataObj.getModel().getRecords()+ ">]]");					
			}
		}
		System.out.println("----------------------------------------------------------------");
	}
	
	public String getId() 
	{
		return id;
	}	
	
	public ArrayList getSmaplers() {
		return smaplers;
	}

	public void setSmaplers(ArrayList smaplers) {
		this.smaplers = smaplers;
	}
	
	public FilterCollection getDataRules()
	{
		return dataRules;
	}
	
	/**
	 * isRunning turns false first. Afterwards slot 0 is null, so buildNextDataObj returns null.
	 */
	public void close()
	{
		isRunning = false;		
		if(smaplers == null)
			return;	
		
		for(int i=0; i<smaplers.size(); i++)
		{
			ModelSampler sampler = (ModelSampler) smaplers.get(i); 	
			sampler.close();	
		}		
		smaplers.clear();
		
		if(dsObjArr!=null)
			Arrays.fill(dsObjArr, null);
	}
	
	public void initSamplerWithRules() 
	{	
		for(int i=0; i<smaplers.size(); i++)
		{
			ModelSampler sampler = (ModelSampler) smaplers.get(i); 	
			sampler.initSamplerWithRules(); 
		}		
		
		initDsObjArr();
	}
	
	/**
	 * Each child gets its own flc.clone(), while this sampler keeps flc itself.
	 */
	public void setDataRules(FilterCollection flc)
	{
		for(int i=0; i<smaplers.size(); i++)
		{
			ModelSampler sampler = (ModelSampler) smaplers.get(i); 	
			sampler.setDataRules((FilterCollection)flc.clone()); 
		}		
		dataRules = flc;	
	}
	
	public JobStatus getJobStatus() 
	{	
		return jstat;
	}
	
	/**
	 * Slot that pairs a child's position in smaplers with that child's next pending record, or
	 * null when the child had none.
	 */
	public class DataSampleObj
	{
		public int samplerIndex;
		public DataObj lastDataObj;
	}
	
	/**
	 * Null slots sort last. Slots without a pending record come next, ordered by samplerIndex. The
	 * rest are ordered by record timestamp, with samplerIndex breaking ties. Example: equal
	 * timestamps from children 2 and 0 put child 0 first.
	 */
	public static class DataSampleObjComparator implements Comparator
	{
		
		public int compare(Object arg0, Object arg1) {
			if( arg0 == null && arg1 == null)
				return 0;
			
			if( arg0 == null)
				return 1;
			
			if( arg1 == null)
				return -1;
			
			DataSampleObj do0 = (DataSampleObj)arg0;
			DataSampleObj do1 = (DataSampleObj)arg1;
			
			if(do0.lastDataObj==null && do1.lastDataObj==null)
			{
				if(do0.samplerIndex > do1.samplerIndex)
					return 1;
				else if(do0.samplerIndex < do1.samplerIndex)
					return -1;
				else
					return 0;
			}
			
			if(do0.lastDataObj==null)
			{				
				return 1;
			}
			
			if(do1.lastDataObj==null)
			{				
				return -1;
			}
			
			int resp = do0.lastDataObj.getDataTimestamp().compareTo(do1.lastDataObj.getDataTimestamp());
			if(resp==0)
				resp = do0.samplerIndex - do1.samplerIndex;
			
			return resp;
		}
		
	}

	/**
	 * Stores the mode and passes it to every child, so all slots follow the same mode.
	 */
	@Override
	public void setModeMonitoringLinger(boolean _modeMon) {
		modeMonitoringLinger = _modeMon;
		for(int i=0; i<smaplers.size(); i++)
		{
			ModelSampler sampler = (ModelSampler) smaplers.get(i); 	
			sampler.setModeMonitoringLinger(modeMonitoringLinger); 
		}
	}
	
	public boolean isModeMonitor()
	{
		return modeMonitoringLinger;
	}

	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public boolean isRunning() {		
		return isRunning;
	}
}
