/*
 * Dispatch task that picks a correlation algorithm name for each routine and runs the workflow
 * task registered under that name. The default name and the name-to-algorithm maps for routine and
 * transaction paradigms are read from XML during configuration. At execution, getAlgorithm
 * resolves a name, and execute looks that name up in the context once and caches the result in
 * algorithmsMap.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionAlgorithmLoaderTask extends CortexWorkTask
{
	public static final String TRAN_ALGO_LOADER_TAG = "TransactionAlgorithmLoader";
	public static final String TRAN_ALGO_TAG = "TransactionAlgorithm";
	public static final String ROUTINE_ALGO_TAG = "RoutineAlgorithm";
	public static final String DEFAULT_ATT ="default";
	public static final String NAME_ATT = "name";
	public static final String ALGO_ATT = "algorithm";
	
	
	/**
	 * Cache from algorithm name to resolved work task, filled lazily by execute.
	 */
	protected HashMap algorithmsMap = new HashMap();
	
	/**
	 * Both maps are keyed by lower-cased paradigm name and stay null when configuration had no
	 * such child elements; getAlgorithm treats null as no mapping.
	 */
	protected HashMap transactionToAlgorithm;
	protected HashMap routineToAlgorithm;
	
	protected String defaultAlgorithm;
	

@Override
public void execute(WorkFlowContextRuntime runtime) throws Exception
{
    Routine routine = getRoutine(runtime);
    if(routine == null)
	return ; 
    
    String algorithm = getAlgorithm(routine);
    if(algorithm != null)
    {
	ZalmerioWorkTask  task = (ZalmerioWorkTask) algorithmsMap.get(algorithm); 
	// a null value cached for a name means no work task exists for it
	if(task == null && !algorithmsMap.containsKey(algorithm))
	    {
		task = getContext().getWorkTask(algorithm);
		algorithmsMap.put(algorithm, task);
	    }
	if(task!= null)
	    task.execute(runtime);
	
    }
    
}

protected String getAlgorithm(Routine routine)
{
    // Resolution order: explicit routine mapping, the routine paradigm's routineAlgorithm
    // property, explicit mapping for the transaction paradigm (or its parent if it is a
    // sub-transaction), its transactionAlgorithm property, then the default. For example, take a
    // routine paradigm named Login with no mapping or property, whose transaction paradigm is a
    // sub-transaction of Payment, and Payment is mapped to algoB; the result is algoB.
    RoutineParadigm routineParadigm = routine.getRoutineParadigm();
    if(routineParadigm == null)
	return this.defaultAlgorithm; 
    
    
    // The paradigm name is lower-cased to match how configuration stored the keys, so name
    // matching ignores case.
    String result = routineToAlgorithm ==null? null: (String) routineToAlgorithm.get(routineParadigm.getName().toLowerCase());
    if(result != null)
	return result; 
    
    
    result = routineParadigm.getRoutineInfo().getProperty("routineAlgorithm");
    if(result != null)
	return result; 
    
    BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();
    String transactionParadigmID = routineParadigm.getTransactionParadigmId();
    TransactionParadigm transactionParadigm = confRepository.getTransactionParadigmById(transactionParadigmID);
    if(transactionParadigm != null && transactionParadigm.isSubTransaction())
	transactionParadigm = TransactionParadigm.getParentTransaction(transactionParadigm);
	
    result = (transactionToAlgorithm ==null  || transactionParadigm == null)? null: (String) transactionToAlgorithm.get(transactionParadigm.getName().toLowerCase());
    if(result != null)
	return result;
    
    if(transactionParadigm != null)
    {
	result = transactionParadigm.getTransactionInfo().getProperty("transactionAlgorithm");
	if(result != null)
	    return result; 
    }
    
    return defaultAlgorithm; 
    
}

public String getTagName()
{
    return  TRAN_ALGO_LOADER_TAG;
}

@Override
public void seWorkFlowConfiguration(Element elem)
{
    super.seWorkFlowConfiguration(elem);
    // Without a default attribute, configuration stops here and leaves both maps null, so only the
    // paradigm properties can still name an algorithm.
    defaultAlgorithm = XMLUtil.getAttribute(elem, DEFAULT_ATT,null);
    if(defaultAlgorithm == null)
	{
	    log.error("TransactionAlgorithmLoaderTask failed to seWorkFlowConfiguration.No default algoithm");
	    return; 
	}
    
    List list = XMLUtil.getChildsElementsByTagName(elem, TRAN_ALGO_TAG);
    if(list != null && list.size() > 0)
    {
	transactionToAlgorithm = new HashMap();
	for(int i=0;i < list.size(); i++)
	    {
		Element e = (Element) list.get(i);
		String key = XMLUtil.getAttribute(e, NAME_ATT,null);
		String value = XMLUtil.getAttribute(e, ALGO_ATT,null);
		
		// Entries missing either the name or the algorithm are skipped; a repeated name keeps the
		// last algorithm given.
		if(key != null && value != null)
		    transactionToAlgorithm.put(key.toLowerCase(), value); 
	    }
    }
    
    list = XMLUtil.getChildsElementsByTagName(elem, ROUTINE_ALGO_TAG);
    if(list != null && list.size() > 0)
    {
	routineToAlgorithm = new HashMap();
	for(int i=0;i < list.size(); i++)
    	{
    	    Element e = (Element) list.get(i);
    	    String key = XMLUtil.getAttribute(e,NAME_ATT,null);
    	    String value = XMLUtil.getAttribute(e, ALGO_ATT,null);
    	    
    	    if(key != null && value != null)
    		routineToAlgorithm.put(key.toLowerCase(), value); 
    	}
    }
}
}
