/*
 * Generates a group report in two stages. It first runs the group's own selected sub-reports and
 * folds their statuses into one value. It then runs each child report named by the group's ids,
 * either one after another on the calling thread or queued per host and run by a
 * ThreadsUtilization pool. Each child gets its own copy of the group's time rule, and the group
 * runtime's start and end times are widened to cover the children's. The child generator or pool
 * in use is kept in a field so that stopGenerating can stop the work in progress.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerationRequest;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.hosts.Host;
import zalmerio.eye.util.hosts.HostsHelper;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ReportResourceInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ReportGroupGenerator extends ReportGenerator{

   /**
    * Read once when the class loads, and defaults to true when the property is absent.
    */
   public static final boolean GENERATE_GROUP_REPORT_MULTI_THREADED = Configuration.getInstance()
         .getPropertiesManager().getPropertyAsBoolean("reports.group.generateGroupReportMultiThreaded", true);

   /**
    * Set only while a child runs in sequential mode, and read by stopGenerating; both accesses
    * hold the lock on this object.
    */
   protected ReportGenerator childGenerator = null;
   protected boolean multiThreaded = GENERATE_GROUP_REPORT_MULTI_THREADED;
   
   /**
    * Set by createThreadsUtilization and stopped by stopGenerating in multi-threaded mode.
    */
   ThreadsUtilization threadsUtilization;

   public ReportGroupGenerator(){
   }

   public ReportGroupGenerator(ReportGroup report){
      super(report);
   }

   protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime){
      if( log.isDebugEnabled()) {
         log.debug("geneateSubReports " + (getReport() == null? "N/A" : getReport().getId()) 
               + ", multiThreaded=" + isMultiThreaded());
      }
      int status = 0;
      // Sub-reports are visited in order and the loop stops once cancellation is seen; only
      // selected ones that return a runtime count toward the status and the stored list.
      int statusType = getReport().getStatusRuleType();
      SubReport[] subReports = report.getSubreports();
      ArrayList selectedSubReports = new ArrayList();
      for(int i = 0; !isCanceled && subReports != null && i < subReports.length; i++){
         if(subReports[i].isSelected()){
            synchronized(this){
               subReportGenerator = subReports[i].getGenerator();
            }
            SubReportRuntime subReportRuntime = subReportGenerator.generateSubReport(reportRuntime, jobStatus);
            if(subReportRuntime != null && !isCanceled){
               selectedSubReports.add(subReportRuntime);
               switch(statusType){
                  // With rule type 0 a status of 2 wins over 1: statuses 1 then 2 give 1, then 2.
                  case 0:
                     if(subReportRuntime.getStatus() == 2){
                        status = 2;
                     }else if(subReportRuntime.getStatus() == 1 && status == 0){
                        status = 1;
                     }
                     break;
                  // With rule type 1 a status of 1 wins over 2: statuses 1 then 2 give 1 and stay
                  // at 1, while 2 then 1 give 2, then 1. Any other rule type leaves the status at
                  // 0.
                  case 1:
                     if(subReportRuntime.getStatus() == 2 && status == 0){
                        status = 2;
                     }else if(subReportRuntime.getStatus() == 1){
                        status = 1;
                     }
                     break;
               }
            }
         }
      }//for

      // The status and the selected sub-reports are stored before any child report is generated.
      reportRuntime.setStatus(status);
      reportRuntime.setSubReports(
            (SubReportRuntime[])selectedSubReports.toArray(
                  new SubReportRuntime[selectedSubReports.size()]));

      //generate child reports
      if(isMultiThreaded()){
         generateChildReportsMultiThreaded(reportRuntime, jobStatus);
      }else{
         generateChildReports(reportRuntime);
      }
   }

   protected void generateChildReports(ReportRuntime reportRuntime){
      //generate child reports
      ReportsManager mgr = ReportsManager.getInstance();
      // The runtime's own times are the starting span, and each child's runtime can only widen it.
      long startTime = reportRuntime.getStartTime();
      long endTime = reportRuntime.getEndTime();
      if(getReport() != null){
         ReportGroup reportGroup = (ReportGroup)getReport();
         ReportGroupRuntime runtimeGroup = (ReportGroupRuntime)reportRuntime;
         List list = reportGroup.getReportIds();
         if( log.isDebugEnabled()) log.debug("reportIds=" + list);
         Report rep = null;
         for(int i = 0; !isCanceled && i < list.size(); i++){
            String repId = (String)list.get(i);

            try{
               // A failure to load one child is logged and that child is skipped; the loop goes on
               // with the next id.
               rep = getChildReport(mgr, reportRuntime, repId);
            }catch(Exception e){
               log.error("Failed to load report " + repId, e);
               continue;
            }

            if(rep != null){
               ReportGenerator gen = rep.getGenerator();
               if(gen != null){
                  ReportRuntime runtime;
                  try{
                     synchronized(this){
                        childGenerator = gen;
                     }
                     // Checked after publishing childGenerator, so a stop arriving just before is
                     // not missed; the finally block still clears the field on break.
                     if(isCanceled) break;
                     
                     // The child runs with the group's data setting, a cloned copy of its time
                     // rule, and no parent runtime.
                     rep.setDataDis(reportGroup.getDataDis());
                     updateReportTimeRule(rep, reportGroup);
                     runtime = gen.generateReport(null, jobStatus);

                     if(runtime != null){
                        if (doSaveGroupReports()) saveRuntime(rep, runtime);

                        // The group runtime records the pair of child report id and child runtime
                        // id, not the runtime object.
                        runtimeGroup.addReportRuntime(rep.getId(), runtime.getId());

                        // A group start of zero or less counts as unset and takes the child's
                        // start; otherwise only an earlier positive child start replaces it.
                        // Example: start 0, then children starting at 100 and 50, gives 100, then
                        // 50.
                        if(startTime <= 0
                           || (runtime.getStartTime() > 0 
                                 && runtime.getStartTime() < startTime))
                        {
                           startTime = runtime.getStartTime();
                        }
                        // The end only grows, taking the largest positive child end.
                        if(runtime.getEndTime() > 0
                           && runtime.getEndTime() > endTime)
                        {
                           endTime = runtime.getEndTime();
                        }
                     }
                  }finally{
                     // Cleared even when generation throws, so stopGenerating does not target a
                     // child that has finished.
                     synchronized(this){
                        childGenerator = null;
                     }
                  }
               }
            }
         }
      }
      reportRuntime.setStartTime(startTime);
      reportRuntime.setEndTime(endTime);
   }

   protected void generateChildReportsMultiThreaded(ReportRuntime reportRuntime, JobStatus status){
      //generate child reports
      ReportsManager mgr = ReportsManager.getInstance();
      long startTime = reportRuntime.getStartTime();
      long endTime = reportRuntime.getEndTime();

      if(getReport() != null){
         ReportGroup reportGroup = (ReportGroup)getReport();
         List reportIds = reportGroup.getReportIds();

         if( log.isDebugEnabled()) log.debug("report " + reportGroup.getReportName() +
               ", reportIds=" + reportIds);

         // Builds the pool into the threadsUtilization field; the returned value is not used here.
         createThreadsUtilization(mgr, reportRuntime, reportIds, status);
         if(threadsUtilization != null){
            //run the queued generators
            ReportResourceInfo info = new ReportResourceInfo();
            // The info object carries the span into the run and back out.
            info.setStartEndTime(startTime, endTime);
            threadsUtilization.setInfo(info);
            threadsUtilization.run();

            if( log.isDebugEnabled()) log.debug("threadsUtilization is running");

            // The times are copied only when a two-element array comes back; otherwise the runtime
            // keeps its previous span.
            long[] se = info.getStartEndTime();
            if(se != null && se.length == 2){
               reportRuntime.setStartTime(se[0]);
               reportRuntime.setEndTime(se[1]);
            }
         }else{
            if( log.isDebugEnabled()) log.debug("threadsUtilization is null");
         }
      }
   }

   /**
    * Loads each child report into a map keyed by the report's own id, skipping ids that fail to
    * load or resolve to null; cancellation stops loading early.
    */
   protected HashMap getReports(ReportsManager mgr, ReportRuntime reportRuntime, List reportIds){
      HashMap map = new HashMap();
      Report rep = null;
      for(int i = 0; !isCanceled && i < reportIds.size(); i++){
         String repId = (String)reportIds.get(i);
         try{
            rep = getChildReport(mgr, reportRuntime, repId);
         }catch(Exception e){
            log.error("Failed to load report " + repId, e);
            continue;
         }

         if(rep != null){
            map.put(rep.getId(), rep);
         }
      }
      return map;
   }

   protected ThreadsUtilization createThreadsUtilization(ReportsManager mgr, ReportRuntime reportRuntime, List reportIds, JobStatus status ) {
      HashMap reportsMap = getReports(mgr, reportRuntime, reportIds);
      if(reportsMap == null) return null;

      Report[] reports = (Report[])reportsMap.values().toArray(
            new Report[reportsMap.size()]);

      ReportGroup reportGroup = (ReportGroup)getReport();
      // Reports are grouped by host; each host lists the report ids it holds, and every listed id
      // is queued under that host's id.
      HashMap hosts = HostsHelper.getReportsByHosts(reports);

      int numThreads = ThreadsUtilization.getMaxNumberOfThreads(hosts, 
            "indexer", true);
      if( log.isDebugEnabled()) log.debug("reports hosts=" + hosts + " (" + hosts.size()
            + "), numThreads=" + numThreads);
      
      OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
      Iterator it = hosts.entrySet().iterator();
      Map.Entry entry;
      String hostId;
      Host host;
      ArrayList reportsList;
      String repId;
      Report rep;
      ReportGenerator gen;
      int numberOfLogs = 0;
      while(it.hasNext()){
         entry = (Map.Entry)it.next();
         hostId = (String)entry.getKey();
         host = (Host)entry.getValue();
         reportsList = host.getCleanLogIds();
         
         for(int i = 0; i < reportsList.size(); i++){
            repId = (String)reportsList.get(i);
            rep =  (Report)reportsMap.get(repId);

            if( log.isDebugEnabled()) log.debug("adding report " 
                  + (rep == null? "N/A" : rep.getReportName())
                  + " (" + repId + ") to host " + host.getHost());
            
            // Each queued child gets its own time rule copy, a fresh JobStatus, and a generation
            // request that names the group runtime as parent. The JobStatus is also registered
            // with the group's status when that status is a MultiJobStatus.
            updateReportTimeRule(rep, reportGroup);
            
            numberOfLogs++;
            gen = rep.getGenerator();
            
            JobStatus jobStat = new JobStatus();
            if(status instanceof MultiJobStatus){
               ((MultiJobStatus)status).addJobStat(jobStat);
            }
            
            ReportGenerationRequest genReq = new ReportGenerationRequest();
            genReq.setParentReportRuntime(reportRuntime);
            genReq.setJobStatus(jobStat);
            gen.setReportGenerationRequest(genReq);
            
            q.push(gen, hostId);
         }//for
      }
      
      //cannot have more threads than we have logs
      numThreads = Math.min(numThreads, numberOfLogs);      
      // Example: a maximum of 4 threads with 3 queued reports gives 3 threads; no queued reports
      // gives 0.
      if( log.isDebugEnabled()) log.debug("numberOfLogs=" + numberOfLogs 
            + ", numThreads=" + numThreads);
      
      threadsUtilization = new ThreadsUtilization("indexer", numThreads, q);
      // The pool reports against the group's own status object.
      threadsUtilization.setJobStatus(status);
      
      return threadsUtilization;
   }
   
   public JobStatus createJobStatus() {
      // A MultiJobStatus lets createThreadsUtilization attach one status per child to it; it is
      // also kept in the jobStatus field.
      jobStatus = new MultiJobStatus();
      return jobStatus;
   }

   protected void saveRuntime(Report rep, ReportRuntime runtime){
      runtime.saveData();
   }

   /**
    * A null group rule sets null on the child, clearing any rule it had; otherwise each child
    * receives a separate clone rather than the group's object.
    */
   protected void updateReportTimeRule(Report rep, ReportGroup reportGroup){
      FilterCollection col = reportGroup.getTimeRule();
      if(col != null){
         col = (FilterCollection)col.clone();
      }
      rep.setTimeRule(col);
   }
   
   protected ReportRuntime createReportRuntime(){
      return new ReportGroupRuntime();
   }

   /**
    * Returning true makes the sequential path save every child runtime before recording it.
    */
   protected boolean doSaveGroupReports(){
      return true;
   }

   /**
    * Lookup used by both generation paths to turn an id into a report.
    */
   protected Report getChildReport(ReportsManager mgr, ReportRuntime reportRuntime, String reportId){
      return mgr.getReportById(reportId);
   }

   public void stopGenerating(){
      // Stops the pool in multi-threaded mode, and otherwise the child currently running. That
      // child is read under the same lock that guards its assignment. The mode is read at stop
      // time, so changing it during a run changes which path is taken.
      super.stopGenerating();
      if(isMultiThreaded()){
         if(threadsUtilization != null) threadsUtilization.stop();
      }else{
         synchronized(this){
            if(childGenerator != null){
               childGenerator.stopGenerating();   
            }
         }
      }	  
   }

   public boolean isMultiThreaded() {
      return multiThreaded;
   }

   public void setMultiThreaded(boolean multiThreaded) {
      this.multiThreaded = multiThreaded;
   }

}
