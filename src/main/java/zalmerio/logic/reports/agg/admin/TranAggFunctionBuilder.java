/*
 * Collects the configuration for a transaction function aggregation case and builds its
 * TranAggFunctionTask. initFromConf sorts the case's expression configurations into template ids,
 * routine expressions and plain expressions. An expression counts as a routine expression when the
 * function info for its result key has group type "routine". Function infos are keyed by function
 * key. The routine paradigms of the transaction paradigm are loaded on first use and kept in a map
 * by id. A record mask is cached per paradigm id.
 */
package zalmerio.logic.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpressionManager;
import zalmerio.eye.data.util.functions.DataExpressionTemplate;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;

/**
 * Builder of a transactional function aggregation case 
 *
 */
public class TranAggFunctionBuilder extends DefaultTranAggCaseBuilder {


	/**
	 * Maps function key to LogFunctionExpressionInfo; initFromConf swaps in the task's map, so it
	 * must run before expressions are classified.
	 */
	protected HashMap functionsInfo = new HashMap();
	protected ArrayList expressions = new ArrayList();
	protected ArrayList routinesExpressions = new ArrayList();
	protected ArrayList templates = new ArrayList();
	/**
	 * Stays null until the first getParadigms call and is non-null afterwards.
	 */
	protected RoutineParadigm[] paradigms = null;
	protected HashMap paradigmsMap = new HashMap();
	/**
	 * Record masks by paradigm id, filled by putParadigmData or lazily by getParadigmDataMask.
	 */
	protected HashMap paradigmsDataMap = new HashMap();

	/**
	 * Creates an empty builder
	 */
	public TranAggFunctionBuilder() {
	}
	
	/**
	 * The cast requires the task set up by the superclass to be a TranAggFunctionTask. The three
	 * lists are cleared so that repeated calls do not duplicate entries.
	 */
	public void initFromConf(){
		super.initFromConf();
		expressions.clear();
		routinesExpressions.clear();
		templates.clear();
		TranAggFunctionTask funcTask = (TranAggFunctionTask)this.task;
		this.setFunctionsInfo(funcTask.getFunctionsInfo());
		ExpressionAggConf expConf = this.aggConf.getExpressionConf();
		if(expConf!=null){
			DataExpressionAggConf[] confs = expConf.getExpressionsConf();
			if(confs!=null){
				for(int i=0;i<confs.length;i++){
					String templateId = confs[i].getTemplateId();
					// A template id takes precedence, so such a configuration is never checked for
					// routine grouping.
					if(templateId!=null && templateId.length()>0){
						addTemplate(templateId);
					}else{
						LogFunctionExpressionInfo info = this.getFunctionInfo(confs[i].getResultKey());
						// For example, a configuration whose result key maps to info with group
						// type "routine" goes to routinesExpressions. An unknown key, or any other
						// group type, goes to expressions.
						if(info!=null && info.getGroupType()!=null && info.getGroupType().equals("routine")){
							addRoutineExpression(confs[i]);
						}else{
							addExpression(confs[i]);
						}
					}
				}
			}
		}
	}

	
	public AggCaseTask createAggCaseTask(){
		TranAggFunctionTask tranTask = (TranAggFunctionTask)super.createAggCaseTask();
		tranTask.setConf(getAggConf());
		tranTask.setFunctionsInfo(getFunctionsInfo());
		return tranTask;
	}
	
	protected AggCaseTask createTask(){
		return new TranAggFunctionTask();
	}


	protected String createId() {
		// An index of 3 gives "TranFunction_3".
		return "TranFunction_"+String.valueOf(index);
	}
	
	/** 
	 * Getting data expression aggregation configurations
	 * 
	 * @return the non-template expression configurations
	 */
	public DataExpressionAggConf[] getExpressionsAggConf(){
		return (DataExpressionAggConf[])expressions.toArray(new DataExpressionAggConf[expressions.size()]);
	}
	
	public DataExpressionAggConf[] getRoutineExpressionsAggConf(){
		return (DataExpressionAggConf[])routinesExpressions.toArray(new DataExpressionAggConf[routinesExpressions.size()]);
	}
	
	public DataExpressionAggConf getExpressionAggConf(int index){
		return (DataExpressionAggConf)expressions.get(index);
	}

	public DataExpressionAggConf getRoutineExpressionAggConf(int index){
		return (DataExpressionAggConf)routinesExpressions.get(index);
	}
	
	/**
	 * A fresh configuration is built for each template id that DataExpressionManager knows, with
	 * its result key set to the template's id. Unknown ids are skipped, so the array can be
	 * shorter than getTemplatesIds.
	 */
	public DataExpressionAggConf[] getExpressionsAggConfTemplates(){
		String[] ids = getTemplatesIds();
		ArrayList list = new ArrayList();
		for(int i=0;i<ids.length;i++){
			DataExpressionTemplate template = DataExpressionManager.getInstance().getTemplatebyId(ids[i]);
			if(template!=null){
				DataExpressionAggConf conf = new DataExpressionAggConf();
				conf.setTemplateId(ids[i]);
				conf.setResultKey(template.getId());
				list.add(conf);
				
			}
		}
		return (DataExpressionAggConf[])list.toArray(new DataExpressionAggConf[list.size()]);
	}

	
	
