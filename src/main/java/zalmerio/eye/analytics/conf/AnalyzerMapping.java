/*
 * Holds the fields configured for one analyzer, read from an XML element. The analyzerKey
 * attribute names the analyzer, and each AnalyzerField child under an AnalyzerFields element
 * becomes an AnalyzerField object. Fields are kept in insertion order without duplicates. Those
 * with a computation logic id are also indexed from field key to that id.
 */
package zalmerio.eye.analytics.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnalyzerMapping implements XmlCofingFile{
	public static final String ANALYZER_KEY_ATT="analyzerKey";
	public static final String ANALYZER_FIELDS_TAG="AnalyzerFields";
	protected String analyzerKey;	
	protected List analyzerFields;
	/**
	 * Maps field key to computation logic id; a later field with the same key replaces the earlier
	 * entry.
	 */
	protected HashMap fieldsToComputationLogics;	
	
	public AnalyzerMapping(){
		super();
		analyzerFields=new ArrayList();
		fieldsToComputationLogics=new HashMap();
	}

	public String getAnalyzerKey() {
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}

	public List getAnalyzerFields() {
		return analyzerFields;
	}	
	
	public void setAnalyzerFields(List analyzerFields) {
		this.analyzerFields = analyzerFields;
	}

	/**
	 * The logic id is recorded even when the field is already in the list, since only the list add
	 * is guarded by contains.
	 */
	public void addAnalyzerField(AnalyzerField field){
		if (!analyzerFields.contains(field)){
			analyzerFields.add(field);			
		}
		String fieldLogicId=field.getComputationLogicId();
		if (fieldLogicId != null && fieldLogicId.length()>0){
			fieldsToComputationLogics.put(field.getKey(),fieldLogicId);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {		
		return null;
	}

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null){
			return;
		}
		// Without the attribute, the DOM getAttribute call yields an empty string rather than
		// null.
		setAnalyzerKey(elem.getAttribute(ANALYZER_KEY_ATT));
		Element analyzerFieldsElement=XMLUtil.getFirstElementByTagName(elem, ANALYZER_FIELDS_TAG);
		if (analyzerFieldsElement!=null){
			List analyzerFieldElements=XMLUtil.getChildsElementsByTagName(analyzerFieldsElement, "AnalyzerField");
			if (analyzerFieldElements != null && analyzerFieldElements.size()>0){
				Element analyzerFieldElement=null;
				AnalyzerField field=null;
				Object o;
				for (int i=0;i<analyzerFieldElements.size();i++){
					field=null;
					analyzerFieldElement=(Element) analyzerFieldElements.get(i);
					// A classKey attribute lets Configurator build a custom subclass, and a
					// created object that is not an AnalyzerField is skipped. Elements without
					// classKey get a plain AnalyzerField.
					if (analyzerFieldElement.hasAttribute("classKey")){
						o=Configurator.createInstance(analyzerFieldElement);
						if (o instanceof AnalyzerField){
							field=(AnalyzerField) o;
						}
					} else {
						field=new AnalyzerField();						
					}
					if (field != null){
						// Configuration is applied before adding so the key and logic id read by
						// addAnalyzerField are already set.
						field.setConfiguration(analyzerFieldElement);						
						addAnalyzerField(field);
					}					
				}				
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();
		buffer.append("AnalyzerMapping: analyzerKey = ");
		buffer.append(analyzerKey);
		buffer.append(", ");
		// Fields are appended through their own toString, separated by commas with no trailing
		// separator.
		for (int i=0;i<analyzerFields.size();i++){
			buffer.append(analyzerFields.get(i));
			if (i<analyzerFields.size()-1){
				buffer.append(", ");
			}
		}		
		return buffer.toString();
	}
	
	

}
