/*
 * Base for aggregators that walk one paradigm's transactions across one or more data-session
 * runtimes and pass each kept transaction to the subclass's aggregateResult. init(conf) decides
 * which runtimes to cover and may rewrite the runtime ID to a ';'-joined list. init() turns that
 * list into view models and builds the filter rule. aggregate calls init(), pages through each
 * model 100 transactions at a time and keeps those inside the time rule's date range in
 * non-decreasing time order. Along the way it reports progress through status and records start
 * and end times on the result; on cancel, missing models or any exception it returns null.
 */
package zalmerio.logic.ui.aggregators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.data.aggregate.AbstractAggregator;
import zalmerio.eye.data.aggregate.AggregationResult;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.TransResultBuilder;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;
import zalmerio.logic.util.LogicMediaManager;

public abstract class TransactionAbstractAggregator extends AbstractAggregator {
	/**
	 * Holds a single ID or a ';'-separated list of IDs, which init() splits.
	 */
	protected String dataSessionRuntimeId;
	protected String transactionParaigmId;
	protected String projectId;
	
	/**
	 * Rebuilt by init(), with one model for each runtime ID that resolves.
	 */
	protected TransactionTypeViewModel[] models;
	protected SessionFilterManager fman ;
	protected DataSessionRuntime[] dataSessionRuntimes;

	
	
	public TransactionAbstractAggregator() {
		super();
	}

	/**
	 * For a TransactionAggregationConf, super.init(conf) runs a second time inside the typed
	 * overload.
	 */
	public void init(AggregationConf conf) {
		super.init(conf);
		if (conf instanceof TransactionAggregationConf) {
			init((TransactionAggregationConf) conf);
		}
		
	}
	
