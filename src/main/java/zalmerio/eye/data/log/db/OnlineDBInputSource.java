/*
 * Reads the rows of a configured SQL query as a movable cursor over a window of rows held in
 * memory, and fetches further pages from the database when the position leaves that window.
 * executeQuery resets the source, may count the rows, and loads the metadata and first window
 * through initData. next and prev then walk the held DataResult list; for sources without a row
 * cap they call updateData, which rewrites the query with conditions on the key columns relative
 * to the current row and refills the window through fillData. Every held row carries an
 * OnlineDBDataReference with its key values, position and repeat counts that tell equal-key rows
 * apart, and goToByRef, getRef and count use these references to return to or measure positions.
 * Long statements and reads run under ConnectionWatcher threads that cancel them and close the
 * source after a timeout, and all these calls share the window, pointer and current row, while
 * only executeQuery takes executeLock.
 */
package zalmerio.eye.data.log.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Fields such as sql, db, maxRows, columnIndexes, columnIndexesTypes, dataViewMode, metaData,
 * filter, dateIndex, executionTime and log come from the superclasses. A maxRows of -1 turns on
 * paging through updateData, while a positive value fixes the window at that many rows, read once.
 */
public class OnlineDBInputSource extends AbstractDbInputSource {
	/**
	 * Used only by createOutQuery, to print date parameters into the logged copy of a query.
	 */
	protected static final SimpleDateFormat debugDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
	/**
	 * Turns on the System.out tracing that runs beside the debug log.
	 */
	protected boolean doPrint = false;
	/**
	 * Rows currently held, each a DataResult in query order. pointer indexes this list, and
	 * fillData0 replaces the whole list on every fill.
	 */
	protected ArrayList data = new ArrayList();
	/**
	 * Serializes executeQuery runs; the paging methods do not take this lock.
	 */
	protected Object executeLock = new Object();
	protected boolean isUnique = false;
	/**
	 * When set, the database's row id column is appended to every ordering, so rows with equal key
	 * values keep a fixed order.
	 */
	protected boolean addDataBaseOID = false;
	/**
	 * Total row count, set by the count query in updateMaxResults or to the window size after a
	 * limited execute. size() falls back to data.size() while this is not positive, and goToEnd
	 * puts the pointer here.
	 */
	protected long length = -1;
	/**
	 * Index in data of the row the next call to next() returns; prev() steps it back first, so 0
	 * means nothing precedes it in the window.
	 */
	protected long pointer = 0;
	/**
	 * Last row handed out, or a marker without row data: type 2 for the start, END_RESULT_TYPE for
	 * the end, or a reference installed by goToByRef. Its ref supplies the key values that
	 * updateData pages from.
	 */
	protected DataResult currDataResult = null;
	/**
	 * Row cap for fills when maxRows is -1; updateData also uses it to decide how many held rows
	 * to keep.
	 */
	protected int unlimitMaxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.unlimitMaxRows",1050);
	/**
	 * Added to the statement's row cap in updateData, so a fill can read past the rows it keeps.
	 */
	protected int extraRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.extraRows",100);
	
	/**
	 * These two replace unlimitMaxRows and extraRows when executeQuery runs in view mode 7, and
	 * the swap overwrites those fields for the rest of the object's life.
	 */
	protected int unlimitCollectionMaxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.collection.unlimitMaxRows",10000);
	protected int extraCollectionRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.collection.extraRows",1000);
	/**
	 * CPU throttling settings for reads in view mode 7; a limit at or below zero turns throttling
	 * off in fillData0.
	 */
	protected double collectionCpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("onlineDbInputSource.collection.cpuLimit",-1);
	protected long collectionMinCalls = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("onlineDbInputSource.collection.minCalls",10);
	protected long collectionMinTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("onlineDbInputSource.collection.minTime",0);
	/**
	 * Milliseconds, used both as the JDBC query timeout in whole seconds and as the
	 * ConnectionWatcher delay; the default is one hour.
	 */
	protected long queryTimeout = Configuration.propertiesManager.getPropertyAsLong("onlineDbInputSource.queryTimeout", 1000 * 60 * 60); 
	/**
	 * Milliseconds a single fill may spend reading its result set before the watcher closes it;
	 * the default is ten minutes.
	 */
	protected long resultSetTimeout = Configuration.propertiesManager.getPropertyAsLong("onlineDbInputSource.resultSetTimeout", 1000 * 60 * 10);
	/**
	 * When a fill keeps part of the old window, these record the old execution time, the old index
	 * range that was kept and where it now starts, so goToByRef can map a position taken from the
	 * old window. A value of -1 means nothing was kept.
	 */
	protected long previousExecuation = -1;
	protected int previousStartIndex = -1;
	protected int previousEndIndex = -1;
	protected int previousNewIndex = -1;
	/**
	 * Maps the columns key of each held row to its index in data. Every fill rebuilds it, and
	 * goToByRef consults it when the execution times differ.
	 */
	protected HashMap dataRefsIndexes = new HashMap();
	
	/**
	 * Set when the current position is not backed by the held rows. next() and prev() then
	 * re-query, and updateData starts by dropping the window.
	 */
	protected boolean unfitData = false;
	/**
	 * Read from the database's SQL properties in initData; together with view mode 7 it decides
	 * whether updateData keeps its cursor open.
	 */
	protected boolean fetchSizeSupported = true;
	/**
	 * Rows returned by next() since the last execute or view mode change; pointer() reports this
	 * count in view mode 6.
	 */
	protected long counter = 0;
	/**
	 * Set in view modes 3 and 7 when a fill reads clearly fewer rows than it asked for; while it
	 * is set, next() stops re-querying. goToStart clears it in mode 7.
	 */
	protected boolean tableEndReached = false;
	
	/**
	 * Outcome of a fill. unfitLastRepeat means a backward fill ended on a row that shares the
	 * current key and has a repeat count of at most 1, so updateData must count that key's rows in
	 * the database to renumber the window.
	 */
	protected class FillDataResult {
		boolean unfitLastRepeat = false;
	}
	
	/**
	 * Statement and cursor kept open between updateData calls in view mode 7 when fetch size is
	 * supported; only close() releases them.
	 */
	protected PreparedStatement globalStat = null;
	
	protected ResultSet globalRs = null;
	
	
	/**
	 * A new source reads a fixed window of 1000 rows until maxRows is changed.
	 */
	public OnlineDBInputSource() {
		super();
		maxRows = 1000;
	}
	
