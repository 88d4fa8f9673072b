/*
 * Finds which log browsers have at least one record matching the query's time range and search
 * text, reading each one on its own LogThread. generate builds one template filter collection and
 * sorts the selected module members into plain and merged log browsers. It starts threads for the
 * plain ones in batches of at most THREAD_COUNT, joining each batch before starting the next.
 * Merged browsers are handled only after every plain thread is joined, because each is skipped or
 * credited according to what its underlying logs already added to the shared result. stop cancels
 * and interrupts the threads in threadsList under the generator's lock.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemLogsResult;

/**
 * Generate log files results.
 * Verify log considerations and statuses
 *
 */
public class ProblemLogsGenerator extends ProblemViewGenerator {
	
	/**thread count number*/
	public static final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("diagnostics.gen.log.threadCount", 10);
	
	/**listof started threads*/
	protected ArrayList threadsList = new ArrayList();
	
	/**search field of the current query, copied into each log's string filter*/
	private FilterField searchField = null;
	
	/**
	 * Generate logs result.
	 * @param userContext
	 * @param query
	 * @param status current job status.
	 */
	@Override
	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status){
		status.setCurrentStatus("Logs processing");
		status.setStatusHandler(null);
		final ProblemLogsResult result = new ProblemLogsResult();
		
		DateFilter timeFilter = query.getTimeFilter();
		FilterCollection col = null;
		DateFilter d = null;
		// The date filter copies the query's bounds; createThread copies it again for each log so
		// each copy can carry that log's date column index.
		if(timeFilter != null){
			col = new FilterCollection();
			d = new DateFilter();
			d.setMinDate(timeFilter.getMinDate());
			d.setMaxDate(timeFilter.getMaxDate());
			col.addFilter(d);
		}
		StringFilter strFilter = null;
		List searchList = query.getSearchList();
		// A single search string is used as given. Several are joined as alternatives, so [error,
		// timeout] becomes (error)|(timeout), and the field's third flag is set to true.
		if(searchList != null && searchList.size() > 0){
			FilterField field = null;
			if(col == null)
				col = new FilterCollection();
			strFilter = new StringFilter();
			if(searchList.size() == 1){
				String str = (String) searchList.get(0);
				field = new FilterField(str, false, false);
				strFilter.addField(field);
			}else{
				
				StringBuffer buffer = new StringBuffer();
				
				for (int i = 0; i < searchList.size(); i++) {
					String str = (String) searchList.get(i);
					if(i > 0)
						buffer.append("|");
					buffer.append("(").append(str).append(")");
				}
				field = new FilterField(buffer.toString(), false, true);
				strFilter.addField(field);
			}
			// Kept in a field so createThread can put this same field into a fresh StringFilter
			// for each log.
			searchField = field;
			col.addFilter(strFilter);
		}
		// col stays null when the query has neither a time filter nor search strings; createThread
		// then adds no filter, and any record counts.
		if(col != null){
			col.setTransientFilter(true);
			col.setId("ProblemFilter");
			col.setName("Problem Filter");
		}
		
		SiteManagment mgt = SiteManagment.getInstance();
		
		HashSet membersSet = query.getModuleMembers();
		// An empty or null member set selects every log browser. Otherwise a member is kept when
		// its type-id key is in the set, such as T-7 for type T and id 7.
		boolean generateAll = membersSet == null || membersSet.size() == 0;
		try{
			ModuleMember[] members = mgt.getAllLogBrowsersIds();
			
			ArrayList list = new ArrayList();
			ArrayList mergeList = new ArrayList();
			LogBrowsingManager lbm;
			for (int i = 0; i < members.length && !isStoped(); i++) {
				if(generateAll || membersSet.contains(members[i].getType() + "-"+members[i].getId())){
					try{
						// A manager that fails to load is logged and left out of both lists.
						lbm = mgt.getLogBrowserManager(members[i].getId(), true, false);
						if(lbm != null){
							if(lbm instanceof MergedLogBrowserManager)
								mergeList.add(members[i]);
							else
								list.add(members[i]);
						}
					}catch(Exception e){
						log.error("Failed to load log "+members[i].getId()+" , "+members[i].getName(), e);
					}
				}
			}
			members = (ModuleMember[]) list.toArray(new ModuleMember[list.size()]);
			ModuleMember[] mergeMembers = (ModuleMember[]) mergeList.toArray(new ModuleMember[mergeList.size()]);
			
			status.setPosition(0);
			status.setTotalSize(members.length);
			
			int count = 0;
			int total = members.length + mergeMembers.length;
			
			HashSet usedLogs = new HashSet();
			Thread thread;
			// Each iteration fetches the manager again and hands it to a new thread, which
			// disposes it when it ends.
			for (int i = 0; i < members.length && !isStoped(); i++) {
				if(i == 0)
					status.setCurrentStatus("Logs processing (0/"+total+")");
				try{
					lbm  = mgt.getLogBrowserManager(members[i].getId());
					if(lbm == null )
						continue;
					thread =  createThread(members[i], lbm, result, col, d, strFilter);					
					if(thread == null)
						continue;
					// usedLogs records plain log ids that got a thread, so the merged pass can
					// tell whether a merged browser covers any log not yet read.
					usedLogs.add(members[i].getId());
					// Starting and listing under the lock lets stop see every thread started in
					// the current batch.
					synchronized (this) {
						thread.start();
						threadsList.add(thread);
					}
					// Starts are spaced half a second apart, with no pause after the last member.
					if(i < (members.length - 1)){
						 Thread.sleep(500);
					}
				}catch(Exception e){
					log.error("Failed to verify log " + members[i].getName(), e);
				}
				
				// Once the batch holds THREAD_COUNT threads, all are joined and the list is
				// cleared; with a limit of 10, the loop blocks after the 10th start until those 10
				// finish. count rises by one for each joined thread and feeds the progress text.
				if(threadsList.size() == THREAD_COUNT){
					for (int j = 0; j < threadsList.size(); j++) {
						thread = (LogThread) threadsList.get(j);
						count++;
						status.setCurrentStatus("Logs processing - "+((LogThread)thread).member.getName()+" ("+count+"/"+total+")");
						if(thread.isAlive())
							thread.join();
					}
					synchronized (this) {
						threadsList.clear();
					}
				}
			}
			
			// Joins the last, partial batch of plain logs, so every plain result is in before
			// merged browsers are checked.
			for (int j = 0; j < threadsList.size(); j++) {
				thread = (LogThread) threadsList.get(j);
				count++;
				status.setCurrentStatus("Logs processing - "+((LogThread)thread).member.getName()+" ("+count+"/"+total+")");
				if(thread.isAlive())
					thread.join();
			}
			synchronized (this) {
				threadsList.clear();
			}
			
			for (int i = 0; i < mergeMembers.length && !isStoped(); i++) {
				if(count == 0)
					status.setCurrentStatus("Logs processing (0/"+total+")");
				try{
					MergedLogBrowserManager mlbm  = (MergedLogBrowserManager) mgt.getLogBrowserManager(mergeMembers[i].getId());
					if(mlbm == null || mlbm.getMergeBrowserInfo() == null)
						continue;
					String[] logIds = mlbm.getMergeBrowserInfo().getLogBrowsingIds();
					if(logIds == null || logIds.length == 0 )
						continue;
					boolean doRun = false;
					// If any underlying log already has a member in result, the merged browser is
					// credited at once without a thread. Otherwise it runs only when at least one
					// underlying log id is not in usedLogs. For ids {a, b} with a used and b not,
					// and neither in result, the thread runs.
					for (int j = 0; j < logIds.length; j++) {
						String id = logIds[j];
						if(result.isContainMember(id)){
							doRun = false;
							result.addMemberId(mergeMembers[i]);
							break;
						}
						if(!usedLogs.contains(id))
							doRun = true;
					}
					if(doRun){
						thread =  createThread(mergeMembers[i], mlbm, result, col, d, strFilter);
						if(thread == null)
							continue;
						usedLogs.add(mergeMembers[i].getId());
						synchronized (this) {
							thread.start();
							threadsList.add(thread);
						}
					}
				}catch(Exception e){
					log.error("Failed to verify merge log " + mergeMembers[i].getName() , e);
				}
				if(threadsList.size() == THREAD_COUNT){
					for (int j = 0; j < threadsList.size(); j++) {
						thread = (LogThread) threadsList.get(j);
						count++;
						status.setCurrentStatus("Logs processing - "+((LogThread)thread).member.getName()+" ("+count+"/"+total+")");
						if(thread.isAlive())
							thread.join();
					}
					synchronized (this) {
						threadsList.clear();
					}
				}
			}
			// Joins the remaining merged threads before the run is reported finished.
			for (int j = 0; j < threadsList.size(); j++) {
				thread = (LogThread) threadsList.get(j);
				count++;
				status.setCurrentStatus("Logs processing - "+((LogThread)thread).member.getName()+" ("+count+"/"+total+")");
				if(thread.isAlive())
					thread.join();
			}
			synchronized (this) {
				threadsList.clear();
			}
			status.setCurrentStatus("Finished Logs processing");
			status.setPosition(members.length);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Each log gets its own copies of d and strFilter, indexed to this log's record mask, in a
	 * new collection that is added before the thread starts.
	 */
	protected LogThread createThread(ModuleMember member,  LogBrowsingManager lbm, ProblemLogsResult result, 
			FilterCollection col, DateFilter d, StringFilter strFilter) throws Exception{
		// col serves only as a sign that filtering is wanted; a new collection is built for this
		// log and attached to its filter manager.
		lbm.setUsingProxy(false);
		if(col != null){
			col = new FilterCollection();
			if(d != null){
				DateFilter logDate = new DateFilter();
				logDate.setMinDate(d.getMinDate());
				logDate.setMaxDate(d.getMaxDate());
				logDate.setColIndex(lbm.getRecordMask().getDateColumnIndex());
				logDate.setIndexing(lbm.getRecordMask());
				col.addFilter(logDate);
			}
			if(strFilter != null){
				StringFilter logStr = strFilter;
				// When searchField is set, a new StringFilter is made around it, so each log gets
				// its own indexed filter. Otherwise the template filter itself is indexed and
				// added.
				if(searchField != null){
					logStr = new StringFilter();
					logStr.addField(searchField);
				}
				logStr.setIndexing(lbm.getRecordMask());
				col.addFilter(logStr);
			}
			col.setTransientFilter(true);
			col.setId("ProblemFilter");
			col.setName("Problem Filter");
			lbm.getFilterManager().addFilterCollection(col);
		}
		
		return new LogThread(member, lbm, result);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(){
		// Threads already joined and cleared are not reached; only the current batch is cancelled
		// and interrupted.
		super.stop();
		LogThread thread;
		synchronized (this) {
			for (int j = 0; j < threadsList.size(); j++) {
				thread = (LogThread) threadsList.get(j);
				thread.cancel();
				try{
					((Thread)thread).interrupt();
				}catch(Exception ex){ //skip
				}
			}
		}
	}
	
	/**
	 * Thread to track verification of log file.
	 *
	 */
	public class LogThread extends Thread{
		/**
		 * Set to null in run's finally block, so cancel has no effect once the read has ended.
		 */
		protected LogBrowsingManager lbm = null;
		protected ProblemLogsResult result = null;
		protected ModuleMember member = null;
		protected boolean isFinished = false;
		
		public LogThread(ModuleMember member,  LogBrowsingManager lbm, ProblemLogsResult result){
			this.lbm = lbm;
			this.result = result;
			this.member = member;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run(){
			try{
				// Asks for just one record: any record under this log's filters marks the member
				// in the shared result.
				RecordsMaskTableModel model = lbm.getFirstEntries(1);
				if(model != null && model.getRecords() != null && model.getRecords().size() > 0){
					result.addMemberId(member);
				}
			}catch(Exception e){
				log.error("Failed to verify log "+member.getName(), e);
			}finally{
				// Uses the same lock as cancel, so cancel never calls into a manager that is being
				// or has been disposed.
				synchronized (this) {
					if(lbm != null)
						lbm.dispose();
					lbm = null;
				}
			}
			isFinished = true;
		}
		
		public synchronized void cancel(){
			if(lbm != null)
				lbm.cancelOperation();
		}
	}

}
