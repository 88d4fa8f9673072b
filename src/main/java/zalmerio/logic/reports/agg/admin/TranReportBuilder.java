/*
 * Builds a transaction aggregation report. For each case definition of a sub-report it creates a
 * case builder, reusing the existing task that has the same case id. From those cases it derives a
 * default project id and transaction paradigm id. Builders are kept in a "tranAgg" cases list or a
 * "tranFunctionAgg" functions list. updateInfo reinitializes every builder against the session
 * filters of the default paradigm. It also takes the data filters and display rule from a suitable
 * function-type builder.
 */
package zalmerio.logic.reports.agg.admin;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.AggSubReport;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

/**
 * Builder for transactional aggregation report
 * 
 */
public class TranReportBuilder extends AggReportBuilder{	
	protected TranAggFunctionBuilder tempTranFunctionCaseBuilder;
	
	protected String defaultTransactionParaigmId;
	protected String defaultProjectId;
		
	public TranReportBuilder() {
		super();
	}
	
	public TranReportBuilder(AggReport report) {
		super(report);
	}
	
	/**
	 * Getting builder report type (transaction)
	 * 
	 * @return the report type
	 */
	public String getReportType(){
		return "transaction";
	}

	/**
	 * 
	 * Init report type builders from current report settings
	 */
	protected void initAggSubReport(AggSubReport subReport){
		// Defaults start as empty strings, so a sub-report with no usable cases leaves both
		// defaults empty rather than null.
		String tranId = "";
		String projectId = "";
		boolean ignoreTranProjectId = false;
		if(subReport!=null){
			setStatusRuleType(subReport.getStatusRuleType());
			ReportTask[] tasks = subReport.getGenerator().getReportTask();
			HashMap map = new HashMap();
			// Existing tasks are indexed by case id so that each new case builder can be paired
			// with the task already in the generator.
			for (int i = 0; i < tasks.length; i++) {
				if(tasks[i] instanceof AggCaseTask){
					AggCaseTask caseTask = (AggCaseTask)tasks[i];
					map.put(caseTask.getCaseId(), caseTask);
				}
			}	
			for (int i = 0; i < subReport.getReportTypesCount(); i++) {
				AggCaseDefinition caseDef = subReport.getReportTypeAt(i);
				AggCaseBuilder caseBuilder = createAggCaseBuilder(caseDef, map);
				if(caseBuilder!=null){
					caseBuilder.setIndex(-1);
					addReportTypeBuilder(caseBuilder);
					if(!ignoreTranProjectId){
						AggCaseTask task = caseBuilder.getTask();
						String tmpProjectId = "";
						String tmpTranId = "";
						// The ids come from the task's TransactionAggregationConf when there is
						// one, and otherwise from a DefaultTranAggCaseBuilder's own fields.
						if(task!=null &&  task.getConf() instanceof TransactionAggregationConf){
							TransactionAggregationConf aggConf = (TransactionAggregationConf)task.getConf();
							tmpProjectId = aggConf.getProjectId();
							tmpTranId = aggConf.getTransactionParaigmId();
						}else if (caseBuilder instanceof DefaultTranAggCaseBuilder){
							DefaultTranAggCaseBuilder tranBuilder = (DefaultTranAggCaseBuilder)caseBuilder;
							tmpProjectId = tranBuilder.getProjectId();
							tmpTranId = tranBuilder.getTransactionParaigmId();
						}
						// Cases with an empty project id are skipped. For example, (P1,T1) then
						// (P1,T1) keep P1 and T1, and a later (P2,T1) clears projectId and stops
						// further checks. tranId then keeps T1, the value from the cases that
						// agreed.
						if(tmpProjectId!=null && tmpProjectId.length()>0){
							if(projectId.length()>0 && (!projectId.equals(tmpProjectId) || !tranId.equals(tmpTranId))){
								projectId = "";
								ignoreTranProjectId = true;
							}else{
								projectId = tmpProjectId;
								tranId = tmpTranId;
							}						
						}
					}
				}
			}
		}
		this.setDefaultProjectId(projectId);		
		this.setDefaultTransactionParaigmId(tranId);
	}
	
	/**
	 * Add newly create report type builder to the report
	 */
	protected void addReportTypeBuilderToType(AggCaseBuilder caseBuilder,AggCaseBuilder oldBuilder){
		String type = caseBuilder.getCaseDef().getType();
		// The case definition's type must be non-null; types other than the two known ones are not
		// added.
		if(type.equals("tranAgg")){
			addCaseBuilder(caseBuilder, oldBuilder);
		}else if(type.equals("tranFunctionAgg")){
			addFunctionBuilder(caseBuilder, oldBuilder);
		}
	}

	
	/**
	 * Getting Report type builders list by specific type
	 */
	public List getBuildersListByType(String type) {
		// An unknown type yields null rather than an empty list.
		if(type.equals("tranAgg")){
			return cases;
		}else if(type.equals("tranFunctionAgg")){
			return functions;
		}
		return null;
	}
	

	public String getDefaultTransactionParaigmId() {
		return defaultTransactionParaigmId;
	}

	public void setDefaultTransactionParaigmId(String defaultTransactionParaigmId) {
		this.defaultTransactionParaigmId = defaultTransactionParaigmId;
	}

	public String getDefaultProjectId() {
		return defaultProjectId;
	}

	public void setDefaultProjectId(String defaultProjectId) {
		this.defaultProjectId = defaultProjectId;
	}

	public TranAggFunctionBuilder getTempTranFunctionCaseBuilder() {
		return tempTranFunctionCaseBuilder;
	}

	public void setTempTranFunctionCaseBuilder(TranAggFunctionBuilder tempTranFunctionCaseBuilder) {
		this.tempTranFunctionCaseBuilder = tempTranFunctionCaseBuilder;
	}
	
	public void updateInfo(){
		// Only runs when both defaults are non-empty; otherwise the filter manager, data filters
		// and display rule keep their previous values.
		if(this.defaultTransactionParaigmId!=null && this.defaultTransactionParaigmId.length()>0 && this.defaultProjectId!=null && this.defaultProjectId.length()>0){			
			filterManager = new SessionFilterManager(defaultTransactionParaigmId,true);
			dataFilters = null;
			displayRule = null;
			for(int i=0; i<getReportTypesCount(); ++i){
				AggCaseBuilder caseBuilder = getReportTypeBuilderAt(i);			
				if(caseBuilder!=null){			
					caseBuilder.init();
					// The first DefaultTranAggCaseBuilder that is not a TranAggCaseBuilder
					// supplies the data filters and display rule. If it returns null data filters,
					// the next such builder is tried.
					if(dataFilters==null && !(caseBuilder instanceof TranAggCaseBuilder) && caseBuilder instanceof DefaultTranAggCaseBuilder){
						DefaultTranAggCaseBuilder logAggBuilder = (DefaultTranAggCaseBuilder)caseBuilder;
						dataFilters = logAggBuilder.getDataFilters();	
						displayRule = logAggBuilder.getDisplayRule();	
					}
				}
			}
		}
	}
}
