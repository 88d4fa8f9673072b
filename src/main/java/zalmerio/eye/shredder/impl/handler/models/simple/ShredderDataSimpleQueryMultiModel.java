/*
 * A simple query model whose constructor replaces both defaults with the multi-source result
 * types, so neither field is null from creation on.
 */
package zalmerio.eye.shredder.impl.handler.models.simple;

import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataMultiIndexResult;

public class ShredderDataSimpleQueryMultiModel extends ShredderDataSimpleQueryModel {

	private static final long serialVersionUID = -8025485884905688337L;

	public ShredderDataSimpleQueryMultiModel() {
		simpleResult = new ShredderDataSimpleQueryMultiResult();
		indexResult = new ShredderDataMultiIndexResult();
	}

}