	public void init(TransactionAggregationConf conf) {
		super.init(conf);
		setDataSessionRuntimeId(conf.getDataSessionRuntimeId());
		setTransactionParaigmId(conf.getTransactionParaigmId());
		setProjectId(conf.getProjectId());
        // Three cases. If models already exist, their sessions are used. If a project ID is set
        // and the runtime ID is null or "-1", runtimes are chosen from the project. Otherwise the
        // configured runtime ID is looked up.
        if (models != null) {
            dataSessionRuntimes = new DataSessionRuntime[models.length];
            for (int i = 0; i < models.length; i++) {
                dataSessionRuntimes[i] = models[i].getDataSession();
            }
		}else if(conf.getProjectId() != null && (conf.getDataSessionRuntimeId() == null || conf.getDataSessionRuntimeId().equals("-1"))){
				
				// When runtimes is null, dataSessionRuntimes is left unchanged.
				DataSessionRuntime[] runtimes = CtrlMgr.getInstance().getDataSessionRuntimeForSessionPgm(conf.getProjectId());
				
				if(runtimes != null){
					FilterCollection col = conf.getTimeRule();
					DateFilter filter = null;
					if (col != null) {
						List list = col.getByName("DateFilter");
						if (list != null && list.size() > 0) {
							filter = (DateFilter) list.get(0);
							filter.updateMinTime();
						}
					}
					if(filter != null){
						
						// A missing bound becomes open: -1 for the start and Long.MAX_VALUE for
						// the end.
						long minTime = filter.getMinDate() == null?-1:filter.getMinDate().getTime();
						long maxTime = filter.getMaxDate() == null?Long.MAX_VALUE:filter.getMaxDate().getTime();
						
						// diff is o2 minus o1, and a negative diff returns 1. For example, starts
						// of 10 and 20 give diff 10 and return -1, so the runtimes end up in
						// ascending start time.
						Arrays.sort(runtimes, new Comparator() {
							public int compare(Object o1, Object o2) {
								long diff = ((DataSessionRuntime)o2).getStartTime() - ((DataSessionRuntime)o1).getStartTime();
								return diff == 0 ? 0 : (diff < 0 ? 1 : -1);
							}
						});
						
						
						ArrayList list = new ArrayList();
						for(int i = 0 ; i < runtimes.length ; i++)
						{
							// projectId is non-null here because it was copied from conf above.
							// Once a runtime is kept, minTime moves to that runtime's end time.
							// Example with range [100,500): A(50-150) is kept and minTime becomes
							// 150; B(120-140) starts before 150 and ends at 140, so it is dropped;
							// C(300-400) is kept.
							if(projectId.equals("0") || (runtimes[i].getStartTime() >= minTime &&  runtimes[i].getStartTime() < maxTime) || (runtimes[i].getEndTime() > minTime &&  runtimes[i].getStartTime() < maxTime)){

									list.add(runtimes[i]);
									minTime= runtimes[i].getEndTime();
							}
						}
						
						dataSessionRuntimes = (DataSessionRuntime[]) list.toArray(new DataSessionRuntime[list.size()]);
						
			            // If nothing matched, the array is empty and the runtime ID is left
			            // unchanged.
			            if(dataSessionRuntimes.length > 0){
			            	// The IDs are joined with ';' (for example "7;9") and written to both
			            	// the field and conf, so init() and later runs see the same list.
			            	StringBuffer buffer = new StringBuffer(dataSessionRuntimes[0].getId());
				            for (int i = 1; i < dataSessionRuntimes.length; i++) {
				            	buffer.append(";");
				            	buffer.append(dataSessionRuntimes[i].getId());
							}
				            String dsrId= buffer.toString();
				            setDataSessionRuntimeId(dsrId);  
				            conf.setDataSessionRuntimeId(dsrId);
				        }		
						
					}else{
						// With no date filter, the runtime with the greatest created time is
						// chosen, and on a tie the first one stays. Created times of 0 or less are
						// never chosen, and in that case nothing is set.
						String dsrId = null;
						long maxTime = 0; 
						for (int i = 0; i < runtimes.length; i++) {
							if(runtimes[i].getCreatedTime() > maxTime){
								maxTime = runtimes[i].getCreatedTime();
								dsrId = runtimes[i].getId();
							}
						}
						if(dsrId != null){
							setDataSessionRuntimeId(dsrId);
							dataSessionRuntimes = new DataSessionRuntime[1];
							dataSessionRuntimes[0] = CtrlMgr.getInstance().getDataSessionRuntimeById(dsrId); 
							conf.setDataSessionRuntimeId(dsrId);
						}
						
					}
				}
		}else{
			dataSessionRuntimes = new DataSessionRuntime[1];
			dataSessionRuntimes[0] = CtrlMgr.getInstance().getDataSessionRuntimeById(conf.getDataSessionRuntimeId()); 
		}
	}

    @SuppressWarnings("unchecked")
    public void init() {
        // IDs that resolve to no runtime are skipped, so models becomes an empty array rather than
        // null. If an exception is thrown, models keeps its previous value.
        super.init();
        try {
            String[] dsrs = (dataSessionRuntimeId == null ? new String[0] : dataSessionRuntimeId.split(";"));
            List list = new ArrayList();
            for (int i = 0; i < dsrs.length; i++) {
                DataSessionRuntime runtimeSession = ConfigMgr.getInstance().getCtrlMgr().getDataSessionRuntimeById(dsrs[i]);
                if (runtimeSession != null) {
                    list.add(TransactionTypeViewModelFactory.createTransactionTypeViewModel(runtimeSession));
                }
            }
            models = (TransactionTypeViewModel[]) list.toArray(new TransactionTypeViewModel[list.size()]);
        } catch (Exception e) {
            log.error("Failed to init project id " + dataSessionRuntimeId, e);
        }
        if (models != null) {
            
            // The cast means init() requires a TransactionAggregationConf. The config's filter
            // manager is preferred, and a new one for the paradigm is made only when the config
            // has none.
            fman = ((TransactionAggregationConf)conf).getFman();
            if(fman==null){
            	fman = new SessionFilterManager(getTransactionParaigmId(), true);
            }
        	setFiltrerRule(buildAggregationFilter(fman));
		}
    }

