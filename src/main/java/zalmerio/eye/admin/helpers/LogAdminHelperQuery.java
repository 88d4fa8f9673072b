/*
 * A mutable holder that groups three things so they can be passed around as one object: the log
 * browsing manager being worked on, a DOM element named for the old manager, and six boolean flags
 * that all start false. It has no behaviour beyond its getters and setters. Callers decide what
 * each flag means and when to set it, and no flag affects another.
 */
package zalmerio.eye.admin.helpers;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;

public class LogAdminHelperQuery {

   private LogBrowsingManager lbm;
   /**
    * Stored and returned as given; nothing here reads or parses it.
    */
   private Element oldLbmElement;
   private boolean handleRecordMask = false;
   private boolean handleSortByLastUpdate = false;
   private boolean handleIgnoreUnparsedRecords = false;
   private boolean handleHeader = false;
   /**
    * Separate from indexedColumnsChanged below: setting one never updates the other.
    */
   private boolean handleIndexedColumnsChanged = false;
   private boolean indexedColumnsChanged = false;

   public LogBrowsingManager getLbm() {
      return lbm;
   }
   public void setLbm(LogBrowsingManager lbm) {
      this.lbm = lbm;
   }
   public Element getOldLbmElement() {
      return oldLbmElement;
   }
   public void setOldLbmElement(Element oldLbmElement) {
      this.oldLbmElement = oldLbmElement;
   }
   public boolean isHandleRecordMask() {
      return handleRecordMask;
   }
   public void setHandleRecordMask(boolean handleRecordMask) {
      this.handleRecordMask = handleRecordMask;
   }
   public boolean isHandleSortByLastUpdate() {
      return handleSortByLastUpdate;
   }
   public void setHandleSortByLastUpdate(boolean handleSortByLastUpdate) {
      this.handleSortByLastUpdate = handleSortByLastUpdate;
   }
   public boolean isHandleIgnoreUnparsedRecords() {
      return handleIgnoreUnparsedRecords;
   }
   public void setHandleIgnoreUnparsedRecords(boolean handleIgnoreUnparsedRecords) {
      this.handleIgnoreUnparsedRecords = handleIgnoreUnparsedRecords;
   }
   public boolean isHandleHeader() {
      return handleHeader;
   }
   public void setHandleHeader(boolean handleHeader) {
      this.handleHeader = handleHeader;
   }
   public boolean isHandleIndexedColumnsChanged() {
      return handleIndexedColumnsChanged;
   }
   public void setHandleIndexedColumnsChanged(boolean handleIndexedColumnsChanged) {
      this.handleIndexedColumnsChanged = handleIndexedColumnsChanged;
   }
   public boolean isIndexedColumnsChanged() {
      return indexedColumnsChanged;
   }
   public void setIndexedColumnsChanged(boolean indexedColumnsChanged) {
      this.indexedColumnsChanged = indexedColumnsChanged;
   }

}
