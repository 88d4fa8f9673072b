/*
 * Builds ReportGroup objects of type "logGroup", carrying a list of report ids that is set on the
 * built report after the parent builder runs.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.Report;

public class ReportGroupBuilder extends AbstractReportBuilder {

   protected List reportIds = new ArrayList();

   public ReportGroupBuilder(){
   }

   public ReportGroupBuilder(ReportGroup report){
      super(report);
      // Shares the report's own list object rather than copying its entries.
      setReportIds(report.getReportIds());
   }

   protected Report createDefaultReport(){
      ReportGroup result = new ReportGroup();
      result.setReportType(getReportType());
      return result;
   }

   public String getReportType(){
      return "logGroup";
   }

   public Report buildReport() {
      ReportGroup reportGroup = (ReportGroup)super.buildReport();
      // The builder's current ids replace whatever list the report had.
      reportGroup.setReportsIds(getReportIds());
      return report;
   }

   public ReportGroup getReportGroup(){
      return (ReportGroup)report;
   }

   public List getReportIds() {
      return reportIds;
   }

   public void setReportIds(List reportIds) {
      this.reportIds = reportIds;
   }
}
