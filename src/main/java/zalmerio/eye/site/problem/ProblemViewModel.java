/*
 * Runs problem diagnostics for a query. For each requested problem type it picks a generator
 * class, creates it by class name, and stores each non-null result in resultsMap under that type.
 * generateResults drives the run on the caller's thread and shares one JobStatus with each
 * generator for progress. stop and dispose may be called from another thread and reach whichever
 * generator is current through the gen field, which is guarded by this object's lock. Each run
 * ends with an audit entry that records the elapsed time and the query.
 */
package zalmerio.eye.site.problem;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/***
 * Generate information for system problem diagnostics.
 * This class produce list of ProblemViewResult based on query.
 *
 */
public class ProblemViewModel {
	protected static final Logger log = Logger.getLogger(ProblemViewModel.class);
	
	public static final String PROBLEM_MODEL_TYPE = "ProblemViewModel";
	public static final String SYSTEM_HEALTH_TYPE = "systemHealth";
	
	public static final String REPORTS_TYPE = "reports";
	public static final String LOGS_TYPE = "logs";
	
	public static final String TRANSACTIONS_TYPE = "transactions";
	
	/**
	 * Maps a problem type key to the fully qualified class name that generateByType instantiates;
	 * a key that is not present here gives a null class name.
	 */
	protected static Properties problemTypesGenerators = new Properties();
	
	static{
		problemTypesGenerators.setProperty(SYSTEM_HEALTH_TYPE, "zalmerio.eye.site.problem.genarators.ProblemSystemHealthGenerator");
		problemTypesGenerators.setProperty(REPORTS_TYPE, "zalmerio.eye.site.problem.genarators.ProblemReportsGenerator");
		problemTypesGenerators.setProperty(LOGS_TYPE, "zalmerio.eye.site.problem.genarators.ProblemLogsGenerator");
		problemTypesGenerators.setProperty(TRANSACTIONS_TYPE, "");
	}
	
	/**query object*/
	protected ProblemViewQuery query;
	
	/**resultsMap as ProblemType-> ProblemViewResult*/
	protected HashMap resultsMap = new HashMap();
	
	protected JobStatus status = new JobStatus();
	
	/**
	 * Types that generateResults runs, in this order; a type in the query but not listed here is
	 * never generated.
	 */
	protected static final String[] generateList = {SYSTEM_HEALTH_TYPE, REPORTS_TYPE, LOGS_TYPE};
	
	protected UserContext context;
	
	/**
	 * Generator currently running in generateByType, or null between types; stop and dispose read
	 * it under this object's lock.
	 */
	protected ProblemViewGenerator gen;
	
	protected zalmerio.eye.site.ui.tree.ModuleMemberRenderer renderer;
	
	public ProblemViewQuery getQuery() {
		return query;
	}
	public void setQuery(ProblemViewQuery query) {
		this.query = query;
	}
	public HashMap getResultsMap() {
		return resultsMap;
	}
	public ProblemViewResult getResult(String type) {
		return (ProblemViewResult) resultsMap.get(type);
	}
	public boolean isContainsResult(String type) {
		return resultsMap.containsKey(type);
	}
	public void setResultsMap(HashMap resultsMap) {
		this.resultsMap = resultsMap;
	}
	public JobStatus getStatus() {
		return status;
	}
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public void generateResults(){
		long start = System.currentTimeMillis();
		// Entries from an earlier run stay in resultsMap unless the same type produces a new
		// non-null result.
		status.reset();
		if(query != null){
			// Updates the query's own filter in place before any generator reads it.
			if(query.getTimeFilter() != null)
				query.getTimeFilter().updateMinTime();
			// getTypes must return a set here; a type absent from it is skipped, so an empty set
			// produces no results but still finishes and writes the audit entry.
			Set types = query.getTypes();
			for (int i = 0; i < generateList.length; i++) {
			    if(types.contains(generateList[i])){
					ProblemViewResult result = generateByType(generateList[i]);
					if(result != null){
						resultsMap.put(generateList[i], result);
					}
			    }
			}
		}
		// Marks the job finished even when query is null or every generator failed.
		status.setFinish(true);
		long end = System.currentTimeMillis();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, context, 
				"VIEW", "execute diagnostics", "DIAGNOSTICS", "execute problem diagnostics "+(end - start) + " ms for query "+query);
	}
	
	protected ProblemViewResult generateByType(String type){
		ProblemViewResult result = null;
		try{
			// The generator is built from its class name, so a type whose name cannot be loaded
			// ends in the error log and a null result rather than an exception.
			gen = (ProblemViewGenerator) ClassResourceManager.createObject(problemTypesGenerators.getProperty(type));
			if(gen != null)
				result = gen.generate(context, query, status);
			else{
				log.error("Failed to load type "+type+" - "+problemTypesGenerators.getProperty(type));
			}
		}
		catch(Exception ex){
			log.error("Failed to generate by type", ex);
		}finally{
			// Clearing under the lock keeps stop and dispose from calling into a generator after
			// it is done.
			synchronized (this) {
				gen = null;
			}
		}
		return result;
	}
	
	public void stop(){
		// Has effect only while generateByType is inside a generator; at any other time nothing is
		// signalled.
		synchronized (this) {
			if(gen != null)
				gen.stop();
		}
	}
	
	public void dispose(){
		synchronized (this) {
			if(gen != null)
				gen.dispose();
		}
	}
	public UserContext getContext() {
		return context;
	}
	public void setContext(UserContext context) {
		this.context = context;
	}
	
	public zalmerio.eye.site.ui.tree.ModuleMemberRenderer getRenderer() {
		return renderer;
	}
	public void setRenderer(zalmerio.eye.site.ui.tree.ModuleMemberRenderer renderer) {
		this.renderer = renderer;
	}
	
	

}
