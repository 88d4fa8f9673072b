/*
 * Variant of the simple correlator task that keeps its configuration checks, execution and key
 * handler setup but swaps in a single-transaction correlator algorithm under its own tag name.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.algorithm.SimpleTransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.algorithm.SingleTransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;

public class SingleTransactionCorrelatorAlgorithmTask extends SimpleTransactionCorrelatorAlgorithmTask
{

	public static final String SINGLE_TRAN_ALGO_TAG = "SingleTransactionAlgorithm";
	public static final String KEY_FOR_ALLC_ATT = "keyForAll";

	
	@Override
	public String getTagName()
	{
	    return  SINGLE_TRAN_ALGO_TAG;
	}

	/**
	 * Replaces the parent factory without calling it, so the duplicateLogic and checkInHistory
	 * attributes are not read here; only keyForAll, default false, configures the algorithm.
	 */
	@Override
	protected SimpleTransactionCorrelatorAlgorithm creatSimpleAlgorithm(Element elem,
			BrainSessionDataRepository dataRepository, CleanerManager cleaner, KeysComputationUnit keysUnit,
			RoutineHelperComputationUnit routineUnit, TransactionHelperComputationUnit tranUnit)
	{
	    
	    boolean keyForAll =  XMLUtil.getAttribute(elem, KEY_FOR_ALLC_ATT,false);
	    // The object is returned as the simple algorithm type, which the parent stores and drives
	    // through updateTransaction like any other.
	    SingleTransactionCorrelatorAlgorithm singleAlgorithm= new SingleTransactionCorrelatorAlgorithm(dataRepository, cleaner, keysUnit, routineUnit, tranUnit); 
	    singleAlgorithm.setKeyForAll(keyForAll);
	    return singleAlgorithm;
	}
}
