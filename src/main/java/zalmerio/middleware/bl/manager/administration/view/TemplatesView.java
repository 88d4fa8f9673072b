/*
 * Converts a list of plain model types into a table view with one row per entry. Each row carries
 * the entry's id and selection state, plus cells for name, description and type in that order. The
 * one-argument overload delegates with a null query, which is not used.
 */
package zalmerio.middleware.bl.manager.administration.view;

import java.util.List;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;

public class TemplatesView implements ViewRepresentation {


    public final static String MODEL_CONF_KEY = "templates";

    @Override
    public ZalmerioView buildViewFromModel(Object model) {
       return buildViewFromModel(model,null);
    }

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        // Stays null for any model that is not a List; an empty list gives an empty table.
        TableView table = null;

        if(model instanceof List<?>){
            table = new TableView();

            List<PlainModelType> modelList = (List<PlainModelType>) model;
            for(PlainModelType modelObj : modelList){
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
}
