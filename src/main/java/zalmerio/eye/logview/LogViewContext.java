/*
 * Holds the state of one log view as public mutable fields: the query, the browsing manager, the
 * last built LogEyeModel, indexing status and helpers, view type and UI options. It has no
 * behavior, so callers read and write the fields directly. The constants give a context key, two
 * view type codes and three codes named NEVER, WHEN_NOT_INDEXED and BY_STATUS.
 */
package zalmerio.eye.logview;

import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.ComputationResultView;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class LogViewContext
{

	public final static String LOG_CONTEXT = "LOG_CONTEXT";
	public final static int TABLE_VIEW_TYPE = 1;
	public final static int EVENTS_VIEW_TYPE = 2;

	public final static int NEVER = 0;
	public final static int WHEN_NOT_INDEXED = 1;
	public final static int BY_STATUS = 2;

	public LogViewQueryInfo query;
	public LogBrowsingManager lbm;
	public int calls = -1;
	public int cal;
	public String logId;
	public LogEyeModel lastModel;
	public boolean refreshMenu = false;
	public boolean justRefresh = false;
	public boolean isOlap = false;
	public String zoomOutUrl;
	public boolean disableZoomOut = false;
	public boolean useQuickFilter = false;
	public DataReferenceBuilder dfBuilder;
	public IndexStatus indexStatus;
	public boolean runIndexing;
	public boolean rememberAnswer;
	public String indexLog;
	public String queryStr;
	public boolean regExpOk;
	/**
	 * Holds one of the view type codes and starts as the table view.
	 */
	public int viewType = TABLE_VIEW_TYPE;
	public boolean isFirst;
	public Set slidesOpen;
	public boolean showReload = false;
	public String forward;
	public boolean addfilter;
	public boolean useQueryInSession = false;
	public boolean zoomOutFromMainViewPage = false;
	public LogViewIndexHelper indexHelper;
	public ComputationResultView computationResultView;
	public String snapshotID;
}
