/*
 * Builds aggregation report builders for one log, fills placeholder tokens in aggregation case
 * names and descriptions, and copies report form fields from an HTTP request into a report
 * builder. createAggReportForLog loads a report template and adds case builders in a fixed order:
 * a total case, one case per filter collection, group-by column cases, a content-analysis case and
 * a unique-messages case. It then picks a report name not already in use. The name-update
 * overloads replace LOG_NAME, FILTERS_NAME, COLUMNS_NAME and TRANSACTION_NAME tokens with the real
 * log, filter, column or transaction names. The request methods record validation problems in the
 * given ErrorModel and still write the parsed values into the builder. The only shared mutable
 * state is the static counter used for case builder ids.
 */
package zalmerio.eye.reports.agg.admin;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.reports.agg.admin.TranAggCaseBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class AggBuilderHelper {
	
	protected static final Logger log = Logger.getLogger(AggBuilderHelper.class);
	/**
	 * Appended to each generated case builder id so that ids created within the same millisecond
	 * still differ. It only grows and is never reset.
	 */
	public static long counter = 0;
	
	/**
	 * Passes a null browsing manager, so the overload below looks the manager up from the case
	 * builder's log id.
	 */
	public static void updateAggCaseBuilderNames(LogDimsAggCaseBuilder caseBuilder){
		updateAggCaseBuilderNames(caseBuilder, null);
	}
	
	/**
	 * Does any work only when the name or description holds LOG_NAME, FILTERS_NAME or
	 * COLUMNS_NAME. The case definition must be non-null, because it is read before the try block.
	 * Inside the try, any exception is swallowed, and the definition may then be left unchanged or
	 * only partly updated. updateAggDimsCaseBuilderNames replaces only LOG_NAME and COLUMNS_NAME,
	 * so a FILTERS_NAME token in this case stays as written.
	 */
	public static void updateAggCaseBuilderNames(LogDimsAggCaseBuilder caseBuilder,LogBrowsingManager lbm){
		
		if(caseBuilder == null)
			return;
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (desc != null && (desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0 || desc.indexOf("COLUMNS_NAME") >= 0)) ||
			(name != null && (name.indexOf("LOG_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0 || name.indexOf("COLUMNS_NAME") >= 0)) ){
		
			try{
				// A caller that already holds the manager can pass it in and skip the site-wide
				// lookup. When the lookup finds nothing, the text keeps its tokens.
				lbm = (lbm != null)? lbm : SiteManagment.getInstance().getLogBrowserManager(caseBuilder.getLogId());
				
				if(lbm != null){
					updateAggDimsCaseBuilderNames(caseBuilder.getCaseDef(),lbm,caseBuilder.getContentCols());
				}
			}catch(Exception ex){}
		}	
	}
	
	
	public static void updateAggCaseBuilderNames(LogKnowledgeAggCaseBuilder caseBuilder){
		updateAggCaseBuilderNames(caseBuilder, null);
	}
	
	/**
	 * Knowledge cases carry only the LOG_NAME token. The other token kinds are ignored here.
	 */
	public static void updateAggCaseBuilderNames(LogKnowledgeAggCaseBuilder caseBuilder,LogBrowsingManager lbm){
		
		if(caseBuilder == null)
			return;
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (desc != null && (desc.indexOf("LOG_NAME") >= 0)) || (name != null && (name.indexOf("LOG_NAME") >= 0)) ){
		
			try{
				lbm = (lbm != null)? lbm : SiteManagment.getInstance().getLogBrowserManager(caseBuilder.getLogId(),true);
				
				if(lbm != null){
					
					updateAggKnowledgeCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
				}
			}catch(Exception ex){}
		}	
	}
	
	
	public static void updateAggCaseBuilderNames(LogSimilarityAggCaseBuilder caseBuilder) {
		updateAggCaseBuilderNames(caseBuilder, null);
	}
	
	/**
	 * Same flow as the knowledge variant: only LOG_NAME is checked, the manager is looked up when
	 * none is given, and failures are swallowed.
	 */
	public static void updateAggCaseBuilderNames(LogSimilarityAggCaseBuilder caseBuilder, LogBrowsingManager lbm) {
		
		if(caseBuilder == null) return;
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (desc != null && (desc.indexOf("LOG_NAME") >= 0)) || (name != null && (name.indexOf("LOG_NAME") >= 0)) ){
		
			try{
				lbm = (lbm != null)? lbm : SiteManagment.getInstance().getLogBrowserManager(caseBuilder.getLogId(),true);
				
				if(lbm != null){
					
					updateAggSimilarityCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
				}
			}catch(Exception ex){}
		}	
	}
	
	
	public static void updateAggCaseBuilderNames(LogAggCaseBuilder caseBuilder){
		updateAggCaseBuilderNames(caseBuilder, null);
	}
	
	/**
	 * Filter-summary cases may carry LOG_NAME and FILTERS_NAME. The case builder's data filter ids
	 * are passed on so that each id can be turned into a filter name.
	 */
	public static void updateAggCaseBuilderNames(LogAggCaseBuilder caseBuilder,LogBrowsingManager lbm){
		
		if(caseBuilder == null)
			return;
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (desc != null && (desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0)) ||
			(name != null && (name.indexOf("LOG_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0)) ){
		
			try{
				lbm = (lbm != null)? lbm : SiteManagment.getInstance().getLogBrowserManager(caseBuilder.getLogId());
				
				if(lbm != null){
					updateAggCaseBuilderNames(caseBuilder.getCaseDef(),lbm,caseBuilder.getDataFilters());
				}
			}catch(Exception ex){}
		}	
	}
	
	/**
	 * The description and the name are handled independently with the same steps. LOG_NAME is
	 * replaced first, then COLUMNS_NAME is replaced with the comma-joined names of the record-mask
	 * columns at the given indexes. Example: indexes {2,5} whose columns are named host and user
	 * give "host,user". If index 5 has no column, the result is "host,", because the comma is
	 * written before the lookup. An empty array gives NONE. A null array leaves COLUMNS_NAME in
	 * the text. lbm must be non-null.
	 */
	public static void updateAggDimsCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm, int[] contextsIndexes){
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && (desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("COLUMNS_NAME") >= 0)){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
			
			if(contextsIndexes != null && desc.indexOf("COLUMNS_NAME") >= 0){
				if(contextsIndexes.length > 0){
					RecordMask mask = lbm.getRecordMask();
					StringBuffer buffer = new StringBuffer();
					for(int i=0;i<contextsIndexes.length;i++){
						if( i > 0)
							buffer.append(",");
						MaskColumn col = mask.getMaskColumn(contextsIndexes[i]);
						if(col != null){
							buffer.append(col.getName());
						}
					}
					desc = ZalmerioUtil.replaceAll(desc,"COLUMNS_NAME",buffer.toString());
				}else{
					desc = ZalmerioUtil.replaceAll(desc,"COLUMNS_NAME","NONE");
				}
			}
			
			caseDef.setDesc(desc);
		}
		
		if( name != null && (name.indexOf("LOG_NAME") >= 0 || name.indexOf("COLUMNS_NAME") >= 0)){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			
			if(contextsIndexes != null && name.indexOf("COLUMNS_NAME") >= 0){
				if(contextsIndexes.length > 0){
					RecordMask mask = lbm.getRecordMask();
					StringBuffer buffer = new StringBuffer();
					for(int i=0;i<contextsIndexes.length;i++){
						if( i > 0)
							buffer.append(",");
						MaskColumn col = mask.getMaskColumn(contextsIndexes[i]);
						if(col != null){
							buffer.append(col.getName());
						}
					}
					name = ZalmerioUtil.replaceAll(name,"COLUMNS_NAME",buffer.toString());
				}else{
					name = ZalmerioUtil.replaceAll(name,"COLUMNS_NAME","NONE");
				}
			}
			
			caseDef.setName(name);
		}
	}
	
	/**
	 * Replaces only LOG_NAME with the log's name, in the description and the name separately.
	 * Every other token is left as written.
	 */
	public static void updateAggMultiCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm){
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && desc.indexOf("LOG_NAME") >= 0){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
						
			caseDef.setDesc(desc);
		}
		
		if( name != null && name.indexOf("LOG_NAME") >= 0){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			
			caseDef.setName(name);
		}
	}
	
	/**
	 * Same LOG_NAME-only replacement, applied to the definition of a content-analysis case.
	 */
	public static void updateAggKnowledgeCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm){
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && desc.indexOf("LOG_NAME") >= 0){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
						
			caseDef.setDesc(desc);
		}
		
		if( name != null && name.indexOf("LOG_NAME") >= 0){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			
			caseDef.setName(name);
		}
	}
	
	
	/**
	 * Unlike the other builder overloads, this one takes no browsing manager and always looks it
	 * up by log id. Lookup or replacement failures are swallowed.
	 */
	public static void updateAggCaseBuilderNames(LogFunctionAggCaseBuilder caseBuilder){
		
		if(caseBuilder == null)
			return;
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (desc != null && (desc.indexOf("LOG_NAME") >= 0)) ||
				(name != null && (name.indexOf("LOG_NAME") >= 0)) ){
			
			try{
				LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(caseBuilder.getLogId());
				
				if(lbm != null){
					updateAggFunctionCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
				}
			}catch(Exception ex){}
		}	
	}
	
	
	/**
	 * Replaces only LOG_NAME, in the description and then the name. A missing name or description
	 * is skipped.
	 */
	public static void updateAggSimilarityCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm) {
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && desc.indexOf("LOG_NAME") >= 0){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
			
			caseDef.setDesc(desc);
		}
		
		if( name != null && name.indexOf("LOG_NAME") >= 0){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			caseDef.setName(name);
		}
	}
	
	/**
	 * Replaces only LOG_NAME for custom function cases. lbm must be non-null.
	 */
	public static void updateAggFunctionCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm) {
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && desc.indexOf("LOG_NAME") >= 0){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
			
			caseDef.setDesc(desc);
		}
		
		if( name != null && name.indexOf("LOG_NAME") >= 0){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			caseDef.setName(name);
		}
	}
	
	/**
	 * FILTERS_NAME becomes the comma-joined names of the data filters. An id with no matching
	 * filter collection is written as the raw id, and an empty id is written as "All log records".
	 * Example: ids {"f1",""} where f1 is named Errors give "Errors,All log records". A null or
	 * empty id array gives NONE. When the log has no filter manager, the FILTERS_NAME token stays
	 * in the text. A null element in the array throws at the length check.
	 */
	public static void updateAggCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm, String[] datafilterIds){
		
		String desc = caseDef.getDesc();
		
		String name = caseDef.getName();
		
		if( desc != null && (desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0)){
			
			desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
			
			FilterManager fman = lbm.getFilterManager();
			
			// LOG_NAME has already been replaced at this point, so the stored description is
			// updated even when no filter manager is available.
			if(fman != null && desc.indexOf("FILTERS_NAME") >= 0){
				if(datafilterIds != null && datafilterIds.length > 0){
					StringBuffer buffer = new StringBuffer();
					for(int i=0;i<datafilterIds.length;i++){
						if( i > 0)
							buffer.append(",");
						FilterCollection fc = fman.getFilterCollectionById(datafilterIds[i]);
						if(fc != null){
							buffer.append(fc.getName());
						}
						else if(datafilterIds[i].length() == 0){
							buffer.append("All log records");
						}
						else{
							buffer.append(datafilterIds[i]);
						}
					}
					desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME",buffer.toString());
				}else{
					desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME","NONE");
				}
			}
			
			caseDef.setDesc(desc);
		}
		
		if( name != null && (name.indexOf("LOG_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0)){
			
			name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
			
			FilterManager fman = lbm.getFilterManager();
			
			if(fman != null && name.indexOf("FILTERS_NAME") >= 0){
				if(datafilterIds != null && datafilterIds.length > 0){
					StringBuffer buffer = new StringBuffer();
					for(int i=0;i<datafilterIds.length;i++){
						if( i > 0)
							buffer.append(",");
						FilterCollection fc = fman.getFilterCollectionById(datafilterIds[i]);
						if(fc != null){
							buffer.append(fc.getName());
						}
						else if(datafilterIds[i].length() == 0){
							buffer.append("All log records");
						}
						else{
							buffer.append(datafilterIds[i]);
						}
					}
					name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME",buffer.toString());
				}else{
					name =  ZalmerioUtil.replaceAll(name,"FILTERS_NAME","NONE");
				}
			}
			
			caseDef.setName(name);
		}
	}
	
	
	
	/**
	 * Same as the full overload, with the unique-messages case left out and the group-by cases
	 * included.
	 */
	public static AggReportBuilder createAggReportForLog(String reportTemplateId, LinearBrowsingManager lbm, boolean addTotal,boolean addFilters,int colIndex,boolean addKnowledge) {
		return createAggReportForLog( reportTemplateId,  lbm,  addTotal, addFilters, colIndex,addKnowledge, false);
	}
	
	/**
	 * addGroup is fixed to true, so group-by cases are added for the given column, or for every
	 * matching column when colIndex is -1.
	 */
	public static AggReportBuilder createAggReportForLog(String reportTemplateId, LinearBrowsingManager lbm, boolean addTotal,boolean addFilters,int colIndex,boolean addKnowledge,boolean addSimilarity) {
		return createAggReportForLog(reportTemplateId, lbm, addTotal, addFilters, true, colIndex, addKnowledge, addSimilarity);
	}
	
	/**
	 * Returns null when the template id or manager is null, or when no template has that id. A
	 * template that is not an AggReport causes a ClassCastException. The boolean flags choose
	 * which case builders are added, and each one is appended in the order of the steps below. The
	 * default name is "<log name> Aggregation", or "<log name> <column name> Aggregation" when a
	 * single column is grouped.
	 */
	public static AggReportBuilder createAggReportForLog(String reportTemplateId, LinearBrowsingManager lbm, boolean addTotal,boolean addFilters,boolean addGroup, int colIndex,boolean addKnowledge,boolean addSimilarity){
	
		if( reportTemplateId == null || lbm == null)
			return null;
		
		ReportsManager reportMgr = ReportsManager.getInstance();
		
		AggReport report = (AggReport)reportMgr.getReportTemplateById(reportTemplateId);
		
		if( report == null)
			return null;
		
		String name = lbm.getName() + " Aggregation";
		
		AggReportBuilder builder = new AggReportBuilder(report);
		
		// The total case is built with a null filter, which gives it the name "Total" and no data
		// filters.
		if(addTotal){
			addFilterToAggBuilder(builder,lbm,null);
		}
		
		if(addFilters && lbm.getFilterManager() != null){
			List list = lbm.getFilterManager().getFilterCollections();
		
			for(int i=0;i<list.size();i++){
				FilterCollection filter = (FilterCollection)list.get(i);
				addFilterToAggBuilder(builder,lbm,filter);
			}
		}
		
		// Column types that get an automatic group-by case when no single column is requested
		// (colIndex -1).
		HashSet aggTypes = new HashSet();
		aggTypes.add("choice");
		aggTypes.add("priority");
		aggTypes.add("ip");
		
		RecordMask mask = lbm.getRecordMask();
		
		HashSet includeColumns = null;
		HashSet excludeColumns = null;
		// With addGroup false or colIndex -1, includeColumns stays null, and the similarity case
		// is then built with no include set. excludeColumns is never filled here.
		if(addGroup){
			if(colIndex == -1){	
				for(int i=0;i<mask.getCulomnsNumber();i++){
					MaskColumn colMask = mask.getMaskColumn(i);
					if( aggTypes.contains(colMask.getType())){
						addFilterDimToAggBuilder(builder,lbm,colMask,i);
					}
				}
			}else{
				
				// if a column has been specified, make sure it's included in the similarity unique messages component (if add to report)
				includeColumns = new HashSet();
				
				// If colIndex has no column, no group-by case is added, the default name is kept,
				// and includeColumns stays empty, so the similarity case is dropped below.
				MaskColumn colMask = mask.getMaskColumn(colIndex);
				if( colMask != null){
					
					if( colMask.isUseInSimilarity() )
						includeColumns.add( new Integer(colIndex) );
					
					addFilterDimToAggBuilder(builder,lbm,colMask,colIndex);
					name = lbm.getName() + " " + colMask.getName() + " Aggregation";
				}
				
				if( addSimilarity && includeColumns.isEmpty() )					// No similarity component with no columns
					addSimilarity = false;
			}
		}
		
		// The content-analysis case needs both the caller's flag and a valid knowledge state
		// reported by the site manager.
		if(addKnowledge && SiteManagment.getInstance().getZalmerioManagment().isKnowledgeValid()){
			addFilterKnowledgeToAggBuilder(builder,lbm);
		}
		
		if(addSimilarity) {
			addFilterSimilarityToAggBuilder(builder, lbm, includeColumns, excludeColumns);
		}
		
		// Adds the first free numeric suffix. Example: if "web Aggregation" and "web Aggregation
		// [1]" both exist, the loop stops at "web Aggregation [2]".
		int count = 1;
		String tmpName = name;
		while(reportMgr.getReportByName(tmpName,true) != null){
			tmpName = name + " [" + count + "]";
			count++;
		}
		
		builder.setName(tmpName);
		
		return builder;
	}


	/**
	 * A null filter builds the "Total" case with description "<log> Total". Otherwise the case
	 * takes the filter's name, with description "<log> [<filter>]". Either way the case counts
	 * records over the whole period with no day, hour or minute breakdown, and no status rule is
	 * set.
	 */
	protected static void addFilterToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm, FilterCollection filter) {
		
		LogAggCaseBuilder caseBuilder = new LogAggCaseBuilder();
		
		AggCaseDefinition caseDef = new AggCaseDefinition();
		if(filter != null){
			caseDef.setName(filter.getName());
			caseDef.setDesc(lbm.getName() + " [" + filter.getName() + "]");
		}else{
			caseDef.setName("Total");
			caseDef.setDesc(lbm.getName() + " Total");
		}
		caseDef.setType("logAgg");
		caseBuilder.setCaseDef(caseDef);
		
		caseBuilder.setLogId(lbm.getId());
		
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(caseBuilder.getLogId());
		conf.setTotal(true);
		conf.setDayDis(false);
		conf.setHourDis(false);
		conf.setMinDis(false);
		// For the total case this array is empty, so setDataFilters on the configuration is
		// skipped and keeps its default. The case builder still receives the empty array.
		String[] datafilterIds = (filter == null)? new String[]{} : new String[]{filter.getId()};
		if(datafilterIds != null && datafilterIds.length > 0){
			conf.setDataFilters(datafilterIds);
		}
		
		conf.setFilters(new String[]{""});
		conf.setFilters(true);
		caseBuilder.setAggConf(conf);
		caseBuilder.setDataFilters(datafilterIds);
		
		caseBuilder.setStatusRule(null);
		builder.addReportTypeBuilder(caseBuilder);
	}
	
	/**
	 * Builds one "Group by [<column>]" case that aggregates a single column index. The index is
	 * stored both in the configuration and as the builder's content columns, which
	 * updateAggCaseBuilderNames later reads to fill COLUMNS_NAME. The description is empty, so no
	 * tokens need replacing.
	 */
	protected static void addFilterDimToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm,MaskColumn colMask,int index){
		
		LogDimsAggCaseBuilder caseBuilder = new LogDimsAggCaseBuilder();
		
		AggCaseDefinition caseDef = new AggCaseDefinition();
		caseDef.setName("Group by [" + colMask.getName() + "]");
		caseDef.setDesc("");
		caseDef.setType("logDimsAgg");
		caseBuilder.setCaseDef(caseDef);
		
		caseBuilder.setLogId(lbm.getId());
		
		// The display limit comes from the reports.agg.resultsToDisplay property, defaulting to
		// 100. A negative value means no display rule is attached at all.
		int aggResultsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.resultsToDisplay", 100);
		
		if(aggResultsToDisplay >= 0){
			AggCaseDisplayRule rule = new AggCaseDisplayRule();
			rule.setResultsToDisplay(aggResultsToDisplay);
			caseBuilder.setDisplayRule(rule);
		}
		
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(caseBuilder.getLogId());
		conf.setTotal(true);
		conf.setDayDis(false);
		conf.setHourDis(false);
		conf.setMinDis(false);
		
		conf.setDataFilters(new String[]{});
		conf.setContentIndexToAgg(new int[]{index});
		conf.setFilters(new String[]{""});
		conf.setFilters(true);
		caseBuilder.setAggConf(conf);
		caseBuilder.setDataFilters(new String[]{});
		caseBuilder.setContentCols(new int[]{index});
		
		caseBuilder.setStatusRule(null);
		builder.addReportTypeBuilder(caseBuilder);
	}
	
	/**
	 * Builds the "Content Analysis" case. Its knowledge configuration has messages enabled, and
	 * the case runs over all records with no data filters.
	 */
	protected static void addFilterKnowledgeToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm){
		
		LogKnowledgeAggCaseBuilder caseBuilder = new LogKnowledgeAggCaseBuilder();
		
		AggCaseDefinition caseDef = new AggCaseDefinition();
		caseDef.setName("Content Analysis");
		caseDef.setDesc("");
		caseDef.setType("logKnowledgeAgg");
		caseBuilder.setCaseDef(caseDef);
		
		caseBuilder.setLogId(lbm.getId());
		
		KnowledgeAggConf knowAggConf = new KnowledgeAggConf();
		knowAggConf.setAddMessages(true);
		
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(caseBuilder.getLogId());
		conf.setTotal(true);
		conf.setDayDis(false);
		conf.setHourDis(false);
		conf.setMinDis(false);
		
		conf.setDataFilters(new String[]{});
		conf.setFilters(new String[]{""});
		conf.setFilters(true);
		conf.setKnowledgeConf(knowAggConf);
		conf.setKnowledge(true);
		caseBuilder.setAggConf(conf);
		caseBuilder.setDataFilters(new String[]{});
		
		caseBuilder.setStatusRule(null);
		builder.addReportTypeBuilder(caseBuilder);
	}
	
	
	/**
	 * Builds the "Unique Messages" case with a fixed similarity threshold of 0.8. The include and
	 * exclude column sets are passed through unchanged and may be null.
	 */
	protected static void addFilterSimilarityToAggBuilder(AggReportBuilder builder, LinearBrowsingManager lbm, HashSet includeColumns, HashSet excludeColumns) {
		
		LogSimilarityAggCaseBuilder caseBuilder = new LogSimilarityAggCaseBuilder();
		
		AggCaseDefinition caseDef = new AggCaseDefinition();
		caseDef.setName("Unique Messages");
		caseDef.setDesc("");
		caseDef.setType("logSimilarityAgg");
		caseBuilder.setCaseDef(caseDef);
		
		caseBuilder.setLogId(lbm.getId());
		
		SimilarityAggConf simAggConf = new SimilarityAggConf();
		simAggConf.setIncludeColumns(includeColumns);
		simAggConf.setExcludeColumns(excludeColumns);
		simAggConf.setThreshold(0.8);
		
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(caseBuilder.getLogId());
		conf.setTotal(true);
		conf.setDayDis(false);
		conf.setHourDis(false);
		conf.setMinDis(false);
		
		conf.setDataFilters(new String[]{});
		conf.setFilters(new String[]{""});
		conf.setFilters(true);
		conf.setSimilarityConf(simAggConf);
		conf.setSimilarity(true);
		caseBuilder.setAggConf(conf);
		caseBuilder.setDataFilters(new String[]{});
		
		caseBuilder.setStatusRule(null);
		builder.addReportTypeBuilder(caseBuilder);
	}
	
	
	/**
	 * Maps each case type string, matched without regard to case, to its label for display. Any
	 * other string is returned unchanged, and a null type throws.
	 */
	public static String getCaseTypeName(String type){
		
		if( type.equalsIgnoreCase("logAgg"))
			return "Filters Summary";
		
		if( type.equalsIgnoreCase("logDimsAgg"))
			return "Group by Columns";
		
		if( type.equalsIgnoreCase("logKnowledgeAgg"))
			return "Content Analysis";
		
		if( type.equalsIgnoreCase("logFunctionAgg"))
			return "Custom";
		
		if(type.equalsIgnoreCase("logSimilarityAgg"))
			return "Unique Messages";
		
		if( type.equalsIgnoreCase("tranAgg"))
			return "Transaction Filter";
		
		if( type.equalsIgnoreCase("tranFunctionAgg"))
			return "Transaction Computation";
		return type;
	}


	/**
	 * Produces "<current millis>_<counter>". Example: two calls in the same millisecond get
	 * suffixes _7 and _8. Class-level synchronization keeps concurrent callers from receiving the
	 * same counter value. The definition argument is not read.
	 */
	public static synchronized String createCaseBuilderId(AggCaseDefinition def) {
		return String.valueOf(System.currentTimeMillis())+ "_" + (counter++);
	}


	/**
	 * Reads the basic report fields from the form. Each problem is added to errmodel, but
	 * processing continues and the builder is still updated, so callers must check errmodel before
	 * using the builder. When doGenerate is true, the name, description and rule type are not read
	 * or written, and no folder is renamed. The display, deletion, user-input and PDF settings are
	 * written in every case.
	 */
	public static void updateBasicBuilderFromRequest(AbstractReportBuilder builder, HttpServletRequest request, ErrorModel errmodel, boolean doGenerate) {
		
		String reportName = request.getParameter("reportName");
		
		// The name is checked for prohibited characters before anything else, and the field is
		// marked so the form can point at it.
		if(WebUtil.isContainSpecialCharecter(reportName))
		{
			errmodel.addError("The following charecters are prohibited in the name field: " + WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
			errmodel.addErrorParam("reportName");
		}
		
		// report description
		String reportDesc = request.getParameter("reportDesc");
		
		
		String dataDisStr = request.getParameter("dataDis");
		
		// dataDis defaults to 1. A value that is not a number is ignored without any error.
		int dataDis = 1;
		
		if(dataDisStr != null && dataDisStr.length() > 0){
			try{
				dataDis = Integer.parseInt(dataDisStr);
			}catch(Exception ex){}
		}
		
		String resultsDeletionIntervalStr = "";
		int resultsDeletionIntervalUnit = -1;
		resultsDeletionIntervalStr = request.getParameter("resultsDeletionInterval");
		
		// The interval must parse to a number greater than 0, otherwise an error is recorded. The
		// raw string is stored either way. The unit falls back to -1 when it is missing or not a
		// number.
		if( resultsDeletionIntervalStr != null && resultsDeletionIntervalStr.length() > 0 ) {
			String resultsDeletionIntervalUnitStr = request.getParameter("resultsDeletionIntervalUnit");
			
			if(resultsDeletionIntervalStr.length() > 0){
				try{
					int resultsDeletionInterval = Integer.parseInt(resultsDeletionIntervalStr);
					
					if(resultsDeletionInterval <= 0){
						errmodel.addError("Results deletion value should be a number greater than 0");
					}
				}catch(Exception ex){
					errmodel.addError("Results deletion value should be a number greater than 0");
				}
				try{
					resultsDeletionIntervalUnit = Integer.parseInt(resultsDeletionIntervalUnitStr);
				}catch(Exception ex){
					resultsDeletionIntervalUnit = -1;
				}
			}
		}
		
		String needsUserInputStr = request.getParameter("needsUserInput");
		// A checkbox counts as set only when its value is exactly "true". Any other value or a
		// missing parameter means false.
		boolean needsUserInput = (needsUserInputStr != null && needsUserInputStr.equals("true"));
		
		String exportToPDFStr = request.getParameter("exportToPDF");
		boolean exportToPDF = (exportToPDFStr != null && exportToPDFStr.equals("true"));
		
		int ruleType = 0;
		
		if(!doGenerate){
			if(	reportName == null || 	reportName.trim().equals("")){		
				errmodel.addError("No Report name was supplied.");
			}
		
			String ruleTypeStr = request.getParameter("ruleType");
			
			if(ruleTypeStr != null && ruleTypeStr.length() > 0){
				try{
					ruleType = Integer.parseInt(ruleTypeStr);	
				}catch(Exception ex){
					errmodel.addError("Invalid status rule type. Please try again");
				}
			}
		}
		
		if(!doGenerate){
			
			String prevName =  (builder.getReport() == null)? null : builder.getReport().getReportName();
			
			// When an existing report is renamed, its PDF export folder under reportsExportPath is
			// renamed to match, using the name with special characters replaced. A failed rename
			// is only logged and does not stop the update.
			if(prevName != null && prevName.length() > 0 && !prevName.equals(reportName)){
				// A name change 
				prevName = ZalmerioUtil.replaceSpecialCharectersFromId(prevName);
				File prevFolder = new File(ReportsManager.reportsExportPath + prevName);
				if(prevFolder.exists()){
					String newName = ZalmerioUtil.replaceSpecialCharectersFromId(reportName);
					File newFolder = new File(ReportsManager.reportsExportPath + newName);
					if( !FileUtil.rename(prevFolder, newFolder, true) ){
						log.error("Failed to rename report export to PDF folder from " + prevFolder.getAbsolutePath() + " to "+  newFolder.getAbsolutePath());
					}
				}
			}
			
			builder.setName(reportName);
			builder.setDescription(reportDesc);
			builder.setStatusRuleType(ruleType);
		}
		builder.setDataDis(dataDis);
		builder.setResultsDeletionInterval(resultsDeletionIntervalStr);
		builder.setResultsDeletionIntervalUnit(resultsDeletionIntervalUnit);
		
		builder.setNeedsUserInput(needsUserInput);
		builder.setExportToPDF(exportToPDF);
	}
	
	/**
	 * An empty or missing trigger type sets a null schedule, which replaces any schedule already
	 * on the builder. The task list is always replaced too, so leaving email export unchecked
	 * clears earlier tasks. Any exception is logged and reported as one generic scheduler error.
	 * In that case a schedule may already have been set while the tasks stay unchanged.
	 */
	public static void updateSchedBuilderFromRequest(AbstractReportBuilder builder,HttpServletRequest request, ErrorModel errmodel, boolean doGenerate){
		/********  scheduler rule  **********/
		try{
			String trigType = request.getParameter("trigTypeReportSched");
		
			XpoScheduledOperation opSched = (trigType == null || trigType.length() == 0)? null :  SchedulerHelper.getReportScheduledOperation(request,"ReportSched",errmodel);
		
			builder.setSchedOp(opSched);
			
			ArrayList tasks = new ArrayList();
			/********  export by email  **********/
			
			String exportToEmailStr = request.getParameter("exportToEmail");
		
			boolean exportToEmail = (exportToEmailStr != null && exportToEmailStr.equals("true"));
		
			if(exportToEmail){
				String mailFrom = request.getParameter("mailFrom");
				String mailTo = request.getParameter("mailTo");
				String mailSubject = request.getParameter("mailSubject");
				// A mail task is created only when at least one recipient is given. The value
				// CUSTOM selects the free-text from or subject field instead. An empty sender
				// falls back to the systemAddress id, and an empty subject falls back to a default
				// that holds a [REPORT_NAME] token.
				if(mailTo != null && mailTo.length() > 0){
					MailTask task = new MailTask();
					if( mailFrom != null && mailFrom.equals("CUSTOM") ){
						mailFrom = request.getParameter("fromCustom");
					}
					if( mailFrom == null || mailFrom.length() == 0 )
						mailFrom = "systemAddress";
					
					task.setFromId(mailFrom);
					task.setToId(mailTo);
					
					if( mailSubject != null && mailSubject.equals("CUSTOM") ){
						mailSubject = request.getParameter("subjectCustom");
					}
					if( mailSubject == null || mailSubject.length() == 0 )
						mailSubject = "ZalmeRio Center Report Result: [REPORT_NAME]";
					
					task.setSubject(mailSubject);
					
					tasks.add(task);
				}
			}
			builder.setTasks(tasks);
		}catch(Exception ex){
			log.error("Invalid scheduler rule",ex);
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
		}
	}

	/**
	 * Runs only when the security manager is enabled; otherwise the builder's permissions are left
	 * untouched. The policy "current" builds permissions from the selected edit and view member
	 * lists, and a list with no selections is simply not set. Any other policy, or a missing one,
	 * sets the permissions to null.
	 */
	public static void updateSecurityBuilderFromRequest(AbstractReportBuilder builder,HttpServletRequest request, ErrorModel errmodel, boolean doGenerate) {
		
		if(ZalmerioSecurityManager.getInstance().isEnabled()){
			
			String permissionsPolicy = request.getParameter("memberPolicy");
			
			if( permissionsPolicy != null && permissionsPolicy.equals("current")){
				
				ModuleMemberPermissions permissions = null;
				permissions = new ModuleMemberPermissions();
				String[] editNames = request.getParameterValues("selectedEditMembersList");
				if( editNames != null && editNames.length > 0){
					permissions.setEditMembers(Arrays.asList(editNames));
				}

				String[] viewNames = request.getParameterValues("selectedViewMembersList");
				if( viewNames != null && viewNames.length > 0){
					permissions.setViewMembers(Arrays.asList(viewNames));
				}
				
				builder.setPermissions(permissions);
			}
			else{
				builder.setPermissions(null);
			}
		}
	}

	/**
	 * The description and the name are each handled in their own try block, with their own
	 * transaction paradigm lookup. When the paradigm is not found, that text is left unchanged,
	 * and exceptions are swallowed. A null caseBuilder throws before either block runs.
	 */
	public static void updateAggCaseBuilderNames(TranAggCaseBuilder caseBuilder,String[] datafilterIds) {
		
		String desc = caseBuilder.getCaseDef().getDesc();
		
		if( (desc != null && (desc.indexOf("TRANSACTION_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0))){
		
			try{
				TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(caseBuilder.getTransactionParaigmId());
				
				if(tran != null){
					desc = ZalmerioUtil.replaceAll(desc,"TRANSACTION_NAME",tran.getName());
					SessionFilterManager sdfmgr = new SessionFilterManager(tran.getId(),true);
					
					if(sdfmgr != null && desc.indexOf("FILTERS_NAME") >= 0){
						if(datafilterIds != null && datafilterIds.length > 0){
							StringBuffer buffer = new StringBuffer();
							for(int i=0;i<datafilterIds.length;i++){
								if( i > 0)
									buffer.append(",");
								// In the description, an id with no matching filter collection is
								// written as the raw id, so an empty id adds nothing between the
								// commas.
								FilterCollection fc = sdfmgr.getFilterCollectionById(datafilterIds[i]);
								if(fc != null){
									buffer.append(fc.getName());
								}
								else{
									buffer.append(datafilterIds[i]);
								}
							}
							desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME",buffer.toString());
						}else{
							desc =  ZalmerioUtil.replaceAll(desc,"FILTERS_NAME","NONE");
						}
					}
					
					caseBuilder.getCaseDef().setDesc(desc);
				}
				
			}catch(Exception ex){}
		}
		
		String name = caseBuilder.getCaseDef().getName();
		
		if( (name != null && (name.indexOf("TRANSACTION_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0))){
		
			try{
				TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(caseBuilder.getTransactionParaigmId());
				
				if(tran != null){
					name = ZalmerioUtil.replaceAll(name,"TRANSACTION_NAME",tran.getName());
					// The name path builds its session filter manager with the one-argument
					// constructor, while the description path passes true as well.
					SessionFilterManager sdfmgr = new SessionFilterManager(tran.getId());
					
					if(sdfmgr != null && name.indexOf("FILTERS_NAME") >= 0){
						if(datafilterIds != null && datafilterIds.length > 0){
							StringBuffer buffer = new StringBuffer();
							for(int i=0;i<datafilterIds.length;i++){
								if( i > 0)
									buffer.append(",");
								FilterCollection fc = sdfmgr.getFilterCollectionById(datafilterIds[i]);
								if(fc != null){
									buffer.append(fc.getName());
								}
								else if(datafilterIds[i].length() == 0 || datafilterIds[i].equals("allRecords") ){
									buffer.append("All transactions");
								}
								else{
									buffer.append(datafilterIds[i]);
								}
							}
							name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME",buffer.toString());
						}else{
							name =  ZalmerioUtil.replaceAll(name,"FILTERS_NAME","NONE");
						}
					}
					
					caseBuilder.getCaseDef().setName(name);
				}
				
			}catch(Exception ex){}
		}
	}
}
