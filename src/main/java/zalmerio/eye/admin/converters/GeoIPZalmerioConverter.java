/*
 * Column converter whose behaviour depends on refIndex. While refIndex is -1 or points at this
 * column, it emits a "{index}" placeholder and a StringMask in the GeoIP category. When refIndex
 * points at another column, getPattern returns an empty string and getMaskColumn returns null.
 * getGeoTransformer builds a GeoIPDataTransformer from the colon-separated type property.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.GeoIPDataTransformer;

/**
 * This class use information about ip in related data column and generate additional column
 * to represent Geo positioning information.
 */
public class GeoIPZalmerioConverter extends ZalmerioConverter {
	public GeoIPZalmerioConverter(){}

	public GeoIPZalmerioConverter(int refIndex){
		this.refIndex = refIndex;
	}
	public void setData(String data) {
		setDataPattern(data);
		// refIndex is reset before updateRefIndex recomputes it, so a value left from earlier data
		// does not carry over.
		refIndex = -1;
		int index1 = data.indexOf("=");
		if (index1 > 0) {
			data = updateBasicData(data);
		}
		updateRefIndex();
	}
	protected String getGeoIPTypes(){
		String geoType = prop.getProperty("type");
		// An empty or "none" type becomes the empty string, which means no masks are added.
		if (geoType == null || geoType.length() == 0 || geoType.equalsIgnoreCase("none")){
			geoType = "";						
		}
		if (geoType != null) geoType = geoType.trim();	
		return geoType;
	}
	public MaskColumn getMaskColumn(){
		updateRefIndex();
		if (refIndex >=0 && refIndex != column_index){
			return null;
		}
		StringMask mask = new StringMask();
		mask.setName("GeoIP");
		mask.setCategory(MaskColumn.GEOIP_CATEGORY);
		updateColumnName(mask);		
		return mask;
	}
	public String getPattern(){
		updateRefIndex();
		if (refIndex != -1 && refIndex != column_index)
			return "";
		return "{" + column_index + "}";
	}
	public String getType(){
		return "geoip";
	}
	public DataPatternTransformer getDataTransformer(){
		updateRefIndex();
		return super.getDataTransformer();
	}
	protected GeoIPDataTransformer getGeoTransformer(){
		GeoIPDataTransformer result = new GeoIPDataTransformer(getColumnIndex(),getRefIndex(),0);
		String geoType = prop.getProperty("type");
		if (geoType == null || geoType.length() == 0 || geoType.equalsIgnoreCase("none")){
			geoType = "";						
		}

		if (geoType != null && geoType.length() >0){

			// Each colon-separated entry becomes one mask, so "a:b" adds two.
			String[] types = geoType.split(":");
			for (int i=0; i<types.length; i++){
				result.addMask(types[i]);			
			}
		}				
		return result;
	}

	public boolean isPatternColumn(){
		// The column counts as a pattern column only while refIndex is -1.
		return refIndex == -1;
	}

}