	public AggregationResult aggregate(boolean linger) {
		// Runs on every call, rebuilding models from the current ID list.
		init();
		try {
			if (models == null) {
				log.error("Can not aggregate with no transactions model");
				return null;
			}
			createResult();
			// A missing result is only logged, and aggregation goes on.
			if (getResult() == null) {
				log.error("Failed tp create result for aggregator " + this.getClass());
			}

			Transaction[] trarr = null;
			// Registers the rule and makes it the active filter before any query uses fman.
			if (filterRule != null) {
				fman.addFilterCollection(filterRule);
				fman.setActiveFilterId(filterRule.getId());
			}
			
			FilterCollection col = conf.getTimeRule();
			DateFilter filter = null;
			if (col != null) {
				List list = col.getByName("DateFilter");
				if (list != null && list.size() > 0) {
					filter = (DateFilter) list.get(0);
					filter.updateMinTime();
				}
			}
			long minTime = filter == null ? -1 : (filter.getMinDate() == null ? -1 : filter.getMinDate().getTime());
			long maxTime = filter == null ? Long.MAX_VALUE : (filter.getMaxDate() == null ? Long.MAX_VALUE : filter
					.getMaxDate().getTime());
			boolean first = true;
			Transaction lastTran = null;
			// lastTime enforces non-decreasing created times across all models. A transaction
			// older than the last accepted one is skipped.
			long lastTime = 0;
			int count = 0;
			status.setSeconderyTotalSize(models.length);
			for (int j = 0; j < models.length; j++) {
				DBMedia db = null;
				try {
					// The thread's existing media is reused. Otherwise a new one is created, using
					// the online account when the session is missing or has ID "0" and the data
					// account otherwise. Any non-null media is closed in the finally block.
					db = LogicMediaManager.getInstance().getDBMedia();
					if (db == null) {
						DBAccount account;
						if(models[j].getDataSession() == null || models[j].getDataSession().getId().equals("0"))
							account = BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
						else
							account = BrainConfigurationRepository.getRepository().getDbDataAccount();
						db = LogicMediaManager.getInstance().createNewMedia(account, Thread.currentThread());
					}
					
					status.setSeconderyPosition(j);
					
					TransResultBuilder transResultBuilder = new TransResultBuilder(models[j]); 
					TransactionQuery tranQuery = new TransactionQuery(models[j].getDataSession().getId(),getTransactionParaigmId());
					tranQuery.setSelectedFilterCollection(filterRule);
					transResultBuilder.setTranQuery(tranQuery);
					trarr = transResultBuilder.getCurrentTransactions(tranQuery,100);
					
					// The start time comes only from the first transaction of the first non-empty
					// page, and only when that time is positive.
					if (trarr != null && trarr.length > 0 && first) {
						long time = getTimeForTransaction(trarr[0]);
						if (time > 0) {
							updateStartTime(time);
						}
						first = false;
					}
					// Progress is the builder's input offset plus the page length. For example, an
					// offset of 200 out of 800 transactions reports 25 %.
					long offset = transResultBuilder.getInputOffset() + (trarr != null ? trarr.length : 0);
					long totalTran = transResultBuilder.getTotalNumberOfTransactions();
					
					status.setPosition(offset);
					status.setTotalSize(totalTran);
					double percent = 100;
					// When the total is 0, percent stays at 100.
					if (totalTran > 0)
						percent = (((double) offset/totalTran)*100);
					status.statusChanged(new JobStatusEvent(this, decFormat.format(percent) + " %"));
					
	        		
					while (trarr != null && trarr.length > 0) {
						count++;
						// Cancel is checked before each transaction and after each page. It marks
						// status as failed and returns null, and the finally block still closes
						// the media.
						for (int i = 0; !isCancel && i < trarr.length; i++) {
							if (trarr[i].getCreatedTimeStamp() >= minTime && trarr[i].getCreatedTimeStamp() <= maxTime) {
								// The comparison uses >=, so transactions with equal timestamps
								// within one model are all accepted.
								if (trarr[i].getCreatedTimeStamp() >= lastTime) {
									lastTime = trarr[i].getCreatedTimeStamp();

									aggregateResult(new TransactionWrapper(trarr[i], models[j].getDataSession()));

									lastTran = trarr[i];
								}
							}
						}
						if (isCancel) {
							status.setFailed(true);
							return null;
						}
						trarr = transResultBuilder.getNextTransactions(tranQuery,100);
						offset = transResultBuilder.getInputOffset() + (trarr != null ? trarr.length : 0);
						status.setPosition(offset);
						
						percent = 100;
						if (totalTran > 0)
							percent = (((double) offset/totalTran)*100);
						status.statusChanged(new JobStatusEvent(this, decFormat.format(percent) + " %"));
						
					}
					
					// Resets the builder before the next model's query starts.
					transResultBuilder.reset();
					
					// After each model, lastTime goes up by 1. For example, if it was 1000 it
					// becomes 1001, so a transaction at 1000 in the next model is skipped.
					lastTime += 1;
				} finally {
					if (db != null) {
						LogicMediaManager.getInstance().closeMedia(db);
					}
				}

			}
			// The end time comes from the last accepted transaction, whichever model it was in.
			if (lastTran != null) {
				long time = getTimeForTransaction(lastTran);
				if (time > 0) {
					updateEndTime(time);
				}
			}

			// doFinal runs before the finish flag is set.
			doFinal();
			
			status.setFinish(true);
			

			return result;
		} catch (Exception e) {
			// Any exception marks status as failed, and the method returns null.
			log.error("Failed to run aggregation", e);
			status.setFailed(true);
		}
		return null;
	}

