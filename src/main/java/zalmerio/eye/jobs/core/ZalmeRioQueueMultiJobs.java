/*
 * Group job that keeps its child queue jobs in a list and listens to their state changes. Three
 * lazily built maps keyed by job id split the children into working (not completed), started
 * (working and in state 2 or already started) and completed. updateJobsMap builds these maps once
 * from the list, and stateChanged then moves children between them as events arrive. Most
 * accessors call updateJobsMap first, so the maps exist before they are read. The group is ready
 * to run when no working children remain.
 */
package zalmerio.eye.jobs.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.common.JobStatus;

public class ZalmeRioQueueMultiJobs extends  ZalmeRioQueueJob implements  ZalmeRioJobStateListener
{
	private static final long serialVersionUID = 2951322071017829568L;

	public static final String JOBS_COUNT_ATT = "jobsCount";
	public static final String WORKING_COUNT_ATT = "workingCount";

	protected ArrayList jobsList = new ArrayList();

	protected transient HashMap startedMap;

	protected transient HashMap  jobsMap = null;

	protected  transient HashMap completedMap = null;

	protected boolean jobsStarted = false;

	public ZalmeRioQueueMultiJobs()
	{

	}


	public ZalmeRioQueueMultiJobs(ZalmeRioQueueJobDetails details) {
		super(details);
	}

	protected String getPrefixId() {
		return "multijob_";
	}

	/**
	 * The outer null test skips the lock once the maps exist, and the inner test prevents a second
	 * build. For example, children A completed, B in state 2 and C new give completed={A},
	 * working={B,C} and started={B}.
	 */
	protected HashMap updateJobsMap()
	{
		if(jobsMap==null)
		{
			synchronized (this)
			{
				if(jobsMap==null)
				{
					jobsMap= new HashMap();
					completedMap = new HashMap();
					startedMap = new HashMap();
					for(int i=0; i<jobsList.size(); i++)
					{
						ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
						if(job.isJobCompleted())
						{
							completedMap.put(job.getJobId(), job);
						}else
						{
							jobsMap.put(job.getJobId(), job);
							if(job.getJobState()==2 || job.isJobStarted())
							{
								startedMap.put(job.getJobId(), job);
							}
						}
					}
				}
			}
		}
		return jobsMap;
	}
	
	/**
	 * Removes ignored children from the list and from whichever maps exist, so they drop out of
	 * the counts and the status text.
	 */
	public void removeIgnoreJobs()
	{
		synchronized (this)
		{
			ArrayList newJobsList = new ArrayList();
			for(int i=0; i<jobsList.size(); i++)
			{
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
				if(!job.isIgnored())
				{
					newJobsList.add(job);
				}else
				{
					if(jobsMap!=null)
					{
						jobsMap.remove(job.getJobId());	
					}	
					if(startedMap!=null)
					{
						startedMap.remove(job.getJobId());	
					}
					if(completedMap!=null)
					{
						completedMap.remove(job.getJobId());	
					}
				}
			}
			jobsList = newJobsList;
		}
	}
	
	
	/**
	 * Builds the maps first so the removals below have targets. A completed child moves from
	 * working and started into completed, and a child in state 2 is added to started; any other
	 * change leaves the maps as they are.
	 */
	public void  stateChanged(ZalmeRioJobStateEvent event)
	{
		updateJobsMap();
		
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		if(job.isJobCompleted())
		{
			synchronized (this)
			{
				jobsMap.remove(job.getJobId());
				startedMap.remove(job.getJobId());	
				if(completedMap==null)
				{
					completedMap = new HashMap();
				}
				completedMap.put(job.getJobId(), job);
				
			}
		}else if(job.getJobState()==2)
		{
			synchronized (this)
			{
				startedMap.put(job.getJobId(), job);	
			}
		}
	}


	/**
	 * True when no child is working, including a group with no children.
	 */
	public boolean readyForRunning()
	{
		updateJobsMap();
		return jobsMap==null?true:jobsMap.isEmpty();
	}

	public boolean hasJobs()
	{
		updateJobsMap();
		return jobsMap==null?false:!jobsMap.isEmpty();
	}


	public ArrayList getJobsList() {
		return jobsList;
	}

	/**
	 * Replaces the list without clearing maps already built, and subscribes the group to each
	 * child's state changes.
	 */
	public void setJobsList(ArrayList jobsList) {
		this.jobsList = jobsList;
		for(int i=0; i<jobsList.size(); i++)
		{
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
			job.addZalmeRioJobStateListener(this);
		}
	}


	public void addJob(ZalmeRioQueueJob job)
	{
		addJob(job, true);
	}

	 
		
	
	/**
	 * Passing false adds the child without listening to it, so stateChanged will not move that
	 * child between maps.
	 */
	public void addJob(ZalmeRioQueueJob job, boolean addListener)
	{
		jobsList.add(job);
		if(addListener)
		{
			job.addZalmeRioJobStateListener(this);	
		}
	}

