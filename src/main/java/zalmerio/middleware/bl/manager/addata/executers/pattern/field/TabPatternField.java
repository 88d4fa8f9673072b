/*
 * Presents a tab separator as a literal field: after the base read it sets the literal to "{tab}",
 * it reports the type "literal", and it writes no data pattern.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TabPatternField extends LiteralPatternField {

	@Override
	public String getType() {
		return "literal";
	}
	

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception{
		super.updateFromConverter(converter);
		// Runs after super, so it replaces any literal the base read set.
		setLiteral("{tab}");
	}
	
	/*
	 * Converter part
	 * */
	
	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception{
		super.updateConverter(converter);
	}

	@Override
	protected void updateConverterDataPattern(ZalmerioConverter converter, StringBuilder builder) {
		//ignore it
	}
	
}
