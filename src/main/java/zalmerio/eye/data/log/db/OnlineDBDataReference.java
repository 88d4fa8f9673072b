/*
 * Marks a position in a database query result, either as an absolute row position or as the values
 * of key columns held in four parallel arrays (column index, repeat count, SQL type, value). Meta
 * text, a type code and an execution time go with it. getKeyParameters writes these into a key
 * string through addParameterToKey, and initFromKey reads them back in exactly the same order.
 * getColumnsKey builds the same layout but with -1 in place of type, execution time and absolute
 * position, so references that differ only in those fields produce equal keys.
 */
package zalmerio.eye.data.log.db;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

public class OnlineDBDataReference extends DataReference implements Cloneable{

	static final long serialVersionUID = -3948186637048170435L;

	protected static final	DecimalFormat decFormat = new DecimalFormat("##.######");

	protected String meta = " ";
	/**
	 * -1 means no absolute position; getMedianRef halves positions only when this is 0 or more.
	 */
	protected long absoluteRef = -1;
	protected String[] dataRef;
	/**
	 * The key column count is the length of dataIndexes. Key building reads dataRepeat, dataTypes
	 * and dataRef at each of those indexes, so they must be at least as long, though dataRef may
	 * be null.
	 */
	protected int[] dataTypes, dataRepeat, dataIndexes;
	protected int type = -1;

	protected long executionTime = -1;


	protected String getInstanceKey(){
		return "OnlineDBDataRef";
	}


	/**
	 * The order is: base parameters, meta, type, execution time, absolute position, count, and
	 * then index, repeat, type and value for each key column. A null or empty value is written as
	 * a single space, which initFromKey trims back to "".
	 */
	protected String getKeyParameters(){
		StringBuffer result = new StringBuffer(super.getKeyParameters());
		addParameterToKey(result, getMeta());
		addParameterToKey(result, String.valueOf(getType()));
		addParameterToKey(result, String.valueOf(getExecutionTime()));
		addParameterToKey(result, String.valueOf(getAbsoluteRef()));
		int indexesCount = getIndexesCount();
		addParameterToKey(result, String.valueOf(indexesCount));
		for(int i=0; i<indexesCount; i++){
			addParameterToKey(result, String.valueOf(dataIndexes[i]));
			addParameterToKey(result, String.valueOf(dataRepeat[i]));
			addParameterToKey(result, String.valueOf(dataTypes[i]));
			addParameterToKey(result, (dataRef == null || dataRef[i] == null
																|| dataRef[i].length() == 0 ? " " : dataRef[i]));
		}
		return result.toString();
	}


	protected String getColumnsParameters(){
		StringBuffer result = new StringBuffer(super.getKeyParameters());
		addParameterToKey(result, getMeta());
		addParameterToKey(result, String.valueOf(-1));
		addParameterToKey(result, String.valueOf(-1));
		addParameterToKey(result, String.valueOf(-1));
		int indexesCount = getIndexesCount();
		addParameterToKey(result, String.valueOf(indexesCount));
		for(int i=0; i<indexesCount; i++){
			addParameterToKey(result, String.valueOf(dataIndexes[i]));
			addParameterToKey(result, String.valueOf(dataRepeat[i]));
			addParameterToKey(result, String.valueOf(dataTypes[i]));
			addParameterToKey(result, (dataRef == null || dataRef[i] == null
																|| dataRef[i].length() == 0 ? " " : dataRef[i]));
		}
		return result.toString();
	}

	/**
	 * Key columns are optional: if nothing follows the absolute position, the existing arrays are
	 * left unchanged, and a count of 0 gives empty arrays.
	 */
	public void initFromKey(StringTokenizer tokens){
		int indexesCount = 0;

		super.initFromKey(tokens);

		setMeta(tokens.nextToken());
		setType(Integer.parseInt(tokens.nextToken()));
		setExecutionTime(Long.parseLong(tokens.nextToken()));
		setAbsoluteRef(Long.parseLong(tokens.nextToken()));

		if(tokens.hasMoreTokens()){
			indexesCount = Integer.parseInt(tokens.nextToken());
			dataIndexes = new int[indexesCount];
			dataRepeat = new int[indexesCount];
			dataTypes = new int[indexesCount];
			dataRef = new String[indexesCount];
			for(int i=0; i<indexesCount; i++){
				dataIndexes[i] = Integer.parseInt(tokens.nextToken());
				dataRepeat[i] = Integer.parseInt(tokens.nextToken());
				dataTypes[i] = Integer.parseInt(tokens.nextToken());
				dataRef[i] = tokens.nextToken().trim();
			}
		}
	}

	/**
	 * Returns null for a null key, or when the key decodes to some other kind of DataReference.
	 */
	public static OnlineDBDataReference createOnlineDbDataReference(String refKey){
		if(refKey == null){
			return null;
		}
		DataReference sourceRef = DataReference.createInstanceFromKey(refKey);
		if (sourceRef instanceof OnlineDBDataReference wRef){
            // ReferenceKey is instance of OnlineDBDataReference
            return wRef;

        }else{
         // ReferenceKey is Not instance of OnlineDBDataReference
        	return null;
        }
	}

	public long getAbsoluteRef() {
		return absoluteRef;
	}

	public void setAbsoluteRef(long absoluteRef) {
		this.absoluteRef = absoluteRef;
	}

	public int getIndexesCount(){
		return dataIndexes == null ? 0 : dataIndexes.length;
	}

	public int[] getDataIndexes() {
		return dataIndexes;
	}

	public int getDataIndexAt(int index){
		return dataIndexes[index];
	}

	public void setDataIndexes(int[] dataIndexes) {
		this.dataIndexes = dataIndexes;
	}

	public String[] getDataRef() {
		return dataRef;
	}

	public String getDataRefAt(int index){
		return dataRef[index];
	}

	public void setDataRef(String[] dataRef) {
		this.dataRef = dataRef;
	}

	public int[] getDataRepeat() {
		return dataRepeat;
	}

	public int getDataRepeatAt(int index){
		return dataRepeat[index];
	}

	public void setDataRepeat(int[] dataRepeat) {
		this.dataRepeat = dataRepeat;
	}

	public int[] getDataTypes() {
		return dataTypes;
	}

	public int getDataTypeAt(int index){
		return dataTypes[index];
	}

	public void setDataTypes(int[] dataTypes) {
		this.dataTypes = dataTypes;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * If super.clone throws, the stack trace is printed and this same object is returned, so the
	 * caller may receive the original rather than a copy.
	 */
	public Object clone(){
		Object result = this;
		try{
			result = super.clone();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The whole columns-parameter string is added as a single parameter.
	 */
	public String getColumnsKey(){
		StringBuffer result = new StringBuffer();
		addParameterToKey(result, getColumnsParameters());
		return result.toString();
	}
}
