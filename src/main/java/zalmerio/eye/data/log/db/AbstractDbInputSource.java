/*
 * Base for database-backed input sources, holding the DBMedia, SQL text, chosen key columns, row
 * limit and result metadata, while subclasses supply the cursor operations (executeQuery, next,
 * prev, references). updateMetaData must run before updateInfo and getData, because both read
 * metaData. updateInfo then picks a date column and records the types of the key columns. getData
 * turns the current ResultSet row into one string per column, choosing the JDBC getter from the
 * type returned by db.getDbColumnType. getMedianRef finds a reference halfway between two
 * OnlineDBDataReferences, either by absolute row position when maxRows is positive or by halving
 * numeric key values. compareDataRefValue orders key values numerically for number and date types
 * and as text otherwise.
 */
package zalmerio.eye.data.log.db;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;

@SuppressWarnings("unchecked")
public abstract class AbstractDbInputSource{

	public static final int SIMPLE_RESULT_TYPE	 	= 1;
	public static final int START_RESULT_TYPE 	   	= 2;
	public static final int END_RESULT_TYPE 	   	= 3;
	public static final int AFTER_RESULT_TYPE 	   	= 4;
	public static final int BEFORE_RESULT_TYPE 	   	= 5;

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * One shared comparator instance, returned by getDataRefComparator for every source.
	 */
	public static final OnlineDBDataSourceComparator OnlineDBDataSourceComparator =
																	new OnlineDBDataSourceComparator();
	// SQL Type of String used when required to read object as String (instead of InputStream)
	// int = any value
	public static final int COLUMN_TYPE_GET_STRING = 0x00F4240;	// 1,000,000

	/**
	 * Read once per instance from the dbDebugColumnType property, defaulting to false; when true,
	 * getData logs every column's source and mapped type at error level.
	 */
	public final boolean DEBUG_COLUMN_TYPE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("dbDebugColumnType", false);

	protected DBMedia db = null;
	protected String sql = null;
	/**
	 * columnIndexes are zero-based metaData column positions; columnIndexesTypes is a parallel
	 * array that updateInfo rebuilds.
	 */
	protected int[] columnIndexes, columnIndexesTypes;
	/**
	 * -1 means no limit; any positive value switches getMedianRef to absolute row positions.
	 */
	protected int maxRows = -1;

	protected long executionTime = -1;
	protected boolean isForward = true;

	protected ZalmerioResultSetMetaData metaData = new ZalmerioResultSetMetaData();
	protected DBInputFilter filter = null;

	/**
	 * Stays -1 until updateInfo finds a date, time or timestamp column; once set, it is not
	 * searched again.
	 */
	protected int dateIndex = -1;
	protected int dataViewMode = -1;

	public DBMedia getDb() {
		return db;
	}

