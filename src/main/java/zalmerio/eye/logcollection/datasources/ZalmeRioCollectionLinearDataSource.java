/*
 * Turns a LinearDataSource into a stream of collection data packets. In record mode (a record
 * builder is set and log-record results are on), getNextPacket builds log records, skips those the
 * filter collection rejects, and tracks the builder's reference in lastRef. Otherwise it reads a
 * raw result, stops once limitRefExceeded reports the limit reference is passed, and either wraps
 * the whole result or hands it to the subclass's abstract getNextPacket. Navigation and update
 * calls go to lds, do nothing when it is null, and log failures instead of throwing them.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;

public abstract class ZalmeRioCollectionLinearDataSource extends ZalmeRioCollectionDataSource {

   public static HashMap collectionDataSourceClassKeys;
   protected String lbmId;
   /**
    * Wrapped source; most methods check it for null and then do nothing, or fall back to the
    * superclass.
    */
   protected LinearDataSource lds;
   /**
    * Filter for built log records; setFc also switches on log-record results when it is given a
    * non-null value.
    */
   protected FilterCollection fc;
   protected LinearRecordBuilder recBuilder;
   /**
    * Together with a non-null recBuilder, this switches both getNextPacket and getRef to record
    * mode.
    */
   protected boolean createLogRecordResults = false;
   /**
    * Builder reference taken after every record read, including records the filter rejects; getRef
    * returns it in record mode.
    */
   protected DataReference lastRef = null;
   /**
    * Read stops once limitRefExceeded returns true for a reference; the base hook always returns
    * false, so a limit has effect only when a subclass overrides it.
    */
   protected DataReference limitRef = null;
   /**
    * Passed to log record packets, with the date pattern, only when the inherited
    * updateDateFromHeader flag is set.
    */
   protected RecordMask recordMask;
   protected String datePatternForParsing = null;

   public ZalmeRioCollectionLinearDataSource(LinearDataSource lds) {
      this.lds = lds;
   }

   public ZalmeRioCollectionLinearDataSource() {
   }

   /**
    * With checkIfUpdated true the call returns early unless needToUpdate() agrees; updated is set
    * only after lds.update() returns without an exception.
    */
   public void update(boolean checkIfUpdated) {
      if (checkIfUpdated && !this.needToUpdate()) {
         return;
      }
      if (this.lds != null) {
         try {
            this.lds.update();
            this.updated = true;
         } catch (Exception e) {
            log.error("Failed to update data source " + this.lds, e);
         }
      }
   }

   /**
    * Disposes the source but keeps the reference in lds.
    */
   public void close() {
      if (this.lds != null) {
         this.lds.dispose();
      }
   }

   public void gotoStart() {
      if (this.lds != null) {
         try {
            this.lds.goStart();
         } catch (Exception e) {
            log.error("Failed to goto start " + lds, e);
         }
      }
   }

   public void gotoEnd() {
      if (this.lds != null) {
         try {
            this.lds.goEnd();
         } catch (Exception e) {
            log.error("Failed to goto end " + lds, e);
         }
      }
   }

   /**
    * Steps the source back one position; exceptions are logged, not thrown.
    */
   public void prev() {
      if (this.lds != null) {
         try {
            this.lds.prev();
         } catch (Exception e) {
            log.error("Failed to goto end " + lds, e);
         }
      }
   }

   /**
    * Goes through getDataSource() rather than lds, so a subclass that overrides getDataSource
    * redirects the mode.
    */
   public void setDataViewMode(int dataViewMode) {
      if (this.getDataSource() != null) {
         this.getDataSource().setDataViewMode(dataViewMode);
      }
   }

   /**
    * Builds the packet for one raw result when whole-result packets are not requested.
    */
   public abstract DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr);

   /**
    * Length of the value's string form, or -1 when the result or its value is null; a value "abc"
    * gives 3.
    */
   public int getLength(DataSourceResult dsr) {
      if (dsr == null || dsr.getValue() == null) {
         return -1;
      } else {
         return dsr.getValue().toString().length();
      }
   }

   /**
    * Returns null to mean no packet is available: no current source, no more records or results,
    * or the limit reference was passed.
    */
   public DataPacket getNextPacket() throws Exception {
      LinearDataSource currentDs = this.getCurrentDataSource();
      if (currentDs == null) {
         return null;
      }
      //if record can be created from DS result, then we need to build it
      if (this.getRecBuilder() != null && this.isCreateLogRecordResults()) {
         // Repeats until a record passes the filter; a null or non-LogRecord result from the
         // builder ends the stream for this call.
         while (true) {
            Record rec = this.getNextRecord();
            //no log record, then no packets next
            if (rec == null || !(rec instanceof LogRecord logRec)) {
               return null;
            }
            // Set before the filter check, so a rejected record still moves the reference getRef
            // reports.
            lastRef = getRefFromRecordBuilder();
            if (this.fc == null || this.fc.accept(logRec)) {
               return this.createLogRecordDataPacket(logRec);
            }
            //in case record is not accepted by the filter, we need to restart loop again
         }
      }
      DataSourceResult dsr = null;
      // For log sources the isKeepTerminatingChars flag chooses between nextLogResult0 and
      // nextLogResult; other sources use plain next().
      if (currentDs instanceof LogDataSource) {
         if (this.isKeepTerminatingChars()) {
            dsr = ((LogDataSource) currentDs).nextLogResult0();
         } else {
            dsr = ((LogDataSource) currentDs).nextLogResult();
         }
      } else {
         dsr = currentDs.next();
      }
      if (dsr == null) {
         return null;
      }
      // Checks the reference carried by the result itself; when that reference is null the limit
      // is not checked.
      if (this.limitRef != null) {
         DataReference dataRef = dsr.getDataReference();
         if (dataRef != null) {
            if (limitRefExceeded(dataRef)) {
               return null;
            }
         }
      }
      // isCreateDataSourceResults decides whether the whole result becomes one packet or the
      // subclass converts it.
      if (this.isCreateDataSourceResults()) {
         return this.getNextDataSourceResultPacket(currentDs, dsr);
      } else {
         return this.getNextPacket(currentDs, dsr);
      }
   }


   public DataPacket getNextDataSourceResultPacket(LinearDataSource ds, DataSourceResult dsr) {
      if (dsr == null) {
         return null;
      }
      //dsr packet means that we return whole data source result as one data packet.
      dsr = this.updateDataSourceResult(dsr);
      DataSourceResultDataPacket dp = new DataSourceResultDataPacket();
      dp.setData(dsr);
      DataReference ref = null;
      // The reference comes from the source after the read; if getRef throws, ref stays null, the
      // limit check is skipped, and the packet wraps a null reference.
      try {
         ref = ds.getRef();
      } catch (Exception e) {
         log.error("Failed to get data source ref", e);
      }
      //if limit reference is set, and if our ref is more than limit reference, then return null.
      if (this.limitRef != null && ref != null) {
         if (this.limitRefExceeded(ref)) {
            return null;
         }
      }

      CollectionDataRef collectionDataRef = new CollectionDataRef(ref);
      // The packet keeps both the raw source reference and its collection wrapper.
      dp.setDsRef(ref);
      dp.setRef(collectionDataRef);
      dp.setPosition(this.getPosition(ds, dsr));
      dp.setLength(this.getLength(dsr));
      return dp;
   }

   /**
    * Hook for limit checks; the default never reports the limit as exceeded.
    */
   protected boolean limitRefExceeded(DataReference ref) {
      return false;
   }

   /**
    * Hook run before a result is wrapped; the default returns it unchanged.
    */
   protected DataSourceResult updateDataSourceResult(DataSourceResult dsr) {
      return dsr;
   }


   /**
    * Leaves non-array values unchanged; for an array, the fields are joined with "*;*" and null
    * fields written as "NULL", so ["a", null, "b"] becomes "a*;*NULL*;*b". The array must not be
    * empty, because charAt(len - 1) on an empty string throws.
    */
   protected DataSourceResult updateDataSourceResultFromFieldsValue(DataSourceResult dsr) {
      StringBuffer sb = new StringBuffer();
      Object[] fieldsValue;
      Object obj = dsr.getValue();
      if (!(obj instanceof Object[])) {
         return dsr;
      }
      fieldsValue = (Object[]) dsr.getValue();
      // Subclass hook that can change the fields in place before they are joined.
      this.updateFieldsValue(fieldsValue);
      for (int i = 0; i < fieldsValue.length; i++) {
         if (i > 0) {
            sb.append("*;*");
         }
         sb.append(fieldsValue[i] != null ? fieldsValue[i] : "NULL");
      }

      String str = sb.toString();
      int len;
      char lastChar;
      len = str.length();
      lastChar = str.charAt(len - 1);
      // When a delimiter is wanted, the text is wrapped in @XPLG@ markers and a trailing newline
      // is kept outside them: "x\n" becomes "@XPLG@x@XPLG@\n".
      if (this.isAddWriterPacketDelimiter()) {
         if (lastChar == '\n') {
            str = "@XPLG@" + str.substring(0, len - 1) + "@XPLG@" + lastChar;
         } else {
            str = "@XPLG@" + str + "@XPLG@";
         }
      }
      // Uses the last character of the joined text from before the wrapping, so "x" wrapped
      // becomes "@XPLG@x@XPLG@\n".
      if (this.isForceWriterLineFeed() && lastChar != '\n') {
         str = str + "\n";
      }

      // The new string is set on the object returned by copy(), and that object is returned in
      // place of the input.
      dsr = dsr.copy();
      dsr.setValue(str);
      return dsr;
   }

   protected void updateFieldsValue(Object[] fieldsValue) {
      //do nothing as default
   }

   /**
    * Returns null when no builder is set, which getNextPacket treats as the end of records.
    */
   protected Record getNextRecord() {
      if (this.getRecBuilder() != null) {
         return this.getRecBuilder().buildNextRecord();
      }
      return null;
   }

   protected DataPacket createLogRecordDataPacket(LogRecord rec) {
      LogRecordDataPacket dp = new LogRecordDataPacket();
      dp.setData(rec);
      if (updateDateFromHeader) {
         dp.setRecordMask(this.getRecordMask());
         dp.setDateFormat(this.getDatePatternForParsing());
      }
      CollectionDataRef ref = new CollectionDataRef(rec.getDataReference());
      dp.setRef(ref);
      // No raw result exists in record mode, so position is asked for with null, and
      // getLength(null) always gives -1.
      dp.setPosition(this.getPosition(this.getCurrentDataSource(), null));
      dp.setSource(this.getCurrentDataSource());
      dp.setLength(this.getLength(null));
      return dp;
   }

   public DataReference getRef() {
      DataReference ref = null;
      // In record mode this returns lastRef, which stays null until the first record has been
      // read.
      if (this.getRecBuilder() != null && this.isCreateLogRecordResults()) {
         return lastRef;
      } else {
         ref = this.getRefFromDs();
      }

      return ref;
   }

   public DataReference getRefFromDs() {
      LinearDataSource ds = this.getCurrentDataSource();
      if (ds != null) {
         try {
            return ds.getRef();
         } catch (Exception e) {
            log.error("Failed to get data reference from ds " + ds, e);
         }
      }
      return null;
   }

   public DataReference getLastRefFromRecordBuilder() {
      return this.getRefFromRecordBuilder();
   }

   /**
    * Builder exceptions are swallowed and give null, which getNextPacket then stores in lastRef.
    */
   public DataReference getRefFromRecordBuilder() {
      DataReference ref = null;
      if (this.recBuilder != null) {
         try {
            ref = recBuilder.getCurrentReference();
         } catch (Exception e) {
            return null;
         }
      }
      return ref;
   }

   public void init() {
   }

   public void dispose() {
   }

   public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
      return false;
   }

   public void setCompleteDataRefInfo() {
   }

   public boolean useFileNamesMapper() {
      return false;
   }

   public LinearDataSource getDataSourceByName(String dsName) {
      return null;
   }

   public long getTotalSize() {
      // Zero when no source is wrapped.
      return (this.lds == null ? 0 : this.lds.getSize());
   }


   public LinearDataSource getDataSource() {
      return this.getLds();
   }

   public LinearDataSource getLds() {
      return lds;
   }

   public void setLds(LinearDataSource lds) {
      this.lds = lds;
   }

   protected FileLocationInfoQuery createFileLocationInfoQuery() {
      FileLocationInfoQuery q = new FileLocationInfoQuery();
      // Stamps the query with the current time in milliseconds.
      q.setTime(System.currentTimeMillis());
      return q;
   }

   /**
    * Returns the status message only when the source reports a failed status, and null in every
    * other case.
    */
   public String getErrorMessage() {
      if (this.lds != null) {
         DataStatus dataStatus = this.lds.getStatus();
         if (dataStatus != null) {
            return (dataStatus.isFailed() ? dataStatus.getStatusMessage() : null);
         }
      }
      return null;
   }

   public boolean canAddPacketDelimiter() {
      return true;
   }

   /**
    * Growth since the metadata snapshot: a source size of 1500 with a recorded 1000 gives 500.
    */
   public long getDelta(DataSourceMetaData meta) {
      if (this.lds != null) {
         return (this.lds.getSize() - meta.getSize());
      }
      return super.getDelta(meta);
   }

   /**
    * Same difference, but measured from a given position instead of from metadata.
    */
   public long getDelta(DataSource ds, long dsPosition) {
      if (this.lds != null) {
         return (this.lds.getSize() - dsPosition);
      }
      return super.getDelta(ds, dsPosition);
   }

   public FilterCollection getFc() {
      return this.fc;
   }

   /**
    * Setting null leaves log-record results switched on if they were already on.
    */
   public void setFc(FilterCollection fc) {
      this.fc = fc;
      if (fc != null) {
         this.setCreateLogRecordResults(true);
      }
   }

   public LinearRecordBuilder getRecBuilder() {
      return this.recBuilder;
   }

   public void setRecBuilder(LinearRecordBuilder recBuilder) {
      this.recBuilder = recBuilder;
   }

   public boolean isCreateLogRecordResults() {
      return this.createLogRecordResults;
   }

   public void setCreateLogRecordResults(boolean createLogRecordResults) {
      this.createLogRecordResults = createLogRecordResults;
   }

   public String getLbmId() {
      return this.lbmId;
   }

   public void setLbmId(String lbmId) {
      this.lbmId = lbmId;
   }

   public DataReference getLimitRef() {
      return this.limitRef;
   }

   public void setLimitRef(DataReference limitRef) {
      this.limitRef = limitRef;
   }

   public RecordMask getRecordMask() {
      return recordMask;
   }

   public void setRecordMask(RecordMask recordMask) {
      this.recordMask = recordMask;
   }

   public String getDatePatternForParsing() {
      return datePatternForParsing;
   }

   public void setDatePatternForParsing(String datePatternForParsing) {
      this.datePatternForParsing = datePatternForParsing;
   }
}