	/**
	 * Returns false at once, with no state touched, when there is no SQL or no connected database.
	 * Exceptions inside are logged and mark query verification false, but they do not change the
	 * value returned.
	 */
	public boolean executeQuery() {		
		if (sql == null || sql.length() == 0 || db == null || !db.isConnected()) {
			return false;
		}		
		boolean result = true;
		synchronized (this.executeLock) {
			// Closing first clears the old window, the metadata and any kept cursor, so the new
			// run starts from nothing.
			if (data != null) {
				close();
			}
			
			Connection con = db.getConnection();
			if (con != null) {						
				try {
					if (doPrint) {
						System.out.println("use = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
						System.out.println("maxRows = " + maxRows);
					}
					if (dataViewMode == 7) {
					  unlimitMaxRows = unlimitCollectionMaxRows;
					  extraRows = extraCollectionRows;
					}
					// With maxRows -1 outside view modes 1 and 7, the total row count is fetched
					// first. In view mode 1 with no key columns, the source switches to a fixed
					// window of 100 rows.
					if (maxRows == -1 && dataViewMode != 1 && dataViewMode != 7) {
						result = updateMaxResults(con);
					} else if (maxRows == -1 && dataViewMode == 1 && columnIndexes == null ) {					 
						maxRows = 100;
					}
					// The && skips initData when the count query failed or timed out, and result
					// stays false.
					result = result && initData(con);
					// For unlimited sources, length keeps the count from updateMaxResults, or -1
					// when that method was not run.
					if (maxRows > 0) {
					  length = data.size();
					  if (log.isDebugEnabled()) {
						  log.debug("Online db rows length = " + length);
					  }
					}
					counter = 0;
					if (doPrint) {
						System.out.println("after init = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
					}
				} catch (Throwable e) {
					db.setQueryVerification(false);
					log.error("Failed to execute query", e);
				}							
			}
		}	
		return result;
	}	
	
	/**
	 * Sets length from a count(*) form of the query. Returns false if that query fails or its
	 * watcher fires.
	 */
	protected boolean updateMaxResults(Connection con) {
		boolean result = true;
		Statement currStat = null;
		ResultSet currRs = null;
		ConnectionWatcher watcher = null;
		try {						
			// Replaces the select list with count(*), so '  select a, b from logs where x=1'
			// becomes 'select count(*) from logs where x=1'. The leading select keeps its letter
			// case, and a select list that holds '(' does not match at that point.
			Pattern pat = Pattern.compile("\\s*([Ss][Ee][Ll][Ee][Cc][Tt])[^(]+([Ff][Rr][Oo][Mm] .*)", Pattern.UNICODE_CASE);
			String query = pat.matcher(sql).replaceFirst("$1 count(*) $2");
			// The count takes no extra conditions, so the marker is simply removed.
			query = ZalmerioUtil.replaceAll(query, "XPLG_QUERY_INSERT", "");
			if (doPrint) {
				System.out.println("updateMaxResults query = " + query);
			}
			
			// This applies when there is no lowercase 'where', and either there is no 'order' and
			// no comma or all commas come after 'order'. The table name is then the text between
			// 'count(*) from' (13 characters) and 'order' or the end, and it goes into the
			// database's own row-count statement at [TABLE_NAME]; 'select count(*) from logs'
			// gives 'logs'. Any failure keeps the plain count query.
			if (query.indexOf("where") == -1) {
				int index = query.indexOf("order");
				int index2 = query.indexOf(",");
				if ((index == -1 && index2 == -1) || (index > 0 && index2 > index)) {
					try {
						String tableName = query.substring(query.indexOf("count(*) from") + 13, (index != -1 ? index : query.length())).trim();
						// This local sql hides the field of the same name for the rest of the
						// block.
						String sql = db.getTableRowsCount();
						if (tableName != null && tableName.length() > 0 && sql != null && sql.length() > 0) {
							if (log.isDebugEnabled()) {
								log.debug("updateMaxResults orig query " + query);
							}
							query = ZalmerioUtil.replaceAll(sql, "[TABLE_NAME]", tableName);
						}
					} catch (Exception e) {
						log.error("Failed to update max results with able name", e);
					}
				}				
			}
			if (log.isDebugEnabled()) {
				log.debug("updateMaxResults with query " + query);
			}
			if (doPrint) {
				System.out.println("updateMaxResults with query " + query);
			}
			currStat = con.createStatement();
			long start = System.currentTimeMillis();
			// The JDBC timeout takes whole seconds, so the default 3,600,000 ms becomes 3600;
			// below 1000 ms only the watcher applies.
			if (queryTimeout > 0) {
				int queryTimeoutInt = (int) (queryTimeout / 1000);
				if (queryTimeoutInt > 0) {
					currStat.setQueryTimeout(queryTimeoutInt);
				}
				watcher = new ConnectionWatcher(currStat, queryTimeout, "Execute query");
				watcher.start();
			}
			currRs = currStat.executeQuery(query);
			// Only the first column of the last row is kept; a count returns one row.
			while(currRs.next()) {
				length = currRs.getLong(1);						
			}
			if (log.isDebugEnabled()) {
				log.debug("updateMaxResults with query " + query + " end in " + (System.currentTimeMillis() - start) + " with length " + this.length);
			}
			if (doPrint) {
				System.out.println("end get length = " + (System.currentTimeMillis() - start) + " with length " + this.length);
			}
		} catch (Exception e) {
			log.error("Failed to update max results " + sql, e);
			result = false;
		} finally {			
			if (currRs != null) {
				try {
					currRs.close();
				} catch (Exception e) {
					
				}
			}
			if (currStat != null) {
				try {
					currStat.close();
				} catch (Exception e) {
					
				}
			}
			// setCancel followed by interrupt wakes the sleeping watcher, whose run() swallows the
			// exception and ends without closing anything. When a watcher exists, its forced-close
			// flag alone decides the value returned.
			if (watcher != null) {
			  watcher.setCancel(true);
			  try {
			    watcher.interrupt();
			  } catch (Exception e) {
			    
			  }
			  result = !watcher.isForceClosed();
			}
		}
		return result;
	}
	
	/**
	 * Runs the query once to load the metadata and the first window. Returns true unless the
	 * watcher forced a close; other failures are logged and only mark query verification false.
	 */
	protected boolean initData(Connection con) {
		Statement currStat = null;
		ResultSet currRs = null;
		ConnectionWatcher watcher = null;
		boolean result = true;
		// In view mode 7 with unlimited rows only the columns are wanted, so the query is made to
		// return no rows.
		boolean useDummyQuery = (dataViewMode == 7 && maxRows == -1);		
		try {									
			currStat = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);							
															
			// The fetch size follows the row cap but never goes above 1000, so a cap of 1050
			// fetches 1000 rows at a time and a cap of 200 fetches 200.
			if (maxRows > 0) {
				currStat.setMaxRows(maxRows);
				currStat.setFetchSize(maxRows < 1000 ? maxRows : 1000);
			} else {
				currStat.setMaxRows(unlimitMaxRows);
				currStat.setFetchSize(unlimitMaxRows < 1000 ? unlimitMaxRows : 1000);
			}
			setFetchSizeSupported(db.getSqlProperties().isFetchSizeSupported());
			String query = sql;
			int index = query.indexOf("XPLG_QUERY_INSERT");
			String endQuery = null;
			// A marker at position 0 is ignored, because index must be positive.
			if (index > 0) {
			  String startQuery = query.substring(0, index);
				endQuery = query.substring(index + "XPLG_QUERY_INSERT".length());				
				query = startQuery;
			} 
			
			if (useDummyQuery) {
				if (query.toLowerCase().indexOf("where") > 0) {
				  query += " AND ";
				} else {
				  query += " where ";
				}
				// '1=2' is false for every row, which gives an empty result with full metadata.
				query += "1=2";							
			} else {
				// Ordering uses 1-based column positions, so key columns {2, 0} give ' order by 3
				// asc ,1 asc '. When the database row id is configured, it orders rows whose keys
				// tie.
				if (columnIndexes != null && columnIndexes.length > 0) {				
					query += " order by ";
					for (int i = 0; i < columnIndexes.length; i++) {
						if (i > 0) {
							query += ",";
						}
						query += (columnIndexes[i] + 1) + " asc ";
					}
					if (columnIndexes.length > 0 && addDataBaseOID) {
						String oid = db.getSqlProperties().getDbRowIdName();
						if (oid != null && oid.length() > 0) {
							query += ", " + oid + " asc";
						}
					}
				}									
			}	
			if (endQuery != null) {
			  query += endQuery;
			}
			if (log.isDebugEnabled()) {
				log.debug("Init data with query " + query);
			}
			if (doPrint) {
				System.out.println("query = " + query);

			}
			if (queryTimeout > 0) {
				int queryTimeoutInt = (int) (queryTimeout / 1000);
				if (queryTimeoutInt > 0) {
					currStat.setQueryTimeout(queryTimeoutInt);
				}
				watcher = new ConnectionWatcher(currStat, queryTimeout, "Init data");
				watcher.start();
			}			
			currRs = currStat.executeQuery(query);
			// updateMetaData and updateInfo run before the fill, so they see the columns even when
			// no rows are read.
			updateMetaData(currRs.getMetaData());
			updateInfo();
			if (!useDummyQuery) {
			  // An unlimited source loads only 100 rows here; updateData fetches the rest on
			  // demand.
			  fillData(currRs, true, maxRows == -1 ? 100 : maxRows, -1);
			}
			db.setQueryVerification(true);			
		} catch (Exception e) {
			log.error("Failed to init data with sql " + sql, e);
			db.setQueryVerification(false);
		} finally {		
			if (currRs != null) {
				try {
					currRs.close();
				} catch (Exception e) {
					
				}
			}
			if (currStat != null) {
				try {
					currStat.close();
				} catch (Exception e) {
					
				}
			}
			if (watcher != null) {
				watcher.setCancel(true);
				try {
				  watcher.interrupt();
				} catch (Exception e) {
					
				}
				result = !watcher.isForceClosed();
			}
		}		
		return result;
	}
	
	/**
	 * Runs fillData0 under a result-set watcher. Returns null in place of the fill's result when
	 * the watcher closed the result set, which also closes this source.
	 */
	protected FillDataResult fillData(ResultSet currRs, boolean forward, int maxRows, int startIndex) throws Exception {
		FillDataResult result = null;
		ConnectionWatcher watcher = null;
		try {
			if (resultSetTimeout > 0) {
				watcher = new ConnectionWatcher(currRs, resultSetTimeout, "Fill data");
				watcher.start();
			}
			result = fillData0(currRs, forward, maxRows, startIndex);
		} finally {
			
			// The forced-close flag is read before the watcher is cancelled, so a timeout that
			// fired during the fill is still seen.
			if (watcher != null) {
				boolean success = !watcher.isForceClosed();
				watcher.setCancel(true);
				try {
				  watcher.interrupt();
				} catch (Exception e) {					
				}
			  if (!success) {
			  	return null;
			  }
		  }
		}
		return result;
	}
	
	/**
	 * Reads up to maxRows rows from currRs into a new window, keeps part of the old one when
	 * startIndex is not -1, and gives each new row a reference with repeat counts. Backward fills
	 * read in descending order and are reversed at the end. The execution time is renewed so that
	 * references from the old window can be told apart.
	 */
	protected FillDataResult fillData0(ResultSet currRs, boolean forward, int maxRows, int startIndex) throws Exception {
		FillDataResult result = new FillDataResult();
		long oldExecuation = getExecutionTime();
		setExecutionTime(System.currentTimeMillis());
		// A source shown in reverse swaps the direction, so forward here means the query's own
		// order.
		if (!isForward()) {
			forward = !forward;
		}
		if (doPrint) {
			System.out.println("fillData with " + maxRows + " , " + startIndex + " , " + forward + " , " + isForward() + " , " + data.size());
		}
	 
	  ArrayList list = data;
	  previousExecuation = -1;
	  previousEndIndex = -1;
	  previousNewIndex = -1;
	  previousStartIndex = -1;
	  HashMap map = new HashMap();
	  // A startIndex of -1 starts an empty window. Otherwise a forward fill keeps old rows from
	  // startIndex to the end at the front of the new window, and a backward fill keeps old rows 0
	  // to startIndex and appends them after the reversal.
	  if (startIndex == -1) {
	    data = new ArrayList();
	  } else {
	  	data = new ArrayList();
	    if (forward && startIndex < list.size()) {
	      List l = list.subList(startIndex, list.size());
	      for (int i = 0; i < l.size(); i++) {
	      	DataResult dr = (DataResult) l.get(i);
	      	data.add(dr);
	      	map.put(dr.ref.getColumnsKey(), new Integer(i));
	      }
	      // Old index startIndex now sits at 0; goToByRef subtracts previousStartIndex from
	      // positions taken under the old execution time.
	      previousExecuation = oldExecuation;
	      previousEndIndex = list.size();
	      previousStartIndex = startIndex;
	      previousNewIndex = 0;
	    }
	  }
	  
	  
	  // New rows start right after the kept ones, so the next call to next() returns the first new
	  // row.
	  pointer = data.size(); 
		Object[] d = null;
		DataResult lastDataResult = currDataResult;
		// p is the position of the last row placed. It is raised before each new row, so new rows
		// get positions data.size(), data.size()+1 and so on.
		long p = data.size() - 1;		
		int checkForSkip = 0;
		int skip = 0;
		// Paging uses >= or <= on the last key column, so rows equal to the current key come back
		// again. checkForSkip starts at the current row's repeat count for that column, which is
		// the number of such rows to drop. It moves by one when going forward from a reference
		// that has no row data and is not an after-position, or when going backward from an
		// after-position with a positive count.
		if (columnIndexes != null && columnIndexes.length > 0 && lastDataResult != null && lastDataResult.ref != null) {
			checkForSkip = lastDataResult.ref.getDataRepeatAt(columnIndexes.length - 1);
			if (checkForSkip > 0 && (!forward && lastDataResult.ref.getType() == AFTER_RESULT_TYPE) || (forward && lastDataResult.data == null && lastDataResult.ref.getType() != AFTER_RESULT_TYPE)) {
				if (forward) {
					--checkForSkip;
				} else {
					++checkForSkip;
				}
			  skip = -1;
			}
		}
		if (doPrint) {
			System.out.println("check for skip " + checkForSkip + " , " + (lastDataResult == null ? null : lastDataResult.ref));
		}
		if (log.isDebugEnabled()) {
			log.debug("fill data check for skip " + checkForSkip + " , " + (lastDataResult == null ? null : lastDataResult.ref));
		}
		
		// Throttling applies only in view mode 7 with a positive CPU limit; an interrupt while
		// throttled is ignored.
		CPULimitation cpuLimitation = (dataViewMode == 7 && collectionCpuLimit > 0) ? new CPULimitation(collectionCpuLimit, collectionMinCalls, collectionMinTime) : null;
		// Rows are added only while p is below totalRows, except in view mode 7. With an empty
		// window and maxRows 100, p starts at -1 and rows get positions 0 to 98; the rows at 99
		// and 100 are read when present but kept only in mode 7, and a backward fill never keeps
		// position 99.
		int totalRows = data.size() + maxRows - 1;
		// Holds rows already pulled from the cursor during a backward skip; they are used up
		// before the cursor is advanced again.
		List tmpData = new LinkedList();
		// This local counter counts cursor reads only, and it feeds the table-end check.
		long counter = 0;
		while (p < totalRows + 1) {
			if (tmpData.size() > 0 || currRs.next()) {
				if (tmpData.size() == 0) {
				  counter++;
				  if (cpuLimitation != null) {
			      try {		  		  
			  		  cpuLimitation.processCPU();
			  	  } catch (InterruptedException e) {
			  	  	
			  	  }
			    }
				}
				d = tmpData.size() > 0 ? (Object[]) tmpData.remove(0) : getData(currRs);
				if (checkForSkip >= 0) {					
					if (forward) {
						// Forward: leading rows equal to the current key were already shown, so
						// each one is dropped and counted in skip.
						if (checkForSkip > 0 && lastDataResult != null && lastDataResult.ref != null) {			
							OnlineDBDataReference ref = createOnlineRef(d, p);
							if (checkRefIndexEquals(ref, lastDataResult.ref)) {
							  --checkForSkip;
							  ++skip;
							  continue;
							}
						}
					} else if (checkForSkip > 0) {
						// Backward: the first row equal to the current key starts a run of equal
						// rows, all pulled into tmpData along with the first row that differs.
						// Only the last checkForSkip rows of the run are replayed as new rows.
						// With a run of 5 and a current repeat of 3, checkForSkip is 2 after the
						// decrement, skip becomes 3, and the last 2 rows of the run are replayed,
						// followed by the row that differs.
						--checkForSkip;	
						if (lastDataResult != null && lastDataResult.ref != null) {
							OnlineDBDataReference ref = createOnlineRef(d, p);
							if (checkRefIndexEquals(ref, lastDataResult.ref)) {								
								tmpData.add(d);
								Object[] d1 = null;
								while (currRs.next()) {
									d1 = getData(currRs);
									OnlineDBDataReference ref1 = createOnlineRef(d1, p);
									if (checkRefIndexEquals(ref, ref1)) {
									  tmpData.add(d1);
									  d1 = null;
									} else {
										break;
									}
								}
								if (tmpData.size() >= checkForSkip) {
									skip = skip + tmpData.size() - checkForSkip;
									tmpData = checkForSkip <= 0 ? new LinkedList() : tmpData.subList(tmpData.size() - checkForSkip, tmpData.size());
								} else {
									skip = tmpData.size();
									tmpData = new LinkedList();
								}
								if (d1 != null) {
									tmpData.add(d1);
								}
								checkForSkip = -1;
								continue;
							}
						}
					}
				}
			  p++;
			  // A backward fill never keeps the row that lands on the last slot; it is only
			  // checked. If that row continues the current key with a repeat of 1 or less,
			  // unfitLastRepeat is set, and updateData then counts that key in the database.
			  if (!forward && p == totalRows && columnIndexes != null && columnIndexes.length > 0) {
			  	OnlineDBDataReference ref = createOnlineRef(d, pointer);
			  	if (lastDataResult != null && lastDataResult.ref != null && checkRefIndexEquals(ref, lastDataResult.ref)) {
			  		int[] repeats = lastDataResult.ref.getDataRepeat();
			  		if (repeats != null && repeats.length > 0 && repeats[repeats.length - 1] <= 1) {
			  			result.unfitLastRepeat = true;
			  		}
			  	}
			  	continue;
			  }				  
			  // Each new row's repeat counts come from the row before it, so a run of equal keys
			  // is numbered in sequence; skip and checkForSkip apply only to the first new row.
			  lastDataResult = createDataResult(d, lastDataResult, forward, p, skip);
			  skip = 0;
			  checkForSkip = -1;
			  
			  if (lastDataResult != null && (p < totalRows || dataViewMode == 7)) {
					data.add(lastDataResult);					
					map.put(lastDataResult.ref.getColumnsKey(), new Integer((int) p));
			  }
			} else {
				break;				
			}						
		}
		// Rows were read in descending order, so the list is reversed into query order and each
		// non-negative absolute position is mirrored; three rows at 0, 1 and 2 become 2, 1 and 0.
		if (!forward) {				
			ArrayList tmp = new ArrayList();			
			int i = data.size();
			while(--i >= 0) {
				DataResult r = (DataResult) data.get(i); 
				if (r.ref != null && r.ref.getAbsoluteRef() >= 0) {
					r.ref.setAbsoluteRef(data.size() - r.ref.getAbsoluteRef() - 1);
			  }
			  map.put(r.ref.getColumnsKey(), new Integer(tmp.size()));
			  tmp.add(r);
			}	
			
			// The pointer lands after the rows just read, so prev() returns the nearest one first;
			// a reversed source starts at 0 instead.
			if (isForward()) {
				pointer = tmp.size();
			} else {
				pointer = 0;
			}			
			// Old rows 0 to startIndex follow the new rows, and previousNewIndex records where
			// they begin.
			if (startIndex > 0) {
				previousExecuation = oldExecuation;
				previousEndIndex = startIndex;
				previousStartIndex = 0;
			  previousNewIndex = tmp.size();
			  List l = list.subList(0, startIndex);
			  for (int i1 = 0; i1 < l.size(); i1++) {
			  	DataResult dr = (DataResult) l.get(i1);
			  	tmp.add(dr);			  	
			  	map.put(dr.ref.getColumnsKey(), new Integer(previousNewIndex + i1));
			  }
		  }
			data = tmp;
		}
		
		dataRefsIndexes = map;
		// Fewer than maxRows - 10 cursor reads in view mode 3 or 7 marks the end of the table;
		// with maxRows 1050, 1039 reads or fewer set the flag.
		if ((getDataViewMode() == 7 || getDataViewMode() == 3) && counter < maxRows - 10) {
			if (log.isDebugEnabled()) {
				log.debug("change table end reached to true");
			}
			if (doPrint) {
				System.out.println("change table end reached to true");
			}
			this.tableEndReached = true;
		}
		return result;
	}
	
	/**
	 * Builds a reference from a row's key columns. Each value is stored as a string, with null
	 * turned into the empty string; every repeat count is 1, the type is 1 and the position is the
	 * one given.
	 */
	protected OnlineDBDataReference createOnlineRef(Object[] data, long pointer) {
  	OnlineDBDataReference ref = createDataReference();				
		if (columnIndexes != null && columnIndexes.length > 0) {
			int[] dataRepeat = new int[columnIndexes.length];
			String[] dataRef = new String[columnIndexes.length];	
			for (int i = 0; i < columnIndexes.length; i++) {
				String str = data[columnIndexes[i]] == null ? null : data[columnIndexes[i]].toString();
				dataRepeat[i] = 1;
			  dataRef[i] = str == null ? "" : str;
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataRef(dataRef);
			ref.setDataTypes(columnIndexesTypes);
		}		
		ref.setAbsoluteRef(pointer);		
		ref.setType(1);
		return ref;
	}
	
	/**
	 * Wraps a row with its reference. When the row's key values equal those of lastDataResult,
	 * only the last key column's repeat count is carried on. Forward, it is the previous count
	 * plus 1 plus skip, so 2 with skip 0 gives 3. Backward, it is the previous count minus 1 minus
	 * skip with a floor of 1, so 4 with skip 0 gives 3 and 2 with skip 1 gives 1.
	 */
	protected DataResult createDataResult(Object[] data, DataResult lastDataResult, boolean forward, long pointer, int skip) {
		DataResult result = new DataResult();
		result.data = data;
		OnlineDBDataReference ref = createOnlineRef(data, pointer);						
		if (lastDataResult != null && lastDataResult.ref != null && checkRefIndexEquals(ref, lastDataResult.ref)) {
			int[] repeats = lastDataResult.ref.getDataRepeat();
			int[] refRepeats = ref.getDataRepeat();
			if (repeats != null && repeats.length == refRepeats.length) {
				if (forward) {
				  refRepeats[refRepeats.length - 1] = repeats[repeats.length - 1] + 1 + skip;
				} else {
					refRepeats[refRepeats.length - 1] = repeats[repeats.length - 1] - skip > 1 ? repeats[repeats.length - 1] - 1 - skip : 1;
				}
			}
			ref.setDataRepeat(refRepeats);						
		}	
		result.ref = ref;
		return result;
	}
	
	/**
	 * Compares two raw rows on the key columns and treats two nulls as equal; returns false when
	 * there are no key columns.
	 */
	protected boolean checkDataIndexEquals(Object[] data, Object[] data1) {
		if (columnIndexes == null || columnIndexes.length == 0) {
			return false;
		}
	  boolean result = true;
	  int i = 0;
	  while (i < columnIndexes.length && result) {
	  	result = (data[columnIndexes[i]] == data1[columnIndexes[i]]) || (data[columnIndexes[i]] != null && data1[columnIndexes[i]] != null
	  			&& data[columnIndexes[i]].equals(data1[columnIndexes[i]]));
	  	++i;
	  }
	  return result;
	}
	
	/**
	 * Compares two references by their string key values, position by position over columnIndexes.
	 * Returns false when there are no key columns, so without keys no rows are treated as repeats.
	 */
	protected boolean checkRefIndexEquals(OnlineDBDataReference ref, OnlineDBDataReference ref1) {
		if (columnIndexes == null || columnIndexes.length == 0) {
			return false;
		}
	  boolean result = true;
	  String[] values = ref.getDataRef();
	  String[] values1 = ref1.getDataRef();
	  int i = 0;
	  while (i < columnIndexes.length && result) {
	  	result = (values[i] == values1[i]) || values[i].equals(values1[i]);
	  	++i;
	  }
	  return result;
	}
	
	/**
	 * Fetches the next page (forward) or the previous page. The query is rewritten around the key
	 * values of currDataResult, rows are read through fillData while part of the old window is
	 * kept, and a backward page then has its repeat counts renumbered. Errors are logged and the
	 * method returns early.
	 */
	protected void updateData(boolean forward, boolean useLastIndexes) {
		// A position outside the window shares no rows with it, so the window is dropped and the
		// fill starts empty.
		if (unfitData) {
		  clearData();
		}
		Connection con = db.getConnection();
		if (con == null) {
			return;
		}
		
		PreparedStatement currStat = null;
		ResultSet currRs = null;
		FillDataResult result = null;
		String outQuery = sql;
		ConnectionWatcher watcher = null;
		try {
			ArrayList columnDataList = new ArrayList();
			ArrayList columnTypesList = new ArrayList();
			String query = sql;
			// Forward asks for keys >= the current one on the last key column and > on earlier
			// ones; backward uses <= and < with descending order. For keys (a, b), forward adds
			// '(a > ? OR (a = ? AND b >= ?))' and orders by their positions ascending. Numeric
			// values are written into the query text and not bound.
			query = updateQuery(query, forward, columnDataList, columnTypesList, true, useLastIndexes, true, forward ? " >= " : " <= ", forward ? " > " : " < ", currDataResult == null ? null : currDataResult.ref);
			outQuery = query;
			if ((doPrint || log.isDebugEnabled()) && columnDataList.size() > 0) {
				outQuery = createOutQuery(query, columnDataList, columnTypesList);				
			}
			if (log.isDebugEnabled()) {
				log.debug("Update data with query " + outQuery);
			}
			if (doPrint) {
				System.out.println("Update data with query = " + outQuery);
			}
			// A kept cursor is simply read further, and the rewritten query is then used only for
			// logging.
			if (globalStat != null) {
				currStat = globalStat;
				currRs = globalRs;
			} else {
				currStat = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

				// The statement cap is the fill size plus extraRows, so 1000 + 100 allows 1100
				// rows. A kept cursor in view mode 7 gets no cap, so it can be read across calls.
				if (maxRows > 0) {
					currStat.setMaxRows(maxRows + extraRows);
					currStat.setFetchSize(maxRows + extraRows < 1000 ? maxRows + extraRows : 1000);
				} else {
					if (!isFetchSizeSupported() || getDataViewMode() != 7) {
					  currStat.setMaxRows(unlimitMaxRows + extraRows);
					}
					currStat.setFetchSize(unlimitMaxRows + extraRows < 1000 ? unlimitMaxRows + extraRows : 1000);
				}
				updateStatementWithTypes(currStat, columnDataList, columnTypesList);
				if (queryTimeout > 0) {					
					watcher = new ConnectionWatcher(currStat, queryTimeout, "Update data");
					watcher.start();
				}
				currRs = currStat.executeQuery();
				// In collection mode the open cursor is kept and read further on the next call
				if (isFetchSizeSupported() && getDataViewMode() == 7) {
					globalStat = currStat;
					globalRs = currRs;
				}
			}
			// Up to unlimitMaxRows held rows are kept, and only for unlimited sources outside view
			// modes 3 and 6. With 2000 held rows and a cap of 1050, a forward page keeps rows 950
			// to 1999 and a backward page keeps rows 0 to 1049.
			int startCount = (data.size() < unlimitMaxRows ? data.size() : unlimitMaxRows);			
			int startIndex = (startCount == 0 || maxRows > 0 || (dataViewMode == 3) || (dataViewMode == 6)) ? -1 : (forward ? data.size() - startCount : startCount);
						
			result = fillData(currRs, forward, maxRows == -1 ? unlimitMaxRows : maxRows, startIndex);
			if (doPrint) {
				System.out.println("get result size = " + data.size());
			}			
			if (log.isDebugEnabled()) {
				log.debug("update data result for query " + outQuery + " = " + data.size());
			}						
		} catch (Throwable e) {	
			log.error("Failed to update data for sql " + sql, e);
			return;
		} finally {		
			// A cursor that has just been kept stays open; globalRs and globalStat being set is
			// what marks it.
			if (currRs != null && globalRs == null) {
				try {
					currRs.close();
				} catch (Exception e) {
					
				}
			}
			if (currStat != null && globalStat == null) {
				try {
					currStat.close();
				} catch (Exception e) {
					
				}
			}
			if (watcher != null) {
				watcher.setCancel(true);
				try {
				  watcher.interrupt();
				} catch (Exception e) {
					
				}				
			}
		}	
		// After a backward page, the first key group in the window was numbered counting down from
		// the current row, so it may not start at its real repeat count. The block below renumbers
		// every group upward from its first row.
		if (!forward && data.size() > 0 && columnIndexes != null && columnIndexes.length > 0) {
			int refRepeatCount = -1;
			// The database is asked how many rows match the first row's key values only when the
			// fill set this flag. The count query comes from updateQuery with = for every
			// comparison and no ordering.
			if (result.unfitLastRepeat) {
				outQuery = sql;
				try {
					ArrayList columnDataList = new ArrayList();
					ArrayList columnTypesList = new ArrayList();
					Pattern pat = Pattern.compile("\\s*([Ss][Ee][Ll][Ee][Cc][Tt])[^(]+([Ff][Rr][Oo][Mm] .*)", Pattern.UNICODE_CASE);
					String query = pat.matcher(sql).replaceFirst("$1 count(*) $2");
					query = ZalmerioUtil.replaceAll(query, "XPLG_QUERY_INSERT", "");
					DataResult dr = (DataResult) data.get(0);
					if (columnIndexes != null && columnIndexes.length > 0 && dr != null && dr.ref != null && dr.ref.getType() != 2 
							&& dr.ref.getType() != END_RESULT_TYPE) {
						query = updateQuery(query, forward, columnDataList, columnTypesList, false, true, false, " = ", " = ", dr.ref);
					}
					outQuery = query;
					if ((doPrint || log.isDebugEnabled()) && columnDataList.size() > 0) {
						outQuery = createOutQuery(query, columnDataList, columnTypesList);
					}
					if (log.isDebugEnabled()) {
						log.debug("Update unfitLastRepeat count with query " + outQuery);
					}
					if (doPrint) {
						System.out.println("Update unfitLastRepeat count with query = " + outQuery);
					}
					currStat = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					updateStatementWithTypes(currStat, columnDataList, columnTypesList);
					currRs = currStat.executeQuery();
					if (currRs != null && currRs.next()) {
						refRepeatCount = currRs.getInt(1);						
					}
					if (doPrint) {
						System.out.println("refRepeatCount  = " + refRepeatCount);
					}
				} catch (Throwable e) {	
					log.error("Failed to get unfitLastRepeat count for sql " + outQuery, e);			
				} finally {		
					if (currRs != null) {
						try {
							currRs.close();
						} catch (Exception e) {
							
						}
					}
					if (currStat != null) {
						try {
							currStat.close();
						} catch (Exception e) {
							
						}
					}
				}
			}
			DataResult lastDr = null;
			// Each further window row that continues the key is subtracted, which leaves the first
			// row's own count. A database count of 5 with three equal rows at the top gives 3, so
			// those rows become 3, 4 and 5.
			if (refRepeatCount > 0) {
				for (int i = 0; i < data.size(); i++) {
					DataResult dr = (DataResult) data.get(i);
					if (lastDr != null) {
						if (!checkRefIndexEquals(dr.ref, lastDr.ref)) {
							break;
						}						
						--refRepeatCount;						
					}
					lastDr = dr;
				}
				lastDr = null;
			}
			if (doPrint) {
				System.out.println("refRepeatCount before update " + refRepeatCount);
			}
			// The first row takes refRepeatCount when it is positive. Each row equal to the one
			// before gets that row's count plus 1, and any other row keeps its own counts. A row's
			// columns key is read before and after the change, so its dataRefsIndexes entry is
			// moved to the new key.
			for (int i = 0; i < data.size(); i++) {
				DataResult dr = (DataResult) data.get(i);
				String oldKey = dr.ref.getColumnsKey();
				if (lastDr != null) {
					if (checkRefIndexEquals(dr.ref, lastDr.ref)) {
						int[] repeats = lastDr.ref.getDataRepeat();
						int[] refRepeats = dr.ref.getDataRepeat();
						if (repeats != null && repeats.length == refRepeats.length) {
						  refRepeats[refRepeats.length - 1] = repeats[repeats.length - 1] + 1;							
						}
						dr.ref.setDataRepeat(refRepeats);
					} else {
						refRepeatCount = 0;
					}
				} else {
					if (refRepeatCount > 0) {
						int[] refRepeats = dr.ref.getDataRepeat();
						if (refRepeats != null && refRepeats.length > 0) {
						  refRepeats[refRepeats.length - 1] = refRepeatCount;
						}
					}
				}
		  	lastDr = dr;
		  	String newKey = dr.ref.getColumnsKey();
		  	Object obj = dataRefsIndexes.remove(oldKey);
		  	if (obj != null) {
		  		dataRefsIndexes.put(newKey, obj);
		  	}
			}
		}
	}
	
	/**
	 * When the position is the start marker and a row follows, next() and then prev() move onto
	 * the first row, so its reference is returned. The pointer ends where it was, but
	 * currDataResult becomes that row.
	 */
	public DataReference getDataRef() {
		int type = this.currDataResult == null || this.currDataResult.ref == null ? -1 : currDataResult.ref.getType();
		if (type == 2 && next() != null) {
			prev();
			if (currDataResult != null) {
				return currDataResult.ref;			  	
			}			
		}		
  	return getRef();
	}
	
	/**
	 * Markers and unfit positions return their own reference. Inside the window it returns the
	 * reference of the row next() would return, and past the window a copy of the current row's
	 * reference typed AFTER_RESULT_TYPE when that row holds data. Otherwise it returns an empty
	 * reference.
	 */
	public DataReference getRef() {
	  int type = currDataResult == null || currDataResult.ref == null ? -1 : currDataResult.ref.getType();
	  if (type == 2 || type == END_RESULT_TYPE) {
	  	return currDataResult.ref;
	  } else if (unfitData && currDataResult != null) {  	
	  	return currDataResult.ref;  
		} else {
			DataReference result = null;
			if (pointer >= 0 && pointer < data.size()) {
				result = (DataReference) getRefAt(pointer);
			} else if (currDataResult != null && currDataResult.ref != null) {
				OnlineDBDataReference ref = (OnlineDBDataReference) currDataResult.ref.clone();
				if (ref != null && currDataResult.data != null) {
					ref.setType(AFTER_RESULT_TYPE);					
				}
				result = ref; 
			} else {
				result = createDataReference();
			}
			return result;
		}
	}
	
	/**
	 * At the end marker with rows held, returns a copy of the last held row's reference typed
	 * AFTER_RESULT_TYPE, so the limit names a real row and not the end.
	 */
	public DataReference getLimitRef() {
	  OnlineDBDataReference ref = (OnlineDBDataReference) getRef();
	  if (ref != null && ref.getType() == END_RESULT_TYPE && data.size() > 0) {
	  	DataResult dr = getResultAt(data.size() - 1);
	  	if (dr != null && dr.ref != null) {
	  		ref = (OnlineDBDataReference) dr.ref.clone();
	  		ref.setType(AFTER_RESULT_TYPE);
	  	}
	  }
	  return ref;
	}
	
	/**
	 * Start and end markers are stored and left to the next read. For other references, the row is
	 * found by absolute position when the reference's execution time matches the current window,
	 * and otherwise by key in dataRefsIndexes. An unlimited source with keys that misses is marked
	 * unfit, so the next read re-queries from the reference's key values; exceptions are
	 * swallowed.
	 */
	public void goToByRef(DataReference ref) {
		if (doPrint) {
			System.out.println("go to by ref = " + ref);
		}
		if ((ref != null) && (ref instanceof OnlineDBDataReference)) {
			try {
				OnlineDBDataReference dbRef = (OnlineDBDataReference) ref;
				if (dbRef.getType() == 2 || dbRef.getType() == END_RESULT_TYPE) {
					currDataResult= new DataResult(null, dbRef, dbRef.getType() == -1 ? 1 : dbRef.getType());
					unfitData = true;
					return;
				}
				// The reference becomes the current position even before it is found, so later
				// paging starts from its key values; a type of -1 is stored as 1.
				currDataResult= new DataResult(null, dbRef, dbRef.getType() == -1 ? 1 : dbRef.getType());
			  boolean notInResult = dbRef.getExecutionTime() == -1 || dbRef.getExecutionTime() != getExecutionTime();
			  int foundP = -1;
			  if (notInResult) {
			  	Integer integer = (Integer) dataRefsIndexes.get(dbRef.getColumnsKey());
			  	if (integer != null) {
			  		foundP = integer.intValue();
			  		notInResult = false;
			  	}
			  }
			  if (doPrint) {
			  	System.out.println("notInResult " + dbRef.getExecutionTime() + " , " +  getExecutionTime() + " , " + previousExecuation + " , " + notInResult + " , " + previousStartIndex + " , " + previousEndIndex);
			  }
			  if (log.isDebugEnabled()) {
			  	log.debug("go to by ref with ref " + ref + " use parameter  notInResult " + dbRef.getExecutionTime() + " , " +  getExecutionTime() + " , " + previousExecuation + " , " + notInResult + " , " + previousStartIndex + " , " + previousEndIndex);
			  }
			  if (maxRows == -1 && columnIndexes != null && columnIndexes.length > 0 && notInResult) {
			    unfitData = true;
			    return;
			  }  
			  // Without key columns a row is known only by its number in the query's result, so the
			  // rows are read again and the reference's row is found by that number.
			  if (maxRows == -1 && notInResult) {
			  	updateData(true, true);
			  	notInResult = false;
			  }
			  // A limited window that does not hold the reference falls back to the start.
			  if (notInResult) {
			  	goToStart();
					return;
				}
				unfitData = false;
			  // An absolute position from the previous execution is shifted by the start of the
			  // kept range, so 1200 with previousStartIndex 950 becomes 250.
			  int p = foundP;
			  if (foundP == -1) {
			    p = (int) dbRef.getAbsoluteRef();
			    if ((dbRef.getExecutionTime() != -1) && dbRef.getExecutionTime() == previousExecuation) {
			      p -= previousStartIndex;
			    }
			  }			  
			  // An after-position points one past its row, so next() returns the row that follows
			  // it.
			  if (dbRef.getType() == AFTER_RESULT_TYPE) {
			  	++p;
			  }
			  if (p < 0) {
					goToStart();
			  } else {				  
				  goToRow(p);
				}
			} catch (Exception e) {
			}
		}
	}
	

	/**
	 * Accepts 0 to data.size() inclusive, where the last value means past the window; any other
	 * row leaves the pointer unchanged.
	 */
	protected void goToRow(int row) throws Exception {
		if ((data != null) && (row >= 0) && (row <= data.size())) {					
			pointer = row;
			return;
		}
	}
		
	/**
	 * Puts the pointer at the total length, or at the end of the window when length is negative,
	 * and installs an end marker with empty key values and zero repeats; next() returns null while
	 * it is current. Unlimited sources are marked unfit so that prev() re-queries.
	 */
	public void goToEnd() {
	  if (doPrint) {
	  	System.out.println("go to end");
	  }
	  pointer = length;	  
	  OnlineDBDataReference ref = createDataReference();				
		if (columnIndexes != null && columnIndexes.length > 0) {
			int[] dataRepeat = new int[columnIndexes.length];
			String[] dataRef = new String[columnIndexes.length];	
			for (int i = 0; i < columnIndexes.length; i++) {						
				dataRepeat[i] = 0;
			  dataRef[i] = "";
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataTypes(columnIndexesTypes);
			ref.setDataRef(dataRef);
		}		
		ref.setAbsoluteRef(length);		
    ref.setType(END_RESULT_TYPE);
    if (pointer < 0) {
    	pointer = data.size();
    }
    this.currDataResult = new DataResult(null, ref, END_RESULT_TYPE);
    if (maxRows == -1) {
    	unfitData = true;
    }
	}
	
	/**
	 * Installs the start marker (type 2) at pointer 0, and prev() returns null while it is
	 * current. Unlimited sources are marked unfit, so next() re-queries without key conditions
	 * because updateQuery ignores type 2 references; in view mode 7 the table-end flag is cleared
	 * as well.
	 */
	public void goToStart() {
		if (doPrint) {
			System.out.println("go to start");
		}
		pointer = 0;
		OnlineDBDataReference ref = createDataReference();				
		if (columnIndexes != null && columnIndexes.length > 0) {
			int[] dataRepeat = new int[columnIndexes.length];
			String[] dataRef = new String[columnIndexes.length];	
			for (int i = 0; i < columnIndexes.length; i++) {						
				dataRepeat[i] = 0;
			  dataRef[i] = "";
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataTypes(columnIndexesTypes);
			ref.setDataRef(dataRef);
		}		
	  ref.setAbsoluteRef(0);		
	  ref.setType(2);
	  currDataResult = new DataResult(null, ref, 2);
	  if (maxRows == -1) {
    	unfitData = true;
    	if (getDataViewMode() == 7) {
    		tableEndReached = false;
    	}
	  }
	}

	/**
	 * Drops the window and every index mapping. For unlimited sources the execution time is reset
	 * to -1, so references taken before no longer match by execution time.
	 */
	public void clearData() {
		if (doPrint) {
			System.out.println("clear data");
		}
		if (log.isDebugEnabled()) {
			log.info("online db clear data");
		}
		data = new ArrayList();                            
		pointer = 0;
		previousEndIndex = -1;
		previousExecuation = -1;
		previousNewIndex = -1;
		previousStartIndex = -1;
		unfitData = false;
		dataRefsIndexes = new HashMap();
		if (maxRows == -1) {
			executionTime = -1;
		}
	}
	
	/**
	 * Returns the next row's values, or null past the window or at the end marker. Unless the
	 * table end was reached, an unlimited source fetches a forward page first when the position is
	 * unfit or the window is used up.
	 */
	public Object[] next() {		
		if (pointer > data.size() || (currDataResult != null && currDataResult.type == END_RESULT_TYPE)) {
			return null;
		}
		if ((unfitData || pointer == data.size()) && maxRows == -1 && !tableEndReached) {
			updateData(true, true);
		}
		if (data.size() == 0 || pointer >= data.size()) {
			return null;
		}
		currDataResult = getResultAt(pointer);
		Object[] result = currDataResult.data; 
		++pointer;
		++counter;
		return result;
	}
	
	public long pointer() {
		// Returns the 1-based position of the next row to return, or in view mode 6 the number of
		// rows returned so far.
		return dataViewMode == 6 ? counter : (pointer + 1);
	}

	/**
	 * Returns the previous row's values, or null before the window or at the start marker. An
	 * unlimited source fetches a backward page when it is at pointer 0, or when it is unfit and
	 * the table end has not been reached; the && binds before the ||.
	 */
	public Object[] prev() {
		if (pointer < 0 || (currDataResult != null && currDataResult.type == 2)) {
			return null;
		}
		if ((unfitData && !tableEndReached || pointer == 0) && maxRows == -1) {
			updateData(false, true);				
		}								
		if (pointer <= 0) {
			return null;
		}
		pointer--;
		currDataResult = getResultAt(pointer);
		return currDataResult.data; 
	}

	public long size() {
		return length > 0 ? length : data.size();
	}	

  /**
   * A ConnectionWatcher thread also runs this on timeout. It locks this object, not executeLock,
   * while it drops the window, resets the metadata and closes any kept cursor.
   */
  public void close() {
		super.close();
		synchronized (this) {			
			clearData();
			metaData = new ZalmerioResultSetMetaData();			
			
			if (globalRs != null) {
				try {
					globalRs.close();
					if (log.isDebugEnabled()) {
						log.debug("Closed global result set");
					}
				} catch (SQLException e) {
					log.error("Failed to close global result set", e);
				}
				globalRs = null;
			}
			if (globalStat != null) {
				try {
					globalStat.close();
					if (log.isDebugEnabled()) {
						log.debug("Closed global statement");
					}
				} catch (SQLException e) {
					log.error("Failed to close global statement", e);

				}
				globalStat = null;
			}
		}
	}
	
	/**
	 * The index is cast to int, and a value outside the list makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	protected DataResult getResultAt(long index) {		
		return (DataResult) data.get((int) index);
	}
	
	protected Object[] getDataAt(long index) {		
		return getResultAt(index).data;
	}
	
	protected OnlineDBDataReference getRefAt(long index) {		
		return getResultAt(index).ref;
	}
	 	
	public long getLineNumber() {  
		return -1; 
	}
	
	/**
	 * A held row: its column values (null for start and end markers), its reference, and a type
	 * that next() and prev() test for the end and start markers.
	 */
	class DataResult {
		Object[] data;
		OnlineDBDataReference ref;
		int type = 1;
		public DataResult() {
			super();
		}
		public DataResult(Object[] data, OnlineDBDataReference ref) {
			super();
			this.data = data;
			this.ref = ref;
		}
		public DataResult(Object[] data, OnlineDBDataReference ref, int type) {
			super();
			this.data = data;
			this.ref = ref;
			this.type = type;
		}
		
	}

	/**
	 * Counts rows after from and up to to, using a count(*) form of the query. With key columns,
	 * from adds '>' on every key column and to adds '<' with '<=' on the last one, so for keys (a,
	 * b) to gives '(a < ? OR (a = ? AND b <= ?))'. A start-marker from or an end-marker to leaves
	 * that side open, and the method returns -1 on failure or with no connection.
	 */
	public long count(DataReference from, DataReference to) {
		OnlineDBDataReference fromRef = (OnlineDBDataReference) from;
		OnlineDBDataReference toRef = (OnlineDBDataReference) to;
		long result = -1;
		Connection con = db.getConnection();
		PreparedStatement currStat = null;
		ResultSet currRs = null;
		try {
			if (con != null) {
			  Pattern pat = Pattern.compile("\\s*([Ss][Ee][Ll][Ee][Cc][Tt])[^(]+([Ff][Rr][Oo][Mm] .*)", Pattern.UNICODE_CASE);
			  String query = pat.matcher(sql).replaceFirst("$1 count(*) $2");
			  query = ZalmerioUtil.replaceAll(query, "XPLG_QUERY_INSERT", "");
			  ArrayList columnDataList = new ArrayList(); 
			  ArrayList columnTypesList = new ArrayList();
			  if (columnIndexes != null && columnIndexes.length > 0) {
			    if (fromRef != null && fromRef.getType() != 2) {
			    	query = updateQuery(query, true, columnDataList, columnTypesList, false, true, false, " > ", " > ", fromRef);
			    }
			    if (toRef != null && toRef.getType() != END_RESULT_TYPE) {
			      query = updateQuery(query, true, columnDataList, columnTypesList,  false, true, false, " <= ", " < ", toRef);
			    }
			  }
			  
			  String outQuery = query;
				if ((doPrint || log.isDebugEnabled()) && columnDataList.size() > 0) {
					outQuery = createOutQuery(query, columnDataList, columnTypesList);
				}
				if (doPrint) {
					System.out.println("count query = " + outQuery + " with paramters from = " + from + " and to = " + to);
				}
				if (log.isDebugEnabled()) {
					log.debug("count query = " + outQuery + " with paramters from = " + from + " and to = " + to);
				}
			  currStat = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				updateStatementWithTypes(currStat, columnDataList, columnTypesList);
			  currRs = currStat.executeQuery();
        if (currRs.next()) {
        	result = currRs.getLong(1);
        	if (doPrint) {
        		System.out.println("count result = " + result);
        	}
        	if (log.isDebugEnabled()) {
        		log.debug("onine db count result = " + result);
        	}
        }        
			}
		} catch (Throwable e) {
			log.error("Failed to do count with paramters from " + from + " and to " + to, e);
		} finally {		
			if (currRs != null) {
				try {
					currRs.close();
				} catch (Exception e) {
					
				}
			}
			if (currStat != null) {
				try {
					currStat.close();
				} catch (Exception e) {
					
				}
			}
		}
		return result;
	}
	

	/**
	 * Binds the collected values to the ? placeholders in order and picks the setter from the
	 * column type mapped by db.getDbColumnType. TIMESTAMP and -101 bind as timestamps, and date
	 * and time values arrive as epoch milliseconds, either as Long or as text. Numbers bind as
	 * long when whole ('42.0' binds 42) and as double otherwise ('4.5').
	 */
	protected void updateStatementWithTypes(PreparedStatement currStat, ArrayList columnDataList, ArrayList columnTypesList) throws Exception {		
	  int count = 1;
	  if (columnDataList.size() > 0) {  					  
			for (int i = 0; i < columnDataList.size(); i++) {								
				int type = ((Integer) columnTypesList.get(i)).intValue();
				type = db.getDbColumnType(type);										
			  Object obj = columnDataList.get(i);	
			  if (type == Types.TIMESTAMP || type == -101) {
					long time = obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
					currStat.setTimestamp(count++, new Timestamp(time));
			  } else if (type == Types.DATE) {	
			  	long time = obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
					currStat.setDate(count++, new Date(time));					
			  } else if (type == Types.TIME) {
			  	long time = obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
					currStat.setTime(count++, new Time(time));					
				} else if (isDataTypeNumber(type, false)) {								
					double d = Double.parseDouble(obj.toString());					
					if (d % 1 == 0) {
				  	currStat.setLong(count++,  (long) d);
				  } else {
				  	currStat.setDouble(count++, d);
				  }
				} else {
					currStat.setString(count++, obj.toString());
				}								
			}			
		}
	}
	
	/**
	 * Builds a readable copy of the query for the logs by putting each value in place of the next
	 * ?: dates as MM/dd/yyyy HH:mm:ss.SSS, numbers as in updateStatementWithTypes, and other
	 * values in single quotes. Any error stops the substitution and returns what was built so far.
	 */
	protected String createOutQuery(String query, ArrayList columnDataList, ArrayList columnTypesList) throws Exception {
		String outQuery = query;
		try {
			for (int i = 0; i < columnDataList.size(); i++) {
				int type = ((Integer) columnTypesList.get(i)).intValue();
				Object obj = columnDataList.get(i);
				if (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP || type == -101) {
					long time = obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
					outQuery = outQuery.replaceFirst("\\?", debugDateFormat.format(new java.util.Date(time)));
				} else if (isDataTypeNumber(type, false)) {
					double d = Double.parseDouble(obj.toString());
					outQuery = outQuery.replaceFirst("\\?", d % 1 == 0 ? String.valueOf((long) d) : String.valueOf(d));
				} else {
					outQuery = outQuery.replaceFirst("\\?", "'" + obj.toString() + "'");
				}
			}
		} catch (Exception e) {
			
		}
		return outQuery;
	}
	
	/**
	 * Appends the optional date filter and then the key conditions, followed by the ordering. Each
	 * bound value and its column type is added to the two lists in placeholder order.
	 */
	protected String updateQuery(String query, boolean forward,
			ArrayList columnDataList, ArrayList columnTypesList, boolean addDate,
			boolean useLastIndexes, boolean addOrder, String lastSign, String otherSign, OnlineDBDataReference dataRef) {
		// Conditions and ordering go in at the XPLG_QUERY_INSERT marker when the query has one
		int index = query.indexOf("XPLG_QUERY_INSERT");
		String endQuery = null;
		if (index > 0) {
		  String startQuery = query.substring(0, index);
			endQuery = query.substring(index + "XPLG_QUERY_INSERT".length());				
			query = startQuery;
		} 
		  
		// The date filter binds the minimum and maximum dates as milliseconds with the date
		// column's type, giving 'col >= ? AND col <= ?' when both are set.
		if (addDate && isDateFilter()) {	
			int dateType = dateIndex >= 0 ? metaData.getColumnType(dateIndex) : -1;
			if (query.toLowerCase().indexOf("where") > 0) {
			  query += " AND ";
			} else {
			  query += " where ";
			}
			if (filter.getMinDate() != null) {
				query += metaData.getColumnName(dateIndex) + " >= ? ";
				columnDataList.add(new Long(filter.getMinDate().getTime()));
				columnTypesList.add(new Integer(dateType));
			}
			if (filter.getMaxDate() != null) {
				if (filter.getMinDate() != null) {
					query += " AND ";
				}
				query += metaData.getColumnName(dateIndex) + " <= ? ";
				columnDataList.add(new Long(filter.getMaxDate().getTime()));						
				columnTypesList.add(new Integer(dateType));												
			}
		}
		if (columnIndexes != null && columnIndexes.length > 0) {			
			// Start references (type 2) and type 3 references add no key condition. Each key
			// column i adds one OR term, made of equality on every earlier column and a comparison
			// on column i. lastSign is used only for the final column and otherSign elsewhere, and
			// the whole group is wrapped in parentheses.
			if (useLastIndexes && dataRef != null && dataRef != null && dataRef.getType() != 2 && dataRef.getType() != 3) {
				String[] values = dataRef.getDataRef();
				// A length mismatch is logged, and the loop uses only the shorter of the two
				// lengths.
				if (values.length != columnIndexes.length) {
					log.error("values.length length is not equal to columnIndexes.length, dataRef = " + dataRef + ", accountId = " + (db == null || db.getAccount() == null ? "N/A" : db.getAccount().getAccountName()));
				}
				for (int i = 0; i < columnIndexes.length && i < values.length; i++) {
					if (i == 0) {
						if (query.toLowerCase().indexOf("where") > 0) {
						  query += " AND ";
					  } else {
						  query += " where ";
						}
						query += "(";
					}		
					if (i > 0) {
					  query += " OR ";
					}
					if (i == 0) {
						int type = metaData.getColumnType(columnIndexes[i]);
						boolean isNumber = isDataTypeNumber(type, false);
						String str = "?";
						// Numeric key values are written into the text, whole ones without a
						// decimal part ('7.0' becomes 7) and values that do not parse as 0; other
						// values become a bound ?.
						if (isNumber) {
							try {
								double d = Double.parseDouble(values[i]);
								str = d % 1 == 0 ? String.valueOf((long) d) : String.valueOf(d);
							} catch (Exception e) {
								str = "0";
							}							
						}						
						String colName = metaData.getColumnName(columnIndexes[i]);
						colName = db.getQueryColumnName(colName);						
						query += colName + (i == columnIndexes.length - 1 ? lastSign : otherSign) + str;
						if (!isNumber) {
							columnDataList.add(values[i]);
							columnTypesList.add(new Integer(type));
						}
					} else {
						query += "(";
						for (int j = 0; j <= i; j++) {
							int type = metaData.getColumnType(columnIndexes[j]);
							boolean isNumber = isDataTypeNumber(type, false);
							String str = "?";
							if (isNumber) {
								try {
									double d = Double.parseDouble(values[j]);
									str = d % 1 == 0 ? String.valueOf((long) d) : String.valueOf(d);
								} catch (Exception e) {
									str = "0";
								}								
							}
							if (j > 0) {
								query += " AND ";
							}
							String colName = metaData.getColumnName(columnIndexes[j]);
							colName = db.getQueryColumnName(colName);							
							query += colName + (j < i ? " = " : (i == columnIndexes.length - 1 ? lastSign : otherSign)) + str;
							if (!isNumber) {
								columnDataList.add(values[j]);
								columnTypesList.add(new Integer(type));
							}
						}
						query += ")";
					}
					if (i == columnIndexes.length - 1 || i == values.length - 1) {
						query += ")";
					}	
				}	
			}
			
			// Ordering lists the key columns by 1-based position, ascending forward and descending
			// backward, with the database row id last when addDataBaseOID is set.
			if (addOrder) {
				for (int i = 0; i < columnIndexes.length; i++) {
					if (i > 0) {
						query += ",";
					} else {
						query += " order by ";
					}
					query += (columnIndexes[i] + 1) + (forward ? " asc " : " desc ");
				}
				if (columnIndexes.length > 0 && addDataBaseOID) {
					String oid = db.getSqlProperties().getDbRowIdName();
					if (oid != null && oid.length() > 0) {
						query += ", " + oid + (forward ? " asc " : " desc ");
					}
				}
			}
		}
		if (endQuery != null) {
		  query += endQuery;
		}
		return query;
	}
	
	/**
	 * An unchanged mode is ignored; a real change resets the next() counter.
	 */
	public void setDataViewMode(int dataViewMode) {
		if (dataViewMode == this.dataViewMode) {
			return;
		}
		super.setDataViewMode(dataViewMode);
		this.counter = 0;
	}

	public boolean isAddDataBaseOID() {
    return addDataBaseOID;
  }

  public void setAddDataBaseOID(boolean addDataBaseOID) {
    this.addDataBaseOID = addDataBaseOID;
  }

	public boolean isUnique() {
		return isUnique;
	}
	
	public void setUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}

	
	/**
	 * Timer thread for one statement or result set. It sleeps for time milliseconds and, unless
	 * cancelled first, cancels and closes the statement or closes the result set, logs the
	 * timeout, sets doClose and closes the whole source.
	 */
	class ConnectionWatcher extends Thread {
		long time = -1;		
		String title = "";
		boolean watcherCancel = false;
		boolean doClose = false;
		Statement currStat = null;
		ResultSet currRs;
		
		public ConnectionWatcher(Statement currStat, long time, String title) {
			this.currStat = currStat;
			this.time = time;
			this.title = title;
		}
		public ConnectionWatcher(ResultSet currRs, long time, String title) {
			this.currRs = currRs;
			this.time = time;
			this.title = title;
		}
		public void run() {
			// A cancel that comes before the thread starts makes it exit at once. Later cancels
			// rely on interrupt() waking the sleep, which ends in the empty catch.
			if (watcherCancel) {
				return;
			}
			try {
				Thread.sleep(time);
				if (db != null && !watcherCancel) {
					if (currStat != null) {
						currStat.cancel();
						currStat.close();
					}
					if (currRs != null) {
						currRs.close();
					}
					Account account = db.getAccount();					
					System.out.println(title + " - Connection watcher timeout (" + time + ") for account " + (account == null ? "N/A" : (account.getAccountName() + " (" + account.getId() + ")")));
					log.error(title + " - Connection watcher timeout (" + time + ") for account " + (account == null ? "N/A" : (account.getAccountName() + " (" + account.getId() + ")")));
					doClose = true;
					// This is the enclosing source's close(), since Thread has none; it drops the
					// window and any kept cursor.
					close();
				}
			} catch (Exception e) {			
			}
		}
		public void setCancel(boolean cancel) {
			watcherCancel = cancel;
		}
		public boolean isCancel() {
			return watcherCancel;		
		}
		/**
		 * True once the timeout has fired; callers read it after cancelling to learn whether their
		 * work was cut off.
		 */
		public boolean isForceClosed() {
			return doClose;		
		}
	}

	/**
	 * @return the fetchSizeSupported
	 */
	public boolean isFetchSizeSupported() {
		return fetchSizeSupported;
	}

	/**
	 * @param fetchSizeSupported the fetchSizeSupported to set
	 */
	public void setFetchSizeSupported(boolean fetchSizeSupported) {
		this.fetchSizeSupported = fetchSizeSupported;
	}
	
	
}
