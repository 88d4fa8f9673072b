/*
 * Turns a list of Account models into a TableView with one row per account. Each row carries the
 * account's id and selection flag, plus three cells in the order name, description, type. The
 * loading query is ignored, and the one-argument form passes null for it.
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
import zalmerio.middleware.bl.manager.administration.pojo.Account;

/**
 * @category Presentation.
 */

public class AccountsView implements ViewRepresentation {
	/**
	 * Model configuration key.
	 */
	public static final String ACCOUNTS_MODEL_KEY = "Accounts";
	
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		TableView table = null;
		// Anything that is not a List, null included, returns null instead of a table, while an
		// empty list returns a table with no rows.
		if (model instanceof List) {
			
			List<Account> modelList = (List<Account>) model;
			table = new TableView();
			for (Account modelObj : modelList) {
				TableRow row = new TableRow();
				row.setSelected(modelObj.isSelected());
				row.setId(modelObj.getId());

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

	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model,null);
	}

}
