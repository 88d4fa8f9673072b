/*
 * Extends the SQL log pumper so the queries and their target paths come from the report
 * configuration, held as parallel arrays in which sqls[i] writes to targets[i]. setConfiguration
 * fills both arrays from the PumpingData children, and getConfiguration writes them back as a
 * Query CDATA child plus a TargetPath attribute for each pair. updateLbms copies the base class's
 * log browsers into a local array that the overridden getLbmsCount and getLbm then serve, and
 * clearLbms empties it. runSqls runs each query against db and records failures in the job status.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.util.XMLUtil;

public class SQLReportsPumperManager extends SQLogPumperManager {

	Logger log = Logger.getLogger(SQLReportsPumperManager.class);

	public static final String SQL_PUMPER_ELE = "PumpingData";

	public static final String TARGET_ELE = "TargetPath";

	protected LogBrowsingManager lbms[] = null;

	protected String sqls[] = null;

	protected String targets[] = null;

	public SQLReportsPumperManager() {
		super();
		// Gives this pumper its own JobStatus, which receives the per-query messages added in
		// runSqls.
		status = new JobStatus();
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		// Needs sqls and targets set and of equal length, as setConfiguration leaves them.
		for (int i = 0; i < sqls.length; i++) {
			Element pumpingDataElem = doc.createElement(SQL_PUMPER_ELE);
			Element queryElem = doc.createElement("Query");
			queryElem.appendChild(doc.createCDATASection(sqls[i]));
			pumpingDataElem.appendChild(queryElem);
			pumpingDataElem.setAttribute(TARGET_ELE, targets[i]);
			e.appendChild(pumpingDataElem);
		}
		return e;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Each PumpingData element becomes one query/target pair; with none, both arrays are empty
		// rather than null.
		List list = XMLUtil.getChildsElementsByTagName(elem, SQL_PUMPER_ELE);
		sqls = new String[list.size()];
		targets = new String[list.size()];

		for (int i = 0; i < sqls.length; i++) {
			Element e = (Element) list.get(i);
			sqls[i] = XMLUtil.getElementData(XMLUtil.getFirstElementByTagName(
					e, "Query"));
			targets[i] = e.getAttribute(TARGET_ELE);
		}
	}

	public void updateLbms() {
		// Reads through super so the copy is built from the base class's list and not from this
		// class's overrides, which would read the still-empty lbms.
		lbms = new LogBrowsingManager[super.getLbmsCount()];
		for (int i = 0; i < lbms.length; i++) {
			lbms[i] = super.getLbm(i);
		}
	}

	public void clearLbms() {
		// An empty array, not null, so getLbmsCount returns 0 after clearing.
		lbms = new LogBrowsingManager[0];
	}

	/**
	 * @return the logs
	 */
	public LogBrowsingManager[] getLogs() {
		return lbms;
	}

	/**
	 * @param lbms
	 *            the logs to set
	 */
	public void setLogs(LogBrowsingManager[] lbms) {
		this.lbms = lbms;
	}

	/**
	 * @return the sqlQueries
	 */
	public String[] getSqlQueries() {
		return sqls;
	}

	/**
	 * @param sqls
	 *            the sqlQueries to set
	 */
	public void setSqlQueries(String[] sqls) {
		this.sqls = sqls;
	}

	/**
	 * @return the targetPaths
	 */
	public String[] getTargetPaths() {
		return targets;
	}

	/**
	 * @param targets
	 *            the targetPaths to set
	 */
	public void setTargetPaths(String[] targets) {
		this.targets = targets;
	}

	@Override
	public int getLbmsCount() {
		// Served from the local copy, so updateLbms or setLogs must run first; until then lbms is
		// null.
		return lbms.length;
	}

	@Override
	public LogBrowsingManager getLbm(int index) {
		return lbms[index];
	}

	@Override
	protected void runSqls(DBManager[] dbManagers) throws Exception {

		for (int i = 0; i < sqls.length; i++) {
			// The query actually run is the one returned by updateSql, while the status message
			// below shows the raw configured text.
			String sql = updateSql(sqls[i], dbManagers);
			if (log.isDebugEnabled()) {
				log.debug("running sql query = " + sql);
			}

			// run the sql query;
			status.addStatus("Excecuting query - (" + sqls[i] + ")");
			// Each target is resolved under getTargetLocation(); for example, location data and
			// target t.csv give data/t.csv.
			File targetFile = new File(getTargetLocation(), targets[i]);
			lastQueryResultCount = db.putQueryResultAtLocation(sql, targets[i],
					targetFile, filterCol);

			// A failed query marks the whole status as failed, but the loop still runs the
			// remaining queries.
			if (!db.verifyQuery()) {
				log.error("Failed to run sqls " + sql);
				status.addStatus("Query Failed");
				status.setFailed(true);
			}
		}

		// The finish message is added only when no query failed.
		if (!status.isFailed()) {
			status.addStatus("Finish running query");
		}

	}

}
