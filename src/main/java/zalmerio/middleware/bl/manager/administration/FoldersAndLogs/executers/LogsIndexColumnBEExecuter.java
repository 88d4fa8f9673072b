/*
 * Lists the columns of one log's record mask as LogColumnInfo entries with position id, name and
 * column type. The type is the only field that LogsColumnsBEExecuter does not fill.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogColumnInfo;

public class LogsIndexColumnBEExecuter extends ListViewBEExecuter {
	private String logId;

	@Override
	protected List<Object> getListModel() throws Exception {
		// An empty or missing id throws a MiddlewareException; otherwise it is normalized with
		// getCoreId before the lookup.
		if (logId != null && !logId.isEmpty()) {
			logId = FoldersAndLogsHelper.getCoreId(logId);
		} else {
			throw new MiddlewareException("Could not get logs column: log id can not be empty");
		}

		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		List<Object> result = new ArrayList<Object>();

		// A log with no LogBrowsingManager yields an empty list rather than an error. Ids are
		// zero-based positions as strings, so a three-column mask gives "0", "1" and "2", each
		// with its type and name.
		if (lbm != null) {
			RecordMask mask = lbm.getRecordMask();

			for (int i = 0; i < mask.getCulomnsNumber(); i++) {
				LogColumnInfo logColumnInfo = new LogColumnInfo();

				logColumnInfo.setId(String.valueOf(i));
				logColumnInfo.setType(mask.getMaskColumn(i).getType());
				logColumnInfo.setName(mask.getMaskColumn(i).getName());
				result.add(logColumnInfo);
			}
		}

		return result;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
