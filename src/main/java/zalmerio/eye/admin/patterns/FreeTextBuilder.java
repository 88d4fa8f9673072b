/*
 * Handles a free-text field whose text is kept in pattern and written into zalmerioPattern. The
 * text, id and type come either from a freetext converter in update or from the "Pattern" entry of
 * a parameter map. updatePattern runs after either source.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.FreeTextZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * the class manages the parsing fields of not known types, of escaping characters, locks, unknown text
 */
public class FreeTextBuilder extends FieldBuilder {
	public static final String TYPE = "freetext";

	public FreeTextBuilder() {
		super();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(FieldBuilder.ATT_TYPE, this.getType());
		elem.setAttribute("classKey","zalmerio.eye.admin.patterns.FreeTextBuilder");
		// Replaces the converterKey written by the base with the fixed freetext converter class,
		// whatever was configured.
		elem.setAttribute(ATT_CONVERTER_KEY,"zalmerio.eye.admin.converters.FreeTextZalmerioConverter");
		return elem;
	}

	/**
	 * the freetext specific settings are taken only from a freetext converter
	 * @param converter
	 */
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// The base update runs for any converter. The freetext pattern, id and type are taken only
		// from a FreeTextZalmerioConverter.
		if (converter==null || !(converter instanceof FreeTextZalmerioConverter)) return;
		this.pattern = converter.getDataPattern();
		// This value is overwritten by the updatePattern call at the end of this method.
		zalmerioPattern = ((FreeTextZalmerioConverter) converter).getZalmerioPattern();
		
		FreeTextZalmerioConverter freeTextZalmerioConverter = (FreeTextZalmerioConverter)converter;
		this.id = freeTextZalmerioConverter.getType();
		this.type = freeTextZalmerioConverter.getType();
		// The default name uses a 1-based column number, e.g. column index 2 gives "FreeText 3".
		if (this.name==null || this.name.length()==0){
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex()+1);}
			catch (Exception e) {colIndxStr = "";}
			this.name = "FreeText "+colIndxStr;
		}
		updatePattern();
	}

	public void updatePattern() {
		// generalAttributes is not included. Example: name "Sep" and pattern " - " give
		// "{freetext:Sep, - }"; without a name the result is "{freetext, - }".
		zalmerioPattern = "{"+this.TYPE;
		if (name!=null && name.length()>0)
			zalmerioPattern+=":"+name;
		zalmerioPattern += ","+pattern+"}";
	}

	@SuppressWarnings("unchecked")
    public void updatePatternFromMap(Map pattInfoMap){
        super.updatePatternFromMap(pattInfoMap);
        if (pattInfoMap==null || pattInfoMap.isEmpty()) return;

        if (pattInfoMap.containsKey("Pattern")) {
            String[] values = (String[]) pattInfoMap.get("Pattern");
            this.pattern = ((values == null || values.length == 0) ? "" : values[0]);
        }
        updatePattern();
    }

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	public String validateFormat(){
		String ok = "";
		// Empty text is reported before the base checks on name and charsLength run.
		if (pattern==null || pattern.length()==0){
			return "Please insert text to display";
		}
		String result = super.validateFormat();
		if (result!=null && result.length()>0) return result;
		return ok;
	}
}
