/*
 * Converts a list of EnvironmentTable models into a TableView, one row per table, with its id,
 * selection flag and three cells: name, description and type. The query is ignored, and the
 * one-argument form forwards a null query.
 */
package zalmerio.middleware.bl.manager.administration.view;

import java.util.List;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.administration.pojo.EnvironmentTable;

/**
 * EnvironmentTableAppTagView for displaying Environment Tables.
 * 
 * @category Presentation
 */
public class EnvironmentTableAppTagView implements ViewRepresentation {
	/** Model configuration key. */
	public static final String MODEL_CONF_KEY="envTablesApptag";
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model,null);
	}
	
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		TableView table = null;
		// Only a List is converted; any other model, null included, returns null, and an empty
		// list returns an empty table. The element cast is unchecked, so a foreign element fails
		// when the loop reads it.
		if (model instanceof List<?>) {
			List<EnvironmentTable> modelList = (List<EnvironmentTable>) model;
			table = new TableView();
			for (EnvironmentTable modelObj: modelList) {
				TableRow row = new TableRow();
				row.setId(modelObj.getId());
				row.setSelected(modelObj.isSelected());
				row.addCell(new TableCell(modelObj.getName()));
				row.addCell(new TableCell(modelObj.getDescription()));
				row.addCell(new TableCell(modelObj.getType()));
				table.addChildView(row);
			}
		}
		return table;
	}

	@Override
	public ViewType getViewType() {
		return null;
	}

}
