package zalmerio.logic.rules;

import zalmerio.logic.common.NodeRuntimeInstance;

/**
 * LogicRule is a logic rule that can be executed for a node runtime instance
 */

public interface LogicRule  extends Rule {
	/**
	 * Runs this rule against a node runtime instance.
	 */
	public void execute(NodeRuntimeInstance node);
}
