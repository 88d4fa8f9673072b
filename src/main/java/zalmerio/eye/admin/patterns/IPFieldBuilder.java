/*
 * Builds the pattern token for an IP field: "{ip:Name}" with the base generalAttributes suffix
 * inserted before the closing brace. Settings come through the base update or
 * updatePatternFromMap, and each override then rebuilds the token.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * the class manages the parsing fields of IP type
 */
public class IPFieldBuilder extends FieldBuilder {
	public static final String TYPE = "ip";

	public IPFieldBuilder() {
		super();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(FieldBuilder.ATT_TYPE, this.getType());
		elem.setAttribute("classKey","zalmerio.eye.admin.patterns.IPFieldBuilder");
		elem.setAttribute(ATT_CONVERTER_KEY,"zalmerio.eye.admin.converters.IPZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (this.name==null || this.name.length()==0){
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex()+1);}
			catch (Exception e) {colIndxStr = "";}
			// The default name uses a 1-based column number, e.g. column index 0 gives "IP 1".
			this.name = "IP " + colIndxStr;
		}
		updatePattern();
	}

	public void updatePattern() {
		zalmerioPattern = "{"+this.TYPE;
		if (name==null || name.length()==0){
			name = "IP";
		}
		zalmerioPattern+=":"+name;
		// The suffix is appended as built, including its leading comma: name "Client" with
		// ",masker=(.+)" gives "{ip:Client,masker=(.+)}". An empty name becomes "IP".
		if (generalAttributes !=null && generalAttributes.length()>0){
			zalmerioPattern+=generalAttributes;
		}
		zalmerioPattern += "}";
	}

	@SuppressWarnings("unchecked")
    public void updatePatternFromMap(Map pattInfoMap){
        super.updatePatternFromMap(pattInfoMap);
        updatePattern();
    }

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
}
