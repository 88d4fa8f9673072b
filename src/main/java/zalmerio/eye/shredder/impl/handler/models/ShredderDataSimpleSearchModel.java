/*
 * Extends the events model with an index results model, created when the object is built so it is
 * non-null until the setter replaces it.
 */
package zalmerio.eye.shredder.impl.handler.models;

import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;

public class ShredderDataSimpleSearchModel extends ShredderDataEventsModel
{
	private static final long serialVersionUID = -5232759923766924770L;

	protected ShredderDataIndexResultsModel indexResultsModel = new ShredderDataIndexResultsModel();

	public ShredderDataIndexResultsModel getIndexResultsModel()
	{
		return indexResultsModel;
	}

	public void setIndexResultsModel(ShredderDataIndexResultsModel indexResultsModel)
	{
		this.indexResultsModel = indexResultsModel;
	}
}
