/*
 * Pattern field for block markers that copies two flags between itself and a
 * BlockZalmerioConverter, in both directions: the converter's start-blocking flag maps to
 * startBlock and its emptiness flag maps to optional.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.BlockZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class BlockPatternField extends PatternField {

	protected boolean isStartBlock;

	/**
	 * Block fields start hidden, overriding the visible default of true in PatternField.
	 */
	public BlockPatternField() {
		this.visible = false;
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		super.updateFromConverter(converter);

		if (converter instanceof BlockZalmerioConverter) {
			BlockZalmerioConverter blockConverter = (BlockZalmerioConverter) converter;
			setStartBlock(blockConverter.isStartBlocking());
			setOptional(blockConverter.isEmptiness());
		}
	}

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		if (converter instanceof BlockZalmerioConverter) {
			BlockZalmerioConverter blockConverter = (BlockZalmerioConverter) converter;
			blockConverter.setStartBlock(isStartBlock());
			blockConverter.setEmptiness(isOptional());
		}
	}

	public boolean isStartBlock() {
		return isStartBlock;
	}

	public void setStartBlock(boolean isStartBlock) {
		this.isStartBlock = isStartBlock;
	}

}
