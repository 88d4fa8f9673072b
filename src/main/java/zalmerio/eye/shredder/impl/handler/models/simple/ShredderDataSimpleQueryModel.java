/*
 * Holds a simple query's result next to an optional index result. The simple result starts as a
 * fresh default instance, while the index result stays null until a setter or subclass fills it.
 * clean() only clears the timed entries of the index result and leaves the simple result
 * untouched.
 */
package zalmerio.eye.shredder.impl.handler.models.simple;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;

public class ShredderDataSimpleQueryModel extends ShredderDataModel {

	private static final long serialVersionUID = -8125267177960961035L;

	protected ShredderDataIndexResult indexResult;

	protected ShredderDataSimpleQueryResult simpleResult = new ShredderDataSimpleQueryResult();

	public ShredderDataSimpleQueryResult getSimpleResult() {

		return simpleResult;
	}

	public void setSimpleResult(ShredderDataSimpleQueryResult simpleResult) {

		this.simpleResult = simpleResult;
	}

	public ShredderDataIndexResult getIndexResult() {

		return indexResult;
	}

	public void setIndexResult(ShredderDataIndexResult indexResult) {

		this.indexResult = indexResult;
	}

	@Override
	public void clean() {

		// The check is needed because indexResult has no default value in this class.
		if (indexResult != null) {
			indexResult.clearTimesIndexResults();
		}
	}
}
