/*
 * Carries a log id and a flag telling whether the log was newly created; both start unset.
 */
package com.zalmerio.sdk.client.log;

public class LogClientCreateResult {
   protected String logId = null;
   protected boolean isNew = false;

   public String getLogId() {
      return logId;
   }

   public void setLogId(String logId) {
      this.logId = logId;
   }

   public boolean isNew() {
      return isNew;
   }

   public void setNew(boolean isNew) {
      this.isNew = isNew;
   }
}
