/*
 * Workflow task that asks the shared cleaner manager to clean the transaction behind the current
 * routine. For a sub-transaction it first climbs the parent chain and cleans the top transaction
 * instead. Whether partially closed transactions are cleaned starts from the task's
 * cleanPartialClose attribute. That value is passed as the default to the paradigm's
 * cleanPartialTransaction property whenever the transaction has a paradigm.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class CortexCleanerManagerTask extends CortexWorkTask {

	public static final String CLEANER_MANAGER_TAG = "CortexCleanerManager";

	public static final String CLEAN_PARTIAL_CLOSE_ATT = "cleanPartialClose";
	
	public static final String CLEAN_ATOMIC_ATT = "cleanAtomic";

	protected CleanerManager cleanerManager;
	
	/**
	 * Partial-cleaning setting used when the transaction has no paradigm, and the fallback for the
	 * paradigm property lookup.
	 */
	protected boolean cleanPatialClose = false;
	
	protected boolean cleanAtomic = true;

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (cleanerManager == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null || routine.getParentTransaction() == null)
			return;
		TransactionParadigm tranParadigm = routine.getParentTransaction().getTransactionParadigm();
		boolean cleanPartial = cleanPatialClose;
		if (tranParadigm != null)
			cleanPartial = tranParadigm.getTransactionInfo().getProperty("cleanPartialTransaction", cleanPartial);
		Transaction tran = routine.getParentTransaction();
		// A sub-transaction is not cleaned directly. cleanBySubTransaction recomputes the partial
		// flag for the root, so the value computed above goes only to top-level transactions.
		if (tran.isSubTransaction())
			this.cleanBySubTransaction(tran);
		else
			cleanerManager.doClean(routine.getParentTransaction(), cleanPartial);
		if (cleanAtomic) {
		}
	}

	/**
	 * Recurses up getParentTransaction until it reaches a transaction with no parent, then cleans
	 * only that root. For example, a sub-transaction of a sub-transaction is cleaned at its
	 * grandparent after two recursive calls.
	 */
	protected void cleanBySubTransaction(Transaction transaction) {
		Transaction parentTransaction = transaction.getParentTransaction();
		if (parentTransaction != null)
			cleanBySubTransaction(parentTransaction);
		else {
			// A root that still reports itself as a sub-transaction is left uncleaned.
			if (transaction.isSubTransaction()) {
				// Should not happen
				return;
			}
			TransactionParadigm tranParadigm = transaction.getTransactionParadigm();
			boolean cleanPartial = cleanPatialClose;
			if (tranParadigm != null)
				cleanPartial = tranParadigm.getTransactionInfo().getProperty("cleanPartialTransaction", cleanPartial);
			cleanerManager.doClean(transaction, cleanPartial);
		}
	}

	
	public String getTagName() {
		return CLEANER_MANAGER_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		// If no cleaner manager is registered under this key, the error is only logged and execute
		// then does nothing.
		cleanerManager = (CleanerManager) getContext().getFieldMapper().get(CortexWorkFlowConstant.CLEANER_MANAGER_FIELD);
		if (cleanerManager == null)
			log.error("No cleaner manager was created");
		setCleanPatialClose(XMLUtil.getAttribute(element, CLEAN_PARTIAL_CLOSE_ATT , false));
		setCleanAtomic(XMLUtil.getAttribute(element, CLEAN_ATOMIC_ATT , true));
	}

	public boolean isCleanPatialClose() {
		return cleanPatialClose;
	}

	public void setCleanPatialClose(boolean cleanPatialClose) {
		this.cleanPatialClose = cleanPatialClose;
	}

	public boolean isCleanAtomic() {
		return cleanAtomic;
	}

	public void setCleanAtomic(boolean cleanAtomic) {
		this.cleanAtomic = cleanAtomic;
	}
	
	
}
