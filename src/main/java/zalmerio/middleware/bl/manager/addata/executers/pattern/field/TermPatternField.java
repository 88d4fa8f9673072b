/*
 * Adds a term to the simple field. The term is read only from a TermZalmerioConverter; any other
 * converter leaves the term as it was.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.TermZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TermPatternField extends SimplePatternField {

	
	private String term;
	
	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception{
		super.updateConverter(converter);
		// Runs after super.updateConverter, so mainData takes the term only after this write has
		// finished.
		setMainData(term);
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception{
		super.updateFromConverter(converter);
		if(converter instanceof TermZalmerioConverter) {
			TermZalmerioConverter xplgConverter = (TermZalmerioConverter) converter;
			setTerm(xplgConverter.getTerm());
		}
	}
	
	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}
}
