/*
 * Builds a choice field whose pattern lists the allowed values. For example, the name "Color" with
 * the choices red and blue gives "{choice:Color,red;blue}". Choices arrive either from a
 * ChoiceZalmerioConverter through update or as one semicolon-joined string from a form map.
 * choicesStr and the choices array carry the same list in two forms, and updatePattern assembles
 * the pattern from the name, generalAttributes and the array.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ChoiceZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class ChoicesFieldBuilder extends FieldBuilder {
	public static final String TYPE = "choice";
	protected String[] choices;
	protected String choicesStr;
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute("type", getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.ChoicesFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.ChoiceZalmerioConverter");

		return elem;
	}



	@Override
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (converter == null
				|| !(converter instanceof ChoiceZalmerioConverter))
			return;
		
		// Both patterns are copied from the converter, but zalmerioPattern is rebuilt by
		// updatePattern at the end of this method.
		pattern = converter.getDataPattern();
		zalmerioPattern = converter.getZalmerioPattern();

		ChoiceZalmerioConverter choiceCoverter = (ChoiceZalmerioConverter) converter;
		// id and type both take the converter's type value.
		id = choiceCoverter.getType();
		type = choiceCoverter.getType();
		
		this.choices = choiceCoverter.getChoices();
		
		updateName(converter);
		setChoicesStr(this.choices);
		
		updatePattern();
	}	
	
	/**
	 * Sets a default name only when none is set: "Choices" plus the 1-based column index, so
	 * column index 2 gives "Choices 3". If getColumnIndex throws, the name becomes "Choices " with
	 * a trailing space.
	 */
	protected void updateName(ZalmerioConverter converter) {
		if (name != null && name.length() != 0)
			return;

		String colIndxStr = "";
		try {
			colIndxStr = String.valueOf(converter.getColumnIndex() + 1);
		} catch (Exception e) {
			colIndxStr = "";
		}
		
		name = "Choices" + " " + colIndxStr;
	}

	public void updatePattern() {
		zalmerioPattern = "{choice";
		
		// This also writes the name field, so an empty name is stored as "Choices" after the first
		// rebuild.
		if(name== null || name.length()==0)
			name = "Choices";
		zalmerioPattern+= ":"+name;
		
		
		// When attributes are present they sit directly after the name and end with ";", just
		// before the comma that starts the list of choices.
		if (generalAttributes!=null && generalAttributes.length()>0){
			zalmerioPattern += generalAttributes + ";";
		}
		
		zalmerioPattern+=",";
		
		for (int i=0; choices!=null && i<choices.length; i++){
			zalmerioPattern += choices[i];
			if (i<choices.length-1)
				zalmerioPattern += ";";
		}
		
		zalmerioPattern+= "}";
		
	}
	
	
	public String getChoicesStr() {
		return choicesStr;
	}

	public void setChoicesStr(String choicesStr) {
		this.choicesStr = choicesStr;
		
		// Splits on ";", so "a;b" gives ["a","b"], and an empty string gives a one-element array
		// holding "".
		this.choices = choicesStr!=null ?
				choicesStr.split(";")
				:null;
		
	}
	/**
	 * This overload rebuilds only choicesStr from the array; it throws on a null array.
	 */
	public void setChoicesStr(String[] choices) {
		this.choicesStr = "";
		for (int i=0; i<choices.length; i++){
			this.choicesStr += choices[i];
			if (i<choices.length-1)
				this.choicesStr += ";";
		}
		

	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null
				|| pattInfoMap.isEmpty())
			return;
		
		if (pattInfoMap.containsKey("choices")) {
			String[] values = (String[]) pattInfoMap.get("choices");
			String choicesStr = (values != null && values.length != 0) ? values[0] : "";
			
			this.setChoicesStr(choicesStr);
		}	
		
		if (generalAttributes != null && generalAttributes.length()>0){
			zalmerioPattern += generalAttributes;
		}

		updatePattern();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		ChoicesFieldBuilder obj = (ChoicesFieldBuilder) super.clone();
		// Copies the array so that later edits to the clone's choices do not show up in the
		// original.
		obj.choices = this.choices != null ? this.choices.clone() : null;
		return obj;
	}
	
	@Override
	public String validateFormat() {
		String ok = "";

		// Checked first, so the superclass validation runs only when at least one character of
		// choices was entered.
		if (choicesStr == null
				|| choicesStr.length() == 0)
			return "Please insert choices";

		String result = super.validateFormat();
		if (result != null && result.length() > 0)
			return result;
		return ok;
	}


}
