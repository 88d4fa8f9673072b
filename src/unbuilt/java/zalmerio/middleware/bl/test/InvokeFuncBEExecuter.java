/*
 * Test executer that gets the data flow manager instance, runs the basic configuration test from
 * DataFlowTest, prints an empty line and returns null.
 */
package zalmerio.middleware.bl.test;

import test.xpolog.dataflow.DataFlowTest;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class InvokeFuncBEExecuter extends BEExecuter
{

	@Override
	protected Object executeProcess() throws Exception
	{
		DataFlowManager.getInstance();
		 new DataFlowTest().basicConfTest();
		System.out.println();
		
		return null;
	}
}
