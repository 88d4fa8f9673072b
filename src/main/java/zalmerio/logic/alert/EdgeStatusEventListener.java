/*
 * Reacts to an edge routine's status change. Events missing a type, a source routine or either
 * status are ignored. Otherwise it asks the routine's paradigm whether actions are attached to the
 * "type_old_new" key. If they are, it builds the alert with the Edge adapter and hands it to the
 * repository's alerts handler.
 */
package zalmerio.logic.alert;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.status.Status;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;

public class EdgeStatusEventListener implements StatusChangedListener {
	
	protected BrainSessionDataRepository brainDataSesRepository; 
	
	public EdgeStatusEventListener(BrainSessionDataRepository _brainDataSesRepository) {
		brainDataSesRepository = _brainDataSesRepository;
	}
	
	@Override
	public void statusChanged(StatusChangedEvent evt) {
		String eventType = evt.getStatusType();
		// The event source must be a RoutineLogicEdge, or this cast throws ClassCastException.
		RoutineLogicEdge routine = (RoutineLogicEdge)evt.getContextSource();
		
		if (eventType == null || routine== null)
			return;
		
		//get the old and the new statuses 
		Status newStat = evt.getNewStatus();
		Status oldStat = evt.getOldStatus();
		
		if (oldStat == null || newStat == null)
			return;
		
		// check if we have alerts that attached on this status change
		boolean isContainAlert = routine.getParadigm().isContainActions(AlertAdapter.createActionsKeyForAlert(eventType,oldStat.getStatus(), newStat.getStatus()));
		
		if (!isContainAlert)
			return;
		
		// get the suitable adapter
		AlertAdapter adapter = AlertStatusAdapterFactory.getAlertAdapterForEdgeEvent(evt);
		
		// A null adapter means no "Edge_" key matches the status type; only "Edge_3" is
		// registered, so other edge transitions send nothing.
		if (adapter!= null) {
			
			//build the alert
			LogicAlert alert = adapter.buildAlert(evt,brainDataSesRepository);

			//send the alert
			brainDataSesRepository.getAlertsHandler().createNewAlert(alert);
		}

		return;
	}
	
}
