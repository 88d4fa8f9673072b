/*
 * Accepts a scheduled operation only when its job details' type equals the configured type,
 * ignoring case; missing details or type never match.
 */
package zalmerio.eye.scheduler;

public class JobFilter{

	protected String type="";

	public JobFilter(String _type){
		type=_type;
	}

	public boolean accept(XpoScheduledOperation op){

		if(op==null || op.getDetails()==null) return false;
		XpoJobDetails job=op.getDetails();
		if(job== null || job.getType()==null) return false;
		return job.getType().equalsIgnoreCase(type);
	}

}
