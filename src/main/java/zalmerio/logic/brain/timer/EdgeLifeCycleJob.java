/*
 * Runs due edge time rules for one LifeCycleData outside Quartz, whose execute is empty here. Each
 * executeRule step takes the head edge of the list chosen by indexToRun and runs the matching rule
 * only when it is due.
 */
package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.util.LogicMediaManager;

public class EdgeLifeCycleJob extends LifeCycleJob {

	@Override
	public void execute(JobExecutionContext context) {
	}

	public void executeEdgesRule(LifeCycleData data, long time) {
		// indexToRun is not changed here, so this drains only that one list, head by head, while
		// each head stays due.
		while (executeRule(data, time)) {
		}
	}

	protected boolean executeRule(LifeCycleData data, long time) {
		RoutineLogicEdge edge = null;
		int index = data.getIndexToRun();
		if (index < 0) {
			return false;
		}
		LinkedList<RoutineLogicEdge> list = (LinkedList<RoutineLogicEdge>) data.getLogics()[index];
		if (list.isEmpty()) {
			return false;
		}
		edge = list.getFirst();
		if (edge == null) {
			return false;
		}
		EdgeTimeRule rule = (EdgeTimeRule) data.getRules()[index];
		long interval = rule.calculateNextActivationInterval(edge, time);
		if (interval <= 1) {
			// The edge is removed before its rule runs, so a rule that throws does not leave the
			// edge at the head to be retried.
			list.removeFirst();
			DBMedia db = null;
			try {
				rule.execute(edge, time);
			} finally {
				if (db != null) {
					LogicMediaManager.getInstance().closeMedia(db);
				}
			}
			return true;
		}
		return false;
	}
}
