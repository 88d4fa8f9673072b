/*
 * Shared base for readers that walk the events of a named log on a machine, holding the target,
 * the current line counter and the column and CPU-limit settings. setInputSource only stores the
 * target, while connecting, stepping forward and back, seeking, counting and disposing are left to
 * subclasses. setColIndexesInUse turns the selected column indexes into three flags that tell a
 * subclass which costly fields to fill.
 */
package zalmerio.eye.data.log.winevent;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.CPULimitation;

public abstract class AbstractWinEventInputSource {

   /**
    * The logger is registered under the WinEventInputSource class name, not under this abstract
    * class.
    */
   static Logger log = Logger.getLogger(WinEventInputSource.class);

   protected boolean writeToLog = true;

   protected String machineName;

   protected String logName;

   protected String logType;

   protected boolean connected;

   /**
    * Returned by getLineNumber as the current position; only subclasses change it.
    */
   protected int counter = 0;

   protected long oldestRecord = 0;

   /**
    * Null means every column is in use; setColIndexesInUse keeps the use flags in step with this
    * array.
    */
   protected int[] colIndexesInUse = null;

   protected boolean useMessage = true;

   protected boolean useCategory = true;

   protected boolean useUserName = true;

   protected CPULimitation cpuLimit;

   protected boolean useCpuLimit = true;

   protected AuthenticationAccount authAccount = null;

   protected boolean unicode = false;

   protected DataStatus status = null;

   public void setInputSource(String machine, String logName, String type) {
      machineName = machine;
      this.logName = logName;
      logType = type;
      // A blank or whitespace-only type is stored as null, so getLogType returns null for "  " as
      // well as for null.
      if ((logType != null) && (logType.trim().length() == 0)) {
         logType = null;
      }

   }

   public boolean isConnected() {
      return connected;
   }

   public abstract void connect();

   public String getMachineName() {
      return machineName;
   }

   public String getLogName() {
      return logName;
   }

   public String getLogType() {
      return logType;
   }

   /**
    * Shallow copy: the array is new, but its elements are the same objects; null input gives null.
    */
   protected Object[] copyData(Object[] data) {
      if (data == null) {
         return null;
      }
      Object[] result = new Object[data.length];
      System.arraycopy(data, 0, result, 0, data.length);
      return result;
   }

   public abstract Object[] nextEvent();

   public abstract Object[] prevEvent();

   public abstract void seekToLine(int line);

   /**
    * Treats the event number as a line number; the int cast keeps only the low 32 bits of the
    * long.
    */
   public void seekEventNum(long eventNum) {
      seekToLine((int) eventNum);
   }

   public abstract void goToEnd();

   /**
    * The default -1 stands for no event number; subclasses may override it.
    */
   public long getEventNumber() {
      return -1;
   }

   public int getLineNumber() {
      return counter;
   }

   public abstract int getEventsCount();

   public abstract void dispose();

   public int[] getColIndexesInUse() {
      return colIndexesInUse;
   }

   /**
    * Null turns all three flags on; otherwise each flag is on only if its index appears in the
    * array, so {3, 7} enables category and message and disables user name. Other indexes and
    * duplicates leave the flags unchanged.
    */
   public void setColIndexesInUse(int[] colIndexesInUse) {
      this.colIndexesInUse = colIndexesInUse;
      if (colIndexesInUse == null) {
         useMessage = true;
         useCategory = true;
         useUserName = true;
      } else {
         useMessage = false;
         useCategory = false;
         useUserName = false;
         for (int i = 0; i < colIndexesInUse.length; i++) {

            // column indexes: 3 = category, 5 = user name, 7 = message
            switch (colIndexesInUse[i]) {

            case 7:
               useMessage = true;
               break;
            case 3:
               useCategory = true;
               break;
            case 5:
               useUserName = true;
               break;
            default:
               break;
            }
         }
      }
   }

   public void clearCpuLimit() {
      if (cpuLimit != null) {
         cpuLimit = null;
      }
   }

   public CPULimitation getCpuLimit() {
      return cpuLimit;
   }

   public void setCpuLimit(CPULimitation cpuLimit) {
      this.cpuLimit = cpuLimit;
   }

   public boolean isUseCpuLimit() {
      return useCpuLimit;
   }

   public void setUseCpuLimit(boolean useCpuLimit) {
      this.useCpuLimit = useCpuLimit;
   }

   public AuthenticationAccount getAuthAccount() {
      return authAccount;
   }

   public void setAuthAccount(AuthenticationAccount authAccount) {
      this.authAccount = authAccount;
   }

   public boolean isUnicode() {
      return unicode;
   }

   public void setUnicode(boolean unicode) {
      this.unicode = unicode;
   }

   public void setWriteToLog(boolean writeToLog) {
      this.writeToLog = writeToLog;
   }

   public DataStatus getStatus() {
      return status;
   }

   public void setStatus(DataStatus status) {
      this.status = status;
   }

   /**
    * Defaults to null; subclasses may override it.
    */
   public String getDirectoryPath() {
      return null;
   }

}
