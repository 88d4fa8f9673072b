/*
 * Builds the pattern token for a field of type "gae", which carries only a name: no data pattern
 * and no general attributes. update and updatePatternFromMap both finish by rebuilding the token.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * the class manages the GAE log type fields
 */
public class GAEFieldBuilder extends FieldBuilder {
	public static final String TYPE = "gae";

	public GAEFieldBuilder() {
		super();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(FieldBuilder.ATT_TYPE, this.getType());
		elem.setAttribute("classKey","zalmerio.eye.admin.patterns.GAEFieldBuilder");
		elem.setAttribute(ATT_CONVERTER_KEY,"zalmerio.eye.admin.converters.GAEZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (this.name==null || this.name.length()==0){
			String colIndxStr = "";
			// If the converter is null, the caught exception leaves the number empty, giving "App
			// Message ".
			try {colIndxStr = String.valueOf(converter.getColumnIndex()+1);}
			catch (Exception e) {colIndxStr = "";}
			this.name = "App Message " + colIndxStr;
		}
		updatePattern();
	}

	public void updatePattern() {
		// Always yields "{gae:Name}". An empty name yields "{gae:App Message}" and also stores
		// that default name in the field.
		zalmerioPattern = "{" + this.TYPE;
		if (name == null || name.length() == 0) {
			name = "App Message";
		}
		zalmerioPattern+=":"+name;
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
