/*
 * Carries the settings of a transaction-level aggregation: which data session and transaction
 * paradigm to read, which filter ids to apply, per-routine sub-configurations, an optional status
 * filter and an optional expression section. TransactionAggregationConfBuilder fills these fields
 * from XML and writes them back. It clears the three is* flags when the matching section is
 * absent.
 */
package zalmerio.logic.ui.aggregators.admin;

import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.filters.TransactionFilter;

/**
 * This class defined metadata for conversation(transaction) analysis
 * 
 *
 */
public class TransactionAggregationConf extends AggregationConf{
	public static final  String LAST_DATA_SESSION = "-1";
	public static final  String DATA_SESSION_BY_TIME = "-2";
	
	protected String dataSessionRuntimeId;
	protected String transactionParaigmId;
	/**
	 * Filled by the builder from the projectId attribute or, failing that, from the id of the data
	 * session found by projectName.
	 */
	protected String projectId; //data session Id
	protected String[] filters;
	/**
	 * One entry per RoutineDataConf child, each already carrying its resolved routine paradigm id.
	 */
	protected RoutineAggregationConf[] routinesDataConf;
	protected TransactionFilter statusFilter;
	protected SessionFilterManager fman;
	protected ExpressionAggConf expressionConf;
	
	/**
	 * All three flags start true; the builder sets each false when its section is missing and, for
	 * filters and routines, also when the section has no entries.
	 */
	boolean isFilters = true;
	boolean isRoutinesData = true;
	boolean isExpression = true;

	
	/**
	 * Names TransactionAggregationConfBuilder by its fully qualified name in a string literal, so
	 * moving or renaming that class means editing this literal.
	 */
	public TransactionAggregationConf(){
		this.setBuilderClass("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder");
	}

	public String getDataSessionRuntimeId() {
		return dataSessionRuntimeId;
	}

	public void setDataSessionRuntimeId(String dataSessionRunTimeId) {
		this.dataSessionRuntimeId = dataSessionRunTimeId;
	}
	
	public String getTransactionParaigmId() {
		return transactionParaigmId;
	}

	public void setTransactionParaigmId(String transactionParaigmId) {
		this.transactionParaigmId = transactionParaigmId;
	}
	public String[] getFilters() {
		return filters;
	}

	/**
	 * Overloaded with setFilters(boolean): this one stores the filter ids and the other only the
	 * presence flag; the builder calls both.
	 */
	public void setFilters(String[] dataFilters) {
		this.filters = dataFilters;
	}

	public boolean isFilters() {
		return isFilters;
	}

	public void setFilters(boolean isFilters) {
		this.isFilters = isFilters;
	}

	public RoutineAggregationConf[] getRoutinesDataConf() {
		return routinesDataConf;
	}

	public void setRoutinesDataConf(RoutineAggregationConf[] routinesDataConf) {
		this.routinesDataConf = routinesDataConf;
	}

	public boolean isRoutinesData() {
		return isRoutinesData;
	}

	public void setRoutinesData(boolean isRoutinesData) {
		this.isRoutinesData = isRoutinesData;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public TransactionFilter getStatusFilter() {
		return statusFilter;
	}

	public void setStatusFilter(TransactionFilter statusFilter) {
		this.statusFilter = statusFilter;
	}

	public SessionFilterManager getFman() {
		return fman;
	}

	public void setFman(SessionFilterManager fman) {
		this.fman = fman;
	}
	
	public ExpressionAggConf getExpressionConf() {
		return expressionConf;
	}

	public void setExpressionConf(ExpressionAggConf expressionConf) {
		this.expressionConf = expressionConf;
	}

	public boolean isExpression() {
		return isExpression;
	}

	public void setExpression(boolean isExpression) {
		this.isExpression = isExpression;
	}
}
