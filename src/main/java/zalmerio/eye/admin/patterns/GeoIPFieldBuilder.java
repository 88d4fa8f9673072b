/*
 * Describes a GeoIP field that refers to another column, either by index (refIndex) or by name
 * (refName), and carries a type value in geoipType. Values arrive from a GeoIPZalmerioConverter in
 * update or from a parameter map in updatePatternFromMap. Both paths end in updatePattern, which
 * packs the reference, the base generalAttributes and the type into one semicolon-separated list
 * inside the token.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.GeoIPZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * the class manages the parsing fields of GeoIP type
 */
public class GeoIPFieldBuilder extends FieldBuilder {
	public static final String TYPE = "geoip";

	public static final String ATT_REF_INDX = "refIndex";
	public static final String ATT_REF_NAME = "refName";
	public static final String ATT_COL_TYPE = "type";
	
	/**
	 * -1 means no index reference, so updatePattern falls back to refName. updatePatternFromMap
	 * stores -2 for unparsable input, which also counts as no index.
	 */
	protected int refIndex = -1;
	protected String refName = "";
	protected String geoipType = "";
	
	public GeoIPFieldBuilder() {
		super();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(FieldBuilder.ATT_TYPE, this.getType());
		elem.setAttribute("classKey","zalmerio.eye.admin.patterns.GeoIPFieldBuilder");
		elem.setAttribute(ATT_CONVERTER_KEY,"zalmerio.eye.admin.converters.GeoIPZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (this.name==null || this.name.length()==0){
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex()+1);}
			catch (Exception e) {colIndxStr = "";}
			this.name = "GeoIP " + colIndxStr;
		}
		
		// The geoip settings come only from a GeoIPZalmerioConverter. Its prop replaces the one set
		// by super.update.
		if (converter instanceof GeoIPZalmerioConverter){
			GeoIPZalmerioConverter geoipConverter = (GeoIPZalmerioConverter) converter;
			
			//read the converter configuration
			this.prop = geoipConverter.getProp();
			if (this.prop!=null && !this.prop.isEmpty()){
				// Reads the "type" and "refName" properties, each missing one becoming "".
				// refIndex is taken from the converter even when prop is empty.
				geoipType =this.prop.getProperty(ATT_COL_TYPE);
				if (geoipType==null)
					geoipType = "";
				refName =this.prop.getProperty(ATT_REF_NAME);
				if (refName==null)
					refName = "";
			}
			refIndex = geoipConverter.getRefIndex();
		}
		
		updatePattern();
	}

	public void updatePattern() {
		zalmerioPattern = "{"+this.TYPE;
		if (name==null || name.length()==0){
			name = "IP";
		}
		zalmerioPattern+=":"+name;
		
		StringBuffer buffer = new StringBuffer();
		// An index reference wins over a name; only one of the two is written.
		if (refIndex>=0)
			buffer.append(ATT_REF_INDX + "=" + String.valueOf(refIndex));
		else if (refName!=null && refName.length()>0)
			buffer.append(ATT_REF_NAME+"="+refName);
		
		if (generalAttributes !=null && generalAttributes.length()>0){
			if (buffer.length()>0) buffer.append(";");
			// The base suffix starts with a comma, as used directly by IPFieldBuilder. Here that
			// comma is dropped because the whole list gets its own leading comma below.
			if (generalAttributes.startsWith(","))
				buffer.append(generalAttributes.substring(1));
			else 
				buffer.append(generalAttributes);
		}
		
		// Since geoipType defaults to "", "type=" is written even when no type was given.
		if (geoipType!=null){
			if (buffer.length()>0) buffer.append(";");
			buffer.append(ATT_COL_TYPE+"="+geoipType);
		}
		
		// Example: name "Src", refIndex 0, generalAttributes ",masker=(.+)" and geoipType
		// "country" give "{geoip:Src,refIndex=0;masker=(.+);type=country;,}".
		if (buffer.length()>0)
			zalmerioPattern+=","+buffer.toString()+";,";
		zalmerioPattern += "}";
	}

	@SuppressWarnings("unchecked")
    public void updatePatternFromMap(Map pattInfoMap){
        super.updatePatternFromMap(pattInfoMap);
        // An empty string leaves refIndex as it was. A non-number sets -2, so updatePattern uses
        // refName instead.
        if (pattInfoMap.containsKey("refIndx")) {
            String[] values = (String[]) pattInfoMap.get("refIndx");
            String _refIndx = ((values == null || values.length == 0) ? "" : values[0]);
            if (_refIndx != null && _refIndx.length()>0){
                try{
                    this.refIndex = Integer.parseInt(_refIndx);
                }catch (Exception e){
                    this.refIndex = -2;
                }
            }
        }

        if (pattInfoMap.containsKey("refName")) {
            String[] values = (String[]) pattInfoMap.get("refName");
            this.refName = ((values == null || values.length == 0) ? "" : values[0]);
        }

        if (pattInfoMap.containsKey(ATT_COL_TYPE)) {
            String[] values = (String[]) pattInfoMap.get(ATT_COL_TYPE);
            this.geoipType = ((values == null || values.length == 0) ? "" : values[0]);
        }

        // Both keys set geoipType; when both are present, "geoipType" wins because it is read
        // last.
        if (pattInfoMap.containsKey("geoipType")) {
            String[] values = (String[]) pattInfoMap.get("geoipType");
            this.geoipType = ((values == null || values.length == 0) ? "" : values[0]);
        }

        updatePattern();
    }

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}

	public int getRefIndex() {
		return refIndex;
	}

	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getGeoipType() {
		return geoipType;
	}

	public void setGeoipType(String geoipType) {
		this.geoipType = geoipType;
	}
}
