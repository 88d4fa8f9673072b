package zalmerio.logic.data.aggregation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

/**
 * Each paradigm gets its own hourly aggregation entry, and per-status counts are attached to it by
 * aggregation id.
 */
public class HourlyAggregationUnit extends AggregationUnit {

  protected static final String AGGREGATION_SQL_MODULE = "aggregation";
	 
  
  public HourlyAggregationUnit(){
    super.setName("HourlyAggregationUnit");
  }
  
  /**
   * Aggregates paradigm status values for the specified time interval.
   * All paradigms in the system configuration are aggregated.
   */
  public void aggregateForPeriod(long startAggTime, long endAggTime) {

    //create aggregation entry define the paradigms to aggregate
    String[] paradigmsToa = createParadigmList();
    
    // A null list means the media or the query was unavailable, and an empty list means nothing is
    // configured. In both cases no aggregation entry is written.
    if (paradigmsToa == null || paradigmsToa.length == 0)
      return;
      
    for (int i=0; i < paradigmsToa.length; i++) {
      // The entry must exist before its results are inserted, since the results carry its id. If
      // the entry fails, the id is "-1" and results are still inserted under it.
      String aggId = createAggrregationEntryInDb (paradigmsToa[i], startAggTime, endAggTime, 1);
      aggregateForParadigmId(aggId, paradigmsToa[i], startAggTime, endAggTime);
    }
  }

  /**
   * Aggregates status values for the paradigm defined by pid.
   * 
   * @param pid - paradigm load id
   */
  private void aggregateForParadigmId (String aggId, String pid, long startTime, long endTime) {
    // The caller owns this result set and must close it. It is closed only when iteration
    // completes without an exception.
    ResultSet statusesDimValues = getParadigmStatusDimValue(pid);
    if (statusesDimValues == null)
      return;
    try {
      while (statusesDimValues.next()) {
        int statusId = statusesDimValues.getInt("statusId");
        int statusValueId = statusesDimValues.getInt("statusValueId");
        // A failed count comes back as -1 and is stored as a result like any other value.
        int result = getAggregationForParadigm (pid, statusId, statusValueId, startTime, endTime);
        insertAggrregationResultToDb (aggId, statusId,statusValueId, result);
      }
      statusesDimValues.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
  }  
  
  
  /**
   * Returns the new entry id as a string, or "-1" when no media is available or the insert fails.
   * The caller parses it again with Long.parseLong.
   */
  private String createAggrregationEntryInDb (String pid, long startAggTime, long endAggTime, int paradigm) {
    int result = -1;
    DBMedia db = getMedia();
    if (db == null)
      return String.valueOf(result);
    try{
      PreparedStatement stat = createPreparedStatment(db, 
        SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "createAggrregationHourlyEntry"), false);
      stat.setLong(1, startAggTime);
      stat.setLong(2, endAggTime);
      // A pid that is not numeric throws NumberFormatException here, which leaves the id at -1.
      stat.setLong(3, Long.parseLong(pid));
      stat.setInt(4, paradigm);
      stat.execute();
      stat.close();
      
      // The id is read back with a separate query after the insert. It is the last hourly
      // aggregation id, and nothing ties it to this insert.
      result = getLastAggregationId();
      
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }

    return String.valueOf(result);
  }  
  	
