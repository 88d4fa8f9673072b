/*
 * The base for administration views that render a list of PlainModel items as a TableView, with
 * one row per item keyed by its id and holding name and description cells.
 */
package zalmerio.middleware.bl.commons.administration;

import java.util.List;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;

public abstract class AdministrationTable implements ViewRepresentation {

	private static final int MODEL_FIELDS_COUNT = 2;
	
	/**
	 * Returns null when the model is not a List, and an empty list yields an empty table. Each
	 * item must be a PlainModel, or the cast throws ClassCastException.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		
		TableView table = null;
		
		if (model instanceof List<?>) {
			table = new TableView();
			List<?> modelsList = (List<?>)model;
			for (Object item : modelsList) {
				PlainModel modelObj = (PlainModel)item;
				TableRow row = new TableRow();
				row.setId(modelObj.getId());
				row.addCell(new TableCell(modelObj.getName()));
				row.addCell(new TableCell(modelObj.getDescription()));
				table.addChildView(row);
			}
		}
		
		return table;
	}

}
