/*
 * Expands a log record whose fields hold Lists into a multi-record, where position j of the lists
 * becomes sub-record j: a clone of the original in which each list field is replaced by its j-th
 * element. transformRecord builds the container from the original's metadata through
 * createMultiLogRecord and fills the sub-records index by index. It then gives each sub-record the
 * date of its first date field and gives the container the earliest of those dates. When lists
 * have different lengths, the extra sub-records keep List values, which a configured default can
 * replace.
 */
package zalmerio.eye.data.util.transformers;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.util.RecordTransformer;

public class MultiLineRecordTransformer extends RecordTransformer
{
	/**
	 * Read once per instance from configuration. When true, any field that still holds a List
	 * after expansion, as happens when the lists in one record differ in length, is overwritten
	 * with multilineMismatchDefaultValue, which defaults to an empty string.
	 */
	public boolean useDefaultValueOnMultilineMismatch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "pattern.multiline.useDefaultValueOnMultilineMismatch.enabled", false);
	public String multilineMismatchDefaultValue = Configuration.getInstance().getPropertiesManager().getProperty( "pattern.multiline.useDefaultValueOnMultilineMismatch.defaultValue", "");
	protected Logger log = Logger.getLogger( MultiLineRecordTransformer.class);

	public Record transformRecord(Record rec)
	{
		// Null records, and records for which isSpecialType(2) is true, are returned unchanged.
		if(rec == null || rec.isSpecialType(2))
			return rec;

		LogRecord origRec = ( LogRecord)rec;
		Record result = rec;
        Object[] fields = rec.getAllFields();

        MultiLogRecord multiRecord = null;

        if(fields != null && fields.length > 0 && rec.getType().equals("LogRecord"))
        {
            for(int i = 0; i < fields.length; i++)
            {
                if(fields[ i] != null)
                {
                    Object o = fields[ i];
                    if(o instanceof List)
                    {
                        List fieldValues = ( List)o;
                        // The container is created lazily at the first List field, so a record
                        // without lists is returned as is.
                        if(multiRecord == null)
                        {
                            multiRecord = createMultiLogRecord(fields, origRec);
                            result = multiRecord;
                        }
                        for(int j = 0; j < fieldValues.size(); j++)
                        {
                            Object oneFieldValue = fieldValues.get( j);
                            // A null here means sub-record j does not exist yet, so the first list
                            // that reaches index j creates it.
                            LogRecord logRec = multiRecord.getRecordAt(j);
                            if(logRec == null)
                            {
	                            try
	                            {
	                            	logRec = ( LogRecord)rec.clone();
	                            }
	                            catch(Exception e)
	                            {
	                                log.error( "Failed to clone record", e);
	                                logRec = new LogRecord();
	                            }
	                            // Each sub-record gets its own copy of the original field array,
	                            // so writing element j below leaves the other sub-records alone;
	                            // fields not yet expanded still hold the original lists. Example:
	                            // fields ["a", [x, y], [1]] give ["a", x, 1] and ["a", y, [1]],
	                            // and the second keeps a List because the last list has one
	                            // element.
	                            Object[] newFields = new Object[fields.length];
	                            System.arraycopy( fields, 0, newFields, 0, fields.length);
	                            logRec.setAllFields( newFields);
	                            multiRecord.addRecord( logRec);
                            }
                            logRec.getAllFields()[i] = oneFieldValue;
                        }
                    }
                }
            }
        }
        if(multiRecord != null && multiRecord.getRecords() != null)
        {
            long minRecord = -1;
            for(LogRecord record: multiRecord.getRecords())
            {
            	int indexOfFirstDateValue = record.getIndexOfFirstDateValue();
            	if(indexOfFirstDateValue >= 0)
            	{
                	// The record date is cleared before the first date field is read. minRecord
                	// stays -1 until some sub-record has a date field, and then it tracks the
                	// smallest date.
                	record.setRecordDate( -1);
                    long date = record.getDate( indexOfFirstDateValue);
                    record.setRecordDate( date);
                    if(minRecord == -1 || date < minRecord)
                    	minRecord = date;
            	}
                if(useDefaultValueOnMultilineMismatch)
                {
                    Object[] allFields = record.getAllFields();
                    for(int k = 0; k < allFields.length; k++)
                    {
                        Object field = allFields[k];
                        if(field instanceof List)
                        {
                            allFields[k] = multilineMismatchDefaultValue;
                        }
                    }
                }
            }
            // The container's date is set only for a positive earliest date, so -1 (no dated
            // sub-record) or 0 leaves it unchanged.
            if(minRecord > 0)
            	multiRecord.setRecordDate( minRecord);
        }
		return result;
	}

    /**
     * Builds a new container holding the given field array and copies the original's data
     * reference, lengths, percents, position, source ID, line number and special-type mask onto
     * it.
     */
    private static MultiLogRecord createMultiLogRecord(Object[] fields,
			LogRecord origRec)
    {
        MultiLogRecord multiRecord;
        multiRecord = new MultiLogRecord();
        multiRecord.setAllFields( fields);
        multiRecord.setDataReference( origRec.getDataReference());
        multiRecord.setTotalLength( origRec.getTotalLength());
        multiRecord.setPercent( origRec.getPercent());
        multiRecord.setTotalPercent( origRec.getTotalPercent());
        multiRecord.setTotalPosition( origRec.getTotalPosition());
        multiRecord.setSourceID( origRec.getSourceID());
        multiRecord.setLineNumber( origRec.getLineNumber());
        multiRecord.setSpecialTypeMask( origRec.getSpecialTypeMask());
        return multiRecord;
    }

	public Element getConfiguration(Document doc)
	{
		return super.getConfiguration( doc);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration( elem);
	}
}
