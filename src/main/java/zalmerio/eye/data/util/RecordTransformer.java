/*
 * Abstract base for configurable record transformers: subclasses implement transformRecord, and
 * the tag name is RecordTransformer.
 */
package zalmerio.eye.data.util;

import zalmerio.eye.util.Configurator;

public abstract class RecordTransformer extends Configurator
{
	public static final String RECORD_TRANSFORMER_TAG = "RecordTransformer";

	public abstract zalmerio.eye.data.Record transformRecord(zalmerio.eye.data.Record rec);

	@Override
	public String getTagName()
	{
		return RECORD_TRANSFORMER_TAG;
	}
}
