/*
 * Expands a log record whose fields hold Lists into a MultiLogRecord with one LogRecord per list
 * element, so that element j of each list lands in the same field of the j-th sub-record. Records
 * of special type 2, records whose type is not "LogRecord" and records with no List field pass
 * through unchanged.
 */
package zalmerio.eye.data.util.transformers;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.util.RecordTransformer;

public class MultiLineRecordTransformer extends RecordTransformer {
  protected Logger log = Logger.getLogger(MultiLineRecordTransformer.class);
  
  public zalmerio.eye.data.Record transformRecord(zalmerio.eye.data.Record rec) {
    if (rec != null && !rec.isSpecialType(2)) {
      LogRecord origRec = (LogRecord) rec;
      zalmerio.eye.data.Record result = rec;
      Object[] fields = rec.getAllFields();
      MultiLogRecord multiRecord = null;
      if (fields != null && fields.length > 0 && rec.getType().equals("LogRecord")) {
        for (int i = 0; i < fields.length; i++) {
          if (fields[i] != null && fields[i] instanceof List) {
            List list = (List) fields[i];
            if (multiRecord == null) {
              multiRecord = new MultiLogRecord();
              // The wrapper shares the original fields array and copies the position, source, line
              // number and type mask from the original record.
              multiRecord.setAllFields(fields);
              multiRecord.setDataReference(origRec.getDataReference());
              multiRecord.setTotalLength(origRec.getTotalLength());
              multiRecord.setPercent(origRec.getPercent());
              multiRecord.setTotalPercent(origRec.getTotalPercent());
              multiRecord.setTotalPosition(origRec.getTotalPosition());
              multiRecord.setSourceID(origRec.getSourceID());
              multiRecord.setLineNumber(origRec.getLineNumber());
              multiRecord.setSpecialTypeMask(origRec.getSpecialTypeMask());
              result = multiRecord;
            }
            for (int j = 0; j < list.size(); j++) {
              Object obj = list.get(j);
              LogRecord logRec = multiRecord.getRecordAt(j);
              if (logRec == null) {
                try {
                  // Sub-records are created on demand by cloning the original, and a failed clone
                  // falls back to an empty LogRecord.
                  logRec = (LogRecord) rec.clone();
                }
                catch (Exception e) {
                  log.error("Failed to clone record", e);
                  logRec = new LogRecord();
                }
                // Each sub-record gets its own copy of the fields, so setting one field does not
                // change the others. Example: fields [a, [x, y], [p]] give sub-records [a, x, p]
                // and [a, y, [p]], because the second is created while field 1 is processed and
                // the shorter list in field 2 fills only the first.
                Object[] newFields = new Object[fields.length];
                System.arraycopy(fields, 0, newFields, 0, fields.length);
                logRec.setAllFields(newFields);
                multiRecord.addRecord(logRec);
              }
              logRec.getAllFields()[i] = obj;
            }
          }
        }
      }
      return result;
    }
    return rec;
  }

  /**
   * Adds no attributes of its own, so the configuration is the parent's.
   */
  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    return elem;
  }


  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
  }

}
