/*
 * Records which child report runtimes belong to a group report as pairs of report id and runtime
 * id. The pairs are written to and read from ReportRuntime elements with id and reportId
 * attributes. They are turned into runtime objects only on request, through ReportsManager.
 * Reading goes through setConfiguration after the parent's handling, and writing appends one
 * element per pair after the parent's output.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class ReportGroupRuntime extends ReportRuntime {

   public static final String REPORT_ID_ATT = "reportId";
   
   protected List reportRuntimes = new ArrayList();

   public ReportGroupRuntime() {
   }

   /**
    * Synchronized so that concurrent additions don't interleave on the list; reads of the list are
    * not synchronized.
    */
   public synchronized void addReportRuntime(String reportId, String runtimeId){
      reportRuntimes.add(new ReportRuntimeUnit(reportId, runtimeId));
   }

   public List getReportRuntimes(){
      // Returns the live list, not a copy.
      return reportRuntimes;
   }

   public void setReportRuntimes(List reportRuntimes) {
      this.reportRuntimes = reportRuntimes;
   }

   public void setConfiguration(Element elem, ReportRuntimeQuery query) {
      super.setConfiguration(elem, query);
      updateReportsRuntimesConfiguration(elem, query);
   }

   protected void updateReportsRuntimesConfiguration(Element elem, ReportRuntimeQuery query){
      List list = XMLUtil.getChildsElementsByTagName(elem, "ReportRuntime");
      for(int i = 0; i < list.size(); i++){
         Element e = (Element)list.get(i);
         String runtimeId = XMLUtil.getAttribute(e, "id", null);
         String reportId =  XMLUtil.getAttribute(e, REPORT_ID_ATT, null);
         // Elements missing either attribute, or with an empty value, are skipped; valid ones are
         // appended to any pairs already held.
         if(runtimeId != null && runtimeId.length() > 0 && reportId != null && reportId.length() > 0){
            addReportRuntime(reportId, runtimeId);
         }
      }
   }

   public Element getConfiguration(Document doc) {
      Element elem = super.getConfiguration(doc);
      updateReportsConfiguration(doc, elem);
      return elem;
   }

   public void updateReportsConfiguration(Document doc, Element elem){
      if(reportRuntimes != null){
         for(int i = 0; i < reportRuntimes.size(); i++){
            ReportRuntimeUnit unit = (ReportRuntimeUnit)reportRuntimes.get(i);
            Element e = doc.createElement("ReportRuntime");
            e.setAttribute("id", unit.getRuntimeId());
            e.setAttribute(REPORT_ID_ATT, unit.getReportId());
            elem.appendChild(e);
         }
      }
   }

   /**
    * Units whose report or runtime can't be found are dropped, so the array may be shorter than
    * the stored list; order follows the list.
    */
   public ReportRuntime[] getRuntimesObjects(){
      List list = new ArrayList();
      if(reportRuntimes != null){
         ReportRuntime runtime;
         ReportsManager mgr = ReportsManager.getInstance();
         for(int i = 0; i < reportRuntimes.size(); i++){
            ReportRuntimeUnit unit = (ReportRuntimeUnit)reportRuntimes.get(i);
            runtime = getChildReportRuntime(mgr, unit);
            if(runtime != null){
               list.add(runtime);
            }
         }
      }
      return (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
   }

   public ReportRuntime getChildReportRuntime(ReportsManager mgr, ReportRuntimeUnit unit){
      Report rep = getChildReport(mgr, unit);
      if(rep != null){
         ReportRuntime runtime = rep.getReportRuntimeById(unit.getRuntimeId());
         if(runtime != null){
            // The runtime is linked back to its source report before being returned.
            runtime.setSourceReport(rep);
         }
         return runtime;
      }
      return null;
   }

   public Report getChildReport(ReportsManager mgr, ReportRuntimeUnit unit){
      return mgr.getReportById(unit.getReportId());
   }

}
