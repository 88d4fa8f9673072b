/*
 * Decides whether a module member counts as selected, relative to a context object id set first;
 * filter ids default to absent.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs;

import zalmerio.eye.ModuleMember;

public interface ILogsSelectedLogic {
	public boolean isSelected(ModuleMember moduleMember);
	public void setContextObjectId(String id);
	default public boolean hasFilterIds() {return false;}
}
