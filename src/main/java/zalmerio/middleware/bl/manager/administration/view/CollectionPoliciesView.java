/*
 * Maps a list of CollectionPolicy models to a TableView with one row per policy; each row takes
 * the policy's id and selection flag plus nine cells. The query parameter is never read, and the
 * one-argument form passes null for it.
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
 * CollectionPoliciesView for displaying Collection Policy Table.
 * 
 * @category Presentation
 */
public class CollectionPoliciesView implements ViewRepresentation {


	/** Model configuration key. */
	public static final String MODEL_CONF_KEY ="CollectionPolicy";

	/**
	 * BuildViewFromModel method prepare Table View.
	 * @param model is the input data for view.
	 * @return TableView object.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model,null);
	}

	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {

		TableView table = null;
		List<CollectionPolicy> modelList = null;
		// A null or non-List model skips table creation and returns null, whereas an empty list
		// returns a table without rows.
		if (model != null) {

			if (model instanceof List) {
				modelList = (List<CollectionPolicy>) model;
				table = new TableView();

				for (CollectionPolicy modelObj : modelList) {
					TableRow row = new TableRow();
					row.setSelected(modelObj.isSelected());
					row.setId(modelObj.getId());

					// Cell order sets the column order: name, description, usage, scheduling,
					// retention, archive, assigned instance, mode, default. Reordering these calls
					// shifts every column a consumer reads by position.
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
