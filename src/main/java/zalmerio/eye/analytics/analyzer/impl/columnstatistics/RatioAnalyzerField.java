/*
 * Extends the base field configuration with two field ids, read from its "nominator" and
 * "denominator" attributes after the base settings are applied. Either id is null when its
 * attribute is absent. The getters and setters only store and return these ids.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import org.w3c.dom.Element;

import zalmerio.eye.analytics.conf.AnalyzerField;
import zalmerio.eye.util.XMLUtil;

public class RatioAnalyzerField extends AnalyzerField {
	public static final String NOMINATOR_ATT  = "nominator";
	public static final String DENOMINATOR_ATT  = "denominator";

	protected String nominatorFieldId;
	protected String denominatorFieldId;

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);            
		
		setNominatorFieldId(XMLUtil.getAttribute(elem, NOMINATOR_ATT, null));
		setDenominatorFieldId(XMLUtil.getAttribute(elem, DENOMINATOR_ATT, null));
	}

	public String getNominatorFieldId() {
		return nominatorFieldId;
	}

	public void setNominatorFieldId(String nominatorFieldId) {
		this.nominatorFieldId = nominatorFieldId;
	}

	public String getDenominatorFieldId() {
		return denominatorFieldId;
	}


	public void setDenominatorFieldId(String denominatorFieldId) {
		this.denominatorFieldId = denominatorFieldId;
	}
	
	
	
}
