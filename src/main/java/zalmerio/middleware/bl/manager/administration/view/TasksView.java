/*
 * Converts a list of task models into a table view with one row per task. Each row carries the
 * task's id and selection state, plus cells for name, description, type, mode and status in that
 * order. The one-argument overload passes a null query, which this class never reads.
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
import zalmerio.middleware.bl.manager.administration.pojo.TaskModel;

public class TasksView implements ViewRepresentation {


    public final static String MODEL_CONF_KEY = "taskAppTag";

    @Override
    public ZalmerioView buildViewFromModel(Object model) {
        return buildViewFromModel(model, null);
    }

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        // Stays null when the model is not a List, so callers get null for other inputs; an empty
        // list yields an empty table.
        TableView table = null;

        if (model instanceof List<?>) {
            table = new TableView();

            // The cast is unchecked; an element of another type fails with a ClassCastException
            // when the loop reads it.
            List<TaskModel> modelList = (List<TaskModel>) model;
            for (TaskModel modelObj : modelList) {
                TableRow row = new TableRow();
                row.setSelected(modelObj.isSelected());
                row.setId(modelObj.getId());

                row.addCell(new TableCell(modelObj.getName()));
                row.addCell(new TableCell(modelObj.getDescription()));
                row.addCell(new TableCell(modelObj.getType()));
                row.addCell(new TableCell(modelObj.getMode()));
                row.addCell(new TableCell(modelObj.getStatus()));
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