	public String[] getTemplatesIds() {
		return (String[])templates.toArray(new String[templates.size()]);
	}
	
	/**
	 * ids must be non-null, because Arrays.asList rejects null.
	 */
	public void setTemplatesIds(String[] ids) {
		templates.clear();
		templates.addAll(Arrays.asList(ids));
	}
	
	/** 
	 * Setting data expression aggregation configurations
	 * 
	 * @param inExpressions
	 */
	public void setExpressions(ArrayList inExpressions) {
		// The caller's list itself is kept, so later add and remove calls on this builder change
		// that list, and initFromConf clears it.
		this.expressions = inExpressions;
	}
	
	/** 
	 * Adding data expression aggregation configuration
	 * 
	 * @param inExpression
	 */
	public void addExpression(DataExpressionAggConf inExpression) {
		this.expressions.add(inExpression);
	}
	
	public void setExpression(int index,DataExpressionAggConf inExpression){
		// Out-of-range indices are ignored without error, and the same holds for the remove and
		// routine variants.
		if(index>=0 && index<expressions.size()){
			expressions.set(index, inExpression);
		}
	}

	public void removeExpression(int index){
		if(index>=0 && index<expressions.size()){
			expressions.remove(index);
		}
	}

	public void setRoutineExpressions(ArrayList inExpressions) {
		this.routinesExpressions = inExpressions;
	}
	
	/** 
	 * Adding routine data expression aggregation configuration
	 * 
	 * @param inExpression
	 */
	public void addRoutineExpression(DataExpressionAggConf inExpression) {
		this.routinesExpressions.add(inExpression);
	}
	
	public void setRoutineExpression(int index,DataExpressionAggConf inExpression){
		if(index>=0 && index<routinesExpressions.size()){
			routinesExpressions.set(index, inExpression);
		}
	}

	public void removeRoutineExpression(int index){
		if(index>=0 && index<routinesExpressions.size()){
			routinesExpressions.remove(index);
		}
	}

	public void addTemplate(String id){
		this.templates.add(id);
	}
	public HashMap getFunctionsInfo() {
		return functionsInfo;
	}

	public void setFunctionsInfo(HashMap functionsInfo) {
		this.functionsInfo = functionsInfo;
	}
	
	/**
	 * Infos with no function key are dropped, and a repeated key replaces the earlier info.
	 */
	public void addFunctionInfo(LogFunctionExpressionInfo info){
		if(info!=null && info.getFunctionKey()!=null && info.getFunctionKey().length()>0)
		this.functionsInfo.put(info.getFunctionKey(), info);
	}
	
	public void removeFunctionInfo(String key){
		this.functionsInfo.remove(key);
	}
	
	public LogFunctionExpressionInfo getFunctionInfo(String key){
		return (LogFunctionExpressionInfo)this.functionsInfo.get(key);
	}

	public ArrayList getRoutinesExpressions() {
		return routinesExpressions;
	}

	public void setRoutinesExpressions(ArrayList routinesExpressions) {
		this.routinesExpressions = routinesExpressions;
	}
	
	public RoutineParadigm[] getParadigms(){
		// Loading happens once, and only when a transaction paradigm id is set. If nothing loads,
		// an empty array is stored, so a paradigm id set later does not trigger another lookup.
		if(paradigms==null && transactionParaigmId!=null && transactionParaigmId.length()>0){
			paradigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(this.transactionParaigmId);
			if(paradigms!=null){
				for(int i=0;i<paradigms.length;i++){
					paradigmsMap.put(paradigms[i].getId(), paradigms[i]);
				}
			}
		}
		if(paradigms==null){
			paradigms = new RoutineParadigm[0];
		}
		return paradigms;
	}
	
	public void putParadigmData(String id,RecordMask mask){
		paradigmsDataMap.put(id, mask);
	}

	public RoutineParadigm getParadigm(String id){
		if(this.paradigms==null){
			this.getParadigms();
		}
		// Returns null for an id that is not among the loaded paradigms.
		return (RoutineParadigm)paradigmsMap.get(id);
	}
	
	public RecordMask getParadigmDataMask(String id){
		// A mask stored through putParadigmData is returned first. Otherwise the mask comes from
		// the paradigm's LogBrowsingManager and is cached only when non-null, so a failed lookup
		// is tried again on the next call.
		RecordMask result = (RecordMask)paradigmsDataMap.get(id);
		if(result==null){
			RoutineParadigm paradigm = getParadigm(id);
			if(paradigm!=null){
				LogBrowsingManager lbm = RoutinesToLbmsConverter.getLogBrowsingManagerFromRoutineParadigm(paradigm);
				if(lbm!=null){
					result = lbm.getRecordMask();
					if(result!=null)
						paradigmsDataMap.put(id, result);
				}
			}
		}
		return result;
	}
}
