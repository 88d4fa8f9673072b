/*
 * A deprecated table view that satisfies SearchView by always reporting its type as "table".
 */
package zalmerio.middleware.bl.commons.view.search;

import zalmerio.middleware.bl.commons.view.table.TableView;

@Deprecated
public class SearchTableView extends TableView implements SearchView {
    @Override
    public String getType(){
        return "table";
    }
}
