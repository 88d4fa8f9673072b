package zalmerio.logic.data.cleaners;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;

/**
 * DataCleaner server that starts a scheduler with all Sweepers needed
 * for cleaning up database from old data.
 * Each sweeper is started with specified parameters.
 */
public class DataCleaner extends DataServer {
  
  /**
   * Instance logger that hides any log field inherited from DataServer.
   */
  protected Logger log = Logger.getLogger(DataCleaner.class);
  
  //sweepers job group name
  public final String SWEEPER_GROUP = "sweepers";
  
  //scheduler for the sweepers
  protected Scheduler scheduler;
  
  private boolean running = true;
  
  //sweepers data e.g. triggers and job details for the sweepers 
  protected SweepersData[] sweepers = null;
  
  private DataCleanerConfiguration dataCleanConf;

  /**
   * Default constructor that gets and starts the default scheduler.
   */
  public DataCleaner() {
    super("DataCleaner");
    
    try {
      // Start failures are only logged, so scheduler may be null or unstarted afterwards.
      // registerSweepers would then fail for each job.
      scheduler = StdSchedulerFactory.getDefaultScheduler();
      scheduler.start();
    }
    catch (Exception ex) {
      log.error(ex);
    }
    log.info("XpoLogic Data Cleaner Server Started");
  }
  
  
  /**
   * Gets started scheduler
   * @param scheduler - sheduler to be used to schedule sweepers
   */
  public DataCleaner(Scheduler scheduler) {
    super("DataCleaner");
    this.scheduler = scheduler;
    log.info("XpoLogic Data Cleaner Server Started");
  }
  

  /**
   * init must run before startServer or stopServer, because both iterate sweepers, which is null
   * until createSweepers runs.
   */
  protected void init() {
    createSweepers();
  }
  
  /**
   * Creates Daily Aggregation Sweeper job details and trigger.
   */  
  private void createDailyAggSweeper() {
    
    SweepersData sw = new SweepersData();
    JobDetail detail = new JobDetail();
    detail.setJobClass(DailyAggregationSweeper.class);
    detail.setName("DailyAggregationSweeper");
    detail.setGroup(SWEEPER_GROUP);
    JobDataMap map = new JobDataMap();
    // The configuration is read through getDataService, which has to return a
    // DataCleanerConfiguration or this cast throws.
    int i = ((DataCleanerConfiguration)getDataService()).getAggDaysToKeep();
    // The days value is converted to milliseconds, for example 7 gives 7*86,400,000 = 604,800,000 ms,
    // which is 7 days. The product is long arithmetic, so it does not overflow before boxing.
    Long l = new Long(i * 24L * 60 * 60 * 1000);
    map.put("periodToKeep",l);
    detail.setJobDataMap(map);
    
    CronTrigger trigger = new CronTrigger("DailyAggregationSweeper", SWEEPER_GROUP);
    try{
      // If the cron expression is invalid, the error is only logged and the trigger is stored
      // without an expression.
      trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getAggDaysToKeepCron());
    }catch (Exception ex){
      ex.printStackTrace();
      log.error(ex);
    }
    
