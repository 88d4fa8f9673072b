/*
 * An executer whose process step only fetches the DataFlowManager singleton, prints an empty line
 * and returns null as its result.
 */
package zalmerio.middleware.bl.test;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class InvokeFuncBEExecuter extends BEExecuter {
	public InvokeFuncBEExecuter() {
		
	}

	@Override
	protected Object executeProcess() throws Exception {
		
		DataFlowManager.getInstance();
		
		System.out.println();
		return null;
	}
}
