package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.ReplaceAllDataTransformer;
import zalmerio.eye.data.util.transformers.URLDataTransformer;

/**
 * Represents a helper class for reading and writing urls.
 */
public class URLZalmerioConverter extends ZalmerioConverter{

	/**
	 * Creates a new instance of this class.
	 */
	public URLZalmerioConverter(){
	}

	/**
	 * Creates a new instance of this class.
	 * @param refIndex an int which represents the column referenced by this converter.
	 */
	public URLZalmerioConverter(int refIndex){
		setRefIndex(refIndex);
	}

	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		
		setDataPattern(data);
		// Clear any earlier reference, so that data without one makes this a pattern column.
		refIndex = -1;
		int index = data.indexOf("=");
		if (index>0){
			data = updateBasicData(data);
		}
		updateRefIndex();
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		updateRefIndex();
		MaskColumn mask = new StringMask();
		// The name "URL" is set first, and updateColumnName runs after it, so whatever that call
		// sets is applied last.
		mask.setName("URL");
		updateColumnName(mask);
		return mask;
	}
	
	/**
	 * Creates the mask for the url converter.
	 * The result masks represent the address itself and the query.
	 * @return an array with the address mask and the query mask.
	 */
	public MaskColumn[] getMaskColumns() {
		// Slot 0 holds the address and slot 1 the query. Categories and field types are applied
		// only to the address mask.
		MaskColumn[] result = new MaskColumn[2];
		result[0] = getMaskColumn();
		updateMaskColumnCategories(result[0]);
		updateMaskColumnFieldTypes(result[0]);
		MaskColumn mask = new StringMask();
		// The query column defaults to the address name plus " Query", for example "URL Query". A
		// non-empty paramsName replaces that name.
		mask.setName(result[0].getName() + " Query");
		String ftypes = prop.getProperty("paramsFtype");
		if (ftypes!=null && ftypes.length()>0){
			mask.setFieldTypes(ftypes);
		}
		String name = prop.getProperty("paramsName");
		if (name!=null && name.length()>0){
			mask.setName(name);
		}
		result[1] = mask;
		return result;
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return an empty string if the converter references another column, otherwise a pattern in the shape {column number}.
	 */
	public String getPattern() {
		updateRefIndex();
		// A reference to another column adds no placeholder to the line pattern.
		if (refIndex!=-1 && refIndex!=column_index)
			return "";
		return "{" + column_index + "}";
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "url";
	}
	
	/**
	 * Creates a new DataPatternTransformer object which will process the data with specific pattern.
	 * @return a new DataPatternTransformer object.
	 */
	public DataPatternTransformer getDataTransformer() {
		// Transformers run in list order: URL splitting first, then replaceAll on the same column,
		// then the inherited ones.
		List list = new ArrayList();
		updateRefIndex();
		URLDataTransformer result = getURLDataTransformer(); 
		list.add(result);
		String replaceAll = prop.getProperty("replaceAll");
		if (replaceAll!=null && replaceAll.length()>0){
			String replaceStr = prop.getProperty("replaceWith");
			if (replaceStr!=null){
				ReplaceAllDataTransformer replaceAllTrans = new ReplaceAllDataTransformer(replaceAll, replaceStr, getColumnIndex(), getColumnIndex());
				list.add(replaceAllTrans);
			}
		}
		DataPatternTransformer transformer = super.getDataTransformer();
		if (transformer!=null){
			transformer.addTransformerToList(list);
		}
		if (list.size()>0){
			// A single transformer is returned bare rather than wrapped.
			if (list.size()==1){
				return (DataPatternTransformer)list.get(0);
			}else{
				return new MultiDataTransformer((DataPatternTransformer[])list.toArray(new DataPatternTransformer[list.size()]));
			}
		}
		return null;
	}
	
	protected URLDataTransformer getURLDataTransformer(){
		return new URLDataTransformer(getColumnIndex(), getRefIndex());
	}
	
	/**
	 * Indicates whether the current converter has no referenced column to another converter.
	 * @return true if the converter has no referenced column, false otherwise.
	 */
	public boolean isPatternColumn(){
		return refIndex==-1;
	}

	/**
	 * Number of extra columns: two when referencing another column, otherwise one.
	 */
	protected int getExtraColumnsCount(){
		// Examples: refIndex -1 gives 1, refIndex equal to column_index gives 1, and refIndex 2 on
		// column 5 gives 2.
		return refIndex!=-1 && refIndex!=column_index?2:1;
	}

}
