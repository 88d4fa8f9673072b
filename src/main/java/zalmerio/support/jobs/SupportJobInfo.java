/*
 * Wraps one queue job and renders it either as a single comma-separated key:value text line or as
 * a JobInfo XML element, taking values from the job, its details, statistics, execution
 * information and execution policy. The job comes from init or setJob; with no job, the text is
 * empty and the element has no attributes. For a group job, each child that is not completed is
 * wrapped in a fresh SupportJobInfo and rendered the same way, so nesting recurses through
 * sub-groups. The two forms treat missing values differently: text keeps the key with a blank
 * value, while XML drops the attribute.
 */
package zalmerio.support.jobs;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.util.StringUtil;
import zalmerio.support.SupportInfo;

/**
 * Support info of a queued job
 */
public class SupportJobInfo extends SupportInfo {

	private static final long serialVersionUID = -7804449421120855381L;

	public static final String JOB_INFO_TAG = "JobInfo";

	/**
	 * Null until init or setJob is called; toString, getJobString and getAsXml all check it before
	 * reading anything.
	 */
	protected ZalmeRioQueueJob job = null;
	
	public SupportJobInfo() {
	}
	
	/**
	 * Same effect as setJob; it replaces any job held before.
	 */
	public void init(ZalmeRioQueueJob job) {
		this.job = job;
	}