  /**
   * Returns the most recent hourly aggregation id, or -1 when there is none or the query fails.
   */
  public int getLastAggregationId() {
    int result = -1;
    DBMedia dbM = getMedia();
    if (dbM == null)
      return result;
    try {
      // This uses the inherited dbcon rather than a connection from db, so getMedia only serves to
      // check for availability and to pick the SQL dialect.
      Statement st = dbcon.createStatement();
      ResultSet rs = st.executeQuery(SQLManager.getInstance().getSql(dbM, AGGREGATION_SQL_MODULE, "getLastAggregationHourlyId"));
      if (rs.next()) {
        result = rs.getInt(1);
      }
      st.close();
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
    return result;
  }  
    
  /**
   * 
   * @param aggId - number of aggregation 
   * @param statusId - identifier of status from the system configuration
   * @param statusValueId - identidier of status value form the system configuration
   * @param numberOfTransactions - aggregated number of transactions
   * @return false if the insert failed, true otherwise
   */
  private boolean insertAggrregationResultToDb (String aggId, int statusId, int statusValueId, int numberOfTransactions) {
    int result = -1;
    DBMedia db = getMedia();
    // With no media available, this returns true even though nothing was inserted.
    if (db == null)
      return true;
    try{
      String stmt = SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "insertStatusAggregationHourly");
      PreparedStatement stat = createPreparedStatment(db, stmt, false);
      // aggId may be "-1" when entry creation failed.
      stat.setLong(1, Long.parseLong(aggId));
      stat.setLong(2, statusId);
      stat.setLong(3, statusValueId);
      stat.setLong(4, numberOfTransactions);
      stat.executeUpdate();
      stat.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
      return false;
    }

    return true;
  }  
  
  
  /**
   * Gets number of transactions in specified time interval for chosen status status value 
   * from the configuration of the paradigm.
   * 
   * @param pid - paradigm load configuration id
   * @param statusId - id of the status from the system configuration
   * @param statusValueId - id of status value form the system configuration
   * @return number of transactions that match criteria
   */
  private int getAggregationForParadigm (String pid, int statusId, int statusValueId, long startTime, long endTime) {
    // -1 marks a count that is unknown because the media or query failed, as distinct from a real
    // zero.
    int result = -1;
    DBMedia db = getMedia();
    if (db == null)
      return result;
    try {
      PreparedStatement stat = createPreparedStatment(db, 
        SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "getNumberOfTransactions"), false);
      // Only status, status value and paradigm are bound. startTime and endTime are not passed to
      // the query.
      stat.setLong(1, statusId);
      stat.setLong(2, statusValueId);
      stat.setLong(3, Long.parseLong(pid));
      ResultSet rs = stat.executeQuery();
      if (rs.next()) {
        result = rs.getInt("numberOfTransactions");
      }
      stat.close();
      rs.close();
      
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
    
    return result;
  }  
  
  
  
  /**
   * Gets for selected paradigm all status dimensions that need to be aggregated.
   * 
   * @param pid - id of the paradigm from the system configuration
   * @return recordset containing data about status and status values that need to be aggregated
   */
  private ResultSet getParadigmStatusDimValue (String pid) {
    DBMedia db = getMedia();
    if (db == null) {
      System.out.println("end getParadigmStatusDimValue");
      return null;
    }
    try {
      String s = SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "getParadigmStatusDimValue");
      PreparedStatement stat = createPreparedStatment(db, s ,false);
      stat.setLong(1, Long.parseLong(pid));
      // The statement stays open while the returned result set is in use, so it cannot be closed
      // here.
      return stat.executeQuery();
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
    System.out.println("end getParadigmStatusDimValue");
    return null;
  }
  
  
  /**
   * Create list of the paradigms that need to be aggregated
   * 
   * @return list of paradigm ids
   */
  private String[] createParadigmList() {
    // Stays null if the query throws, and the caller treats that the same as an empty list.
    String[] paraIdList = null;
    DBMedia db = getMedia();
    if (db == null)
      return null;
    
    try {
      Statement stmt = dbcon.createStatement();
      String s = SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "createParadigmList");
      System.out.println(s);
      ResultSet rs = stmt.executeQuery(s);
      ArrayList list = new ArrayList ();
      while (rs.next()) {
        // Ids are read as ints and carried as strings. Each consumer parses them back to long.
        list.add(String.valueOf(rs.getInt(1)));
        System.out.println("createParadigmList: " + rs.getInt(1));
      }
      rs.close();
      stmt.close();
      paraIdList = (String[])list.toArray(new String[list.size()]);
      
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
    
    return paraIdList;
  }   
  
  
  /**
   * Gets the Long value that contains the time stamp when the last aggregation
   * accured.
   * 
   * @return end time of the last aggregation, or one period and a second before now if it is unknown
   */
  public long getLastAggregationTime(){
    
    // The id is fetched before the media check, so it is -1 when there is no prior entry or the
    // lookup failed.
    int id = getLastAggregationId();
    long result = -1;
    
    DBMedia db = getMedia();
    if (db == null)
      return System.currentTimeMillis() - computeAggregationPeriod() - 1000;

    try{
      Statement stmt = dbcon.createStatement();
      // The id is appended directly to the SQL text, so the stored statement must end where an id
      // value belongs.
      ResultSet rs = stmt.executeQuery(SQLManager.getInstance().getSql(db, AGGREGATION_SQL_MODULE, "getLastAggregationHourlyTime") + id );
      if(rs.next()){
        // Returning here skips closing rs and stmt.
        result = rs.getLong("endTime");
        return result;
      }

      rs.close();
      stmt.close();
    }catch (Exception ex){
      ex.printStackTrace();
      log.error(ex);
    }
    
    // Fallback start is one period plus one second before now. For example, at now=10,000,000 ms
    // it is 10,000,000 - 3,600,000 - 1,000 = 6,399,000.
    return System.currentTimeMillis() - computeAggregationPeriod() - 1000;
  }  
  
  public long computeAggregationPeriod(){
    // One hour in milliseconds: 3,600,000.
    return 1000 * 60 * 60;
  }

}
