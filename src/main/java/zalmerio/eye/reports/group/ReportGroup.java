/*
 * Defines a report that holds an ordered list of other reports' ids, plus an optional time rule
 * parsed from a FilterCollection element. The ids are read from child Report elements with an id
 * attribute and written back in the same form. Reading goes through setBasicConfiguration, which
 * runs the parent's handling before collecting ids. Writing goes through getConfiguration, which
 * appends one Report element per id after the parent's output. Runtimes for it are
 * ReportGroupRuntime objects.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * Group report
 */
public class ReportGroup extends Report{

   //List of ReportIds to build reports
   protected List reportIds = new ArrayList();

   public ReportGroup() {
   }

   public void addReport(String reportId){
      reportIds.add(reportId);
   }

   public void setReportsIds(List reportIds){
      this.reportIds = reportIds;
   }

   public List getReportIds(){
      return reportIds;
   }

   public void setConfiguration(Element elem) {
      super.setConfiguration(elem);
   }

   public void setBasicConfiguration(Element elem) {
      // A null element is ignored, leaving the ids and the parent's settings unchanged.
      if(elem == null) return;
      super.setBasicConfiguration(elem);
      setReportsConfiguration(elem);
   }

   protected void setFilterCollectionConfiguration(Element elem){
      Element fe = XMLUtil.getFirstElementByTagName(elem, "FilterCollection");
      if(fe != null){
         FilterCollection fc = new FilterCollection();

         // The time rule is parsed against a one-column record mask whose only column is a date in
         // the given pattern.
         RecordMask mask = new RecordMask();
         DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
         MaskColumn[] cols = new MaskColumn[1];
         cols[0] = dateMask;
         mask.setColumns(cols);

         FilterManager fman = new FilterManager();
         fc.setConfiguration(fe, mask, fman);
         // Without a FilterCollection element the existing time rule is left as it is.
         setTimeRule(fc);
      }

   }

   protected void setReportsConfiguration(Element elem){
      List list = XMLUtil.getChildsElementsByTagName(elem, "Report");
      for(int i = 0; i < list.size(); i++){
         Element e = (Element)list.get(i);
         String id = XMLUtil.getAttribute(e, "id", null);
         // Ids are appended to the current list rather than replacing it, and elements with a
         // missing or empty id are skipped.
         if(id != null && id.length() > 0) addReport(id);
      }
   }

   public Element getConfiguration(Document doc) {
      Element elem = super.getConfiguration(doc);
      updateReportsConfiguration(doc, elem);
      return elem;
   }

   public void updateFilterCollectionConfiguration(Document doc, Element elem){
      if(timeRule != null){
         elem.appendChild(timeRule.getConfiguration(doc));
      }
   }

   /**
    * Elements are written in list order, and a null list writes nothing.
    */
   public void updateReportsConfiguration(Document doc, Element elem){
      if(reportIds != null){
         for(int i = 0; i < reportIds.size(); i++){
            String id = (String)reportIds.get(i);
            Element e = doc.createElement("Report");
            e.setAttribute("id", id);
            elem.appendChild(e);
         }
      }
   }

   public ReportRuntime createReportRuntime(){
      return new ReportGroupRuntime();
   }

   public boolean isGroup(){
      return true;
   }

}
