/*
 * Builds, from a list of CollectionPolicy models, the same nine-cell table as
 * CollectionPoliciesView: one row per policy with its id and selection flag, and the query unused.
 * It declares no model configuration key of its own.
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
import zalmerio.middleware.bl.manager.administration.pojo.CollectionPolicy;

/**
 * DataForwardersView for displaying DataForwarders policy Table.
 * 
 * @category Presentation
 */
public class DataForwardersView implements ViewRepresentation {

	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model, null);
	}

	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {

		TableView table = null;
		List<CollectionPolicy> modelList = null;
		// A null or non-List model returns null rather than a table, and an empty list returns a
		// table with no rows.
		if (model != null) {

			if (model instanceof List) {
				modelList = (List<CollectionPolicy>) model;
				table = new TableView();

				for (CollectionPolicy modelObj : modelList) {
					TableRow row = new TableRow();
					row.setSelected(modelObj.isSelected());
					row.setId(modelObj.getId());

					// Cells run name, description, usage, scheduling, retention, archive, assigned
					// instance, mode and default, matching CollectionPoliciesView column for
					// column.
					row.addCell(new TableCell(modelObj.getName()));
					row.addCell(new TableCell(modelObj.getDescription()));
					row.addCell(new TableCell(modelObj.getUsage()));
					row.addCell(new TableCell(modelObj.getScheduling()));
					row.addCell(new TableCell(modelObj.getRetention()));
					row.addCell(new TableCell(modelObj.getArchive()));
					row.addCell(new TableCell(modelObj.getAssignedInstance()));
					row.addCell(new TableCell(modelObj.getMode()));
					row.addCell(new TableCell(modelObj.getDefaultStr()));
					table.addChildView(row);
				}

			}
		}

		return table;

	}

	@Override
	public ViewType getViewType() {
		return null;
	}

}