	/**
	 * After the group is ignored or cancelled, it stops listening to its children, so later child
	 * events no longer update its maps.
	 */
	protected void doCompleted()
	{
		super.doCompleted();
		if(jobState == IGNORE_JOB_STATE || jobState == CANCEL_JOB_STATE)
		{
			for(int i=0; i<jobsList.size(); i++)
			{
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
				job.removeZalmeRioJobStateListener(this);
			}
		}
	}

	protected boolean isNeedToAudit()
	{
		return super.isNeedToAudit() || jobState== STARTED_GROUP_JOBS_STATE  || jobState== FINISH_JOB_STATE;
	}

	public boolean isJobsStarted() {
		return jobsStarted;
	}

	public void setJobsStarted(boolean jobsStarted) {
		this.jobsStarted = jobsStarted;
	}

	public void createStatistics()
	{
		if(statistics==null)
		{
			statistics = new ZalmeRioJobGroupStatistics();
		}
	}
	
	public int getJobsCount()
	{
		return jobsList.size();
	}
	
	public int getWorkingJobsCount()
	{
		updateJobsMap();
		return jobsMap.size();
	}
	
	public Map getWorkingJobsMap()
	{
		updateJobsMap();
		return jobsMap;
	}
	
	public int getCompletedJobsCount()
	{
		updateJobsMap();
		return completedMap.size();
	}
	
	
	/**
	 * Reads the completed map without building it, so this returns 0 until something else has
	 * built the maps.
	 */
	public int getSupportCompletedJobsCount()
	{
		HashMap comp = completedMap;
		return comp==null?0:comp.size();
	}
	
	protected void updateBasicString(StringBuffer buffer)
	{
		super.updateBasicString(buffer);
		updateJobsMap();
		buffer.append(",").append(JOBS_COUNT_ATT).append("=").append(jobsList.size()   == -1?"":String.valueOf(jobsList.size()));
		int workingSize = jobsMap.size();
		buffer.append(",").append(WORKING_COUNT_ATT).append("=").append(workingSize   == -1?"":String.valueOf(workingSize));
		
	}

	/**
	 * Under the lock, the list copy keeps completed children as shared instances and replaces each
	 * unfinished child with its clone when the clone is non-null. The copy's maps are cleared and
	 * then rebuilt from its list. Any failure is logged, and whatever result exists at that point
	 * is returned, possibly null.
	 */
	public ZalmeRioQueueMultiJobs cloneNotCompleted()
	{
		 ZalmeRioQueueMultiJobs result = null;
		try
		{
			synchronized (this)
			{
				result = (ZalmeRioQueueMultiJobs)super.clone();
				if(result!=null)
				{
					result.jobsList = (ArrayList) jobsList.clone();
					result.completedMap = null;
					result.jobsMap = null;
					result.startedMap = null;
					for(int i=0; i<jobsList.size(); i++)
					{
						ZalmeRioQueueJob job  =(ZalmeRioQueueJob) jobsList.get(i);
						if(!job.isJobCompleted())
						{
							job  =(ZalmeRioQueueJob) job.clone();
							if(job!=null)
							{
								result.jobsList.set(i, job);	
							}
						}
					}
				}
			}
			if(result!=null)
			{
				result.updateJobsMap();	
			}
			
			
		}catch(Throwable e)
		{
			log.error("Failed to clone group job",e);
		}
		
		
		return result;
	}

	/**
	 * Starts with this group's own status text, then appends each working child's status on its
	 * own line in map iteration order; completed children are left out.
	 */
	public String getJobCurrentStatus()
	{
		updateJobsMap();
		JobStatus status = getJobStatus();
		StringBuffer buffer = new StringBuffer();
		if(status!=null)
		{
			String stat = status.getCurrentStatus();
			if(stat!=null)
			{
				buffer.append(stat);
			}
		}
		synchronized (this)
		{
			Iterator iterator = jobsMap.values().iterator();
			while(iterator.hasNext())
			{
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) iterator.next();
				String stat = job.getJobCurrentStatus();
				if(stat!=null)
				{
					if(buffer.length()>0)
					{
						buffer.append("\n");
					}
					buffer.append(stat);
				}
				
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Sets this group's state before forwarding the stop to every child in the list, completed
	 * ones included.
	 */
	public void stopJob()
	{
		setJobState(STOP_JOB_STATE);
		
		ArrayList jobs = getJobsList();
		
		for(int i=0; i<jobs.size(); i++)
		{
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobs.get(i);
			job.stopJob();
		}
	}
	
	public int getStatedWorkingCount()
	{
		HashMap map = startedMap;
		return map==null?0:map.size();
	}
	
	/**
	 * Clears the children and all three maps, so the next read rebuilds empty maps.
	 */
	public void resetChildsJobs()
	{
		jobsList = new ArrayList();
		startedMap = null;
		jobsMap = null;
		completedMap = null;
	}
	
}