	public void setDb(DBMedia db) {
		this.db = db;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Comparator getDataRefComparator(){
		return OnlineDBDataSourceComparator;
	}

	public abstract boolean executeQuery();
	public abstract Object[] next();
	public abstract Object[] prev();
	public abstract DataReference getRef();
	public abstract void goToByRef(DataReference ref);
	public abstract long size();
	public abstract long pointer();
	public abstract void goToStart();
	public abstract void goToEnd();


	public DataReference getDataRef(){
		return getRef();
	}

	public DataReference getLimitRef(){
		return getRef();
	}

	/**
	 * One less than the subclass's pointer(), so a pointer of 5 gives 4.
	 */
	public long getLineNumber(){
		return pointer() - 1;
	}

	public void close(){}


	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception{
		OnlineDBDataReference fileRefFrom = (OnlineDBDataReference)from;
		OnlineDBDataReference fileRefTo = (OnlineDBDataReference)to;
		OnlineDBDataReference result = new OnlineDBDataReference();

		// This is an identity check, so two equal but distinct references carry on to the
		// computations below.
		if(from == to){
			return from;
		}

		if(maxRows > 0){
			// Null ends become 0 and size(); for example, 10 and 30 give 20 in either order.
			long fromVal = fileRefFrom == null ? 0 : fileRefFrom.getAbsoluteRef();
			long toVal = fileRefTo == null ? size() : fileRefTo.getAbsoluteRef();
			long mid = -1;

			if(fromVal > toVal){
				mid = toVal + (fromVal - toVal)/2;
			}else{
				mid = fromVal + (toVal - fromVal)/2;
			}

			result.setAbsoluteRef(mid);
			result.setExecutionTime(getExecutionTime());
			return result;
		}

		// Without a row limit, an open end cannot be halved, so the known end is returned as the
		// median.
		if(to == null){ // end
			return from;
		} else if(from == null){ // start
			return to;
		}

		int indexesCount1 = fileRefFrom.getIndexesCount();
		int indexesCount2 = fileRefTo.getIndexesCount();

		// If from has no key columns but has a row position, the positions are halved and a -1 on
		// the to side counts as 0. For example, from 8 and to -1 gives getMiddle(8, 0) = 4.
		if((indexesCount1 <= 0) && (fileRefFrom.getAbsoluteRef() >= 0)){
			double mid = getMiddle(
					fileRefFrom.getAbsoluteRef(),
					fileRefTo.getAbsoluteRef() == -1 ? 0 : fileRefTo.getAbsoluteRef()
				);
			result.setAbsoluteRef((long)mid);
			return result;
		}

		// Key columns must match in number; otherwise null reports that no median exists.
		if(indexesCount1 != indexesCount2){
			return null;
		}

		// Starts from a copy of from, so its meta, type and key column indexes carry over.
		result = (OnlineDBDataReference)fileRefFrom.clone();
		if(result == null){
			return null;
		}

		String[] dataValues = new String[indexesCount1];
		int[] dataRepeat = new int[indexesCount1];
		// Each key column must have the same column index on both sides and a number or date type,
		// or the method returns null. Equal values are kept and only their repeat counts are
		// halved. At the first column whose values differ, the midpoint is stored with repeat 1,
		// and the loop stops unless that midpoint equals from's value; any later slots stay null
		// or 0. For example, 10 and 20 give "15.0". String.valueOf(double) stores "10" as "10.0".
		for(int i=0; i<indexesCount1; i++){
			double diff = (fileRefFrom.getDataIndexAt(i) - fileRefTo.getDataIndexAt(i));
			if((diff != 0)
					|| !isDataTypeNumber(fileRefFrom.getDataTypeAt(i), true)
					|| !isDataTypeNumber(fileRefTo.getDataTypeAt(i), true)
				){
				return null;
			}

			double mid = -1;
			double valFrom = Double.parseDouble(fileRefFrom.getDataRefAt(i));
			double valTo = Double.parseDouble(fileRefTo.getDataRefAt(i));
			int repeatFrom = fileRefFrom.getDataRepeatAt(i);
			int repeatTo = fileRefTo.getDataRepeatAt(i);

			if(valFrom == valTo){
				dataValues[i] = String.valueOf(valFrom);
				if(repeatFrom == repeatTo){
					dataRepeat[i] = repeatFrom;
					continue;
				}
				mid = getMiddle(repeatFrom, repeatTo);
				dataRepeat[i] = (int)mid;
				continue;
			}

			mid = getMiddle(valFrom, valTo);
			dataValues[i] = String.valueOf(mid);
			dataRepeat[i] = 1;
			if(mid != valFrom) break;
		}

		result.setDataRef(dataValues);
		result.setDataRepeat(dataRepeat);
		// The types come from this source's columnIndexesTypes, not from the from reference.
		result.setDataTypes(columnIndexesTypes);

		return result;
	}

	/**
	 * Gives the same midpoint whatever the argument order: getMiddle(4, 8) and getMiddle(8, 4)
	 * both return 6. Callers cast the result, so (int) getMiddle(1, 2) truncates 1.5 to 1.
	 */
	protected double getMiddle(double from, double to){
		if(to >= from){
			double mid = from + (to - from)/2;
			if(mid == from){
				return from;
			}

			return mid;

		}else{
			double mid = to + (from - to)/2;
			if(mid == to){
				return to;
			}
			return mid;
		}
	}

	protected void updateMetaData(ResultSetMetaData rsMeta)throws Exception{
		if(rsMeta == null){
			return;
		}
		metaData = new ZalmerioResultSetMetaData();
		metaData.updateWithMetaData(rsMeta);
	}

	protected void updateInfo()throws Exception{
		// A TIMESTAMP (or -101) column wins at once and ends the scan. Otherwise the last DATE
		// column is chosen, and a TIME column is taken only while nothing has been picked yet. So
		// [TIME, DATE, DATE] picks 2, [DATE, TIME] picks 0, and [TIME, TIMESTAMP] picks 1.
		if((metaData != null) && (dateIndex == -1) && (metaData.getColumnCount() > 0)){
			int index = -1;

			for(int i=0; i<metaData.getColumnCount(); i++){
				int type = metaData.getColumnType(i);
				if(type == Types.DATE){
					index = i;
				}else if((index == -1) && (type == Types.TIME)){
					index = i;
				}else if((type == Types.TIMESTAMP) || (type == -101)){ // -101: vendor timestamp with time zone
					index = i;
					break;
				}
			}
			dateIndex = index;
		}

		if(columnIndexes != null){
			// Rebuilt on every call; with no metaData, each entry stays 0.
			columnIndexesTypes = new int[columnIndexes.length];
			if(metaData != null){
				for(int i=0; i<columnIndexes.length; i++){
					columnIndexesTypes[i] = metaData.getColumnType(columnIndexes[i]);
				}
			}
		}
	}

	/**
	 * JDBC columns are 1-based while metaData is 0-based, hence the i-1. SQL nulls become "", any
	 * java.util.Date (including SQL dates and timestamps) becomes its millisecond count, and
	 * everything else becomes its toString().
	 */
	protected Object[] getData(ResultSet rs) throws Exception{
		Object obj = null;
		int colType;
		int numOfCols = getColumnsCount();

		Object[] data = new Object[numOfCols];
		for(int i=1; i<= numOfCols; i++){
			obj = null;

			colType = metaData.getColumnType(i-1);

			if(DEBUG_COLUMN_TYPE) {
				log.error("column " + (i-1) + ", source type is " + colType
						+ ", target type is " + db.getDbColumnType(colType));
			}

			colType = db.getDbColumnType(colType);

			switch (colType) {
				case Types.TIMESTAMP, -101 -> {
					obj = rs.getTimestamp(i);
				}

				case Types.DATE -> {
					obj = rs.getDate(i);
				}

				case Types.LONGVARBINARY -> {
					obj = rs.getObject(i);
					if (obj instanceof byte[]) {
						// Binary values are decoded as UTF-8 text.
						obj = new String((byte[])obj, "UTF-8");
					}
				}

				case Types.CLOB -> {
					obj = rs.getObject(i);
					if (obj instanceof Clob clob) {
						try {
							long clobLength = clob.length();
							// getSubString takes an int length starting at position 1. A longer
							// CLOB, or one whose read fails, stays a Clob object and reaches
							// toString() below.
							if (clobLength < Integer.MAX_VALUE) {
								obj = clob.getSubString(1, (int)clobLength);
							} else {
								log.error("Skipping CLOB column whose length is larger than Integer.MAX_VALUE");
							}
						} catch (Exception e) {
							log.error("Failed to get value of CLOB column", e);
						}
					}
				}

				// Reached when getDbColumnType maps a column to this sentinel type, which forces a
				// plain getString read.
				case COLUMN_TYPE_GET_STRING -> {
					obj = rs.getString(i);
				}

				default -> {
					obj = rs.getObject(i);
				}
			}

			if(obj == null){
				data[i-1] = "";
			}else{
				String str = null;
				if(obj instanceof Date){
					str = String.valueOf(((Date)obj).getTime());
				}else{
					str = obj.toString();
				}
				data[i-1] = str;
			}
		}

		return data;
	}

	protected int getColumnsCount(){
		return metaData == null ? 0 : metaData.getColumnCount();
	}

	public int[] getColumnIndexes() {
		return columnIndexes;
	}

	public void setColumnIndexes(int[] columnIndexes) {
		this.columnIndexes = columnIndexes;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	protected OnlineDBDataReference createDataReference(){
		OnlineDBDataReference ref = new OnlineDBDataReference();
		ref.setExecutionTime(getExecutionTime());
		return ref;
	}


	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public ZalmerioResultSetMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(ZalmerioResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	public boolean isForward() {
		return isForward;
	}

	public void setForward(boolean isForward) {
		this.isForward = isForward;
	}

	protected boolean isDateFilter(){
		return getFilterDateIndex() >= 0;
	}

	protected int getFilterDateIndex(){
		if(filter != null){
			// The filter's own date index wins; a -1 there falls back to the detected dateIndex.
			// With no filter the result is -1, so isDateFilter returns false.
			return (filter.getDateIndex() == -1 ? dateIndex : filter.getDateIndex());
		}
		return -1;
	}

	public DBInputFilter getFilter() {
		return filter;
	}

	public void setFilter(DBInputFilter filter) {
		this.filter = filter;
	}

	public void clearData(){
	}

	public long count(DataReference from, DataReference to){
		return -1;
	}

	public int getDataViewMode(){
		return dataViewMode;
	}


	public void setDataViewMode(int dataViewMode){
		this.dataViewMode = dataViewMode;
	}

	/**
	 * The same reference, or both null, gives 0, and null sorts below any value. Numbers are
	 * compared as doubles, so "9" comes before "10", unlike text order; if either value fails to
	 * parse, the method falls back to String.compareTo.
	 */
	protected static int compareDataRefValue(String ref1, int type1, String ref2, int type2){
		if(ref1 == ref2){
			return 0;
		} else if(ref2 == null){
			return 1; // ref2 < ref1
		} else if(ref1 == null){
			return -1; // ref1 < ref2
		}

		if(isDataTypeNumber(type1, true) && isDataTypeNumber(type2, true)){
			try{
				double d = Double.parseDouble(ref1);
				double d2 = Double.parseDouble(ref2);
				double diff = d - d2;
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			} catch(Exception e){}
		}

		return ref1.compareTo(ref2);
	}

	/**
	 * With includeTimestamp, date, time and timestamp types, including -101, also count as
	 * numeric, so their stored values are parsed as doubles.
	 */
	protected static boolean isDataTypeNumber(int type, boolean includeTimestamp){
		return (type == Types.BIGINT) //
			|| (type == Types.DECIMAL) //
			|| (type == Types.DOUBLE) //
			|| (type == Types.FLOAT) //
			|| (type == Types.INTEGER) //
			|| (type == Types.NUMERIC) //
			|| (type == Types.REAL) //
			|| (type == Types.SMALLINT) //
			|| (type == Types.TINYINT)//
			|| (includeTimestamp
					&& ((type == Types.DATE)
							|| (type == Types.TIME)
							|| (type == Types.TIMESTAMP)
							|| (type == -101)))
			;
	}
}