	@Override
	public String getTagName() {
		return JOB_INFO_TAG;
	}
	
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	if (job != null) {
    		sb.append(getJobString(job));
    		// Children follow the parent's line, each on a new line indented by two tabs, and
    		// completed children are skipped. For example, group G with children A (not completed)
    		// and B (completed) gives "G line\n\t\tA line". A child that is itself a group adds
    		// its own children with the same two-tab indent, so depth is not visible in the
    		// indentation.
    		if (job instanceof ZalmeRioQueueGroupJob) {
    			ZalmeRioQueueGroupJob jobGroup = (ZalmeRioQueueGroupJob)job;
    			ArrayList list = jobGroup.getJobsList();
    			if (list != null) {
    				for (int i = 0; i < list.size(); i++) {
    					ZalmeRioQueueJob childJob = (ZalmeRioQueueJob)list.get(i);
    					if (!childJob.isJobCompleted()) {
    						SupportJobInfo childInfo = new SupportJobInfo();
    						childInfo.init(childJob);
    						String txt = childInfo.toString();
    						if (txt != null && txt.length() > 0) {
    							sb.append("\n\t\t").append(txt);
    						}
    					}
    				}
    			}
    			
    		}
    	}
    	return sb.toString();
    }

    /**
     * Builds the line from the job field. Null strings and counts or timings equal to -1 print as
     * empty, but the key is still written, so each section that is present always shows the same
     * keys.
     */
    protected String getJobString(ZalmeRioQueueJob childJob) {
    	StringBuffer buffer = new StringBuffer();
    	
    	if (job != null) {
			buffer.append("id").append(":").append(job.getJobId());
			
			buffer.append(", ").append("groupId").append(":").append(job.getGroupJobId() == null ? "" : job.getGroupJobId());
			buffer.append(", ").append("workerId").append(":").append(job.getWorkerId() == null ? "" : job.getWorkerId());
			buffer.append(", ").append("queueState").append(":").append(job.getQueueStateString());
			buffer.append(", ").append("jobState").append(":").append(job.getJobStateString());
			buffer.append(", ").append("createdTime").append(":").append(job.getCreatedTime());
			// Group jobs add jobsCount and workingCount, each blank when -1.
			if (job instanceof ZalmeRioQueueGroupJob) {
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
				buffer.append(", ").append("jobsCount").append(":").append(groupJob.getJobsCount() == -1 ? "" : String.valueOf(groupJob.getJobsCount()));
				int workingSize = groupJob.getWorkingJobsCount();
				buffer.append(", ").append("workingCount").append(":").append(workingSize == -1 ? "" : String.valueOf(workingSize));
			}
			
			ZalmeRioQueueJobDetails details = job.getDetails();
			if (details != null) {
				buffer.append(", ").append("key").append(":").append(details.getJobKey() == null ? "" : details.getJobKey());
				buffer.append(", ").append("name").append(":").append(details.getJobName() == null ? "" : details.getJobName());
				buffer.append(", ").append("type").append(":").append(details.getJobType() == null ? "" : details.getJobType());
				buffer.append(", ").append("objectId").append(":").append(details.getObjectId() == null ? "" : details.getObjectId());
				buffer.append(", ").append("objectType").append(":").append(details.getObjectType() == null ? "" : details.getObjectType());
				buffer.append(", ").append("logId").append(":").append(details.getLogId() == null ? "" : details.getLogId());
				buffer.append(", ").append("host").append(":").append(details.getHost() == null ? "" : details.getHost());
				buffer.append(", ").append("apps").append(":").append(details.getApplications() == null ? "" : details.getApplications());
			}
			
			ZalmeRioJobStatistics statistics = job.getStatistics();
			if (statistics != null) {
				// Only -1 is blanked here, while getAsXml omits any negative value, so -2 appears
				// in the text but not in the XML.
				buffer.append(", ").append("initTime").append(":").append(statistics.getInitTime() == -1 ? "" : String.valueOf(statistics.getInitTime()));
				buffer.append(", ").append("executeTime").append(":").append(statistics.getExecuteTime() == -1 ? "" : String.valueOf(statistics.getExecuteTime()));
				buffer.append(", ").append("startTime").append(":").append(statistics.getStartTime() == -1 ? "" : String.valueOf(statistics.getStartTime()));
				buffer.append(", ").append("jobTime").append(":").append(statistics.getJobTime() == -1 ? "" : String.valueOf(statistics.getJobTime()));
				buffer.append(", ").append("jobStartTime").append(":").append(statistics.getJobStartTime() == -1 ? "" : String.valueOf(statistics.getJobStartTime()));
			}
			
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			if (executionInformation != null) {
				buffer.append(", ").append("workerExecutionId").append(":").append(executionInformation.getWorkerId() == null ? "" : executionInformation.getWorkerId());
				buffer.append(", ").append("workerThreadName").append(":").append(executionInformation.getWorkerThreadName() == null ? "" : executionInformation.getWorkerThreadName());
				buffer.append(", ").append("resultType").append(":").append(executionInformation.getResultTypeString());
				buffer.append(", ").append("failureReason").append(":").append(executionInformation.getFailureReason() == null ? "" : executionInformation.getFailureReason());
			}

			JobExecutionPolicy policy = job.getExecutionPolicy();
			// Priority stays empty without a policy; " (Heavy)" is added only when the policy
			// gives a non-empty string and the job is heavy.
			String priority = "";
			if (policy != null) {
				priority = policy.getPriorityString();
				if (StringUtil.isNotEmpty(priority)) {
					if (job.isHeavyLevel()) {
						priority += " (Heavy)"; 
					}
				}
			}
			buffer.append(", ").append("priority").append(":").append(priority);
    	}
		
		return buffer.toString();
	}

	@Override
	public Element getAsXml(Document doc) {
        // The element name comes from getTagName, so a subclass that overrides it renames the
        // element.
        Element elem = doc.createElement(getTagName());
        if (job != null) {
			if (job.getJobId() != null) {
				elem.setAttribute("id", job.getJobId());
			}
			
			if (job.getGroupJobId() != null) {
				elem.setAttribute("groupId", job.getGroupJobId());
			}
			
			if (job.getWorkerId() != null) {
				elem.setAttribute("workerId", job.getWorkerId());
			}
			
			// These three attributes are written unconditionally, while the other string
			// attributes are added only when non-null.
			elem.setAttribute("jobState", job.getJobStateString());
			elem.setAttribute("queueState", job.getQueueStateString());
			
			elem.setAttribute("createdTime", String.valueOf(job.getCreatedTime()));
			
			if (job instanceof ZalmeRioQueueGroupJob) {
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
				// Counts use >= 0 as the presence test, so 0 is written and -1 is omitted.
				if (groupJob.getJobsCount() >= 0) {
					elem.setAttribute("jobsCount", String.valueOf(groupJob.getJobsCount()));
				}
				int workingSize = groupJob.getWorkingJobsCount();
				if (workingSize >= 0) {
					elem.setAttribute("workingCount", String.valueOf(workingSize));
				}
			} 
			
			ZalmeRioQueueJobDetails details = job.getDetails();
			if (details != null) {
				if (details.getJobKey() != null) {
					elem.setAttribute("key", details.getJobKey());
				}
				
				if (details.getJobName() != null) {
					elem.setAttribute("name", details.getJobName());
				}

				if (details.getJobType() != null) {
					elem.setAttribute("type", details.getJobType());
				}
				
				if (details.getObjectId() != null) {
					elem.setAttribute("objectId", details.getObjectId());
				}

				if (details.getObjectType() != null) {
					elem.setAttribute("objectType", details.getObjectType());
				}
				
				if (details.getLogId() != null) {
					elem.setAttribute("logId", details.getLogId());
				}
				
				if (details.getHost() != null) {
					elem.setAttribute("host", details.getHost());
				}

				if (details.getApplications() != null) {
					elem.setAttribute("apps", details.getApplications());
				}
			}

			ZalmeRioJobStatistics statistics = job.getStatistics();
			if (statistics != null) {
				// Each timing is written only when non-negative.
				if (statistics.getInitTime() >= 0) {
					elem.setAttribute("initTime", String.valueOf(statistics.getInitTime()));
				}
				
				if (statistics.getExecuteTime() >= 0) {
					elem.setAttribute("executeTime", String.valueOf(statistics.getExecuteTime()));
				}
				
				if (statistics.getStartTime() >= 0) {
					elem.setAttribute("startTime", String.valueOf(statistics.getStartTime()));
				}
				
				if (statistics.getJobTime() >= 0) {
					elem.setAttribute("jobTime", String.valueOf(statistics.getJobTime()));
				}				
				if (statistics.getJobStartTime() >= 0) {
					elem.setAttribute("jobStartTime", String.valueOf(statistics.getJobStartTime()));
				}				
			}
			
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			if (executionInformation != null) {
				if (executionInformation.getWorkerId() != null) {
					elem.setAttribute("workerExecutionId", executionInformation.getWorkerId());
				}
				
				if (executionInformation.getWorkerThreadName() != null) {
					elem.setAttribute("workerThreadName", executionInformation.getWorkerThreadName());
				}
				
				if (executionInformation.getResultTypeString() != null) {
					elem.setAttribute("resultType", executionInformation.getResultTypeString());
				}
				
				if (executionInformation.getFailureReason() != null) {
					elem.setAttribute("failureReason", executionInformation.getFailureReason());
				}
				
			}			
			
			// Child jobs become nested JobInfo elements built the same way; completed children are
			// omitted, so a group whose children are all completed has no child elements.
			if (job instanceof ZalmeRioQueueGroupJob) {
				ZalmeRioQueueGroupJob jobGroup = (ZalmeRioQueueGroupJob)job;
				ArrayList list = jobGroup.getJobsList();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						ZalmeRioQueueJob childJob = (ZalmeRioQueueJob)list.get(i);
						if (!childJob.isJobCompleted()) {
							SupportJobInfo childInfo = new SupportJobInfo();
							childInfo.init(childJob);
							Element e = childInfo.getAsXml(doc);
							if (e != null) {
								elem.appendChild(e);
							}
						}
					}
				}
				
			}
        }
        return elem;
	}

	/**
	 * @return the job
	 */
    public ZalmeRioQueueJob getJob() {
        // Returns the wrapped job itself, so changes made to it show up in later renderings.
        return job;
    }

    /**
     * @param job the job to set
     */
    public void setJob(ZalmeRioQueueJob job) {
        this.job = job;
    }
	
}
