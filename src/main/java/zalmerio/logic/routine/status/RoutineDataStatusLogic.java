/*
 * Derives and records a routine's data status (type "5") by running the data filters that the
 * parent transaction's paradigm assigns to the routine's paradigm. The first filter that accepts
 * the routine gives an error status, and anything else gives OK. updateRoutineStatus(routine,
 * dataRep) gets the status from getDataStatus, which itself stores an error through the
 * explicit-status overload. Return codes are -1 for no status, 0 for no change and 1 for a change.
 */
package zalmerio.logic.routine.status;

import java.util.Set;

import zalmerio.eye.data.filters.Filter;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.DataStatusLogic;

/**
 * <p>
 * Title: RoutineDataStatusLogic
 * </p>
 * 
 */
public class RoutineDataStatusLogic extends RoutineStatusLogic {
	public static final String TYPE_DATA = "5";

	public static final RoutineStatus OK_DATA_STATUS = new RoutineStatus(
			1);

	public static final RoutineStatus ERROR_DATA_STATUS = new RoutineStatus(
			2);

	public int updateRoutineStatus(Routine routine,
			BrainSessionDataRepository dataRep) {
		
		//First check if we have already an error status (the last routine status cannot be cleared in this phase)
		RoutineStatus formerStatus = routine.getStatusByType(TYPE_DATA);
		// The check uses identity against the shared constant, and it returns before any filter is
		// scanned.
		if (formerStatus == ERROR_DATA_STATUS)
			return 0;
		// update statuses if needed
		RoutineStatus status = getDataStatus(routine, dataRep);
		if (status == null)
			return -1;
		// A routine with no stored data status counts as OK, so a computed OK is reported as no
		// change.
		if (formerStatus == null)
			formerStatus = OK_DATA_STATUS;
		
		//check if a transaction error status is needed
		if (status.equals(DataStatusLogic.ERROR_DATA_STATUS)) {
			TransactionStatus formerTransStatus = routine
					.getParentTransaction().getStatusByType(TYPE_DATA);
			TransactionStatus transStatus = DataStatusLogic.ERROR_DATA_STATUS;
			// The transaction handler gets the error status for the parent transaction; the last
			// argument is true only when that transaction had no data status before.
			dataRep
					.getTransactionHandler().updateTransactionStatus(
							routine.getParentTransaction(), TYPE_DATA,
							transStatus, formerTransStatus == null);
		}
		if (status.equals(formerStatus))
			return 0;
		fireStatusChanged(formerStatus, status, routine
				.getParentTransaction(), TYPE_DATA);
		return 1;
	}

	/**
	 * Returns 0 for a null routine or an unchanged status; otherwise it stores the status through
	 * the routine handler, fires a change event and returns 1.
	 */
	public int updateRoutineStatus(Routine routine, RoutineStatus newStatus,
			BrainSessionDataRepository dataRep) {
		if (routine == null)
			return 0;

		RoutineStatus formerStatus = routine.getStatusByType(TYPE_DATA);
		if (formerStatus == null)
			formerStatus = OK_DATA_STATUS;
		if (formerStatus.equals(newStatus))
			return 0; // nothing to do - no status change
		// The last argument is true when the former status was missing (and so replaced by OK
		// above) or is the OK constant itself.
		dataRep.getRoutineHandler().updateRoutineStatus(routine, TYPE_DATA,
				newStatus, formerStatus == OK_DATA_STATUS);
		fireStatusChanged(formerStatus, newStatus, routine, TYPE_DATA);

		return 1;
	}

	
	/**
	 * Rule events never change the data status here.
	 */
	public int updateRoutineStatusByRule(Routine routine, RuleEvent event,
			BrainSessionDataRepository dataRep) {
		return 0;
	}
	
	/**
	 * Routines without an id are OK without any filter scan. For example, with three filters where
	 * the second accepts, the error is stored and returned, and the third is never tried.
	 */
	protected RoutineStatus getDataStatus(Routine routine,
			BrainSessionDataRepository dataRep) {
		if (routine.getId() == null)
			return OK_DATA_STATUS;
		dataRep.getDataSessionRuntime();

		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();

		// scanning filters
		TransactionParadigm trans = routine.getParentTransaction().getTransactionParadigm();
		Set dataFilterIds = trans.getRoutineFilters(routine.getRoutineParadigm().getId());
		
		Set dataFilters= rep.getDataFilterManager().getFiltersOfType(dataFilterIds,true, false);
		Filter[] filters = (Filter[]) dataFilters
				.toArray(new AtomicDataFilter[dataFilters.size()]);
		RoutineStatus result = OK_DATA_STATUS;

		for (int i = 0; i < filters.length; i++)		
			{
			// The filter is cloned before it is evaluated, so the configured instance is not used
			// for accept.
			Filter filter = (Filter) filters[i].clone();
			RoutineStatus routineStatus = RoutineDataStatusLogic.OK_DATA_STATUS;
			if (filter instanceof AtomicDataFilter) {
				AtomicDataFilter adf = (AtomicDataFilter) filter;
				if (adf.accept(routine)) {
					// the first accepting filter sets the routine error
					routineStatus = RoutineDataStatusLogic.ERROR_DATA_STATUS;
					result = routineStatus;
					// Storing the error here also fires its change event before the caller sees
					// the result.
					updateRoutineStatus(routine, routineStatus, dataRep);
					return result;
				}
			}

		}
		return result;
	}

	
}
