/*
 * Adds no behavior and inherits all processing from MultiPatternsLogAdminHandler.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import zalmerio.eye.knowledge.log.prepattern.impl.MultiPatternsLogAdminHandler;

public class AppPatternLogAdminHandler extends MultiPatternsLogAdminHandler {

	public AppPatternLogAdminHandler() {
		super();
	}

}