    sw.detail = detail;
    sw.trigger = trigger;
    // Slot indices 0 to 3 are fixed per sweeper and must stay within the array size set in
    // createSweepers.
    sweepers[0] = sw;
  }
  
  /**
   * Creates Hourly Aggregation Sweeper job details and trigger.
   */  
  private void createHouryAggSweeper() {
    
    SweepersData sw = new SweepersData();
    JobDetail detail = new JobDetail();
    detail.setJobClass(HourlyAggregationSweeper.class);
    detail.setName("HourlyAggregationSweeper");
    detail.setGroup(SWEEPER_GROUP);
    
    JobDataMap map = new JobDataMap();
    int i = ((DataCleanerConfiguration)getDataService()).getAggHoursToKeep();
    // Hours become milliseconds, for example 24 gives 86,400,000. The product is long arithmetic.
    Long l = new Long(i * 60L * 60 * 1000);
    map.put("periodToKeep", l);
    detail.setJobDataMap(map);    
    
    CronTrigger trigger = new CronTrigger("HourlyAggregationSweeper", SWEEPER_GROUP);
    try{
      trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getAggHoursToKeepCron());
    }catch (Exception ex){
      ex.printStackTrace();
      log.error(ex);
    }
    sw.detail = detail;
    sw.trigger = trigger;
    sweepers[1] = sw;
  }
  
   /**
   * Creates Transaction Error Sweeper job details and trigger.
   */  
  private void creatTransactionErrorSweeper() {
    
    SweepersData sw = new SweepersData();
    JobDetail detail = new JobDetail();
    detail.setJobClass(TransactionErrorSweeper.class);
    detail.setName("TransactionErrorSweeper");
    detail.setGroup(SWEEPER_GROUP);
    JobDataMap map = new JobDataMap();
    int i = ((DataCleanerConfiguration)getDataService()).getTranErrorToKeep();
    // The error retention value is treated as hours.
    Long l = new Long(i * 60L * 60 * 1000);
    map.put("periodToKeep", l);
    detail.setJobDataMap(map);
    
    CronTrigger trigger = new CronTrigger("TransactionErrorSweeper", SWEEPER_GROUP);
    try{
      trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getTranErrorToKeepCron());
    }catch (Exception ex){
      ex.printStackTrace();
      log.error(ex);
    }
    sw.detail = detail;
    sw.trigger = trigger;
    sweepers[2] = sw;
  }  
  
  /**
   * Creates Transacction History Sweeper job details and trigger.
   */
  private void createTransactionHistorySweeper() {
    
    SweepersData sw = new SweepersData();
    JobDetail detail = new JobDetail();
    detail.setJobClass(TransactionHistorySweeper.class);
    detail.setName("TransactionHistorySweeper");
    detail.setGroup(SWEEPER_GROUP);
    JobDataMap map = new JobDataMap();
    int i = ((DataCleanerConfiguration)getDataService()).getTranHistoryToKeep();
    // The history retention value is treated as hours.
    Long l = new Long(i * 60L * 60 * 1000);
    map.put("periodToKeep", l);
    detail.setJobDataMap(map);
    
    CronTrigger trigger = new CronTrigger("TransactionHistorySweeper", SWEEPER_GROUP);
    try{
      trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getTranHistoryToKeepCron());
    }catch (Exception ex){
      ex.printStackTrace();
      log.error(ex);
    }    
    sw.detail = detail;
    sw.trigger = trigger;
    sweepers[3] = sw;
    
  }
  
  /**
   * Crates all sweeper needed.
   */
  private void createSweepers(){
    try{
      // If one creator throws, the remaining slots stay null and later register and unregister
      // loops hit a NullPointerException on them, which each iteration catches.
      sweepers = new SweepersData[4];
      createDailyAggSweeper();
      createHouryAggSweeper();
      creatTransactionErrorSweeper();
      createTransactionHistorySweeper();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      log.error(ex);
    }
  }
  
  
  /**
   * Schedule each sweeper to run.
   */
  private void registerSweepers(){
    for(int i = 0; i < sweepers.length; i++){
      try{
        // Each job is scheduled independently, so one failure does not stop the rest.
        scheduler.scheduleJob(sweepers[i].detail, sweepers[i].trigger);
      }catch (Exception ex){
        ex.printStackTrace();
        log.error(ex);
      }
    }
  }
  
  /**
   * UnSchedule each sweeper.
   */
  private void unRegisterSweepers(){
    for(int i = 0; i < sweepers.length; i++){
      try{
        // Unscheduling uses the job name because each trigger shares its job's name and group.
        scheduler.unscheduleJob(sweepers[i].detail.getName(), SWEEPER_GROUP);
      }catch (Exception ex){
        ex.printStackTrace();
        log.error(ex);
      }
    }
    
  }
  
  /**
   * Schedule sweepers.
   */
  public void startServer() {
    registerSweepers();
  }


  /**
   * Unschedule sweepers
   */
  public void stopServer() {
    unRegisterSweepers();
  }
  
  public static void main(String[] args) {
    
  }


/**
 * Holds sweeper data for one sweeper.
 *
 */
  public class SweepersData{
    JobDetail detail;
    Trigger trigger;
  }  
  
}
