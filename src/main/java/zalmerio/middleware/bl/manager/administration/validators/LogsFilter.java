/*
 * Drops FoldersAndLogs entries whose type is exactly "log" and keeps everything else, including
 * objects of other classes. The match is case-sensitive, so a type of "Log" is kept.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;

public class LogsFilter implements ModelFilter {

	@Override
	public boolean filter(Object dataFilter) {
		if (dataFilter instanceof FoldersAndLogs) {
			FoldersAndLogs folderOrLog = (FoldersAndLogs) dataFilter;
			if (folderOrLog.getType().equals("log")) {
				return false;
			}
		}
		return true;
	}

}
