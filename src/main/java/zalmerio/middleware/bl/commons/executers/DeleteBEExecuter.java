/*
 * Runs a delete by returning the subclass's deleteData result directly, without the view-building
 * step that the edit and save executers apply.
 */
package zalmerio.middleware.bl.commons.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class DeleteBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		return deleteData();
	}

	protected abstract Object deleteData() throws Exception;
	protected void runDelete() {
		// Intentionally left blank
	}
}
