/*
 * Base Quartz job for time-sliced aggregation. execute stores the job detail and calls aggregate,
 * which asks the subclass for the last aggregation time and the period length, then calls
 * aggregateForPeriod once for each whole period between then and now. The constructor opens one
 * shared connection, dbcon, from the DataServicesConfiguration account. getMedia opens further
 * media and records them in medias. closeMedias closes their connections after each period and
 * again at the end, and aggregate closes dbcon when it finishes.
 */
package zalmerio.logic.data.aggregation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.data.DataServicesConfiguration;

public abstract class AggregationUnit implements Job {

	Logger log = Logger.getLogger(AggregationUnit.class);

	Connection dbcon = null;

	private final List<DBMedia> medias = new ArrayList<DBMedia>();

	protected String id;
	protected String name;
	
	protected JobDetail details = null;

	protected AggregationUnit() {
		initConnection();
	}

	public void aggregate() {
		long now = System.currentTimeMillis();
		long last = getLastAggregationTime();
		long period = computeAggregationPeriod();
		long end;
		// Only whole periods are processed. For a daily unit whose last time is 2.5 days before
		// now, the loop runs twice, for [last, last+1d] and [last+1d, last+2d], and the remaining
		// half day waits for a later run. Because the comparison is strict, a period ending
		// exactly at now is also left for later.
		while (last + period < now) {
			end = last + period;
			aggregateForPeriod(last, end);
			// Closing after each period stops connections opened by getMedia from piling up across
			// many periods.
			closeMedias();
			last = end;
		}
		closeMedias();
		try {
			dbcon.close();
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	protected void initConnection() {
		DBAccount account = DataServicesConfiguration.getInstance()
				.getDbDataAccount();
		DBMedia media = new DBMedia();
		// On failure dbcon stays null. The error is only logged and the constructor still
		// completes.
		if (!media.connect(account)) {
			log.error("Couldnt connect to db! " + this.getName()
					+ " aggregation failed!");
			return;
		}
		dbcon = media.getConnection();
	}
	
	protected DBMedia getMedia() {
		DBMedia result = null;
		DBAccount account = DataServicesConfiguration.getInstance()
				.getDbDataAccount();
		// Returns null when no account is configured or the connection fails. A connected media is
		// tracked so that closeMedias can close its connection.
		if (account != null) {
			result = new DBMedia();
			if (!result.connect(account)) {
				return null;
			}
			medias.add(result);
		}
		return result;
	}

	private void closeMedias() {
		for (DBMedia m : medias) {
			try {
				Connection c = m.getConnection();
				// Closes only the JDBC connection of each tracked media; clear then drops the
				// references so the next period starts empty.
				if (c != null)
					c.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
		medias.clear();
	}

	protected PreparedStatement createPreparedStatment(DBMedia db,
			String query, boolean returnGenerated) {
		// Returns null for a media that is not connected, and also when prepareStatement throws,
		// since that is only printed. Callers then fail on their first setter call, inside their
		// own catch blocks.
		if (!db.isConnected())
			return null;
		PreparedStatement result = null;
		try {
			if (returnGenerated)
				result = db.getConnection().prepareStatement(query,
						Statement.RETURN_GENERATED_KEYS);
			else
				result = db.getConnection().prepareStatement(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public abstract void aggregateForPeriod(long start, long end);

	public abstract long getLastAggregationTime();

	public abstract long computeAggregationPeriod();

	public long computeNextAggregationTime() {
		// Queries the last aggregation time again on every call.
		return getLastAggregationTime() + computeAggregationPeriod();
	}

	public void execute(JobExecutionContext context) {
		details = context.getJobDetail();
		aggregate();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