	/**
	 * Hook that gives the timestamp used for start and end times. Subclasses may override it.
	 */
	protected long getTimeForTransaction(Transaction tran) {
		return tran.getCreatedTimeStamp();
	}

	protected void updateStartTime(long time) {
		// Only a FilterAggregationResult stores times; any other result type ignores them.
		if (result instanceof FilterAggregationResult) {
			((FilterAggregationResult) result).setStartTime(time);
		}
	}

	protected void updateEndTime(long time) {
		if (result instanceof FilterAggregationResult) {
			((FilterAggregationResult) result).setEndTime(time);
		}
	}
	
	public String getDataSessionRuntimeId() {
		return dataSessionRuntimeId;
	}

	public void setDataSessionRuntimeId(String dataSessionRuntimeId) {
		this.dataSessionRuntimeId = dataSessionRuntimeId;
	}

	public String getTransactionParaigmId() {
		return transactionParaigmId;
	}

	public void setTransactionParaigmId(String transactionParaigmId) {
		this.transactionParaigmId = transactionParaigmId;
	}

	public abstract void aggregateResult(TransactionWrapper transactionWrapper);

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	protected void addFiltersToList(FilterManager fman, List list) {

		super.addFiltersToList(fman, list);
		addStatusRuleToList(fman, list);
	}
	
	protected void addStatusRuleToList(FilterManager fman, List list){
		// The cast requires a TransactionAggregationConf. When a status filter is set, it is
		// wrapped in a collection with ID "statusRule" and added to both fman and list. Each call
		// adds it again.
		TransactionAggregationConf tranConf=(TransactionAggregationConf)this.conf;
		if(tranConf.getStatusFilter()!=null){
			FilterCollection fc = new FilterCollection();
			fc.setId("statusRule");
			fc.addFilter(tranConf.getStatusFilter());
			fman.addFilterCollection(fc);
			list.add(fc);
		}
	}
}
