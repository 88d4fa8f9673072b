/*
 * Variant of the function model whose constructor swaps in the multi-source function and index
 * result types, so both fields start non-null.
 */
package zalmerio.eye.shredder.impl.handler.models.complex;

import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataMultiIndexResult;

public class ShredderDataComplexFunctionMultiModel extends ShredderDataComplexFunctionModel
{
	private static final long serialVersionUID = 4413705806779419876L;

	public ShredderDataComplexFunctionMultiModel()
	{
		functionResult = new ShredderDataComplexFunctionMultiResult();
		indexResult = new ShredderDataMultiIndexResult();
	}
}
