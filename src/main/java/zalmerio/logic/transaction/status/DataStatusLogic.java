/*
 * Computes a transaction's data status by walking the session graph. It follows start edges from
 * the transaction to its routines, then inner edges from routine to routine, running each
 * routine's configured data filters. A routine matched by a filter is marked with the routine
 * error data status and turns the transaction's result into the error status, with filter and
 * event-time details attached. The new status is stored under TYPE_DATA through the repository's
 * transaction handler, listeners are notified, and the same update then runs on the parent of a
 * sub-transaction.
 */
package zalmerio.logic.transaction.status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.routine.status.RoutineDataStatusLogic;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Data Status Logic for transaction.
 */
public class DataStatusLogic extends TransactionStatusLogic
{

	/**
	 * Key under which a transaction's data status and its status info are read and stored.
	 */
	public final static String TYPE_DATA = "5";

	/**
	 * These constants are compared by reference throughout this class, so only these exact
	 * instances count as OK or error.
	 */
	public static final TransactionStatus OK_DATA_STATUS = new TransactionStatus(1);
	public static final TransactionStatus ERROR_DATA_STATUS = new TransactionStatus(2);

	@Override
	public int updateTransactionStatus(Transaction entity, BrainSessionDataRepository dataepository,
			BrainSessionConfigurationRepository configRep)
	{
		
		// A transaction already holding the ERROR_DATA_STATUS instance is never re-evaluated; the
		// only work done is the parent propagation.
		TransactionStatus formerStatus = entity.getStatusByType(TYPE_DATA);

		if (formerStatus == ERROR_DATA_STATUS)
		{
			if (entity.isSubTransaction()
					&& entity.getParentTransaction()!=null) // not for parent transaction
			{
				updateTransactionStatus(entity.getParentTransaction(), dataepository, configRep);
			}
			return 0;
		}

		// Every path through this method ends by updating the parent when the entity is a
		// sub-transaction with a parent, so a change climbs the whole parent chain. It returns 0
		// when the status is unchanged or already an error, -1 when no status was computed, and 1
		// when a change was stored.
		TransactionStatusWrapper statusWrapper = getDataStatus(entity, dataepository, configRep);

		TransactionStatus status = null;
		
		if (statusWrapper != null)
			status = statusWrapper.getStatus();

		if (status == null)
		{
			if (entity.isSubTransaction()
					&& entity.getParentTransaction()!=null) // not for parent transaction
			{
				updateTransactionStatus(entity.getParentTransaction(), dataepository, configRep);
			}
			return -1;
		}
		else if (status.equals(formerStatus))
		{
			if (entity.isSubTransaction()
					&& entity.getParentTransaction()!=null) // not for parent transaction
			{
				updateTransactionStatus(entity.getParentTransaction(), dataepository, configRep);
			}
			return 0;
		}

		// Status info is written only when present, so an earlier entry under TYPE_DATA stays when
		// the new wrapper has none.
		if(statusWrapper.getStatusInfo()!=null){
			entity.getStatusInfoMap().put(TYPE_DATA, statusWrapper.getStatusInfo());
		}
		// The last argument is true only when the former status was the OK constant instance. The
		// new status is stored before listeners are told of the change.
		dataepository.getTransactionHandler().updateTransactionStatus(entity, TYPE_DATA, status, formerStatus == OK_DATA_STATUS);		
		fireStatusChanged(formerStatus, status, entity, TYPE_DATA);

		if (entity.isSubTransaction()
				&& entity.getParentTransaction()!=null) // not for parent transaction
		{
			updateTransactionStatus(entity.getParentTransaction(), dataepository, configRep);
		}

		return 1;
	}

	@Override
	public int updateTransactionStatusByRule(Transaction entity, RuleEvent event,
			BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep)
	{
		// Rule events leave the data status alone; this always reports 0 without touching the
		// transaction.
		return 0;
	}

	/**
	 * Starts from OK and evaluates every start-edge target without stopping early, so each
	 * routine's filters run and its routine status gets updated. When several routines report an
	 * error, the info of the last one is kept; for example, errors on the second and third start
	 * routines leave the third's info.
	 */
	protected TransactionStatusWrapper getDataStatus(Transaction tran, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository configRep)
	{
		
		TransactionStatusWrapper resultWrapper = new TransactionStatusWrapper(OK_DATA_STATUS);
		TransactionStatus result = resultWrapper.getStatus();

		TransactionStatusWrapper routineResultWrapper = null;
		TransactionStatus routineResult;
		
		List list = dataRep.outgoingEdgesOf(tran);

		NodeLogicEdge nodeEdge;
		for (int i = 0; i < list.size(); i++)
		{
			nodeEdge = (NodeLogicEdge) list.get(i);
			if (nodeEdge instanceof StartLogicEdge)
			{
				StartLogicEdge edge = (StartLogicEdge) nodeEdge;
				NodeRuntimeInstance target = edge.getTargetNode();
				routineResultWrapper = getDataStatusForRoutine(target, dataRep, configRep);

				routineResult = routineResultWrapper.getStatus();
				if (routineResult == ERROR_DATA_STATUS)
				{
					result = routineResult;

					resultWrapper.setStatusInfo(routineResultWrapper.getStatusInfo());
				}
			}
		}

		resultWrapper.setStatus(result);
		return resultWrapper;

	}

