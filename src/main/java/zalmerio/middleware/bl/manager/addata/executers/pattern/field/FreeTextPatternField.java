/*
 * Free-text pattern field. It reads the free text from a FreeTextZalmerioConverter after the base
 * fields are filled, and passes it on as main data when updating a converter.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.FreeTextZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class FreeTextPatternField extends SimplePatternField {

	/**
	 * free text
	 */
	private String freeText;

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		// The free text, even when null, becomes main data before delegating to
		// SimplePatternField.
		setMainData(freeText);
		super.updateConverter(converter);
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		super.updateFromConverter(converter);
		if (converter instanceof FreeTextZalmerioConverter) {
			FreeTextZalmerioConverter xplgCnvrtr = ((FreeTextZalmerioConverter) converter);
			freeText = xplgCnvrtr.getFreeText();
		}
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

}
