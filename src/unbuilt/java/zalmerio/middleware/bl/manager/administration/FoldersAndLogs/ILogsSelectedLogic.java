/*
 * Contract for judging whether a module member is selected, with a settable context object id.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs;

import zalmerio.eye.ModuleMember;

public interface ILogsSelectedLogic {
	public boolean isSelected(ModuleMember moduleMember);

	public void setContextObjectId(String contextObjectId);
}
