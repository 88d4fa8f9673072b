/*
 * Converts a list of saved-search models into a table view with one row per entry. Each row
 * carries the entry's id and selection state, plus cells for name, description, search term and
 * time range in that order. The one-argument overload delegates with a null query, and the query
 * is not read while building.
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
import zalmerio.middleware.bl.manager.administration.pojo.SavedSearchModel;

public class SavedSearchView implements ViewRepresentation {


    public final static String MODEL_CONF_KEY = "savedSearches";

    @Override
    public ZalmerioView buildViewFromModel(Object model) {
       return buildViewFromModel(model,null);
    }

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        // Stays null when the model is not a List, so other inputs give null rather than an empty
        // table; an empty list gives an empty table.
        TableView table = null;

        if(model instanceof List<?>){
            table = new TableView();

            List<SavedSearchModel> modelList = (List<SavedSearchModel>) model;
            for(SavedSearchModel modelObj : modelList){
                TableRow row = new TableRow();
                row.setSelected(modelObj.isSelected());
                row.setId(modelObj.getId());

                row.addCell(new TableCell(modelObj.getName()));
                row.addCell(new TableCell(modelObj.getDescription()));
                row.addCell(new TableCell(modelObj.getSearchTerm()));
                row.addCell(new TableCell(modelObj.getTimeRange()));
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
