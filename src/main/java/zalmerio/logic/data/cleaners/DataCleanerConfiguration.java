/*
 * Holds the sweeper settings in one shared instance: per sweeper, a retention amount and a cron
 * expression, plus a map of SweeperInfo objects keyed by id. DataCleaner reads the amounts and
 * cron strings through its data service to build its jobs. It turns the daily amount from days
 * into milliseconds and the other three from hours. The setters store values without checks, so an
 * unset int gives a zero period and an unset cron string reaches DataCleaner as null.
 */
package zalmerio.logic.data.cleaners;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.logic.data.DataService;

public class DataCleanerConfiguration extends DataService {
  
  /**
   * Name strings for sweeper elements and keep attributes; none of the methods in this class read
   * them.
   */
  public static final String SWEEPER_ELE                       = "Sweeper";
  public static final String HOURLY_AGG_SWEEP_ELE              = "HourlyAggSweep";
  public static final String DAILY_AGG_SWEEP_ELE               = "DailyAggSweep";
  public static final String TRANSACTION_ERROR_SWEEP_ELE       = "TransactionErrorSweep";
  public static final String TRANSACTION_HISTORY_SWEEP_ELE     = "TransactionHistorySweep";
  public static final String PARADIGM_SWEEP_ELE                = "ParadigmSweep";
  public static final String TRANS_ERROR_TO_KEEP_ATT           = "tranErrorTokeep";
  public static final String TRANS_HISTORY_TO_KEEP_ATT         = "tranHistoryTokeep";
  public static final String HOURS_TO_KEEP_ATT                 = "hoursTokeep";
  public static final String DAYS_TO_KEEP_ATT                  = "daysTokeep";  
  
  //sql module name
  protected static final String SWEEPER_SQL_MODULE = "sweeper";
  
  /**
   * Created eagerly when the class loads, so getInstance never has to build it and always returns
   * this same object.
   */
  private static final DataCleanerConfiguration current = new DataCleanerConfiguration();

  //number of aggregated data hours to keep
  private int aggHoursToKeep;

  //number of aggregaed data days to keep
  private int aggDaysToKeep;

  //number of transactions history to keep
  private int tranHistoryToKeep;

  //number of transaction errors to keep
  private int tranErrorToKeep;

  //cron expressions for the sweepers
  private String aggHoursToKeepCron;
  private String aggDaysToKeepCron;
  private String tranHistoryToKeepCron;
  private String tranErrorToKeepCron;
  private String paradigmSweepCron;
  
  /**
   * Keyed by SweeperInfo.getId(), so a second info with the same id replaces the first one.
   */
  private HashMap sweeperInfos  = new HashMap(); 

  /**
   * Private so the static instance is the only one; it records the class name and selects the
   * "sweeper" SQL module through setSqlModule.
   */
  private DataCleanerConfiguration(){
    className = "zalmerio.logic.data.cleaners.DataCleanerConfiguration";
    setSqlModule(SWEEPER_SQL_MODULE);
  }
  
  /**
   * Gets static instance of the configuration of the sweepers 
   *
   */

  public static synchronized DataCleanerConfiguration getInstance(){
    return current;
  }
  
  public SweeperInfo[] getSweeperInfos(){
    // The array length equals the key count, and the order follows HashMap iteration, not
    // insertion order; an empty map gives an empty array, never null.
    SweeperInfo[] result = new SweeperInfo[sweeperInfos.keySet().size()];
    Iterator it = sweeperInfos.keySet().iterator();
    int i=0;
    while(it.hasNext()){
      result[i]=(SweeperInfo)sweeperInfos.get((String)it.next());
      i++;
    }
    return result;
  }
  
  public SweeperInfo getSweeperInfo (String sweeperId) {
    SweeperInfo result = null;
    // A null id returns null without touching the map, and an unknown id also gives null.
    if (sweeperId != null) {
      result = (SweeperInfo) sweeperInfos.get(sweeperId);
    }
    return result;
  }
  
  public void setSweeperInfo (SweeperInfo swInf) {
    // Null infos are ignored, and an info whose id is already present overwrites the stored one.
    if (swInf != null)
      this.sweeperInfos.put(swInf.getId(), swInf);
  }
  
  /**
   * Whole days: DataCleaner multiplies by 86,400,000, so 2 becomes 172,800,000 ms.
   */
  public int getAggDaysToKeep() {
    return aggDaysToKeep;
  }

  public void setAggDaysToKeep(int aggDaysToKeep) {
    this.aggDaysToKeep = aggDaysToKeep;
  }

  /**
   * DataCleaner passes this to CronTrigger.setCronExpression and catches and logs any error it
   * raises.
   */
  public String getAggDaysToKeepCron() {
    return aggDaysToKeepCron;
  }

  public void setAggDaysToKeepCron(String aggDaysToKeepCron) {
    this.aggDaysToKeepCron = aggDaysToKeepCron;
  }

  /**
   * Hours: DataCleaner multiplies by 3,600,000, so 24 becomes 86,400,000 ms.
   */
  public int getAggHoursToKeep() {
    return aggHoursToKeep;
  }

  public void setAggHoursToKeep(int aggHoursToKeep) {
    this.aggHoursToKeep = aggHoursToKeep;
  }

  public String getAggHoursToKeepCron() {
    return aggHoursToKeepCron;
  }

  public void setAggHoursToKeepCron(String aggHoursToKeepCron) {
    this.aggHoursToKeepCron = aggHoursToKeepCron;
  }

  /**
   * DataCleaner treats this as hours, the same as getAggHoursToKeep.
   */
  public int getTranErrorToKeep() {
    return tranErrorToKeep;
  }

  public void setTranErrorToKeep(int tranErrorToKeep) {
    this.tranErrorToKeep = tranErrorToKeep;
  }

  public String getTranErrorToKeepCron() {
    return tranErrorToKeepCron;
  }

  public void setTranErrorToKeepCron(String tranErrorToKeepCron) {
    this.tranErrorToKeepCron = tranErrorToKeepCron;
  }

  /**
   * DataCleaner also treats this as hours, so 48 becomes 172,800,000 ms.
   */
  public int getTranHistoryToKeep() {
    return tranHistoryToKeep;
  }

  public void setTranHistoryToKeep(int tranHistoryToKeep) {
    this.tranHistoryToKeep = tranHistoryToKeep;
  }

  public String getTranHistoryToKeepCron() {
    return tranHistoryToKeepCron;
  }

  public void setTranHistoryToKeepCron(String tranHistoryToKeepCron) {
    this.tranHistoryToKeepCron = tranHistoryToKeepCron;
  }
  
  public String getParadigmSweepCron() {
    return paradigmSweepCron;
  }
  
  public void setParadigmSweepCron(String paradigmSweepCron) {
    this.paradigmSweepCron = paradigmSweepCron;
  }
}
