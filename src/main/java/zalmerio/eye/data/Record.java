/*
 * Holds one sheet row as an array of field objects, plus a bitmask of special flags, a source id,
 * optional original data, metadata properties, a stored date, a read time and a list of grouped
 * similar records. getAllSimilarFields and getSimilarSize read that list to present one column
 * across the group. getDate prefers the stored recordDate over a Date field.
 */
package zalmerio.eye.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * represents a single record in the sheet
 * 
 */

public class Record implements Serializable, Cloneable
{
	private static final long serialVersionUID = -6983947033331608761L;
	
    /**
     * Flag values are distinct powers of two, so several can be combined in one mask;
     * NO_SPECIAL_TYPE is the empty mask.
     */
    public static final int NO_SPECIAL_TYPE = 0;
    public static final int SELCTED_SPECIAL_TYPE = 1;
    public static final int UNPARSER_SPECIAL_TYPE = 2;
    public static final int MESSAGE_SPECIAL_TYPE = 4;
    public static final int MARKED_SPECIAL_TYPE = 8;
    
    public static final String EMPTY_STR = "";
    
    protected int specialType = NO_SPECIAL_TYPE;
    protected Object[] fields = null;
    protected String sourceId;

    protected Object origData;
    protected List similarRecords = null;
    protected Properties metaDataProp = null;
    protected long recordDate = -1;
    protected long recordReadTime = -1;
    
    public Record()
    {
    	this(new Object[0]);
    }
    
    public Record(Object[] _fields)
    {
        setAllFields(_fields);
    }
        
    public Object[] getAllFields()
    {
        return fields;
    }
    
    public void setSourceID(String id)
    {
    	sourceId = id;
    }
    
    public String getSourceID() {
    	return sourceId;
    }
    
    public void setAllFields(Object[] _fields)
    {
        fields = _fields;
    }    

    public int getSize()
    {
        return fields.length;
    }
    
    /**
     * Returns null instead of throwing when the array is null or the index falls outside
     * 0..length-1; getSize, by contrast, dereferences fields directly.
     */
    public Object getFieldAt(int index)
    {
    	if (fields == null)
    		return null;
    	
    	if (index >= 0 && index <= fields.length-1)
    		return fields[index];
    	return null;
    }
    
    public int getSpecialTypeMask()
    {
        return specialType;
    }
    
    public void setSpecialTypeMask(int type)
    {
        specialType = type;
    }
    
    /**
     * Adds a flag by OR-ing it into the mask and keeps flags already set; setSpecialTypeMask
     * replaces the whole mask.
     */
    public void setSpecialType(int type)
    {
        setSpecialTypeMask(getSpecialTypeMask() | type);
    }
    
    /**
     * True when any bit of the argument is set in the mask, so isSpecialType(0) is always false.
     */
    public boolean isSpecialType(int type)
    {
        return (getSpecialTypeMask() & type) > 0;
    }

    public Object getOriginalData()
    {
    	return origData;
    }

    public void setOriginalData(Object origData)
    {
    	this.origData = origData;
    }
    
    /**
     * super.clone is shallow. Copying the array lets the clone's fields be replaced without
     * touching the original, though the field objects, the similar list and the properties stay
     * shared.
     */
    public Object clone() throws CloneNotSupportedException
    {
    	Record rec = (Record)super.clone();
    	Object[] newFields = new Object[fields.length];
    	System.arraycopy(fields, 0, newFields, 0, fields.length);
    	rec.fields = newFields;
    	return rec;
    }

    public void addSimilarRecord(Record rec)
    {
    	if (rec == null) {
    		return;
    	}
        
    	if (similarRecords == null) {
    		similarRecords = new ArrayList();
    	}
    	similarRecords.add(rec);
    }
    
    public void clearSimilarRecords()
    {
    	similarRecords = null;
    }
    
    public List getSimilarRecords()
    {
    	return similarRecords;
    }
    
    /**
     * Slot 0 holds this record's value and slot i+1 holds the i-th similar record's value; with
     * two similar records the array has length 3.
     */
    public Object[] getAllSimilarFields(int columnIndex)
    {
        Object[] result = new Object[getSimilarSize() + 1];
        result[0] = getFieldAt(columnIndex);
        for (int i=0; similarRecords != null && i<similarRecords.size(); i++)
        {
            Record rec = (Record)similarRecords.get(i);
            result[i + 1] = rec.getFieldAt(columnIndex);
        }
        return result;
    } 


	public int getIndexOfFirstDateValue() 
	{
		for(int i = 0; i < fields.length; i ++)
		{
			if(fields[i] instanceof Date)
				return i;
		}
		return -1;
	}

	/**
	 * The local recordDate shadows the field, so a value read from the Date column is returned but
	 * not stored. The result is -1 when no date is set and the column is out of range or not a
	 * Date.
	 */
	public long getDate(int dateColumnIndex) 
	{		
		long recordDate = getRecordDate();
		if (recordDate != -1)
			return recordDate;
		
		if (dateColumnIndex >= 0 && dateColumnIndex < getSize())
		{
			Object obj = getFieldAt(dateColumnIndex);
			if (obj != null && obj instanceof Date)
			{
				Date date = (Date)obj;
				recordDate = date.getTime();
			}
		}
		return recordDate;
	}

    public int getSimilarSize()
    {
        return similarRecords == null ? 0 : similarRecords.size();
    }

    public String getType()
    {
        return RECORD_TYPE;
    }

	public Properties getMetaDataProp() {
		return metaDataProp;
	}

	public void setMetaDataProp(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
	
	public static final String RECORD_TYPE="Record";

	public long getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(long recordDate) {
		this.recordDate = recordDate;
	}

	public long getRecordReadTime() {
		return recordReadTime;
	}

	public void setRecordReadTime(long recordReadTime) {
		this.recordReadTime = recordReadTime;
	}
}
