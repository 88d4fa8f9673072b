/*
 * Adds a date format and a numeric product property. The format is read from a
 * TimestampZalmerioConverter, and on write it becomes the field's data part.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.TimestampZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TimestampPatternField extends SimplePatternField {

	protected String uiDateFormat;
	
	//Date specific 
	private final static String  PRODUCT_EXP = "product";
	
	
	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception{
		super.updateFromConverter(converter);
		if(converter instanceof TimestampZalmerioConverter ) {
			TimestampZalmerioConverter dateConverter = (TimestampZalmerioConverter) converter;
			setUiDateFormat(dateConverter.getDateFormat());
			
		}
	}
	
	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception{
		StringBuilder builder = new StringBuilder();
		if(uiDateFormat != null) {
			builder.append(uiDateFormat);
		}
		// Set before super so the write path sees it. A null format gives "", and the data-pattern
		// step in SimplePatternField appends nothing for an empty value.
		setMainData(builder.toString());
		super.updateConverter(converter);
	}
	
	
	public Integer getProduct() {
		// A missing or empty value gives null. setProduct stores only values above zero, so 0 or
		// -5 leave any earlier value in place.
		return getExtra(PRODUCT_EXP, -1);
	}

	public void setProduct(Integer product) {
		if(product != null && product > 0) {
			extra.put(PRODUCT_EXP,String.valueOf(product));
		}
	}

	public String getUiDateFormat() {
		return uiDateFormat;
	}

	public void setUiDateFormat(String uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
	}
	
}
