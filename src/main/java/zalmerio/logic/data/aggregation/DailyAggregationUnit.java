/*
 * Aggregates status counts per day. For each period it reads the paradigm id list, creates one
 * daily aggregation row per paradigm, and stores a count row under that row's id for each status
 * dimension and value pair of the paradigm. All SQL text is looked up by name in the "aggregation"
 * module through SQLManager. Parameterless queries run on the shared dbcon, while parameterized
 * ones run on a media from getMedia, whose connections the base class closes after each period.
 * The last aggregation time is the endTime of the newest daily entry, and when none is found it
 * falls back to one period plus one second before now.
 */
package zalmerio.logic.data.aggregation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class DailyAggregationUnit extends AggregationUnit {

	protected static final String AGGREGATION_SQL_MODULE = "aggregation";

	public DailyAggregationUnit() {
		super.setName("DailyAggregationUnit");
	}

	public long computeAggregationPeriod() {
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int before widening to long.
		return 1000 * 60 * 60 * 24;
	}

	public void aggregateForPeriod(long start, long end) {
		String[] paradigm = createParadigmList();
		String id;
		// createParadigmList returns null when no media is available or its query failed.
		if (paradigm == null || paradigm.length == 0)
			return;
		for (int i = 0; i < paradigm.length; i++) {
			// When the entry could not be created the id is "-1", and result rows are still
			// written under that id.
			id = createAggrregationEntryInDb(paradigm[i], start, end, 1);
			aggregateForParadigmId(id, paradigm[i], start, end);
		}
	}

	private void aggregateForParadigmId(String aggId, String pid, long start,
			long end) {
		// A null result means no media or a failed query, and then nothing is stored for this
		// paradigm.
		ResultSet rs = getParadigmStatusDimValue(pid);
		if (rs == null)
			return;
		int dimId,valId, count ;
		try {
			while (rs.next()) {
				dimId = rs.getInt("statusId");
				valId = rs.getInt("statusValueId");
				// Only pid, dimId and valId are bound in that query; start and end are not passed
				// to the statement. A missing row or a failure gives -1, which is still inserted.
				count = getAggregationForParadigm(pid, dimId, valId, start, end);
				insertAggrregationResultToDb(aggId,dimId,valId,count);
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	private String createAggrregationEntryInDb(String pid, long start,
			long end, int type) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager
						.getInstance().getSql(db, AGGREGATION_SQL_MODULE,
								"createAggrregationDailyEntry"), false);
				stat.setLong(1, start);
				stat.setLong(2, end);
				stat.setLong(3, Long.parseLong(pid));
				stat.setInt(4, type);
				stat.execute();
				stat.close();
				// The new row's id is read back by a separate query instead of from generated
				// keys. On any failure result stays -1, so "-1" is returned.
				result = getLastAggregationId();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return String.valueOf(result);
	}

	public int getLastAggregationId() {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				// Runs on the shared dbcon; db is used here only to look up the SQL text.
				Statement st = dbcon.createStatement();
				ResultSet rs = st.executeQuery(SQLManager.getInstance().getSql(
						db, AGGREGATION_SQL_MODULE,
						"getLastAggregationDailyId"));
				if (rs.next()) {
					result = rs.getInt(1);
				}
				st.close();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return result;
	}

	private boolean insertAggrregationResultToDb(String aggId, int dimId,
			int valId, int count) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager
						.getInstance().getSql(db, AGGREGATION_SQL_MODULE,
								"insertStatusAggregationDaily"), false);
				stat.setLong(1, Long.parseLong(aggId));
				stat.setLong(2, dimId);
				stat.setLong(3, valId);
				stat.setLong(4, count);
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
				return false;
			}
		}
		// Also returns true when no media is available, because no insert was attempted.
		return true;
	}

	private int getAggregationForParadigm(String pid, int dimId, int valId,
			long start, long end) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager
						.getInstance().getSql(db, AGGREGATION_SQL_MODULE,
								"getAggregationForParadigm"), false);
				stat.setLong(1, Long.parseLong(pid));
				stat.setLong(2, dimId);
				stat.setLong(3, valId);
				ResultSet rs = stat.executeQuery();
				if (rs.next()) {
					result = rs.getInt("aggregatedResult");
				}
				stat.close();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return result;
	}

	private ResultSet getParadigmStatusDimValue(String pid) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager
						.getInstance().getSql(db, AGGREGATION_SQL_MODULE,
								"getParadigmStatusDimValue"), false);
				stat.setLong(1, Long.parseLong(pid));
				return stat.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
				return null;
			}
		}
		return null;
	}

	private String[] createParadigmList() {
		String[] paraIdList = null;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				Statement stmt = dbcon.createStatement();
				ResultSet rs = stmt.executeQuery(SQLManager.getInstance()
						.getSql(db, AGGREGATION_SQL_MODULE, "createParadigmList"));
				ArrayList list = new ArrayList();
				while (rs.next()) {
					// Ids are read as ints and kept as strings, and callers parse them back with
					// Long.parseLong.
					list.add(String.valueOf(rs.getInt(1)));
				}
				rs.close();
				stmt.close();
				paraIdList = (String[]) list
						.toArray(new String[list.size()]);
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return paraIdList;
	}

	public long getLastAggregationTime() {
		int id = getLastAggregationId();
		DBMedia db = getMedia();
		if (db != null) {
			try {
				Statement stmt = dbcon.createStatement();
				// The id is appended directly to the SQL text, so a failed id lookup produces a
				// query ending in -1.
				ResultSet rs = stmt.executeQuery(SQLManager.getInstance()
						.getSql(db, AGGREGATION_SQL_MODULE,
								"getLastAggregationDailyTime")
						+ id);
				if (rs.next()) {
					return rs.getLong("endTime");
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		// Fallback example: last = now - 86,400,000 - 1000, so last + period = now - 1000 < now.
		// aggregate then runs exactly one daily period, ending one second before now.
		return System.currentTimeMillis() - computeAggregationPeriod() - 1000;
	}
}
