/*
 * Life-cycle rule over edges: it measures how long an edge has taken since its source was created
 * and fires a result with status 2 when that exceeds the configured life cycle.
 * calculateNextActivationInterval reports the time left before a routine edge's source reaches
 * that limit.
 */
package zalmerio.logic.edge.rules;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.RuleResult;

public class EdgeTimeRule extends LifeCycleRule implements EdgeRule {
	public static final String EDGE_LIFE_CYCLE_TYPE = "EdgeLifeCycle";

	@Override
	public void execute(NodeLogicEdge edge) {
		execute(edge, System.currentTimeMillis());
	}

	public void execute(NodeLogicEdge edge, long time) {

		if (edge == null) {
			return;
		}
		
		NodeRuntimeInstance target=edge.getTargetNode();
		NodeRuntimeInstance source=edge.getSourceNode();
		if (source==null || target==null) {
			return;
		}
		long created=source.getCreatedTimeStamp();
		long period=time-created;

		if (target.getId()!=null) {
			// existing target: measure from source creation to target creation
			period=target.getCreatedTimeStamp()-created;	
		}
		else {
			// A target without an id is skipped when it has no paradigm or its paradigm passes
			// isLogicFromType(1L); otherwise the period runs from the source's creation up to
			// time.
			NodeModelParadigm paradigm=target.getParadigm();
			if  (paradigm==null || paradigm.isLogicFromType(1L)) {
				return;
			}
		}
		// For example, with the source created at 1000, time 5000, a life cycle of 3000 and a
		// target without an id, the period is 4000, which exceeds 3000, so a result carrying 4000
		// is fired.
		if (period > getLifeCycle()) {

			RuleResult result = new RuleResult();
			result.setData(new Long(period));
			result.setStatus(2);
			result.setSource(this);
			result.setContextSource(edge);
			fireExecutionStatus(result);

		}
	}
	public long calculateNextActivationInterval(RuntimeInstance entity) {
		return calculateNextActivationInterval(entity, System.currentTimeMillis());
	}

	@Override
	public long calculateNextActivationInterval(RuntimeInstance entity, long time) {
		if (entity==null) {
			return -1;
		}
		RoutineLogicEdge edge=(RoutineLogicEdge)entity;
		Routine source=edge.getSourceRoutine();
		if (source==null) {
			return -1;
		}
		long created=source.getCreatedTimeStamp();
		if (created==-1) {
			return -1;
		}
		// With creation at 1000, a life cycle of 3000 and time 2500, this gives 1500; the value
		// turns negative once the limit has passed, while -1 also marks a missing entity, source
		// or creation time.
		long period=created+getLifeCycle();
		return period-time;
	}

}
