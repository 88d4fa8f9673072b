/*
 * Builds an EdgeTimeAlert from a rule-driven status change. It copies the edge that is the event's
 * context source and the life cycle of the EdgeTimeRule that caused the change, then tags the
 * alert with the key from buildAlertKey.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.EdgeTimeAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.status.RuleStatusChangedEvent;
import zalmerio.logic.status.StatusChangedEvent;

public class EdgeTimeAlertAdapter extends TimeAlertAdapter
{	
	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep)
	{		
		// The event must be a RuleStatusChangedEvent whose context source is a RoutineLogicEdge
		// and whose cause source is an EdgeTimeRule. Otherwise a cast throws ClassCastException.
		RuleStatusChangedEvent ruleEvent = (RuleStatusChangedEvent)event;
		EdgeTimeAlert alert = new EdgeTimeAlert(_dataRep);

		/*set edge*/
		RoutineLogicEdge edge = (RoutineLogicEdge)event.getContextSource();
		alert.setEdge(edge);

		/*set lifecycle*/		
		EdgeTimeRule timeRule = (EdgeTimeRule)ruleEvent.getRuleEventCause().getSource();
		alert.setLifeCycle(timeRule.getLifeCycle());

		alert.setEventType(buildAlertKey(event));
		return alert;
	}
}
