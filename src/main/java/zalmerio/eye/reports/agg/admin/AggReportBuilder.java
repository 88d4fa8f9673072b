package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.tasks.ReportTask;

/**
 * The AggReportBuilder helps to compose the AggReport.
 */
@SuppressWarnings("unchecked")
public class AggReportBuilder extends AbstractReportBuilder {
   
	// define report aggregation case types
	public static final String LOG_MULTI_TYPE              = "logMulti";
	public static final String LOG_CASE_TYPE               = "logAgg";
	public static final String TRAN_CASE_TYPE              = "tranAgg";
	public static final String LOG_DIMS_CASE_TYPE          = "logDimsAgg";
	public static final String LOG_KNOWLEDGE_CASE_TYPE     = "logKnowledgeAgg";
	public static final String LOG_FUNCTION_CASE_TYPE      = "logFunctionAgg";
	public static final String TRAN_FUNCTION_TYPE          = "tranFunctionAgg";
	public static final String LOG_SIMILARITY_CASE_TYPE     = "logSimilarityAgg";
	
	   // define case builders 
	protected static final HashMap caseBuilderMap = new HashMap();
	  static {
		 caseBuilderMap.put(LOG_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogAggCaseBuilder"); 
		 caseBuilderMap.put(TRAN_CASE_TYPE, "zalmerio.logic.reports.agg.admin.TranAggCaseBuilder");
		 caseBuilderMap.put(LOG_DIMS_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder");
		 caseBuilderMap.put(LOG_KNOWLEDGE_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder");
		 caseBuilderMap.put(LOG_FUNCTION_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder");
		 caseBuilderMap.put(TRAN_FUNCTION_TYPE, "zalmerio.logic.reports.agg.admin.TranAggFunctionBuilder");
		 caseBuilderMap.put(LOG_SIMILARITY_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder");
	 }
	     
	  // define lists of case builders by types
	  protected List cases = new ArrayList();
	  protected List dims = new ArrayList();
	  protected List knowledge = new ArrayList();
	  protected List functions = new ArrayList();  
	  protected List similarity = new ArrayList();
	  
	  // list of all case builders
	  protected List reportTypes = new ArrayList();
	  
	  // current case builder for editing
	  protected AggCaseBuilder currentCaseBuilder;
	  protected AggReport aggReport;
	  protected ArrayList modulesList = new ArrayList();
	  
	  protected String defaultLogId = "";
	  
	  protected String[] applicationsIds = null;
	  
	  // layer and function for editing
	  protected LogFunctionAggCaseBuilder tempFunctionCaseBuilder;
	  
	  protected LogBrowsingManager lbm = null;
	  protected FilterManager filterManager = null;
	  protected RecordMask mask = null;
	  
	public AggReportBuilder() {
	}

	public AggReportBuilder(AggReport report) {
		super(report);
		
		aggReport = report;
		AggSubReport subReport = report.getAggSubReport(); 
		if(subReport!= null){
			initAggSubReport(subReport);
		}
	}
	
	/**
	 * Rebuilds the case builders from a stored subreport. The default log id is kept only when
	 * every case that names a log names the same one. For example, cases on logs A, A give "A",
	 * but A, B give "" and checking stops.
	 */
	protected void initAggSubReport(AggSubReport subReport){
		String logId = "";
		boolean ignoreLogId = false;
		
		dataFilters = null;
		displayRule = null;
		
		if(subReport!=null){
			setStatusRuleType(subReport.getStatusRuleType());
		       // convert task types to hash map
		       ReportTask[] tasks = subReport.getGenerator().getReportTask();
		       // Tasks are keyed by case id so each definition can pick up its own task. Tasks
		       // that are not AggCaseTask are skipped, and with duplicate case ids the later task
		       // wins.
		       HashMap map = new HashMap();
		       for (int i=0; i<tasks.length; i++){
		    	   if (tasks[i] instanceof AggCaseTask) {
		    		   AggCaseTask caseTask = (AggCaseTask)tasks[i];
		    		   map.put(caseTask.getCaseId(), caseTask);
		    	   }
		       }
		       // create all case builders
		       for (int i=0; i<subReport.getReportTypesCount(); i++) {
		    	   AggCaseDefinition caseDef = subReport.getReportTypeAt(i);
		    	   
		    	   AggCaseBuilder caseBuilder = createAggCaseBuilder(caseDef, map);
		    	   if(caseBuilder!=null){
						// append the builder at the end of the list
		    		   caseBuilder.setIndex(-1);
		    		   addReportTypeBuilder(caseBuilder);
	    		   
		    		   // find case identifier
		    		   if (!ignoreLogId) {
		    			   AggCaseTask task = caseBuilder.getTask();
		    			   String id="";
		    			   // A log id from the task's aggregation conf takes precedence over the
		    			   // builder's own log id.
		    			   if (task!=null && task.getConf() instanceof LogAggregationConf){
		    				   LogAggregationConf aggConf = (LogAggregationConf) task.getConf();
		    				   id = aggConf.getLogId();
		    			   } else if (caseBuilder instanceof DefaultLogAggCaseBuilder){
		    				   // check log id
		    				   id = ((DefaultLogAggCaseBuilder) caseBuilder).getLogId();
		    			   }
		    			   if (id!=null && id.length()>0 ) {
		    				   // A second, different log id clears the default, and ignoreLogId
		    				   // stops later cases from setting it again.
		    				   if(logId.length()>0 && !logId.equals(id)) {
		    					   // two different cases - ignore later don't set it
		    					   logId = "";
		    					   ignoreLogId=true;
		    				   }else{
		    					   logId = id;
		    				   }
		    			   }
		    		   }
		    	   }
		       }
			}
		// set id for default log
		   setDefaultLogId(logId);
		   
	}

	/**
	 * The browsing manager is looked up only for a non-empty default log id. If the lookup throws,
	 * the previous manager, filter manager and mask stay as they were.
	 */
	@Override
	public void updateInfo(){
		// set log browsing manager
		if(defaultLogId!=null && defaultLogId.length()>0 ) {
			// not interested in any alert filters
			try {
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(defaultLogId, false, false, true);
				setLbm(lbm);
			}
			catch(Exception e){
				// just skip
			}
		} else {
				setLbm(null);
		}
	
		dataFilters = null;
		displayRule = null;
		
		for (int i=0; i<getReportTypesCount(); i++) {
			AggCaseBuilder caseBuilder = getReportTypeBuilderAt(i);
			if(caseBuilder!=null){
				caseBuilder.init();
				
				// get first found data filters
				if(dataFilters==null && !(caseBuilder instanceof LogAggCaseBuilder)
						&& caseBuilder instanceof DefaultLogAggCaseBuilder){
					
					DefaultLogAggCaseBuilder logAggBuilder =	(DefaultLogAggCaseBuilder) caseBuilder;
							
					dataFilters = logAggBuilder.getDataFilters();
					displayRule = logAggBuilder.getDisplayRule();
				}
				
			}
		}
	
	}
	protected String[] dataFilters = null;

	protected AggCaseDisplayRule displayRule = null;
	

	/**
	    
	    creates agg case builder including case definition and task
	    
	    */
	
	    protected AggCaseBuilder createAggCaseBuilder(AggCaseDefinition caseDef, HashMap map){
	    	
	    // get class ob builder and create one

	       	String builderClass = caseDef.getBuilderClass();
	       	// An empty builder class on the definition falls back to the type map. An unknown type
	       	// gives null, and callers then skip the case.
	       	if(builderClass == null || builderClass.length()==0){ 
	       	     builderClass = (String) caseBuilderMap.get(caseDef.getType());
	       	}
	       	if(builderClass==null) return null;
	
	       	AggCaseBuilder caseBuilder = (AggCaseBuilder) ClassResourceManager.createObject(builderClass);
	
	       	if(caseBuilder!=null){
	       		caseBuilder.setCaseDef(caseDef);
	
	         // register task into builder
	         AggCaseTask caseTask = (AggCaseTask) map.get(caseDef.getId());
	         caseBuilder.setTask(caseTask);
	       	}
	       	return caseBuilder;
	    	
	    }	
	    
		/**
	 * If we need to create a new report, this method defines specific
	 * 
	 * Report class which should be created.
	 */
	@Override
	protected Report createDefaultReport() {
		AggReport result = new AggReport();
		result.setReportType(getReportType());
		return result;
	}
	   
	/**
	 * Returns the report type.
	 */
	@Override
	public String getReportType() {
		return "log";
	};
	
	/**
	 * Builds the report and updates its aggregation subreport from the case builders.
	 */
	@Override
	public Report buildReport() {
		// Makes sure an aggregation subreport exists before it is filled from the builders.
		aggReport = (AggReport) super.buildReport();
	
		if( aggReport.getAggSubReport()==null){
			AggSubReport subReport = createAggSubReport();
			subReport.setReport(aggReport);
			aggReport.setSubreports(new SubReport[] {subReport});
		}
		updateAggSubReport( aggReport.getAggSubReport());
		return aggReport;
	}
	
	/**
	 * Rebuilds all definitions and tasks from scratch, in reportTypes order. Only builders whose
	 * update() returns true contribute, and the generator's task array is replaced as a whole.
	 */
	protected void updateAggSubReport(AggSubReport subReport) {
	       // clear existing subreport from report types and tasks
	       subReport.clearCases();
	       subReport.clearDims();
	       subReport.clearKnowledge();
	       subReport.clearFunctions();
	       subReport.clearSimilarity();
	       subReport.clearReportTypes();

	       subReport.setStatusRuleType(getStatusRuleType());
	       
	       // The cast requires the subreport's generator to be an AggSubReportGenerator, as
	       // createAggSubReport sets up.
	       AggSubReportGenerator gen = (AggSubReportGenerator) subReport.getGenerator();
	       
	       // get tasks from ALL case builders
	       ArrayList tasks = new ArrayList();
	       for (int i=0; i<reportTypes.size(); i++) {
	    	   AggCaseBuilder caseBuilder = (AggCaseBuilder) reportTypes.get(i);
	    	   // init() runs before update() so each builder is refreshed before it is validated.
	    	   caseBuilder.init();
	    	   if (caseBuilder.update()){
	    		   subReport.addReportType(caseBuilder.getCaseDef());
	    		   
	    		   AggCaseTask task = caseBuilder.createAggCaseTask();
	    		   if (task!=null) tasks.add(task);
	    	   }
	       }
		     gen.setReportTask((AggCaseTask[]) tasks.toArray(new AggCaseTask[tasks.size()]));
		
	}

	protected AggSubReport createAggSubReport() {
		AggSubReport subReport = new AggSubReport();
		AggSubReportGenerator gen = new AggSubReportGenerator();
		gen.setSubReport(subReport);
		
		return subReport;
	}

	/**
	    
	    clear the list of all types
	    
	    */
	
	public void clearReportTypes(){
	    reportTypes.clear();
	    
	    cases.clear();
	    dims.clear();
	    knowledge.clear();
	    similarity.clear();
	    functions.clear();
	}

	/** add new one case builder
	* @param caseBuilder - case to add
	 */
	public void addReportTypeBuilder(AggCaseBuilder caseBuilder){
		// A non-negative index replaces that slot, so it must be below the list size or set()
		// throws. A negative index appends and assigns index = size; with 3 builders, the new one
		// gets index 3. The replaced builder is passed on so the per-type list can swap it in
		// place.
		AggCaseBuilder oldBuilder = null;
		// set use case index  if it's present
		if(caseBuilder.getIndex()>=0) {
			// set to replace old one
			oldBuilder = (AggCaseBuilder) reportTypes.set(caseBuilder.getIndex(), caseBuilder);
		}else{
			// set builder's index to the next free position
			caseBuilder.setIndex(reportTypes.size());
			reportTypes.add(caseBuilder);
		}
		addReportTypeBuilderToType(caseBuilder, oldBuilder);
	}
	
	
	
		
		/** add new one report type conf to one of the types 
		 * @param caseBuilder - case conf with report type definition
		 */
		protected void addReportTypeBuilderToType(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder){
			// add by report type
			String type = caseBuilder.getCaseDef().getType();
			if(type.equals(LOG_CASE_TYPE)) 
				addCaseBuilder(caseBuilder, oldBuilder);
			else if(type.equals(LOG_DIMS_CASE_TYPE))
				addDimsBuilder(caseBuilder, oldBuilder);
			else if (type.equals(LOG_FUNCTION_CASE_TYPE))
				addFunctionBuilder(caseBuilder, oldBuilder);
			else if(type.equals(LOG_KNOWLEDGE_CASE_TYPE))
				addKnowledgeBuilder(caseBuilder, oldBuilder);
			else if (type.equals(LOG_SIMILARITY_CASE_TYPE))
				addSimilarityBuilder(caseBuilder, oldBuilder);
								
		}
		
	
	/**
	 * removes case by index
	 *   @param index - index to remove
	 */
	public void removeReportTypeAt(int index) {
		// Removes the builder from both reportTypes and its per-type list. Builders after it are
		// then renumbered; removing index 1 of 4 makes old 2 and 3 become 1 and 2.
		if(index>=0 && index<reportTypes.size()) {
	
		   AggCaseBuilder caseBuilder = (AggCaseBuilder) reportTypes.remove(index);
	
		   if(caseBuilder!=null) {
			   List list = getBuildersListByType(caseBuilder.getCaseDef().getType());
			   if(list!=null){
				   list.remove(caseBuilder);
			   }
		   }
		}
		//    update indexes to reflect deletion
		for (int i=index; i<reportTypes.size(); i++) {
			 getReportTypeBuilderAt(i).setIndex(i);
		}
	}
	
	
	
	public List getBuildersListByType(String type){
		if(type.equals(LOG_CASE_TYPE)) return cases;
		else if(type.equals(LOG_DIMS_CASE_TYPE)) return dims;
		else if (type.equals(LOG_FUNCTION_CASE_TYPE)) return functions;
		else if(type.equals(LOG_KNOWLEDGE_CASE_TYPE)) return knowledge;
		else if (type.equals(LOG_SIMILARITY_CASE_TYPE)) return similarity;
		else return null;
	}
	
	
	/**
	 * removes case by id
	 *   @param id - case id to remove
	 */
	public void removeReportTypeById(String id) {
		// Null or empty ids are ignored.
		if(id == null || id.length()==0) return;
	
		int index = getReportTypeIndexById(id, reportTypes);
		if(index>=0){
			removeReportTypeAt(index);
		}
	}

	protected int getReportTypeIndexById(String id, List list){

		for (int i=0; i<list.size(); i++) {
			AggCaseBuilder builder = (AggCaseBuilder) list.get(i);
			// The first builder with a matching case id wins.
			if(builder.getCaseDef().getId().equals(id)){
				return i;
			}
		}
		return -1;
	}
	
	
	/** return number of report types (contained in report)
	@return number of types */
	public int getReportTypesCount() {
		return reportTypes.size();
	}
	
	/** return type at the defined index
	@param index - index of a type to read
	@return type at the defined index */
	public AggCaseBuilder getReportTypeBuilderAt(int index) {
		if(index>=0 && index<reportTypes.size()) {
	
			return (AggCaseBuilder) reportTypes.get(index);
		}
		return null;
	}


	/**    
	    returns case builder with corresponding id
	    from specified list of builders
	    
	    */

	    public AggCaseBuilder getBuilderById(List list, String id){
	    			for (int i=0; i<list.size(); i++) {
	    				AggCaseBuilder caseBuilder = (AggCaseBuilder) list.get(i);
	    				// Builders without a case definition are skipped.
	    				if (caseBuilder.getCaseDef() != null && caseBuilder.getCaseDef().getId().equals(id)) return caseBuilder;
	    			}
	    			return null;
	    		}


	/** return type definition at the defined index
	@param index - index of a type to read
	@return type definition at the defined index */
	public AggCaseDefinition getReportTypeDefinitionAt(int index) {
	    AggCaseBuilder builder = getReportTypeBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}
	

	
	/** add new one case builder to cases
	* @param caseBuilder - case to add
	*/
	
	protected void addCaseBuilder(AggCaseBuilder caseBuilder,  AggCaseBuilder oldBuilder){
	
	// set use case index  if it's present
		int index = oldBuilder==null ? -1 : cases.indexOf(oldBuilder);
	
		if(index>=0) {
			// set to replace old one
			cases.set(index, caseBuilder);
	
		}else{
			cases.add(caseBuilder);
		} 
	}
	
	/**
	* removes case by index
	*   @param index - index to remove
	*/
	
	public void removeCaseAt(int index) {
	
	if(index>=0 && index<cases.size()) {
	
	reportTypes.remove(cases.remove(index));
		}
	
	// Indexes are reset to the builders' positions in reportTypes.
	for (int i=0; i<reportTypes.size(); i++) {
	getReportTypeBuilderAt(i).setIndex(i);
	}
	}
	
	/** return number of log caes (contained in report)
	@return number of caes
	*/
	
	public int getCasesCount() {
	return cases.size();
	}
	
	
	/** return case builder at the defined index
	@param index - index of a case to read
	@return case at the defined index
	*/
	
	
	public AggCaseBuilder getCaseBuilderAt(int index) {
	if(index>=0 && index<cases.size()) {
	return (AggCaseBuilder) cases.get(index);
	}
	return null;
	}

	/** return report type builder with specified id
	@param id - case id to read
	@return case with specified id
	*/
	
	public AggCaseBuilder getReportTypeById(String id){
	
	return getBuilderById(reportTypes, id);
	}

	
	/**return case definition at the defined index
	@param index - index of a case to read
	@return case definition at the defined index
	*/
	
	
	public AggCaseDefinition getCaseDefinitionAt(int index) {
	AggCaseBuilder caseBuilder = getCaseBuilderAt(index);
	return caseBuilder==null ? null : caseBuilder.getCaseDef();
	}


	/** add new one case builder to dimemsions
	* @param caseBuilder - case to add
	 */
	
	protected void addDimsBuilder(AggCaseBuilder caseBuilder,  AggCaseBuilder oldBuilder){
	
		// set use case index  if it's present
		int index = oldBuilder==null ? -1 : dims.indexOf(oldBuilder);
	
		if(index>=0) {
			// set to replace old one
			dims.set(index, caseBuilder);
	
		}else{
			dims.add(caseBuilder);
		} 
	}

	/**
	* removes dimension by index
	*   @param index - index to remove
	*/
	
public void removeDimAt(int index) {

if(index>=0 && index<dims.size()) {

dims.remove(index);
	}

for (int i=index; i<dims.size(); i++) {
getDimsBuilderAt(i).setIndex(i);
}
}

/** return number of dimension types (contained in report)
@return number of types
*/

public int getDimsCount() {
return dims.size();
}


/** return case builder at the defined index
@param index - index of a dim to read
@return dimension builder at the defined index
*/


public AggCaseBuilder getDimsBuilderAt(int index) {
if(index>=0 && index<dims.size()) {
return (AggCaseBuilder) dims.get(index);
}
return null;
}




/**return case definition at the defined index
@param index - index of a dimension to read
@return dimension definition at the defined index
*/


public AggCaseDefinition getDimsDefinitionAt(int index) {
AggCaseBuilder caseBuilder = getDimsBuilderAt(index);
return caseBuilder==null ? null : caseBuilder.getCaseDef();
}
	

/** add new one case builder to knowledge
 * @param caseBuilder - knowledlge case  to add
 */

protected void addKnowledgeBuilder(AggCaseBuilder caseBuilder,  AggCaseBuilder oldBuilder){
	
	int index = oldBuilder==null ? -1 : knowledge.indexOf(oldBuilder);
	
	if(index>=0) {
		// set to replace old one
		knowledge.set(index, caseBuilder);
	
	}else{
		knowledge.add(caseBuilder);
	} 
}


/**
 * removes knwoledge case by index
 *   @param index - index to remove
 */

public void removeKnowledgeAt(int index) {

	if(index>=0 && index<knowledge.size()) {
		knowledge.remove(index);
	}

	for (int i=index; i<knowledge.size(); i++) {
		getKnowledgeBuilderAt(i).setIndex(i);
	}
	
}

/** return number of knowledge types (contained in report)
@return number of types
*/

public int getKnowledgeCount() {
	return knowledge.size();
}


/** return knowledge builder at the defined index
@param index - index of a knowledge to read
@return knowledge builder at the defined index
*/


public AggCaseBuilder getKnowledgeBuilderAt(int index) {
	if(index>=0 && index<knowledge.size()) {
		return (AggCaseBuilder) knowledge.get(index);
	}
	return null;
}


/**return knowledge definition at the defined index
@param index - index of a knowledge case to read
@return knowledge definition at the defined index
*/


public AggCaseDefinition getKnowledgeDefinitionAt(int index) {
	AggCaseBuilder caseBuilder = getKnowledgeBuilderAt(index);
	return caseBuilder==null ? null : caseBuilder.getCaseDef();
}

	
	
/** add new one function case builder 
 * @param caseBuilder - function case  to add
 */


protected void addFunctionBuilder(AggCaseBuilder caseBuilder,  AggCaseBuilder oldBuilder){

int index = oldBuilder==null ? -1 : functions.indexOf(oldBuilder);

if(index>=0) {
	// set to replace old one
	functions.set(index, caseBuilder);

}else{
	functions.add(caseBuilder);
} 
}


/**
* removes function case by index
*   @param index - index to remove
*/

public void removeFunctionAt(int index) {

if(index>=0 && index<functions.size()) {

functions.remove(index);
	}

for (int i=index; i<functions.size(); i++) {
getFunctionBuilderAt(i).setIndex(i);
}

}


/** return number of function types (contained in report)
@return number of types
*/

public int getFunctionCount() {
return functions.size();
}


/** return function builder at the defined index
@param index - index of a function to read
@return function builder at the defined index
*/


public AggCaseBuilder getFunctionBuilderAt(int index) {
if(index>=0 && index<functions.size()) {
return (AggCaseBuilder) functions.get(index);
}
return null;
}


/**return function definition at the defined index
@param index - index of a function to read
@return function definition at the defined index
*/


public AggCaseDefinition getFunctionDefinitionAt(int index) {
AggCaseBuilder caseBuilder = getFunctionBuilderAt(index);
return caseBuilder==null ? null : caseBuilder.getCaseDef();
}

	
	
	
	/** add new one similarity case builder 
	 * @param caseBuilder - similarity case  to add
	 */
	
	
	protected void addSimilarityBuilder(AggCaseBuilder caseBuilder,  AggCaseBuilder oldBuilder){
	
	int index = oldBuilder==null ? -1 : similarity.indexOf(oldBuilder);
	
	if(index>=0) {
	// set to replace old one
	similarity.set(index, caseBuilder);
	
	}else{
	similarity.add(caseBuilder);
	} 
	}
	
	
	/**
	* removes similarity case by index
	*   @param index - index to remove
	*/
	
	public void removeSimilarityAt(int index) {
	
	if(index>=0 && index<similarity.size()) {
	
	similarity.remove(index);
		}
	
	for (int i=index; i<similarity.size(); i++) {
	getSimilarityBuilderAt(i).setIndex(i);
	}
	
	}
	
	
	/** return number of similarity types (contained in report)
	@return number of types
	*/
	
	public int getSimilarityCount() {
	return similarity.size();
	}
	
	
	/** return similarity builder at the defined index
	@param index - index of a similarity case to read
	@return similarity builder at the defined index
	*/
	
	
	public AggCaseBuilder getSimilarityBuilderAt(int index) {
	if(index>=0 && index<similarity.size()) {
	return (AggCaseBuilder) similarity.get(index);
	}
	return null;
	}
	
	
	/**return similarity definition at the defined index
	@param index - index of a similarity case
	@return similarity definition at the defined index
	*/
	
	
	public AggCaseDefinition getSimilarityDefinitionAt(int index) {
	AggCaseBuilder caseBuilder = getSimilarityBuilderAt(index);
	return caseBuilder==null ? null : caseBuilder.getCaseDef();
	}

	

	
	
	/**returns current case builder for dialogs
	@return case builder in process of editing
	*/
	
	public AggCaseBuilder getCurrentCaseBuilder() {
	return currentCaseBuilder;
	}
	
	/**set current case builder for editing
	@param currentCaseBuilder for editing
	*/
	
	public void setCurrentCaseBuilder(AggCaseBuilder currentCaseBuilder) {
	this.currentCaseBuilder = currentCaseBuilder;
	}
	
	
	/**
	clear current case builder
	*/
	
	public void clearCurrentCaseBuilder() {
	currentCaseBuilder = null;
	}

	/** add new module member if not presented
	@param logId - log id to add
	*/

	public void addModuleMemberLogId(String logId){

		if(logId!=null && logId.length()>0) {

			try {
				// Lookup failures are swallowed, and an unknown log id leaves the list unchanged.
				ModuleMember mem = SiteManagment.getInstance().getModuleMember(logId);

				if(mem!=null) {
					
					addModuleMember(mem);
				}
			}
			catch (Exception e){
				// skip
			}
			}
	}
	
	/**
	add new module member to to list
	@param mem to add
	*/
	
	public void addModuleMember(ModuleMember mem){
	if(mem!=null){
	// Removing before adding keeps each member once (by equals) and moves it to the end.
	modulesList.remove(mem);
	modulesList.add(mem);
	}
	}
	
	/**
	
	returns all modules members 
	@return modules members
	
	*/
	
	public ModuleMember[] getModulesMembers(){
	
	return (ModuleMember[]) modulesList.toArray(new ModuleMember[modulesList.size()]);
	}

	/**
	temporary function builder is to edit dialog
	@return function builder
	*/
	
	
	public LogFunctionAggCaseBuilder getTempFunctionCaseBuilder() {
	return tempFunctionCaseBuilder;
	}
	
	/**
	temporary function builder is to edit dialog
	@param tempFunctionCaseBuilder to set
	
	*/
	
	
	public void setTempFunctionCaseBuilder(LogFunctionAggCaseBuilder tempFunctionCaseBuilder) {
	this.tempFunctionCaseBuilder = tempFunctionCaseBuilder;
	}
	

	/**default log id applied to reports without specifies log
		@return log id
	*/
	
	public String getDefaultLogId() {
	return defaultLogId;
	}
	
	/**default log id applied to reports without specifies log
	@param defaultLogId
	*/
	
	
	public void setDefaultLogId(String defaultLogId) {
	this.defaultLogId = defaultLogId;
	}
		
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		// Filter manager and mask always follow the browsing manager, and both are cleared when it
		// is null.
		if(lbm==null){
			setFilterManager(null);
			setMask(null);
		}
		else{
			setFilterManager(lbm.getFilterManager());
			setMask(lbm.getRecordMask());
		}
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

	public AggReport getAggReport() {
		return aggReport;
	}

	public String[] getDataFilters() {
		return dataFilters;
	}

	public void setDataFilters(String[] dataFilters) {
		this.dataFilters = dataFilters;
	}

	public AggCaseDisplayRule getDisplayRule() {
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule) {
		this.displayRule = displayRule;
	}
    
    
}
