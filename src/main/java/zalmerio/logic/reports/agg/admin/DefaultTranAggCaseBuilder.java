package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.logic.filters.StatusTransactionFilter;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

/**
 * Holds the transaction aggregation settings copied from a task's TransactionAggregationConf.
 */
public class DefaultTranAggCaseBuilder extends AggCaseBuilder
{
	protected TransactionAggregationConf aggConf ;
	
	protected String[] dataFilters;
	protected StatusTransactionFilter statusFilter;
	
	protected String dataSessionRuntimeId ;
	protected String transactionParaigmId  ;
	protected String projectId;
	/**
	 * @return Returns the aggConf.
	 */
	public TransactionAggregationConf getAggConf() {
		return aggConf;
	}
	
	/**
	 * @param aggConf The aggConf to set.
	 */
	public void setAggConf(TransactionAggregationConf aggConf) {
		this.aggConf = aggConf;
	}

	public void init()
	{
		super.init();
		// Reads the task's conf only when none was set directly; an explicitly set aggConf is not
		// copied into the fields.
		if(aggConf == null && task != null)
		{
			aggConf = (TransactionAggregationConf)task.getConf();
			initFromConf();
		}
	}
	
	/**
	 * Requires aggConf to be non-null and its status filter to be a StatusTransactionFilter.
	 */
	protected void initFromConf()
	{
		setDataSessionRuntimeId(aggConf.getDataSessionRuntimeId());
		setTransactionParaigmId(aggConf.getTransactionParaigmId());
		setProjectId(aggConf.getProjectId());
		setDataFilters(aggConf.getDataFilters());
		setStatusFilter((StatusTransactionFilter)aggConf.getStatusFilter());
	}
	
	/**
	 * @return Returns the dataSessionRuntimeId.
	 */
	public String getDataSessionRuntimeId() {
		return dataSessionRuntimeId;
	}
	
	/**
	 * @param dataSessionRuntimeId The dataSessionRuntimeId to set.
	 */
	public void setDataSessionRuntimeId(String dataSessionRuntimeId) {
		this.dataSessionRuntimeId = dataSessionRuntimeId;
	}
	
	/**
	 * @return Returns the transactionParaigmId.
	 */
	public String getTransactionParaigmId() {
		return transactionParaigmId;
	}
	
	/**
	 * @param transactionParaigmId The transactionParaigmId to set.
	 */
	public void setTransactionParaigmId(String transactionParaigmId) {
		this.transactionParaigmId = transactionParaigmId;
	}
	
	/**
	 * @return Returns the projectId.
	 */
	public String getProjectId() {
		return projectId;
	}
	
	/**
	 * @param projectId The projectId to set.
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}		
	
	/**
	 * @return Returns the dataFilters.
	 */
	public String[] getDataFilters() {
		return dataFilters;
	}
	
	/**
	 * @param dataFilters The dataFilters to set.
	 */
	public void setDataFilters(String[] dataFilters) {
		this.dataFilters = dataFilters;
	}
	
	/**
	 * @return Returns the statusFilter.
	 */
	public StatusTransactionFilter getStatusFilter() {
		return statusFilter;
	}
	
	/**
	 * @param statusFilter The statusFilter to set.
	 */
	public void setStatusFilter(StatusTransactionFilter statusFilter) {
		this.statusFilter = statusFilter;
	}
}
