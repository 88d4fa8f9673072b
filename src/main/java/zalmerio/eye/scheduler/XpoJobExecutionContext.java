/*
 * Wraps a Quartz execution context and hands back its job detail as an XpoJobDetails, or null.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class XpoJobExecutionContext {


	Logger log = Logger.getLogger(XpoJobExecutionContext.class);

	JobExecutionContext context = null;

	public XpoJobExecutionContext(JobExecutionContext _context) {
		context = _context;
	}
	public JobExecutionContext getQuartzJobContext(){
		return context;
	}

	/**
	 * Returns null after logging when the detail is null, of another type, or lookup throws.
	 */
	public XpoJobDetails getXpoJobDetails(){
		try {
			JobDetail jobd = context.getJobDetail();
			if( jobd==null)
				log.error( "Did not return correct context in scheduler: null");
			else
			   if( !(jobd instanceof XpoJobDetails)) {
				
				log.error( "Did not return correct context in scheduler: " + jobd.getFullName() + " Group : " + jobd.getGroup() + " Class: " + jobd.getJobClass() );
			} else {
				return (XpoJobDetails)context.getJobDetail();
			}
		} catch (Exception e) {
			log.error( "Did not return correct context", e);
		}
		return null;
	}

}