	/**
	 * Resolves one node's data status. A transaction node with a stored data status returns it
	 * directly, and a dummy node is OK. A transaction without a stored status is computed through
	 * getDataStatus. A routine is checked by its filters and then by its inner-edge successors,
	 * depth first, returning the first error found.
	 */
	protected TransactionStatusWrapper getDataStatusForRoutine(NodeRuntimeInstance node,
			BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep)
	{

		if (node.getNodeType().equals("Transaction"))
		{
			Transaction t = (Transaction) node;
			TransactionStatus status = t.getStatusByType(DataStatusLogic.TYPE_DATA);
			TransactionStatusWrapper statusWrapper = new TransactionStatusWrapper(status);
			if (status != null)
				return statusWrapper;
		}
		
		boolean isDummy = node.isDummy();

		TransactionStatusWrapper resultWrapper = new TransactionStatusWrapper(OK_DATA_STATUS);
		resultWrapper.getStatus();

		
		if (isDummy) {
			return resultWrapper;
		}
		
		Routine routine = null;
		if (node.getNodeType().equals("Transaction"))
		{
			resultWrapper = getDataStatus((Transaction) node, dataRep, configRep);

			if (resultWrapper.getStatus() == ERROR_DATA_STATUS)
				return resultWrapper;
		}
		else
		{
			
			routine = (Routine) node; 

			RoutineDataStatusLogic routineDataStatusLogic = (RoutineDataStatusLogic) dataRep.getRoutineStatusLogic("DATA");

			DataSessionRuntime dsr = dataRep.getDataSessionRuntime();

			// Filters come from the global configuration repository, selected by the routine
			// paradigm id within the parent transaction's paradigm.
			BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
			
			TransactionParadigm trans = routine.getParentTransaction().getTransactionParadigm();
			
			TransactionDataStatusInfo info = new TransactionDataStatusInfo();
			// The event time stays N/A unless the routine has a positive creation timestamp, which
			// is then formatted with AlertFormatter.dateFormat.
			String eventTime = "N/A";
			if(routine != null && routine.getCreatedTimeStamp() > 0L)
				eventTime = new SimpleDateFormat(AlertFormatter.dateFormat).format(new Date(  routine.getCreatedTimeStamp() ) );
			info.addInfo("DATA_INFO", "EVENT_TIME", eventTime);
			Set dataFilterIds = trans.getRoutineFilters(routine.getRoutineParadigm().getId());
			
			Set dataFilters = rep.getDataFilterManager().getFiltersOfType(dataFilterIds, true, false);
			
			
			Filter[] filters = (Filter[])dataFilters.toArray(new AtomicDataFilter[dataFilters.size()]);
			// Filters are tried in array order and the first match returns at once, so later
			// filters are not evaluated. Each one is evaluated through its clone rather than the
			// instance returned by the filter manager.
			for(int i = 0;i < filters.length; i++){
				Filter filter = (Filter) filters[i].clone();
				RoutineStatus result1 = RoutineDataStatusLogic.OK_DATA_STATUS;
				String filterInformation = "";
				if(filter instanceof AtomicDataFilter){
					// An atomic filter is tested against the routine itself. On a match, the first
					// filter collection of its record filter, if there is one, supplies the filter
					// information text, and the routine is marked with the routine error status
					// before returning.
					if(((AtomicDataFilter)filter).accept(routine)){
						AtomicDataFilter f = (AtomicDataFilter)filter;
						FilterManager filterMgr = f.getRecordFilter();
						if(filterMgr != null && filterMgr.getFilterCollections() != null){
							List fc = filterMgr.getFilterCollections();
							if(fc != null && fc.size() > 0)
								filterInformation = FilterHelper.getFilterInformation((FilterCollection)fc.get(0));
						}
						result1 = RoutineDataStatusLogic.ERROR_DATA_STATUS;
						info.addInfo("DATA_INFO", "FILTER_INFO", filterInformation.trim() );
						resultWrapper.setStatusInfo(info);
						resultWrapper.setStatus(ERROR_DATA_STATUS);
						routineDataStatusLogic.updateRoutineStatus(routine, result1,
							dataRep);
						return resultWrapper;
					}
				}else{
					// Any other filter is tested against the parent transaction wrapped with the
					// session runtime. A match reports an error with empty filter information in a
					// fresh info object, so the event time recorded above is dropped.
					TransactionWrapper transWrapper = new TransactionWrapper(routine.getParentTransaction(), dsr);
					if(filter.accept(transWrapper)){
						result1 = RoutineDataStatusLogic.ERROR_DATA_STATUS;
						resultWrapper.setStatus(ERROR_DATA_STATUS);
						filterInformation = "";
						info = new TransactionDataStatusInfo();
						info.addInfo("DATA_INFO", "FILTER_INFO", filterInformation.trim() );
						resultWrapper.setStatusInfo(info);
						routineDataStatusLogic.updateRoutineStatus(routine, result1,
							dataRep);
						return resultWrapper;
					}
				}
			}

			NodeRuntimeInstance target;
			// Reached only when no filter matched. Inner edges are followed recursively and the
			// first error returned ends the search; otherwise the result is that of the last inner
			// target visited, or OK when there is none.
			List list = dataRep.outgoingEdgesOf(node);

			NodeLogicEdge nodeEdge;
			for (int i = 0; i < list.size(); i++)
			{
				nodeEdge = (NodeLogicEdge) list.get(i);

				if (nodeEdge instanceof InnerLogicEdge)
				{
					InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
					target = edge.getTargetNode();
					resultWrapper = getDataStatusForRoutine(target, dataRep, configRep);

					if (resultWrapper.getStatus() == ERROR_DATA_STATUS)
						return resultWrapper;		
				}
			}
		}

		return resultWrapper;

	}

}
