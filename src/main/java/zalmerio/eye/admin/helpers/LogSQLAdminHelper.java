/*
 * Static helpers for log browsing managers backed by an SQL pumper. They find the interval data
 * source through IntervalAdminHelper, cast its pumper to SQLogPumperManager, and read its query,
 * record limit, result count, log ids and filter ids, or compare two managers. checkMemoryQuery
 * works on its own and scores a query string by its longest run of comma-joined tables.
 */
package zalmerio.eye.admin.helpers;

import java.util.Arrays;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SQLLogSimpleBuilder;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.media.Account;

public class LogSQLAdminHelper {

   public static Account getAccount(LogBrowsingManager lbm) {
      return IntervalAdminHelper.getAccount(lbm);
   }

   /**
    * The cast is unchecked, so the interval source's pumper must be an SQLogPumperManager; any
    * other pumper type throws ClassCastException. Returns null when no interval source is found.
    */
   public static SQLogPumperManager getSQLogPumperManager(LogBrowsingManager lbm) {
      IntervalDataSource ds = IntervalAdminHelper.getIntervalDataSource(lbm);
      if (ds != null) {
         return (SQLogPumperManager) ds.getPumperManager();
      }
      return null;
   }

   /**
    * Fallbacks in these readers are an empty string, -1 or a zero-length array.
    */
   public static String getQuery(LogBrowsingManager lbm) {
      SQLogPumperManager pumper = getSQLogPumperManager(lbm);
      if (pumper != null) {
         return pumper.getQuery();
      }
      return "";
   }

   public static int getMaxRecordsInUse(LogBrowsingManager lbm){
       SQLogPumperManager pumper = getSQLogPumperManager(lbm);
       if(pumper != null){
               return pumper.getMaxLogRecord();
           }
      return -1;
   }

   public static int getLastQueryResultCount(LogBrowsingManager lbm){
      SQLogPumperManager pumper = getSQLogPumperManager(lbm);
      if (pumper != null) {
         return pumper.getLastQueryResultCount();
      }
     return -1;
  }

   public static void updateLogBrowsersInfo(LogBrowsingManager lbm, SQLLogSimpleBuilder builder) {
      SQLogPumperManager pumper = getSQLogPumperManager(lbm);
      if (pumper != null) {
         // Passes the pumper's log ids and filter ids to the builder together; the builder is left
         // unchanged when no interval source exists.
         builder.setLogsInfo(pumper.getLbmIds(), pumper.getFilterIds());
      }
   }

   public static String[] getLbmIds(LogBrowsingManager lbm) {
      SQLogPumperManager pumper = getSQLogPumperManager(lbm);
      if (pumper != null) {
         return pumper.getLbmIds();
      }
      return new String[0];
   }

   public static String[] getFilterIds(LogBrowsingManager lbm) {
      SQLogPumperManager pumper = getSQLogPumperManager(lbm);
      if (pumper != null) {
         return pumper.getFilterIds();
      }
      return new String[0];
   }


   /**
    * True only when both managers have SQL pumpers and these all match: the query, the log id
    * arrays and filter id arrays (compared element by element, in order), and the pattern from
    * LogAdminHelper.
    */
   public static boolean isIdentical(LogBrowsingManager lbm1, LogBrowsingManager lbm2) {
      SQLogPumperManager pumper1 = getSQLogPumperManager(lbm1);
      SQLogPumperManager pumper2 = getSQLogPumperManager(lbm2);
      if (pumper1 == null || pumper2 == null) {
         return false;
      }
      if (!pumper1.getQuery().equals(pumper2.getQuery())) {
         return false;
      }
      if (!Arrays.equals(pumper1.getLbmIds(), pumper2.getLbmIds())) {
         return false;
      }
      if (!Arrays.equals(pumper1.getFilterIds(), pumper2.getFilterIds())) {
         return false;
      }
      if (!LogAdminHelper.getZalmerioPattern(lbm1).equals(LogAdminHelper.getZalmerioPattern(lbm2))) {
         return false;
      }
      return true;
   }

   /**
    * Lowercases and trims the query, then removes all whitespace and digits, so "FROM table1,
    * table2, table3" becomes "fromtable,table,table". Each "table" followed directly by ",table"
    * adds one to the current run, and any other gap resets it. The example therefore returns 2,
    * the number of commas joining tables.
    */
   public static int checkMemoryQuery(String query) {
      int maxNumberOfJoins = 0;
      int counter = 0;
      int firstIndex, secondIndex;
      String tempQuery = query.toLowerCase().trim();
      String fixedQuery = "";
      for (int i = 0; i < tempQuery.length(); i++) {
         if (!Character.isWhitespace(tempQuery.charAt(i)) && !Character.isDigit(tempQuery.charAt(i))) {
            fixedQuery += tempQuery.charAt(i);
         }
      }
      tempQuery = fixedQuery;
      // counts the longest run of comma-separated "table" occurrences
      firstIndex = tempQuery.indexOf("table");
      secondIndex = 0;
      while (firstIndex >= 0) {
         //checks for next table.
         secondIndex = tempQuery.indexOf("table", firstIndex + 1);
         //checks if the next table directly follows the current one, separated by a comma.
         if ((secondIndex - firstIndex) == 6 && (tempQuery.charAt(firstIndex + 5) == ',') && (tempQuery.charAt(secondIndex - 1) == ',')) {
            counter++;
         }
         else {
            //run of joined tables is broken
            counter = 0;
         }
         if (counter > maxNumberOfJoins) {
            maxNumberOfJoins = counter;
         }
         //next loop
         firstIndex = secondIndex;

      }
      return maxNumberOfJoins;
   }

}
