/*
 * Runs SQL queries over report logs. setConfiguration builds an SQLReportsPumperManager from the
 * PumperManager child and keeps the per-log FilterConverterCollections keyed by log id. run copies
 * the pumper's log browsers, applies the report's filters, converted for each log, to its data
 * source and active filter collection, then pumps the query results into the runtime's data folder
 * and disposes the log browsers. stop() raises the cancel flag and stops pumping under the same
 * lock run holds when deciding whether to start.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.reports.util.FilterConverterCollection;
import zalmerio.eye.util.XMLUtil;

public class SqlOnLogsTask extends ReportTask {

	public static final String SQL_ON_LOGS_TASK_TAG = "SqlOnLogsTask";

	SQLReportsPumperManager pumperMgr = null; // Manager for SQL

	/**
	 * Keys are log ids; a later converter with the same id replaces the earlier one.
	 */
	HashMap map = new HashMap(); // Handles the filter option of the SQL

	public SqlOnLogsTask() {
		super();
	}

	public SqlOnLogsTask(SQLReportsPumperManager pumperMgr) {
		this.pumperMgr = pumperMgr;
	}

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		Element e = XMLUtil.getFirstElementByTagName(elem, "PumperManager");
		super.setConfiguration(e);
		// A new pumper replaces any one passed to the constructor.
		pumperMgr = new SQLReportsPumperManager();
		pumperMgr.setConfiguration(e);

		List list = XMLUtil.getChildsElementsByTagName(elem,
				"FilterConverterCollection");
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			FilterConverterCollection filterCol = new FilterConverterCollection();
			filterCol.setConfiguration(e);
			map.put(filterCol.getLbmId(), filterCol);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if (pumperMgr != null) {
			// Without a pumper, only the filter converters are written.
			e.appendChild(pumperMgr.getConfiguration(doc));
		}

		Iterator iter = map.values().iterator();
		while (iter.hasNext()) {
			FilterConverterCollection filterConv = (FilterConverterCollection) iter
					.next();
			Element elem = filterConv.getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		return e;
	}

	@Override
	public void run(JobStatus jobStatus) {
		File dataDir = new File(subReportRuntime.getBaseFile(), "data");
		dataDir.mkdirs();

		if (pumperMgr != null) {
			// Must come first, because getLbmsCount and getLbm read the copy this builds.
			pumperMgr.updateLbms();
			for (int i = 0; !isCanceled && i < pumperMgr.getLbmsCount(); i++) {
				LogBrowsingManager lbm = pumperMgr.getLbm(i);
				// update filter

				FilterCollection fc = getGenerator().getSubReport().getReport()
						.getFiltersCollection();
				if (lbm != null && fc != null) {

					// Cloned so each log's conversion starts from the report's own filters and not
					// from a previous log's result.
					fc = (FilterCollection) fc.clone();
					FilterConverterCollection filterCol = (FilterConverterCollection) map
							.get(lbm.getId());
					if (filterCol != null) {
						// Logs without a converter, or whose conversion returns null, are pumped
						// unfiltered.
						FilterCollection newFc = filterCol.updateFilter(fc);
						if (newFc != null) {

							lbm.getDefaultLinearDataBuilder()
									.getLinearDataSource()
									.filterDataSource(newFc);
							try {
								lbm.getDefaultLinearDataBuilder()
										.getLinearDataSource().update();
								// An empty filtered source sets the runtime message to
								// missingResource; an update failure is only printed and the log
								// is still processed.
								if (lbm.getDefaultLinearDataBuilder()
										.getLinearDataSource().getSize() == 0) {
									getSubReportRuntime().setMessage(
											"missingResource");
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							lbm.setUseFastDate(false);

							// The converted filters are also added to the active collection, and
							// an empty collection is created and registered when the active id
							// finds none.
							FilterManager fman = lbm.getFilterManager();
							FilterCollection col = fman
									.getFilterCollectionById(fman
											.getActiveFilterId());
							if (col == null) {
								col = new FilterCollection();
								fman.addFilterCollection(col);
							}
							List list = newFc.getFilters();
							for (int j = 0; j < list.size(); j++) {
								col.addFilter((Filter) list.get(j));
							}
							col = fman.getFilterCollectionById(fman
									.getActiveFilterId());

						}
					}

				}
			}
			// Shares the lock with stop() for the cancel check; the pumping itself runs outside it.
			boolean startPumping;
			synchronized (this) {
				startPumping = !isCanceled;
				if (startPumping) {
					pumperMgr.setWorkOnBackground(false);
					// runSqls resolves every target path under this location, which is the data
					// folder created at the start of run.
					pumperMgr.setTargetLocation(dataDir.getAbsolutePath());
				}
			}
			if (startPumping) {
				pumperMgr.startPumpingData();
			}
			// Disposal stops at a cancel, but clearLbms below still drops every reference.
			for (int i = 0; !isCanceled && i < pumperMgr.getLbmsCount(); i++) {
				LogBrowsingManager lbm = pumperMgr.getLbm(i);
				if (lbm != null) {
					lbm.dispose();
				}
			}
			pumperMgr.clearLbms();

		}
	}

	@Override
	public void stop() {
		// Once pumperMgr is set, stopPumpingData can reach a pumping run already started, while
		// the cancel flag keeps a pending run from starting.
		super.stop();
		synchronized (this) {
			if (pumperMgr != null) {
				pumperMgr.stopPumpingData();
			}
		}
	}
}
